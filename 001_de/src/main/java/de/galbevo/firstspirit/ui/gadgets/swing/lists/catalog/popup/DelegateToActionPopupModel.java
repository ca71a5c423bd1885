/*
 * Minimal popup item that shows a given label and enabled state and runs a Runnable when selected.
 * It sets no icon or shortcut and keeps no component or elements.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup;

import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;

public class DelegateToActionPopupModel implements PopupMenuItem.Model {

    private final String _text;
    private final Runnable _action;
    private final boolean _enabled;

    public DelegateToActionPopupModel(final String text, final Runnable action, final boolean enabled) {
        _text = text;
        _action = action;
        _enabled = enabled;
    }

    @Override
    public void setTool(final PopupMenuItem tool) {
        tool.setText(_text);
        tool.setEnabled(_enabled);
    }

    @Override
    public void onSelection() {
        _action.run();
    }

}
