package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.module.ClassScanner;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ResourceVersionInfo;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ModuleEventImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps the installed modules of the isolation module manager: their archives in the modules directory, their
 * resources extracted to the workspace, which resources they provide, trust and activation.
 */
class ModuleHandlerImpl implements ModuleHandler {

	private static final Class<?> LOGGER = ModuleHandlerImpl.class;

	/** server property holding the trusted modules, same format as the legacy module manager writes */
	private static final String TRUSTED_MODULES_PROPERTY = "codesourcePermissions";

	private final ServerManager _serverManager;
	private final EventManager _eventManager;
	/**
	 * The four maps are keyed by module name and kept in step: register puts into all of them, and
	 * uninstall removes from all of them. _dirResources is derived from _resourceContents.
	 */
	private final Map<String, ModuleInfo> _modules = new ConcurrentHashMap<>();
	private final Map<String, Map<AbstractDescriptor.ResourceDescriptor, URL>> _globalResources = new ConcurrentHashMap<>();
	private final Map<String, Map<AbstractDescriptor.ResourceDescriptor, URL>> _privateResources = new ConcurrentHashMap<>();
	private final Map<String, Map<AbstractDescriptor.ResourceDescriptor, Set<String>>> _resourceContents = new ConcurrentHashMap<>();
	private final ModuleDirResources _dirResources = new ModuleDirResources();
	private final Set<String> _trusted = ConcurrentHashMap.newKeySet();
	/**
	 * Starts at the current time and is advanced on every register and uninstall. Callers compare
	 * values to find out whether the provided resources changed.
	 */
	private final AtomicLong _resourcesStamp = new AtomicLong(System.currentTimeMillis());
	private Path _modulesDirectory;
	private Path _workspace;

	ModuleHandlerImpl(final ServerManager serverManager, final EventManager eventManager) {
		_serverManager = serverManager;
		_eventManager = eventManager;
	}

	@Override
	public synchronized Set<String> initialize(final Path baseDir, final Path modulesDirectory, final Path workspace) {
		_modulesDirectory = modulesDirectory;
		_workspace = workspace;
		loadTrusted();
		final Set<String> loaded = new LinkedHashSet<>();
		try {
			Files.createDirectories(modulesDirectory);
			Files.createDirectories(workspace);
			try (DirectoryStream<Path> fsmFiles = Files.newDirectoryStream(modulesDirectory, "*.fsm")) {
				for (final Path fsmFile : fsmFiles) {
					try {
						final ModuleInfo info = new ModuleInfo(fsmFile);
						register(info);
						loaded.add(info.getDescriptor().getName());
					} catch (final IOException | RuntimeException e) {
						Logging.logError("couldn't load module '" + fsmFile + "' - " + e, e, LOGGER);
					}
				}
			}
		} catch (final IOException e) {
			throw new ModuleException("couldn't read modules directory '" + modulesDirectory + "'", e);
		}
		updateActivation();
		return loaded;
	}

	@Override
	public synchronized void dispose() {
		for (final ModuleInfo info : _modules.values()) {
			info.close();
		}
		_modules.clear();
		_globalResources.clear();
		_privateResources.clear();
		_resourceContents.clear();
		_dirResources.clear();
	}

	@Override
	public boolean validModuleName(final String longName) {
		// any name but an empty one and that of the system module
		final ModuleInfo installed = longName != null ? _modules.get(longName) : null;
		return longName != null && !longName.trim().isEmpty() && (installed == null || !installed.isSystemModule());
	}

	@Override
	public synchronized ModuleDescriptor installModule(final Path filename, final String oldVersion) throws LicenseModuleException, ModuleException {
		try {
			final ModuleDescriptor descriptor = ModuleInfo.parseDescriptor(filename);
			final String moduleName = descriptor.getName();
			if (!ModuleLicenseUtil.hasValidLicense(descriptor)) {
				throw new LicenseModuleException(moduleName);
			}
			final Path target = _modulesDirectory.resolve(FilenameCleaner.makeCleanWithoutCaseChange(moduleName + '-' + descriptor.getVersion() + ".fsm"));
			Files.copy(filename, target, StandardCopyOption.REPLACE_EXISTING);
			// Read again from the copied file, so the returned descriptor is that of the installed
			// archive.
			final ModuleInfo info = new ModuleInfo(target);
			register(info);
			updateActivation();
			// A non-null oldVersion turns the install event into an update event.
			fireEvent(oldVersion != null ? ModuleEvent.Operation.MODULE_UPDATED : ModuleEvent.Operation.MODULE_INSTALLED, moduleName,
					descriptor.getVersion(), oldVersion);
			return info.getDescriptor();
		} catch (final IOException e) {
			throw new ModuleException("couldn't install module '" + filename + "' - " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized void installModule(final ModuleInfo info) {
		try {
			register(info);
		} catch (final IOException e) {
			throw new ModuleException("couldn't install module '" + info + "' - " + e.getMessage(), e);
		}
		updateActivation();
	}

	@Override
	public synchronized ModuleInfo uninstallModule(final String shortName, final UninstallReason reason) {
		final ModuleInfo info = _modules.remove(shortName);
		if (info == null) {
			return null;
		}
		_globalResources.remove(shortName);
		_privateResources.remove(shortName);
		_resourceContents.remove(shortName);
		// the entry index has no removal, so it is rebuilt from the remaining modules
		_dirResources.clear();
		for (final Map.Entry<String, Map<AbstractDescriptor.ResourceDescriptor, Set<String>>> module : _resourceContents.entrySet()) {
			for (final Map.Entry<AbstractDescriptor.ResourceDescriptor, Set<String>> resource : module.getValue().entrySet()) {
				_dirResources.addEntries(module.getKey(), resource.getKey(), resource.getKey().getScope(), resource.getKey().getMode(), resource.getValue());
			}
		}
		info.close();
		// Only REMOVE deletes the archive. For any other reason the file stays and is loaded again
		// by the next initialize. A failed delete is only logged.
		if (reason == UninstallReason.REMOVE && info.getFile() != null) {
			try {
				Files.deleteIfExists(info.getFile());
			} catch (final IOException e) {
				Logging.logWarning("couldn't delete module archive '" + info.getFile() + "' - " + e, e, LOGGER);
			}
		}
		// The stamp advances even though the module had resources only in the maps, so holders of
		// an old stamp see the change.
		_resourcesStamp.incrementAndGet();
		updateActivation();
		return info;
	}

	@Override
	public void deleteResourcesDirectory(final ModuleInfo moduleInfo) {
		final Path dir = getModuleWorkspace(moduleInfo.getDescriptor().getName());
		try {
			if (Files.exists(dir)) {
				try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
					// Reverse order of the walked paths puts every child before its parent
					// directory, so each directory is already empty when it is deleted. The stream
					// is closed to release directory handles.
					for (final Path path : paths.sorted(Collections.reverseOrder()).collect(Collectors.toList())) {
						Files.delete(path);
					}
				}
			}
		} catch (final IOException e) {
			Logging.logWarning("couldn't delete resources of module '" + moduleInfo + "' - " + e, e, LOGGER);
		}
	}

	@Override
	public Path getGlobalDir(final Path basePath, final String moduleName, final String componentName, final ModuleManager.DirType dirType) {
		// Gives basePath/<sub base of the dir type>/<component id>.
		return basePath.resolve(ModuleUtil.getSubBase(dirType)).resolve(WebAppUtil.getComponentId(moduleName, componentName));
	}

	@Override
	public boolean isModuleLoaded(final String moduleName) {
		return _modules.containsKey(moduleName);
	}

	@Override
	public boolean isModuleActive(final String moduleName) {
		final ModuleInfo info = _modules.get(moduleName);
		return info != null && info.isActive();
	}

	@Override
	public Set<String> getInstalledModuleNames() {
		// A copy, so callers can neither change nor observe later changes to the installed set.
		return new HashSet<>(_modules.keySet());
	}

	@Override
	public Set<String> getActiveModuleNames() {
		return _modules.values().stream().filter(ModuleInfo::isActive).map(info -> info.getDescriptor().getName()).collect(Collectors.toSet());
	}

	@Override
	public String getInstalledModuleVersion(final String moduleName) {
		final ModuleInfo info = _modules.get(moduleName);
		return info != null ? info.getDescriptor().getVersion() : null;
	}

	@Override
	public ModuleInfo getModuleInfo(final String moduleName) {
		// Unlike getDescriptor, an unknown name throws here instead of returning null.
		final ModuleInfo info = _modules.get(moduleName);
		if (info == null) {
			throw new ModuleException("unknown module: " + moduleName);
		}
		return info;
	}

	@Override
	public ModuleDescriptor getDescriptor(final String moduleName) {
		final ModuleInfo info = _modules.get(moduleName);
		return info != null ? info.getDescriptor() : null;
	}

	@Override
	public ComponentDescriptor findComponentByName(final String name) {
		for (final ModuleInfo info : _modules.values()) {
			final ComponentDescriptor component = info.getDescriptor().getComponentByName(name);
			if (component != null) {
				return component;
			}
		}
		return null;
	}

	@Override
	public Collection<ComponentDescriptor> getComponentsForClass(final Class<?> clazz, final ClassLoaderHandler handler) {
		final List<ComponentDescriptor> result = new ArrayList<>();
		for (final ComponentDescriptor component : getComponentsForClass(clazz.getName(), handler)) {
			result.add(component);
		}
		for (final ModuleInfo info : _modules.values()) {
			if (info.isActive()) {
				for (final ComponentDescriptor component : info.getDescriptor().getComponents()) {
					if (clazz.isAssignableFrom(component.getClass()) && !result.contains(component)) {
						result.add(component);
					}
				}
			}
		}
		return result;
	}

	@Override
	public Collection<ComponentDescriptor> getComponentsForClass(final String className, final ClassLoaderHandler handler) {
		final List<ComponentDescriptor> result = new ArrayList<>();
		for (final ModuleInfo info : _modules.values()) {
			if (!info.isActive()) {
				continue;
			}
			final String moduleName = info.getDescriptor().getModuleName();
			final ClassLoader classLoader = handler.getModuleClassLoader(moduleName);
			for (final ComponentDescriptor component : info.getDescriptor().getComponents()) {
				try {
					final String componentClass = component.getComponentClass();
					if (ClassScanner.implementsOrExtendsClass(classLoader, component.getClass().getName(), className)
							|| componentClass != null && ClassScanner.implementsOrExtendsClass(classLoader, componentClass, className)) {
						result.add(component);
					}
				} catch (final RuntimeException e) {
					Logging.logError("Checking descriptor '" + component.getName() + "' of module '" + moduleName + "' failed!", e, LOGGER);
				}
			}
		}
		return result;
	}

	@Override
	public long getResourcesStamp() {
		return _resourcesStamp.get();
	}

	@Override
	public Map<String, SortedSet<ResourceVersionInfo>> getAvailableGlobalResourceEntries(final ModuleInfo.Mode mode) {
		final Map<String, SortedSet<ResourceVersionInfo>> result = new HashMap<>();
		for (final String moduleName : _modules.keySet()) {
			_dirResources.putEntries(moduleName, result, ModuleInfo.Scope.SERVER, mode);
		}
		return result;
	}

	@Override
	public Map<AbstractDescriptor.ResourceDescriptor, Set<String>> getResourceContents() {
		// If two modules hold the same descriptor key, the one visited later wins, and the map
		// gives no visiting order.
		final Map<AbstractDescriptor.ResourceDescriptor, Set<String>> result = new HashMap<>();
		for (final Map<AbstractDescriptor.ResourceDescriptor, Set<String>> contents : _resourceContents.values()) {
			result.putAll(contents);
		}
		return result;
	}

	@Override
	public boolean isModuleLicensed(final String moduleName) {
		final ModuleInfo info = _modules.get(moduleName);
		return info != null && ModuleLicenseUtil.hasValidLicense(info.getDescriptor());
	}

	@Override
	public void setModuleTrusted(final String moduleName) {
		// Each change rewrites the whole property from the current set.
		_trusted.add(moduleName);
		saveTrusted();
	}

	@Override
	public void setModuleUntrusted(final String moduleName) {
		_trusted.remove(moduleName);
		saveTrusted();
	}

	@Override
	public boolean isModuleTrusted(final String moduleName) {
		return _trusted.contains(moduleName);
	}

	@Override
	public Set<String> getCoreModuleNames() {
		return new HashSet<>(CoreModuleUtil.getCoreModules().keySet());
	}

	@Override
	public ResourceFileInfo getModuleResourceFileInfo(final String moduleName, final String resourceName) {
		return getResourceFileInfo(_privateResources.get(moduleName), moduleName, resourceName);
	}

	@Override
	public Collection<ResourceFileInfo> getAllModuleResourceFileInfo(final String moduleName, final String resourceName) {
		return getResourceFileInfos(_privateResources.get(moduleName), moduleName, resourceName);
	}

	@Override
	public Map<AbstractDescriptor.ResourceDescriptor, URL> getGlobalResourcesForModule(final String moduleName) {
		final Map<AbstractDescriptor.ResourceDescriptor, URL> resources = _globalResources.get(moduleName);
		return resources != null ? Collections.unmodifiableMap(resources) : Collections.emptyMap();
	}

	@Override
	public Map<AbstractDescriptor.ResourceDescriptor, URL> getModulePrivateResourcesForModule(final String moduleName) {
		final Map<AbstractDescriptor.ResourceDescriptor, URL> resources = _privateResources.get(moduleName);
		return resources != null ? Collections.unmodifiableMap(resources) : Collections.emptyMap();
	}

	@Override
	public ResourceFileInfo getGlobalResourceFileInfo(final String resourceName) {
		// Returns the first match in the map's unspecified module order.
		for (final Map.Entry<String, Map<AbstractDescriptor.ResourceDescriptor, URL>> module : _globalResources.entrySet()) {
			final ResourceFileInfo info = getResourceFileInfo(module.getValue(), module.getKey(), resourceName);
			if (info != null) {
				return info;
			}
		}
		return null;
	}

	@Override
	public Collection<ResourceFileInfo> getAllGlobalResourceFileInfo(final String resourceName) {
		final List<ResourceFileInfo> result = new ArrayList<>();
		for (final Map.Entry<String, Map<AbstractDescriptor.ResourceDescriptor, URL>> module : _globalResources.entrySet()) {
			result.addAll(getResourceFileInfos(module.getValue(), module.getKey(), resourceName));
		}
		return result;
	}

	@Override
	public List<ResourceFileInfo> getGlobalJars() {
		final List<ResourceFileInfo> result = new ArrayList<>();
		for (final Map.Entry<String, Map<AbstractDescriptor.ResourceDescriptor, URL>> module : _globalResources.entrySet()) {
			for (final AbstractDescriptor.ResourceDescriptor resource : module.getValue().keySet()) {
				if (resource.isJar()) {
					result.add(toFileInfo(module.getKey(), resource));
				}
			}
		}
		return result;
	}

	@Override
	public String getInstalledVersion(final EnvironmentDescriptor environment) {
		final ModuleDescriptor descriptor = getDescriptor(environment.getModuleName());
		if (descriptor == null) {
			return null;
		}
		final ComponentDescriptor component = environment.getComponentName() != null ? descriptor.getComponentByName(environment.getComponentName()) : null;
		return component != null ? component.getVersion() : descriptor.getVersion();
	}

	// --- internals ---

	/** registers the module and extracts its resources to the workspace */
	private void register(final ModuleInfo info) throws IOException {
		final String moduleName = info.getDescriptor().getName();
		final Map<AbstractDescriptor.ResourceDescriptor, URL> global = new HashMap<>();
		final Map<AbstractDescriptor.ResourceDescriptor, URL> local = new HashMap<>();
		final Map<AbstractDescriptor.ResourceDescriptor, Set<String>> contents = new HashMap<>();
		if (info.getFile() != null) {
			final Path moduleDir = getModuleWorkspace(moduleName);
			try (ZipFile zip = new ZipFile(info.getFile().toFile(), ZipFile.OPEN_READ)) {
				for (final AbstractDescriptor.ResourceDescriptor resource : info.getResources()) {
					final Path target = extract(zip, resource.getResource(), moduleDir);
					if (target == null) {
						Logging.logWarning("resource '" + resource.getResource() + "' of module '" + moduleName + "' not found", LOGGER);
						continue;
					}
					(resource.getScope() == ModuleInfo.Scope.SERVER ? global : local).put(resource, toUrl(target));
					final Set<String> entries = resource.isJar() ? listJar(target) : Collections.singleton(resource.getResource());
					contents.put(resource, entries);
					_dirResources.addEntries(moduleName, resource, resource.getScope(), resource.getMode(), entries);
				}
			}
		}
		_modules.put(moduleName, info);
		_globalResources.put(moduleName, global);
		_privateResources.put(moduleName, local);
		_resourceContents.put(moduleName, contents);
		_resourcesStamp.incrementAndGet();
	}

	/** extracts the entry (a file or, if it names a folder, everything below it); returns the target or null */
	private static Path extract(final ZipFile zip, final String name, final Path targetDir) throws IOException {
		final String entryName = name.startsWith("/") ? name.substring(1) : name;
		final ZipEntry entry = zip.getEntry(entryName);
		if (entry != null && !entry.isDirectory()) {
			return copy(zip, entry, targetDir.resolve(entryName).normalize(), targetDir);
		}
		final String prefix = entryName.endsWith("/") ? entryName : entryName + '/';
		Path folder = null;
		for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
			final ZipEntry child = entries.nextElement();
			if (child.getName().startsWith(prefix) && !child.isDirectory()) {
				copy(zip, child, targetDir.resolve(child.getName()).normalize(), targetDir);
				folder = targetDir.resolve(prefix).normalize();
			}
		}
		return folder;
	}

	/**
	 * normalize() resolves "..", so an entry such as "lib/../../x.jar" ends up outside targetDir
	 * and is refused. That failure aborts registering the whole module.
	 */
	private static Path copy(final ZipFile zip, final ZipEntry entry, final Path target, final Path targetDir) throws IOException {
		// entries must not leave the module's folder
		if (!target.startsWith(targetDir.normalize())) {
			throw new IOException("illegal entry name: " + entry.getName());
		}
		// Nested entries need their directories created first.
		Files.createDirectories(target.getParent());
		try (InputStream in = zip.getInputStream(entry)) {
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
		return target;
	}

	/**
	 * An unreadable jar is logged and gives the entries read so far, possibly none, so registering
	 * goes on.
	 */
	private static Set<String> listJar(final Path jar) {
		final Set<String> entries = new HashSet<>();
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			for (final Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
				final ZipEntry entry = it.nextElement();
				if (!entry.isDirectory()) {
					entries.add(entry.getName());
				}
			}
		} catch (final IOException e) {
			Logging.logWarning("couldn't read jar '" + jar + "' - " + e, e, LOGGER);
		}
		return entries;
	}

	/**
	 * A path from the default file system always forms a valid file URL, so a failure here is
	 * unexpected and unchecked.
	 */
	private static URL toUrl(final Path path) {
		try {
			return path.toUri().toURL();
		} catch (final MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Cleaned the same way as archive names, with case kept, so the module name becomes one
	 * directory name.
	 */
	private Path getModuleWorkspace(final String moduleName) {
		return _workspace.resolve(FilenameCleaner.makeCleanWithoutCaseChange(moduleName));
	}

	private ResourceFileInfo toFileInfo(final String moduleName, final AbstractDescriptor.ResourceDescriptor resource) {
		final ModuleInfo info = _modules.get(moduleName);
		final URL url = (resource.getScope() == ModuleInfo.Scope.SERVER ? _globalResources : _privateResources).get(moduleName).get(resource);
		// The crc is -1 when the module isn't registered.
		final long crc = info != null ? info.getCrc(resource) : -1;
		try {
			return new ResourceFileInfo(java.nio.file.Paths.get(url.toURI()).toString(), crc, isModuleTrusted(moduleName));
		} catch (final java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private ResourceFileInfo getResourceFileInfo(final Map<AbstractDescriptor.ResourceDescriptor, URL> resources, final String moduleName, final String resourceName) {
		final Collection<ResourceFileInfo> infos = getResourceFileInfos(resources, moduleName, resourceName);
		return infos.isEmpty() ? null : infos.iterator().next();
	}

	private Collection<ResourceFileInfo> getResourceFileInfos(final Map<AbstractDescriptor.ResourceDescriptor, URL> resources, final String moduleName, final String resourceName) {
		final List<ResourceFileInfo> result = new ArrayList<>();
		if (resources != null) {
			for (final AbstractDescriptor.ResourceDescriptor resource : resources.keySet()) {
				// A null name matches every resource. Otherwise the name must occur in the
				// resource path or equal the descriptor name.
				if (resourceName == null || resource.getResource().contains(resourceName) || resourceName.equals(resource.getName())) {
					result.add(toFileInfo(moduleName, resource));
				}
			}
		}
		return result;
	}

	/** a module is active when it is licensed and every module it depends on is installed and active */
	private void updateActivation() {
		// Fixed point: all modules are reset, then passes repeat until one activates nothing. A
		// chain where A needs B and B needs C takes three activating passes plus one empty pass.
		// Modules in a cycle or needing a missing module stay inactive. System modules need no
		// license.
		boolean changed = true;
		for (final ModuleInfo info : _modules.values()) {
			info.setActive(false);
		}
		while (changed) {
			changed = false;
			for (final ModuleInfo info : _modules.values()) {
				if (!info.isActive() && (info.isSystemModule() || ModuleLicenseUtil.hasValidLicense(info.getDescriptor())) && dependenciesActive(info.getDescriptor())) {
					info.setActive(true);
					changed = true;
				}
			}
		}
	}

	/**
	 * A null dependency list means no dependencies.
	 */
	private boolean dependenciesActive(final ModuleDescriptor descriptor) {
		final String[] dependencies = descriptor.getDependencies();
		if (dependencies != null) {
			for (final String dependency : dependencies) {
				if (!isModuleActive(dependency)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entries are separated by ';', and anything from '(' on is dropped. For example "a (x);b"
	 * gives {a, b}. An empty property gives an empty set.
	 */
	private void loadTrusted() {
		_trusted.clear();
		final String value = _serverManager.getProperty(TRUSTED_MODULES_PROPERTY, "");
		for (final String entry : value.split(";")) {
			final int i = entry.indexOf('(');
			final String name = (i >= 0 ? entry.substring(0, i) : entry).trim();
			if (!name.isEmpty()) {
				_trusted.add(name);
			}
		}
	}

	/**
	 * Names are written sorted so the property text doesn't depend on set order. Each one gets the
	 * "(...)" part that loadTrusted strips again.
	 */
	private void saveTrusted() {
		final StringBuilder sb = new StringBuilder();
		for (final String name : new TreeSet<>(_trusted)) {
			sb.append(name).append(" (java.security.AllPermission[\"\"]);");
		}
		_serverManager.setProperty(TRUSTED_MODULES_PROPERTY, sb.toString());
	}

	private void fireEvent(final ModuleEvent.Operation operation, final String moduleName, final String version, final String oldVersion) {
		_eventManager.fireEvent(new ModuleEventImpl(operation, moduleName, version, oldVersion));
	}
}
