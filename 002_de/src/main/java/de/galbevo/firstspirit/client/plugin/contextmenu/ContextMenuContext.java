package de.galbevo.firstspirit.client.plugin.contextmenu;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Access GUI and server-side functionality like {@link de.galbevo.firstspirit.agency.SpecialistsBroker} or {@link de.galbevo.firstspirit.access.store.Store}. A {@link de.galbevo.firstspirit.client.plugin.contextmenu.ContextMenuContext} always has a {@link de.galbevo.firstspirit.access.store.Store.Type}
 * and a list of elements on which the action takes place.
 *
 * @see de.galbevo.firstspirit.client.plugin.Plugin#setUp(BaseContext)
 * @see ExecutableContextMenuItem#execute(ContextMenuContext)
 */
public interface ContextMenuContext extends BaseContext
{
  /**
   * The {@link de.galbevo.firstspirit.access.store.Store.Type} of all selected elements.
   */
  Store.Type getStoreType();

  /**
   * All selected elements on which the operation takes place.
   *
   * @return the list of selected elements.
   */
  Listable<IDProvider> getElements();
}
