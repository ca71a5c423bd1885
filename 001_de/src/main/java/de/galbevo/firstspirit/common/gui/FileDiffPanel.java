/*
 * Shows two media previews side by side in a split pane for comparison. Each side starts as a
 * placeholder titled "- / - / -". setLeftComponent or setRightComponent either installs a
 * MediaPreviewPanel after giving it a title and calling initGui, or puts a fresh placeholder back
 * on null. createPreviewPanel returns null for a null file, which those setters turn into a
 * placeholder, and isPicture tests a file's type against three picture store types.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class FileDiffPanel extends JPanel {
    /**
     * Title row: top cell, neither stretched nor filled, with 5-pixel insets.
     */
    private static final GridBagConstraints TITLE_CONSTRAINTS = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
    /**
     * Content row below the title, taking all extra space in both directions.
     */
    private static final GridBagConstraints VIEW_CONSTRAINTS = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);

    private final JSplitPane _splitPane;

    public FileDiffPanel() {
        setOpaque(false);
        setLayout(new BorderLayout());
        // Continuous layout redraws both sides while the divider is dragged.
        _splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        _splitPane.setBackground(Color.WHITE);
        _splitPane.setLeftComponent(createEmptyPanel());
        _splitPane.setRightComponent(createEmptyPanel());
        // Extra width is split evenly between the two sides when the pane is resized.
        _splitPane.setResizeWeight(0.5);
        _splitPane.setDividerLocation(0.5);
        add(_splitPane, BorderLayout.CENTER);
    }

    public void setLeftComponent(final MediaPreviewPanel leftComponent, final String title) {
        if (leftComponent != null) {
            leftComponent.setTitle(title);
            leftComponent.initGui();

            _splitPane.setLeftComponent(leftComponent);
        } else {
            _splitPane.setLeftComponent(createEmptyPanel());
        }

        // Recentred after every replacement, since a new component can shift the divider.
        _splitPane.setDividerLocation(0.5);
    }

    public void setRightComponent(final MediaPreviewPanel rightComponent, final String title) {
        if (rightComponent != null) {
            rightComponent.setTitle(title);
            rightComponent.initGui();

            _splitPane.setRightComponent(rightComponent);
        } else {
            _splitPane.setRightComponent(createEmptyPanel());
        }

        _splitPane.setDividerLocation(0.5);
    }

    /**
     * Builds a new placeholder on each call, since a Swing component can have only one parent.
     */
    private static JPanel createEmptyPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        final JLabel emptyTitle = new JLabel("- / - / -");
        panel.add(emptyTitle, TITLE_CONSTRAINTS);

        final JLabel emptyComp = new JLabel("");
        panel.add(emptyComp, VIEW_CONSTRAINTS);

        return panel;
    }

    public static MediaPreviewPanel createPreviewPanel(final RepositoryManager repositoryManager, final SpecialistsBroker specialistsBroker, final File file, final Revision revision) {
        if (file != null) {
            return new MediaPreviewPanel(repositoryManager, specialistsBroker, file, revision);
        }
        return null;
    }

    public static boolean isPicture(final File file) {
        return (file != null) && isPicture(file.getType());
    }

    /**
     * Compares numeric type ids, so any Type whose id matches one of the three picture types
     * counts as a picture.
     */
    public static boolean isPicture(final Type type) {
        return (type.getType() == Types.MEDIA_STORE_PICTURE.getType())
                || (type.getType() == Types.MEDIA_STORE_CACHED_PREVIEW.getType())
                || (type.getType() == Types.TEMPLATE_PREVIEW_PICTURE.getType());
    }

}
