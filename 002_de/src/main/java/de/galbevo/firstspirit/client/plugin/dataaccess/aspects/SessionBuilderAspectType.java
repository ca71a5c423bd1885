package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.common.HideJavaDoc;

/**
 * The aspect type represents an aspect in a session builder scope.
 */
public final class SessionBuilderAspectType<A> {
  /**
   * Keys compare by identity, as equals is not overridden, so each TYPE constant is its own key.
   */
  private final Class<A> _type;

  private SessionBuilderAspectType(Class<A> type) {
    _type = type;
  }

  /**
   * Internal API -- DO NOT USE IN CUSTOM CODE
   * @param aspectType class of the aspect
   * @param <A> type of the aspect
   * @return new session builder aspect type instance
   */
  @HideJavaDoc
  public static <A> SessionBuilderAspectType<A> create(Class<A> aspectType) {
    // Every call makes a new, distinct key; use the shared TYPE constant for lookups to succeed.
    return new SessionBuilderAspectType<A>(aspectType);
  }

  @HideJavaDoc
  A cast(Object o) {
    return _type.cast(o);
  }

  @HideJavaDoc
  @Override
  public String toString() {
    return "SessionBuilderAspectType{" +
        "_type=" + _type +
        '}';
  }
}
