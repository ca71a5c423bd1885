/*
 * Keeps values keyed by type tokens in a HashMap created on first use, so get returns a value
 * already cast to the token's type. Keys match by TypeToken equality, meaning the same type and
 * the same direct superclass.
 */
package de.galbevo.common.lang;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A map for type tokens.
 * This class is not thread-safe!
 */
public class TypeTokenMap {

  private Map<TypeToken<?>, Object> _map;

  public final <A,C extends A> void put(TypeToken<A> key, C value) {
    Objects.requireNonNull(key);
    Objects.requireNonNull(value);
    getMap().put(key, value);
  }

  public final void putAll(TypeTokenMap map) {
    for (TypeToken<?> key : map.getMap().keySet()) {
      putSafely(key, map);
    }
  }
  /**
   * Binding the wildcard key to a named T lets put accept the value read from the other map.
   */
  private <T> void putSafely(TypeToken<T> key, TypeTokenMap map) {
    put(key, map.get(key));
  }

  public final void remove(TypeToken<?> key) {
    getMap().remove(key);
  }

  public final <A> A get(TypeToken<A> key) {
    return (A)getMap().get(key);
  }

  private Map<TypeToken<?>,Object> getMap() {
    if (_map == null) {
      _map = new HashMap<>();
    }
    return _map;
  }
}
