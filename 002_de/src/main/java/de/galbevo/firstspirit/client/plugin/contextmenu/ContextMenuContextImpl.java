package de.galbevo.firstspirit.client.plugin.contextmenu;

import de.galbevo.common.util.CollectionListable;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Collections;
import java.util.List;

/**
 * Concrete implementation of {@link de.galbevo.firstspirit.client.plugin.contextmenu.ContextMenuContext}.
 *
 * @exclude
 */
public class ContextMenuContextImpl extends BaseContextImpl implements ContextMenuContext
{
  /**
   * Set once by the constructor; every later read goes through this list.
   */
  private final List<IDProvider> _elements;

  protected ContextMenuContextImpl( SpecialistsBroker broker, List<IDProvider> elements )
  {
    super( broker );
    _elements = elements;
  }

  /**
   * Creates a new instance.
   *
   * @param broker       The broker to use.
   * @param storeElement The element the context menu is invoked upon.
   * @return A context menu context.
   */
  public static ContextMenuContext createContext( final SpecialistsBroker broker, final IDProvider storeElement )
  {
    // The result is an unmodifiable one-element list, so getStoreType always finds an element at
    // index 0.
    return new ContextMenuContextImpl( broker, Collections.singletonList( storeElement ) );
  }

  /**
   * Creates a new instance.
   *
   * @param broker   The broker to use.
   * @param elements The elements the context menu is invoked upon.
   * @return A context menu context.
   */
  public static ContextMenuContext createContext( final SpecialistsBroker broker, final List<IDProvider> elements )
  {
    return new ContextMenuContextImpl( broker, elements );
  }

  @Override
  public Store.Type getStoreType()
  {
    // Only the first element is read, so the list is assumed to hold elements of one store. An
    // empty list throws IndexOutOfBoundsException.
    return _elements.get( 0 ).getStore().getType();
  }

  @Override
  public Listable<IDProvider> getElements()
  {
    // Builds a new wrapper over the stored list on every call.
    return new CollectionListable<>( _elements );
  }
}
