/*
 * Draws the reference-state column as an icon-only button. For each cell, the value is taken as a
 * PackagePoolTreeNode, and the references model is asked for that node's element's reference type.
 * The button's icon and tooltip are then set to match. A single JButton is reused for every cell,
 * so each call sets its state again before returning it.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer for displaying the current state of the selected package item referencing validity.
 */
public class PackagePoolReferencesStateCellRenderer implements TableCellRenderer {

    private final PackagePoolReferencesModel _model;
    /**
     * The one button returned for every cell; its content area is not filled and its focus is not
     * painted, so only the icon shows.
     */
    private JButton _btn;
    private LocalizationAgent _localizationAgent;

    public PackagePoolReferencesStateCellRenderer(SpecialistsBroker broker, PackagePoolReferencesModel model) {
        _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
        _model = model;
        _btn = new JButton((Icon) null);
        _btn.setContentAreaFilled(false);
        _btn.setFocusPainted(false);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                                   final int row, final int column) {
        // The value must be a PackagePoolTreeNode, or the cast throws ClassCastException.
        final PackagePoolTreeNode treeNode = ((PackagePoolTreeNode) value);
        final IDProvider element = treeNode.getElement();
        // A node without an element is shown as OWN_PACKAGE, so it gets the red marker.
        final PackagePoolReferencesModel.PackagePoolReferencesType referencesType = element != null ? _model.hasMissingReferences(
                element, true) : PackagePoolReferencesModel.PackagePoolReferencesType.OWN_PACKAGE;
        updateState(referencesType);
        return _btn;
    }

    private void updateState(final PackagePoolReferencesModel.PackagePoolReferencesType referencesType) {
        // A null type from the model means no marker: both the icon and the tooltip are cleared.
        if (referencesType == null) {
            _btn.setIcon(null);
            _btn.setToolTipText(null);
        } else {
            switch (referencesType) {
                case OWN_PACKAGE:
                    // OWN_PACKAGE gets a red mark and DEPENDENT_PACKAGE a yellow one, each with
                    // its own localized tooltip.
                    _btn.setIcon(IconLibrary.getIcon("feature/exclamation_mark_red"));
                    _btn.setToolTipText(
                            _localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.tree.PackagePoolReferencesStateCellRenderer.MissingTooltip"));
                    break;
                case DEPENDENT_PACKAGE:
                    _btn.setIcon(IconLibrary.getIcon("feature/exclamation_mark_yellow"));
                    _btn.setToolTipText(
                            _localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.tree.PackagePoolReferencesStateCellRenderer.MissingTooltipDependentPck"));
                    break;
            }
        }
    }
}
