/*
 * Keeps a local engine directory in step with the files the server holds for one client
 * application, then loads engine classes from it. checkUpdateEngine compares the server CRC with
 * the one saved in crc.txt. If they differ, it maps local files to server paths through the
 * subclass hooks getUpdateFileFilter and getLocalPath, and splits them into obsolete, changed and
 * new. It deletes the obsolete files, downloads the changed and new ones as one gzipped tar and
 * extracts it, and only then saves the new CRC. The static loadEngine methods create an Engine in
 * its own ClientappClassLoader and set its client home directory.
 */
package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.tar.TarEntry;
import de.galbevo.common.io.tar.TarFactory;
import de.galbevo.common.io.tar.TarInputStream;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.gui.applications.Engine;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class AbstractEngineFactory<T extends Engine> implements EngineFactory<T> {

    private static final Class<?> LOGGER = AbstractEngineFactory.class;

    /**
     * The glob "*.jar" does not cross directory boundaries, so it matches a single-name path such
     * as "a.jar" but not "lib/a.jar"; test file names with it, not full paths.
     */
    protected static final PathMatcher JAR_FILE_FILTER = FileSystems.getDefault().getPathMatcher("glob:*.jar");


    /**
     * Syncs engineDir with the server's resources for appName on this OS; progressListener may be
     * null, and every IOException is rethrown as IllegalStateException.
     */
    protected void checkUpdateEngine(final Host host, final String appName, final File engineDir, final ProgressListener progressListener) {
        // check directory
        if (!engineDir.exists()) {
            // Creates missing parent directories too; an existing engineDir is left as it is.
            if (!engineDir.mkdirs()) {
                throw new IllegalStateException("Unable to create " + appName + " directory: " + engineDir);
            }
        }

        // The host's connection must implement ManagerProvider, otherwise the cast throws
        // ClassCastException.
        final ClientApplicationManager applicationManager = ((ManagerProvider) host.getConnection()).getManager(ClientApplicationManager.class);
        // The OS name is sent with every request, so the CRC, resource list and download are all
        // chosen per operating system.
        final String os = System.getProperty("os.name");

        final long time = System.currentTimeMillis();
        TarInputStream tarIn = null;

        try {
            // check update
            final long serverCrc = applicationManager.getCrc(appName, os);

            final File crcFile = new File(engineDir, "crc.txt");
            // A matching CRC skips the whole scan and download; a missing crc.txt always forces an
            // update.
            if (shouldUpdate(serverCrc, crcFile)) {

                final List<File> obsoleteFiles = new ArrayList<>();
                // Keyed by server path, because these keys are sent back to the server as the list
                // of resources to load.
                final Map<String, File> oldFiles = new HashMap<>();
                final List<String> newFiles = new ArrayList<>();

                // read server versions
                final Map<String, ResourceFile> serverResources = new HashMap<>();
                for (ResourceFile resource : applicationManager.getResources(appName, os)) {
                    serverResources.put(resource.getPath(), resource);
                }

                // read local version
                final Map<String, File> localResources = new HashMap<>();
                // Files that the filter rejects, or for which getLocalPath returns null, are not
                // in the map, so they are neither updated nor deleted.
                readFiles(engineDir, localResources, getUpdateFileFilter());

                // check file versions
                for (Map.Entry<String, File> entry : localResources.entrySet()) {
                    // Matching needs getLocalPath to build keys in the same form as the server's
                    // ResourceFile.getPath, otherwise every file counts as both obsolete and new.
                    final ResourceFile serverResource = serverResources.get(entry.getKey());
                    if (serverResource != null) {
                        long crc = FileUtilities.file2crc(entry.getValue());
                        // check crc code
                        if (crc != serverResource.getCrc()) {
                            oldFiles.put(entry.getKey(), entry.getValue());
                        }
                    } else {
                        obsoleteFiles.add(entry.getValue());
                    }
                }

                for (String path : serverResources.keySet()) {
                    File localFile = localResources.get(path);
                    if (localFile == null) {
                        newFiles.add(path);
                    }
                }

                // delete obsolete files first
                for (File file : obsoleteFiles) {
                    // A read-only obsolete file is kept and only logged, and the update goes on.
                    if (file.canWrite()) {
                        if (!file.delete()) {
                            Logging.logError("Unable to delete file: " + file, LOGGER);
                            // If deletion fails now, the file is marked so the JVM tries again
                            // when it exits.
                            file.deleteOnExit();
                        }
                    } else {
                        Logging.logWarning("Skipping file update: " + file + ", file is not writeable", LOGGER);
                    }
                }

                long fileCount = 0;
                long byteCount = 0;

                // request changed and new files
                List<String> resources = new ArrayList<>(oldFiles.size() + newFiles.size());
                resources.addAll(oldFiles.keySet());
                resources.addAll(newFiles);
                // With nothing to download, no request is sent, but crc.txt is still rewritten
                // below.
                if (!resources.isEmpty()) {

                    final InputStream in;
                    if (progressListener != null) {
                        // The fixed total length lets ProgressStream report progress against the
                        // full download size.
                        final FixedLengthInputStream fin = applicationManager.loadResources(appName, os, resources);
                        in = new ProgressStream(fin, fin.getLength(), progressListener);
                    } else {
                        in = applicationManager.loadResources(appName, os, resources);
                    }
                    // save file transfer into directory
                    tarIn = ((TarFactory) FactoryRegistry.getFactory(TarFactory.class)).createTarInputStream(new GZIPInputStream(in));
                    // The canonical base resolves symlinks and "..", so each entry can be checked
                    // to stay inside engineDir.
                    final Path engineBase = engineDir.getCanonicalFile().toPath();
                    TarEntry entry;
                    while ((entry = tarIn.getNextEntry()) != null) {
                        final File file = new File(engineDir, entry.getName());
                        // Counters include entries that are skipped below, so the log reports what
                        // was received, not what was written.
                        fileCount++;
                        byteCount += entry.getSize();

                        // For example, an entry named "../other/x.jar" resolves to a sibling of
                        // engineDir, fails startsWith and is not written.
                        if (!file.getCanonicalFile().toPath().startsWith(engineBase)) {
                            Logging.logWarning("Skipping file update: " + entry.getName() + ", path is outside of " + engineDir, LOGGER);
                        } else if (file.exists() && !file.canWrite()) {
                            Logging.logWarning("Skipping file update: " + file + ", file is not writeable", LOGGER);
                        } else {
                            final File parent = file.getParentFile();
                            // Tar entries may sit in subdirectories that do not exist locally yet.
                            if (!parent.exists() && !parent.mkdirs()) {
                                throw new IllegalStateException("Unable to create directory: " + parent);
                            }

                            final FileOutputStream fout = new FileOutputStream(file);
                            try {
                                // Only fout is closed here; tarIn stays open until the outer
                                // finally so that the following entries can still be read.
                                FileUtilities.copyStream(tarIn, fout, false);
                            } finally {
                                FileUtilities.safeClose(fout);
                            }
                        }
                    }
                }

                // Written last, so any exception earlier leaves the old CRC and the next call
                // retries the full update.
                FileUtilities.writeFile(crcFile, "ASCII", String.valueOf(serverCrc));

                // logging
                Logging.logInfo(appName + " updated in "
                                + StringUtil.getDurationString(System.currentTimeMillis() - time)
                                + ". " + StringUtil.getHumanReadableSize(byteCount, StringUtil.SizeUnit.DYNAMIC, false)
                                + " in " + fileCount + " files"
                        , LOGGER);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to update " + appName + " - " + e, e);
        } finally {
            // tarIn is still null when nothing was downloaded or the update was skipped.
            FileUtilities.safeClose(tarIn);
        }
    }


    /**
     * crc.txt must hold a decimal long, as written by checkUpdateEngine; otherwise Long.parseLong
     * throws NumberFormatException.
     */
    private boolean shouldUpdate(long serverCrc, File crcFile) throws IOException {
        boolean update;

        if (crcFile.exists()) {
            long clientCrc = Long.parseLong(FileUtilities.readFile(crcFile, "ASCII"));
            update = serverCrc != clientCrc;
        } else {
            update = true;
        }
        return update;
    }

    /**
     * The filter is tested on directories as well, so rejecting a directory skips its whole
     * subtree; the top directory must pass too. A file named crc.txt is ignored at any depth.
     */
    void readFiles(File file, Map<String, File> localResources, FileFilter filter) {
        if (filter != null && !filter.accept(file)) {
            return;
        }

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                readFiles(f, localResources, filter);
            }
        } else if (!file.getName().equals("crc.txt")) {
            String path = getLocalPath(file);
            if (path != null) {
                localResources.put(path, file);
            }
        }
    }

    protected abstract FileFilter getUpdateFileFilter();

    protected abstract String getLocalPath(File file);

    /**
     * Uses className itself as the prefix passed to ClientappClassLoader.
     */
    protected static <T extends Engine> T loadEngine(final File clientHomeDir, final URL[] urls, final String className) {
        return loadEngine(clientHomeDir, urls, className, className, Thread.currentThread().getContextClassLoader());
    }

    protected static <T extends Engine> T loadEngine(final File clientHomeDir, final URL[] urls, final String clientPrefix, final String className) {
        return loadEngine(clientHomeDir, urls, clientPrefix, className, Thread.currentThread().getContextClassLoader());
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Engine> T loadEngine(final File clientHomeDir,
                                                     final URL[] urls,
                                                     final String clientPrefix,
                                                     final String className,
                                                     final ClassLoader parentClassLoader) {
        try {
            // The loader gets the class URLs, a single client prefix and the given parent loader.
            ClassLoader classLoader = new ClientappClassLoader(urls, Collections.singleton(clientPrefix), parentClassLoader);
            Class<?> clazz = classLoader.loadClass(className);
            // The engine class needs an accessible no-argument constructor; any failure here is
            // wrapped in IllegalStateException.
            T engine = (T) clazz.newInstance();
            engine.setClientHomeDir(clientHomeDir);
            return engine;
        } catch (Exception e) {
            throw new IllegalStateException("Error loading engine '" + className + "' - " + e, e);
        }
    }

    /**
     * Unchecked wrapper around IoUtil.getClientStorageDir, so that callers need not handle
     * IOException.
     */
    protected static Path getClientHomeDir(final String subDirectoryName) {
        try {
            return IoUtil.getClientStorageDir(subDirectoryName);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


}
