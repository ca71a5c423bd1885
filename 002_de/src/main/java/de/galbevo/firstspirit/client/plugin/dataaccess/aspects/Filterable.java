package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;

import java.util.List;

/**
 * Interface that signals to {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataStreamBuilder DataStreamBuilders}
 * that their configuration is suitable to be used as filter.
 *
 */
public interface Filterable
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final StreamBuilderAspectType<Filterable> TYPE = StreamBuilderAspectType.create( Filterable.class );

  /**
   * Returns the parameters defined for this filterable.
   *
   * @return the parameters defined for this filterable
   */
  List<Parameter<?>> getDefinedParameters();

  /**
   * Applies the filter parameters to the stream.
   *
   * @param parameter the parameters to process
   */
  void setFilter( ParameterMap parameter );
}
