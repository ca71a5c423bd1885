/*
 * Authenticates a JAAS login by opening a real server connection with the user's name and
 * password. initialize reads host, port, mode, compression, encryption and debug from the login
 * configuration options. login asks the callback handler for credentials, connects, and keeps an
 * FSUserPrincipal built from the connected user before disconnecting. commit then adds that
 * principal to the subject, while abort and logout remove it again. The expected order is
 * initialize, login, then commit or abort.
 */
package de.galbevo.firstspirit.access.auth;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The FirstSpritLoginModule class trys to login the user with the given
 * credentials and connect to the server specified by the host/port parameters.
 * Therefor, it has to provide a CallbackHandler which is able to handle
 * the common callbacks.
 * <p/>
 * Optionally the option debug=<i>true</i> or <i>false</i> may be specified
 * to get some debugging infos at the System.out stream.
 * <p/>
 *
 * Sample configuration:
 * <pre>
 * FSTest {
 * de.galbevo.firstspirit.access.auth.FSLoginModule requisite
 * debug=true
 * host=192.168.4.23
 * port=8000;
 * };
 * </pre>
 */
public class FSLoginModule implements LoginModule {

  /**
   * Specifies the host parameter with the key "host".
   */
  public static final String PARAM_HOST = "host";
  /**
   * Specifies the port parameter with the key "port".
   */
  public static final String PARAM_PORT = "port";
  /**
   * Specifies the connection mode with the key "mode".
   */
  public static final String PARAM_MODE = "mode";
  /**
   * Specifies the debug flag with the key "debug".
   */
  public static final String PARAM_DEBUG = "debug";
  /**
   * Specifies the compression modus with the key "compression".
   */
  public static final String PARAM_COMPRESSION = "compression";
  /**
   * Specifies the encryption modus with the key "encryption".
   */
  public static final String PARAM_ENCRYPTION = "encryption";

  /**
   * Accepted spellings of the "mode" option; parseMode compares them ignoring case.
   */
  private static final String MODE_SOCKET = "SOCKET";
  private static final String MODE_HTTP   = "HTTP";

  private String _host;
  private int    _port;
  private int    _mode;
  private byte   _compression;
  private byte   _encryption;
  private Subject _subject;
  private CallbackHandler _cbHandler;
  /**
   * Set only by a successful login. commit refuses to run while it is null, and abort resets it to
   * null.
   */
  private FSUserPrincipal _userPrincipal;
  private boolean _debug;

  public void initialize(final Subject subject, final CallbackHandler callbackHandler,
                         final Map<String, ?> olState, final Map<String, ?> options) {
    _subject = subject;
    _cbHandler = callbackHandler;

    _host = (String) options.get(PARAM_HOST);
    // A missing port makes parseInt throw on null, and a non-numeric one fails to parse; both
    // become -1. For example, "8000" gives 8000 and "abc" gives -1.
    try {
      _port = Integer.parseInt((String) options.get(PARAM_PORT));
    } catch (final Exception e) {
      _port = -1;
    }
    // The mode is parsed first because the compression and encryption defaults are looked up per
    // mode.
    _mode = parseMode((String) options.get(PARAM_MODE));
    _compression = parseCompression((String) options.get(PARAM_COMPRESSION), _mode);
    _encryption = parseEncryption((String) options.get(PARAM_ENCRYPTION), _mode);
    // Debug output is on only for "true" in any letter case; an absent option leaves it off.
    _debug = "true".equalsIgnoreCase((String) options.get(PARAM_DEBUG));
  }

  public boolean login() {
    final Callback callbacks[] = new Callback[]{ new NameCallback("Name"),
                                                 new PasswordCallback("Password", false) };

    try {
      if (_debug) {
        System.out.println("\t[FSLoginModule] try to login...");
      }

      // The handler fills in both callbacks. A handler that cannot serve one of them throws
      // UnsupportedCallbackException, which ends in a false result.
      _cbHandler.handle(callbacks);

      final String login = ((NameCallback) callbacks[0]).getName();
      final char[] password = ((PasswordCallback) callbacks[1]).getPassword();
      // If the name or password is null, no connection is attempted and the method returns false.
      if (login != null && password != null) {
        // Compression and encryption are set on ConnectionManager itself, before the connection is
        // obtained.
        ConnectionManager.setCompression(_compression);
        ConnectionManager.setEncryption(_encryption);
        final Connection connect = ConnectionManager.getConnection(_host, _port, _mode, login, new String(password));
        // Connecting is the actual credential check. A rejected login or a full session limit is
        // caught below and yields false.
        connect.connect();
        // The principal carries the login name plus the DTO taken from the connected user, which
        // is cast to UserImpl.
        _userPrincipal = new FSUserPrincipal(login, ((UserImpl) connect.getUser()).getDTO());
        // The connection is needed only to verify the credentials, so it is closed right away.
        connect.disconnect();
        if (_debug) {
          System.out.println("\t[FSLoginModule] login successful.");
        }
        return true;
      }

      if (_debug) {
        System.out.println("\t[FSLoginModule] login successful.");
      }

    } catch (final IOException e) {
      System.err.println("\t[FSLoginModule] unexpected exception occured!");
      e.printStackTrace();
    } catch (final MaximumNumberOfSessionsExceededException | AuthenticationException e) {
      System.out.println("\t[FSLoginModule] login failed: " + e);
    } catch (final UnsupportedCallbackException e) {
      if (_debug) {
        System.out.println("\t[FSLoginModule] login successful.");
      }
    }
    // Every failure path ends here with false; login never throws a LoginException.
    return false;
  }

  public boolean commit() throws LoginException {
    if (_debug) {
      System.out.println("\t[FSLoginModule] try to commit...");
    }
    if (_userPrincipal == null) {
      throw new LoginException("not logged in!");
    }
    // A read-only subject's principal set cannot take the new principal, so the commit fails.
    if (_subject.isReadOnly()) {
      throw new LoginException("Subject is ReadOnly");
    }
    final Set<Principal> pricipals = _subject.getPrincipals();
    // FSUserPrincipal equality goes by name, so an existing principal with the same login name is
    // kept and the new one is not added.
    if (!pricipals.contains(_userPrincipal)) {
      pricipals.add(_userPrincipal);
    }

    if (_debug) {
      System.out.println("\t[FSLoginModule] commit successful...");
    }
    return true;
  }

  public boolean abort() {
    if (Logging.isDebugEnabled(FSLoginModule.class)) {Logging.logDebug("aborting...", FSLoginModule.class);}
    // Removing is harmless when the principal was never added; _subject must already be set by
    // initialize.
    _subject.getPrincipals().remove(_userPrincipal);
    _userPrincipal = null;
    return true;
  }

  public boolean logout() {
    // Logout reuses abort, so both drop the principal from the subject in the same way.
    abort();
    if (_debug) {
      System.out.println("\t[FSLoginModule] logout successful.");
    }
    return true;
  }

  private byte parseCompression(final String compression, final int mode) {
    // Known names map to ConnectionManager constants ignoring case; anything else, including null,
    // falls back to the mode's default. For example, "deflate_best" gives
    // COMPRESSION_DEFLATE_BEST.
    if ("DEFLATE".equalsIgnoreCase(compression)) {
      return ConnectionManager.COMPRESSION_DEFLATE;
    } else if ("DEFLATE_BEST".equalsIgnoreCase(compression)) {
      return ConnectionManager.COMPRESSION_DEFLATE_BEST;
    } else if ("DEFLATE_SPEED".equalsIgnoreCase(compression)) {
      return ConnectionManager.COMPRESSION_DEFLATE_SPEED;
    } else if ("NONE".equalsIgnoreCase(compression)) {
      return ConnectionManager.COMPRESSION_NONE;
    }
    return ConnectionManager.getCompression(mode);
  }

  private byte parseEncryption(final String encryption, final int mode) {
    // Follows the same pattern as parseCompression: "TLS", "DH_ARC4" or "NONE" in any case,
    // otherwise the default encryption for the mode.
    if ("TLS".equalsIgnoreCase(encryption)) {
      return ConnectionManager.ENCRYPTION_TLS;
    } else if ("DH_ARC4".equalsIgnoreCase(encryption)) {
      return ConnectionManager.ENCRYPTION_DH_ARC4;
    } else if ("NONE".equalsIgnoreCase(encryption)) {
      return ConnectionManager.ENCRYPTION_NONE;
    }
    return ConnectionManager.getEncryption(mode);
  }

  // connection mode codes: 3 = socket (default), 1 = HTTP
  private int parseMode(final String mode) {
    if (MODE_SOCKET.equalsIgnoreCase(mode)) {
      return ConnectionManager.SOCKET_MODE;
    } else if (MODE_HTTP.equalsIgnoreCase(mode)) {
      return ConnectionManager.HTTP_MODE;
    }
    // An unknown value such as "https", or a missing option, is treated like an explicit SOCKET.
    return ConnectionManager.SOCKET_MODE;
  }
}
