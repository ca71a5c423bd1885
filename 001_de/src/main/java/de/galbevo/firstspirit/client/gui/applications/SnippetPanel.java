/*
 * Builds a white panel with an icon cell on the left and, on the right, an HTML header above a
 * transparent HTML body, placed with TableLayout.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.common.gui.FsEditorPane;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel showing a thumbnail (100*100 px) next to a header and a text extract.
 */
public class SnippetPanel extends JPanel {

    /**
     * Columns are a 4 px margin, a 108 px icon column, an 8 px gap, the remaining width for text
     * and a 4 px margin; rows are the header at preferred height, an 8 px gap and the body filling
     * the rest.
     */
    private static final double[] COS = {4, 108, 8, TableLayout.FILL, 4};
    private static final double[] RRS = {TableLayout.PREFERRED, 8, TableLayout.FILL};

    public SnippetPanel(final Image<?> thumb, final String title, final String desc, Language language) {
        setBackground(Color.white);
        setOpaque(true);
        setPreferredSize(new Dimension(500, 116));
        final JLabel thumbnail = new JLabel("", Images.getIcon(thumb, language), SwingConstants.CENTER);
        thumbnail.setVerticalAlignment(SwingConstants.CENTER);
        thumbnail.setHorizontalAlignment(SwingConstants.CENTER);
        thumbnail.setPreferredSize(new Dimension(100, 100));
        thumbnail.setLocation(50, 50);

        // The html prefix makes the pane render title and desc as HTML.
        final JEditorPane head = new FsEditorPane("text/html", "<html>" + title);
        final JEditorPane body = new FsEditorPane("text/html", "<html>" + desc);
        body.setOpaque(false);

        TableLayout layManager = new TableLayout();
        setLayout(layManager);
        layManager.setColumn(COS);
        layManager.setRow(RRS);

        // The icon spans rows 0 to 2 of column 1, so it stays beside both header and body, which
        // sit in rows 0 and 2 of column 3.
        add(thumbnail, "1, 0, 1, 2");
        add(head, "3, 0");
        add(body, "3, 2");
    }
}
