package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.GoogleService;
import com.google.gdata.client.docs.DocsService;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import de.galbevo.common.base.Logging;

import java.io.IOException;

/**
 * The Class GDataContext. The context holds the login credentials, the SpreadSheet service for column and row access and the
 * DocsService for access to all things documents like getting document lists and uploading, creation etc
 * <p/>
 */
@SuppressWarnings("UnusedDeclaration")
public class GDataContext {

    private static final Class<?> LOGGER = GDataContext.class;

    /**
     * The current application name to be used. See {@link #GDataContext(String)} for
     * more details.
     */
    private final String _applicationName;

    /**
     * The authentication protocol.
     */
    private final String _authProtocol;
    /**
     * The authentication host.
     */
    private final String _authHost;
    /**
     * The protocol.
     */
    private final String _protocol;
    /**
     * The host.
     */
    private final String _host;
    /**
     * The spreadsheet service.
     */
    private final GoogleService _spreadsheetsService;
    /**
     * The docs service.
     */
    private final DocsService _docsService;

    /**
     * The user name for the service.
     */
    private String _username;
    /**
     * The password for the service.
     */
    private String _password;

    /**
     * AuthSub token to use.
     */
    private String _authSubToken;

    /**
     * Used to store a reference to the DocumentListEntry set via setDocument(). This should not be used after
     * that as there is no sync with what is on the server.
     *
     * @see #getDocument()
     * @see #getCurrentDocument()
     */
    private DocumentListEntry _documentListEntry;

    /**
     * Used to store a reference to the DocumentListEntry when getCurrentDocument() was called. This handles sync'ing of the
     * file contents with what is on the server.
     * <p/>
     * The object is cached and only when forceRefresh is true should there be an attempt to resync it again.
     *
     * @see #getDocument()
     * @see #getCurrentDocument()
     */
    private DocumentListEntry _currentDocumentListEntry;

    /**
     * Use for only specifying the appName. The authentication protocol and host are set to https://docs.google.com and the
     * file / folder access protocol and host are set to http://docs.google.com
     *
     * @param applicationName the name of the calling application
     */
    public GDataContext(String applicationName) {
        // Every location argument is passed as null, so the five-argument constructor fills in its
        // defaults: https and docs.google.com for authentication, http and docs.google.com for
        // file and folder access.
        this(applicationName, null, null, null, null);
    }

    /**
     * Constructs a new GdContext. If any parameter is passed as null, it is set to
     * defaults as follows for the respective parameters:
     * <p/>
     * <ul> <li>authProtocol -> https</li> <li>authHost -> docs.google.com</li> <li>protocol -> http</li> <li>host ->
     * docs.google.com</li> </ul>
     * <p/>
     * NOTE: This does not login to google docs yet. You need to do that next by calling the {@code login()} method.
     *
     * @param applicationName The name of the calling application with version of the form {companyName-applicationName-version} .
     * @param authProtocol    The authentication protocol. Default is "https".
     * @param authHost        The authentication host. Default is "docs.google.com"
     * @param protocol        The file / folder access protocol. Default is "http".
     * @param host            The file / folder access host. Default is "docs.google.com"
     */
    public GDataContext(String applicationName, String authProtocol, String authHost, String protocol, String host) {
        // Each null is replaced on its own, so a caller may override one part, such as only the
        // host, and keep the defaults for the rest.
        if (authProtocol == null) {
            authProtocol = "https";
        }
        if (authHost == null) {
            authHost = "docs.google.com";
        }
        if (protocol == null) {
            protocol = "http";
        }
        if (host == null) {
            host = "docs.google.com";
        }
        _applicationName = applicationName;
        _authProtocol = authProtocol;
        _authHost = authHost;
        _protocol = protocol;
        _host = host;
        // Both services are built from the same application name but hold no credentials yet; any
        // feed request made before one of the login methods runs goes out unauthenticated.
        _docsService = new DocsService(applicationName);
        // The spreadsheet service is a plain GoogleService given its own service name, so it has
        // to be logged in separately; every login method below sets credentials on it as well as
        // on the docs service.
        _spreadsheetsService = new GoogleService("wise", applicationName);
    }

    /**
     * Login to Google with the given credentials on both the docs and the spreadsheets service.
     *
     * @param username The complete username.
     * @param password The password for google account.
     * @throws AuthenticationException AuthenticationException due to bad username/password, need of captcha etc.
     */
    public void login(String username, String password) throws AuthenticationException {
        // A null username or password is reported as an AuthenticationException rather than a
        // NullPointerException, so callers handle it in the same place as a rejected login.
        if (username == null || password == null) {
            throw new AuthenticationException("null login credentials");
        }
        _username = username;
        _password = password;
        // The token is cleared before the credential calls, so if one of them throws, no token
        // from an earlier session is left beside the new username and password.
        _authSubToken = "";

        _docsService.setUserCredentials(username, password);
        _spreadsheetsService.setUserCredentials(username, password);
        // The token is read back from the docs service only. The cast assumes setUserCredentials
        // left a UserToken in the token factory; if another token type were present, a
        // ClassCastException would be thrown here.
        _authSubToken = ((GoogleAuthTokenFactory.UserToken) _docsService.getAuthTokenFactory().getAuthToken()).getValue();
    }

    /**
     * This is the captcha variant of the login above. It is used when the server demanded a
     * captcha, and the token and answer are passed to both services. Unlike the two-argument
     * login, it does not clear the previous token first.
     */
    public void login(final String username, final String password, final String captchaToken, final String captchaAnswer)
            throws AuthenticationException {
        if (username == null || password == null) {
            throw new AuthenticationException("null login credentials");
        }
        _username = username;
        _password = password;
        _docsService.setUserCredentials(username, password, captchaToken, captchaAnswer);
        _spreadsheetsService.setUserCredentials(username, password, captchaToken, captchaAnswer);
        _authSubToken = ((GoogleAuthTokenFactory.UserToken) _docsService.getAuthTokenFactory().getAuthToken()).getValue();
    }

    /**
     * Sets the auth sub token.
     *
     * @param authSubToken the auth sub token
     * @throws AuthenticationException the authentication exception
     */
    public void login(final String authSubToken) throws AuthenticationException {
        // Same as loginWithAuthSubToken; this name only lets callers use the login overload set.
        loginWithAuthSubToken(authSubToken);
    }

    /**
     * Login with auth sub token.
     *
     * @param authSubToken the auth sub token
     * @throws AuthenticationException the authentication exception
     */
    public void loginWithAuthSubToken(final String authSubToken) throws AuthenticationException {
        // Only null is rejected. An empty token is stored and handed to both services unchanged.
        if (authSubToken == null) {
            throw new AuthenticationException("null login credentials");
        }
        _authSubToken = authSubToken;
        // Username and password are set to empty strings, not null, so getUsername never returns
        // null after a token login. The shared-list query in ListFeed then sends an empty reader
        // value.
        _username = "";
        _password = "";
        _docsService.setAuthSubToken(_authSubToken);
        _spreadsheetsService.setAuthSubToken(_authSubToken);
    }

    /**
     * Gets the application name.
     *
     * @return the name of the application
     */
    public String getApplicationName() {
        return _applicationName;
    }

    /**
     * Gets the authentication protocol to be used. This defaults to "https".
     *
     * @return the authentication protocol.
     */
    public String getAuthProtocol() {
        return _authProtocol;
    }

    /**
     * Gets the authentication host to be used. This defaults to "docs.google.com"
     *
     * @return the authentication host.
     */
    public String getAuthHost() {
        return _authHost;
    }

    /**
     * Gets the protocol to be used for file / folder access. This defaults to "http".
     *
     * @return the file / folder access protocol.
     */
    public String getProtocol() {
        return _protocol;
    }

    /**
     * Gets the host to be used for file / folder access. For now the default is "docs.google.com"
     *
     * @return the the file / folder access host.
     */
    public String getHost() {
        return _host;
    }

    /**
     * Returns the Spreadsheets service.
     *
     * @return the spreadsheets service
     */
    public GoogleService getSpreadsheetsService() {
        return _spreadsheetsService;
    }

    /**
     * Gets the docs service.
     *
     * @return the docs service
     */
    public DocsService getDocsService() {
        return _docsService;
    }

    /**
     * Gets the username.
     *
     * @return username
     */
    public String getUsername() {
        return _username;
    }

    /**
     * Gets the password.
     *
     * @return password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Gets the auth sub token.
     *
     * @return the auth sub token
     */
    public String getAuthSubToken() {
        return _authSubToken;
    }

    /**
     * Sets the document list entry.
     *
     * @param documentListEntry the new document
     */
    public void setDocument(DocumentListEntry documentListEntry) {
        _documentListEntry = documentListEntry;
        _currentDocumentListEntry = null;
    }

    /**
     * Gets the document.
     *
     * @return the document
     */
    public DocumentListEntry getDocument() {
        return _documentListEntry;
    }

    /**
     * Gets the current document. This is a cached copy of the document and can be used when it is NOT important to have the most
     * up to date copy of document when something is changed. The instance is sync'd with the doc contents only upon the first
     * invocation of this method.
     *
     * @return the current document
     */
    public DocumentListEntry getCurrentDocument() {
        return getCurrentDocument(false);
    }

    /**
     * Gets the current document. This is a cached copy of the document and can be used when it is NOT important to have the most
     * up to date copy of document when something is changed. The instance is sync'd with the doc contents only upon the first
     * invocation of this method.
     *
     * @param forceRefresh boolean to allow sync the instance with the latest copy on the server and return new instance
     * @return the current document with latest contents depending on the instance is not null and forceRefresh flag
     */
    public DocumentListEntry getCurrentDocument(boolean forceRefresh) {
        try {
            // Without a document chosen through setDocument there is nothing to look up, so null
            // is returned and any earlier cached entry stays untouched.
            if (_documentListEntry == null) {
                return null;
            } else if (forceRefresh) {
                // A forced refresh always asks the server again by resource id and replaces the
                // cache.
                _currentDocumentListEntry = Util.getDocsListEntry(this, _documentListEntry.getResourceId());
            } else if (_currentDocumentListEntry == null) {
                // Without a forced refresh, the server is asked only on the first call; later
                // calls return the cached entry until setDocument chooses a document again.
                _currentDocumentListEntry = Util.getDocsListEntry(this, _documentListEntry.getResourceId());
            }
            return _currentDocumentListEntry;
        } catch (IOException e) {
            // Lookup failures are only logged at debug level and surface as null, the same result
            // as having no document set, so callers cannot tell the two cases apart.
            Logging.logDebug("", e, LOGGER);
        } catch (ServiceException e) {
            Logging.logDebug("", e, LOGGER);
        }
        return null;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("GDataContext");
        sb.append("{_applicationName='").append(_applicationName).append('\'');
        sb.append(", _authProtocol='").append(_authProtocol).append('\'');
        sb.append(", _authHost='").append(_authHost).append('\'');
        sb.append(", _protocol='").append(_protocol).append('\'');
        sb.append(", _host='").append(_host).append('\'');
        sb.append(", _spreadsheetsService=").append(_spreadsheetsService);
        sb.append(", _docsService=").append(_docsService);
        sb.append(", _username='").append(_username).append('\'');
        // The password and token are masked here, since every class holding this
        // context includes it in its own toString.
        sb.append(", _password='").append(_password == null ? null : "****").append('\'');
        sb.append(", _authSubToken='").append(_authSubToken == null ? null : "****").append('\'');
        sb.append(", _documentListEntry=").append(_documentListEntry);
        sb.append(", _currentDocumentListEntry=").append(_currentDocumentListEntry);
        sb.append('}');
        return sb.toString();
    }
}
