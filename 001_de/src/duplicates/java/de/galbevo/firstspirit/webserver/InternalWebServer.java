/*
 * Deploys a web application by unpacking its WAR archive into a directory and, when the internal
 * servlet engine is enabled, registering that directory with the Jetty manager. The directory
 * comes from getConfiguredWebAppDir: first a path property set for a matching WebAppType,
 * otherwise the target path placed under the WEB_DIR property. Undeploy removes the Jetty context
 * first and then deletes the directory. isDeployed asks Jetty when it is available and otherwise
 * looks for WEB-INF/web.xml on disk. init must run before any other call, because every lookup
 * goes through _serverConnection.
 */
package de.galbevo.firstspirit.webserver;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.WebServer;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;
import de.galbevo.firstspirit.server.jetty.JettyManager;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.module.WebAppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Internal designated as jetty1.
 */
public class InternalWebServer implements WebServer {

    private ServerConnection _serverConnection;

    private static final Class<InternalWebServer> LOGGER = InternalWebServer.class;

    @Override
    public void deploy(final String webAppName, final String contextName, final String targetPath, final String warFilePath) {
        // Null when the internal engine is disabled or cannot be obtained; the archive is still
        // extracted in that case.
        final JettyManager jettyManager = getJettyManager();
        final File warFile = new File(warFilePath);
        Logging.logInfo("deploying webapplication " + contextName, LOGGER);

        // The directory is resolved before the archive is opened, so configuration errors surface
        // as IllegalArgumentException or IllegalStateException, which the IOException handler
        // below does not catch.
        final Path webAppDir = getConfiguredWebAppDir(webAppName, targetPath);
        try {
            final ZipFile zipFile = new ZipFile(warFile);
            try {
                extractZipFileToWebAppDir(zipFile, webAppDir);
            } finally {
                // The archive is closed whether extraction finishes or throws.
                IoUtil.safeClose(zipFile);
            }
            if (jettyManager != null) {
                jettyManager.addWebApplication(contextName, webAppDir.toAbsolutePath().toString());
            }
        } catch (final IOException e) {
            Logging.logError("error occured during deploy of webapplication " + contextName + " in jetty", e, LOGGER);
            // The IOException text is appended to the message of the unchecked exception that
            // reaches the caller.
            throw new IllegalStateException("cant deploy web application '" + contextName + "' for path '" + targetPath + "': " + e);
        }
    }

    private Path getConfiguredWebAppDir(final String webAppName, final String fallbackTargetPath) {
        final ServerManager serverManager = (ServerManager) _serverConnection.getManager(ServerManager.class);
        for (final WebAppType appType : WebAppType.values()) {
            // A type matches by its id or by its web-app name. A match whose configured path is
            // empty does not end the loop, so a later matching type can still supply a path.
            if (appType.getId().equals(webAppName) || WebAppUtil.getWebAppName(appType).equals(webAppName)) {
                final String configuredPath = serverManager.getProperty(appType.getPathPropertyKey());
                if (!configuredPath.isEmpty()) {
                    return Paths.get(configuredPath);
                }
            }
        }

        if (fallbackTargetPath.isEmpty()) {
            throw new IllegalArgumentException("Path for web app '" + webAppName + "' is not configured and fallback is empty.");
        }

        final String webAppDir = getWebAppDir();
        if (webAppDir.isEmpty()) {
            throw new IllegalStateException("Web-app directory is not configured correctly.");
        }

        // For example, with WEB_DIR "/srv/web" and a target of "/app/x", the result is
        // "/srv/web/app/x".
        return Paths.get(webAppDir).resolve(toRelativePath(Paths.get(fallbackTargetPath)));
    }

    private Path toRelativePath(final Path path) {
        // The root path "/" has no name elements; it gets its own "ROOT" directory, as in
        // ExternalWebServer, so that undeploy does not delete the whole web-app directory.
        if (path.getNameCount() == 0) {
            return Paths.get("ROOT");
        }
        // subpath drops the root component, turning "/app/x" into "app/x". Without this, resolve
        // would return the absolute path unchanged and ignore the web-app directory.
        return path.subpath(0, path.getNameCount());
    }

    private void extractZipFileToWebAppDir(final ZipFile zipFile, final Path webAppDir) throws IOException {
        final Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
        while (enumeration.hasMoreElements()) {
            final ZipEntry zipEntry = enumeration.nextElement();
            if ("WEB-INF/lib/fs-access.jar".equals(zipEntry.getName())) {
                // fs-access.jar is not extracted
                Logging.logDebug("ignore fs-access.jar for webapplication on internal jetty", LOGGER);
                continue;
            }

            final InputStream inputStream = zipFile.getInputStream(zipEntry);
            // Entry names are resolved relative to the web-app directory, so directories nested
            // inside the archive are reproduced.
            final Path newFile = webAppDir.resolve(zipEntry.getName());
            // reject entries that would be written outside of the web app directory
            if (!newFile.normalize().startsWith(webAppDir.normalize())) {
                throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
            }
            Files.createDirectories(newFile.getParent());

            // If the parent directory still does not exist, the entry is logged and skipped rather
            // than failing the whole deployment.
            if (!Files.exists(newFile.getParent())) {
                Logging.logError("target directory " + newFile.getParent() + " not exists", LOGGER);
                continue;
            }

            // Directory entries only need their parent created. A file is deleted before copying
            // because Files.copy without REPLACE_EXISTING fails when the target already exists.
            if (!zipEntry.isDirectory()) {
                Files.deleteIfExists(newFile);
                Files.copy(inputStream, newFile);
            }
        }
    }

    @Override
    public void undeploy(final String webAppName, final String contextName, final String targetPath) {
        final JettyManager jettyManager = getJettyManager();
        try {
            Logging.logInfo("undeploying webapplication " + contextName, LOGGER);
            if (jettyManager != null) {
                // The context is removed before its files are deleted.
                jettyManager.removeWebApplication(contextName);
            }

            final Path webAppDir = getConfiguredWebAppDir(webAppName, targetPath);
            if (Files.exists(webAppDir) && Files.isDirectory(webAppDir)) {
                FileUtilities.deleteTree(webAppDir);
            }

        } catch (final IOException e) {
            // Only I/O failures are swallowed here; configuration errors from the directory lookup
            // still propagate to the caller.
            Logging.logError("error occured during undeploy of webapplication " + contextName + " in jetty", e, LOGGER);
        }
    }

    @Override
    public boolean isDeployed(final String webAppName, final String contextName, final String targetPath) {
        final JettyManager jettyManager = getJettyManager();
        if (jettyManager != null) {
            // When Jetty is available, the answer depends only on its registered contexts and not
            // on the files on disk.
            return jettyManager.getContexts(true).contains(contextName);
        }

        final Path webAppDir = getConfiguredWebAppDir(webAppName, targetPath);
        return Files.isRegularFile(webAppDir.resolve("WEB-INF").resolve("web.xml"));
    }

    @Override
    public boolean supportsDeployState() {
        return true;
    }

    @Override
    public boolean supportsDeploy() {
        return true;
    }

    @Override
    public boolean supportsUndeploy() {
        return true;
    }

    /**
     * Always true for this server, unlike the external one.
     */
    public boolean isHidden() {
        return true;
    }

    @Override
    public String getURL() {
        // No public URL is known for this server, so null is returned.
        return null;
    }

    @Override
    public String getInternalURL() {
        return null;
    }

    @Override
    public String getWebAppDir() {
        final ServerManager serverManager = (ServerManager) _serverConnection.getManager(ServerManager.class);
        // Also serves as the base directory for fallback target paths.
        return serverManager.getProperty("WEB_DIR");
    }

    @Override
    public String getContextPath(final String contextName, final String targetPath) {
        return targetPath;
    }

    @Override
    public void init(final WebServerDescriptor descriptor, final ServerEnvironment env) {
        _serverConnection = (ServerConnection) env.getConnection();
    }

    @Override
    public void installed() {
    }

    @Override
    public void uninstalling() {
    }

    @Override
    public void updated(final String oldVersionString) {
    }

    private JettyManager getJettyManager() {
        final ServerManager serverManager = (ServerManager) _serverConnection.getManager(ServerManager.class);
        // A value of 0 means disabled; any other value leads to a manager lookup.
        if (serverManager.getIntProperty("INTERNAL_SERVLET_ENGINE") == 0) {
            // jetty 1 is disabled
            return null;
        }
        try {
            return (JettyManager) _serverConnection.getManager(JettyManager.class);
        } catch (final Exception e) {
            return null;
        }
    }
}
