package de.galbevo.firstspirit.io.servlet;

import de.galbevo.firstspirit.server.sessionmanagement.Session;

import javax.servlet.http.HttpServletRequest;

/**
 * Authentication for the preview.
 * <p>
 * This authentication always creates a session of type {@link de.galbevo.firstspirit.server.sessionmanagement.Session.Type#CHILD CHILD}.
 * </p>
 */
public class PreviewAuthentication extends WebAuthentication {

  /**
   * Preview sessions are always of type CHILD, whatever the request holds.
   */
  @Override
  protected Session.Type getSessionType(final HttpServletRequest request) {
    return Session.Type.CHILD;
  }

  /**
   * Angemeldet, wenn das Session-Attribut gesetzt ist oder der Request authentifiziert ist.
   *
   * @return <code>true</code>, wenn angemeldet
   * @see WebAuthentication#isLoggedIn(javax.servlet.http.HttpServletRequest)
   */
  @Override
  protected boolean isLoggedIn(HttpServletRequest request) {
    return Boolean.TRUE.equals(getSessionAttribute(request, "loggedIn")) || isAuthenticated(request);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean login(HttpServletRequest request) {
    // The session attribute is set only after a successful login, which lets isLoggedIn accept
    // later requests without authenticating again.
    if (super.login(request)) {
      setSessionAttribute(request, "loggedIn", Boolean.TRUE);
      return true;
    }
    return false;
  }
}
