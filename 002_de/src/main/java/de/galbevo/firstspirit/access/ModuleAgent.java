package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.util.Collection;

/**
 * Project scoped agent to access the current dependency layout of the project, especially existing
 * modules.
 */
public interface ModuleAgent {
	/**
	 * The anonymous subclass keeps the ModuleAgent type argument, so this key can look up the
	 * agent by its specialist type.
	 */
	SpecialistType<ModuleAgent> TYPE = new SpecialistType<ModuleAgent>() {
	};

	/**
	 * Return the classloader for the dependencies of the project, the module realtime script should be associated to.
	 *
	 * @return the classloader to find all dependend modules in.
	 */
	ClassLoader getClassLoader();

	/**
	 * Return the type of identifier for a given module and the name of a component as description.
	 *
	 * @param identifier the name to look up
	 * @param type the expected type
	 * @param <T> the expected type
	 * @return the found class as a subtype of the given type
	 */
	<T> Class<? extends T> getTypeForName(String identifier, Class<T> type);

	/**
	 * Return the set of components associated to a given type.
	 * @param type the class of the component for which the list applies e.g. <code>PageRef.class</code>
	 * @return a collection of component descriptions
	 */
	Collection<ComponentDescriptor> getComponents(Class<?> type);
}
