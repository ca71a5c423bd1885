package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.io.servlet.WebCallback;

import java.io.IOException;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A context based login via Kerberos over HTTP using SPNEGO.
 *
 *   <p>
 *   The module authenticates a user by SPNEGO using Kerberos over HTTP.
 *   User agent requests must be in the format:
 *   <code>Authorization: Negotiate &lt;Base64 encoded token&gt;</code>.
 *   </p>
 *
 *   <p>
 *   This Module answers HTTP authentification requests with customized
 *   responses (response codes and headers)
 *   </p>
 *
 *   <ul>
 *     <li>
 *     Without an "Authorization" header in the request, status 401 and a "WWW-Authenticate: Negotiate" header
 *     with no token are set and the login fails.
 *     </li>
 *     <li>
 *     After receiving a SPNEGO authorization header, the token is accepted and a returned token is sent in the
 *     response header "WWW-Authenticate: Negotiate &lt;token&gt;". If the GSSContext is established,
 *     a {@code FSUserPrincipal} is built; otherwise status 417 is set.
 *     </li>
 *   </ul>
 *
 *   <strong>KerberosLoginModule options</strong>
 *
 *   <p>
 *   The keys for the {@code options} map are:
 *   </p>
 *
 *   <dl>
 *      <dt>sendAccepted</dt>
 *      <dd>
 *      <p>
 *      Boolean flag. If true, this module responds to an accepted authentification request with a 202 (Accepted) response code.
 *      </p>
 *      <p>If the value is set to false the response code is 200 (OK).</p>
 *      </dd>
 *      <dt>useFullPrincipal</dt>
 *      <dd>
 *      Boolean flag. If true, data of a successful login is mapped as FirstSpirit principal name using the unmodified Kerberos5 principal
 *      (including realm). Otherwise only the part before the first "@" is used.
 *      </dd>
 *      <dt>userAgents</dt>
 *      <dd>
 *      A regular expression to match the user agents in the HTTP User-Agent header which are enabled for Kerberos authentication.
 *      </dd>
 *    </dl>
 *
 */
@SingleSignOnModule
@ClientModule
public class KerberosLoginModule implements LoginModule {

    private static final Class<KerberosLoginModule> LOGGER = KerberosLoginModule.class;


    // HTTP Header
    private static final String HTTP_HEADER_USER_AGENT  = "User-Agent";

    // Options
    private static final String OPTIONS_USER_AGENT      = "userAgents";
    /**
     * Used when no "userAgents" option is given. The pattern must match the whole User-Agent
     * header, since String.matches anchors at both ends.
     */
    private static final String DEFAULT_USER_AGENT      = ".*(Chrome|Firefox|Iceweasel|Konqueror|MSIE|Trident|Opera|Safari|Shiretoko).*";
    private static final String OPTIONS_FULLPRINCIPAL   = "useFullPrincipal";
    private static final String OPTIONS_SEND_ACCEPTED   = "sendAccepted";

    // used Mechanism OID's
    private static final String OID_KERBEROS5   = "1.2.840.113554.1.2.2";
    private static final String OID_SPNEGO = "1.3.6.1.5.5.2";


    // call back handler
    private CallbackHandler _cbHandler;

    private Subject _subject;

    private FSUserPrincipal _userPrincipal;

    private String _userAgent;

    private boolean _useFullPrincipal;

    // if true, an accepted token is answered with 202 instead of 200
    private boolean _sendAccepted;

    // SPNEGO based Kerberos5 objects
    private GSSManager _gssman;
    private GSSCredential  _gsscred;


    /**
     * Options are read as strings; anything but a case-insensitive "true" for useFullPrincipal or
     * sendAccepted counts as false.
     */
    @Override
    public void initialize(Subject subject, CallbackHandler cbHandler, Map<String, ?> state, Map<String, ?> options) {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("initialize...", LOGGER);
        }

        this._subject   = subject;
        this._cbHandler = cbHandler;

        // options
        final String userAgent = (String)options.get(OPTIONS_USER_AGENT);
        this._userAgent = userAgent != null ? userAgent : DEFAULT_USER_AGENT;

        final String useFullPrincipalStr = (String)options.get(OPTIONS_FULLPRINCIPAL);
        this._useFullPrincipal = "true".equalsIgnoreCase(useFullPrincipalStr);

        final String sendAcceptedStr = (String)options.get(OPTIONS_SEND_ACCEPTED);
        this._sendAccepted = "true".equalsIgnoreCase(sendAcceptedStr);

        // init Kerberos data
        if (this._gssman == null || this._gsscred == null) {
            try {
                // Lets GSS look up acceptor credentials outside a JAAS subject. The property is
                // global, so it affects every GSS user in the JVM.
                System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
                final Oid spnegoOID = new Oid(OID_SPNEGO);

                this._gssman = GSSManager.getInstance();
                // A null name takes the default acceptor principal; ACCEPT_ONLY means this
                // credential can only verify incoming tokens.
                this._gsscred = this._gssman.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, spnegoOID, GSSCredential.ACCEPT_ONLY);
            }
            catch (GSSException ex) {
                Logging.logError("Initializing failed! ", ex, LOGGER);
            }
        }
    }


    /**
     * Needs a WebCallback; a handler without HTTP support ends in LoginException. Every path that
     * does not complete authentication returns false and may leave a status and header on the
     * response.
     */
    @Override
    public boolean login() throws LoginException {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("login...", LOGGER);
        }

        // request
        HttpServletRequest request;
        // response
        HttpServletResponse response;


        final Callback[] callbacks = new Callback[]{
            new WebCallback()
        };

        try {
            this._cbHandler.handle(callbacks);

            request  = ((WebCallback)callbacks[0]).getRequest();
            response = ((WebCallback)callbacks[0]).getResponse();
        }
        catch (IOException ioe) {
            throw new LoginException(ioe.toString());
        }
        catch (UnsupportedCallbackException uce) {
            // only accept requests from HTTP clients
            throw new LoginException();
        }


        if (matchesUserAgent(request)) {
            // The http authentication header with GSS token
            final String auth = request.getHeader("Authorization");

            if (auth != null) {
                // the auth-header looks like:
                //        Authorization:<whitespace>Negotiate<whitespace>BASE64TOKEN

                final String[] authParts = auth.split("\\s", 2);

                // index 0 contains the authentication mechanism used
                if (authParts.length > 1 && "Negotiate".equals(authParts[0])) {

                    if (Logging.isDebugEnabled(LOGGER)) {
                        // Only the first 15 characters are logged so the full token does not reach
                        // the log.
                        Logging.logDebug("received SPNEGO Authorization-Header: " + auth.substring(0, Math.min(15, auth.length())) + "...", LOGGER);
                    }


                    // encoded SPNEGO token is contained in authParts[1]
                    final byte[] token = Base64.decode(authParts[1]);

                    return doAuthenticate(response, token);
                }
                // other schemes are answered with 401
                else {
                    if (Logging.isDebugEnabled(LOGGER)) {
                        Logging.logDebug("received non SPNEGO Authorization-Header: " + auth.substring(0, Math.min(15, auth.length())) + "...", LOGGER);
                    }

                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    response.setHeader("WWW-Authenticate", "Negotiate");

                    return false;
                }
            }

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("sending SPNEGO authentication request. WWW-Authenticate: Negotiate", LOGGER);
            }

            // Reached only when no Authorization header is present; this is the initial challenge
            // that invites the client to send a token.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("WWW-Authenticate", "Negotiate");
        }
        else {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("SPNEGO based Kerberos authentication skipped. User agent \""
                                 + request.getHeader(HTTP_HEADER_USER_AGENT) + "\" doesn't match.", LOGGER);
            }
        }

        return false;
    }


    /**
     * Returns false both for a missing header and for an invalid configured pattern, so a bad
     * "userAgents" option disables Kerberos instead of throwing.
     */
    private boolean matchesUserAgent(final HttpServletRequest request) {
        try {
            final String userAgent = request.getHeader(HTTP_HEADER_USER_AGENT);
            return userAgent != null && userAgent.matches(this._userAgent);
        }
        catch (PatternSyntaxException e) {
            return false;
        }
    }


    @Override
    public boolean commit() {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("commit...", LOGGER);
        }

        if (this._userPrincipal != null) {
            if (!this._subject.getPrincipals().contains(this._userPrincipal)) {
                this._subject.getPrincipals().add(this._userPrincipal);
            }

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("commit successful.", LOGGER);
            }
            return true;
        }

        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("commit failed.", LOGGER);
        }
        return false;
    }


    @Override
    public boolean abort() {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("aborting...", LOGGER);
        }

        this._userPrincipal = null;
        return true;
    }


    @Override
    public boolean logout() {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("logout...", LOGGER);
        }

        if (this._userPrincipal != null) {
            this._subject.getPrincipals().remove(this._userPrincipal);
        }
        this._userPrincipal = null;
        return true;
    }


    /**
     * One context is created per request and accepts one token, so only a single round trip is
     * supported. A context that needs further tokens is treated as failed and gets status 417.
     */
    private boolean doAuthenticate(final HttpServletResponse response, final byte[] spnegoToken) {
        try {
            final GSSContext gsscontext = this._gssman.createContext(this._gsscred);

            final String newtoken = Base64.encode(gsscontext.acceptSecContext(spnegoToken, 0, spnegoToken.length), false);

            final GSSName srcPrincipal = gsscontext.getSrcName();

            // just for debugging
            if (OID_KERBEROS5.equals(gsscontext.getMech().toString())) {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("mechanism: " + "Kerberos 5", LOGGER);
                }
            }
            else {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("mechanism: " + gsscontext.getMech(), LOGGER);
                }
            }
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("source principal: " + srcPrincipal, LOGGER);
            }
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("target principal: " + gsscontext.getTargName(), LOGGER);
            }


            // A reply token is only sent when GSS produced one; the status is set to 200 or 202
            // depending on sendAccepted.
            if (newtoken.length() > 0) {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("Sending SPNEGO Kerberos authentication accept response. WWW-Authenticate: Negotiate " + newtoken.substring(0, Math.min(5, newtoken.length())) + "...", LOGGER);
                }

                response.setStatus(this._sendAccepted ? HttpServletResponse.SC_ACCEPTED : HttpServletResponse.SC_OK);

                response.setHeader("WWW-Authenticate", "Negotiate " + newtoken);
            }

            // The length test always holds, so only isEstablished decides the outcome.
            if (gsscontext.isEstablished() && newtoken.length() >= 0) {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("GSSContext established.", LOGGER);
                }

                if (this._useFullPrincipal) {
                    if (Logging.isDebugEnabled(LOGGER)) {
                        Logging.logDebug("login successful. principal \"" + srcPrincipal + "\" used as FirstSpirit user", LOGGER);
                    }

                    this._userPrincipal = new FSUserPrincipal(srcPrincipal.toString());

                    return true;
                }
                else {
                    final String[] srcPrincipalStr = srcPrincipal.toString().split("@", /*limit*/2);

                    if (srcPrincipalStr.length > 0) {
                        if (Logging.isDebugEnabled(LOGGER)) {
                            Logging.logDebug("login successful. principal \"" + srcPrincipal + "\" mapped to FirstSpirit user \"" + srcPrincipalStr[0] + "\"", LOGGER);
                        }

                        this._userPrincipal = new FSUserPrincipal(srcPrincipalStr[0]);

                        return true;
                    }

                    Logging.logInfo("Mapping source principal " + srcPrincipal + " to FirstSpirit user failed!", LOGGER);

                    this._userPrincipal = null;

                    return false;
                }
            }
            // !established
            else {
                Logging.logInfo("GSSContext failed.", LOGGER);

                response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);

                return false;
            }
        }
        catch (NullPointerException ex) {
            Logging.logError("login failed! Not initialized? " + ex.getMessage(), LOGGER);

            response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);

            return false;
        }
        catch (GSSException ex) {
            Logging.logError("login failed! " + ex.getMessage(), LOGGER);

            response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);

            return false;
        }
    }
}
