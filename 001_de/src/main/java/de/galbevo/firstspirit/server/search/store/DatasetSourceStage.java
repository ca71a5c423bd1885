/*
 * Redirects dataset results to one given Content2 node. A ContentResultDTO whose current Content2
 * uses the same entity type name as that node has its ID replaced by the node's ID; all other
 * results pass through unchanged. start queues input, and read drains it within a count and time
 * budget, as a buffer. The match decision is cached per source Content2 ID, so each source node is
 * looked up in the store only once per stage.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * This stage maps datasets to {@link Content2} elements.
 *
 */
@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class DatasetSourceStage implements PipelineStage<SearchResultDTO> {

  //==[ Fields ]========================================================================================================

  private final Content2 _content2;
  private final String _entityType;
  private final SearchEnvironment _environment;
  private final Map<Long, Boolean> _transform;

  private final List<SearchResultDTO> _in;
  private final List<SearchResultDTO> _out;

  //==[ Constructors ]==================================================================================================

  public DatasetSourceStage(final SearchEnvironment environment,
                            final Content2 content2) {
    this._environment = environment;
    this._content2 = content2;
    // The target's entity type name is captured once and compared against every source node.
    this._entityType = this._content2.getTemplate().getEntityType().getName();
    this._transform = new ConcurrentHashMap<>();

    this._in = new LinkedList<>();
    this._out = new LinkedList<>();
  }

  //==[ Getters ]=======================================================================================================

  /**
   * @return the content-node
   */
  public Content2 getContent2() {
    return _content2;
  }

  //==[ Self Controlled Functionality ]=================================================================================

  @Override
  public boolean isRunning() {
    return !_in.isEmpty() || !_out.isEmpty();
  }

  @Override
  public Collection<SearchResultDTO> read(int maxN, long maxT) {
    // A negative maxT yields null, the same as a finished stage.
    if (isRunning() && maxT >= 0L) {
      final long now = System.nanoTime();
      long deadline = now + TimeUnit.MILLISECONDS.toNanos(maxT);
      // Guards against overflow: with maxT=Long.MAX_VALUE, now plus the converted value wraps
      // negative, so the deadline is pinned to Long.MAX_VALUE.
      if (deadline < now) deadline = Long.MAX_VALUE;

      while (_out.size() < maxN && !_in.isEmpty() && System.nanoTime() < deadline) {
        final SearchResultDTO in = _in.remove(0);
        if (in instanceof ContentResultDTO) {
          final long contentId = ((ContentResultDTO) in).getId();
          // The cache answers for any source node already seen; the ConcurrentHashMap rejects
          // null, so only computed Booleans are stored.
          Boolean transform = _transform.get(contentId);
          if (transform == null) {
            final IDProvider c2 = _environment.getUserService().getStore(Store.Type.CONTENTSTORE, false)
                                              .getStoreElement(contentId);
            // False when the element is missing, is not a Content2 or uses a different entity
            // type.
            transform = (c2 instanceof Content2) && _entityType.equals(((Content2) c2).getTemplate().getEntityType().getName());
            _transform.put(contentId, transform);
          }
          // The DTO is changed in place; its entity ID is kept and only the Content2 ID changes.
          if (transform) ((ContentResultDTO) in).setId(_content2.getId());
        }
        _out.add(in);
      }

      final Collection<SearchResultDTO> result = new LinkedList<>();
      // Results beyond maxN stay buffered for the next read.
      while (result.size() < maxN && !_out.isEmpty()) {
        result.add(_out.remove(0));
      }
      return result;
    }
    else {
      return null;
    }
  }

  @Override
  public void start(Collection<SearchResultDTO> data) {
    _in.addAll(data);
  }

}
