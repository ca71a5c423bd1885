/*
 * Builds a descriptor for a library component from its XML element, and the private constructor
 * leaves create as the only way to get one. Unlike the editor variant, a resources child is
 * mandatory, the class is optional, and the scope is read from the XML instead of being fixed.
 */
package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.firstspirit.server.module.ModuleInfo;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import org.w3c.dom.Element;

/**
 * A descriptor for a library component.
 */
public class LibraryDescriptor extends AbstractDescriptor implements ComponentDescriptor
{

	private static final long serialVersionUID = 2L;

	/**
	 * Scope is read at parse time and is SERVER when the element gives none.
	 */
	private final Scope _scope;

	private LibraryDescriptor(final String name,
							  final String displayname,
							  final String moduleName,
							  final String description,
							  final String version,
							  final String libClass,
							  final String confClass,
							  final Scope scope,
							  final ResourceDescriptor[] resources,
							  final boolean hidden)
	{
		super(name, displayname, moduleName, description, version, libClass, confClass, resources, null, null, hidden);
		_scope = scope;
	}

	/** Parses an element and creates an instance of this descriptor. */
	static LibraryDescriptor create(final Element element, final String moduleName, final String version)
	{
		final String name = getNodeValue(element, "name", true);
		final String displayname = getNodeValue(element, "displayname", false);
		final String description = getNodeValue(element, "description", false);
		final String libClass = getNodeValue(element, "class", false);
		final String configurableClass = getNodeValue(element, "configurable", false);

		final String componentVersion = getVersion(element, version, false);
		// Throws IllegalArgumentException when the element has no direct resources child. The
		// resources themselves default to server scope.
		final ResourceDescriptor[] resources = getResources(ModuleUtil.getComponentIdentifier(moduleName, name), element, "resources", true, ModuleInfo.Scope.SERVER);

		final boolean hidden = getNodeValue(element, "hidden", Boolean.class, Boolean.FALSE);

		// The scope text is upper-cased before lookup, so 'project' gives PROJECT. Text that names
		// no constant makes valueOf throw IllegalArgumentException.
		return new LibraryDescriptor(name, displayname, moduleName, description,
			componentVersion, libClass, configurableClass, getScope(element, Scope.SERVER), resources, hidden);
	}

	@Override
	public Type getType()
	{
		return Type.LIBRARY;
	}

	@Override
	public Scope getScope()
	{
		return _scope;
	}
}
