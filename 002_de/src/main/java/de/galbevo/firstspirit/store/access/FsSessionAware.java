package de.galbevo.firstspirit.store.access;

/**
 * Provides a minimal interface for objects that are bound to a session.
 *
 */
public interface FsSessionAware {

  /**
   * Returns a session identifier that identifies this session object on the server.
   *
   * @return The session id.
   */
  long getSessionId();

}
