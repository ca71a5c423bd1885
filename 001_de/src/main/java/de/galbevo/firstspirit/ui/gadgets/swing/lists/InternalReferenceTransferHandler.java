/*
 * Reorders this model's own items when references to them are dropped back onto the grid.
 * isResponsible claims only real drops the supplied predicate accepts; accept checks the insert
 * position against the dragged item's index and records the drop target; handle moves every
 * referenced item in front of the item at the insert index, then resets selection and focus.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.ui.common.swing.snippet.DropTarget;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class InternalReferenceTransferHandler<C, T, R extends Reference<T>> implements TransferHandler<C, T, R> {

  private final BiFunction<List<R>, ActionType, Boolean> _treatInternal;
  private final SpecialistsBroker _broker;
  private final AbstractListsSnippetGridModel<?, T> _model;
  private final Class<R> _referenceType;

  public InternalReferenceTransferHandler(BiFunction<List<R>, ActionType, Boolean> treatInternal,
                                          SpecialistsBroker broker,
                                          AbstractListsSnippetGridModel<C, T> model,
                                          Class<R> referenceType) {
    _treatInternal = treatInternal;
    _broker = broker;
    _model = model;
    _referenceType = referenceType;
  }

  @Override
  public TransferType<R> getTransferType() {
    TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
    return transferAgent.getRawValueType(_referenceType);
  }

  @Override
  public boolean isResponsible(List<R> rawValues, boolean isDropped, final ActionType actionType) {
    return isDropped && _treatInternal.apply(rawValues, actionType);
  }

  @Override
  public boolean accept(final List<R> rawValues, Point dropLocation, SnippetGrid<T> snippetGrid, C container) {
    DropTarget dropTarget = snippetGrid.getDropTarget(dropLocation, false);
    int src = getDragSource(rawValues);
    int index = dropTarget.getInsertIndex();
    // Inserting at the source index or just after it leaves the item in place, so such drops are
    // refused: an item at 3 dropped at insert index 3 or 4 stays at 3. A source of -1 means no
    // dragged item is in this model.
    if(src == -1 || src == index || src+1 == index) {
      return false;
    }
    snippetGrid.setDropInformation(dropTarget);
    return true;
  }

  @Override
  public boolean handle(CommodityContainer commodities, final List<R> rawValues, Point dropLocation, final SnippetGrid<T> snippetGrid, C container) {
    final T oldFocus = snippetGrid.getFocusOwner();
    DropTarget dropTarget = snippetGrid.getDropTarget(dropLocation, false);
    int index = dropTarget.getInsertIndex();
    List<T> newSelection = new ArrayList<>();
    // The anchor is resolved once, before any move, so all moved items land in front of the same
    // item and keep their dragged order; an insert index at or past the end gives null, which
    // moves them to the end.
    final T before = index < _model.size() ? _model.get(index) : null;
    for(R rawValue : rawValues) {
      T t = rawValue.get();
      _model.move(t, before);
      newSelection.add(t);
    }
    snippetGrid.setSelection(newSelection);
    snippetGrid.setFocusOwner(oldFocus);
    return true;
  }

  /**
   * Returns the model index of the first dragged reference found in the model, or -1; accept tests
   * only this one index.
   */
  private int getDragSource(final List<R> rawValues) {
    for(R value : rawValues) {
      T t = value.get();
      int indexOf = _model.indexOf(t);
      if(indexOf != -1) {
        return indexOf;
      }
    }
    return -1;
  }
}
