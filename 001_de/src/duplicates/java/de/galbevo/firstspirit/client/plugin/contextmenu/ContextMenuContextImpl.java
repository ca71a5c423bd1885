/*
 * Holds the elements a context menu acts on and reports the store type of the first one; the two
 * factories either wrap one element in a one-item list or pass a given list through unchanged.
 */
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
 * Implementation of {@link ContextMenuContext}
 */
public class ContextMenuContextImpl extends BaseContextImpl implements ContextMenuContext {

  private final List<IDProvider> _elements;

  protected ContextMenuContextImpl(final SpecialistsBroker broker, final List<IDProvider> elements) {
    super(broker, null);
    _elements = elements;
  }

  public static ContextMenuContext createContext(SpecialistsBroker srcBroker, IDProvider element) {
    // The singleton list is immutable, so the single-element context keeps exactly one element.
    return new ContextMenuContextImpl(srcBroker, Collections.singletonList(element));
  }

  public static ContextMenuContext createContext(SpecialistsBroker srcBroker, List<IDProvider> elements) {
    return new ContextMenuContextImpl(srcBroker, elements);
  }

  @Override
  public Store.Type getStoreType() {
    // Reads only the first element, so an empty list throws IndexOutOfBoundsException, and mixed
    // stores report the first element's type.
    return _elements.get(0).getStore().getType();
  }

  @Override
  public Listable<IDProvider> getElements() {
    // Builds a new wrapper on each call, backed by the same list.
    return new CollectionListable<IDProvider>(_elements);
  }
}
