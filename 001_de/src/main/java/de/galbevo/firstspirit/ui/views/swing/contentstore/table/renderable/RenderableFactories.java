/*
 * Maps value types to the factories that render them. getFactory walks the registrations in
 * insertion order and returns the first factory whose class accepts the value. The order is
 * therefore part of the behaviour: Index and SectionList are iterated elsewhere as Iterables, yet
 * they are registered before Iterable, so their dedicated factories win. Iterable sits last as the
 * catch-all for collections.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.ElementReference;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.or.schema.Entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class RenderableFactories {

  /**
   * A LinkedHashMap keeps registration order, and getFactory relies on that order for its
   * first-match lookup.
   */
  private static final LinkedHashMap<Class<?>, RenderableFactory<?>> _registry = new LinkedHashMap<Class<?>, RenderableFactory<?>>();

  static {
    // Add a new type before any broader supertype it shares, above all before Iterable, or the
    // broader factory takes over.
    register(DatasetContainer.class, new DatasetContainerRenderableFactory());
    register(FormDataList.class, new FormDataListRenderableFactory());
    register(TargetReference.class, new TargetReferenceRenderableFactory());
    register(BinaryMedium.class, new BinaryMediumRenderableFactory());
    register(DomElement.class, new DomElementRenderableFactory());
    register(ElementReference.class, new ElementReferenceRenderableFactory());
    register(Link.class, new LinkRenderableFactory());
    register(Option.class, new OptionRenderableFactory());
    register(Boolean.class, new BooleanRenderableFactory());
    register(Date.class, new DateRenderableFactory());
    register(Number.class, new NumberRenderableFactory());
    register(String.class, new StringRenderableFactory());
    register(Catalog.class, new CatalogRenderableFactory());
    register(Index.class, new IndexRenderableFactory());
    register(Entity.class, new EntityRenderableFactory());
    register(SectionList.class, new SectionListRenderableFactory());
    register(Iterable.class, new IterableRenderableFactory());
  }

  /**
   * Registering the same class again replaces its factory but keeps its original position in the
   * lookup order.
   */
  private static <T> void register(Class<T> clazz, RenderableFactory<T> factory) {
    _registry.put(clazz, factory);
  }

  @SuppressWarnings("unchecked")
  public static <T> RenderableFactory<T> getFactory(T value) {
    // Matching uses isInstance, so an Integer is handled by the Number factory. A null value
    // matches nothing and yields null, as does a type with no registered supertype.
    for (Map.Entry<Class<?>, RenderableFactory<?>> entry : _registry.entrySet()) {
      final Class<?> clazz = entry.getKey();
      if (clazz.isInstance(value)) {
        return (RenderableFactory<T>) entry.getValue();
      }
    }
    return null;
  }
}
