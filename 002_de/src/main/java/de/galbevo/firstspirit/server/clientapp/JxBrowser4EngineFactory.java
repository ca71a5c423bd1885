/*
 * Manages the "jxbrowser4" client directory: updates it through the base class and loads the
 * browser engine from the jars in its lib directory. The loaded engine is cached in a static field
 * shared by all instances, and once it is set checkUpdateEngine returns at once, so updates only
 * happen before the first getEngine. The bin subtree is left out of the CRC sync and is deleted
 * whenever lib is missing or differs from the server.
 */
package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.gui.applications.BrowserEngine;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ClientApplicationManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine factory for UI extender.
 *
 */
public class JxBrowser4EngineFactory
    extends AbstractEngineFactory<BrowserEngine>
    implements BrowserEngineFactory
{
    private final static Class<JxBrowser4EngineFactory> LOGGER = JxBrowser4EngineFactory.class;
    public static final String LIB_DIR_NAME = "lib";
    public static final String BIN_DIR_NAME = "bin";
    /**
     * Static cache filled by getEngine and shared by every instance of this factory.
     */
    private static BrowserEngine JxBrowserEngine = null;

    @Override
    public void checkUpdateEngine(final Host host, final ProgressListener progressListener) {
        // Once the engine is loaded its jars are in use, so no update is attempted.
        if (JxBrowserEngine != null) {
            return;
        }
        final Path jxBrowserDir = getClientHomeDir("jxbrowser4");
        final Path libDir = jxBrowserDir.resolve(LIB_DIR_NAME);
        final Path binDir = jxBrowserDir.resolve(BIN_DIR_NAME);

        // Example: with no lib directory, bin is deleted before the update; a failed deletion is
        // only logged and the update still runs.
        if (!Files.isDirectory(libDir) || hasChanged(host, jxBrowserDir.toFile(), LIB_DIR_NAME)) {
            if (Files.isDirectory(binDir)){
                if (!de.galbevo.firstspirit.common.FileUtilities.deleteTree(binDir)) {
                    Logging.logError("Failed to delete binaries directory ("+binDir.toAbsolutePath().toString()+")!", LOGGER);
                }
            }
        }
        Logging.logDebug("Updating general engine files from server...", LOGGER);
        // The full update runs whatever hasChanged returned; that check only decides whether bin
        // is cleared first.
        checkUpdateEngine(host, "jxbrowser4", jxBrowserDir.toFile(), progressListener);
    }

    @Override
    public BrowserEngine getEngine() {
        if (JxBrowserEngine != null) {
            return JxBrowserEngine;
        }
        try {
            // The engine's home directory passed on below is the parent of jxbrowser4, not
            // jxbrowser4 itself.
            final Path jxBrowserDir = getClientHomeDir("jxbrowser4");
            final List<URL> urls = new ArrayList<>();
            final Path libDir = jxBrowserDir.resolve(LIB_DIR_NAME);
            if (Files.isDirectory(libDir)) {
                for (final Path file : de.galbevo.firstspirit.common.FileUtilities.findFilesInDirectory(libDir, JAR_FILE_FILTER)) {
                    urls.add(file.toUri().toURL());
                }
            }
            final String os = System.getProperty("os.name");
            // On macOS the system Java directory is added to the class path of the engine loader.
            if (os.startsWith("Mac OS")) {
                urls.add(new File("/System/Library/Java").toURI().toURL());
            }
            // The prefix ends with a dot, so every class in that package and its subpackages loads
            // child-first; the parent is this factory's own class loader rather than the context
            // loader.
            JxBrowserEngine = loadEngine(jxBrowserDir.getParent().toFile(), urls.toArray(new URL[urls.size()]), "de.galbevo.firstspirit.client.gui.applications.jxbrowser4.",
                "de.galbevo.firstspirit.client.gui.applications.jxbrowser4.JxBrowserFactory", getClass().getClassLoader());
            return JxBrowserEngine;
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Error loading browser engine - " + e, e);
        }
    }

    @Override
    protected FileFilter getUpdateFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(final File file) {
                // Rejects only directories named bin, at any depth; a plain file named bin is
                // still accepted.
                return !file.isDirectory() || !BIN_DIR_NAME.equals(file.getName());
            }
        };
    }

    @Override
    protected String getLocalPath(final File file) {
        final String path = file.getPath().replace('\\', '/');
        final int index = path.indexOf("jxbrowser4");
        if (index != -1) {
            return path.substring(index + "jxbrowser4".length() + 1);
        }
        // Files outside a jxbrowser4 path map to null and are ignored by readFiles.
        return null;
    }

    /**
     * Reports whether a path under the home directory differs from the server, given in
     * forward-slash form, and answers true whenever it cannot tell.
     */
    private boolean hasChanged(final Host host, final File homeDir, final String relativePath) {
        final File local = new File(homeDir, relativePath.replace('/', File.separatorChar));
        // A missing path counts as changed without querying the server.
        if (!local.exists()) {
            return true;
        }
        final ServerConnection connection = (ServerConnection) host.getConnection();
        // Checked only when assertions are enabled.
        assert connection != null;
        final ClientApplicationManager applicationManager = connection.getManager(ClientApplicationManager.class);
        final String os = System.getProperty("os.name");
        try {
            final Map<String, ResourceFile> serverResources = new HashMap<String, ResourceFile>();
            for (final ResourceFile resource : applicationManager.getResources("jxbrowser4", os)) {
                serverResources.put(resource.getPath(), resource);
            }
            if (local.isFile()) {
                final ResourceFile resource = serverResources.get(relativePath);
                return resource == null || resource.getCrc() != de.galbevo.firstspirit.common.FileUtilities.file2crc(local);
            } else if (local.isDirectory()) {
                final Map<String, File> localResources = new HashMap<String, File>();
                // Keys still come from getLocalPath relative to jxbrowser4, such as "lib/a.jar",
                // so they match server paths directly.
                readFiles(local, localResources, getUpdateFileFilter());
                ResourceFile serverResource;
                long crc;
                for (final Map.Entry<String, File> entry : localResources.entrySet()) {
                    serverResource = serverResources.get(entry.getKey());
                    if (serverResource != null) {
                        crc = de.galbevo.firstspirit.common.FileUtilities.file2crc(entry.getValue());
                        if (crc != serverResource.getCrc()) { // file has changed
                            return true;
                        }
                    } else { // file not available
                        return true;
                    }
                }
                File localFile;
                for (final String path : serverResources.keySet()) {
                    // Only server paths below relativePath count: "lib/x.jar" is checked, while
                    // "bin/y" and "library/z" are not.
                    if (path.startsWith(relativePath + '/')) {
                        localFile = localResources.get(path);
                        if (localFile == null) { // file missing
                            return true;
                        }
                    }
                }
                return false;
            }
            // A path that is neither a regular file nor a directory counts as changed.
            return true;
        } catch (IOException e) {
            // A failed server query or CRC computation counts as changed.
            return true;
        }
    }
}
