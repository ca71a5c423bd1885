/*
 * Performs NTLM single sign-on over HTTP as a JAAS login module, for clients whose User-Agent
 * matches a configured regex. login() gets the servlet request and response through a WebCallback
 * and dispatches on the NTLM message in the Authorization header. With no usable header it answers
 * 401 with "WWW-Authenticate: NTLM". A type 1 message gets a challenge from a domain controller,
 * stored with that controller in the HTTP session. A type 3 message is checked against the stored
 * challenge and logged on at the same controller, so the handshake spans three requests linked
 * only by session state. A successful login sets a principal that commit adds to the subject and
 * abort or logout clear.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.io.servlet.WebCallback;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.UniAddress;
import jcifs.http.NtlmSsp;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbSession;

/**
 * A NTLM login-module.
 * <p>
 * Example configuration:
 * <pre>
 * // Enable *ONLY* SingleSignOn for NTLM
 * de.galbevo.firstspirit.server.authentication.NTLMLoginModule sufficient
 *   domains="TESTDOM:dc-host;..."
 *   userAgents=".*MSIE.*";
 *
 * // Enable SingleSignOn for NTLM and Password based authentication
 * de.galbevo.firstspirit.server.authentication.NTLMLoginModule sufficient
 *   domains="TESTDOM:dc-host"
 *   userAgents=".*MSIE.*";
 * de.galbevo.firstspirit.server.authentication.DBLoginModule required;
 * </pre>
 *
 */
@SingleSignOnModule
@ClientModule
public class NTLMLoginModule implements LoginModule {
  /**
   * A Class object passed as the logging category to every Logging call in this module.
   */
  private static final Class<NTLMLoginModule> LOGGER = NTLMLoginModule.class;

  private static final String HTTP_HEADER_USER_AGENT = "User-Agent";

  /** Opt... Domains. */
  private static final String OPTIONS_DOMAINS = "domains";

  /** The default domain. */
  private static final String DEFAULT_DOMAIN = "";

  /** Opt... UserAgent. */
  private static final String OPTIONS_USER_AGENT = "userAgents";

  /** Default UserAgent. Specify all versions of the microsoft IE. */
  private static final String DEFAULT_USER_AGENT = ".*MSIE.*";

  /**
   * Session keys written by doSendChallenge and read, then removed, by doAuthenticate; they tie
   * the type 1 and type 3 requests of one handshake together.
   */
  private static final String SESSION_KEY_DOMAINCONTROLLER = "$NTLM_LM_DC";

  private static final String SESSION_KEY_CHALLENGE = "$NTLM_LM_CHALLENGE";

  private Subject _subject;

  /**
   * Normalized domain name to configured controller host names; a domain listed without ':' maps
   * to an empty array, so getDomainController falls back to resolving the domain name itself.
   */
  private Map<String, String[]> _domain2dc;

  private CallbackHandler _cbHandler;

  private FSUserPrincipal _userPrincipal;

  private String _userAgent;

  /**
   * Parses "domains" as ';'-separated "DOMAIN:host1,host2" entries, e.g. "TESTDOM:dc1, dc2;OTHER"
   * gives TESTDOM -> [dc1, dc2] and OTHER -> []. A repeated domain replaces the earlier entry.
   * Without the option it throws IllegalStateException, so "userAgents" is only read once domains
   * exist, defaulting to the MSIE pattern.
   */
  @Override
  public void initialize(Subject subject, CallbackHandler cbHandler, Map<String, ?> state, Map<String, ?> options) {
    _subject = subject;
    _cbHandler = cbHandler;
    String domains = (String) options.get(OPTIONS_DOMAINS);
    if (domains != null) {
      _domain2dc = new HashMap<String, String[]>();
      final StringTokenizer tokenizer = new StringTokenizer(domains, ";");
      while (tokenizer.hasMoreTokens()) {
        final String domainDCs = tokenizer.nextToken().trim();
        final int pos = domainDCs.indexOf(':');
        final String domain = normalizeDomain(pos >= 0 ? domainDCs.substring(0, pos) : domainDCs);
        final String dcs = pos >= 0 ? domainDCs.substring(pos + 1) : "";
        final List<String> dcList = new LinkedList<String>();
        final StringTokenizer tokenizer2 = new StringTokenizer(dcs, ",");
        while (tokenizer2.hasMoreTokens()) {
          dcList.add(tokenizer2.nextToken().trim());
        }
        _domain2dc.put(domain, dcList.toArray(new String[dcList.size()]));
      }
      String userAgent = (String) options.get(OPTIONS_USER_AGENT);
      _userAgent = userAgent != null ? userAgent : DEFAULT_USER_AGENT;
    } else {
      throw new IllegalStateException("required configuration parameter 'domains' is missing!");
    }
  }

  /**
   * Returns true only when doAuthenticate succeeds; every handshake step and every non-matching
   * client returns false after (or without) writing a response, so the client retries with its
   * next NTLM message.
   */
  @Override
  public boolean login() throws LoginException {
    final Callback[] callbacks = new Callback[]{new WebCallback()};

    final HttpServletRequest request;
    final HttpServletResponse response;
    try {
      // The handler fills the WebCallback with the current request and response; an IOException or
      // an unsupported callback becomes a LoginException.
      _cbHandler.handle(callbacks);
      request = ((WebCallback) callbacks[0]).getRequest();
      response = ((WebCallback) callbacks[0]).getResponse();
    } catch (IOException ioe) {
      throw new LoginException(ioe.toString());
    } catch (UnsupportedCallbackException uce) {
      throw new LoginException();
    }

    if (matchesUserAgent(request)) {
      final String auth = request.getHeader("Authorization");
      if (auth != null) {
        // Expects "NTLM <base64>"; substring(5) drops the five characters "NTLM " before decoding.
        final String method = auth.substring(0, auth.indexOf(' '));
        if ("NTLM".equals(method)) {
          final byte[] ntlmMessage = Base64.decode(auth.substring(5));
          // Offset 8 is the message type field that follows the 8-byte "NTLMSSP\0" signature.
          final byte ntlmType = ntlmMessage[8];
          switch (ntlmType) {
            case 1:
              return doSendChallenge(request, response, ntlmMessage);
            case 3:
              return doAuthenticate(request, response, ntlmMessage);
            // An unknown type falls through to a fresh 401, which restarts the handshake.
            default:
              Logging.logError("unknown ntlm message type: " + ntlmType, LOGGER);
          }
        }
      }
      return doSendNTLMRequest(response);
    } else {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("user agent \"" + request.getHeader(HTTP_HEADER_USER_AGENT) + "\" doesn't match, ntlm authentication skipped.", LOGGER);
      }
      return false;
    }
  }

  /**
   * String.matches needs the whole header to match, hence ".*" around MSIE in the default; a
   * missing header or an invalid configured pattern both count as no match, so the module is
   * skipped rather than failing.
   */
  private boolean matchesUserAgent(HttpServletRequest request) {
    try {
      final String userAgent = request.getHeader(HTTP_HEADER_USER_AGENT);
      return userAgent != null && userAgent.matches(_userAgent);
    } catch (final PatternSyntaxException e) {
      return false;
    }
  }

  /**
   * Returns false when login produced no principal, e.g. after a handshake step; the principal is
   * added only if the subject does not already hold an equal one.
   */
  @Override
  public boolean commit() {
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("commit...", LOGGER);
    }

    if (_userPrincipal != null) {
      if (!_subject.getPrincipals().contains(_userPrincipal)) {
        _subject.getPrincipals().add(_userPrincipal);
      }

      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("commit successful.", LOGGER);
      }
      return true;
    } else {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("commit failed.", LOGGER);
      }
      return false;
    }
  }

  @Override
  public boolean abort() {
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("aborting...", LOGGER);
    }
    // Clearing the principal keeps a later commit from adding it.
    _userPrincipal = null;
    return true;
  }

  @Override
  public boolean logout() {
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("logout...", LOGGER);
    }
    if (_userPrincipal != null) {
      _subject.getPrincipals().remove(_userPrincipal);
    }
    _userPrincipal = null;
    return true;
  }

  /**
   * Both session attributes are removed before any check, so one challenge serves a single type 3
   * attempt; if either is missing (no type 1 in this session, or the session was lost) the client
   * gets a new 401.
   */
  private boolean doAuthenticate(HttpServletRequest request, HttpServletResponse response, byte[] ntlmMessage) {
    try {
      final Type3Message type3 = new Type3Message(ntlmMessage);
      final String domain = normalizeDomain(type3.getDomain());
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("received NTLM type 3 message (" + type3.getUser() + '@' + domain + ')', LOGGER);
      }

      final UniAddress dc = (UniAddress) request.getSession().getAttribute(SESSION_KEY_DOMAINCONTROLLER);
      byte[] storedChallenge = (byte[]) request.getSession().getAttribute(SESSION_KEY_CHALLENGE);
      request.getSession().removeAttribute(SESSION_KEY_CHALLENGE);
      request.getSession().removeAttribute(SESSION_KEY_DOMAINCONTROLLER);

      if (dc == null || storedChallenge == null) {
        Logging.logInfo("login failed, no dc/challenge found!", LOGGER);
        doSendNTLMRequest(response);
        return false;
      }

      // the dc hands out the same challenge instance as long as its session is unchanged
      byte[] currentChallenge = SmbSession.getChallenge(dc);
      // A different array means the controller's session changed after the challenge was sent, so
      // the client's response could not verify against it; the handshake restarts.
      if (storedChallenge != currentChallenge) {
        Logging.logInfo("login failed, challenge changed!", LOGGER);
        doSendNTLMRequest(response);
        return false;
      }

      // A null result ends the attempt with false and no new 401 is written here.
      final NtlmPasswordAuthentication ntlmAuth = NtlmSsp.authenticate(request, response, storedChallenge);
      if (ntlmAuth == null) {
        return false;
      } else {
        // A failing logon surfaces as an exception caught below, so _userPrincipal is only set
        // after logon returns.
        SmbSession.logon(dc, ntlmAuth);
        _userPrincipal = new FSUserPrincipal(ntlmAuth.getUsername());

        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("login successful (" + ntlmAuth.getUsername() + '@' + ntlmAuth.getDomain() + ')', LOGGER);
        }
        return true;
      }
    } catch (IOException ioe) {
      Logging.logError("login failed!", ioe, LOGGER);
      return false;
    } catch (ServletException se) {
      Logging.logError("login failed!", se, LOGGER);
      return false;
    }
  }

  /**
   * Always returns false, because a type 1 message never completes a login. Challenge and
   * controller are stored in the session before the challenge is written, so the type 3 request
   * can find them; an unresolvable controller surfaces as UnknownHostException and is logged
   * through the IOException branch.
   */
  private boolean doSendChallenge(HttpServletRequest request, HttpServletResponse response, byte[] ntlmMessage) {
    try {
      final Type1Message type1 = new Type1Message(ntlmMessage);
      final String domain = normalizeDomain(type1.getSuppliedDomain());
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("received NTLM type 1 message (\\\\" + domain + '\\' + type1.getSuppliedWorkstation() + ")...", LOGGER);
      }

      final UniAddress dc = getDomainController(domain);
      final byte[] challenge = SmbSession.getChallenge(dc);
      if (challenge != null) {
        request.getSession().setAttribute(SESSION_KEY_CHALLENGE, challenge);
        request.getSession().setAttribute(SESSION_KEY_DOMAINCONTROLLER, dc);
        NtlmSsp.authenticate(request, response, challenge);

        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("send challenge for domain '" + domain + "', dc '" + dc + "' ...", LOGGER);
        }
      } else {
        Logging.logError("login failed, challenge for domain '" + domain + "', dc '" + dc + "' is null!", LOGGER);
      }
    } catch (IOException ioe) {
      Logging.logError("login failed!", ioe, LOGGER);
    } catch (ServletException se) {
      Logging.logError("login failed!", se, LOGGER);
    }
    return false;
  }

  private boolean doSendNTLMRequest(HttpServletResponse response) {
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("request for NTLM authentication...", LOGGER);
    }

    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    response.setHeader("WWW-Authenticate", "NTLM"); //$NON-NLS-1$

    return false;
  }

  /**
   * With several configured hosts one is picked at random: for 3 hosts, Math.random()*3 lies in
   * [0,3) and the cast yields index 0, 1 or 2. An unconfigured domain, or one listed without
   * hosts, is resolved by name, and a failure is rethrown with the domain in the message.
   */
  private UniAddress getDomainController(String domain) throws UnknownHostException {
    final String[] dcs = _domain2dc.get(domain);
    if (dcs != null && dcs.length > 0) {
      final String dc = dcs.length > 1 ? dcs[(int) (Math.random() * dcs.length)] : dcs[0];
      return UniAddress.getByName(dc, true);
    }

    // normalized -> trying lookup by name
    try {
      return UniAddress.getByName(domain, true);
    } catch (UnknownHostException e) {
      throw new UnknownHostException("no domain-controller for domain '" + domain + "' specified, lookup by name failed: " + e.getMessage());
    }
  }

  /**
   * Null and empty both become DEFAULT_DOMAIN, so messages without a domain find a config entry
   * written with an empty domain name.
   */
  private String normalizeDomain(String domain) {
    return domain == null || domain.length() == 0 ? DEFAULT_DOMAIN : domain;
  }
}
