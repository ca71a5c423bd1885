/*
 * Logs a user in by trusting a user name taken from a configured HTTP request header, but only for
 * clients that pass the configured checks. One check compares the client certificate subject with
 * an allowed list; the other compares the remote address with an allowed list. initialize parses
 * both lists and disables the module when neither is set or parsing throws. login gets the request
 * through a WebCallback, runs both checks, and stores a principal built from the header value.
 * commit puts that principal on the subject, while abort and logout drop it.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.io.servlet.WebCallback;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;

@SingleSignOnModule
@ClientModule
public class RequestHeaderLoginModule implements LoginModule {
  private static final Class<RequestHeaderLoginModule> LOGGER = RequestHeaderLoginModule.class;

  private static final String OPT_AUTH_HEADER = "authHeader";
  private static final String OPT_ALLOWED_CERTS = "allowedCerts";
  private static final String OPT_ALLOWED_ADDRS = "allowedAddrs";

  /**
   * Standard servlet request attribute holding the client certificate chain.
   */
  private static final String ATTR_CERT = "javax.servlet.request.X509Certificate";

  private Subject _subject;
  private CallbackHandler _cbHandler;

  private FSUserPrincipal _principal;

  private String _authHeader;
  /**
   * A null list means that check is not configured, and login then treats the check as passed.
   */
  private List<X500Principal> _allowedCerts;
  private List<String> _allowedAddrs;
  /**
   * Set by initialize; while false, login returns false without reading the request.
   */
  private boolean _enabled;

  @Override
  public boolean abort() {
    if (Logging.isDebugEnabled(RequestHeaderLoginModule.class)){
      Logging.logDebug("aborting ...",LOGGER);
    }
    _principal = null;
    return true;
  }

  @Override
  public boolean commit() {
    if (Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
      Logging.logDebug("commit ...",LOGGER);
    }

    // An equal principal already on the subject is removed and re-added, so the subject ends up
    // holding this instance.
    if (_principal != null) {
      // set up the authenticated Subject
      if (!_subject.getPrincipals().contains(_principal)) { // append user principal to subject
        _subject.getPrincipals().add(_principal);
      } else { // replace user principal
        _subject.getPrincipals().remove(_principal);
        _subject.getPrincipals().add(_principal);
      }
      return true;
    }

    return false;
  }


  @Override
  public void initialize(Subject subject, CallbackHandler cbHandler,
                         Map<String, ?> state, Map<String, ?> options)
  {
    if(Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
      Logging.logDebug("initialize ...", LOGGER);
    }

    try {

      // Read as given, with no default; its value names the header that login reads the user name
      // from.
      _authHeader = (String) options.get(OPT_AUTH_HEADER);
      if(Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
        Logging.logDebug("authHeader: " + (_authHeader != null ? _authHeader : "(not set)"), LOGGER);
      }

      final String allowedCerts = (String) options.get(OPT_ALLOWED_CERTS);
      String allowedCertsParsed = null;
      if (allowedCerts != null)
      {
        allowedCertsParsed = "";
        _allowedCerts = new ArrayList<X500Principal>();
        // Split on ';' only, each entry parsed as an X.500 name; a malformed name throws
        // IllegalArgumentException, which the catch below turns into a disabled module.
        for (final String n : allowedCerts.split(";"))
        {
          final X500Principal c = new X500Principal(n);
          _allowedCerts.add(c);
          allowedCertsParsed += '[' + c.getName("CANONICAL") + "] ";
        }
      }
      if(Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
        Logging.logDebug("allowedCerts: " + (allowedCertsParsed != null ? allowedCertsParsed : "(not set)"), LOGGER);
      }

      final String allowedAddrs = (String) options.get(OPT_ALLOWED_ADDRS);
      String allowedAddrsParsed = null;
      if (allowedAddrs != null)
      {
        allowedAddrsParsed = "";
        _allowedAddrs = new ArrayList<String>();
        // Split on ';' or ','. Entries are kept as written, not trimmed, and login compares them
        // with the remote address by exact string equality.
        for (final String a : allowedAddrs.split("[;,]"))
        {
          _allowedAddrs.add(a);
          allowedAddrsParsed += '[' + a + "] ";
        }
      }
      if(Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
        Logging.logDebug("allowedAddrs: " + (allowedAddrsParsed != null ? allowedAddrsParsed : "(not set)"), LOGGER);
      }

      _subject = subject;
      _cbHandler = cbHandler;

      // At least one check must be configured, so that no configuration trusts the header from any
      // client.
      if (_allowedAddrs == null && _allowedCerts == null)
      {
        Logging.logError("No client verification enabled! Module disabled. Set parameter allowedCerts or allowedAddrs.", LOGGER);
        _enabled = false;
      }
      else
      {
        _enabled = true;
      }
    } catch (Exception ex) {
      Logging.logError("initialization failed: " + ex.getMessage(), LOGGER);
      _enabled = false;
    }
  }

  /**
   * Returns true only when both checks pass and the header holds a non-empty user name.
   */
  @Override
  public boolean login() throws LoginException
  {
    final Callback[] callbacks = new Callback[]{new WebCallback()};
    if (_enabled) {

      if(Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
        Logging.logDebug("login ...", LOGGER);
      }

      try {
        _cbHandler.handle(callbacks);
        final HttpServletRequest request = ((WebCallback) callbacks[0]).getRequest();

        boolean allowedByCert = false;
        // certificate verification enabled?
        if (_allowedCerts != null)
        {
          // The certificate is only examined on requests carrying a cipher suite, i.e. TLS
          // connections; when certificates are configured, a plain HTTP request leaves
          // allowedByCert false and login fails.
          final String cipherSuite = (String) request.getAttribute("javax.servlet.request.cipher_suite");
          if (cipherSuite != null)
          {
            final X509Certificate[] certChain = (X509Certificate[]) request.getAttribute(ATTR_CERT);
            if (certChain != null)
            {
              // The first chain element is the client's own certificate, whose subject is compared
              // with the allowed names.
              final X500Principal clientCert = certChain[0].getSubjectX500Principal();
              final  String clientName = clientCert.getName("CANONICAL");
              if (containsDS(_allowedCerts, clientCert)) {
                if (Logging.isDebugEnabled(RequestHeaderLoginModule.class))
                  Logging.logDebug("client certificate accepted: " + clientName, LOGGER);
                allowedByCert = true;
              } else {
                if (Logging.isDebugEnabled(RequestHeaderLoginModule.class))
                  Logging.logDebug("client certificate received: " + clientName, LOGGER);
              }
            }
            else
            {
              if (Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
                Logging.logDebug("missing request attribute: " + ATTR_CERT, LOGGER);
              }
            }
          }
        }
        else
        {
          // no certificate verification, all certificates are allowed
          allowedByCert = true;
        }

        // client IP address check
        boolean allowedByAddr;
        // Only the address reported by getRemoteAddr is compared; no header such as a forwarded
        // address is consulted.
        if (_allowedAddrs != null)
        {
          final String clientAddr = request.getRemoteAddr();
          if (_allowedAddrs.contains(clientAddr))
          {
            allowedByAddr = true;
            if (Logging.isDebugEnabled(RequestHeaderLoginModule.class))
              Logging.logDebug("client address accepted: " + clientAddr, LOGGER);
          }
          else
          {
            allowedByAddr = false;
            if (Logging.isDebugEnabled(RequestHeaderLoginModule.class))
              Logging.logDebug("client address rejected: " + clientAddr, LOGGER);
          }
        }
        else
        {
          // there are no client IP addresses specified, that means we don't filter addresses
          allowedByAddr = true;
        }

        // we only continue if the received client certificate and IP address were successful verified
        if (allowedByCert && allowedByAddr)
        {
          // get user
          final String user = request.getHeader(_authHeader);
          // A missing and an empty header both reject the login without setting a principal.
          if (user == null)
          {
            if (Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
              Logging.logDebug("missing request attribute: " + _authHeader, LOGGER);
            }
            return false;
          }
          if (user.isEmpty())
          {
            if (Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
              Logging.logDebug("empty request attribute: " + _authHeader, LOGGER);
            }
            return false;
          }

          // save user principal
          _principal = new FSUserPrincipal(user);
          if (Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
            Logging.logDebug("user '"+user+"' logged in.", LOGGER);
          }
          return true;
        }
        return false;
      } catch (IOException ioe) {
        throw new LoginException(ioe.toString());
      } catch (UnsupportedCallbackException uce) {
        throw new LoginException();
      } catch (InvalidNameException ex) {
        Logging.logError("invalid X500 name: " + _allowedCerts, LOGGER);
        throw new LoginException();
      }
    }
    return false;
  }

  @Override
  public boolean logout() {
    if (Logging.isDebugEnabled(RequestHeaderLoginModule.class)) {
      Logging.logDebug("logout ...", LOGGER);
    }
    if (_principal != null) {
      _subject.getPrincipals().remove(_principal);
    }
    _principal = null;
    return true;
  }

  /**
   * Matches names as collections of RDNs, so RDN order does not matter: "CN=a,O=b" matches an
   * allowed "O=b,CN=a". Every allowed entry is checked, and any one match makes the result true.
   */
  boolean containsDS(List<X500Principal> plist, X500Principal p) throws InvalidNameException
  {
    List<Rdn> rdn1 = new LdapName(p.getName()).getRdns();
    boolean contains = false;
    for (X500Principal p2 : plist) {
      List<Rdn> rdn2 = new LdapName(p2.getName()).getRdns();
      // Equal RDN counts plus every allowed RDN present in the client's name count as a match.
      if (rdn1.size() == rdn2.size() && rdn1.containsAll(rdn2)) {
        contains = true;
      }
    }
    return contains;
  }


}
