/*
 * Builds a descriptor for an editor component from its XML element: create reads the child values,
 * fills in module-level defaults for the version and the resource scope, and passes everything to
 * the shared base constructor. Scope and type are fixed rather than read from the XML, and no
 * dependency list is read.
 */
package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.server.module.ModuleInfo;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import org.w3c.dom.Element;

/**
 * A descriptor for an editor component.
 */
public class EditorDescriptor extends AbstractDescriptor implements ComponentDescriptor
{

	private static final long serialVersionUID = 2L;

	/**
	 * Public constructor. Use only if you exactly know, what you are doing.
	 */
	@HideJavaDoc
	public EditorDescriptor(final String name,
							final String displayname,
							final String moduleName,
							final String description,
							final String version,
							final String editorClass,
							final String configurableClass,
							final ResourceDescriptor[] resources,
							final String configuration,
							final boolean hidden)
	{
		super(name, displayname, moduleName, description, version, editorClass, configurableClass, resources, configuration, null, hidden);
	}

	/**
	 * Parses an element and creates an instance of this descriptor.
	 */
	static EditorDescriptor create(final Element element, final String moduleName, final String moduleVersion)
	{
		// A missing name or class throws IllegalArgumentException, while the other lookups return
		// null. Each value is the trimmed text of the first descendant with that tag.
		final String name = getNodeValue(element, "name", true);
		final String displayname = getNodeValue(element, "displayname", false);
		final String description = getNodeValue(element, "description", false);
		final String configurableClass = getNodeValue(element, "configurable", false);
		final String editorClass = getNodeValue(element, "class", true);

		// Falls back to the module version when there is no direct version child or when its text
		// contains '@'.
		final String componentVersion = getVersion(element, moduleVersion, false);
		final ResourceDescriptor[] resources = getResources(ModuleUtil.getComponentIdentifier(moduleName, name), element, "resources", false, ModuleInfo.Scope.SERVER);
		final String configuration = getConfiguration(element, "configuration", false);

		// Any text other than 'true' in any case, such as 'yes', yields false. An absent element
		// yields the FALSE default, so the unboxing never sees null.
		final boolean hidden = getNodeValue(element, "hidden", Boolean.class, Boolean.FALSE);

		return new EditorDescriptor(name, displayname, moduleName, description,
			componentVersion, editorClass, configurableClass, resources, configuration, hidden);
	}

	@Override
	public Scope getScope()
	{
		// editors have always server scope
		return Scope.SERVER;
	}

	@Override
	public Type getType()
	{
		return Type.EDITOR;
	}
}
