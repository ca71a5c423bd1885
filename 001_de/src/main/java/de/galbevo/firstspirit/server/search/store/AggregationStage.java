/*
 * Replaces each incoming store-element result with the elements that stand for it: a Body or
 * Section is replaced by whatever its previewable leads to, a Page by the site-store elements that
 * reference it (or by the page itself when none do), and any other element by itself. start only
 * queues input, and read drains it within a count and time budget. Each input gets a fresh
 * ElementCollectorContext, and the collected elements are mapped to results, with datasets
 * becoming ContentResultDTO. The examined-ID set lives as long as the stage, so an element reached
 * from several inputs is emitted only once.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This stage maps {@code StoreElement} results to the elements that preview or reference them.
 *
 */
@SuppressWarnings({"unchecked", "MismatchedQueryAndUpdateOfCollection", "LocalCanBeFinal"})
public class AggregationStage implements PipelineStage<SearchResultDTO> {

  //==[ Inner Classes ]=================================================================================================

  private interface ElementCollector<E extends IDProvider> {
    /**
     * Puts into ctx the elements that stand for element, either by collecting them directly or by
     * recursing through ctx.traverse.
     */
    void traverse(ElementCollectorContext ctx, E element);
  }

  /**
   * Context implementation used during traversal.
   *
   */
  private class ElementCollectorContext {
    /**
     * Holds the elements gathered for a single input, in the order they were collected; read
     * creates a new context for each input.
     */
    private final List<IDProvider> _collected = new ArrayList<>();

    public void collect(IDProvider element) {
      // The ID check runs against the stage-wide examined set, so an element already emitted for
      // an earlier input is dropped here.
      if (addExamined(element)) _collected.add(element);
    }

    /**
     * Returns true only the first time an ID is recorded, which is what lets collect skip
     * duplicates.
     */
    public boolean addExamined(IDProvider element) {
      return _examinedElements.add(element.getId());
    }

    public void traverse(IDProvider element) {
      // A null element stops the traversal, for example when a result no longer resolves to a
      // store element. An ID that was already examined also ends it at this element.
      if (element != null && !_examinedElements.contains(element.getId())) {
        final ElementCollector<IDProvider> collector =
            getCollector(element);
        // An element with no registered collector is emitted as it is.
        if (collector != null) collector.traverse(this, element);
        else collect(element);
      }
    }

    /**
     * Walks the collector map in its iteration order. The first key class that is a supertype of
     * the element's runtime class wins.
     */
    private <E extends IDProvider> ElementCollector<E> getCollector(IDProvider element) {
      for (Map.Entry<Class<?>, ElementCollector<?>> entry : _collectors.entrySet()) {
        if (entry.getKey().isAssignableFrom(element.getClass())) {
          return (ElementCollector<E>) entry.getValue();
        }
      }
      return null;
    }

    public List<IDProvider> get() {
      return _collected;
    }

  }

  // Collects nothing when the element is not a PreviewableProvider, so such a Body or Section
  // produces no output.
  private static class PreviewableCollector implements ElementCollector<IDProvider> {

    @Override
    public void traverse(final ElementCollectorContext ctx, final IDProvider element) {
      if (element instanceof PreviewableProvider) {
        ctx.traverse(((PreviewableProvider) element).getPreviewable());
      }
    }

  }

  private static class PageCollector implements ElementCollector<Page> {

    @Override
    public void traverse(final ElementCollectorContext ctx,
                         final Page page) {

      // Records whether at least one usable site-store reference was found; if none was, the page
      // stands for itself.
      boolean referencedInSiteStore = false;

      for (ReferenceEntry incomingRef : page.getIncomingReferences()) {

        Store.Type storeType = incomingRef.getStoreType();
        // References with a null store type are ignored as well.
        if (storeType != null && storeType.equals(Store.Type.SITESTORE)) {
          // only care about references that come from the site store
          IDProvider referencedElement = incomingRef.getReferencedElement();
          if (referencedElement != null) {
            // only references, that come from a valid element
            referencedInSiteStore = true;
            // Because collect de-duplicates, a site-store element that references several matching
            // pages is emitted once.
            ctx.collect(referencedElement);
          }
        }

      }

      if (!referencedInSiteStore) {
        // page is not referenced in site store, add itself
        ctx.collect(page);
      }

      // remember that we traversed this page
      ctx.addExamined(page);
    }

  }

  //==[ Fields ]========================================================================================================

  private final OrderDecoratingMap<Class<?>, ElementCollector<?>> _collectors;
  // IDs of every element examined or collected since construction; this set is never cleared
  // between read calls.
  private final Set<Long> _examinedElements;
  private final SearchEnvironment _environment;

  // Input waiting to be traversed; _out buffers mapped results that have not yet been returned.
  private final List<SearchResultDTO> _in;
  private final List<SearchResultDTO> _out;

  //==[ Constructors ]==================================================================================================

  public AggregationStage(SearchEnvironment environment) {
    this._environment = environment;
    this._collectors = new OrderDecoratingMap<>();
    this._examinedElements = new HashSet<>();
    this._in = new LinkedList<>();
    this._out = new LinkedList<>();

    // Body and Section share the previewable handling; Page uses the reference-based handling.
    addCollector(Body.class, new PreviewableCollector());
    addCollector(Section.class, new PreviewableCollector());
    addCollector(Page.class, new PageCollector());
  }

  //==[ Internal Helper ]===============================================================================================

  private <T extends IDProvider, K extends T> void addCollector(Class<K> key, ElementCollector<T> collector) {
    _collectors.put(key, collector);
  }

  //==[ Self Controlled Functionality ]=================================================================================

  @Override
  public boolean isRunning() {
    // The stage stays running until both the input queue and the output buffer are empty.
    return !_in.isEmpty() || !_out.isEmpty();
  }

  @Override
  public Collection<SearchResultDTO> read(int maxN, long maxT) {

    // Returns null rather than an empty collection once nothing is left.
    if (!isRunning()) return null;

    final long startTime = System.currentTimeMillis();
    // Stops when maxN results are buffered, the input is exhausted or maxT milliseconds have
    // passed. All elements collected from one input are added at once, so with maxN=2 an input
    // yielding 3 elements leaves 3 in _out.
    while (_out.size() < maxN && !_in.isEmpty() && (System.currentTimeMillis() - startTime) < maxT) {
      final SearchResultDTO in = _in.remove(0);

      // traverse structure from the given element
      final IDProvider element = toStoreElement(in);
      final ElementCollectorContext ctx = new ElementCollectorContext();
      ctx.traverse(element);

      // map collected elements to results
      for (IDProvider entry : ctx.get()) {
        StoreElementResultDTO storeElementResultDTO = toResult(entry);
        _out.add(storeElementResultDTO);
      }
    }

    // compile results
    Collection<SearchResultDTO> result = new LinkedList<>();
    // Results beyond maxN stay buffered for the next read.
    while (result.size() < maxN && !_out.isEmpty()) {
      result.add(_out.remove(0));
    }

    return result;
  }

  @Override
  public void start(Collection<SearchResultDTO> data) {
    _in.addAll(data);
  }

  //==[ Utility ]=======================================================================================================

  /**
   * Maps the given result to its store element.
   *
   * @param result the source result
   * @return the store element
   */
  protected IDProvider toStoreElement(SearchResultDTO result) {
    // Every input must be a StoreElementResultDTO; any other result type fails this cast.
    return ((StoreElementResultDTO) result).toStoreElement(_environment.getUserService());
  }

  /**
   * Maps the given element to a {@link StoreElementResultDTO}.
   *
   * @param element the element to map
   * @return the result
   */
  protected StoreElementResultDTO toResult(IDProvider element) {
    // Datasets need the entity-aware DTO so that the entity ID survives the mapping.
    if (element instanceof Dataset) {
      return new ContentResultDTO((Dataset) element);
    }
    else {
      return new StoreElementResultDTO(element);
    }
  }

}
