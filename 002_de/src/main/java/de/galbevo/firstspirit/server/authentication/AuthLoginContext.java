/*
 * Runs the standard JAAS LoginContext for one server login handle, logging login and logout and
 * releasing the handle on the server afterwards. logout closes in a finally block, so the server's
 * context for the handle is destroyed even when logout fails. close can also be called directly,
 * for example through try-with-resources.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.base.Logging;

import java.io.Closeable;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Provides an interface to authenticate subjects
 * as well as a method to logout a subject once it has been authenticated.
 */
public class AuthLoginContext extends LoginContext implements Closeable {

  private final ServerAuthenticationManager _authMgr;
  private final int _handle;

  AuthLoginContext(final ServerAuthenticationManager authMgr, final int handle, final String name, final CallbackHandler cbHandler,
      final Configuration config) throws LoginException {
    // With a null subject, LoginContext creates a new Subject for this login.
    super(name, null, cbHandler, config);
    _authMgr = authMgr;
    _handle = handle;
    Logging.logDebug("[" + _handle + "] login configuration '" + name + "' created.", AuthLoginContext.class);
  }

  @Override
  public void login() throws LoginException {
    Logging.logDebug("[" + _handle + "] login...", AuthLoginContext.class);
    try {
      super.login();
      Logging.logDebug("[" + _handle + "] login successful", AuthLoginContext.class);
    } catch (final LoginException e) {
      Logging.logDebug("[" + _handle + "] login failed: " + e, AuthLoginContext.class);
      // The failure is only logged and then rethrown unchanged to the caller.
      throw e;
    }
  }

  @Override
  public void logout() throws LoginException {
    try {
      Logging.logInfo("[" + _handle + "] logout...", AuthLoginContext.class);
      super.logout();
    } finally {
      close();
    }
  }

  @Override
  public void close() {
      _authMgr.destroyLoginContext(_handle);
  }
}
