/*
 * Keeps an in-memory index of module resources in eight maps, one pair for each combination of
 * scope (SERVER or MODULE) and mode (LEGACY or ISOLATED). One map of each pair stores a
 * ResourceFileInfo per module name. The other maps each resource entry name to the sorted set of
 * ResourceVersionInfo records (module plus descriptor) that provide it. Every package-level method
 * first picks the map for its scope and mode through getInfos or getEntries, then reads it or
 * passes it to a static helper. clear empties all eight maps at once.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.ResourceVersionInfo;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

class ModuleDirResources {

	// resource infos per module, separated by scope and mode
	private final Map<String, ResourceFileInfo> _localLegacyModuleResourceInfos = new ConcurrentHashMap<>();
	private final Map<String, ResourceFileInfo> _globalLegacyModuleResourceInfos = new ConcurrentHashMap<>();
	private final Map<String, ResourceFileInfo> _localIsolatedModuleResourceInfos = new ConcurrentHashMap<>();
	private final Map<String, ResourceFileInfo> _globalIsolatedModuleResourceInfos = new ConcurrentHashMap<>();

	/**
	 * Keyed by resource entry name, not by module name; one entry can be listed by several
	 * modules, so a lookup by module has to scan every value set.
	 */
	private final Map<String, SortedSet<ResourceVersionInfo>> _localLegacyResourceEntries = new ConcurrentHashMap<>();
	private final Map<String, SortedSet<ResourceVersionInfo>> _globalLegacyResourceEntries = new ConcurrentHashMap<>();
	private final Map<String, SortedSet<ResourceVersionInfo>> _localIsolatedResourceEntries = new ConcurrentHashMap<>();
	private final Map<String, SortedSet<ResourceVersionInfo>> _globalIsolatedResourceEntries = new ConcurrentHashMap<>();

	void clear() {
		_localLegacyModuleResourceInfos.clear();
		_globalLegacyModuleResourceInfos.clear();
		_localIsolatedModuleResourceInfos.clear();
		_globalIsolatedModuleResourceInfos.clear();
		_localLegacyResourceEntries.clear();
		_globalLegacyResourceEntries.clear();
		_localIsolatedResourceEntries.clear();
		_globalIsolatedResourceEntries.clear();
	}

	void addInfo(final String moduleName, final ResourceFileInfo info, final ModuleInfo.Scope scope, final ModuleInfo.Mode mode) {
		// Map.put replaces any info already stored for this module under the same scope and mode;
		// a null module name or info makes the ConcurrentHashMap throw NullPointerException.
		getInfos(scope, mode).put(moduleName, info);
	}

	ResourceFileInfo getInfo(final String moduleName, final ModuleInfo.Scope scope, final ModuleInfo.Mode mode) {
		return getInfos(scope, mode).get(moduleName);
	}

	void addEntries(final String moduleName, final AbstractDescriptor.ResourceDescriptor descriptor,
					final ModuleInfo.Scope scope, final ModuleInfo.Mode mode, final Collection<String> entries) {
		final Map<String, SortedSet<ResourceVersionInfo>> resourceEntries = getEntries(scope, mode);
		for (final String resourceEntryName : entries) {
			// The set is created on first use of an entry name; adding a ResourceVersionInfo that
			// compares equal to one already present leaves the TreeSet unchanged.
			resourceEntries.computeIfAbsent(resourceEntryName, e -> new TreeSet<>()).add(new ResourceVersionInfo(moduleName, descriptor));
		}
	}

	Set<String> getEntries(final String moduleName, final ModuleInfo.Scope scope, final ModuleInfo.Mode mode) {
		// Returns a new set on each call, so changing it does not alter the index.
		return getEntries(moduleName, getEntries(scope, mode));
	}

	void putEntries(final String moduleName, final Map<String, SortedSet<ResourceVersionInfo>> moduleEntries, final ModuleInfo.Scope scope, final ModuleInfo.Mode mode) {
		putEntries(moduleName, moduleEntries, getEntries(scope, mode));
	}

	boolean containsEntry(final String moduleName, final String resourceEntryName, final ModuleInfo.Scope scope, final ModuleInfo.Mode mode) {
		return containsEntry(moduleName, resourceEntryName, getEntries(scope, mode));
	}

	Set<String> getModuleNames(final String resourceEntryName, final ModuleInfo.Scope scope, final ModuleInfo.Mode mode) {
		return getModules(resourceEntryName, getEntries(scope, mode));
	}

	/**
	 * SERVER selects the global maps and MODULE the local ones; a null scope or mode, or any other
	 * constant, ends in the IllegalArgumentException.
	 */
	private Map<String, ResourceFileInfo> getInfos(final ModuleInfo.Scope scope, final ModuleInfo.Mode mode) {
		if (scope == ModuleInfo.Scope.SERVER && mode == ModuleInfo.Mode.LEGACY) {
			return _globalLegacyModuleResourceInfos;
		} else if (scope == ModuleInfo.Scope.SERVER && mode == ModuleInfo.Mode.ISOLATED) {
			return _globalIsolatedModuleResourceInfos;
		} else if (scope == ModuleInfo.Scope.MODULE && mode == ModuleInfo.Mode.LEGACY) {
			return _localLegacyModuleResourceInfos;
		} else if (scope == ModuleInfo.Scope.MODULE && mode == ModuleInfo.Mode.ISOLATED) {
			return _localIsolatedModuleResourceInfos;
		} else {
			throw new IllegalArgumentException("Unknown combination of scope '" + scope + "' and mode '" + mode + '\'');
		}
	}

	private Map<String, SortedSet<ResourceVersionInfo>> getEntries(final ModuleInfo.Scope scope, final ModuleInfo.Mode mode) {
		if (scope == ModuleInfo.Scope.SERVER && mode == ModuleInfo.Mode.LEGACY) {
			return _globalLegacyResourceEntries;
		} else if (scope == ModuleInfo.Scope.SERVER && mode == ModuleInfo.Mode.ISOLATED) {
			return _globalIsolatedResourceEntries;
		} else if (scope == ModuleInfo.Scope.MODULE && mode == ModuleInfo.Mode.LEGACY) {
			return _localLegacyResourceEntries;
		} else if (scope == ModuleInfo.Scope.MODULE && mode == ModuleInfo.Mode.ISOLATED) {
			return _localIsolatedResourceEntries;
		} else {
			throw new IllegalArgumentException("Unknown combination of scope '" + scope + "' and mode '" + mode + '\'');
		}
	}

	/**
	 * Cost grows with all entries of the chosen scope and mode. Example: with "a.jar" offered by
	 * m1 and m2 and "b.jar" offered only by m2, m1 yields {"a.jar"} and m2 yields {"a.jar",
	 * "b.jar"}.
	 */
	private static Set<String> getEntries(final String moduleName, final Map<String, SortedSet<ResourceVersionInfo>> resourceEntries) {
		final Set<String> resources = new HashSet<>();
		for (final Map.Entry<String, SortedSet<ResourceVersionInfo>> entry : resourceEntries.entrySet()) {
			final SortedSet<ResourceVersionInfo> versions = entry.getValue();
			if (versions.stream().anyMatch(info -> moduleName.equals(info.getModuleName()))) {
				resources.add(entry.getKey());
			}
		}
		return resources;
	}

	/**
	 * Writes into the caller's moduleEntries map instead of returning a new one, merging with
	 * whatever it already holds; versions that belong to other modules under the same entry name
	 * are filtered out.
	 */
	private static void putEntries(final String moduleName, final Map<String, SortedSet<ResourceVersionInfo>> moduleEntries, final Map<String, SortedSet<ResourceVersionInfo>> resourceEntries) {
		for (final Map.Entry<String, SortedSet<ResourceVersionInfo>> entry : resourceEntries.entrySet()) {
			entry.getValue().stream().filter(info -> moduleName.equals(info.getModuleName()))
					.forEach(versionInfo -> moduleEntries.computeIfAbsent(entry.getKey(), e -> new TreeSet<>()).add(versionInfo));
		}
	}

	private static boolean containsEntry(final String moduleName, final String resourceEntryName, final Map<String, SortedSet<ResourceVersionInfo>> resourceEntries) {
		final SortedSet<ResourceVersionInfo> versions = resourceEntries.get(resourceEntryName);
		// An unknown entry name gives null from the map, so the method returns false instead of
		// throwing.
		return versions != null && versions.stream().anyMatch(info -> moduleName.equals(info.getModuleName()));
	}

	private static Set<String> getModules(final String resourceEntryName, final Map<String, SortedSet<ResourceVersionInfo>> resourceEntries) {
		final SortedSet<ResourceVersionInfo> versions = resourceEntries.get(resourceEntryName);
		if (versions != null) {
			return versions.stream()
					.map(ResourceVersionInfo::getModuleName)
					.collect(Collectors.toSet());
		}
		// Unknown entry names yield Collections.emptySet(), which cannot be modified, while known
		// names yield a set built by Collectors.toSet.
		return Collections.emptySet();
	}
}
