/*
 * Base login module that creates its delegate once, in the constructor, and forwards each of the
 * five LoginModule calls to it unchanged, including return values and exceptions.
 */
package de.galbevo.firstspirit.server.authentication;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class DelegateLoginModule implements LoginModule {

  private final LoginModule _module;

  /**
   * createLoginModule runs during construction, before any subclass fields are set, so an
   * implementation must not rely on them.
   */
  DelegateLoginModule() {
    _module = createLoginModule();
  }

  @Override
  public void initialize(final Subject subject, final CallbackHandler cbHandler, final Map<String, ?> state, final Map<String, ?> options) {
    _module.initialize(subject, cbHandler, state, options);
  }

  @Override
  public boolean login() throws LoginException {
    return _module.login();
  }

  @Override
  public boolean commit() throws LoginException {
    return _module.commit();
  }

  @Override
  public boolean abort() throws LoginException {
    return _module.abort();
  }

  @Override
  public boolean logout() throws LoginException {
    return _module.logout();
  }

  /**
   * Creates the login module all calls are delegated to.
   *
   * @return LoginModule
   */
  protected abstract LoginModule createLoginModule();
}
