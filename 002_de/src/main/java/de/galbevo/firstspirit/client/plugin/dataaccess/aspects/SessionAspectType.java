package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.common.HideJavaDoc;

/**
 * The aspect type represents an aspect in a session scope
 *
 */
public final class SessionAspectType<A> {

  /**
   * Keys compare by identity, as equals is not overridden, so each TYPE constant is its own key.
   */
  private final Class<A> _type;

  private SessionAspectType(Class<A> type) {
    _type = type;
  }

  /**
   * Internal API -- DO NOT USE IN CUSTOM CODE
   * @param aspectType class of the aspect
   * @param <A> type of the aspect
   * @return new session aspect type instance
   */
  @HideJavaDoc
  public static <A> SessionAspectType<A> create(Class<A> aspectType) {
    // Every call makes a new, distinct key; use the shared TYPE constant for lookups to succeed.
    return new SessionAspectType<>(aspectType);
  }

  @HideJavaDoc
  A cast(Object o) {
    return _type.cast(o);
  }

  @HideJavaDoc
  @Override
  public String toString() {
    return "SessionAspectType{" +
        "_type=" + _type +
        '}';
  }
}
