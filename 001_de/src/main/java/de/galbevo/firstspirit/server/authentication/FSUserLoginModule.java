/*
 * Checks a name and password against the user manager, following the standard JAAS login-module
 * lifecycle. initialize stores the subject and callback handler and gets the UserManager through
 * the ManagerProvider passed under the "FS.ManagerHost" option. login asks the handler for name
 * and password, validates them and keeps the resulting principal in _userPrincipal. commit copies
 * that principal into the subject, while abort and logout reset it, and logout also removes it
 * from the subject. initialize must run before login and commit, since both rely on the fields it
 * sets.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.spi.LoginModule;

/**
 * login-module based on FirstSpirit User-Management.
 */
public class FSUserLoginModule implements LoginModule {

    private Subject _subject;
    private CallbackHandler _cbHandler;
    private UserManager _userManager;

    /**
     * Set only by a successful login and read by commit; abort and logout reset it to null.
     */
    private FSUserPrincipal _userPrincipal;


    @Override
    public void initialize(Subject subject, CallbackHandler cbHandler, Map<String, ?> state, Map<String, ?> options) {
        this._subject = subject;
        this._cbHandler = cbHandler;

        // The options must carry a ManagerProvider under "FS.ManagerHost". A missing entry ends
        // initialization with IllegalArgumentException, and a value of another type fails the cast
        // with ClassCastException.
        final ManagerProvider managerProvider = (ManagerProvider)options.get("FS.ManagerHost");
        if (managerProvider == null) {
            throw new IllegalArgumentException("couldn't initialize login-module without manager host!");
        }
        // Looked up once here and kept for every later login call on this instance.
        _userManager = (UserManager) managerProvider.getManager("UserManager");
    }


    @Override
    public boolean login() {
        // The order is fixed: index 0 is read back as the name and index 1 as the password below.
        final Callback[] callbacks = new Callback[]{
            new NameCallback("Username"),
            new PasswordCallback("Password", false)
        };

        try {
            if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
                Logging.logDebug("try to login...", FSUserLoginModule.class);
            }

            // The handler fills both callbacks in place. Its IOException and
            // UnsupportedCallbackException are caught below and end in a false result.
            _cbHandler.handle(callbacks);

            final String login    = ((NameCallback) callbacks[0]).getName();
            final char[] password = ((PasswordCallback) callbacks[1]).getPassword();

            // A null or empty name, or a null password, skips validation. An empty password array
            // still reaches the user manager.
            if (login != null && login.length() > 0 && password != null) {
                if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
                    Logging.logDebug("try to validate user '" + login + "' ...", FSUserLoginModule.class);
                }

                // A thrown InvalidUserException is logged at info level and makes login return
                // false, leaving _userPrincipal unchanged.
                UserDTO userDTO = _userManager.validateUser(login, new String(password));
                this._userPrincipal = new FSUserPrincipal(userDTO);

                Logging.logInfo("user '" + login + "' successful logged in.", FSUserLoginModule.class);

                return true;
            }

            else {
                if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
                    Logging.logDebug("name/password missing!", FSUserLoginModule.class);
                }
            }
        }
        catch (IOException e) {
            Logging.logError("login failed!", e, FSUserLoginModule.class);
        }
        catch (InvalidUserException e) {
            Logging.logInfo("login failed: " + e.getMessage(), FSUserLoginModule.class);
        }
        catch (UnsupportedCallbackException e) {
            if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
                Logging.logDebug("login failed!", e, FSUserLoginModule.class);
            }
        }

        // Every failure path falls through to here, so true comes only after validateUser returned
        // without throwing.
        return false;
    }


    @Override
    public boolean commit() {
        if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
            Logging.logDebug("commit...", FSUserLoginModule.class);
        }

        if (_userPrincipal != null) {
            // Adds the principal only when the subject does not already hold an equal one.
            if (!_subject.getPrincipals().contains(_userPrincipal)) {
                _subject.getPrincipals().add(_userPrincipal);
            }

            if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
                Logging.logDebug("commit successful.", FSUserLoginModule.class);
            }
            return true;
        }

        if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
            Logging.logDebug("commit failed.", FSUserLoginModule.class);
        }

        // Without a principal from a successful login, commit reports failure and leaves the
        // subject unchanged.
        return false;
    }


    @Override
    public boolean abort() {
        if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
            Logging.logDebug("aborting...", FSUserLoginModule.class);
        }

        // Only the field is reset. A principal that commit already placed in the subject stays
        // there.
        _userPrincipal = null;

        return true;
    }


    @Override
    public boolean logout() {
        if (Logging.isDebugEnabled(FSUserLoginModule.class)) {
            Logging.logDebug("logout...", FSUserLoginModule.class);
        }

        // Removes the principal that commit added to the subject.
        if (_userPrincipal != null) {
            _subject.getPrincipals().remove(_userPrincipal);
        }
        // Clearing the field makes a second logout leave the subject untouched.
        _userPrincipal = null;

        return true;
    }

}
