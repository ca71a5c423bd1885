/*
 * Table cell editor for the node column: the table hands it the node, and it builds the shared
 * panel through setupComponent. When the visualizer can edit, its commit and cancel are tied to
 * the table edit and its editing component is shown. Otherwise the visualizer's read-only
 * component is shown.
 */
package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Node;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class PropertyCellEditorAdapter extends AbstractPropertyCellEditorAdapter implements TableCellEditor {
    private static final long serialVersionUID = 1L;

    public PropertyCellEditorAdapter(SpecialistsBroker broker, PropertyVisualizerFactory visualizerFactory) {
        super(broker, visualizerFactory);
    }

    @Override
    public JComponent getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, final int column) {
        return setupComponent(table, (Node) value, isSelected, row, column);
    }

    @Override
    protected <P extends Node> JComponent getAdaptedComponent(final PropertyCellVisualizer<? super P> visualizer, final P value) {
        if (visualizer instanceof PropertyCellEditor) {
            @SuppressWarnings("unchecked")
            final PropertyCellEditor<? super P> propertyEditor = (PropertyCellEditor<? super P>) visualizer;
            // The callback is replaced on every setup, so it always refers to the node now being
            // edited. Commit ends the table edit first, then stores the editor's value into that
            // node; cancel discards the table edit.
            propertyEditor.setActionCallback(new ActionCallback.Adapter() {
                @Override
                public void onCommit() {
                    stopCellEditing();
                    propertyEditor.store(value);
                }

                @Override
                public void onCancel() {
                    cancelCellEditing();
                }
            });
            return propertyEditor.getCellEditorComponent();
        }
        return visualizer.getCellVisualizerComponent();
    }
}
