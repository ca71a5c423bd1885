/*
 * Builds the JAAS configuration for one named login configuration and one server login handle, and
 * relays the calls of login modules to the server authentication manager. getAppConfigurationEntry
 * fetches the module list once and caches it until refresh. It turns each module into one of two
 * kinds of entry: a client module that runs locally with the manager provider in its options, or a
 * LoginModuleStub whose options carry the manager, the handle and the module's position. Each stub
 * forwards initialize, login, commit, abort and logout to the manager, then merges the principals
 * and shared state that come back into its own subject and state map. callDefaultCallbacks
 * collects, ahead of time, whichever of a fixed set of callbacks the caller's handler can answer.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.firstspirit.access.auth.PropertyCallback;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

final class AuthConfiguration extends Configuration {

  private final ManagerProvider _managerProvider;
  private final ServerAuthenticationManager _authenticationManager;
  private final int _handle;
  private final String _name;
  private final ClassLoader _classLoader;
  /**
   * Cached entries; null means they are not built yet or were cleared by refresh, so the next
   * lookup fetches them again.
   */
  private AppConfigurationEntry[] _entries;

  AuthConfiguration(
      final ManagerProvider managerProvider,
      final ServerAuthenticationManager authenticationManager,
      final int handle,
      final String name,
      final ClassLoader classLoader) {
    _managerProvider = managerProvider;
    _authenticationManager = authenticationManager;
    _handle = handle;
    _name = name;
    _classLoader = classLoader;
  }

  @Override
  public synchronized AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
    // Any other configuration name gets null, which Configuration uses to mean no entries for that
    // name.
    if (!_name.equals(name)) {
      return null;
    }
    if (_entries == null) {
      final AuthenticationManager.ModuleInfo[] infos = _authenticationManager.getConfiguration(_name);
      _entries = new AppConfigurationEntry[infos.length];
      for (int i = 0; i < infos.length; i++) {
        final AuthenticationManager.ModuleInfo info = infos[i];
        // The module's options are copied into a fresh map, so the keys added below go only into
        // this entry.
        final Map<String, Object> options = new HashMap<String, Object>(info.getOptions());
        if (info.isClientModule()) {
          // The given class loader is the context loader while the entry is built, and the finally
          // block restores the previous loader even if construction throws.
          final ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
          setContextClassLoader(_classLoader);
          options.put("FS.ManagerHost", _managerProvider);
          try {
            _entries[i] = new AppConfigurationEntry(info.getName(), info.getFlag(), options);
          } finally {
            setContextClassLoader(oldClassLoader);
          }
        } else {
          // Server-side modules are replaced by the stub; the manager, handle and index i let the
          // stub address the i-th module of this configuration on the server.
          options.put(LoginModuleStub.OPTION_AUTH_PROXY, _authenticationManager);
          options.put(LoginModuleStub.OPTION_HANDLE, _handle);
          options.put(LoginModuleStub.OPTION_POSITION, i);
          _entries[i] = new AppConfigurationEntry(LoginModuleStub.class.getName(), info.getFlag(), options);
        }
      }
    }
    return _entries;
  }

  private void setContextClassLoader(final ClassLoader classLoader) {
    // doPrivileged lets the context class loader change under a security manager without the
    // calling code needing that permission itself.
    AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
      Thread.currentThread().setContextClassLoader(classLoader);
      return null;
    });
  }

  @Override
  public synchronized void refresh() {
    _entries = null;
  }

  /**
   * Each default callback goes to the handler alone, and any exception drops just that callback.
   * For example, a handler that answers only name and password returns those two, in order. The
   * slot is read back after handle, so the result keeps whatever the handler left in it.
   */
  static Callback[] callDefaultCallbacks(final CallbackHandler cbHandler) {
    Collection<Callback> result = new LinkedList<>();
    Callback[] tmpCallbacks = new Callback[1];
    for (Callback defaultCallback : createDefaultCallbacks()) {
      try {
        tmpCallbacks[0] = defaultCallback;
        cbHandler.handle(tmpCallbacks);
        result.add(tmpCallbacks[0]);
      } catch (Exception e) {
        // ignore
      }
    }
    return result.toArray(new Callback[0]);
  }

  private static Callback[] createDefaultCallbacks() {
    // New instances are created on each call, so values filled in by one handler never carry over
    // to another.
    return new Callback[] { new NameCallback("user"), new PasswordCallback("password", false), new PropertyCallback("ticket"),
        new PropertyCallback("type"), new PropertyCallback("invalidate") };
  }

  /**
   * Login module that forwards all calls to the server authentication manager.
   */
  public static final class LoginModuleStub implements LoginModule {

    private static final String OPTION_AUTH_PROXY = "authProxy";
    private static final String OPTION_HANDLE = "handle";
    private static final String OPTION_POSITION = "pos";

    /**
     * Subject and shared state come from the LoginContext; handle writes the results from the
     * manager back into them.
     */
    private Subject _subject;
    private CallbackHandler _cbHandler;
    private Map<String, Object> _state;
    private int _pos;
    private int _handle;
    private ServerAuthenticationManager _authMgr;

    @Override
    public void initialize(final Subject subject, final CallbackHandler cbHandler, final Map<String, ?> state, final Map<String, ?> options) {
      _subject = subject;
      _cbHandler = cbHandler;
      _state = (Map<String, Object>) state;
      _authMgr = (ServerAuthenticationManager) options.get(OPTION_AUTH_PROXY);
      _handle = (Integer) options.get(OPTION_HANDLE);
      _pos = (Integer) options.get(OPTION_POSITION);
      // The manager is told about initialization at once, and its reply is merged like that of any
      // other call.
      handle(_authMgr.initialize(createLoginState()));
    }

    private ServerAuthenticationManager.LoginParameter createLoginState() {
      return new LoginParameterImpl(_handle, _pos, _subject, _state);
    }

    private ServerAuthenticationManager.LoginParameter createLoginState(final Callback[] callbacks) {
      return new LoginParameterImpl(_handle, _pos, _subject, _state, callbacks);
    }

    /**
     * Remote principals are copied before the local set changes. With the feature flag enabled,
     * every local principal is cleared first; otherwise only principals equal to remote ones are
     * removed, so the remote instances replace them. The manager's return code becomes this
     * module's result.
     */
    private boolean handle(final ServerAuthenticationManager.LoginResult loginState) {
      final Subject subject = loginState.getSubject();
      if (subject != null) {
        final Collection<Principal> remotePrincipals = new ArrayList<Principal>(subject.getPrincipals());
        if (TsFeatures.TS_207392.isEnabled()) {
          _subject.getPrincipals().clear();
        } else {
          _subject.getPrincipals().removeAll(remotePrincipals);
        }
        _subject.getPrincipals().addAll(remotePrincipals);
      }
      Map<String, Object> state = loginState.getState();
      if (state != null) {
        _state.putAll(state);
      }
      return loginState.getReturnCode();
    }

    @Override
    public boolean login() throws LoginException {
      // The first attempt sends no callbacks. If the manager asks for some, the local handler
      // fills them and login is retried once with the filled callbacks. A second request from the
      // retry is not caught here, and I/O or unsupported-callback failures are rethrown as a
      // LoginException that keeps only the message.
      try {
        return handle(_authMgr.login(createLoginState()));
      } catch (RequestCallbackException cbe) {
        try {
          _cbHandler.handle(cbe.getCallbacks());
          return handle(_authMgr.login(createLoginState(cbe.getCallbacks())));
        } catch (final IOException e) {
          throw new LoginException("IOException: " + e.getMessage());
        } catch (final UnsupportedCallbackException e) {
          throw new LoginException("UnsupportedCallbackException: " + e.getMessage());
        }
      }
    }

    @Override
    public boolean commit() throws LoginException {
      return handle(_authMgr.commit(createLoginState()));
    }

    @Override
    public boolean abort() throws LoginException {
      return handle(_authMgr.abort(createLoginState()));
    }

    @Override
    public boolean logout() throws LoginException {
      return handle(_authMgr.logout(createLoginState()));
    }

    /**
     * Immutable holder of handle, position, subject, state and callbacks, handed to every call to
     * the manager.
     */
    private static class LoginParameterImpl implements ServerAuthenticationManager.LoginParameter, Serializable {

      private static final long serialVersionUID = 0L;

      private final int _handle;
      private final int _pos;
      private final Subject _subject;
      private final Map<String, Object> _state;
      private final Callback[] _callbacks;

      private LoginParameterImpl(final int handle, final int pos, final Subject subject, final Map<String, Object> state) {
        // Callbacks stay null for every call except the retried login.
        this(handle, pos, subject, state, null);
      }

      private LoginParameterImpl(final int handle, final int pos, final Subject subject, final Map<String, Object> state,
          final Callback[] callbacks) {
        _handle = handle;
        _pos = pos;
        _subject = subject;
        _state = state;
        _callbacks = callbacks;
      }

      @Override
      public int getHandle() {
        return _handle;
      }

      @Override
      public int getPosition() {
        return _pos;
      }

      @Override
      public Map<String, Object> getState() {
        return _state;
      }

      @Override
      public Subject getSubject() {
        return _subject;
      }

      @Override
      public Callback[] getCallbacks() {
        return _callbacks;
      }

      @Override
      public boolean getReturnCode() {
        // Always false; this parameter object carries no result of its own.
        return false;
      }

    }

  }

}
