/*
 * Tree node for a content entry: carries an id and an element, gives a host-dependent name, reacts
 * to a remove action at a point, and may supply a popup.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.awt.Point;

import javax.swing.JPopupMenu;
import javax.swing.tree.MutableTreeNode;

public interface ContentEntryTreeNode extends MutableTreeNode {

	long getId();

	IDProvider getElement();

	String getName(Host host);

	void removeActionCalled(final Point p);

	JPopupMenu getPopup();
}
