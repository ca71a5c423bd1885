package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.WebEnvironment;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class provides a data structure that contains the usages of all modules that are needed by
 * certain projects. Usages will be saved in a file called "usages.xml" inside the given modules directory.
 */
class ModuleUsageHolder {

	/**
	 * Contains all usages of modules by projects. This will be used to persistently track
	 * down which project needs which module.
	 */
	private final Set<ModuleDependency> _usages = new ConcurrentHashSet<>();

	/**
	 * The directory the usages file is to be stored in.
	 */
	private final Path _modulesDirectory;

	/**
	 * The file name of the usages file.
	 */
	private static final String USAGES_FILE_NAME = "usages.xml";

	/**
	 * Version 0 (not stored).
	 */
	private static final int USAGES_VERSION_UNKNOWN = 0;

	/**
	 * Version 2.
	 */
	private static final int USAGES_VERSION_WEBEDIT5 = 2;

	/**
	 * The current version of the usages.xml file.
	 */
	private static final int USAGES_VERSION = USAGES_VERSION_WEBEDIT5;

	/**
	 * The XML version string, beginning (do not change to keep existing usages files readable).
	 */
	private static final String USAGES_VERSION_PRE = ""
			+ "<!-- VERSION: ";

	/**
	 * The XML version string, final part.
	 */
	private static final String USAGES_VERSION_POST = " // DO NOT REMOVE!"
			+ " -->" + "\n";

	/**
	 * Used as the logging category for every message of this class.
	 */
	private static final Class<?> LOGGER = ModuleUsageHolder.class;

	ModuleUsageHolder(Path modulesDirectory) {
		_modulesDirectory = modulesDirectory;
	}

	void addModuleDependency(final ModuleDependency dependency) {
		// Removing first replaces an equal dependency already held, so the stored instance carries
		// the newest fields, e.g. a changed version.
		_usages.remove(dependency);
		_usages.add(dependency);
		
		// Every addition rewrites the whole usages file, even when the dependency was already
		// present.
		saveUsages();
	}
	
	void removeModuleDependency(final ModuleDependency dependency) {
		// The file is rewritten only if something was actually removed.
		if (_usages.remove(dependency)) {
			saveUsages();
		}
	}

	Collection<ModuleDependency> getModuleDependencies() {
		// Read-only view over the live concurrent set, so callers see later changes but cannot
		// modify it.
		return Collections.unmodifiableSet(_usages);
	}

	/**
	 * Loads the module usages from modules usages file and replaces the current state with them.
	 */
	@SuppressWarnings("unchecked")
	boolean loadUsages() {
		final Path usagesFile = _modulesDirectory.resolve(USAGES_FILE_NAME);
		
		try {				
			// A missing or unreadable file ends in the IOException branch and returns false,
			// leaving the current usages untouched.
			String usagesXml = FileUtilities.fileToString(usagesFile.toFile(), true);
			int usagesVersion = getUsagesVersion(usagesXml);
			
			boolean changed = false;
			
			// transform old usages to new format
			if (usagesVersion < USAGES_VERSION_WEBEDIT5) {
				// The order matters: WEBEDIT becomes GLOBAL first, then WEBEDIT5 takes the freed
				// name WEBEDIT; swapped, both old values would end up as GLOBAL.
				usagesXml = usagesXml.replaceAll("value=\"WEBEDIT\"", "value=\"GLOBAL\"");
				usagesXml = usagesXml.replaceAll("value=\"WEBEDIT5\"", "value=\"WEBEDIT\"");
				
				changed = true;
			}
			
			// Parsing happens before the current set is cleared, so a failed parse keeps the
			// previous usages.
			Collection<ModuleDependency> usages = (Set<ModuleDependency>) XmlSerializer.fromXml(new StringReader(usagesXml), getClass().getClassLoader());
			
			if (usages == null) {
				return false;
			} else {
				if (usagesVersion < USAGES_VERSION_WEBEDIT5) {
					// After the rename above, entries that were stored as WEBEDIT in old files now
					// carry GLOBAL and are dropped here.
					usages.removeIf(usage -> WebEnvironment.WebScope.GLOBAL == usage.getInfo());
				}
				
				_usages.clear();
				_usages.addAll(usages);
				
				if (changed) {
					// Upgraded content is written back at once in the current format with the
					// version header.
					saveUsages();
				}
				
				return true;
			}
		} catch (RuntimeException ex) { // NOSONAR
			// catch all classloading related exceptions here, since this will mitigate side effects
			// on module startup
			Logging.logError(ex.toString(), ex, LOGGER); // NOSONAR
			
			return false;
		} catch (IOException e) {
			Logging.logError("couldn't read usages file, backup not found: " + usagesFile, LOGGER);
			
			return false;
		}
	}
	
	private int getUsagesVersion(final String usagesXml) {
		if (usagesXml.contains(USAGES_VERSION_PRE)) {
			final int pos = usagesXml.indexOf(USAGES_VERSION_PRE);
			// Reads exactly two characters after the marker and trims them, so versions from 0 to
			// 99 are readable; e.g. "2 " gives 2. Fewer than two remaining characters throw
			// StringIndexOutOfBoundsException.
			final String versionString = usagesXml.substring(pos + USAGES_VERSION_PRE.length(), pos + USAGES_VERSION_PRE.length() + 2)
					.trim();

			try {
				return Integer.parseInt(versionString);
			} catch (final NumberFormatException e) {
				// A non-numeric value is treated as version 0, which triggers the old-format
				// conversion.
				return USAGES_VERSION_UNKNOWN;
			}
		}
		
		return USAGES_VERSION_UNKNOWN;
	}
	
	/**
	 * Saves all currently registered modules to the usages file.
	 */
	void saveUsages() {
		// Serialises a snapshot copy so concurrent changes to the set do not disturb
		// serialisation.
		final String usagesXml = XmlSerializer.toXml(new HashSet<>(_usages));
		
		// The version header is inserted right before the root element; if "<CLASSES>" is absent,
		// indexOf gives -1 and substring throws.
		final int rootElementPosition = usagesXml.indexOf("<CLASSES>");
		final String versionHeader = USAGES_VERSION_PRE + USAGES_VERSION + USAGES_VERSION_POST;
		
		final String resultXml = usagesXml.substring(0, rootElementPosition) + versionHeader
				+ usagesXml.substring(rootElementPosition);
		
		try {
			// Overwrites the file as UTF-8; a write failure is only logged, so memory and file can
			// drift apart.
			Files.write(_modulesDirectory.resolve(USAGES_FILE_NAME), Collections.singleton(resultXml), Charset.forName("UTF-8"));
		} catch (IOException e) {
			Logging.logError("Unable to save usages: " + e.toString(), e, LOGGER);
		}
	}

	/**
	 * Tells if a module is in use.
	 *
	 * @param moduleName 	the module that is checked for usages
	 * @return 				true if the module is in use, else false
	 */
	boolean isModuleInUse(final String moduleName) {
		for (final ModuleDependency dependency : _usages) {
			if (moduleName.equals(dependency.getModuleName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tells if a component is in use.
	 *
	 * @param moduleName 	the module that is checked for usages
	 * @param componentName	the component that is checked for usages
	 * @return 				true if the component is in use, else false
	 */
	boolean isComponentInUse(final String moduleName, final String componentName) {
		for (final ModuleDependency dependency : _usages) {
			if (moduleName.equals(dependency.getModuleName()) && componentName.equals(dependency.getComponentName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a sorted list that contains the ids of all projects, in which a given
	 * module is used.
	 *
	 * @param moduleName	the name of the module that will be checked for usages 
	 * @return				all projects referencing the given module
	 */
	List<Long> getProjectsUsingModule(final String moduleName) {
		// Duplicate project ids are kept when a project uses several components of the module.
		final List<Long> projectIds = new LinkedList<>();
		
		for (final ModuleDependency dependency : _usages) {
			if (moduleName.equals(dependency.getModuleName())) {
				projectIds.add(dependency.getProjectId());
			}
		}
		
		Collections.sort(projectIds);
		return projectIds;
	}
	
	/**
	 * Drops all module usages that belong to the given project id.
	 */
	void removeProjectUsages(long projectId) {
		boolean changed = false;
		
		// Removal goes through the iterator of the concurrent set while iterating it.
		for (final Iterator<ModuleDependency> iterator = _usages.iterator(); iterator.hasNext(); ) {
			if (iterator.next().getProjectId() == projectId) {
				iterator.remove();
				changed = true;
			}
		}
		
		if (changed) {
			saveUsages();
		}
	}
	
	/**
	 * Returns the version of the module we have in usage by this descriptor.
	 *
	 * @param descriptor
	 * 		an environment descriptor
	 * @return the version in use
	 */
	String versionInUse(final EnvironmentDescriptor descriptor) {
		for (ModuleDependency usage : _usages) {
			if (matches(descriptor, usage)) {
				// Matching usages without a version are skipped; the first match with a version
				// wins, and set order is unspecified.
				if (usage.getVersion() != null) {
					return usage.getVersion();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Checks if the given environment descriptor matches project, module and component with the given usage.
	 * Web app descriptors are checked too.
	 * 
	 * @param descriptor 	the environment descriptor to check
	 * @param usage			the usage to check
	 * @return				true if everything matches
	 */
	private static boolean matches(final EnvironmentDescriptor descriptor, final ModuleDependency usage) {
		// attributes that must always match
		if (descriptor.getProjectId() != usage.getProjectId()
				|| !usage.getModuleName().equals(descriptor.getModuleName())
				|| !usage.getComponentName().equals(descriptor.getComponentName())) {
			return false;
		}

		// Without a web app type, matching project, module and component is enough.
		WebAppType webAppType = descriptor.getWebAppType();
		
		// examine webAppType
		if (webAppType != null) {
			final Object info = usage.getInfo();
			
			// Global web apps are stored with their id as a String in info, other web apps with
			// their WebScope; a value of the other type counts as null.
			if (webAppType.isGlobal()) {
				return Objects.equal(
					webAppType.getId(),
					info instanceof String ? (String) info : null
				);
			} else {
				return Objects.equal(
					webAppType.getWebScope(),
					info instanceof WebEnvironment.WebScope ? (WebEnvironment.WebScope) info : null
				);
			}
		}

		return true;
	}
}
