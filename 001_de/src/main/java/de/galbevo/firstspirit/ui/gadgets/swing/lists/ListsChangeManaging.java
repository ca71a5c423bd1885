/*
 * Exposes the model's change tracking to the change-managing aspect.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;

public class ListsChangeManaging<C> implements ChangeManaging<C>{
  private final AbstractListsSnippetGridModel<C, ?> _model;

  public ListsChangeManaging(AbstractListsSnippetGridModel<C, ?> model) {
    _model = model;
  }

  @Override
  public boolean hasChanges() {
    return _model.hasChanges();
  }

  @Override
  public void replaceValue(C containerForReplace) {
    // Marked changed first because load with false keeps that flag, so hasChanges stays true after
    // replacing.
    _model.beChanged();
    _model.load(containerForReplace, false);
  }

  @Override
  public void clearValue() {
    _model.beChanged();
    _model.load(null, false);
  }
}
