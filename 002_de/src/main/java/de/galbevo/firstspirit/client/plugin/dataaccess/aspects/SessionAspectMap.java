package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.HashMap;
import java.util.Map;

/**
 * Type safe heterogeneous container for session aspect references
 *
 */
public final class SessionAspectMap {

  /**
   * Created lazily on first access, so a map that is never used allocates nothing; always read it
   * through getAspects.
   */
  private Map<SessionAspectType<?>, Object> _aspects;

  /**
   * Adds an aspect to the map
   *
   * @param type aspect type as key
   * @param aspect aspect as value
   * @param <A> aspect type
   * @param <C> aspect implementation type
   */
  public final <A, C extends A> void put(SessionAspectType<A> type, C aspect) {
    // A second put with the same type replaces the earlier aspect; the bound C extends A keeps
    // keys and values type-consistent.
    getAspects().put(type, aspect);
  }

  /**
   * Removes an aspect from the map
   *
   * @param type aspect type as key
   */
  public final void remove(SessionAspectType<?> type) {
    getAspects().remove(type);
  }

  /**
   * Returns the aspect from the given type in this context or <code>null</code> if the aspect
   * is not available.
   *
   * @param type aspect type
   * @param <A> aspect type
   * @return the aspect for the given type or <code>null</code>
   */
  public final <A> A get(SessionAspectType<A> type) {
    // A missing type yields null, and Class.cast passes null through, so absent aspects return
    // null rather than throwing.
    return type.cast(getAspects().get(type));
  }

  private Map<SessionAspectType<?>, Object> getAspects() {
    // Not synchronized; concurrent first calls could each create a map and lose entries.
    if (_aspects == null) {
      _aspects = new HashMap<SessionAspectType<?>, Object>();
    }
    return _aspects;
  }

}
