package de.galbevo.firstspirit.server.search.pipeline;

import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.search.query.factory.VisitableSelect;

import java.util.Collection;

/**
 * Factory to create search pipelines.
 *
 * @see #createPipeline(Object)
 */
public interface PipelineFactory<R, T> {

  /**
   * Creates a new search pipeline for the given search root.
   */
  Collection<PipelineStage<T>> createPipeline(R searchroot);

  /**
   * Creates a new search pipeline for the given visitable select.
   */
  Collection<PipelineStage<T>> createPipeline(VisitableSelect select);

  /**
   * Creates a new search pipeline for the given query as string in conjunction with the search settings.
   */
  Collection<PipelineStage<T>> createQueryPipeline(SearchSettings settings, String query);

}
