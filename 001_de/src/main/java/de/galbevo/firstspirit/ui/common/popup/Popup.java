package de.galbevo.firstspirit.ui.common.popup;

/**
 * Representation of a popup menu.
 *
 */
public interface Popup extends PopupMenuContainer {

    /**
     * Shows this popup.
     */
    void show();
}
