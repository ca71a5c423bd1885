/*
 * Subtype of GuiStoreElement that declares no members of its own.
 */
package de.galbevo.firstspirit.client.gui.tree;

public interface GuiStoreRoot extends GuiStoreElement {


}
