/*
 * Declares the contract for a Swing component that shows a media folder's elements. Callers place
 * cells by point as row and column, read or change the selection through lists and a
 * ListSelectionModel, hook double clicks, selection changes and keystrokes, and swap the displayed
 * elements.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Displays a media folders contents as list or grid.
 */
public interface MediaFolderElementsView {

  JComponent getComponent();

  void setPreviewLanguage(Language language);

  void addDoubleClickHandler(UnaryProcedure<Object> doubleClickHandler);

  void addSelectionListener(UnaryProcedure<List<Object>> selectionListener);

  void registerKeyboardAction(ActionListener actionListener, KeyStroke keyStroke, int inWindow);

  void selectAll();

  List<Object> getSelectedData();

  void _requestFocusInWindow();

  int rowAtPoint(Point point);

  int columnAtPoint(Point p);

  /**
   * The row and column together address one cell, in the same index space that rowAtPoint,
   * columnAtPoint and getCellRect use.
   */
  Object getDataAt(int rowIndex, int columnIndex);

  void _setModelData(List<IDProvider> displayedElements);

  void clearSelection();

  ListSelectionModel getSelectionModel();

  void setSingleSelectionMode(boolean singleSelectionMode);

  /**
   * Selection is read and written as plain Object lists, while _setModelData takes IDProvider
   * elements.
   */
  void setSelection(List<Object> selectedElements);

  Rectangle getCellRect(int index, int columnIndex, boolean includeSpacing);

  int getCellSpacing();

  boolean isSingleSelectionMode();

  List<MediaFolderTableRenderer> cellRenderer();
}
