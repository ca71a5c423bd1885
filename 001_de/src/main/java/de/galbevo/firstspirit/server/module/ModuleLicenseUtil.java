package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Static license lookup; modules is empty as initialised, so isModuleLicensed returns false for
 * every name until that array is filled.
 */
public class ModuleLicenseUtil {

	/**
	 * Contains the list of licensed module names.
	 */
	private static String[] modules = {};

	/**
	 * Maps the classes of modules that must be licensed to work to their license module name.
	 * Every module that contains one of those classes must bring a valid license to work.
	 */
	private static final Map<String, String> LICENCED_MODULE_CLASSES;

	static {
		// Built in a mutable map and published only as an unmodifiable view, so the mapping cannot
		// change after class initialisation.
		Map<String, String> licenseModuleClasses = new HashMap<>();

		// personalisation
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.personalisation.admin.FirstPersonalisationModule", "personalisation");
		// Several classes map to the same license name, so a module needs the license if it names
		// any one of them.
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.personalisation.admin.FirstPersonalisationApplication", "personalisation");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.personalisation.admin.FirstPersonalisationConfiguration", "personalisation");

		// integration
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.integration.admin.FirstIntegrationModule", "integration");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.integration.admin.FirstIntegrationApplication", "integration");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.integration.admin.FirstIntegrationConfiguration", "integration");

		// portal
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.portal.PortalModule", "portal");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.portal.admin.PortalApp", "portal");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.portal.admin.PortalConfigurator", "portal");

		// search
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.search.admin.fs.SearchModule", "search");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.search.admin.fs.SearchApp", "search");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.search.admin.fs.SearchConfigurator", "search");

		// form_edit
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.formedit.admin.FormEditApp", "form_edit");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.formedit.admin.FormEditProjectConfigurator", "form_edit");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.formedit.admin.FormEditWebApp", "form_edit");
		licenseModuleClasses.put("de.galbevo.firstspirit.opt.formedit.admin.FormEditConfigurator", "form_edit");

		LICENCED_MODULE_CLASSES = Collections.unmodifiableMap(licenseModuleClasses);
	}

	/**
	 * Checks whether the module classes, configuration classes and component classes of the given
	 * module descriptor are covered by a valid license.
	 *
	 * @return <code>false</code> if one of the classes requires a license module that is not licensed
	 */
	static boolean hasValidLicense(ModuleDescriptor module) {
		// all classes of components and modules must be checked
		Collection<String> moduleClasses = new LinkedList<>();
		// Module and configuration classes may be null; such entries are skipped in the loop
		// below.
		moduleClasses.add(module.getModuleClass());
		moduleClasses.add(module.getConfigurationClass());

		// Component and configuration classes of every component are checked too, so a licensed
		// class hidden inside a component is still caught.
		for (ComponentDescriptor component : module.getComponents()) {
			moduleClasses.add(component.getComponentClass());
			moduleClasses.add(component.getConfigurationClass());
		}

		for (String clazz : moduleClasses) {
			if (clazz != null) {
				final String key = LICENCED_MODULE_CLASSES.get(clazz);
				// Classes not in the map need no license; the first class whose license is missing
				// ends the check with false.
				if(key != null && !isModuleLicensed(key)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Tests whether this specified firstspirit license module has a valid license.
	 */
	public static boolean isModuleLicensed(String moduleName) {
		// Exact, case-sensitive match against the licensed names; a null moduleName returns false.
		for (String module : modules) {
			if (module.equals(moduleName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the mapping of licensed module classes to license module names.
	 */
	static Map<String,String> getLicencedModuleClasses() {
		return LICENCED_MODULE_CLASSES;
	}

	/**
	 * Returns a sorted list of all license module names.
	 */
	public static SortedSet<String> getLicenseModuleNames() {
		// Collects the values into a TreeSet, so duplicates collapse and names come back sorted,
		// e.g. five entries, one per license.
		return new TreeSet<>(LICENCED_MODULE_CLASSES.values());
	}
}
