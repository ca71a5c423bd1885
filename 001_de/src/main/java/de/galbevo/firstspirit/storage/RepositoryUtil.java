/*
 * Keeps a process-wide registry of storage backends and compressors and prepares the key/value
 * properties a repository is opened with. Backends come either from fixed class names loaded
 * through a class loader or from module components, and each is handed to RepositoryProperties.
 * One of the registrations must run before initBackendProperties or the list getters, which throw
 * IllegalStateException while the lists are null. loadBackendProperties reads a key=value file,
 * fills in values that older files lack, then calls initBackendProperties; saveBackendProperties
 * writes such a map back through a temporary file.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.storage.RepositoryProperties;
import de.galbevo.storage.Revision;
import de.galbevo.storage.backend.StorageBackend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static de.galbevo.storage.RepositoryProperties.REPOSITORY_BACKEND;
import static de.galbevo.storage.RepositoryProperties.REPOSITORY_COMPRESSOR;
import static de.galbevo.storage.RepositoryProperties.REPOSITORY_ENCRYPTION;
import static de.galbevo.storage.RepositoryProperties.setPropertyValue;

/**
 * Utility class for internal operations used within the repository features.
 *
 */
@SuppressWarnings("JavaDoc")
public class RepositoryUtil {

	private static final Charset PROPERTY_FILE_ENCODING = StandardCharsets.UTF_8;

	/**
	 * Read once when the class loads; only the module path compares it, while the class-loader
	 * path always takes the version 7 backend as default.
	 */
	private static final String DEFAULT_BACKEND_NAME = System.getProperty("repository.defaultBackend", "de.galbevo.storage.backend.bdb7.BerkeleyDbBackend");
	private static final String LEGACY_BDB3_BACKEND_NAME = "de.galbevo.storage.backend.bdb3.BerkeleyDbBackend";
	private static final String LEGACY_BDB5_BACKEND_NAME = "de.galbevo.storage.backend.bdb5.BerkeleyDbBackend";
	/**
	 * Compared with each registered compressor's class name; without a match no default compressor
	 * is chosen and new repositories get an empty compressor value.
	 */
	private static final String DEFAULT_COMPRESSOR_NAME = System.getProperty("repository.defaultCompressor", "");
	private static final Class<?> LOGGER = RepositoryUtil.class;

	/**
	 * Set by either registration path and not cleared by reset.
	 */
	private static RepositoryProperties.Backend _defaultBackend = null;
	private static RepositoryProperties.Compressor _defaultCompressor = null;
	private static List<RepositoryProperties.Backend> _backends = null;
	private static List<RepositoryProperties.Compressor> _compressors = null;
	/**
	 * Order-sensitive hash of the component class names seen by the last module scan; a different
	 * value forces the backend list to be rebuilt.
	 */
	private static Integer _backendsHash = null;

	/**
	 * Runs only while no list exists, so later calls are ignored. The two legacy classes are
	 * optional and skipped when absent, while version 7 is mandatory. Entries keep the order V3,
	 * V5, V7 and are not sorted here.
	 */
	public static synchronized void registerBackends(final ClassLoader classLoader) {
		if (_backends == null) {
			_backends = new ArrayList<>();

			try {
				@SuppressWarnings("unchecked")
				final Class<? extends StorageBackend> bdb3Backend = (Class<? extends StorageBackend>)classLoader.loadClass(LEGACY_BDB3_BACKEND_NAME);
				// The true flag matches the legacyBackend argument used in the module path.
				_backends.add(new RepositoryProperties.Backend(bdb3Backend, getBackendDescription(bdb3Backend, "Berkeley DB Java Edition V3"), true));
			} catch (final ClassNotFoundException e) {
				//ignore
			}

			try {
				//noinspection unchecked
				final Class<? extends StorageBackend> bdb5Backend = (Class<? extends StorageBackend>)classLoader.loadClass(LEGACY_BDB5_BACKEND_NAME);
				_backends.add(new RepositoryProperties.Backend(bdb5Backend, getBackendDescription(bdb5Backend, "Berkeley DB Java Edition V5"), true));
			} catch (final ClassNotFoundException e) {
				//ignore
			}

			try {
				//noinspection unchecked
				final Class<? extends StorageBackend> bdb7Backend = (Class<? extends StorageBackend>)classLoader.loadClass("de.galbevo.storage.backend.bdb7.BerkeleyDbBackend");
				// Becomes the default whatever DEFAULT_BACKEND_NAME holds.
				_defaultBackend = new RepositoryProperties.Backend(bdb7Backend, getBackendDescription(bdb7Backend, "Berkeley DB Java Edition V7"));
				_backends.add(_defaultBackend);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("Unable to register mandatory BerkeleyDB version 7 backend - " + e, e);
			}

			for (final RepositoryProperties.Backend backend : _backends) {
				RepositoryProperties.registerBackend(backend);
			}
		}
	}

    static synchronized void registerBackends(final ModuleManager moduleManager) {
		final Collection<ComponentDescriptor> backends = moduleManager.getComponents(StorageBackend.class);
		// Runs first so that a changed set of backend components drops the cached list and the
		// block below rebuilds it.
		checkReloadBackends(backends);
		if (_backends == null) {
	        _backends = new ArrayList<>();
			for (final ComponentDescriptor component : backends) {
				final String backendClassName = component.getComponentClass();
				if (backendClassName != null) {
					try {
						//noinspection unchecked
						final Class<? extends StorageBackend> backendClass = moduleManager.getPublicClass(backendClassName, StorageBackend.class);
						if (backendClass != null) {
							// Legacy status depends only on an exact match with the two old class
							// names.
							final boolean legacyBackend = LEGACY_BDB3_BACKEND_NAME.equals(backendClassName)
								|| LEGACY_BDB5_BACKEND_NAME.equals(backendClassName);
							final RepositoryProperties.Backend backend = new RepositoryProperties.Backend(backendClass,
								getBackendDescription(backendClass, component.getDescription()),
								legacyBackend);
							_backends.add(backend);
							if (backendClassName.equals(DEFAULT_BACKEND_NAME)) {
								_defaultBackend = backend;
							}
						}
					} catch (UnsupportedClassVersionError e) {
						// A backend built for a newer Java release is skipped with a warning and
						// the remaining components are still registered.
						Logging.logWarning("Storage backend '" + component.getDescription() + "' not compatible with java version " + System.getProperty("java.version") + " - " + e, LOGGER);
					}
				}
			}

			if (_defaultBackend == null) {
				Logging.logWarning("module for default backend '" + DEFAULT_BACKEND_NAME + "' not found", LOGGER);
			}

			// Berkeley backends come first, then each group is ordered by class name, so
			// registration order is stable.
			_backends.sort(new BackendComparator());
			for (RepositoryProperties.Backend backend : _backends) {
				RepositoryProperties.registerBackend(backend);
			}
		}
    }

	/**
	 * All three compressor classes are required; a missing one becomes an IllegalStateException
	 * wrapping the ClassNotFoundException.
	 */
	public static synchronized void registerCompressors(final ClassLoader classLoader) {
		if (_compressors == null) {
			try {
				_compressors = new ArrayList<>();
				_compressors.add(new RepositoryProperties.Compressor(
					(Class) classLoader.loadClass("de.galbevo.firstspirit.storage.backend.DeflaterCompressor"), "Deflate", false));
				_compressors.add(new RepositoryProperties.Compressor(
					(Class) classLoader.loadClass("de.galbevo.firstspirit.storage.backend.SnappyCompressor"), "Snappy", true));
				_compressors.add(new RepositoryProperties.Compressor(
						(Class) classLoader.loadClass("de.galbevo.firstspirit.storage.backend.LZ4Compressor"), "LZ4", false));

				for (final RepositoryProperties.Compressor compressor : _compressors) {
					final String compressorName = compressor.getCompressorClass().getName();
					RepositoryProperties.registerCompressor(compressor);
					if (compressorName.equals(DEFAULT_COMPRESSOR_NAME)) {
						_defaultCompressor = compressor;
					}
				}
			} catch (final ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static synchronized List<RepositoryProperties.Backend> getRepositoryBackends() {
		if (_backends == null) {
			throw new IllegalStateException("Backends not initialized");
		}
		// Read-only view of the live list, not a snapshot.
		return Collections.unmodifiableList(_backends);
	}

	static synchronized List<RepositoryProperties.Compressor> getRepositoryCompressors() {
		if (_compressors == null) {
			throw new IllegalStateException("Compressors not initialized");
		}
		return Collections.unmodifiableList(_compressors);
	}

	/**
	 * Only the lists and the RepositoryProperties state are dropped; the defaults and the backend
	 * hash survive until the next registration overwrites them.
	 */
	public static synchronized void reset() {
		RepositoryProperties.reset();
		_backends = null;
		_compressors = null;
	}

	/**
	 * Skips lines starting with '#', splits at the first '=' and does no trimming, so "a=b=c"
	 * gives key "a" and value "b=c", and "a = b" gives key "a ". Lines without '=' are ignored and
	 * a repeated key keeps its last value. The TreeMap keeps keys sorted, so saved files list them
	 * alphabetically.
	 */
	public static Map<String, String> loadBackendProperties(final File propertyFile, final String defaultBackendClass) throws IOException {
		final Map<String, String> contents = new TreeMap<>();
		BufferedReader reader = null;
		try {
			if (propertyFile.exists()) {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(propertyFile), PROPERTY_FILE_ENCODING));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("#")) continue;
					final int pos = line.indexOf('=');
					if (pos != -1) {
						contents.put(line.substring(0, pos), line.substring(pos + 1));
					}
				}
				// legacy format handling
				if (!contents.containsKey(REPOSITORY_ENCRYPTION.getKey())) {
					setPropertyValue(REPOSITORY_ENCRYPTION, false, contents);
				}

				if (!contents.containsKey(REPOSITORY_BACKEND.getKey())) {
					contents.put(REPOSITORY_BACKEND.getKey(), LEGACY_BDB3_BACKEND_NAME);
				}
			}
			initBackendProperties(contents, defaultBackendClass);
		} finally {
			IoUtil.safeClose(reader);
		}

		return contents;
	}

	static void saveBackendProperties(final Path propertyFile, final Map<String, String> contents) throws IOException {
		final StringBuilder builder = new StringBuilder();
		// The timestamp line starts with '#' and is therefore skipped when the file is loaded
		// again.
		builder.append("# ").append(new Date()).append('\n');
		for (Map.Entry<String, String> line : contents.entrySet()) {
			builder.append(line.getKey());
			builder.append('=');
			// Line breaks become spaces so each value stays on one line and is read back whole.
			builder.append(line.getValue().replace('\n', ' ').replace('\r', ' '));
			builder.append('\n');
		}

		// Written to a temporary file first and then moved over the target, so a partly written
		// file never takes the target's place.
		final Path tmpPropertyFile = Files.createTempFile("repository", ".ini");
		Files.write(tmpPropertyFile, builder.toString().getBytes(PROPERTY_FILE_ENCODING));
		Files.move(tmpPropertyFile, propertyFile, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @param properties the properties object to store backend properties.
	 * @param defaultBackendClass the class name of the default backend.
	 */
	public static synchronized void initBackendProperties(final Map<String, String> properties, final String defaultBackendClass) {
		// Requires registered backends. A missing backend key is filled from defaultBackendClass
		// when given, else from the registered default, and either case throws when no backend is
		// found.
		if (_backends == null) {
			throw new IllegalStateException("Backends not initialized");
		}

		final String backendClass = properties.get(REPOSITORY_BACKEND.getKey());
		if (backendClass == null) {
			RepositoryProperties.Backend defaultBackend = null;
			if (defaultBackendClass != null) {
				for (RepositoryProperties.Backend backend : getRepositoryBackends()) {
					// A named default that is not registered falls through to the exception below.
					if (defaultBackendClass.equals(backend.getBackendClass().getName())) {
						defaultBackend = backend;
						break;
					}
				}
			} else {
				defaultBackend = _defaultBackend;
			}
			if (defaultBackend != null) {
				setPropertyValue(REPOSITORY_BACKEND, defaultBackend, properties);
			} else {
				throw new IllegalStateException("Backend not initialized (" + defaultBackendClass + ", " + _defaultBackend + ')');
			}
		} else {
			// An existing value is kept, except that the old unversioned class name is renamed to
			// the V3 class.
			properties.put(REPOSITORY_BACKEND.getKey(), getMappedBackendName(backendClass));
		}

		final String compressorClass = properties.get(REPOSITORY_COMPRESSOR.getKey());
		// An existing compressor value is left as it is; only a missing one is filled.
		if (compressorClass == null) {
			if (_defaultCompressor != null) {
				setPropertyValue(REPOSITORY_COMPRESSOR, _defaultCompressor, properties);
			} else {
				properties.put(REPOSITORY_COMPRESSOR.getKey(), "");
			}
		}
		// Updated on every call, so every load refreshes the last-opened value.
		setPropertyValue(RepositoryProperties.REPOSITORY_LAST_OPENED, new Date(), properties);
	}

	private static String getMappedBackendName(final String backendClass) {
		if ("de.galbevo.storage.backend.BerkeleyDbBackend".equals(backendClass)) {
			return LEGACY_BDB3_BACKEND_NAME;
		}
		return backendClass;
	}

	/**
	 * Returns null for a null cause without reading the revision. The marker is '#' when the
	 * revision comment already contains '$' and '$' otherwise: comment "fix $x" with cause "a=b"
	 * gives "# Aborted: a-b".
	 */
	public static String getAbortRevisionCause(final Revision revision, final String cause) {
		if (cause != null) {

			final StringBuilder builder = new StringBuilder();

			final int dollarIndex = revision.getComment().indexOf('$');
			if (dollarIndex != -1) {
				builder.append('#');
			} else {
				builder.append('$');
			}

			builder.append(" Aborted: ");
			builder.append(replaceIllegalCauseCharacters(cause));

			return builder.toString();
		} else {
			return null;
		}
	}

	/**
	 * Turns '§', '$', '#' and '=' into '-', so "x#y=z" becomes "x-y-z".
	 */
	private static String replaceIllegalCauseCharacters(String cause) {
		cause = cause.replace('§', '-');
		cause = cause.replace('$', '-');
		cause = cause.replace('#', '-');
		cause = cause.replace('=', '-');
		return cause;
	}

	/**
	 * Hashes class names in iteration order as 31 * hash + name hash starting at 17, skipping null
	 * names; the same classes in a different order give a different hash and also force a reload.
	 * The first call always clears the list because no hash is stored yet.
	 */
	private static synchronized void checkReloadBackends(final Collection<ComponentDescriptor> backends) {
		int hash = 17;
		for (final ComponentDescriptor component : backends) {
			final String backendClassName = component.getComponentClass();
			if (backendClassName != null) {
				hash = 31 * hash + backendClassName.hashCode();
			}
		}

		if (_backendsHash == null || _backendsHash != hash) {
			_backendsHash = hash;
			_backends = null;
		}
	}

	/**
	 * Builds the backend through its no-arg constructor to ask for its own description; if
	 * InstantiationException or IllegalAccessException is thrown the given description is used,
	 * while other exceptions propagate.
	 */
	private static String getBackendDescription(final Class<? extends StorageBackend> backendClass, final String description) {
		try {
			return backendClass.newInstance().getBackendDescription();
		} catch (InstantiationException | IllegalAccessException e) {
			// ignore
		}
		return description;
	}

    private static class BackendComparator implements Comparator<RepositoryProperties.Backend> {
        @Override
        public int compare(final RepositoryProperties.Backend b1, final RepositoryProperties.Backend b2) {
            final String name1 = b1.getBackendClass().getName();
            final String name2 = b2.getBackendClass().getName();
            final boolean bdb1 = isBerkeley(name1);
            final boolean bdb2 = isBerkeley(name2);

			if (bdb1 && !bdb2) {
				return -1;
			}
			if (!bdb1 && bdb2) {
				return 1;
			}
            // same category, compare byName
            return name1.compareTo(name2);
        }

        /**
         * Matches "Berkeley" anywhere in the fully qualified class name, package included.
         */
        static boolean isBerkeley(final String name) {
            return name.contains("Berkeley");
        }
    }
}
