package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.Point;
import java.util.List;

import javax.swing.JTable;

/**
 * Universal grid used to display custom snippets.
 */
public class SnippetGrid<T> {
  private final SnippetTable<T> _snippetTable;

  /**
   * Constructor
   * @param specialistsBroker
   * @param model
   * @param mode
   */
  public SnippetGrid(SpecialistsBroker specialistsBroker, SnippetGridModel<T> model, SnippetViewMode mode) {
    // The grid holds no state of its own. Every call below is delegated to this table.
    _snippetTable = new SnippetTable<>(specialistsBroker, model, mode);
  }

  /**
   * Get the view mode for the grid
   * @return current view mode
   */
  public SnippetViewMode getViewMode() {
    return _snippetTable.getViewMode();
  }

  /**
   * Set the view mode for the grid
   * @param viewMode
   */
  public void setViewMode(SnippetViewMode viewMode) {
    _snippetTable.setViewMode(viewMode);
  }

  /**
   * Invalidate the view
   */
  public void invalidateView() {
    _snippetTable.invalidateView();
  }

  /**
   * Add a view listener
   * @param listener
   */
  public void addViewListener(ViewListener<T> listener) {
    _snippetTable.addViewListener(listener);
  }

  /**
   * Enable selection of the items in the grid
   * @param enabled
   */
  public void setSelectionEnabled(boolean enabled) {
    _snippetTable.setSelectionEnabled(enabled);
  }

  /**
   * Supports multiple selection of the items in the grid
   * @param multiSelectionEnabled
   */
  public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
    _snippetTable.setMultiSelectionEnabled(multiSelectionEnabled);
  }

  /**
   * Get a list of all currently selected items
   * @return the selected items
   */
  public List<T> getSelection() {
    return _snippetTable.getSelection();
  }

  /**
   * Set a list of items to be selected
   * @param items
   */
  public void setSelection(List<T> items) {
    _snippetTable.setSelection(items);
  }

  /**
   * Get the currently focused item
   * @return focused item
   */
  public T getFocusOwner() {
    return _snippetTable.getFocusOwner();
  }

  /**
   * Set the currently focused item
   * @param item
   */
  public void setFocusOwner(T item) {
    _snippetTable.setFocusOwner(item);
  }

  /**
   * Get the row height of the grid
   * @return the row height
   */
  public int getRowHeight() {
    return _snippetTable.getRowHeight();
  }

  /**
   * Get the component
   * @return the component
   */
  public JTable getComponent() {
    // The table returned here is the live component, so changes made through it also affect this
    // grid.
    return _snippetTable;
  }

  /**
   * Enable drag and drop
   * @param dragEnabled
   */
  public void setDragEnabled(boolean dragEnabled) {
    _snippetTable.setDragEnabled(dragEnabled);
  }

  /**
   * @param dropLocation
   * @param nonInsertOps
   * @return the drop target when performing an drag&drop operation
   */
  public DropTarget getDropTarget(Point dropLocation, boolean nonInsertOps) {
    // nonInsertOps is passed through unchanged, and its meaning is decided by the table.
    return _snippetTable.getDropTarget(dropLocation, nonInsertOps);
  }

  /**
   * Set the drop target info
   * @param dropTarget
   */
  public void setDropInformation(DropTarget dropTarget) {
    // Only this method is named set drop information, but it stores the target on the table.
    _snippetTable.setDropTarget(dropTarget);
  }

  /**
   * Add a highlighter to the Snippet Table.
   *
   * @param highlighter the highlighter to add.
   */
  public void addHighlighter(final Highlighter highlighter) {
    _snippetTable.addHighlighter(highlighter);
  }

  /**
   * Removes a highlighter from the Snippet Table.
   *
   * @param highlighter the highlighter to remove.
   */
  public void removeHighlighter(final Highlighter highlighter) {
    _snippetTable.removeHighlighter(highlighter);
  }
}
