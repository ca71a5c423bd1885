/*
 * Supplies Swing actions for browser node context objects: a list for a context menu, or a single
 * one for a click.
 */
package de.galbevo.firstspirit.client.gui.applications;

import java.util.List;

import javax.swing.Action;

public interface BrowserNodeActionProvider<T> {

    List<Action> onContextMenu(List<T> contextObjects);

    Action onClick(T contextObject);

}
