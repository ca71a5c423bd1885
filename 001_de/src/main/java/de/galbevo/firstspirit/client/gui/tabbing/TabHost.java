/*
 * Services a tab host offers its tab buttons: the shared TabStyle, extra context-menu entries, and
 * each stage of dragging a button or dropping onto one, with the button passed along.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JPopupMenu;

public interface TabHost {

    TabStyle getTabStyle();

    void addContextMenuItems(JPopupMenu contextMenu, TabButton button);

    void dragStart(DragGestureEvent dge, TabButton button);
    void dragEnter(DropTargetDragEvent dtde, TabButton button);
    void dragExit(DropTargetEvent dte, TabButton button);
    void dragOver(DropTargetDragEvent dtde, TabButton button);
    void drop(DropTargetDropEvent dtde, TabButton button);

}
