package de.galbevo.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FeatureSwitchUpdater;
import de.galbevo.firstspirit.common.TsFeatures;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * FactoryRegistry manages a set of factories. In order to make a factory
 * available put the class name under the
 * key of the interface the class implements into the file
 * <tt>META-INF/FactoryRegistry.properties</tt>.
 * The factory class has to have a public default constructor.
 * <br>
 * You can add specific files to the {@code META-INF} folder
 * by adding the name of the file to the "registry.file"
 * system property.
 */
public class FactoryRegistry {
	/**
	 * Key of the system property containing the file name in the "META-INF" folder
	 * which is to be read for factory mappings.
	 */
	public static final String REGISTRY_FILE_PROPERTY = "registry.file";

	private static final Class<?> LOGGER = FactoryRegistry.class;

	private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

	private static final String FS_LIBRARIES_ATTRIBUTE_NAME = "FirstSpirit-Libraries";
	private static final String FEATURE_SWITCH_ON_LIBRARY_PREFIX = TsFeatures.namePrefix();
	private static final String FEATURE_SWITCH_OFF_LIBRARY_PREFIX = '!' + TsFeatures.namePrefix();

	private static volatile FactoryRegistry DEFAULT_INSTANCE;

	private final ClassLoader _classLoader;
	private final Map<String, String> _mappings = new HashMap<>();
	private final ResourcesIndex _resourcesIndex;

	private static URL loadLibrary(final String library, final ClassLoader mainClassLoader, final JarFileCache jarCache, final Set<String> resources)
				throws IOException {
		IoUtil.signalStarting(30);

		// strip prefixes
		final String[] fileAndCRC = splitLibraryName(library); // library as fileAndCRC in the format CRC-filename
		long crc32 = -1;
		if (!fileAndCRC[0].isEmpty()) {
			crc32 = Long.parseLong(fileAndCRC[0], 16);
		}
		// The search starts after the length of the longer prefix so an underscore inside a prefix
		// is not mistaken for the separator.
		final int i = fileAndCRC[1].indexOf('_', FEATURE_SWITCH_OFF_LIBRARY_PREFIX.length()); // search starts after the longer of both prefixes
		if (i != -1) { // there is an underscore set to separate the prefix from the library name
			// The plain prefix is tested first; the negated one starts with '!' and so never
			// matches it.
			if (fileAndCRC[1].startsWith(FEATURE_SWITCH_ON_LIBRARY_PREFIX)) { // library with positive feature switch prefix
				final TsFeatures feature = getTsFeature(fileAndCRC[1].substring(0, i)); // prefix in name
				fileAndCRC[1] = fileAndCRC[1].substring(i + 1); // remove prefix from name
				// An unknown feature name keeps the library, while for the negated prefix an
				// unknown name drops it.
				if (feature != null && feature.isDisabled()) { // skip disabled library
					return null;
				}
			} else if (fileAndCRC[1].startsWith(FEATURE_SWITCH_OFF_LIBRARY_PREFIX)) { // library with negative feature switch prefix
				// The substring starts at 1 to drop the leading '!' before looking up the feature.
				final TsFeatures feature = getTsFeature(fileAndCRC[1].substring(1, i)); // prefix in name
				fileAndCRC[1] = fileAndCRC[1].substring(i + 1); // remove prefix from name
				if (feature == null || feature.isEnabled()) { // skip enabled library
					return null;
				}
			}
		}

		final String jarName = fileAndCRC[1] + fileAndCRC[2];
		// Without a stated CRC the value stays -1, and then an archive is never unpacked.
		URL jarUrl = jarCache.getJarFile(jarName, crc32, true); // check here if there was an update of the crc, we only want jarname matches

		if (jarUrl == null) { //need to unpack the txz
			// A packed archive is preferred; a plain jar in the same folder is only the fallback.
			URL tarUrl = mainClassLoader.getResource("META-INF/lib/" + fileAndCRC[1] + ".txz");
			if (tarUrl != null && crc32 != -1) {
				Logging.logInfo("Updating " + jarName, LOGGER);
				jarUrl = jarCache.addTarXzFile(jarName, crc32, tarUrl);
			} else { //no txz file, try if a jar file was included
				jarUrl = mainClassLoader.getResource("META-INF/lib/" + jarName);
				if (jarUrl != null) {
					Logging.logInfo("Updating " + jarName, LOGGER);
					jarUrl = jarCache.addJarFile(jarName, crc32, jarUrl);
				} else {
					Logging.logWarning("Missing jar file: " + jarName, LOGGER);
				}
			}
		}

		if (jarUrl != null) {
			// Entry names are only added for a library that was found, so the resource set matches
			// the loaded jars.
			jarCache.addJarEntryNames(resources, jarName, crc32);
		}

		return jarUrl;
	}

	/**
	 * Returns the default FactoryRegistry, which uses the default ("FirstSpirit") classloader.
	 */
	public static FactoryRegistry create() {
		return getDefaultInstance();
	}

	/**
	 * Creates a new FactoryRegistry.
	 *
	 * @param urls URLs which should be used to search for factory mappings.
	 */
	public static FactoryRegistry create(URL... urls) {
		return create(Arrays.asList(urls));
	}

	/**
	 * Creates a new FactoryRegistry.
	 *
	 * @param urls URLs which should be used to search for factory mappings.
	 */
	public static FactoryRegistry create(List<URL> urls) {
		if (urls.isEmpty()) {
			return getDefaultInstance();
		}
		// Feature switches are refreshed before any mapping is read, since loading depends on
		// them.
		FeatureSwitchUpdater.update(Collections.emptyMap(), false);
		return new FactoryRegistry(Collections.emptySet(), urls);
	}

	private static FactoryRegistry getDefaultInstance() {
		// DEFAULT_INSTANCE is volatile, which makes this unlocked first check correct for
		// double-checked locking.
		if (DEFAULT_INSTANCE == null) { // speedup read access - required for double-locking
			synchronized (FactoryRegistry.class) {
				if (DEFAULT_INSTANCE == null) { // double-locking
					DEFAULT_INSTANCE = createDefaultFactoryRegistry();
				}
			}
		}
		// setDefaultInstance(null) can leave this null, and then it fails here instead of later.
		return Objects.requireNonNull(DEFAULT_INSTANCE, "Default FactoryRegistry is null!");
	}

	public static void setDefaultInstance(FactoryRegistry fr) {
		DEFAULT_INSTANCE = fr;
	}

	private FactoryRegistry(Set<String> resources, Collection<URL> urls) {
		this(resources, urls.toArray(new URL[0]));
	}

	private FactoryRegistry(Set<String> resources, URL... urls) {
		//noinspection ThreadLocalGetWithInitialization
		final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's loader when the thread has no context loader.
		final ClassLoader parentClassLoader = contextClassLoader != null ? contextClassLoader : FactoryRegistry.class.getClassLoader();
		// A separate loader is made only when there are URLs; otherwise the parent loader is used
		// as is.
		_classLoader = urls.length > 0 ? new LibrariesLoader(urls, parentClassLoader) : parentClassLoader;

		try {
			final boolean traceLog = Logging.isTraceEnabled(LOGGER);
			for (URL url : getMappingURLs()) {
				try (InputStream in = url.openStream()) {
					final BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
					for (String line = br.readLine(); line != null; line = br.readLine()) {
						// Lines starting with '#' and lines without '=' are ignored; only the
						// first '=' splits key from value.
						if (!line.startsWith("#")) {
							final int equals = line.indexOf('=');
							if (equals > -1) {
								final String type = line.substring(0, equals).trim();
								final String clazz = line.substring(equals + 1).trim();
								final String clazzName = _mappings.get(type);
								// The first mapping for a type wins, so the order of
								// getMappingURLs() decides precedence; the same value given again
								// is accepted without a warning.
								if (clazzName != null && !clazzName.equals(clazz)) {
									Logging.logWarning("duplicate registration " + type + '=' + clazz + " in " + url + " - already mapped to '" + clazzName + "' --> skipping", LOGGER);
								} else {
									_mappings.put(type, clazz);
									if (traceLog) {
										Logging.logTrace(type + " -> " + clazz + " (source " + url + ')', LOGGER);
									}
								}
							}
						}
					}
				}
			}
			// The index is built only after all mappings are read, because it is itself loaded as
			// a factory.
			_resourcesIndex = newResourcesIndex(resources);
		} catch (IllegalStateException e) {
			// An IllegalStateException passes through unchanged so it is not wrapped twice.
			throw e;
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException(e);
		}
	}

	private ResourcesIndex newResourcesIndex(Set<String> resources) {
		try {
			final ResourcesIndex resourcesIndex = newFactory(ResourcesIndex.class);
			resourcesIndex.init(resources);
			return resourcesIndex;
		} catch (IllegalArgumentException e) {
			// A missing index is not fatal here; getResourcesIndex() fails later when it is asked
			// for.
			Logging.logWarning("ResourcesIndex not available: " + e, e, LOGGER);
			return null;
		}
	}

	/**
	 * Returns an instance of the given factory type.
	 *
	 * @param factoryType Class representing the factory to be returned.
	 *
	 * @throws IllegalArgumentException If no factory class is registered for the specified factory type.
	 */
	public static <T> T getFactory(Class<T> factoryType) throws IllegalArgumentException {
		return getDefaultInstance().newFactory(factoryType);
	}

	/**
	 * @return a {@code ResourcesIndex} instance for read only access to the class path.
	 */
	public static ResourcesIndex getResourcesIndex() {
		return Objects.requireNonNull(getDefaultInstance()._resourcesIndex, "ResourcesIndex not available!");
	}

	/**
	 * Returns an instance of the given factory type.
	 *
	 * @param factoryType Class representing the factory to be returned.
	 * @throws IllegalArgumentException If no factory class is registered for the specified factory type.
	 */
	public <T> T newFactory(Class<T> factoryType) throws IllegalArgumentException {
		final String clazz = factoryType.getName();
		final String clazzName = _mappings.get(clazz);
		if (clazzName == null) {
			throw new IllegalArgumentException("No factory for '" + clazz + '\'');
		}

		try {
			final Class<?> clz = _classLoader.loadClass(clazzName);
			// Every call makes a new instance through the public no-argument constructor; nothing
			// is cached.
			@SuppressWarnings("InstantiationOfUtilityClass") T factory = factoryType.cast(clz.newInstance());
			return factory;
		} catch (ClassNotFoundException | LinkageError | InstantiationException | IllegalAccessException | ClassCastException e) {
			throw new IllegalArgumentException("Cannot create factory for '" + clazz + "' - " + e, e);
		}
	}

	/**
	 * Returns the current mapping. Changes to the returned map are not backed in the instance.
	 */
	@SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
	Map<String, String> dumpMappings() {
		// This always copies the default instance's mappings, not the ones of the receiver.
		return Collections.unmodifiableMap(new HashMap<>(getDefaultInstance()._mappings));
	}

	URL[] getClassloaderURLs() {
		if (_classLoader instanceof URLClassLoader) {
			return ((URLClassLoader)_classLoader).getURLs();
		}
		return new URL[0];
	}

	List<URL> getMappingURLs() throws IOException {
		final List<URL> list = new ArrayList<>();
		final String registryFileName = System.getProperty(REGISTRY_FILE_PROPERTY);
		if (registryFileName != null) {
			// The file named by the system property is read first, so its mappings take precedence
			// over the standard file.
			list.addAll(Collections.list(_classLoader.getResources("META-INF/" + registryFileName)));
		}
		list.addAll(Collections.list(_classLoader.getResources("META-INF/FactoryRegistry.properties")));

		// Only include the first FactoryRegistry.properties in each jar file, to avoid duplications
		final List<URL> result = new ArrayList<>();
		final Set<String> jarPaths = new HashSet<>(list.size());
		for (URL url : list) {
			final String path = getJarFilePath(url);
			// Only the first URL per jar is kept; a registry file and the standard file in the
			// same jar yield just the first.
			if (jarPaths.add(path)) {
				result.add(url);
			}
		}

		// The class-named properties file is added last, after deduplication, so it gets the
		// lowest precedence.
		result.addAll(Collections.list(_classLoader.getResources(getClass().getName().replace('.', '/') + ".properties")));
		return result;
	}

	private static String getJarFilePath(final URL url) {
		final String path = url.getPath();
		final int jarFileDelimiter = path.indexOf(".jar!");
		// For example "file:/a/b.jar!/META-INF/x" becomes "file:/a/b.jar"; URLs outside jars are
		// kept whole.
		return jarFileDelimiter != -1 ? path.substring(0, jarFileDelimiter + 4) : path;
	}

	// format: optional[CRC-]filenamewithoutextension.extension
	// returns array with three elements: String[] {"CRC", "filenamewithoutextension", ".extension"}
	private static String[] splitLibraryName(final String library) {
		// Parts that are not found stay empty strings, and the caller treats an empty CRC as "no
		// CRC".
		final String[] result = new String[] {"", "", ""};
		String name = library;

		// search after last "/" - remove path
		int i = name.lastIndexOf('/');
		if (i != -1) {
			name = name.substring(i + 1);
		}

		// search for last "." - split filename and extension
		i = name.lastIndexOf('.');
		if (i != -1) {
			result[2] = name.substring(i);
			name = name.substring(0, i);
		}

		// search for last "-" - split CRC and filename
		i = name.lastIndexOf('-');
		if (i != -1) {
			result[0] = name.substring(i + 1);
			name = name.substring(0, i);
		}

		result[1] = name;
		return result;
	}

	// Grants all permissions to code sources that CryptoUtilities considers trustworthy.
	private static class LibrariesLoader extends URLClassLoader {

		private final PermissionCollection _allPermissions;

		LibrariesLoader(final URL[] urls, final ClassLoader loader) {
			super(urls, loader);

			final AllPermission allPermission = new AllPermission();
			_allPermissions = allPermission.newPermissionCollection();
			_allPermissions.add(allPermission);
			_allPermissions.setReadOnly();
		}

		@Override
		protected PermissionCollection getPermissions(CodeSource codesource) {
			// Code that CryptoUtilities does not accept gets the usual URLClassLoader permissions.
			if (CryptoUtilities.canTrust(codesource)) {
				return _allPermissions;
			}
			return super.getPermissions(codesource);
		}

	}

	private static FactoryRegistry createDefaultFactoryRegistry() {
		FeatureSwitchUpdater.update(Collections.emptyMap(), false);
		final ClassLoader mainClassLoader = LOGGER.getClassLoader();
		// Concurrent sets are needed because libraries may be loaded in parallel.
		final Set<URL> jarFiles = ConcurrentHashMap.newKeySet();
		final Set<String> resources = ConcurrentHashMap.newKeySet();
		try {
			final JarFileCache jarCache = new JarFileCache();
			for (URL manifest : Collections.list(mainClassLoader.getResources("META-INF/MANIFEST.MF"))) {
				try (InputStream is = manifest.openStream()) {
					loadManifestLibraries(new Manifest(is), mainClassLoader, jarFiles, jarCache, resources);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// RISO dev mode
		if (jarFiles.isEmpty() && System.getProperties().containsKey("risodev")) {
			try {
				jarFiles.add(new File("firstspirit/fs/target/impl/").toURI().toURL());
				jarFiles.add(new File("firstspirit/fs/lib/").toURI().toURL());
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
		return new FactoryRegistry(resources, jarFiles);
	}

	private static void loadManifestLibraries(final Manifest manifest, final ClassLoader mainClassLoader, final Set<URL> jarFiles, final JarFileCache jarCache, final Set<String> resources) throws IOException {
		final Attributes attrs = manifest.getMainAttributes();
		final String libs = attrs.getValue(FS_LIBRARIES_ATTRIBUTE_NAME);
		if (!StringUtil.isEmpty(libs)) {
			final List<String> libsList = StringUtil.explode(libs, " ");
			if (TsFeatures.CORE_12898.isEnabled()) {
				// load the libraries in parallel
				runParallel(() -> libsList.parallelStream().forEach(lib -> {
					try {
						final URL url = loadLibrary(lib, mainClassLoader, jarCache, resources);
						if (url != null) {
							jarFiles.add(url);
						}
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
				}));
			} else {
				for (String lib : StringUtil.explode(libs, " ")) {
					final URL url = loadLibrary(lib, mainClassLoader, jarCache, resources);
					if (url != null) {
						jarFiles.add(url);
					}
				}
			}
		}
	}

	private static TsFeatures getTsFeature(final String prefixedName) {
		try {
			// An unknown name gives null and is not an error; callers choose what null means.
			return TsFeatures.valueOf(prefixedName);
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}

	private static class WorkerThread extends ForkJoinWorkerThread {

		WorkerThread(final ForkJoinPool pool) {
			super(pool);
			setName("FactoryRegistryWorker-" + THREAD_COUNTER.incrementAndGet());
		}

	}

	private static void runParallel(final Runnable runnable) {
		try {
			//noinspection resource
			final ForkJoinPool forkJoinPool = new ForkJoinPool(Runtime.getRuntime().availableProcessors(), WorkerThread::new, null, false);
			// The call blocks until every task is done, so the sets are complete when it returns.
			forkJoinPool.submit(runnable).get();
		} catch (final InterruptedException e) {
			// The interrupt flag is set again so callers further up can still see it.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("FactoryRegistry action interrupted - " + e, e);
		} catch (final ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

}
