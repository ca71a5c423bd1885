package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.StreamBuilderAspectType;

/**
 * Aspects such as Filterable must be configured before createDataStream. The resulting stream must
 * be closed after use.
 */
public interface DataStreamBuilder<D>
{

  /**
   * Returns the corresponding Aspect instance for a certain aspect type. This is for convenience and type safety.
   *
   * @param type Aspect type.
   * @param <A> Aspect type.
   *
   * @return Aspect instance (or <code>null</code> if not available).
   */
  <A> A getAspect( StreamBuilderAspectType<A> type );

  /**
   * Builds the data stream with the parameters defined in the builder. In general the builder will produce a stream
   * for data, but not materialize all the data at once.
   *
   * @return The data stream.
   */
  DataStream<D> createDataStream();
}
