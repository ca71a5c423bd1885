package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.client.plugin.report.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Collection of all functionality to smoothen the handling of {@link Filterable} instances.
 *
 */
public enum Filterables
{
  /**
   * An enum without constants cannot be instantiated and serves only as a holder for static
   * helpers.
   */
  ;

  /**
   * Produces an unmodifiable list of all parameters defined by the given filterable with duplicate names removed.
   *
   * @param filterable the filterable to process
   * @return all parameters without duplicate names
   */
  public static List<Parameter<?>> getUniqueParameters( final Filterable filterable )
  {
    final List<Parameter<?>> definedParameters = filterable.getDefinedParameters();
    // A null list from the plugin is treated as "no parameters".
    if ( definedParameters == null )
    {
      return Collections.emptyList();
    }
    final ArrayList<Parameter<?>> uniqueParameters = new ArrayList<>( definedParameters.size() );
    final HashSet<String> parameterNames = new HashSet<>();
    for ( Parameter<?> parameter : definedParameters )
    {
      final String name = parameter.getName();
      // The first parameter with a given name wins and order is kept; for example, names a, b, a
      // yield a, b.
      if ( parameterNames.add( name ) )
      {
        uniqueParameters.add( parameter );
      }
    }
    // The result is unmodifiable, so callers cannot add parameters that bypass the name check.
    return Collections.unmodifiableList( uniqueParameters );
  }
}
