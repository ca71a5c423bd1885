/*
 * Immutable holder for one selected store element, which may be null when nothing is selected.
 */
package de.galbevo.firstspirit.client.gui.model.selection;

import de.galbevo.firstspirit.access.store.IDProvider;

public class SelectionModelImpl implements SelectionModel {
  private final IDProvider _element;

  public SelectionModelImpl(final IDProvider element) {
    _element = element;
  }

  @Override
  public IDProvider getElement() {
    return _element;
  }
}
