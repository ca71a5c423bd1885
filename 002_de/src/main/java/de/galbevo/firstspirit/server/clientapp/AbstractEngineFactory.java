/*
 * Keeps a per-application client directory in step with the server and loads engines from it. A
 * whole-application CRC stored in crc.txt is compared with the server's; only when they differ are
 * local files compared with the server's resource list by CRC. Files the server no longer lists
 * are deleted, and changed or missing files are downloaded as one gzipped tar stream and
 * extracted. The new CRC is written last. Subclasses supply the traversal filter and the mapping
 * from a local file to a resource path, and the static loadEngine helpers instantiate an engine
 * class inside a new ClientappClassLoader.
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

/**
 * Abstract engine factory.
 */
public abstract class AbstractEngineFactory<T extends Engine>
implements EngineFactory<T>
{
	/**
	 * Class used as the logging category for every message of this factory.
	 */
	private final static Class<?> LOGGER = AbstractEngineFactory.class;
	/**
	 * Glob matcher that subclasses pass to findFilesInDirectory to pick the jar files of an
	 * engine's lib directory.
	 */
	protected final static PathMatcher JAR_FILE_FILTER = FileSystems.getDefault().getPathMatcher("glob:*.jar");

	/**
	 * Update the clientapp to the newest version.
	 *
	 * @param host http client context
	 * @param appName application name (client-home-sub-dir)
	 * @param engineDir client-home-dir
	 * @param progressListener listener for download progress
	 * @throws IllegalStateException on file system and io errors
	 */
	protected void checkUpdateEngine(final Host host, final String appName, final File engineDir, final ProgressListener progressListener) {
		// The directory must exist before crc.txt is read and entries are extracted; mkdirs
		// returns false on failure, which aborts the update.
		if (!engineDir.exists() && !engineDir.mkdirs()) {
			throw new IllegalStateException("Unable to create " + appName + " directory: " + engineDir);
		}
		// The cast requires the host's connection to implement ManagerProvider; any other
		// connection type fails with ClassCastException.
		final ClientApplicationManager applicationManager = ((ManagerProvider) host.getConnection()).getManager(ClientApplicationManager.class);
		// The OS name is sent with every server query, so the CRC, the resource list and the
		// download all refer to the same platform-specific set.
		final String os = System.getProperty("os.name");
		final long time = System.currentTimeMillis();
		TarInputStream tarIn = null;
		try {
			// Without crc.txt, update stays true and a full comparison is forced, for example on
			// first start.
			final long serverCrc = applicationManager.getCrc(appName, os);
			final File crcFile = new File(engineDir, "crc.txt");
			boolean update = true;
			if (crcFile.exists()) {
				final long clientCrc = Long.parseLong(FileUtilities.readFile(crcFile, "ASCII"));
				update = serverCrc != clientCrc;
			}
			if (update) {
				final List<File> obsoleteFiles = new ArrayList<File>();
				// oldFiles holds changed files keyed by resource path, and newFiles holds server
				// paths that have no local file.
				final Map<String, File> oldFiles = new HashMap<String, File>();
				final List<String> newFiles = new ArrayList<String>();
				// get resource list from server
				final Map<String, ResourceFile> serverResources = new HashMap<String, ResourceFile>();
				for (ResourceFile resource : applicationManager.getResources(appName, os)) {
					serverResources.put(resource.getPath(), resource);
				}
				// get local resource list
				final Map<String, File> localResources = new HashMap<String, File>();
				// Keys come from getLocalPath, so they are in the same form as the server's
				// resource paths and the two maps can be joined on them.
				readFiles(engineDir, localResources, getUpdateFileFilter());
				File file;
				ResourceFile resource;
				long crc;
				// Each local file falls into one case: same path with a different CRC is changed,
				// a path unknown to the server is obsolete, and an equal CRC is left untouched.
				for (Map.Entry<String, File> entry : localResources.entrySet()) {
					resource = serverResources.get(entry.getKey());
					if (resource != null) {
						crc = FileUtilities.file2crc(entry.getValue());
						if (crc != resource.getCrc()) { // file has changed
							oldFiles.put(entry.getKey(), entry.getValue());
						}
					} else { // file not available
						obsoleteFiles.add(entry.getValue());
					}
				}
				for (String path : serverResources.keySet()) {
					file = localResources.get(path);
					if (file == null) { // file missing
						newFiles.add(path);
					}
				}
				// delete obsolete files
				for (File obsoleteFile : obsoleteFiles) {
					// A read-only obsolete file is kept with a warning, and a failed delete is
					// retried at JVM exit.
					if (obsoleteFile.canWrite()) { // user has permission to delete file
						if (!obsoleteFile.delete()) {
							Logging.logError("Unable to delete file: " + obsoleteFile, LOGGER);
							obsoleteFile.deleteOnExit();
						}
					} else { // user has no permission to delete file
						Logging.logWarning("Skipping file update: " + obsoleteFile + ", file is not writeable", LOGGER);
					}
				}
				// download changed and new files
				long fileCount = 0, byteCount = 0;
				// Changed and new paths are fetched in a single request, so for example 2 changed
				// and 3 new files produce one request for 5 paths.
				final List<String> resources = new ArrayList<String>(oldFiles.size() + newFiles.size());
				resources.addAll(oldFiles.keySet());
				resources.addAll(newFiles);
				if (!resources.isEmpty()) {
					final InputStream in;
					// With a listener, the stream is wrapped so progress can be measured against
					// the total length the server reported.
					if (progressListener != null) {
						final FixedLengthInputStream fin = applicationManager.loadResources(appName, os, resources);
						in = new ProgressStream(fin, fin.getLength(), progressListener);
					} else {
						in = applicationManager.loadResources(appName, os, resources);
					}
					// The server's response is a gzip-compressed tar archive whose entries are
					// read one after another.
					tarIn = FactoryRegistry.getFactory(TarFactory.class).createTarInputStream(new GZIPInputStream(in));
					for (TarEntry tarEntry; (tarEntry = tarIn.getNextEntry()) != null; ) {
						file = new File(engineDir, tarEntry.getName());
						// Canonical-path check: an entry such as "../other.jar" resolves outside
						// engineDir and aborts the update before any byte of it is written.
						if (!isInsideDirectory(engineDir, file)) {
							throw new IOException("Entry '" + tarEntry.getName() + "' is outside of " + engineDir);
						}
						// The counters also include entries that are skipped below as unwritable.
						fileCount++;
						byteCount += tarEntry.getSize();
						// A read-only existing file keeps its old content; the loop moves on to
						// the next entry.
						if (file.exists() && !file.canWrite()) { // user has no permission to overwrite file
							Logging.logWarning("Skipping file update: " + file + ", file is not writeable", LOGGER);
							continue;
						}
						final File parent = file.getParentFile();
						if (!parent.exists() && !parent.mkdirs()) {
							throw new IllegalStateException("Unable to create directory: " + parent);
						}
						// The output stream is closed in finally even when copying fails part-way.
						final FileOutputStream fout = new FileOutputStream(file);
						try {
							FileUtilities.copyStream(tarIn, fout, false);
						} finally {
							FileUtilities.safeClose(fout);
						}
					}
				}
				// update crc
				FileUtilities.writeFile(crcFile, "ASCII", String.valueOf(serverCrc));
				Logging.logInfo(appName + " updated in " + StringUtil.getDurationString(System.currentTimeMillis() - time) + ". " + StringUtil.getHumanReadableSize(byteCount, StringUtil.SizeUnit.DYNAMIC, false) + " in " + fileCount + " files", LOGGER);
			}
		} catch (IOException e) {
			// IOExceptions from the server, the CRC computation or extraction surface as
			// IllegalStateException.
			throw new IllegalStateException("Unable to update " + appName + " - " + e, e);
		} finally {
			// The download stream is closed on every path, including after an exception.
			FileUtilities.safeClose(tarIn);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole name
	 * elements, so "/e/engine2" is not inside "/e/engine"; the directory itself is excluded as
	 * well.
	 */
	private static boolean isInsideDirectory(final File directory, final File file) throws IOException {
		final Path directoryPath = directory.getCanonicalFile().toPath();
		final Path filePath = file.getCanonicalFile().toPath();
		return filePath.startsWith(directoryPath) && !filePath.equals(directoryPath);
	}

	/**
	 * Read all local files from resources directory.
	 *
	 * @param file file or directory
	 * @param localResources local resource map
	 * @param fileFilter file filter for traversal
	 */
	void readFiles(final File file, final Map<String, File> localResources, final FileFilter fileFilter) {
		// The filter is applied to directories and files alike, so a rejected directory is pruned
		// with its whole subtree; a null filter accepts everything.
		if (fileFilter != null && !fileFilter.accept(file)) {
			return;
		}
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				readFiles(f, localResources, fileFilter);
			}
		} else {
			// crc.txt is skipped so the marker is never reported as obsolete and deleted.
			if (!file.getName().equals("crc.txt")) {
				final String path = getLocalPath(file);
				// Files for which getLocalPath returns null are not tracked at all.
				if (path != null) {
					localResources.put(path, file);
				}
			}
		}
	}

	/**
	 * Returns the update traversal filter.
	 *
	 * @return file filter
	 */
	abstract protected FileFilter getUpdateFileFilter();

	/**
	 * Returns the resource path for a local {@code File}.
	 * This path matches the resource path from {@link ClientApplicationManager#getResources(String, String)}
	 * and {@link ClientApplicationManager#loadResources(String, String, java.util.List)}.
	 * @param file local file
	 * @return resource path (client-home-sub-dir)
	 */
	abstract protected String getLocalPath(File file);

	/**
	 * Uses the class name itself as the client prefix, so only names starting with it are searched
	 * child-first; the parent is the thread's context class loader.
	 */
	protected static <T extends Engine> T loadEngine(final File clientHomeDir, final URL[] urls, final String className) {
		return loadEngine(clientHomeDir, urls, className, className, Thread.currentThread().getContextClassLoader());
	}

	protected static <T extends Engine> T loadEngine(final File clientHomeDir, final URL[] urls, final String clientPrefix, final String className) {
		return loadEngine(clientHomeDir, urls, clientPrefix, className, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Each call builds a new class loader, so every returned engine has its own class definitions.
	 * The class needs an accessible no-argument constructor, and any failure, including the cast,
	 * is wrapped in IllegalStateException.
	 */
	protected static <T extends Engine> T loadEngine(final File clientHomeDir, final URL[] urls, final String clientPrefix, final String className, final ClassLoader parentClassLoader) {
		try {
			final ClassLoader classLoader = new ClientappClassLoader(urls, Collections.singleton(clientPrefix), parentClassLoader);
			final Class<?> clazz = classLoader.loadClass(className);
			final T engine = (T) clazz.newInstance();
			engine.setClientHomeDir(clientHomeDir);
			return engine;
		} catch (Exception e) {
			throw new IllegalStateException("Error loading engine '" + className + "' - " + e, e);
		}
	}

	/**
	 * IOException from resolving the storage directory is rethrown unchecked.
	 */
	protected static Path getClientHomeDir(final String subDirectoryName) {
		try {
			return IoUtil.getClientStorageDir(subDirectoryName);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
}
