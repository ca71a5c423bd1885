/*
 * Authenticates a user against the LDAP server named by the user's LDAP section, then copies
 * selected directory attributes and group memberships onto the user object. Each public call
 * builds a fresh JNDI environment from the section's settings (host, SSL, referrals, timeouts) and
 * hands it to one of three strategies: direct bind, search then bind, or search then compare.
 * Every strategy closes its contexts in finally blocks and, on success, calls
 * setLDAPAttributesForUser and then setLDAPGroupsForUser with the entry's DN and an open context.
 * All settings come from the server manager as properties keyed by the section name plus a suffix.
 */
package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * <p><b>Title:</b> LDAPAuthentication</p>
 * <p><b>Description:</b></p>
 * Authenticates users against an LDAP directory and imports their attributes and groups.
 */
public class LDAPAuthentication {

    /**
     * Class object passed to every Logging call as the log category; it is not a logger instance.
     */
    private final static Class<LDAPAuthentication> LOGGER = LDAPAuthentication.class;

    /**
     * Mode codes produced by getAuthenticationMode and switched on in performLdapLogin; the -1 it
     * returns for bad configuration matches none of them.
     */
    private final static int AUTHENTICATION_BIND = 0;
    private final static int AUTHENTICATION_SEARCH_BIND = 1;
    private final static int AUTHENTICATION_SEARCH_COMPARE = 2;

    /**
     * Sole source of configuration; every setting is read through the two getProperty helpers at
     * the end of the class.
     */
    private final ServerManager _serverManager;

    /**
     * Constructor
     */
    public LDAPAuthentication(ServerManager serverManager) {
        _serverManager = serverManager;
    }


    /**
     * Refreshes the LDAP attributes and groups of the user without checking a password.
     *
     * @param user the user to update
     *
     * @return <code>true</code> if the update was successful
     */
    public boolean updateLdapLogin(UserDTO user) {
        // A null password puts performLdapLogin into update-only mode: bind mode then binds the
        // user DN with the configured search-bind password, search-bind skips the user bind, and
        // search-compare skips the compare.
        return performLdapLogin(user, null);
    }


    /**
     * Logs the user in against the LDAP server configured for the user's LDAP section.
     *
     * @param user the user that tries to login
     * @param password the password to use for the login
     *
     * @return <code>true</code> if login was successful
     */
    public synchronized boolean performLdapLogin(UserDTO user, String password) {

        boolean updateOnly = (password == null);

        // password may only be null if only "updateLdapLogin" shall be performed
        if (updateOnly || user.isExternal()) {
            String section = user.getLDAPSection();

            // A missing HOST_URL has a null default, so it aborts here before any environment is
            // built.
            String host = getHost(section);
            if ( host == null ) {
                return false;
            }

            // The table is created anew on every call, so principal and credentials that
            // getBindContext writes into it stay within this one login.
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.PROVIDER_URL, host);
            try {
                // If the JDK's LDAP factory class cannot be loaded, only a warning is logged and
                // no factory entry is set, so the initial context must then get its factory from
                // the JVM's JNDI settings.
                Class<?> clazz = Class.forName("com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.INITIAL_CONTEXT_FACTORY, clazz.getName());
            } catch (ClassNotFoundException ex) {
                Logging.logWarning("INITIAL_CONTEXT_FACTORY not found: " + ex.getMessage(), LOGGER);
            }

            if (useSSL(section)) {
                Logging.logDebug("Using SSL for LDAP authentication", LOGGER);
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
            // Referrals returned by the server are chased automatically instead of surfacing as
            // exceptions.
            env.put(Context.REFERRAL, "follow");

            // set timeouts
            setTimeouts(section, env);

            // An invalid or missing AUTHENTICATION setting yields -1, matches no case and falls
            // through to the final false.
            switch (getAuthenticationMode(section)) {
                case AUTHENTICATION_BIND:
                    return bindAuthentication(user, password, updateOnly, section, env);
                case AUTHENTICATION_SEARCH_BIND:
                    return searchAndBindAuthentication(user, password, updateOnly, section, env);
                case AUTHENTICATION_SEARCH_COMPARE:
                    return searchAndCompareAuthentication(user, password, section, env);
            }
        }

        return false;
    }

    /**
     * Finds the user's entry with the configured filter, then proves the password with a second
     * search on that entry that only matches if the password attribute equals the given value, so
     * the user is never bound. The entry is read through the service or anonymous context.
     */
    private boolean searchAndCompareAuthentication(UserDTO user, String password, String section, Hashtable<String, String> env) {
        Logging.logDebug('[' + section + "] Connecting to LDAP server using SEARCH and COMPARE " +
                "operation ...", LOGGER);

        String filter = getSearchFilter(section);
        // The login is filter-escaped before substitution; with filter "(uid=$USER_LOGIN$)" and
        // login "a*b" the result is "(uid=a\2ab)", so the login cannot act as a wildcard.
        filter = StringUtil.replaceInString(filter, "$USER_LOGIN$", escapeFilterValue(user.getLoginName()));
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        DirContext ctx = null;

        try {
            // Only when both the search DN and password are configured is the search done as that
            // identity; otherwise an anonymous context is opened from the environment as built.
            if (! getSearchBindDN(section).isEmpty() && ! getSearchBindPassword(section).isEmpty()) {
                ctx = getBindContext(getSearchBindDN(section), section, env, getSearchBindPassword(section));
                if (ctx == null) {
                    // The finally block still runs on this early return; safeClose ignores the
                    // null context.
                    return false;
                }
            } else {
                ctx = new InitialDirContext(env);
            }

            String searchBase = getSearchBase(section);
            // Subtree search below the base DN; an empty base searches from the directory root.
            NamingEnumeration<?> answer = ctx.search(searchBase, filter, ctls);

            String pwdAttribute = getPasswordAttributeName(section);
            // Checked after the search, but the finally block still closes the context on this
            // return.
            if (pwdAttribute == null) {
                Logging.logError('[' + section + "] No password attribute name defined in fs-server.conf. " +
                        "Search&Compare can not be performed!", LOGGER);
                return false;
            }

            // Only the first match is used; further entries matching the filter are ignored.
            if (answer.hasMoreElements()) {
                SearchResult res = (SearchResult) answer.nextElement();
                // getName is relative to the search base, so the base is appended:
                // "uid=jo,ou=people" under "o=org" gives "uid=jo,ou=people,o=org".
                String dn = res.getName() + (!searchBase.isEmpty() ? ',' + searchBase : "");

                // Object scope limits the compare search to the user's own entry, so a non-empty
                // result can only mean that entry's password attribute equals the given value.
                ctls = new SearchControls();
                ctls.setReturningAttributes(null);
                ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
                // kept apart from the logged filter so the password never reaches the log
                String compareFilter = '(' + pwdAttribute + '=' + escapeFilterValue(password) + ')';
                // a null password only refreshes attributes and groups, so no compare is done
                if (password == null || ctx.search(dn, compareFilter, ctls).hasMoreElements()) {
                    Logging.logDebug('[' + section + "] LDAP compare search successful", LOGGER);
                    // Attributes and groups are read with the search context, so what gets
                    // imported depends on what the service or anonymous identity may read.
                    setLDAPAttributesForUser(user, dn, ctx);
                    setLDAPGroupsForUser(user, dn, ctx);
                    return true;
                } else {
                    return false;
                }
            } else {
                Logging.logInfo('[' + section + "] User " + user.getLoginName() + " not found in LDAP directory!", LOGGER);
                return false;
            }
        } catch (NamingException e) {
            // Errors from the search, the compare or the context setup all end here as false; the
            // import methods catch their own errors and do not reach this handler.
            Logging.logWarning('[' + section + "] " + constructErrorMessage(user, e,
                    "Could not perform ldap search for filter " + filter), LOGGER);
            return false;
        } finally {
            safeClose(ctx);
        }
    }

    /**
     * Null-safe close; a failure while closing is only logged at debug level so it cannot change
     * the result of a login.
     */
    private void safeClose( final Context context ) {
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                Logging.logDebug("Couldn't close LDAP context!", LDAPAuthentication.class);
            }
        }
    }

    /**
     * Looks up the user's entry with the configured filter, then proves the password by a separate
     * simple bind as that entry's DN. Attributes and groups are then read with the search context,
     * which stays open until the finally block.
     */
    private boolean searchAndBindAuthentication( UserDTO user, String password, boolean updateOnly, String section, Hashtable<String, String> env ) {
        String filter = getSearchFilter(section);
        filter = StringUtil.replaceInString(filter, "$USER_LOGIN$", escapeFilterValue(user.getLoginName()));

        /* Reject empty passwords before binding. */
        if (password != null && password.isEmpty()) {
            Logging.logInfo('[' + section + "] Empty password is not allowed for LDAP search and bind! " +
                    "Login of user " + user.getLoginName() + " failed!", LOGGER);
            return false;
        }

        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        Logging.logDebug('[' + section + "] Connecting to LDAP server using SEARCH and BIND operation ...", LOGGER);
        DirContext ctx;
        // Same choice as in the compare mode: authenticated search when both service credentials
        // are set, anonymous otherwise.
        if (! getSearchBindDN(section).isEmpty() && ! getSearchBindPassword(section).isEmpty()) {
            ctx = getBindContext(getSearchBindDN(section), section, env, getSearchBindPassword(section));
            if (ctx == null) {
                return false;
            }
        } else {
            // This context is created outside the main try block, so its failure needs its own
            // handler and return.
            try {
                ctx = new InitialDirContext(env);
            } catch (NamingException e) {
                Logging.logWarning('[' + section + "] " + constructErrorMessage(user, e,
                        "Could not find LDAP-Host for section " + section + " - LDAP authorisation search " +
                                "bind was NOT successful"), e, LOGGER);
                return false;
            }
        }

        String searchBase = getSearchBase(section);
        // Checked first so the message string is only built when debug logging is on.
        if ( Logging.isDebugEnabled(LOGGER) ) {
            Logging.logDebug('[' + section + "] Search in LDAP tree " + searchBase, LOGGER);
        }

        try {

            NamingEnumeration<?> answer = ctx.search(searchBase, filter, ctls);

            if ( answer.hasMoreElements() ) {
                SearchResult res = (SearchResult) answer.nextElement();
                // Same DN construction as in the compare mode: the relative result name plus the
                // search base.
                String dn = res.getName() + (!searchBase.isEmpty() ? ',' + searchBase : "");

                if ( Logging.isDebugEnabled(LOGGER) ) {
                    Logging.logDebug('[' + section + "] LDAP entry found: dn=" + dn, LOGGER);
                }

                // In update-only mode no user bind happens; finding the entry alone makes the call
                // succeed.
                if ( ! updateOnly ) {
                    // getBindContext overwrites the principal and credentials in env with the
                    // user's; ctx already exists, and the new context only proves the password
                    // before it is closed.
                    final DirContext ctx2 = getBindContext(dn, section, env, password); // bind with user credentials
                    if (ctx2 == null) {
                        Logging.logInfo('[' + section + "] LDAP authentication for user " +
                                user.getLoginName() + " failed!", LOGGER);
                        return false;
                    }
                    safeClose(ctx2);
                }
                // read user attributes and groups
                setLDAPAttributesForUser(user, dn, ctx);
                setLDAPGroupsForUser(user, dn, ctx);

                /* Success */
                return true;
            }
            // Reached when the search returns no entry.
            Logging.logInfo('[' + section + "] User " + user.getLoginName() + " not found in LDAP directory!", LOGGER);
            return false;
        } catch (NamingException e) {
            Logging.logWarning('[' + section + "] " + constructErrorMessage(user, e,
                    "Could not perform ldap search for filter " + filter), LOGGER);
            return false;
        } finally {
            // Closes the search context on every path after it was opened, including the early
            // false when the user bind fails.
            safeClose(ctx);
        }
    }

    /**
     * The bind DN is a template: "$USER_LOGIN$" is replaced by the login name, for example
     * "uid=$USER_LOGIN$,ou=people" becomes "uid=jo,ou=people". As the filter modes escape it for
     * the filter, the login name is escaped here as an RDN value, so a ',' or '+' in it cannot
     * change which entry is bound.
     */
    private boolean bindAuthentication( UserDTO user, String password, boolean updateOnly, String section, Hashtable<String, String> env ) {
        String dn = getBindDN(section);
        // A missing BIND.DN setting ends the login, since this mode has no search to find the
        // entry.
        if ( dn == null ) {
            return false;
        }

        dn = StringUtil.replaceInString(dn, "$USER_LOGIN$", Rdn.escapeValue(user.getLoginName()));

        Logging.logDebug('[' + section + "] Connecting to LDAP server using BIND operation ...", LOGGER);

        // Reject empty passwords before binding.
        if (!updateOnly && password != null && password.isEmpty()) {
            Logging.logInfo('[' + section + "] Empty password is not allowed for LDAP bind! Login " +
                    "of user " + user.getLoginName() + " failed!", LOGGER);
            return false;
        }

        // Failure here covers both wrong credentials and an unreachable host; getBindContext has
        // already logged which one it was.
        DirContext ctx = getBindContext(dn, section, env, (updateOnly) ? getSearchBindPassword(section) : password);
        if (ctx == null) {
            Logging.logInfo('[' + section + "] Could not bind user to LDAP-Server (dn=" + dn + ")!", LOGGER);
            return false;
        }

        // The import methods catch their own naming errors, so once the bind succeeds the result
        // is true even when attribute or group import only logged a failure.
        try {
            setLDAPAttributesForUser(user, dn, ctx);
            setLDAPGroupsForUser(user, dn, ctx);

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug('[' + section + "] Successful LDAP bind for dn=" + dn, LOGGER);
            }
        } finally {
            safeClose(ctx);
        }
        return true;
    }

    /**
     * Writes simple-authentication principal and credentials into the caller's env table, so they
     * stay there for any context built from it later. Returns null on any naming failure, logging
     * rejected credentials at debug level and other errors, such as an unreachable host, as a
     * warning.
     */
    private DirContext getBindContext(String dn, String section, Hashtable<String, String> env, String password) {
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, password);

        try {
            return new InitialDirContext(env);
        } catch (AuthenticationException e) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug('[' + section + "] LDAP authorisation for dn=" + dn + " was NOT successful!", LOGGER);
            }
        } catch (NamingException e) {
            Logging.logWarning('[' + section + "] " + constructErrorMessage(null, e, "Could not find LDAP-Host for section " + section), LOGGER);
            Logging.logInfo('[' + section + "] LDAP authorisation for dn=" + dn + " was NOT successful!", LOGGER);
        }
        return null;
    }

    /**
     * Reads some user attributes into {@code user}.
     *
     * @param user the user
     * @param dn the distinguished name of the user entry
     * @param ctx the {@code DirContext} that provides access to the LDAP directory
     */
    private void setLDAPAttributesForUser(UserDTO user, String dn, DirContext ctx) {
        // Locks the user object so that attribute and group updates from different callers on the
        // same user do not interleave.
        synchronized (user) {
            NamingEnumeration allAttributes;

            String section = user.getLDAPSection();
            // Unless IMPORT_USER is "TRUE", no attributes are read and the user keeps its current
            // values.
            if ( ! importAttributes(section) ) {
                return;
            }
            if ( Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug('[' + section + "] Importing LDAP attributes for user " + user.getLoginName(), LOGGER);
            }

            Attributes answer;
            try {
                // Fetches every attribute of the entry that the context may read.
                answer = ctx.getAttributes(dn);
                allAttributes = answer.getAll();
                if ( Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug('[' + section + "] LDAP-getAttributes(" + dn + ").getAttributes." +
                            "size(): " + answer.size(), LOGGER);
                }
            } catch ( NamingException e ) {
                Logging.logError('[' + section + "] " + constructErrorMessage(user, e,
                        "Could not read LDAP attributes for dn=" + dn), LOGGER);
                return;
            }

            try {
                final Hashtable<String, String> attributeHT = new Hashtable<String, String>();

                final String separator = getMultiValueSeparator(section);

                // Builds a table from attribute ID to all its values joined with the separator.
                while ( allAttributes.hasMoreElements() ) {
                    final Attribute attr = (Attribute) allAttributes.nextElement();
                    final String attrName = attr.getID();

                    String attrValue = "";
                    NamingEnumeration e = attr.getAll();
                    while ( e.hasMoreElements() ) {
                        attrValue = attrValue + e.nextElement() + separator;
                    }

                    // remove last separator character from attribute value
                    // and save it.
                    attrValue = attrValue.trim();
                    // With separator "; " and values "Jo" and "Doe": "Jo; Doe; " trims to "Jo;
                    // Doe;" and removeSeparator gives "Jo; Doe".
                    attrValue = removeSeparator(attrValue, separator);

                    // Keyed by the ID exactly as the server returns it, and the lookups below use
                    // configured names as written, so attribute names must match in case.
                    attributeHT.put(attrName, attrValue);
                }

                // get loginName
                String loginString = "";
                // Values of all configured login attributes are joined in configuration order,
                // each followed by the separator, then cleaned the same way as above.
                List attrList = getLoginAttributes(section);
                Iterator iter = attrList.iterator();
                while ( iter.hasNext() ) {
                    String ldapAttrName = ((String)iter.next()).trim();
                    if ( attributeHT.get(ldapAttrName) != null ) {
                        loginString += attributeHT.get(ldapAttrName) + separator;
                    }
                }

                loginString = loginString.trim();
                loginString = removeSeparator(loginString, separator);

                // With no attribute configured the login name stays untouched; with attributes
                // configured but no value found, the old login name is kept and the empty value
                // only logged.
                if (attrList.isEmpty() == false) { // if at least one was defined, update value
                    if ( !loginString.isEmpty() ) {
                        user.setLoginName(loginString);
                    } else {
                        Logging.logInfo('[' + section + "] ignoring empty LOGIN_ATTRIBUTE value!", LOGGER);
                    }
                }

                // get realname
                String nameString = "";
                // Real name, e-mail, phone and abbreviation are built the same way, but unlike the
                // login name they are overwritten even with an empty string whenever any attribute
                // is configured.
                attrList = getNameAttributes(section);
                iter = attrList.iterator();
                while ( iter.hasNext() ) {
                    String ldapAttrName = ((String)iter.next()).trim();
                    if ( attributeHT.get(ldapAttrName) != null ) {
                        nameString += attributeHT.get(ldapAttrName) + separator;
                    }
                }

                nameString = nameString.trim();
                nameString = removeSeparator(nameString, separator);

                if (attrList.isEmpty() == false) { // if at least one was defined, update value
                    user.setRealname(nameString);
                }

                // get email address
                String emailString = "";
                attrList = getEmailAttributes(section);
                iter = attrList.iterator();
                while ( iter.hasNext() ) {
                    String ldapAttrName = ((String)iter.next()).trim();
                    if ( attributeHT.get(ldapAttrName) != null ) {
                        emailString += attributeHT.get(ldapAttrName) + separator;
                    }
                }

                emailString = emailString.trim();
                emailString = removeSeparator(emailString, separator);

                if (attrList.isEmpty() == false) { // if at least one was defined, update value
                    user.setEMail(emailString);
                }

                // get phone number
                String phoneString = "";
                attrList = getPhoneAttributes(section);
                iter = attrList.iterator();
                while ( iter.hasNext() ) {
                    String ldapAttrName = ((String)iter.next()).trim();
                    if ( attributeHT.get(ldapAttrName) != null ) {
                        phoneString += attributeHT.get(ldapAttrName) + separator;
                    }
                }

                phoneString = phoneString.trim();
                phoneString = removeSeparator(phoneString, separator);

                if (attrList.isEmpty() == false) { // if at least one was defined, update value
                    user.setPhoneNumber(phoneString);

                }
                // get abbreviation
                String abbreviationString = "";
                attrList = getAbbreviationAttributes(section);
                iter = attrList.iterator();
                while ( iter.hasNext() ) {
                    String ldapAttrName = ((String)iter.next()).trim();
                    if ( attributeHT.get(ldapAttrName) != null ) {
                        abbreviationString += attributeHT.get(ldapAttrName) + separator;
                    }
                }

                abbreviationString = abbreviationString.trim();
                abbreviationString = removeSeparator(abbreviationString, separator);

                if (attrList.isEmpty() == false) { // if at least one was defined, update value
                    user.setAbbreviation(abbreviationString);
                }

            } catch ( NamingException e ) {
                // A failure while reading values leaves any fields already set in place and skips
                // the rest.
                Logging.logWarning('[' + section + "] " + constructErrorMessage(user, e,
                        "Could not import LDAP attributes for user"), LOGGER);
            }
        }
    }

    /**
     * @param user the user to read the groups for
     * @param dn the distinguished name of the user entry
     * @param ctx the {@code DirContext} to use
     */
    private void setLDAPGroupsForUser(UserDTO user, String dn, DirContext ctx) {
        synchronized (user) {
            try {
                // read groups for user
                final List<ExternalGroupDTO> groups = new LinkedList<ExternalGroupDTO>();

                // Only the configured group attributes are requested; an empty list becomes an
                // empty array, which in JNDI asks for no attributes, so the user ends up with no
                // groups.
                final List<String> groupAttributes = getGroupAttributes(user.getLDAPSection());
                Attributes dnAttrs = ctx.getAttributes(dn, groupAttributes.toArray(new String[groupAttributes.size()]));

                // The outer loop follows the configured order; for each name the returned
                // attributes are scanned and compared case-insensitively, since the server may
                // spell IDs differently.
                for ( final ListIterator<String> attrIDs = groupAttributes.listIterator();
                      attrIDs.hasNext(); ) {
                    String attrID = attrIDs.next();
                    if ( Logging.isDebugEnabled(LOGGER) ) {
                        Logging.logDebug("Reading groups for LDAP dn=\"" + dn + "\" from group attribute \"" + attrID + '"', LOGGER);
                    }

                    for ( final NamingEnumeration allAttributes = dnAttrs.getAll(); allAttributes.hasMoreElements(); ) {
                        Attribute groupsAttr = (Attribute) allAttributes.nextElement();
                        if ( groupsAttr.getID().equalsIgnoreCase(attrID) ) {
                            final NamingEnumeration e = groupsAttr.getAll();

                            while ( e.hasMore() ) {
                                // Each value is cast to String; a non-string value raises
                                // ClassCastException, caught below as RuntimeException, so
                                // setGroups is skipped and the user keeps its previous groups.
                                String groupName = (String) e.nextElement();
                                String displayName = extractName(groupName);
                                // Each value becomes a group holding the short display name from
                                // extractName and the full value.
                                groups.add( new ExternalGroupDTO( -1L, displayName, groupName, false ) );

                                if ( Logging.isDebugEnabled(LOGGER) ) {
                                    Logging.logDebug('[' + groupsAttr.getID() + "] " + groupName +
                                            " (" + displayName + ')', LOGGER);
                                }
                            }
                        }
                    }
                }
                // Replaces the user's groups only after every read has succeeded.
                user.setGroups( groups.toArray( new ExternalGroupDTO[groups.size()] ) );
            } catch ( RuntimeException e ) {
                Logging.logWarning( "Could not get LDAP groups for user '" +
                        user.getLoginName() + "' - " + e, LOGGER );
            } catch ( NamingException e ) {
                Logging.logWarning( constructErrorMessage( user, e,
                        "Could not get LDAP groups for user" ), LOGGER );
            }
        }
    }


    /**
     * @param user the user the error relates to, may be <code>null</code>
     * @param e the naming exception that occurred
     * @param message the base message
     * @return error message
     */
    private String constructErrorMessage( UserDTO user, NamingException e, String message ) {
        // Appends only the parts that are present, for example "Could not read LDAP attributes for
        // dn=X, login name = jo: <explanation>, cause = <cause>".
        final StringBuilder buffer = new StringBuilder();
        buffer.append( message );

        if (user != null) {
            buffer.append( ", login name = " );
            buffer.append( user.getLoginName() );
        }

        if (e.getRemainingName() != null) {
            buffer.append( ", not resolved = " );
            buffer.append( e.getRemainingName() );
        }

        if (e.getExplanation() != null) {
            buffer.append( ": " );
            buffer.append( e.getExplanation() );
        }

        if (e.getCause() != null) {
            buffer.append( ", cause = " );
            buffer.append( e.getCause().toString() );
        }

        return buffer.toString();
    }


    private String extractName(String name) {
        // Takes the text between the first "cn" (found case-insensitively) plus three characters
        // and the next comma: "cn=editors,ou=groups" gives pos 0, comma 10 and "editors".
        final int pos = name.toLowerCase(Locale.ENGLISH).indexOf( "cn" );
        int comma = name.indexOf( ',', pos + 1 );

        // if cn and comma are found, use only the substring inbetween as name
        return pos >= 0 && comma >= 0 ? name.substring( pos + 3, comma ) : name;
    }


    /**
     * Removes a trailing separator from the value.
     *
     * @param value the value to clean up
     * @param separator the multi value separator
     * @return Value without the trailing separator
     */
    private String removeSeparator(String value, String separator) {
        // The separator is trimmed to match the already trimmed value: "a; b;" with separator "; "
        // becomes "a; b"; a plain space separator trims to "", which removes nothing.
        final String trimmedSeparator = separator.trim();
        if (value.endsWith(trimmedSeparator) ) {
            value = value.substring(0, value.length() - trimmedSeparator.length());
        }
        return value;
    }

    /**
     * Escapes the special characters of a value used inside an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        // Null passes through as null; callers that build a filter with it still concatenate the
        // text "null".
        if (value == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                // Each special filter character becomes a backslash and its two-digit hex code, as
                // LDAP filter syntax requires, so "a(b)" becomes "a\28b\29".
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

//---+---1----+----2----+----3----+----4----+----5----+----6----+----7----+----8----
/*--------------------+-----------------------------------------------------------*
 |        Properties   |
 *--------------------+-----------------------------------------------------------*/

    boolean importAttributes( String section ) {
        boolean importAttributes = false;
        try {
            String s = section + ".IMPORT_USER";
            // Uses the single-argument lookup; an IllegalArgumentException from it is treated as
            // "not set", so no import happens.
            String result = getProperty(s);
            importAttributes = "TRUE".equalsIgnoreCase(result);
        } catch (IllegalArgumentException iae) {
            Logging.logError("Could not read " + section + ".IMPORT_USER from fs-server.conf", LOGGER);
        }
        return (importAttributes);
    }

    /**
     * @return Configured LDAP host from properties
     */
    private String getHost(String section) {
        // Null default so that a missing setting makes performLdapLogin stop at once.
        return getProperty(section, ".HOST_URL", null);
    }

    /**
     * Determine the chosen authentication mode
     *
     * Values:
     *      0 -> BIND
     *      1 -> SEARCH-BIND
     *      2 -> SEARCH-COMPARE
     *     -1 -> invalid or missing configuration
     *
     * @return int value indicating authentication mode
     */
    private int getAuthenticationMode(String section) {
        int result = -1;
        try {
            // Values are matched case-insensitively, so "search_bind" selects the same mode as
            // "SEARCH_BIND".
            String s = getProperty(section + ".AUTHENTICATION");
            if ("BIND".equalsIgnoreCase(s)) {
                result = AUTHENTICATION_BIND;
            } else if ("SEARCH_BIND".equalsIgnoreCase(s)) {
                result = AUTHENTICATION_SEARCH_BIND;
            } else if ("SEARCH_COMPARE".equalsIgnoreCase(s)) {
                result = AUTHENTICATION_SEARCH_COMPARE;
            } else {
                Logging.logError("Invalid value for " + section + ".AUTHENTICATION in fs-server.conf", LOGGER);
            }
        } catch (IllegalArgumentException iae) {
            Logging.logError("Could not read " + section + ".AUTHENTICATION from fs-server.conf", LOGGER);
        }
        return (result);
    }

    private boolean useSSL(String section) {
        boolean ssl = false;
        try {
            String s = getProperty(section + ".SSL");
            // Only "TRUE" in any case turns SSL on; any other value, or a lookup error, leaves it
            // off.
            ssl = "TRUE".equalsIgnoreCase(s);
        } catch (IllegalArgumentException e) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Could not read " + section + ".SSL from fs-server.conf", LOGGER);
            }
        }
        return (ssl);
    }

    /**
     * Set environment timeout values
     *
     * @param section currently used LDAP section
     * @param env context parameters
     */
    private void setTimeouts(String section, Hashtable<String, String> env) {
        // The setting is in whole seconds and is used for both the connect and the read timeout of
        // the JDK LDAP provider: "30" becomes "30000" milliseconds. A missing or empty value sets
        // no timeout.
        final String result = getProperty(section, ".TIMEOUT", null);
        if (!StringUtil.isEmpty(result)) {
            String timeoutMillis = String.valueOf(TimeUnit.SECONDS.toMillis(Integer.parseInt(result)));

            env.put("com.sun.jndi.ldap.connect.timeout", timeoutMillis);
            env.put("com.sun.jndi.ldap.read.timeout", timeoutMillis);
        }
    }

    /**
     * @return Configured LDAP bind DN from properties
     */
    private String getBindDN(String section) {
        return getProperty( section, ".BIND.DN", null );
    }

    /**
     * @return Configured LDAP base DN from properties
     */
    private String getSearchBase(String section) {
        // Empty default means searching from the root, and result names are then used as DNs
        // without a suffix.
        return getProperty( section, ".SEARCH.BASE_DN", "" );
    }

    /**
     * @return Configured LDAP search filter from properties
     */
    private String getSearchFilter(String section) {
        return getProperty( section, ".SEARCH.FILTER", "" );
    }

    /**
     * @return Configured LDAP search bind DN from properties
     */
    private String getSearchBindDN(String section) {
        // The empty defaults here and for the password below are what the isEmpty checks test to
        // pick anonymous searches.
        return getProperty( section, ".SEARCH.BIND_DN", "" );
    }

    /**
     * @return Configured LDAP search bind password from properties
     */
    private String getSearchBindPassword(String section) {
        return getProperty( section, ".SEARCH.BIND_PASSWORD", "" );
    }

    /**
     * @return Configured LDAP password attribute name used in compare step
     */
    private String getPasswordAttributeName(String section) {
        // Null default lets the compare mode detect a missing setting and refuse to run.
        return getProperty(section, ".SEARCH.COMPARE.PASSWORD_ATTRIBUTE_NAME", null);
    }

    /**
     * @return List of all attributes to be use as user loginName
     */
    private List<String> getLoginAttributes(String section) {
        return getListProperty(section, ".IMPORT_USER.LOGIN_ATTRIBUTE");
    }

    /**
     * @return List of all attributes to be use as user real name
     */
    private List<String> getNameAttributes(String section) {
        return getListProperty(section, ".IMPORT_USER.NAME_ATTRIBUTE");
    }

    /**
     * @return List of all attributes to be use as user email address
     */
    private List<String> getEmailAttributes(String section) {
        return getListProperty( section, ".IMPORT_USER.EMAIL_ATTRIBUTE");
    }

    /**
     * @return List of all attributes to be use as user phone number
     */
    private List<String> getPhoneAttributes(String section) {
        return getListProperty(section, ".IMPORT_USER.PHONE_ATTRIBUTE");
    }

    /**
     * @return List of all attributes to be use as user abbreviation
     */
    private List<String> getAbbreviationAttributes(String section) {
        return getListProperty(section, ".IMPORT_USER.ABBREVIATION_ATTRIBUTE");
    }

    /**
     * @return List of all attributes for reading groups for a user
     */
    private List<String> getGroupAttributes(String section) {
        return getListProperty(section, ".IMPORT_USER.GROUP_ATTRIBUTE");
    }


    /**
     * Separator for multi values attributes
     */
    private String getMultiValueSeparator(String section) {
        // An empty setting falls back to a single space, the same as a missing one.
        final String result = getProperty(section, ".MULTI_VALUE_SEPARATOR", " ");
        return result.isEmpty() ? " " : result;
    }

    /**
     * Retrieve a comma separated list value from the server properties.
     *
     * @param section the LDAP section
     * @param name name of the property
     * @return vector of strings
     */
    private Vector<String> getListProperty(String section, String name) {
        // StringTokenizer skips empty tokens, so "cn, sn,,mail" gives [cn, sn, mail] and a missing
        // setting gives an empty list.
        final String result = getProperty(section, name, "");
        final Vector<String> attributes = new Vector<String>();
        final StringTokenizer tokenizer = new StringTokenizer(result, ",");

        while ( tokenizer.hasMoreTokens() ) {
            attributes.addElement(tokenizer.nextToken().trim());
        }

        return (attributes);
    }

    private String getProperty(final String section, final String name, final String defaultValue) {
        // The key is the plain concatenation, so section "LDAP" with ".HOST_URL" reads
        // "LDAP.HOST_URL".
        return _serverManager.getProperty(section + name, defaultValue);
    }

    private String getProperty(final String s) {
        // Callers of this overload catch IllegalArgumentException from it as a missing or
        // unreadable setting.
        return _serverManager.getProperty(s);
    }


}
