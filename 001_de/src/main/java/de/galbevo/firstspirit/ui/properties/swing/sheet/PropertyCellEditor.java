/*
 * Visualizer that can also edit: supplies an editing component, stores values back into the node,
 * reports commit or cancel through a callback, and stops on request.
 */
package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Node;

import javax.swing.JComponent;

public interface PropertyCellEditor<P extends Node> extends PropertyCellVisualizer<P> {
    void store(final P property);

    void setActionCallback(final ActionCallback callback);

    JComponent getCellEditorComponent();

    void stopEditing();
}
