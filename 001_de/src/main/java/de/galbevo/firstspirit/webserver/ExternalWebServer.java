package de.galbevo.firstspirit.webserver;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.tools.Streams;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.WebServer;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiPredicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Represents an external web server.
 */
public class ExternalWebServer implements WebServer {

    /**
     * context.ini configuration file.
     */
    public static final String CONFIG_FILE_CONTEXT = "context.ini";

    /**
     * context.ini key for public URL (e.g. http://localhost/site)
     */
    public static final String CONTEXT_URL = "server.url";

    /**
     * context.ini key for internal URL (e.g. http://localhost:9011/site)
     */
    static final String CONTEXT_INTERNAL_URL = "server.internal.url";

    /**
     * context.ini key for web applications directory
     */
    public static final String CONTEXT_WEBAPP_PATH = "server.webapp.path";

    /**
     * context.ini key for deployment mode
     */
    static final String CONTEXT_DEPLOYMENT_MODE = "server.deployment.mode";

    /**
     * The deployment mode is used to determine how the module performs the deployment.
     */
    public enum DeploymentMode {
        /**
         * Does not deploy the web application. Download instead.
         */
        DOWNLOAD,

        /**
         * Copies the war file to the web application directory.
         */
        COPY,

        /**
         * Extracts the war file into a directory inside the web application directory.
         */
        DIRECTORY
    }

    /**
     * war file for root context.
     */
    private static final String ROOT = "ROOT";

    private ServerEnvironment _env;

    @Override
    public void init(final WebServerDescriptor descriptor, final ServerEnvironment env) {
        _env = env;
    }

    @Override
    public void deploy(final String webAppName, final String contextName, final String targetPath, final String warFilePath) {
        // validate if web directory exists on server
        final Path webAppPath = requireWebAppPath(true);
        final Path warFile = Paths.get(warFilePath);

        // Rejected before any mode check, so even DOWNLOAD mode requires an existing war file.
        if (!Files.isRegularFile(warFile)) {
            throw new IllegalStateException("The given war file does not exist " + warFilePath);
        }

        final String fileName = getFileName(contextName);
        final DeploymentMode deploymentMode = getDeploymentMode();

        // Copy war file if enabled in context.ini
        if (deploymentMode == DeploymentMode.COPY) {
            // REPLACE_EXISTING lets a redeploy overwrite the previously copied war.
            final Path targetFile = webAppPath.resolve(fileName + ".war");
            try {
                Files.copy(warFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException ioException) {
                throw new UncheckedIOException("Copying war file failed", ioException);
            }
        } else if (deploymentMode == DeploymentMode.DIRECTORY) {
            final Path targetDir = webAppPath.resolve(fileName);
            try {
                deployAsDirectory(warFile, targetDir);
            } catch (final IOException ioException) {
                throw new UncheckedIOException("Deploying war file as directory failed", ioException);
            }
        }
    }

    @Override
    public void undeploy(final String webAppName, final String contextName, final String targetPath) {
        // validate if web directory exists on server
        final Path webAppPath = requireWebAppPath(true);
        final DeploymentMode deploymentMode = getDeploymentMode();
        final String fileName = getFileName(contextName);

        try {
            if (deploymentMode == DeploymentMode.COPY) {
                // Search depth 1 only looks at direct children of the web app directory, matching
                // where deploy places the file.
                final Optional<Path> warFile = Files.find(webAppPath, 1, new FindWarFile(fileName)).findAny();
                if (warFile.isPresent()) {
                    Files.delete(warFile.get());
                }
            } else if (deploymentMode == DeploymentMode.DIRECTORY) {
                // IoUtil::deleteTree is used inside a lambda, so its IO failures arrive wrapped as
                // UncheckedIOException; the catch below rewraps the cause with the context name.
                Files.find(webAppPath, 1, new FindDirectory(fileName))
                    .findAny()
                    .ifPresent(IoUtil::deleteTree);

            }
        } catch (final UncheckedIOException wrapperException) {
            throw new UncheckedIOException("Undeploying web application failed: " + contextName, wrapperException.getCause());
        } catch (final IOException ioException) {
            throw new UncheckedIOException("Undeploying web application failed: " + contextName, ioException);
        }
    }

    @Override
    public boolean isDeployed(final String webAppName, final String contextName, final String targetPath) {
        // Passes false so that a state query never creates the configured directory.
        final Path webAppPath = requireWebAppPath(false);

        if (!Files.isDirectory(webAppPath)) {
            return false;
        }

        final DeploymentMode deploymentMode = getDeploymentMode();
        final String fileName = getFileName(contextName);

        try {
            if (deploymentMode == DeploymentMode.COPY) {
                try (Stream<Path> found = Files.find(webAppPath, 1, new FindWarFile(fileName))) {
                    final Optional<Path> warFile = found.findAny();
                    return warFile.isPresent();
                }
            } else if (deploymentMode == DeploymentMode.DIRECTORY) {
                try (Stream<Path> found = Files.find(webAppPath, 1, new FindDirectory(fileName))) {
                    final Optional<Path> directory = found.findAny();
                    return directory.isPresent();
                }
            }
            // DOWNLOAD mode never deploys, so it is never reported as deployed.
            return false;
        } catch (final UncheckedIOException | IOException wrapperException) {
            return false;
        }
    }

    @Override
    public boolean supportsDeployState() {
        // Deploy, undeploy and state are only supported when the mode is COPY or DIRECTORY and a
        // web app path is set.
        return hasDeploymentConfiguration();
    }

    @Override
    public boolean supportsDeploy() {
        return hasDeploymentConfiguration();
    }

    @Override
    public boolean supportsUndeploy() {
        return hasDeploymentConfiguration();
    }

    public boolean isHidden() {
        return false;
    }

    @Override
    public String getURL() {
        return getConfigurationValue(CONTEXT_URL, null);
    }

    @Override
    public String getInternalURL() {
        return getConfigurationValue(CONTEXT_INTERNAL_URL, null);
    }

    /**
     * A missing key yields "" instead of null, so callers can test with isEmpty.
     */
    @Override
    public String getWebAppDir() {
        return getConfigurationValue(CONTEXT_WEBAPP_PATH, "").trim();
    }

    @Override
    public String getContextPath(final String contextName, final String targetPath) {
        return targetPath;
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

    final ServerEnvironment getServerEnvironment() {
        return _env;
    }

    /**
     * Returns the content of a configuration file as a map.
     *
     * @param configFile the configuration to read
     *
     * @return a map with the content of a configuration file
     *
     * @throws IOException if an I/O error occurs.
     */
    final Map<String, Object> getProperties(final FileHandle configFile) throws IOException {
        final Map<String, Object> properties = new HashMap<>();

        // A missing or non-regular configuration file yields an empty map instead of an error.
        if ((configFile.exists()) && (configFile.isFile())) {
            try (final InputStream in = configFile.load()) {
                final Properties tempProperties = new Properties();
                tempProperties.load(in);
                // Only string keys and values are copied from the loaded Properties.
                tempProperties.stringPropertyNames().forEach(key -> properties.put(key, tempProperties.getProperty(key)));
            }
        }

        return properties;
    }

    final String getFileContent(final FileHandle file, final String encoding) throws IOException {
        if ((file.exists()) && (file.isFile())) {
            try (final InputStream in = file.load()) {
                return Streams.toString(in, encoding);
            }
        }

        // Return an empty string if the file does not exist
        return "";
    }

    private boolean hasDeploymentConfiguration() {
        if (getDeploymentMode() != DeploymentMode.DOWNLOAD) {
            final String webAppDir = getWebAppDir();
            if (!webAppDir.isEmpty()) {
                return true;
            }
        }
        return false; // module is not configured correctly
    }

    private void deployAsDirectory(final Path warFilePath, final Path intoPath) throws IOException {
        try (final ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(warFilePath)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final String entryName = entry.getName();
                final Path target = intoPath.resolve(Paths.get(entryName));
                // reject entries that would be written outside of the target directory
                if (!target.normalize().startsWith(intoPath.normalize())) {
                    throw new IOException("Zip entry outside of target directory: " + entryName);
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Entries may come before their directory entry, so parents are created for
                    // every file.
                    Files.createDirectories(target.getParent()); // create containing directory
                    Files.deleteIfExists(target); // overwrite file if it exists
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Maps the context to a file name: "" or "/" becomes ROOT, otherwise the last path segment,
     * e.g. "/a/site" becomes "site".
     */
    private String getFileName(final String contextName) {
        if (contextName.isEmpty() || ("/".equals(contextName))) {
            return ROOT;
        }

        return contextName.substring(contextName.lastIndexOf('/') + 1);
    }

    /**
     * Extracts the deployment mode from the configuration file.
     *
     * @return the deployment mode
     */
    private DeploymentMode getDeploymentMode() {
        return getDeploymentMode(getConfigurationValue(CONTEXT_DEPLOYMENT_MODE, null));
    }

    /**
     * Unknown or missing values fall back to DOWNLOAD; valueOf is case-sensitive, so "copy" also
     * yields DOWNLOAD.
     */
    static DeploymentMode getDeploymentMode(final String value) {
        try {
            if (value != null) {
                return DeploymentMode.valueOf(value);
            }
        } catch (final IllegalArgumentException ignored) {
            // nothing to do here - fallback to download
        }

        // use fallback
        return DeploymentMode.DOWNLOAD;
    }

    /**
     * Returns the value for a key present in the configuration file.
     *
     * @param configKey   the key to search for in the configuration file
     * @param defaultText the default text returned if no value for the key was found
     *
     * @return the value for the given key of the configuration file or the default text
     */
    private String getConfigurationValue(final String configKey, final String defaultText) {
        // The configuration file is reread on every call, so edits to context.ini take effect
        // without a restart.
        try {
            final FileHandle confDir = _env.getConfDir().obtain("/");
            final Map<String, Object> properties = getProperties(confDir.getChild(CONFIG_FILE_CONTEXT));
            final String value = (String) properties.get(configKey);
            // Blank values are treated as absent and yield the default text.
            if ((value == null) || (value.trim().isEmpty())) {
                return defaultText;
            }

            return value.trim();
        } catch (final IOException ioException) {
            throw new IOError("cannot obtain configuration directory", ioException);
        }
    }

    /**
     * Throws if no directory is configured; when createDirectories is true, a missing directory is
     * created.
     */
    private Path requireWebAppPath(final boolean createDirectories) throws IllegalStateException, UncheckedIOException {
        final String webAppDir = getWebAppDir();

        if (webAppDir.isEmpty()) {
            throw new IllegalStateException("No web directory configured");
        }

        // validate if web directory exists on server
        final Path webAppPath = Paths.get(webAppDir);
        try {
            if (!Files.isDirectory(webAppPath) && createDirectories) {
                Logging.logInfo("Creating configured web directory " + webAppPath, ExternalWebServer.class);
                Files.createDirectories(webAppPath);
            }
        } catch (final IOException ioException) { // Checked exception wrapped inside unchecked
            throw new UncheckedIOException("Failed to create web directory " + webAppPath, ioException);
        }

        return webAppPath;
    }

    private static class FindWarFile implements BiPredicate<Path, BasicFileAttributes> {

        private final String _name;

        FindWarFile(final String name) {
            _name = name;
        }

        @Override
        public boolean test(final Path path, final BasicFileAttributes attr) {
            return attr.isRegularFile() && path.getFileName().equals(Paths.get(_name + ".war"));
        }
    }

    private static class FindDirectory implements BiPredicate<Path, BasicFileAttributes> {

        private final String _name;

        FindDirectory(final String name) {
            _name = name;
        }

        /**
         * Tests whether the path is a directory with the searched name.
         *
         * @param path the path to test
         * @param attr the file attributes to test
         *
         * @return {@code true} if the input argument matches the predicate, otherwise {@code false}
         */
        @Override
        public boolean test(final Path path, final BasicFileAttributes attr) {
            return attr.isDirectory() && path.getFileName().equals(Paths.get(_name));
        }
    }
}
