package de.galbevo.firstspirit.aspects;

import java.util.HashMap;
import java.util.Map;

/**
 * An aspect map is an arbitrary collection of aspects - objects implementing
 * a certain AspectType.
 */
public final class AspectMap {
  /**
   * Created lazily by getAspects(), so a map that never stores an aspect holds no HashMap; always
   * read it through getAspects().
   */
  private Map<AspectType<?>, Object> _aspects;

  /**
   * C is bound to A, so only an aspect assignable to the type's parameter can be stored; a later
   * put with the same type replaces the earlier aspect.
   */
  public final <A , C extends A> void put(AspectType<A> type, C aspect) {
    getAspects().put(type, aspect);
  }

  public final void remove(AspectType<?> type) {
    getAspects().remove(type);
  }

  /**
   * The cast is unchecked but holds because put only accepts values of the matching type; an
   * absent type yields null.
   */
  @SuppressWarnings("unchecked")
  public final <A> A get(AspectType<A> type) {
    return (A)getAspects().get(type);
  }

  private Map<AspectType<?>, Object> getAspects() {
    if (_aspects == null) {
      _aspects = new HashMap<AspectType<?>, Object>();
    }
    return _aspects;
  }

}
