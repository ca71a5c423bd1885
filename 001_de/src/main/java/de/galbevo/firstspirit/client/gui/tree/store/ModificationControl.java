/*
 * Tracks a modified flag for an auxiliary view control and exposes it through two aspects: a
 * Modifiable mediator whose host reads the flag, and a DataProcessing adapter that clears the flag
 * after each store.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.views.AuxiliaryControl;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.swing.ModificationMediator;

class ModificationControl implements AuxiliaryControl {

  private boolean _modified;

  private final AspectMap _aspects = new AspectMap();

  private final ModificationMediator _modificationMediator = new ModificationMediator(new ModificationMediator.Host() {
    @Override
    public boolean isModified() {
      return _modified;
    }
  });

  ModificationControl() {
    _aspects.put(Modifiable.TYPE, _modificationMediator);
    _aspects.put(DataProcessing.TYPE, new DataProcessing.Adapter() {
      @Override
      public void onAfterStore() {
        setModified(false);
      }
    });
  }

  @Override
  public <T> T getAspect(final AspectType<T> aspect) {
    return _aspects.get(aspect);
  }

  /**
   * The flag is written before the mediator is notified, so any isModified query made through the
   * mediator's host during that notification sees the new value.
   */
  public void setModified(final boolean modified) {
    _modified = modified;
    _modificationMediator.onModification(modified);
  }
}
