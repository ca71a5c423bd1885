/*
 * Deploys, undeploys and checks WAR web applications through the HTTP endpoints of one or more
 * Tomcat managers, configured from a tomcat.ini properties file in the server's configuration
 * directory. init must run first: it stores the environment and loads _config, which every later
 * URL, credential and path lookup reads. Each of deploy, undeploy and isDeployed walks every
 * manager URL from the comma-separated tomcatManagerURL property. For each one it builds a fresh
 * requester with basic credentials, GETs /serverinfo as a connectivity check, and only then sends
 * the real command. deploy gathers per-manager failures into one IOError thrown at the end,
 * undeploy only logs them, and isDeployed returns true only if every manager reports the context
 * as running.
 */
package de.galbevo.firstspirit.webserver;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.WebServer;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;

/**
 * This WebServer module uses the tomcat manager.
 *
 */
public class TomcatWebServer implements WebServer {

    /**
     * Class object passed to every Logging call as the log category.
     */
    private static final Class<?> LOGGER = TomcatWebServer.class;
    /**
     * Read from the root of the configuration directory; the keys below are the properties looked
     * up in it.
     */
    final static String CONFIG_FILENAME = "tomcat.ini";
    final static String TOMCAT_USER = "tomcatUser";
    final static String TOMCAT_PASSWORD = "tomcatPassword";
    final static String TOMCAT_MANAGER_URL = "tomcatManagerURL";
    /**
     * The three server.* values are returned unchanged by getURL, getInternalURL and getWebAppDir,
     * or null when absent.
     */
    final static String CONTEXT_URL = "server.url";
    final static String CONTEXT_INTERNAL_URL = "server.internal.url";
    final static String CONTEXT_WEBAPP_PATH = "server.webapp.path";
    /**
     * Manager command suffixes appended to each configured manager URL, so a URL ending in
     * "/manager/text" becomes ".../manager/text/serverinfo" for the connectivity check.
     */
    private final static String MANAGER_SERVERINFO = "/serverinfo";
    private final static String MANAGER_DEPLOY = "/deploy";
    private final static String MANAGER_UNDEPLOY = "/undeploy";
    private final static String MANAGER_LIST = "/list";
    private final static String UPDATE_PARAM = "update";
    private final static String PATH_PARAM = "path";
    private final static String DEPLOYER_PREFIX = "Deployer";
    private final static String UNDEPLOYER_PREFIX = "Undeployer";
    private final static String STATUS_CHECKER_PREFIX = "Status-Checker";
    /**
     * Regex for splitting the URL list on commas plus surrounding whitespace, so "u1 , u2" yields
     * "u1" and "u2"; whitespace before the first URL or after the last is kept.
     */
    private final static String URL_SEPARATOR = "\\s*,\\s*";
    private final static String USER_AGENT = "FirstSpirit-Server";

    /**
     * Set once by init; loadConfiguration needs it to reach the configuration directory.
     */
    private ServerEnvironment _env;
    /**
     * Holds the tomcat.ini properties; it is only assigned after a read that did not throw, so an
     * IOException leaves it unset.
     */
    private Properties _config;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final WebServerDescriptor descriptor, final ServerEnvironment env) {
        // The environment must be stored before loadConfiguration, which reads the config
        // directory through it.
        this._env = env;
        loadConfiguration();
    }

    private void loadConfiguration() {
        final Properties properties = new Properties();
        try {
            // Handle to the root of the configuration directory, under which tomcat.ini is looked
            // up.
            final FileHandle handle = this._env.getConfDir().obtain("/");
            final FileHandle child = handle.getChild(CONFIG_FILENAME);
            // A missing tomcat.ini is not an error here: _config becomes an empty Properties, and
            // later getManagerURLs or getCredentials reject the empty values.
            if (child.isFile()) {
                final InputStream inStream = child.load();
                try {
                    // The finally block closes the stream whether or not parsing succeeds.
                    properties.load(inStream);
                } finally {
                    IoUtil.safeClose(inStream);
                }
            }
            this._config = properties;
        } catch (IOException e) {
            Logging.logError("couldn't load tomcat6 configuration!", e, LOGGER);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installed() {
        // Nothing to do on 'installed'
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstalling() {
        // Nothing to do on 'uninstalling'
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updated(String oldVersionString) {
        // Nothing to do on 'updated'
    }

    private void logInfo(final String prefix, final String message) {
        // The check skips building the concatenated message when info logging is off.
        if (Logging.isInfoEnabled(LOGGER)) {
            Logging.logInfo(prefix + ' ' + message, LOGGER);
        }
    }

    /**
     * Error messages are always logged, with the prefix and message joined by one space.
     */
    private void logError(final String prefix, final String message) {
        Logging.logError(prefix + ' ' + message, LOGGER);
    }

    private void logError(final String prefix, final String message, final Throwable exception) {
        Logging.logError(prefix + ' ' + message, exception, LOGGER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deploy(final String webAppName, final String contextName, final String targetPath, final String warFilePath) {
                logInfo(DEPLOYER_PREFIX, "started");
                final File appFile = new File(warFilePath);
                
                // The WAR is checked before any HTTP traffic, so a missing file fails at once with
                // a FileNotFoundException as the cause and no manager is contacted.
                if (!appFile.exists()) {
                    logError(DEPLOYER_PREFIX, "Application WAR file not found: " + appFile.getName());
                    throw new IOError("Unable to deploy " + appFile.getName() + " as " + contextName, 
                            new FileNotFoundException(warFilePath));
                }
                
                // Declared outside the loop so the finally block can close whatever requester and
                // response the current iteration last assigned.
                HttpRequester requester = null;
                HttpResponse response = null;
                // Stays null while every manager succeeds; each failure is appended after a blank
                // line, so all failing managers appear in one thrown message.
                String errorMessages = null;
                
                // Managers are handled one after another and independently: a failure on one is
                // recorded and the loop still tries the rest.
                for (String tmURL : getManagerURLs()) {
                    try {
                        // connectivity test
                        final URI mServerURI = new URI(tmURL + MANAGER_SERVERINFO);
                        // A new requester per manager URL, closed in the finally block of the same
                        // iteration.
                        requester = HttpRequester.Builder.basic().setUserAgent(USER_AGENT).build();
                        // Credentials are scoped to this manager's host and port; getCredentials
                        // throws when user or password is missing, which the catch below records
                        // as a failure for each URL.
                        requester.setAuth(new AuthScope(mServerURI.getHost(), mServerURI.getPort()), getCredentials());
                        response = requester.execute(Request.Get(mServerURI));

                        // A failed connectivity check is logged and added to errorMessages, so
                        // deploy reports that manager as failed.
                        if (!response.isStatusOk()) {
                            final String message = "Connection failed to Tomcat Manager " + mServerURI;
                            errorMessages = (errorMessages != null) ? (errorMessages + "\n\n" + message) : message;
                            logError(DEPLOYER_PREFIX, message);
                            logError(DEPLOYER_PREFIX, "code: " + response.getStatusCode());
                            logError(DEPLOYER_PREFIX, "text: " + response.getReasonPhrase());
                        } else {
                            logInfo(DEPLOYER_PREFIX, "Connected to Tomcat Manager " + mServerURI);
                            // The serverinfo response is closed before the variable is reused for
                            // the deploy response, which the finally block then closes.
                            IoUtil.safeClose(response);

                            final URIBuilder uriDeploy = new URIBuilder(tmURL + MANAGER_DEPLOY);
                            // update=true lets the manager replace an application already at this
                            // path instead of refusing the deploy.
                            uriDeploy.addParameter(UPDATE_PARAM, "true");
                            uriDeploy.addParameter(PATH_PARAM, contextName);

                            // The WAR is sent as the PUT body with content type application/zip.
                            response = requester.execute(Request.Put(uriDeploy.build()).
                                    bodyFile(appFile, ContentType.create("application/zip")));
                            final String body = response.contentToString();

                            // An OK status alone does not count as success: a body containing
                            // "FAIL" is also treated as a failed deploy.
                            if (!(response.isStatusOk() && !body.contains("FAIL"))) {
                                final String message = "deployment failed for " + appFile.getName()
                                    + " as " + contextName + " on " + tmURL;
                                errorMessages = (errorMessages != null) ? (errorMessages + "\n\n" + message) : message;
                                logError(DEPLOYER_PREFIX, message);
                                logError(DEPLOYER_PREFIX, "code: " + response.getStatusCode());
                                logError(DEPLOYER_PREFIX, "text: " + response.getReasonPhrase());
                                logError(DEPLOYER_PREFIX, "body: " + body);
                            } else {
                                logInfo(DEPLOYER_PREFIX, "deployed successfully " + appFile.getName() + " as " + contextName);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including URI syntax errors and missing credentials, is
                        // recorded with the serverinfo URL of this manager, even if it arose
                        // during the deploy request.
                        final String message = "deployment failed for "
                                + appFile.getName() + " as " + contextName + " on "
                                + tmURL + MANAGER_SERVERINFO
                                + " due to " + e;
                        errorMessages = (errorMessages != null) ? (errorMessages + "\n\n" + message) : message;
                        logError(DEPLOYER_PREFIX, message, e);
                    } finally {
                        IoUtil.safeClose(response, requester);
                    }
                }
                // Thrown after all managers were tried, so with two managers where only one fails,
                // the application is still deployed on the other but the call throws.
                if (errorMessages != null) {
                    throw new IOError(errorMessages);
                }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void undeploy(final String webAppName, final String contextName, final String targetPath) {
            // Same per-manager sequence as deploy, but every failure is only logged and nothing is
            // thrown; only getManagerURLs can throw, before the loop starts.
            logInfo(UNDEPLOYER_PREFIX, "started");
            HttpRequester requester = null;
            HttpResponse response = null;
            for (String tmURL : getManagerURLs()) {
                try {
                    // connectivity test
                    final URI mServerURI = new URI(tmURL + MANAGER_SERVERINFO);
                    requester = HttpRequester.Builder.basic().setUserAgent(USER_AGENT).build();
                    requester.setAuth(new AuthScope(mServerURI.getHost(), mServerURI.getPort()), getCredentials());
                    response = requester.execute(Request.Get(mServerURI));

                    if (!response.isStatusOk()) {
                        logError(UNDEPLOYER_PREFIX, "Connection failed to Tomcat Manager " + mServerURI);
                        logError(UNDEPLOYER_PREFIX, "code: " + response.getStatusCode());
                        logError(UNDEPLOYER_PREFIX, "text: " + response.getReasonPhrase());
                    } else {
                        logInfo(UNDEPLOYER_PREFIX, "Connected to Tomcat Manager " + mServerURI);
                        IoUtil.safeClose(response);

                        final URIBuilder uriUndeploy = new URIBuilder(tmURL + MANAGER_UNDEPLOY);
                        uriUndeploy.addParameter(PATH_PARAM, contextName);

                        // Undeploy is sent as a GET with only the path parameter.
                        response = requester.execute(Request.Get(uriUndeploy.build()));
                        final String body = response.contentToString();

                        // As in deploy, a body containing "FAIL" counts as failure even with an OK
                        // status.
                        if (!(response.isStatusOk() && !body.contains("FAIL"))) {
                            logError(UNDEPLOYER_PREFIX, "undeployment failed for " + contextName + " on " + tmURL);
                            logError(UNDEPLOYER_PREFIX, "code: " + response.getStatusCode());
                            logError(UNDEPLOYER_PREFIX, "text: " + response.getReasonPhrase());
                            logError(UNDEPLOYER_PREFIX, "body: " + body);
                        } else {
                            logInfo(UNDEPLOYER_PREFIX, contextName + " undeployed successfully");
                        }
                    }
                } catch (Exception e) {
                    logError(UNDEPLOYER_PREFIX, "undeployment failed for "
                            + contextName + " on " + tmURL + MANAGER_SERVERINFO, e);
                } finally {
                    IoUtil.safeClose(response, requester);
                }
            }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeployed(final String webAppName, final String contextName, final String targetPath) {
            // Starts true and any failure sets it to false for good, so one unreachable manager
            // out of three makes the whole result false.
            boolean result = true;

            HttpRequester requester = null;
            HttpResponse response = null;

            for (String tmURL : getManagerURLs()) {
                try {
                    // connectivity test
                    final URI mServerURI = new URI(tmURL + MANAGER_SERVERINFO);
                    requester = HttpRequester.Builder.basic().setUserAgent(USER_AGENT).build();

                    requester.setAuth(new AuthScope(mServerURI.getHost(), mServerURI.getPort()), getCredentials());
                    response = requester.execute(Request.Get(mServerURI));

                    if (!response.isStatusOk()) {
                        logError(STATUS_CHECKER_PREFIX, "Connection failed to Tomcat Manager " + mServerURI);
                        logError(STATUS_CHECKER_PREFIX, "code: " + response.getStatusCode());
                        logError(STATUS_CHECKER_PREFIX, "text: " + response.getReasonPhrase());
                        result = false;
                    } else {
                        logInfo(STATUS_CHECKER_PREFIX, "Connected to Tomcat Manager " + mServerURI);
                        IoUtil.safeClose(response);

                        // The list command's body is searched for the context's entry.
                        final URI uriList = new URI(tmURL + MANAGER_LIST);
                        response = requester.execute(Request.Get(uriList));
                        final String body = response.contentToString();
                        if (response.isStatusOk()) {
                            // Matches the text "contextName:running:" anywhere in the list body,
                            // so contextName "/cms" matches an entry beginning "/cms:running:"; a
                            // stopped application does not match and counts as not deployed.
                            if (body.contains(contextName + ":running:")) {
                                logInfo(STATUS_CHECKER_PREFIX,
                                    "application already installed: " + contextName);
                            } else {
                                result = false;
                                logInfo(STATUS_CHECKER_PREFIX,
                                    "application not installed: " + contextName);
                            }
                        } else {
                            // A failed list request counts as not deployed, like a failed
                            // connectivity check.
                            result = false;
                            logError(STATUS_CHECKER_PREFIX, "status check failed on "
                                    + uriList);
                            logError(STATUS_CHECKER_PREFIX, "code: "
                                    + response.getStatusCode());
                            logError(STATUS_CHECKER_PREFIX, "text: "
                                    + response.getReasonPhrase());
                            logError(STATUS_CHECKER_PREFIX, "body: " + body);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions also count as not deployed instead of propagating.
                    result = false;
                    logError(STATUS_CHECKER_PREFIX, "status check failed for "
                            + contextName + " - " + tmURL, e);
                } finally {
                    IoUtil.safeClose(response, requester);
                }
            }
            return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsDeployState() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsDeploy() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsUndeploy() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHidden() {
        // Reported as visible, since this module is meant to be chosen and configured.
        return false;
    }

    /**
     * Tries to fetch the tomcat manager URLs out of the configuration
     * file.
     *
     * @return the tomcat manager URLs
     * @throws IllegalArgumentException when no tomcat manager url is
     *         configured.
     */
    private List<String> getManagerURLs() {
        // The "" default makes a missing key hit the same empty check as an empty value.
        final String tomcatManagerURLLine = this._config.getProperty(TOMCAT_MANAGER_URL, "");
        if (tomcatManagerURLLine.isEmpty()) {
            throw new IllegalArgumentException("No Tomcat manager URL specified!");
        }
        final List<String> result = new ArrayList<String>();
        // Empty pieces are dropped, so "u1 , ,u2" splits into "u1", "" and "u2" and yields two
        // URLs.
        for (final String tomcatManagerURL : tomcatManagerURLLine.split(URL_SEPARATOR)) {
            if (!tomcatManagerURL.isEmpty()) {
                result.add(tomcatManagerURL);
            }
        }

        // Needed because a line such as "," passes the first check but splits into no entries at
        // all.
        if (result.isEmpty()) {
            throw new IllegalArgumentException("No Tomcat manager URL specified!");
        }
        return result;
    }

    /**
     * Tries to fetch the tomcat user and the tomcat password out of the
     * configuration file to build a {@link UsernamePasswordCredentials}
     * object.
     *
     * @return the {@link UsernamePasswordCredentials} object containing
     *         the tomcat manager username and password
     * @throws IllegalArgumentException when no tomcat user and/or password
     *         is specified.
     */
    private UsernamePasswordCredentials getCredentials() {
        // Both default to "", so a missing key and an empty value are rejected the same way.
        final String tomcatUser = this._config.getProperty(TOMCAT_USER, "");
        final String tomcatPassword = this._config.getProperty(TOMCAT_PASSWORD, "");

        if (tomcatUser.isEmpty() || tomcatPassword.isEmpty()) {
            throw new IllegalArgumentException("Tomcat user and/or password not specified!");
        }

        return new UsernamePasswordCredentials(tomcatUser, tomcatPassword);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getURL() {
        return this._config.getProperty(CONTEXT_URL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInternalURL() {
        return this._config.getProperty(CONTEXT_INTERNAL_URL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWebAppDir() {
        return this._config.getProperty(CONTEXT_WEBAPP_PATH);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContextPath(final String contextName, final String targetPath) {
        // for root dir only: path of ROOT-context is ""
        if ("/".equals(contextName)) {
            // Context "/" maps to Tomcat's ROOT directory; any other name has all leading slashes
            // stripped below, so "//cms" becomes "cms", and targetPath is ignored in both cases.
            return "ROOT";
        }

        // set to Tomcat standard
        return contextName.replaceAll("^/*", "");
    }

}
