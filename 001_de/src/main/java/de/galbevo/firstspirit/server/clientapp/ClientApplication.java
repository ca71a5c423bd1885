/*
 * Serves a client application's files from a base directory that holds a "common" folder and one
 * folder per operating-system name. getCrc computes a CRC32 over the contents of all common and OS
 * files in sorted order and stores it in crc.txt. When crc.txt is absent, getCrc also clears the
 * cached resource lists and deletes previously built archives. getResources lists the same files
 * with paths relative to their folder, cached per OS name. getResourceFile packs requested names
 * into a gzipped tar in the temp directory, named from application, OS, CRC and a hash of the
 * names, and reuses it while it exists.
 */
package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.tar.TarFactory;
import de.galbevo.common.io.tar.TarOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Represents a client application with its resources.
 */
public class ClientApplication {

	/**
	 * file name comparator
	 */
	private static final Comparator<File> FILE_NAME_COMPARATOR = new Comparator<File>() {
		@Override
		public int compare(final File f1, final File f2) {
			// Ordering by name alone makes traversal, and so the checksum, independent of the
			// order listFiles returns.
			return f1.getName().compareTo(f2.getName());
		}
	};

	/**
	 * Matched against the bare name at any depth, so an ignored directory is skipped with
	 * everything below it; excluding crc.txt and version.txt keeps the checksum from covering its
	 * own output.
	 */
	private static final Set<String> IGNORE_FILE_NAMES;
	static {
		Set<String> ignoreFiles = new HashSet<>();
		ignoreFiles.add("version.txt");
		ignoreFiles.add("crc.txt");
		ignoreFiles.add(".svn");
		ignoreFiles.add("xpti.dat");
		IGNORE_FILE_NAMES = Collections.unmodifiableSet(ignoreFiles);
	}
	private static final int BUFFER_SIZE = 4 * 1024;
	private static final String ENCODING = "UTF-8";

	private final String _name;
	private final File _baseDir;
	/**
	 * Keyed by OS name; concurrent so unsynchronized lookups in getResources are allowed.
	 */
	private final Map<String, List<ResourceFile>> _resourceCache;
	/**
	 * Maps an archive file name to its temp file; every access synchronizes on this map.
	 */
	private final Map<String, File> _resourceFiles;

	ClientApplication(final String name, final File baseDir) {
		_name = name;
		_baseDir = baseDir;
		_resourceCache = new ConcurrentHashMap<>();
		_resourceFiles = new HashMap<>();
	}

	/**
	 * Returns the name of the clientapplication
	 *
	 * @return the name of the clientapplication
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the version of the clientapplication
	 *
	 * @return the version of the clientapplication
	 * @throws IOException if an I/O error occurs
	 */
	public String getVersion() throws IOException {
		final File versionFile = new File(_baseDir, "version.txt");
		if (versionFile.exists()) {
			return FileUtilities.readFile(versionFile, "ASCII");
		}
		// Callers get null, not an empty string, when no version.txt exists.
		return null;
	}

	/**
	 * Returns the CRC32 checksum of the clientapplication
	 *
	 * @param os a string specifying the operating system
	 * @return the CRC32 checksum
	 * @throws IOException if an I/O error occurs
	 */
	public long getCrc(final String os) throws IOException {
		final File osDir = new File(_baseDir, os);
		// Canonical paths reject names such as "../other"; an empty name also fails, because the
		// base itself is not inside the base.
		if (!isInside(_baseDir, osDir)) {
			throw new IOException("Invalid operating system name: '" + os + "'");
		}

		// The OS folder is created if missing so crc.txt can be written into it.
		if (!osDir.isDirectory() && !osDir.mkdirs()) {
			throw new IOException("Failed creating client application directory '" + osDir.getPath() + "'!");
		}

		final File crcFile = new File(osDir, "crc.txt");
		if (crcFile.exists()) {
			// A stored value is returned as is; file contents are not read again until crc.txt is
			// removed.
			return Long.parseLong(FileUtilities.readFile(crcFile, "ASCII"));
		}

		// no crc present => invalidate cache
		_resourceCache.clear();
		// Existing archives are deleted because a new checksum changes every archive name.
		clearResourceFiles();

		final CRC32 crc = new CRC32();
		// Common files go first, then OS files, each in name order; only contents feed the
		// checksum, not file names.
		for (final File file : getFiles(new File(_baseDir, "common"))) {
			addFileToCrc(crc, file);
		}

		for (final File file : getFiles(osDir)) {
			addFileToCrc(crc, file);
		}

		FileUtilities.writeFile(crcFile, "ASCII", String.valueOf(crc.getValue()));
		return crc.getValue();
	}

	/**
	 * Returns the resource files for the specified operating system
	 *
	 * @param os a string specifying the operating system
	 * @return a list of resource files
	 * @throws IOException if an I/O error occurs
	 */
	public List<ResourceFile> getResources(final String os) throws IOException {
		List<ResourceFile> resources = _resourceCache.get(os);
		if (resources == null) {
			if (!isInside(_baseDir, new File(_baseDir, os))) {
				throw new IOException("Invalid operating system name: '" + os + "'");
			}
			resources = new ArrayList<>();

			addResources(resources, new File(_baseDir, "common"));
			addResources(resources, new File(_baseDir, os));

			_resourceCache.put(os, resources);
		}
		return resources;
	}

	private static void addResources(final List<ResourceFile> resources, final File dir) throws IOException {
		// Example: dir "base/common" gives prefix "base/common/", so file "base/common/lib/a.jar"
		// becomes "lib/a.jar".
		final String dirPath = dir.getPath().replace('\\', '/') + '/';
		for (final File file : getFiles(dir)) {
			final String path = file.getPath().replace('\\', '/');
			// Relative name is whatever follows the path of the directory itself.
			if (path.startsWith(dirPath)) {
				resources.add(new ResourceFile(path.substring(dirPath.length()), file));
			}
		}
	}

	private File getResource(final String os, final String resourceName) {
		// A name present in both folders resolves to the common copy.
		File resource = new File(_baseDir, "common" + File.separatorChar + resourceName);
		if (!resource.exists()) {
			resource = new File(_baseDir, os + File.separatorChar + resourceName);
		}

		return resource;
	}
	
	private void clearResourceFiles() {
		synchronized (_resourceFiles) {
			for (final File file : _resourceFiles.values()) {
				if (!file.delete()) {
					Logging.logWarning("Unable to delete cached resource file: " + file, ClientApplication.class);
					// Fallback so the file is still removed when the JVM exits.
					file.deleteOnExit();
				}
			}
			_resourceFiles.clear();
		}
	}

	/**
	 * Returns a file that contains the requested resource files
	 *
	 * @param os a string specifying the operating system
	 * @param resourceNames a list of strings specifying resource names
	 * @return a file that contains the requested resource files
	 * @throws IOException if an I/O error occurs
	 */
	public File getResourceFile(final String os, final List<String> resourceNames) throws IOException {
		// Sorts the caller's list in place, so the same set in any order yields the same hash,
		// archive name and entry order.
		Collections.sort(resourceNames);

		File file;
		synchronized (_resourceFiles) {
			// getCrc may clear this map; the lock is reentrant, so calling it here is allowed.
			// Example: app "x", os "win", crc 12, hash 34 gives "resources_x_win_12_34.tgz".
			String filename = "resources_" + _name + '_' + os + '_' + getCrc(os) + '_' + getResourcesHash(resourceNames) + ".tgz";
			File resourceFile = _resourceFiles.get(filename);

			if (resourceFile == null || !resourceFile.exists()) {
				final File commonDir = new File(_baseDir, "common");
				final File osDir = new File(_baseDir, os);
				for (final String resourceName : resourceNames) {
					final File resourceSource = getResource(os, resourceName);
					// Every name is checked before the archive is created, so an invalid name
					// leaves no file behind.
					if (!isInside(commonDir, resourceSource) && !isInside(osDir, resourceSource)) {
						throw new IOException("Invalid resource name: '" + resourceName + "'");
					}
				}
				resourceFile = new File(IoUtil.getTempDir(), filename);
				final TarFactory tarFactory = FactoryRegistry.getFactory(TarFactory.class);
				final TarOutputStream tarOut = tarFactory.createTarOutputStream(new GZIPOutputStream(new FileOutputStream(resourceFile)));

				try {
					for (final String resourceName : resourceNames) {
						File resourceSource = getResource(os, resourceName);
						// The entry size comes from the file length, so the copy below must write
						// exactly that many bytes.
						tarOut.putNextEntry(tarFactory.createTarEntry(resourceName, resourceSource.length()));
						InputStream in = new FileInputStream(resourceSource);
						try {
							FileUtilities.copyStream(in, tarOut, false);
						} finally {
							IoUtil.safeClose(in);
						}
						tarOut.closeEntry();
					}
				} finally {
					IoUtil.safeClose(tarOut);
				}

				// Recorded only after the stream has been closed without an exception.
				_resourceFiles.put(filename, resourceFile);
			}
			file = resourceFile;
		}
		return file;
	}

	private static void addFileToCrc(final CRC32 crc, final File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			final byte[] buf = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buf)) != -1) {
				crc.update(buf, 0, len);
			}
		} finally {
			IoUtil.safeClose(in);
		}
	}

	private static boolean isInside(final File base, final File file) throws IOException {
		final String basePath = base.getCanonicalPath();
		final String path = file.getCanonicalPath();
		// The trailing separator keeps "/base/common2" from counting as inside "/base/common".
		return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	private static List<File> getFiles(final File file) {
		List<File> files = new ArrayList<>();
		addFiles(files, file);
		return files;
	}

	private static void addFiles(final List<File> list, final File file) {
		if (IGNORE_FILE_NAMES.contains(file.getName())) {
			return;
		}

		if (file.isFile()) {
			list.add(file);
		} else if (file.isDirectory()) {
			final File[] files = file.listFiles();
			Arrays.sort(files, FILE_NAME_COMPARATOR);
			for (final File f : files) {
				addFiles(list, f);
			}
		}
	}

	private static long getResourcesHash(final List<String> resourceNames) {
		try {
			final CRC32 crc = new CRC32();
			for (final String name : resourceNames) {
				// Names are fed in the list's current (sorted) order as UTF-8 bytes.
				crc.update(name.getBytes(ENCODING));
			}
			return crc.getValue();
		} catch (final UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this branch is not expected to
			// run.
			throw new IllegalStateException("UnsupportedEncoding: " + ENCODING);
		}
	}

}
