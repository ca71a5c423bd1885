/*
 * Checks a name and password against an LDAP directory through LDAPAuthentication, following the
 * JAAS login-module lifecycle. initialize reads the LDAP section and the ManagerProvider. login
 * builds an external UserDTO for that section, checks it with performLdapLogin, and on success
 * keeps a principal built from that user. commit adds that principal to the subject if the subject
 * does not hold it. If the subject already holds it, or no login succeeded here but the subject
 * has an FSUserPrincipal, commit updates the first FSUserPrincipal through updateLdapLogin and
 * swaps it for a new one. abort resets the pending principal, and logout also removes it from the
 * subject.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.usermanagement.LDAPAuthentication;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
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
 * LDAP login-module based on FirstSpirit User-Management.
 */
public class LdapLoginModule implements LoginModule {

    /**
     * Class token passed to Logging as the log category.
     */
    private static final Class<LdapLoginModule> LOGGER = LdapLoginModule.class;

    // Options
    private static final String OPTION_SECTION = "section";

    private Subject _subject;
    private CallbackHandler _cbHandler;
    /**
     * Null when the "section" option is absent. It is copied into every UserDTO built in login and
     * commit.
     */
    private String _section;

    /**
     * Set only by a successful login. commit reads it, and abort and logout reset it.
     */
    private FSUserPrincipal _userPrincipal;

    // ManagerProvider
    private ManagerProvider _managerProvider;


    @Override
    public void initialize(Subject subject, CallbackHandler cbHandler, Map<String, ?> state, Map<String, ?> options) {
        this._section = (String)options.get(OPTION_SECTION);
        this._subject = subject;
        this._cbHandler = cbHandler;

        // A missing provider ends initialization with IllegalArgumentException. The ServerManager
        // is fetched from it on each login or commit rather than stored.
        this._managerProvider = (ManagerProvider)options.get("FS.ManagerHost");
        if (_managerProvider == null) {
            throw new IllegalArgumentException("couldn't initialize login-module without manager host!");
        }
    }

    @Override
    public boolean login() throws LoginException {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("login...", LOGGER);
        }


        final Callback[] callbacks = new Callback[]{
            new NameCallback("Name"),
            new PasswordCallback("Password", false)
        };

        try {
            this._cbHandler.handle(callbacks);
            final String login = ((NameCallback) callbacks[0]).getName();
            final char[] password = ((PasswordCallback) callbacks[1]).getPassword();


            // Only a null name or password skips the LDAP check. An empty name is still passed on.
            if (login != null && password != null) {
                // For the name "Admin" the second argument is null, otherwise an empty string.
                // commit repeats this construction for the principal it updates.
                final UserDTO user = new UserDTO(login, "Admin".equals(login) ? null : "" ,
                                                 -1L);
                // mark as external for LDAP
                user.setLDAPSection(_section);
                user.setExternal(true);

                // perform LDAP authentication
                final ServerManager serverManager = _managerProvider.getManager(ServerManager.class);
                // A false result does not return false. It is logged and raised as LoginException,
                // which none of the catch blocks below handles, so it leaves login.
                final boolean isValidAuth = new LDAPAuthentication(serverManager).performLdapLogin(user, new String(password));
                if (isValidAuth) {
                    this._userPrincipal = new FSUserPrincipal(user);

                    if (Logging.isDebugEnabled(LOGGER)) {
                        Logging.logDebug("login successful.", LOGGER);
                    }
                    return true;
                }
                else {
                    Logging.logInfo("ldap authentication failed!", LOGGER);

                    throw new LoginException("ldap authentication of user '" + login + "' failed!");
                }
            }

            else {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("name/password missing!", LOGGER);
                }
            }
        }
        catch (IOException ex) {
            Logging.logError("login failed!", ex, LOGGER);
        }
        catch (UnsupportedCallbackException ex) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("login failed: " + ex, LOGGER);
            }
        }

        // Reached when the name or password is null, or when the callback handler failed.
        return false;
    }


    @Override
    public boolean commit() throws LoginException {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("commit... ", LOGGER);
        }


        if (this._userPrincipal != null) {
            // user has already principal, commit so only update user data
            if (this._subject.getPrincipals().contains(this._userPrincipal)) {
                // Takes whichever FSUserPrincipal the set's iterator yields first, which need not
                // be _userPrincipal when the subject holds several.
                final Set<FSUserPrincipal> userPrincipals = this._subject.getPrincipals(FSUserPrincipal.class);

                // search for principal and replace with new one
                final FSUserPrincipal principal = userPrincipals.iterator().next();
                final UserDTO user = new UserDTO(principal.getName(), "Admin".equals(principal.getName()) ? null : "",
                                                 -1L);
                user.setLDAPSection(this._section);
                user.setExternal(true);
                final ServerManager serverManager = _managerProvider.getManager(ServerManager.class);
                // A true result replaces the old principal with one built from the updated user.
                // On false the old one stays, and commit still returns true.
                final boolean isValidAuth = new LDAPAuthentication(serverManager).updateLdapLogin(user);

                if (isValidAuth) {
                    this._subject.getPrincipals().remove(principal);
                    this._subject.getPrincipals().add(new FSUserPrincipal(user));
                }

                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("commit successful, user-data overwritten.", LOGGER);
                }
            }
            else {
                // add principal to subject
                this._subject.getPrincipals().add(this._userPrincipal);

                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("commit successful, user-data imported.", LOGGER);
                }
            }

            // Both branches succeed, whether or not the update above succeeded.
            return true;
        }
        else {
            // search for user principals, update data to latest version
            final Set<FSUserPrincipal> userPrincipals = this._subject.getPrincipals(FSUserPrincipal.class);

            // No login succeeded in this module, but the subject already holds at least one
            // FSUserPrincipal.
            if (!userPrincipals.isEmpty()) {
                // search for principal and replace with new one
                final FSUserPrincipal principal = userPrincipals.iterator().next();
                final UserDTO user = new UserDTO(principal.getName(), "Admin".equals(principal.getName()) ? null : "",
                                                 -1L);
                user.setLDAPSection(this._section);
                user.setExternal(true);
                final ServerManager serverManager = _managerProvider.getManager(ServerManager.class);
                final boolean isValidAuth = new LDAPAuthentication(serverManager).updateLdapLogin(user);

                if (isValidAuth) {
                    this._subject.getPrincipals().remove(principal);
                    this._subject.getPrincipals().add(new FSUserPrincipal(user));

                    if (Logging.isDebugEnabled(LOGGER)) {
                        Logging.logDebug("commit skipped, user-data imported.", LOGGER);
                    }
                    return true;
                }
                else {
                    if (Logging.isDebugEnabled(LOGGER)) {
                        Logging.logDebug("commit failed, ldap authentication failed.", LOGGER);
                    }

                    // Unlike the branch above, a failed update here fails the whole commit with an
                    // exception.
                    throw new LoginException("ldap authentication of user '" + principal.getName() + "' failed!");
                }
            }
        }

        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("commit failed, no user-data imported.", LOGGER);
        }
        // Reached only when no login succeeded and the subject holds no FSUserPrincipal.
        return false;
    }


    @Override
    public boolean abort() {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("aborting...", LOGGER);
        }

        // Only the field is reset. The subject is not touched.
        this._userPrincipal = null;
        return true;
    }


    @Override
    public boolean logout() {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("logout...", LOGGER);
        }

        // Removes only this module's principal. A principal swapped in by commit is a new object
        // and stays if it is not equal to this one.
        if (this._userPrincipal != null) {
            this._subject.getPrincipals().remove(this._userPrincipal);
        }
        this._userPrincipal = null;
        return true;
    }

}
