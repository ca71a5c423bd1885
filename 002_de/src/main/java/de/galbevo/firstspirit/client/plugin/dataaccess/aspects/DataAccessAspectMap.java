package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.HashMap;
import java.util.Map;

/**
 * A DataAccessAspectMap holds all aspects of the data access.
 *
 */
public final class DataAccessAspectMap
{
	/**
	 * Created on first access, so an instance that is never filled holds no map.
	 */
	private Map<DataAccessAspectType<?>, Object> _aspects;

  /**
   * Adds the given aspect to the map.
   * If the type is not null, and a previous aspect was registered, the previous value will be overwritten.
   * @param type aspect type
   * @param aspect aspect to put in map
   * @param <A> type of the aspect
   * @param <C> type of the aspect
   */
  public <A, C extends A> void put(final DataAccessAspectType<A> type, final C aspect) {
    // A second put for the same type replaces the earlier aspect.
    getAspects().put( type, aspect );
  }

  /**
   * Removes the aspect with the given type from the map.
   * @param type aspect type
   */
  public void remove(final DataAccessAspectType<?> type) {
    getAspects().remove( type );
  }

  /**
   * Returns the aspect with the given type if registered or null otherwise.
   * @param type aspect type
   * @param <A> type of the aspect
   * @return aspect with the given type if registered or null otherwise
   */
  public <A> A get(final DataAccessAspectType<A> type) {
    // An absent type yields null, because Class.cast lets null through; a stored object of the
    // wrong class throws ClassCastException.
    return type.cast( getAspects().get( type ) );
  }

  private Map<DataAccessAspectType<?>, Object> getAspects() {
    if ( _aspects == null ) {
      _aspects = new HashMap<DataAccessAspectType<?>, Object>();
    }
    return _aspects;
  }
}
