/*
 * Provides the client side of module management: init returns a ClientModuleManager that forwards
 * most calls through a dynamic proxy to the server's module manager and builds local class loaders
 * over jar files it downloads into a local cache directory. The loaders form a tree: a root
 * mutable wrapper holds a loader over the global jars, each module gets a mutable wrapper around a
 * module loader whose parent is the root's current delegate, and a unifying loader lists every
 * module loader followed by a remote system loader. A module event resets the descriptor cache and
 * swaps delegates inside the existing wrappers, so references handed out earlier stay usable. The
 * constructor's order matters: the proxy and jar directory must exist before global jars are
 * downloaded, and the unified loader is filled only once the remote system loader exists. Direct
 * callManager calls are rejected.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.JarFileCache;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.ClassScanner;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.PublicClassDescriptor;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ModuleEventFilter;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds no state of its own, so each init call yields an independent manager with its own caches,
 * jar directory choice and event listener.
 */
public class ModuleManagerProxy implements ManagerCallHandler
{
	/**
	 * The class object is passed as the logging category to every Logging call in this file.
	 */
	private static final Class<ModuleManagerProxy> LOGGER = ModuleManagerProxy.class;

	public ModuleManagerProxy ()
	{
		// Default constructor
	}

	/**
	 * Creates the client-side module manager.
	 *
	 * @see de.galbevo.firstspirit.io.ManagerCallHandler#init(de.galbevo.firstspirit.server.ManagerProvider, de.galbevo.firstspirit.io.ManagerCaller)
	 */
	@Override
	public ModuleManager init(final ManagerProvider managerProvider, final ManagerCaller managerCaller)
	{
		// Not cheap: the constructor queries the server for global jars, module names and trusted
		// modules, and may download jars.
		return new ClientModuleManager(managerProvider, managerCaller);
	}

	/**
	 * direct call to this handler are not allowed.
	 *
	 * @see de.galbevo.firstspirit.io.ManagerCallHandler#callManager(String, java.lang.reflect.Method, Object[], java.lang.ClassLoader, CallContext)
	 */
	@Override
	public Object callManager(final String managerName, final Method method, final Object[] args,
							  final ClassLoader classLoader, CallContext callContext)
	{
		// not allowed
		throw new UnsupportedOperationException();
	}

	/**
	 * Acts as module manager, jar file provider for its module loaders, listener for module events
	 * and closeable owner of every loader it creates.
	 */
	private static class ClientModuleManager implements JarFileProvider, EventListener<ModuleEvent>, ModuleManager, Closeable
	{
		// 3 month
		private static final long JAR_CACHE_TIMEOUT = TimeUnit.DAYS.toMillis(90);

		/**
		 * Module name to wrapper loader, held weakly, so getClassLoader may have to recreate an
		 * entry; onEvent and close walk its values.
		 */
		private final Cache<String, MutableClassLoader> _classloaders = Cache.Factory.create(CacheType.WEAK);
		/**
		 * The wrapper object never changes; onEvent only replaces its delegate, the loader over
		 * the global jars.
		 */
		private final MutableClassLoader _rootClassLoader;

		/**
		 * All classloaders that have to be contained need to be added in method {@link #initUnifiedClassLoader()}
		 * @see #initUnifiedClassLoader()
		 */
		private final UnifyingClassLoader _unifiedClassLoader = UnifyingClassLoader
				.createUnifyingClassLoader();

		/**
		 * Every method call on this proxy is dispatched by RemoteManagerCaller to the server's
		 * manager named "ModuleManager".
		 */
		private final ServerModuleManager _serverModuleManager;
		/**
		 * Maps a resource info to a local file URL using getUrlForResource as creator; duplicate
		 * creation is prevented, so concurrent requests for one info download the jar once.
		 */
		private final CachingFactory<ResourceFileInfo, URL> _jarFiles;
		/**
		 * Updated on every resolution in getUrlForResource and read by isTrusted.
		 */
		private final Set<URL> _trustedResources;
		private final File _jarDir;

		/**
		 * Always the last entry of the unified loader; resources it cannot find locally are
		 * fetched from the server.
		 */
		private final RemoteSystemClassLoader _singleClassLoader;

		/**
		 * Class name to descriptors; resetDescriptorCache swaps in a fresh map, so a reader
		 * holding the old map sees a consistent snapshot.
		 */
		private final AtomicReference<ConcurrentMap<String, Collection<ComponentDescriptor>>> _descriptorCache;
		/**
		 * Filled lazily by getCoreModuleNames and never reset in this class.
		 */
		private final AtomicReference<Set<String>> _coreModuleNames;

		@SuppressWarnings("unchecked")
		ClientModuleManager(ManagerProvider managerProvider, ManagerCaller managerCaller)
		{
			ExtendedClientHandler handler = new ExtendedClientHandler();
			handler.init(managerProvider, managerCaller);

			// The unified loader is set here while it is still empty; initUnifiedClassLoader fills
			// it at the end of the constructor.
			RemoteManagerCaller remoteManagerCaller = new RemoteManagerCaller(managerCaller, "ModuleManager", handler);
			remoteManagerCaller.setClassLoader(_unifiedClassLoader);
			GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);

			// The proxy's defining loader comes from the class factory applied to this class's
			// loader.
			_serverModuleManager = (ServerModuleManager) Proxy.newProxyInstance(
					classFactory.getClassLoader(getClass().getClassLoader()),
					new Class[] { ServerModuleManager.class }, remoteManagerCaller);

			_trustedResources = new ConcurrentHashSet<URL>();
			_jarFiles = CachingFactory.create(this::getUrlForResource,
							CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.WEAK);
			// Must run before createRootModuleClassLoader, which resolves global jars to files
			// inside this directory.
			_jarDir = initJarDir();
			ExtendedUrlClassLoader rootModuleClassLoader = createRootModuleClassLoader();

			// With feature TS_214142 enabled the root wrapper also receives this class's own
			// loader; otherwise only the global-jar loader.
			if (TsFeatures.TS_214142.isEnabled())
			{
				_rootClassLoader = MutableClassLoader.createMutableClassLoader(rootModuleClassLoader, ClientModuleManager.class.getClassLoader());
			}
			else
			{
				_rootClassLoader = MutableClassLoader.createMutableClassLoader(rootModuleClassLoader);
			}


			// Each resource requested through this loader is fetched from the server; when a dev
			// key is set, the request is first logged as an error with a stack trace.
			_singleClassLoader = RemoteSystemClassLoader.createRemoteSystemClassLoader(getParentClassLoader(), resourceName -> {
				if (SystemSettings.getDevKey() != null)
				{
						Logging.logError("requesting resource " + resourceName +
						 	" from remote fs-server.jar -> move to fs module ?!?", new Exception("requested from fs-server.jar - '" + resourceName + "'"), LOGGER);
				}

				return _serverModuleManager.getSystemResource(resourceName);
					}
			);

			// Needs _singleClassLoader assigned, since it is appended as the last entry.
			initUnifiedClassLoader();

			managerProvider.getManager(EventManager.class).addEventListener(new ModuleEventFilter(), this);


			// resetDescriptorCache below sets a map into this reference, so the reference must be
			// created first.
			_descriptorCache = new AtomicReference<ConcurrentMap<String, Collection<ComponentDescriptor>>>();
			_coreModuleNames = new AtomicReference<Set<String>>();

			resetDescriptorCache();
		}

		/**
		 * Applies the class factory to the thread's context loader, or, if that is null, to the
		 * loader of the anonymous action class; run privileged so the lookup works under a
		 * security manager.
		 */
		private ClassLoader getParentClassLoader(){


			return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
				@Override
				public ClassLoader run() {
					GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);

					ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader ();
					if(contextClassLoader != null){
						return classFactory.getClassLoader(contextClassLoader);
					}else{
						return classFactory.getClassLoader(getClass().getClassLoader());
					}
				}
			});
		}

		private void resetDescriptorCache()
		{
			// Clears ClassScanner's cache as well, so scans after a module change do not reuse old
			// results.
			ClassScanner.clearCache();
			_descriptorCache.set(new ConcurrentHashMap<String, Collection<ComponentDescriptor>>());
		}

		@Override
		public ClassLoader getUnifiedClassLoader()
		{
			return _unifiedClassLoader;
		}

		@Override
		public MutableClassLoader getClassLoader(final String moduleName)
		{
			return getClassLoader(moduleName, null);
		}

		/**
		 * A non-null trustedModules set answers trust locally, letting initUnifiedClassLoader
		 * avoid one server call per module; null means the server is asked. A null module name
		 * yields the root wrapper.
		 */
		private MutableClassLoader getClassLoader(final String moduleName, final Collection<String> trustedModules) {
			if (moduleName == null) {
				// client: return root classloader
				return _rootClassLoader;
			}

			MutableClassLoader classLoader = _classloaders.get(moduleName);
			if (classLoader == null) {

				// The parent is the root's current delegate rather than the wrapper, which is why
				// onEvent rebuilds each module loader when the root delegate changes.
				ExtendedUrlClassLoader parent = _rootClassLoader.getDelegate();
				ModuleClassesLoader moduleClassesLoader = ModuleClassesLoader
						.createModuleClassesLoader(parent, moduleName, this);
				// use the given trusted modules if present, otherwise ask the server
				final boolean moduleTrusted = trustedModules != null ? trustedModules.contains(moduleName)
						: isModuleTrusted(moduleName);
				moduleClassesLoader.setModuleIsTrusted(moduleTrusted);

				MutableClassLoader mutableClassLoader = MutableClassLoader.createMutableClassLoader(moduleClassesLoader);
				// setIfAbsent returns the stored value when another thread won; the losing wrapper
				// is closed and the winner returned, so each name maps to one loader.
				classLoader = _classloaders.setIfAbsent(moduleName, mutableClassLoader);
				if (classLoader != mutableClassLoader)
				{
					// another thread was quicker
					IoUtil.safeClose(mutableClassLoader);
				}
			}
			return classLoader;
		}

		@Override
		public Collection<ComponentDescriptor> getComponents(final Class<?> type)
		{
			// Read once so a concurrent reset cannot split the lookup and the put across two maps.
			final ConcurrentMap<String, Collection<ComponentDescriptor>> cache = _descriptorCache.get();
			final String className = type.getName();
			Collection<ComponentDescriptor> result = cache.get(className);
			if (result == null)
			{
				// not found in cache, ask the server
				result = _serverModuleManager.getComponents(className);
				// A null answer from the server is not stored and is returned as is, so the next
				// call asks the server again.
				if (result != null)
				{
					cache.put(className, result);
				}
			}
			return result;
		}

		@Override
		public <T> Class<? extends T> getPublicClass(final String name, final Class<T> intf)
		{
			// Accepts "module/uid", "/uid" for module "System", or a plain uid matching any
			// module; "x/y" gives module "x" and uid "y", while "abc/" or "/" returns null.
			int separatorPos = name.indexOf('/');
			if (separatorPos == name.length() - 1)
			{
				return null;
			}

			String module = null;
			String uidName = name;
			if (separatorPos != -1)
			{
				module = separatorPos == 0 ? "System" : name.substring(0, separatorPos);
				uidName = name.substring(separatorPos + 1);
			}

			GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);

			// The first PublicClassDescriptor matching by name or class name wins; a load failure
			// throws instead of trying later descriptors.
			for (final ComponentDescriptor descriptor : getComponents(intf))
			{
				if (module != null && !module.equals(descriptor.getModuleName()))
				{
					continue;
				}

				if (descriptor instanceof PublicClassDescriptor
						&& (uidName.equals(descriptor.getName()) || uidName.equals(descriptor.getComponentClass())))
				{
					try
					{
						MutableClassLoader classLoader = getClassLoader(descriptor.getModuleName());

						final String className = descriptor.getComponentClass();
						return classFactory.loadClass(className, classLoader).asSubclass(intf);
					}
					catch (final ClassNotFoundException ex)
					{
						throw new IllegalStateException(
								"loading of public type '" + uidName + "' failed, type " + intf.getName(), ex);
					}
				}
			}

			return null;
		}

		@Override
		public <T> Collection<Class<? extends T>> getPublicClasses(final Class<T> intf)
		{
			final List<Class<? extends T>> result = new ArrayList<Class<? extends T>>();
			GenericClassFactory classFactory = null;
			// With feature TS_211614 enabled classes are loaded through the class factory;
			// otherwise directly through the module's loader.
			if(TsFeatures.TS_211614.isEnabled()){
				classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
			}

			// Unlike getPublicClass, load failures and linkage errors are logged and skipped, so
			// the result holds only loadable classes in descriptor order.
			for (ComponentDescriptor descriptor : getComponents(intf))
			{
				if (descriptor instanceof PublicClassDescriptor)
				{
					MutableClassLoader classLoader = getClassLoader(descriptor.getModuleName());
					if (classLoader == null)
					{
						Logging.logWarning("Unable to find classloader for module '" + descriptor.getModuleName() + '\'', LOGGER);
						continue;
					}
					try
					{
						final String className = descriptor.getComponentClass();
						if (className == null)
						{
							continue;
						}
						if(classFactory != null){
							result.add(classFactory.loadClass(className, classLoader).asSubclass(intf));
						}else{
							result.add(classLoader.loadClass(className).asSubclass(intf));
						}
					}
					catch (final ClassNotFoundException | LinkageError ex)
					{
						Logging.logWarning("loading of public type '" + descriptor.getName() + "' failed, type " + intf.getName() +
								" - " + ex, LOGGER);
					}
				}
			}
			return result;
		}

		@Override
		public Set<String> getCoreModuleNames() {
			// null is the unset marker, so a null answer from the server leaves the field unset
			// and the next call asks again.
			Set<String> coreModuleNames = _coreModuleNames.get();
			if (coreModuleNames == null) {
				coreModuleNames = _serverModuleManager.getCoreModuleNames();
				_coreModuleNames.set(coreModuleNames);
			}
			return coreModuleNames;
		}

		@Override
		public boolean isCoreModule(String moduleName)
		{
			return getCoreModuleNames().contains(moduleName);
		}

		@Override
		public boolean checkModuleVersion(File moduleFsmFile) throws IOException {
			// The descriptor is read and validated locally before the server is asked; a non-file
			// throws IOException and a missing META-INF/module.xml throws FileNotFoundException.
			if (moduleFsmFile.isFile()){
				ZipFile zipFile = new ZipFile(moduleFsmFile);
				try {
					ZipEntry moduleXml = zipFile.getEntry("META-INF/module.xml");
					if (moduleXml == null) {
						throw new FileNotFoundException("module descriptor META-INF/module.xml is missing in " + moduleFsmFile);
					}
					InputStream inputStream = zipFile.getInputStream(moduleXml);
					try {
						ModuleDescriptor descriptor = ModuleDescriptor.create(moduleFsmFile.getName(), inputStream);
						descriptor.validate(zipFile);
						return _serverModuleManager.checkModuleVersion(descriptor);
					} finally {
						IoUtil.safeClose(inputStream);
					}
				} finally {
					// Close errors are swallowed so they cannot replace the result or the
					// exception from the try block.
					try{
						zipFile.close();
					} catch (Throwable t){
						// noop
					}
				}
			}else{
				throw new IOException("module file does not exist");
			}
		}

		/**
		 * This and the following overrides forward their arguments unchanged to the server proxy,
		 * each as one remote call.
		 */
		@Override
		public boolean isComponentInUse(String moduleName, String componentUid)
		{
			return _serverModuleManager.isComponentInUse(moduleName, componentUid);
		}

		@Override
		public boolean isModuleInUse(String name) {
			return _serverModuleManager.isModuleInUse(name);
		}

		@Override
		public FileSystem<?> getExportDir()
		{
			return _serverModuleManager.getExportDir();
		}

		@Override
		public Pair<String, String> install(InputStream in) throws IOException, ModuleException
		{
			return _serverModuleManager.install(in);
		}

		@Override
		public void uninstall(final String moduleName) throws ModuleException
		{
			_serverModuleManager.uninstall(moduleName);
		}

		@Override
		public ModuleDescriptor getModule(final String name)
		{
			return _serverModuleManager.getModule(name);
		}

		@Override
		public ModuleDescriptor getModule(String name, boolean allowInactive)
		{
			return _serverModuleManager.getModule(name, allowInactive);
		}

		@Override
		public boolean isModuleActive(String name) throws IllegalArgumentException {
			return _serverModuleManager.isModuleActive(name);
		}

		@Override
		public boolean isSystemModule(final String name)
		{
			return _serverModuleManager.isSystemModule(name);
		}

		@Override
		public Set<String> getModuleNames()
		{
			return _serverModuleManager.getModuleNames();
		}

		@Override
		public Map<ModuleDescriptor, Boolean> getTrustStateForActiveModules()
		{
			// Costs one call for the names plus one per module and two more per active module;
			// four modules with two active give 1 + 4 + 2×2 = 9 calls.
			final Map<ModuleDescriptor, Boolean> trustStates = new HashMap<>();
			for (final String moduleName : this.getModuleNames())
			{
				if (this.isModuleActive(moduleName))
				{
					trustStates.put(this.getModule(moduleName), this.isModuleTrusted(moduleName));
				}
			}
			return trustStates;
		}

		@Override
		public FileSystem<?> getFileSystem(EnvironmentDescriptor environmentDescription, DirType dirType)
		{
			return _serverModuleManager.getFileSystem(environmentDescription, dirType);
		}

		@Override
		public MutableClassLoader getServerClassLoader()
		{
			// The same root wrapper that getClassLoader(null) returns.
			return getClassLoader(null);
		}

		@Override
		public boolean isConfigurable(final String moduleName, final String componentUid, final boolean checkHasGui)
		{
			return ModuleManager.Util.isConfigurable(this, moduleName, componentUid, checkHasGui);
		}

		@Override
		public boolean isModuleLicensed(String moduleName)
		{
			return _serverModuleManager.isModuleLicensed(moduleName);
		}

		@Override
		public boolean isModuleTrusted(String module) {
			return _serverModuleManager.isModuleTrusted(module);
		}

		@Override
		public boolean setModuleTrusted(String name, boolean trust)
		{
			return _serverModuleManager.setModuleTrusted(name, trust);
		}

		@Override
		public String getInstalledVersion(EnvironmentDescriptor environmentDescriptor) {
			return _serverModuleManager.getInstalledVersion(environmentDescriptor);
		}

		@Override
		public List<Long> getModuleUsages(String moduleName)
		{
			return _serverModuleManager.getModuleUsages(moduleName);
		}

		@Override
		public Collection<ModuleDependency> getModuleDependencies()
		{
			return _serverModuleManager.getModuleDependencies();
		}

		@Override
		public Collection<ModuleDependency> getUsages(String moduleDependenciesFilter, String userDependenciesFilter)
		{
			return _serverModuleManager.getUsages(moduleDependenciesFilter, userDependenciesFilter);
		}

		@Override
		public void scanForDependencies(final long projectId)
		{
			_serverModuleManager.scanForDependencies(projectId);
		}

		@Override
		public URL findJarFile(final String resourcePath, final String moduleName)
		{
			// An IOError from the server is treated like an unknown resource and yields null;
			// otherwise the cached factory downloads the jar on first use.
			ResourceFileInfo info = null;
			try {
				info = _serverModuleManager.getResourceFileInfo(resourcePath, moduleName);
			} catch (IOError e) {
				// ignore
			}
			if (info == null)
			{
				return null;
			}
			return _jarFiles.get(info);
		}

		@Override
		public List<URL> findJarFiles(final String resourcePath, final String moduleName)
		{
			Collection<ResourceFileInfo> resourceFileInfos;
			// Each info is resolved in the server's order; an IOException during download reaches
			// the caller as a RuntimeException from getUrlForResource.
			resourceFileInfos = _serverModuleManager.getResourceFileInfos(resourcePath, moduleName);
			if (resourceFileInfos.isEmpty())
			{
				return Collections.emptyList();
			}

			final List<URL> result = new ArrayList<URL>(resourceFileInfos.size());
			for (final ResourceFileInfo info : resourceFileInfos)
			{
				result.add(_jarFiles.get(info));
			}

			return result;
		}


		@Override
		public boolean isTrusted(final URL url)
		{
			// Paths ending in LOCAL.LEGACY or GLOBAL.LEGACY (each dot matches any character), a
			// dash, lowercase hex and ".jar" count as trusted; other URLs only if their last
			// resolution was marked trusted.
			final String urlPath = url.getPath();
			return urlPath.matches(".*(.LOCAL.LEGACY|.GLOBAL.LEGACY)-[a-f0-9]+\\.jar$") ||
					_trustedResources.contains(url);
		}

		@Override
		public void close()
		{
			if (Logging.isDebugEnabled(LOGGER))
			{
				Logging.logDebug("Closing client module-manager...", LOGGER);
			}
			// Module wrappers are closed first, then the root and unified loaders.
			final Iterator<MutableClassLoader> classLoaderIterator = _classloaders.values();
			while (classLoaderIterator.hasNext())
			{
				IoUtil.safeClose(classLoaderIterator.next());
			}
			IoUtil.safeClose(_rootClassLoader, _unifiedClassLoader);
		}

		private File initJarDir()
		{
			File dir = null;
			// The system property wins; only without it is the client storage dir "jars" tried. If
			// the chosen dir cannot be created, the temp dir ".firstspirit/jars" is tried, then
			// IllegalStateException.
			String dirName = System.getProperty("firstspirit.client.moduleJarDir");
			if (dirName != null)
			{
				dir = new File(dirName);
			}
			else
			{
				try {
					dir = IoUtil.getClientStorageDir("jars").toFile();
				} catch (IOException e) {
					dir = null;
				}
			}

			if (dir != null && (dir.isDirectory() || dir.mkdirs()))
			{
				cleanUpJarDir(dir);
				return dir;
			}

			dir = new File(IoUtil.getTempDir(), ".firstspirit/jars");
			if (dir.isDirectory() || dir.mkdirs())
			{
				cleanUpJarDir(dir);
				return dir;
			}

			throw new IllegalStateException("cannot create jar directory");
		}

		private void cleanUpJarDir(final File jarDir)
		{
			// Only plain files older than the cutoff are deleted; a file last modified 91 days ago
			// goes, one from 89 days ago stays. listFiles may return null, which skips cleanup.
			final long timeout = System.currentTimeMillis() - JAR_CACHE_TIMEOUT;
			final File[] files = jarDir.listFiles();
			if (files != null)
			{
				for (File jarFile : files)
				{
					if (jarFile.isFile() && jarFile.lastModified() < timeout)
					{
						boolean deleted = jarFile.delete();
						Logging.logDebug("cached jar-file '" + jarFile.getName() + "' is too old, " + (deleted ? "deleted." : "deletion failed!"), LOGGER);
					}
				}
			}
		}

		private ExtendedUrlClassLoader createRootModuleClassLoader()
		{
			// Runs at startup and on every module event, downloading any missing global jars and
			// refreshing their trust entries.
			final List<ResourceFileInfo> globalResourceFileInfos = _serverModuleManager.getGlobalJars();

			final List<URL> globalJars = new ArrayList<URL>(globalResourceFileInfos.size());

			for (final ResourceFileInfo resourceFileInfo : globalResourceFileInfos)
			{
				final URL url = getUrlForResource(resourceFileInfo);
				globalJars.add(url);
			}

			// The null module name marks the root loader; onEvent's assertion relies on module
			// loaders always carrying a name.
			return ModuleClassesLoader.createModuleClassesLoader(getParentClassLoader(), null, this,
					globalJars.toArray(new URL[] {}));
		}

		/**
		 * Bypasses _jarFiles when called from createRootModuleClassLoader, so global jars are
		 * resolved anew on each call.
		 */
		private URL getUrlForResource(final ResourceFileInfo resourceFileInfo)
		{
			try
			{
				final File file = getFileForJarFileInfo(resourceFileInfo);
				if (!file.exists())
				{
					downloadJarFile(file, resourceFileInfo);
				}
				else
				{
					// refresh lastModified for file, then it will not be removed because of cache timeout
					if (!file.setLastModified(System.currentTimeMillis()))
					{
						Logging.logDebug("cannot set last modified of " + file, LOGGER);
					}
				}
				final URL url = file.toURI().toURL();

				// Trust is recomputed on every resolution, so a URL loses trust when the server
				// stops reporting it as trusted.
				if (resourceFileInfo.isResourceTrusted())
				{
					_trustedResources.add(url);
				}
				else
				{
					_trustedResources.remove(url);
				}

				return url;
			}
			catch (final IOException e)
			{
				// Wrapped unchecked because this method serves as the creator function of
				// _jarFiles.
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		private File getFileForJarFileInfo(final ResourceFileInfo info)
		{
			String path = info.getPath();
			// "lib/a/foo.jar" gives "foo.jar"; a path without a slash stays whole because
			// lastIndexOf returns -1 and +1 gives 0. The cache name is derived from this name and
			// the CRC.
			final String fileName = path.substring(path.lastIndexOf('/') + 1);

			return new File(_jarDir, JarFileCache.getCacheFileName(fileName, info.getCrc()));
		}

		private void downloadJarFile(final File target, final ResourceFileInfo info) throws IOException
		{
			final long start = System.nanoTime();
			Logging.logDebug("downloading file " + info.getPath(), LOGGER);

			final File dir = target.getParentFile();
			if (dir.isFile())
			{
				throw new IllegalStateException(
						"cannot create directory " + dir + ", a file with this name exist");
			}
			if (!dir.exists() && !dir.mkdirs())
			{
				throw new IllegalStateException("cannot create directory " + dir);
			}

			// The temp file is created in the target directory so the rename stays within one file
			// system; the finally deletes it whether or not the rename succeeded.
			final File tempFile = File.createTempFile("tmp", ".jar", dir);
			tempFile.deleteOnExit();

			try
			{
				final InputStream content = _serverModuleManager.getResourceFileContent(info);

				IoUtil.copyStream(content, new FileOutputStream(tempFile), true);
				// a failed rename is accepted if the target file exists meanwhile
				if (!tempFile.renameTo(target) && !target.isFile())
				{
					throw new IllegalStateException("cannot move temporary file " + tempFile + " to " + target);
				}

				if (Logging.isDebugEnabled(LOGGER))
				{
					Logging.logDebug("downloaded file " + info.getPath() + " in " +
							TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + " ms", LOGGER);
				}
			}
			finally
			{
				tempFile.delete();
			}
		}

		@Override
		public void onEvent(final ModuleEvent event)
		{
			if (Logging.isDebugEnabled(LOGGER))
			{
				Logging.logDebug("Refreshing client classloaders...", LOGGER);
			}
			// clear cached component descriptors
			resetDescriptorCache();

			ExtendedUrlClassLoader rootModuleClassLoader = createRootModuleClassLoader();
			// The same root delegate is set again with true at the end, after every module loader
			// has been rebuilt on it.
			_rootClassLoader.setDelegate(rootModuleClassLoader, false);

			final String updateModule = event.getModuleName();
			// Only deactivation of the named module drops its loader; every other event, including
			// another module's deactivation, rebuilds all remaining module loaders over the new
			// root.
			final boolean remove = event.getOperation() == ModuleEvent.Operation.MODULE_DEACTIVATING;
			Iterator<MutableClassLoader> it = _classloaders.values();
			while (it.hasNext()){
				MutableClassLoader classLoader = it.next();
				// The cast holds because getClassLoader always wraps a ModuleClassesLoader.
				String moduleName = ((ModuleClassesLoader)classLoader.getDelegate()).getModuleName();

				// only sub-classloader local module classes should be have a module-name set
				assert moduleName != null;

				if (remove && updateModule.equals(moduleName))
				{
					// remove classloader from weak map
					it.remove();
				}
				else
				{
					// For a module that stays active a new module loader on top of the new root
					// delegate replaces the wrapper's delegate; deactivated modules are dropped
					// from the map instead.
					ModuleClassesLoader moduleClassLoader = ModuleClassesLoader
							.createModuleClassesLoader(rootModuleClassLoader, moduleName, this);
					// Trust is asked from the server once per remaining module.
					moduleClassLoader.setModuleIsTrusted(isModuleTrusted(moduleName));
					classLoader.setDelegate(moduleClassLoader);
				}
			}
			_rootClassLoader.setDelegate(rootModuleClassLoader, true);

			// rebuild the unified classloader
			initUnifiedClassLoader();
		}

		private void initUnifiedClassLoader()
		{
			// Fetched once; getClassLoader uses it only when it has to create a loader, so
			// existing wrappers keep their trust flag.
			final Set<String> trustedModules = _serverModuleManager.getTrustedModules();

			List<ClassLoader> classLoaders = new ArrayList<ClassLoader>();

			// add all module classloaders to the list
			for(String moduleName : _serverModuleManager.getModuleNames()) {
				// Also creates wrappers for modules not yet in the weak map.
				classLoaders.add(getClassLoader(moduleName, trustedModules));
			}

			// the remote system class loader is always added last
			classLoaders.add(_singleClassLoader);


			// Replaces the whole list, so loaders dropped by onEvent disappear from the unified
			// loader.
			_unifiedClassLoader.setClassLoaders(classLoaders);
		}

	}
}
