/*
 * Reads a typed attribute from an HTTP session, taking either a servlet request or the session
 * itself.
 */
package de.galbevo.common.io;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Implementation of {@link HttpSessionAccess}.
 */
public class HttpSessionAccessImpl implements HttpSessionAccess {

  @Override
  public <C> C getAttribute(final Object requestOrSession, final String name, final Class<C> type) {
    HttpSession session = null;

    if (requestOrSession == null) {
      throw new NullPointerException("Object must not be null!");
    } else if (requestOrSession instanceof HttpServletRequest) {
      // getSession(false) never creates a session, so a request without one yields null.
      session = ((HttpServletRequest) requestOrSession).getSession(false);
    } else if (requestOrSession instanceof HttpSession) {
      session = (HttpSession) requestOrSession;
    } else {
      throw new IllegalArgumentException("Object ist neither an HttpServletRequest nor an HttpSession: " + requestOrSession.getClass().getName());
    }

    // A missing attribute casts to null, but a stored value of another type throws
    // ClassCastException.
    return session != null ? type.cast(session.getAttribute(name)) : null;
  }
}
