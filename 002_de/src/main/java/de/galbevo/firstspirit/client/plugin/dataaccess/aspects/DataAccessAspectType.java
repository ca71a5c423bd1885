/*
 * Typed key for plugin aspects. It wraps a Class, and cast turns a stored Object back into that
 * type.
 */
package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.common.HideJavaDoc;

/**
 * Tagging class for aspect distinction.
 *
 */
public final class DataAccessAspectType<A> {
  private final Class<A> _type;

  private DataAccessAspectType(final Class<A> type) {
    _type = type;
  }

  /**
   * Each call makes a new instance, and equals is not overridden, so two keys made from the same
   * class are still different keys.
   */
  @HideJavaDoc
  public static <A> DataAccessAspectType<A> create(final Class<A> aspectType) {
    return new DataAccessAspectType<A>(aspectType);
  }

  @HideJavaDoc
  A cast(final Object o) {
    return _type.cast(o);
  }

  @Override
  @HideJavaDoc
  public String toString() {
    return "AccessAspectType{" +
            "_type=" + _type +
            '}';
  }
}
