/*
 * Picks a tint colour for a cell view from its area's validation state. ERROR gives the border
 * colour of the invalid-value mark and WARN gives the warning mark's colour. Every other case
 * returns null, which callers treat as no tint: any other state, a cell that is not a
 * DefaultGraphCell, or a user object that is not an AbstractArea. The enum has no constants and
 * serves only to hold the static method.
 */
package de.galbevo.firstspirit.client.gui.imagemap.graph;

import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;

import java.awt.Color;

import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;

enum CellViewRenderers {
    ;

    public static Color getColorForState(final CellView view) {
        final Object cell = view.getCell();
        if (cell instanceof DefaultGraphCell) {
            final Object userObject = ((DefaultGraphCell) cell).getUserObject();
            if (userObject instanceof AbstractArea) {
                final AbstractArea area = (AbstractArea) userObject;
                final ValueState valueState = area.getValueState();
                if (valueState == ValueState.ERROR) {
                    return Mark.INVALID_VALUE.getBorderColor();
                }
                if (valueState == ValueState.WARN) {
                    return Mark.INVALID_VALUE_WARNING.getBorderColor();
                }
            }
        }
        return null;
    }


}
