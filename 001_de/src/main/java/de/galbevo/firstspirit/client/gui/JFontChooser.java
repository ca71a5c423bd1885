/*
 * Builds a Swing panel for choosing a font family, a point size and bold or italic style, with a
 * live preview and a label naming the current choice. Selecting in either list or toggling either
 * check box calls setFont, which rebuilds the font field from all four controls and updates the
 * preview and the label. showDialog wraps a new panel in a modal OK/Cancel option pane and returns
 * that field only on OK. The family list comes from a static array shared by all instances, filled
 * from the local graphics environment unless setDefaultFonts replaces it.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.common.gui.FsTextArea;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Der JFontChooser stellt einen einfachen GUI-Dialog zum Auswählen von Fonts dar. Ein Fontobjekt kann über die
 * Methode showDialog übergeben werden.
 * Beispiel:
 * <pre>
 * Font formerFont=Font.decode("Monospaced-plain-12");
 * Font newFont=JFontChooser.showDialog(theParentFrame,"Den Font auswählen", "Beispieltext", formerFont);
 * </pre>
 * über setDefaultFonts() kann die Liste der zur Auswahl stehenden Fonts gesetzt werden.
 *
 */
public class JFontChooser extends JPanel {
    JList fontList;
    JList sizeList;

    JCheckBox bold;
    JCheckBox italic;

    FsTextArea preview;
    /**
     * The current selection: setFont sets it on every control change, init sets it to the starting
     * font at the end, and getResult returns it.
     */
    Font font;
    JLabel current;
    String sampleText;

    /**
     * The offered sizes, as strings. setFont parses the selected entry, and init selects the entry
     * that matches the starting font's size, so a size not in this list leaves the size list with
     * no selection.
     */
    private String[] m_sizes = {"8", "9", "10", "11", "12", "13", "14",
                                "16", "18", "20", "24", "26", "28", "32",
                                "36", "40", "48", "56", "64", "72"};

    /**
     * Read once when the class loads; setDefaultFonts affects only panels created afterwards,
     * since init hands the array to the font list at construction.
     */
    private static String[] m_fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    /**
     * Both lists share this listener, so any change of family or size rebuilds the font.
     */
    private ListSelectionListener listener = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            setFont();
        }
    };

    /**
     * kann die Liste der zur Auswahl stehenden Fonts setzen
     */
    public static void setDefaultFonts(String[] fonts) {
        m_fonts = fonts;
    }

    /**
     * gibt die Liste der zur Auswahl stehenden Fonts zurück
     */
    public static String[] getDefaultFonts() {
        return m_fonts;
    }

    private ItemListener check = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            setFont();
        }
    };

    /**
     * der Standardkonstruktor
     */
    public JFontChooser() {
        // Starts from plain 12 point Arial; sampleText is not set by this constructor.
        init(new Font("Arial", Font.PLAIN, 12));
    }

    /**
     * Konstruktor mit angegebenem Font und Sample-Text
     */
    public JFontChooser(Font font, String sampleText) {
        this.sampleText = sampleText;
        init(font);
    }

    /**
     * Builds the constraints for one grid cell; the int weights are widened into the double weight
     * fields.
     */
    private GridBagConstraints makegbc(int x, int y, int width, int height, int fill, int weightx, int weighty) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        return gbc;
    }

    /**
     * Lays out the font list and the size list side by side in row 0, then a right-hand panel with
     * the style check boxes above the current-selection label, then the preview across all three
     * columns in row 1; finally selects the starting font.
     */
    private void init(Font f) {
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        fontList = new JList(m_fonts);
        fontList.addListSelectionListener(listener);
        JScrollPane scrollFonts = new JScrollPane(fontList);
        scrollFonts.setPreferredSize(new Dimension(200, 150));
        GridBagConstraints gbc = makegbc(0, 0, 1, 1, GridBagConstraints.VERTICAL, 0, 100);
        gbl.setConstraints(scrollFonts, gbc);
        add(scrollFonts);

        sizeList = new JList(m_sizes);
        sizeList.addListSelectionListener(listener);
        JScrollPane scrollSizes = new JScrollPane(sizeList);
        scrollSizes.setPreferredSize(new Dimension(50, 150));
        gbc = makegbc(1, 0, 1, 1, GridBagConstraints.VERTICAL, 0, 100);
        gbl.setConstraints(scrollSizes, gbc);
        add(scrollSizes);

        GridBagLayout gbl2 = new GridBagLayout();

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(gbl2);

        JPanel attributes = new JPanel();
        attributes.setPreferredSize(new Dimension(200, 50));
        attributes.setLayout(new FlowLayout(FlowLayout.CENTER));
        bold = new JCheckBox("Fett");
        bold.addItemListener(check);
        attributes.add(bold);

        italic = new JCheckBox("Kursiv");
        italic.addItemListener(check);
        attributes.add(italic);

        gbc = makegbc(0, 0, 1, 1, GridBagConstraints.BOTH, 100, 60);
        gbc.anchor = GridBagConstraints.CENTER;
        gbl2.setConstraints(attributes, gbc);
        rightPanel.add(attributes);

        JPanel currentSel = new JPanel();
        currentSel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "Aktuelle Auswahl:"));
        currentSel.setPreferredSize(new Dimension(200, 100));
        // The font field is still null here, so the label starts empty; the setFont calls
        // triggered by the selections below fill it.
        current = new JLabel(getFontName(font));
        current.setPreferredSize(new Dimension(200, 50));
        current.setHorizontalAlignment(SwingConstants.CENTER);
        currentSel.add(current);

        gbc = makegbc(0, 1, 1, 1, GridBagConstraints.BOTH, 100, 40);
        gbc.anchor = GridBagConstraints.SOUTH;
        gbl2.setConstraints(currentSel, gbc);
        rightPanel.add(currentSel);

        gbc = makegbc(2, 0, 1, 1, GridBagConstraints.VERTICAL, 0, 100);
        gbl.setConstraints(rightPanel, gbc);
        add(rightPanel);

        preview = new FsTextArea(sampleText);
        preview.setLineWrap(true);
        preview.setAutoscrolls(true);
        preview.setPreferredSize(new Dimension(450, 50));
        gbc = makegbc(0, 1, 3, 1, GridBagConstraints.HORIZONTAL, 100, 0);
        gbc.insets = new Insets(10, 0, 0, 0);
        gbl.setConstraints(preview, gbc);
        add(preview);

        // Each selection change below fires the listeners, so setFont runs several times while the
        // controls are only partly set; assigning font last makes the starting font the result
        // whatever those intermediate rebuilds produced.
        if (f != null) {
            fontList.setSelectedValue(f.getName(), true);
            sizeList.setSelectedValue(f.getSize() + "", true);
            // Style bits: BOLD is 1 and ITALIC is 2, so style % 2 == 1 detects bold and a style
            // above 1 (2 or 3) detects italic; for BOLD plus ITALIC (3), both boxes are checked.
            bold.setSelected(f.getStyle() % 2 == Font.BOLD);
            italic.setSelected(f.getStyle() > 1);
            font = f;
        } else {
            // Without a starting font, the first family and the 8 point size are selected, which
            // also triggers setFont.
            fontList.setSelectedIndex(0);
            sizeList.setSelectedIndex(0);
        }
    }

    void setFont() {
        String name = (String) fontList.getSelectedValue();
        int size = 12;
        try {
            // With nothing selected in the size list, parseInt gets null and throws, which leaves
            // the default of 12.
            size = Integer.parseInt((String) sizeList.getSelectedValue());
        } catch (NumberFormatException e) {
            // keep the default size
        }

        // The sum of the style bits: 0 for plain, 1 for bold, 2 for italic, 3 for both.
        int type = ((bold.isSelected()) ? Font.BOLD : 0) + ((italic.isSelected()) ? Font.ITALIC : 0);
        System.out.println("SetFont name = " + name + " type = " + type + " size = " + size);

        font = new Font(name, type, size);
        preview.setFont(font);
        current.setText(getFontName(font));
    }

    String getFontName(Font font) {
        String name = "";
        if (font != null) {
            name = font.getName() + " " + font.getSize() + " ";
            // Plain (0) adds nothing and trim removes the trailing space, which gives for example
            // Arial 12 for plain and Arial 12 bolditalic for style 3.
            switch (font.getStyle()) {
                case Font.BOLD:
                    name += "bold";
                    break;
                case Font.ITALIC:
                    name += "italic";
                    break;
                case Font.BOLD + Font.ITALIC:
                    name += "bolditalic";
                    break;
                default:
                    break;
            }
        }
        return name.trim();
    }

    /**
     * öffnet einen modalen Dialog zur Auflistung der zur Auswahl stehenden Fonts.
     *
     * @param parent     Parent-Frame. Hier kann NULL übergeben werden, da verschiedenste Parent-Objekte möglich sind
     * @param title      Titel für den angezeigten Dialog
     * @param sampleText Beispieltext, mit welchem die Darstellung der Fonts erfolgen soll
     * @param font       angezeigter Standard-Font
     *
     * @return Font das ausgewählte Font-Objekt bei Betätigung des OK-Buttons oder null bei Abbruch
     */
    public static Font showDialog(Component parent, String title, String sampleText, Font font) {

        JFontChooser fontChooser = new JFontChooser(font, sampleText);
        // The panel's font field holds the last built selection; it is returned only on OK, while
        // Cancel or closing the dialog gives null.
        if (JOptionPane.showConfirmDialog(parent, fontChooser, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            return fontChooser.getResult();
        } else {
            return null;
        }
    }

    /**
     * Abfrage des gewählten Fonts
     */
    public Font getResult() {
        return font;
    }

    /**
     * main-Methode zum Test des JFontChoosers
     */
    public static void main(String[] args) {
        // Font.decode with only a name yields a plain 12 point font.
        showDialog(null, "Auswahl!", "Beispieltext", Font.decode("Arial"));
        System.exit(0);
    }

}
