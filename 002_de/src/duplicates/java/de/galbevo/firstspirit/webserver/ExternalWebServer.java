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
 * base implementation of the {@link WebServer} interface for an external web server.
 * <p>
 * configuration of this class is read from the file {@link #CONFIG_FILE_CONTEXT} in the configuration directory
 * obtained by {@link ServerEnvironment#getConfDir()} of the server environment.
 * </p>
 * <p>
 * for deployment support the implementation requires the path of a directory under the key <code>server.webapp.path</code>
 * in the {@link #CONFIG_FILE_CONTEXT}.
 * The deployment mechanism supports three different ways, selected by the key <code>server.deployment.mode</code>:
 * <ul>
 * <li>DOWNLOAD --&gt; default value if the key <code>server.deployment.mode</code> is missing or invalid:
 * no deployment is done by the server.</li>
 * <li>COPY --&gt; copies the war files into the configured directory with the extension "war"</li>
 * <li>DIRECTORY --&gt; the war file is extracted into a folder named after the context</li>
 * </ul>
 * </p>
 */
public class ExternalWebServer implements WebServer {
    /**
     * name of the configuration file holding the keys below.
     */
    static public final String CONFIG_FILE_CONTEXT = "context.ini";

    /**
     * key of the external url of the web server
     */
    static public final String CONTEXT_URL = "server.url";

    /**
     * key of the web application directory
     */
    static public final String CONTEXT_WEBAPP_PATH = "server.webapp.path";

    /**
     * key of the internal url of the web server
     */
    static final String CONTEXT_INTERNAL_URL = "server.internal.url";

    /**
     * key of the deployment mode
     */
    static final String CONTEXT_DEPLOYMENT_MODE = "server.deployment.mode";

    /**
     * Parsed from the configuration by exact, case-sensitive enum name. Any other value, or a
     * missing one, ends up as DOWNLOAD.
     */
    public enum DeploymentMode {
        DOWNLOAD, COPY, DIRECTORY
    }

    /**
     * Folder or war base name used when the context is empty or "/".
     */
    private static final String ROOT = "ROOT";
    private ServerEnvironment _env;

    @Override
    public void init(WebServerDescriptor descriptor, ServerEnvironment env) {
        _env = env;
    }

    @Override
    public void deploy(final String webAppName, String contextName, String targetPath, final String warFilePath) {
        // Deploy creates the web app directory if it is missing. It fails when no directory is
        // configured, so a DOWNLOAD-mode setup with no path also throws here.
        Path webAppPath = requireWebAppPath(true);
        final Path warFile = Paths.get(warFilePath);
        if (!Files.isRegularFile(warFile))
            throw new IllegalStateException("The given war file does not exist " + warFilePath);

        // Only the last path segment of the context is used. For example "/fsapps/app-main" gives
        // the name "app-main".
        final String fileName = getFileName(contextName);
        DeploymentMode mode = getDeploymentMode();

        // In DOWNLOAD mode neither branch runs, so deploy only checks its inputs and writes
        // nothing.
        if (mode == DeploymentMode.COPY) {
            final Path targetFile = webAppPath.resolve(fileName + ".war");
            try {
                Files.copy(warFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Copying war file failed", e);
            }

        } else if (mode == DeploymentMode.DIRECTORY) {
            // A directory is extracted on top of any existing content. Files left over from an
            // earlier deploy that are not in the new war are kept.
            final Path targetDir = webAppPath.resolve(fileName);
            try {
                deployAsDirectory(warFile, targetDir);
            } catch (IOException e) {
                throw new UncheckedIOException("Deploying war file as directory failed", e);
            }
        }
    }

    @Override
    public void undeploy(String webAppName, String contextName, String targetPath) {
        // Undeploy also creates the directory if it is missing. A later search in an empty
        // directory then finds nothing and deletes nothing.
        Path webAppPath = requireWebAppPath(true);

        DeploymentMode mode = getDeploymentMode();
        final String fileName = getFileName(contextName);

        // auto-remove files
        try {
            if (mode == DeploymentMode.COPY) {
                // The search depth is 1, so only direct children of the web app directory are
                // matched.
                final Optional<Path> warFile = Files.find(webAppPath, 1, new FindWarFile(fileName)).findAny();
                if (warFile.isPresent()) {
                    Files.delete(warFile.get());
                }
            } else if (mode == DeploymentMode.DIRECTORY) {
                // deleteTree may throw UncheckedIOException from inside the lambda. The catch
                // below unwraps it so the cause is reported.
                Files.find(webAppPath, 1, new FindDirectory(fileName)).findAny().ifPresent(IoUtil::deleteTree);
            }
        } catch (UncheckedIOException e) {
            throw new UncheckedIOException("Undeploying web application failed: " + contextName, e.getCause());
        } catch (IOException e) {
            throw new UncheckedIOException("Undeploying web application failed: " + contextName, e);
        }
    }

    @Override
    public boolean isDeployed(String webAppName, String contextName, String targetPath) {
        // Passing false means a status query never creates the directory. A missing directory
        // reports the application as not deployed.
        Path webAppPath = requireWebAppPath(false);
        if (!Files.isDirectory(webAppPath)) {
            return false;
        }

        DeploymentMode mode = getDeploymentMode();
        String fileName = getFileName(contextName);
        try {
            if (mode == DeploymentMode.COPY) {
                try (Stream<Path> found = Files.find(webAppPath, 1, new FindWarFile(fileName))) {
                    return found.findAny().isPresent();
                }
            } else if (mode == DeploymentMode.DIRECTORY) {
                try (Stream<Path> found = Files.find(webAppPath, 1, new FindDirectory(fileName))) {
                    return found.findAny().isPresent();
                }
            } else {
                return false;
            }
        } catch (UncheckedIOException | IOException e) {
            return false;
        }
    }

    @Override
    public boolean supportsDeployState() {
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

    @Override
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

    @Override
    public String getWebAppDir() {
        String webAppDir = getConfigurationValue(CONTEXT_WEBAPP_PATH, "");
        return webAppDir.trim();
    }

    @Override
    public String getContextPath(String contextName, String targetPath) {
        return targetPath;
    }

    @Override
    public void installed() {
        // do nothing.
    }

    @Override
    public void uninstalling() {
        // do nothing.
    }

    @Override
    public void updated(String oldVersionString) {
        // do nothing.
    }

    /**
     * access to the server environment to access the configuration files.
     *
     * @return server environment.
     */
    final ServerEnvironment getServerEnvironment() {
        return _env;
    }

    /**
     * load a certain properties file
     *
     * @param file properties file container
     * @return map of keys and values in the properties file. If the file has not been found
     * it will return an empty map.
     * @throws IOException
     */
    final Map<String, Object> getProperties(FileHandle file) throws IOException {
        final Map<String, Object> properties = new HashMap<String, Object>();

        if (!file.exists() || !file.isFile()) {
            return properties;
        }

        final Properties props = new Properties();
        try (InputStream inputStream = file.load()) {
            props.load(inputStream);
            props.stringPropertyNames().forEach(key -> properties.put(key, props.getProperty(key)));
        }
        return properties;
    }

    /**
     * obtain files content
     *
     * @param file generic file container
     * @param encoding the file encoding
     * @return the containing files content. if the file does not exist, the return value will
     * be a empty string.
     * @throws IOException
     */
    final String getFileContent(FileHandle file, String encoding) throws IOException {
        if (!file.exists() || !file.isFile()) {
            return "";
        }

        try (InputStream inputStream = file.load()) {
            return Streams.toString(inputStream, encoding);
        }
    }

    /**
     * Deployment counts as supported only when the mode is COPY or DIRECTORY and a web app path is
     * set. This keeps the supports* methods consistent with requireWebAppPath.
     */
    private boolean hasDeploymentConfiguration() {
        return getDeploymentMode() != DeploymentMode.DOWNLOAD && !getWebAppDir().isEmpty();
    }

    private void deployAsDirectory(Path warFilePath, Path intoPath) throws IOException {
        // Normalizing both sides lets ".." segments be resolved before the prefix check. For
        // example, the entry "../x" under /webapps/app normalizes to /webapps/x, which is outside
        // /webapps/app.
        final Path basePath = intoPath.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(warFilePath)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final String entryName = entry.getName();
                final Path target = intoPath.resolve(Paths.get(entryName));
                // reject entries that would be extracted outside the target directory
                if (!target.toAbsolutePath().normalize().startsWith(basePath)) {
                    throw new IOException("Invalid war file entry " + entryName);
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // The parent directories are created even when the archive has no explicit
                    // directory entries.
                    Files.createDirectories(target.getParent());
                    // The existing target is removed first, so an existing entry of another kind,
                    // such as an empty directory, does not block the copy.
                    Files.deleteIfExists(target);
                    // Files.copy reads only up to the end of the current zip entry, so the stream
                    // stays positioned for getNextEntry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private String getFileName(String contextName) {
        String fileName;
        // A null contextName throws a NullPointerException here.
        if (contextName.isEmpty() || "/".equals(contextName)) {
            fileName = ROOT;
        } else {
            // A trailing slash produces an empty name. For example "/app/" gives "".
            fileName = contextName.substring(contextName.lastIndexOf('/') + 1);
        }
        return fileName;
    }

    private ExternalWebServer.DeploymentMode getDeploymentMode() {
        return getDeploymentMode(getConfigurationValue(CONTEXT_DEPLOYMENT_MODE, null));
    }

    static ExternalWebServer.DeploymentMode getDeploymentMode(String mode) {
        try {
            if (mode != null) {
                return ExternalWebServer.DeploymentMode.valueOf(mode);
            }
        } catch (IllegalArgumentException e) {
            // invalid mode falls to download
        }

        return ExternalWebServer.DeploymentMode.DOWNLOAD;
    }

    /**
     * The configuration file is read again on every call, so edits take effect without a restart.
     * Blank values are treated as missing and return defaultValue. Other values are trimmed.
     */
    private String getConfigurationValue(String configKey, String defaultValue) {
        try {
            final FileHandle root = _env.getConfDir().obtain("/");
            final Map<String, Object> properties = getProperties(root.getChild(CONFIG_FILE_CONTEXT));
            // Properties only yields String values, so this cast always succeeds.
            final String value = (String) properties.get(configKey);
            return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
        } catch (IOException e) {
            throw new IOError("cannot obtain configuration directory", e);
        }
    }

    private Path requireWebAppPath(boolean create) throws IllegalStateException, UncheckedIOException {
        String webAppDir = getWebAppDir();
        if (webAppDir.isEmpty()) throw new IllegalStateException("No web directory configured");

        Path webAppPath = Paths.get(webAppDir);
        try {
            if (!Files.isDirectory(webAppPath) && create) {
                Logging.logInfo("Creating configured web directory " + webAppPath, ExternalWebServer.class);
                Files.createDirectories(webAppPath);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create web directory " + webAppPath, e);
        }
        return webAppPath;
    }

    private static class FindWarFile implements BiPredicate<Path, BasicFileAttributes> {
        private final String _name;

        FindWarFile(String name) {
            _name = name;
        }

        @Override
        public boolean test(Path path, BasicFileAttributes attr) {
            // The name must match exactly, with the ".war" extension appended.
            return attr.isRegularFile() && path.getFileName().equals(Paths.get(_name + ".war"));
        }
    }

    private static class FindDirectory implements BiPredicate<Path, BasicFileAttributes> {
        private final String _name;

        FindDirectory(String name) {
            _name = name;
        }

        @Override
        public boolean test(Path path, BasicFileAttributes attr) {
            return attr.isDirectory() && path.getFileName().equals(Paths.get(_name));
        }
    }
}
