/*
 * Resolves the session from either a servlet request or a session object and returns one named
 * attribute cast to the requested type. Any other object type is rejected with an
 * IllegalArgumentException, and a null argument with a NullPointerException.
 */
package de.galbevo.common.io;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The default implementation of {@link HttpSessionAccess} that can handle {@link HttpServletRequest} and
 * {@link HttpSession} objects.
 */
public class HttpSessionAccessImpl implements HttpSessionAccess {

  @Override
  public <C> C getAttribute(final Object requestOrSession, final String name, final Class<C> type) {
    HttpSession session = null;

    if (requestOrSession == null) {
      throw new NullPointerException("Object must not be null!");
    }

    if (requestOrSession instanceof HttpServletRequest) {
      // getSession(false) never creates a session, so a request without one yields null.
      session = ((HttpServletRequest)requestOrSession).getSession(false);
    } else if (requestOrSession instanceof HttpSession) {
      session = (HttpSession)requestOrSession;
    } else {
      throw new IllegalArgumentException("Object ist neither an HttpServletRequest nor an HttpSession: " + requestOrSession.getClass().getName());
    }

    // type.cast passes a missing (null) attribute through as null and throws ClassCastException
    // for a value of another type.
    return session != null ? type.cast(session.getAttribute(name)) : null;
  }
}
