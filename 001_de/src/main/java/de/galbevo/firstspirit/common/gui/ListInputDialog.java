/*
 * Shows a modal dialog with a list of items and OK/Cancel buttons, and returns what the user
 * chose. Every public constructor passes either a Collection or an array to one of two private
 * constructors, which call init to build the list, the buttons and the key and mouse handlers.
 * Each getResult... method packs and sizes the dialog, then blocks in setVisible(true) until
 * actionPerformed hides it. It then reads ok_flag to return either the selection or a "cancelled"
 * value. Keyboard input is handled in keyPressed: Enter and Escape click OK and Cancel, and other
 * keys jump to an item by its typed prefix.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListInputDialog extends SelfDisposingDialog
    implements ActionListener, ListSelectionListener, KeyListener
{
    private JButton ok, cancel;
    private JList jtf;
    private String windowTitle;
    /**
     * True only when the dialog was closed through the OK button. init resets it, and it is read
     * after the modal show returns.
     */
    private boolean ok_flag;
    /**
     * When true, no Cancel button is created and OK stays enabled even with an empty list or no
     * selection.
     */
    private boolean ok_only = false;

    public ListInputDialog(Frame owner, Collection<String> items, String label, String title) {
        this(owner, items, null, label, title, false,false);
    }

    public ListInputDialog(JDialog owner, Collection<Project> items, String label, String title) {
        this(owner, items, null, label, title, false,false);
    }



    public ListInputDialog(Window owner, Collection items, String label, String title, boolean multiSelect) {
        this(owner, items, null, label, title, multiSelect,false);
    }

    public ListInputDialog(Frame owner, Collection items, String label, String title, boolean multiSelect) {
        this(owner, items, null, label, title, multiSelect,false);
    }

    public ListInputDialog(JDialog owner, Collection items, String label, String title, boolean multiSelect) {
        this(owner, items, null, label, title, multiSelect,false);
    }

    public ListInputDialog(Frame owner, Collection<String> items, String label, String title, boolean multiSelect, boolean okOnly) {
        this(owner, items, null, label, title, multiSelect,okOnly);
    }

    public ListInputDialog(JDialog owner, Collection items, String label, String title, boolean multiSelect, boolean okOnly) {
        this(owner, items, null, label, title, multiSelect,okOnly);
    }

    public ListInputDialog(Window owner, Collection items, String label, String title) {
        this(owner, items, null, label, title, false,false);
    }

    public ListInputDialog(Frame owner, Object[] items, String label, String title) {
        this(owner, null, items, label, title, false,false);
    }

    public ListInputDialog(JDialog owner, Object[] items, String label, String title) {
        this(owner, null, items, label, title, false,false);
    }

    public ListInputDialog(Frame owner, Object[] items, String label, String title, boolean multiSelect) {
        this(owner, null, items, label, title, multiSelect,false);
    }

    public ListInputDialog(JDialog owner, Object[] items, String label, String title, boolean multiSelect) {
        this(owner, null, items, label, title, multiSelect,false);
    }

    public ListInputDialog(Frame owner, Object[] items, String label, String title, boolean multiSelect, boolean okOnly) {
        this(owner, null, items, label, title, multiSelect,okOnly);
    }

    public ListInputDialog(JDialog owner, Object[] items, String label, String title, boolean multiSelect, boolean okOnly) {
        this(owner, null, items, label, title, multiSelect,okOnly);
    }

    /**
     * The public constructors always pass exactly one of vectorItems and arrayItems as non-null.
     * init uses the Collection whenever it is not null.
     */
    private ListInputDialog(Window owner, Collection vectorItems, Object[] arrayItems, String label, String title, boolean multiSelect, boolean okOnly) {
        super(owner);
        init(title, label, vectorItems, arrayItems, okOnly, multiSelect);
        toFront();
    }

    private ListInputDialog(JDialog owner, Collection vectorItems, Object[] arrayItems, String label, String title, boolean multiSelect, boolean okOnly) {
        super(owner);
        init(title, label, vectorItems, arrayItems, okOnly, multiSelect);
        toFront();
    }

    private void init(String title, String label, Collection vectorItems, Object[] arrayItems, boolean okOnly, boolean multiSelect) {
        windowTitle = title;
        setTitle(title);
        setModal(true);
        final BgrdPanel contp = new BgrdPanel(new BorderLayout());
        JPanel jp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jp.setOpaque(false);
        ok = new JButton(CMSResourceBundle.getResourceBundle().getString("global_OK"));
        ok.addActionListener(this);
        ok.setDefaultCapable(true);
        ok.addKeyListener(this);

        jp.add(ok);
        ok_only = okOnly;
        if (!ok_only) {
            cancel = new JButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
            cancel.addActionListener(this);
            cancel.addKeyListener(this);
            jp.add(cancel);
        }
        // JList only takes a Vector or an array, so any other Collection is copied into a new
        // Vector in its iteration order.
        if (vectorItems != null) {
            if (!(vectorItems instanceof Vector)) {
                vectorItems = new Vector(vectorItems);
            }
            jtf = new JList((Vector) vectorItems);
        } else {
            jtf = new JList(arrayItems);
        }
        jtf.addKeyListener(this);
        JPanel jp2 = new JPanel();
        jp2.setOpaque(false);
        jp2.setLayout(new BorderLayout());
        jp2.setBorder(new TitledBorder(new EmptyBorder(new Insets(2, 2, 2, 2)), label));
        jp2.add("Center", new JScrollPane(jtf));

        jtf.setSelectedIndex(0);
        // A double click counts as OK. doClick runs actionPerformed just like a real button press.
        jtf.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    ok.doClick();
                }
            }
        });
        
        // set default sizes
        Dimension jp2Dim = jp2.getPreferredSize();
        Dimension labelDim = new JLabel(label).getPreferredSize();
        // Widens the list panel so the label in its titled border fits, with 20 px of margin.
        // Example: label 150 px, panel 120 px gives a preferred width of 170 px.
        if (labelDim.width + 20 > jp2Dim.width) {
            jp2Dim.width = labelDim.width + 20;
            jp2.setPreferredSize(jp2Dim);
        }

        // Without multiSelect the list is limited to one item. Otherwise it keeps JList's default
        // selection mode.
        if (!multiSelect) {
            jtf.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        jtf.addListSelectionListener(this);
        contp.add("Center", jp2);
        contp.add("South", jp);
        setContentPane(contp);
        ok_flag = false;
        // OK starts enabled only if ok_only is set or the list has at least one item.
        ok.setEnabled(ok_only || jtf.getModel().getSize() > 0);
    }

    public void setSelectedItem(Object item) {
        jtf.setSelectedValue(item, true);
    }

    /**
     * Matches list elements by equals and collects their indices in ascending list order. Each
     * index is added at most once, even when several items match it. If nothing matches, the
     * current selection is left as it is.
     */
    public void setSelectedItems(Collection<?> items) {
        final List<Integer> selected = new ArrayList<Integer>(items.size());
        ListModel listModel = jtf.getModel();
        for (int i = 0; i < listModel.getSize(); ++i) {
            for (Object item : items) {
                if (item.equals(listModel.getElementAt(i))) {
                    selected.add(i);
                    break;
                }
            }
        }
        if (!selected.isEmpty()) {
            int[] selectedIndices = new int[selected.size()];
            for (int i = 0; i < selectedIndices.length; ++i) {
                selectedIndices[i] = selected.get(i);
            }
            jtf.setSelectedIndices(selectedIndices);
        }
    }

    /**
     * Any source other than OK, meaning the Cancel button, counts as cancel. Hiding the modal
     * dialog lets the waiting getResult... call return.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == ok) {
            ok_flag = true;
            setVisible(false);
        } else {
            ok_flag = false;
            setVisible(false);
        }
    }

    /**
     * OK is enabled only while something is selected, unless ok_only forces it back on.
     */
    public void valueChanged(ListSelectionEvent e) {
        ok.setEnabled(-1 != jtf.getSelectedIndex());
        if (ok_only) {
            ok.setEnabled(true);
        }
    }

    /**
     * The width is at least the title text width plus 80 px, and the height at least 240 px.
     * Example: a 100 px title and a preferred size of 150x200 give 180x240. The dialog is then
     * centred over its owner.
     */
    private void adjustSizeAndPosition() {
        // width is at least the title width plus a margin
        JLabel label = new JLabel(windowTitle);
        Dimension d = label.getPreferredSize();
        d.width = d.width + 20 + 20 + 40;

        Dimension orgDim = getPreferredSize();
        if (orgDim.width < d.width) {
            orgDim.width = d.width;
        }
        if (orgDim.height < 240) {
            orgDim.height = 240;
        }

        setSize(orgDim.width, orgDim.height);
        GuiUtil.centerWindow(this, getOwner());
    }

    /**
     * Blocks until the dialog is closed. Returns -1 on cancel or when nothing is selected. In
     * multi-select mode it returns the lowest selected index.
     */
    public int getResult() {
        pack();
        adjustSizeAndPosition();

        jtf.requestFocus();
        setVisible(true);
        if (!ok_flag) {
            return -1;
        } else {
            return jtf.getSelectedIndex();
        }
    }

    /**
     * Returns an empty array on cancel. Otherwise it returns the selected indices in ascending
     * order.
     */
    public int[] getResults() {
        pack();
        adjustSizeAndPosition();

        jtf.requestFocus();
        setVisible(true);
        if (!ok_flag) {
            return new int[0];
        } else {
            return jtf.getSelectedIndices();
        }
    }

    /**
     * Returns null on cancel or when nothing is selected. Otherwise it returns the first selected
     * value.
     */
    public Object getResultValue() {
        pack();
        adjustSizeAndPosition();

        jtf.requestFocus();
        setVisible(true);
        if (!ok_flag) {
            return null;
        } else {
            return jtf.getSelectedValue();
        }
    }

    /**
     * Returns an empty array on cancel. Otherwise it returns all selected values in list order.
     */
    public Object[] getResultValues() {
        pack();
        adjustSizeAndPosition();

        jtf.requestFocus();
        setVisible(true);
        if (!ok_flag) {
            return new Object[0];
        } else {
            return jtf.getSelectedValues();
        }

    }

    //KeyListener
    String prefix = "";

    public void keyTyped(final KeyEvent ke) {
    }

    /**
     * This listener is registered on OK, Cancel and the list, so the keys work wherever focus is
     * among them. Escape does nothing when ok_only left no Cancel button.
     */
    public void keyPressed(final KeyEvent ke) {
        if ((ke.getKeyCode() == KeyEvent.VK_ENTER) && ok.isEnabled()) {
            ok.doClick();
        } else if ((ke.getKeyCode() == KeyEvent.VK_ESCAPE) && (cancel != null) && cancel.isEnabled()) {
            cancel.doClick();
        } else if ((ke.getKeyCode() != KeyEvent.VK_ENTER) && (ke.getKeyCode() != KeyEvent.VK_ESCAPE)) {
            prefix = prefix + Character.toLowerCase(ke.getKeyChar());
            // The search starts at the current selection, so the selected item itself can match
            // the longer prefix. Example: with "apple" selected and prefix "a", typing 'p' gives
            // "ap", which matches "apple" again.
            int i = jtf.getSelectedIndex();
            if (i < 0) {
                i = 0;
            }

            // There are at most two passes. The first scans from the selection to the end with the
            // full prefix. If that fails and it did not start at 0 with a one-letter prefix, a
            // second pass scans from 0 with only the last key. Example: "beta","gamma" with
            // "gamma" selected and prefix "g": typing 'b' fails on "gb", then finds "beta" with
            // "b".
            boolean repeat = true;
            while (repeat) {
                repeat = (i > 0) || (prefix.length() > 1);
                for (; i < jtf.getModel().getSize(); i++) {
                    // Elements are compared by their lower-cased toString in the English locale.
                    if (jtf.getModel().getElementAt(i).toString().toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
                        final int index = i;
                        // The new selection is applied after the current key event has finished
                        // being processed.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                jtf.setSelectedIndex(index);
                                jtf.ensureIndexIsVisible(index);
                            }
                        });
                        return;
                    }
                }
                i = 0;
                prefix = "" + Character.toLowerCase(ke.getKeyChar());
            }
        }
    }

    public void keyReleased(final KeyEvent ke) {
    }

    /**
     * A manual test: it lists the sorted system property names with multi-select and prints each
     * chosen name with its value.
     */
    public static void main(String[] args) {
        Object[] objects = System.getProperties().keySet().toArray();
        Arrays.sort(objects, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
        Object[] results = new ListInputDialog((JFrame)null,objects,"test","test", true).getResultValues();
        System.out.println(results.length + " item(s) selected");
        for (int i = 0; i < results.length; i++) {
            System.out.println(results[i] + "=" + System.getProperty((String) results[i]));
        }
        System.exit(0);
    }

}
