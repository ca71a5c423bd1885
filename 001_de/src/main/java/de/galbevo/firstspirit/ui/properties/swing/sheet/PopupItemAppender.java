/*
 * Lets a node add its own items to a row's context menu.
 */
package de.galbevo.firstspirit.ui.properties.swing.sheet;

import javax.swing.JPopupMenu;

public interface PopupItemAppender {
    void append(final JPopupMenu menu, final boolean editable);
}
