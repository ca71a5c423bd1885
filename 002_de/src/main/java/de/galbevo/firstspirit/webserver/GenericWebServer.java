package de.galbevo.firstspirit.webserver;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.impl.access.ScriptContextImpl;
import de.galbevo.firstspirit.io.FileHandle;

import java.io.IOException;
import java.util.Map;

/**
 * Generic {@link de.galbevo.firstspirit.module.WebServer WebServer} which
 * is configurable by script-files and properties.
 * <p>
 * The following files are supported by this implementation:<br>
 * * {@link #CONFIG_FILE_INI properties.ini} - key-value file with configuration options and parameters<br>
 * * {@link #CONFIG_FILE_DEPLOY deploy.bsh} - script executed on application deploy<br>
 * * {@link #CONFIG_FILE_UNDEPLOY undeploy.bsh} - script executed on application undeploy<br>
 * * {@link #CONFIG_FILE_DEPLOYSTATE deploystate.bsh} - script that returns deployment state of the application<br>
 * </p>
 * <p>
 * If one of the scripts {@value #CONFIG_FILE_DEPLOY}, {@value #CONFIG_FILE_UNDEPLOY}, {@value #CONFIG_FILE_DEPLOYSTATE}
 * is present and not blank in the configuration directory, the web-server is considered as supporting this feature.<br>
 * Parameters read from {@value #CONFIG_FILE_INI} are published as accessible symbols:
 * <code><pre>
 *
 *     // any entry from properties.ini
 *     key1 = value
 *     key2 = value
 *     $key1 // =&gt; value
 *
 *     // current contextName
 *     $contextName  // =&gt; app
 *
 *     // current contextPath
 *     $contextPath // =&gt; /fsapps/app-main/
 *
 *     // current war-file path (deploy only)
 *     $warFilePath // =&gt; /tmp/app.war
 *
 *     // current webAppName
 *     $webAppName // =&gt; name of the web application
 *
 *     // current webServerUrl
 *     $webServerUrl // =&gt; http://webserver.example:8047/
 *
 *     // current internalWebServerUrl
 *     $internalWebServerUrl // =&gt; http://internal.example:8047/
 *
 *     // current webAppPath
 *     $webAppPath // =&gt; /opt/webapps/
 *
 *     // script context
 *     $context // =&gt; context
 *
 * </pre></code>
 * This is done by using the {@link de.galbevo.firstspirit.common.ScriptUtil} methods.
 * </p>
 *
 * @see ExternalWebServer
 */
public class GenericWebServer extends ExternalWebServer {
    /**
     * constant for the ini file
     */
    static public final String CONFIG_FILE_INI = "properties.ini";

    /**
     * constant for the deploy script file
     */
    static public final String CONFIG_FILE_DEPLOY = "deploy.bsh";

    /**
     * constant for the undeploy script file
     */
    static public final String CONFIG_FILE_UNDEPLOY = "undeploy.bsh";

    /**
     * constant for the script to obtain the deployment state
     */
    static public final String CONFIG_FILE_DEPLOYSTATE = "deploystate.bsh";

    /**
     * A property named like a built-in symbol (contextName, webAppPath, and so on) is overwritten
     * by the value for the current call.
     */
    @Override
    public void deploy(final String webAppName, final String contextName, final String targetPath, final String warFilePath) {
        try {
            final FileHandle root = getServerEnvironment().getConfDir().obtain("/");
            final Map<String, Object> properties = getProperties(root.getChild(CONFIG_FILE_INI));
            properties.put("contextName", contextName);
            properties.put("contextPath", targetPath);
            properties.put("warFilePath", warFilePath);
            properties.put("webAppName", webAppName);
            properties.put("webServerUrl", this.getURL());
            properties.put("internalWebServerUrl", this.getInternalURL());
            properties.put("webAppPath", this.getWebAppDir());

            // A missing deploy script reads as "", which is then executed as an empty script.
            final String content = getFileContent(root.getChild(CONFIG_FILE_DEPLOY), "UTF-8");
            run(content, properties);
        } catch (IOException e) {
            // Only the message of the IOException is kept. Its stack trace is not chained into the
            // new exception.
            throw new IllegalStateException("cant obtain configuration directory: " + e);
        } catch (Exception e) {
            Logging.logError("error during script execution!", e, GenericWebServer.class);
            // Only getCause() is reported, which may be null. The full exception goes to the log
            // line above.
            throw new IllegalStateException("error during script execution: " + e.getCause());
        }
    }

    @Override
    public void undeploy(final String webAppName, final String contextName, final String targetPath) {
        try {
            final FileHandle root = getServerEnvironment().getConfDir().obtain("/");
            final Map<String, Object> properties = getProperties(root.getChild(CONFIG_FILE_INI));
            properties.put("contextName", contextName);
            properties.put("contextPath", targetPath);
            properties.put("webAppName", webAppName);
            properties.put("webServerUrl", this.getURL());
            properties.put("internalWebServerUrl", this.getInternalURL());
            properties.put("webAppPath", this.getWebAppDir());

            final String content = getFileContent(root.getChild(CONFIG_FILE_UNDEPLOY), "UTF-8");
            run(content, properties);
        } catch (IOException e) {
            throw new IllegalStateException("cant obtain configuration directory: " + e);
        } catch (Exception e) {
            // Unlike deploy, undeploy does not log here, and it reports the exception itself
            // rather than its cause.
            throw new IllegalStateException("error during script execution: " + e);
        }
    }

    @Override
    public boolean isDeployed(final String webAppName, final String contextName, final String targetPath) {
        try {
            final FileHandle root = getServerEnvironment().getConfDir().obtain("/");
            final Map<String, Object> properties = getProperties(root.getChild(CONFIG_FILE_INI));
            properties.put("contextName", contextName);
            properties.put("contextPath", targetPath);
            properties.put("webAppName", webAppName);
            properties.put("webServerUrl", this.getURL());
            properties.put("internalWebServerUrl", this.getInternalURL());
            properties.put("webAppPath", this.getWebAppDir());

            final String content = getFileContent(root.getChild(CONFIG_FILE_DEPLOYSTATE), "UTF-8");
            // The application counts as deployed only when the script returns Boolean true. Any
            // other result, including null, means false.
            return run(content, properties);
        } catch (IOException e) {
            throw new IOError("cant obtain configuration directory", e);
        } catch (Exception e) {
            throw new IllegalStateException("error during script execution", e);
        }
    }

    private String getDeploystateScript() {
        try {
            FileHandle root = getServerEnvironment().getConfDir().obtain("/");
            return getFileContent(root.getChild(CONFIG_FILE_DEPLOYSTATE), "UTF-8");
        } catch (IOException e) {
            throw new IOError("cant obtain configuration directory", e);
        }
    }

    private String getDeployScript() {
        try {
            FileHandle root = getServerEnvironment().getConfDir().obtain("/");
            return getFileContent(root.getChild(CONFIG_FILE_DEPLOY), "UTF-8");
        } catch (IOException e) {
            throw new IOError("cant obtain configuration directory", e);
        }
    }

    private String getUndeployScript() {
        try {
            FileHandle root = getServerEnvironment().getConfDir().obtain("/");
            return getFileContent(root.getChild(CONFIG_FILE_UNDEPLOY), "UTF-8");
        } catch (IOException e) {
            throw new IOError("cant obtain configuration directory", e);
        }
    }

    @Override
    public boolean supportsDeployState() {
        // A script that is absent or contains only whitespace disables the feature. The file is
        // read again on each call.
        return !getDeploystateScript().matches("^\\s*$");
    }

    @Override
    public boolean supportsDeploy() {
        return !getDeployScript().matches("^\\s*$");
    }

    @Override
    public boolean supportsUndeploy() {
        return !getUndeployScript().matches("^\\s*$");
    }

    /**
     * The script context is placed into the same map that is passed to the script, so the script
     * sees it as $context. This also changes the caller's map.
     */
    private boolean run(String script, Map<String, Object> properties) throws Exception {
        Connection connection = getServerEnvironment().getConnection();
        ScriptContextImpl context = new ScriptContextImpl(connection, properties);
        properties.put("context", context);

        // A second connection lookup is made here, separate from the one given to the script
        // context.
        final Object ret = ScriptUtil.getExecutable(
                getServerEnvironment().getConnection(), script
        ).execute(properties);

        return ret instanceof Boolean && (Boolean) ret;
    }
}
