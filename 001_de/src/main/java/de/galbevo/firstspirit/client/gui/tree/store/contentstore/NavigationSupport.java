/*
 * Row navigation commands: jump to first or last, step next or previous.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

public interface NavigationSupport {
	void gotoFirstRow();
	void gotoLastRow();
	void gotoNextRow();
	void gotoPreviousRow();
}
