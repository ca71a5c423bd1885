package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.firstspirit.server.module.ModuleInfo;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import org.w3c.dom.Element;

/**
 * Descriptor class for WebServer components.
 */
public class WebServerDescriptor extends AbstractDescriptor implements ComponentDescriptor
{
	/**
	 * WebServerDescriptor serial version UID.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Parameter order here is version before description, while the super call takes description
	 * before version. Callers must follow this constructor's order.
	 */
	private WebServerDescriptor(final String name, final String displayname, final String parent, final String version, final String description, final String componentClass, final String configurableClass, final AbstractDescriptor.ResourceDescriptor[] resources, final boolean hidden) {
		super(name, displayname, parent, description, version, componentClass, configurableClass, resources, null, null, hidden);
	}

	/**
	 * Creates a WebServer descriptor from given XML element.
	 *
	 * @param element the xml element
	 * @param parent  the parent module name of the component
	 * @param version the parents module version
	 * @return The initialized descriptor
	 */
	static WebServerDescriptor create(final Element element, final String parent, final String version) {
	
		final String name = getNodeValue(element, "name", true);
		final String displayName = getNodeValue(element, "displayname", false);
		final String description = getNodeValue(element, "description", false);
		final String componentClass = getNodeValue(element, "class", false);
		final String configurableClass = getNodeValue(element, "configurable", false);
		final String finalVersion = getVersion(element, version, false);
		final boolean hidden = getNodeValue(element, "hidden", Boolean.class, Boolean.FALSE);
		final String id = ModuleUtil.getComponentIdentifier(parent, name);
		final AbstractDescriptor.ResourceDescriptor[] desc = getResources(id, element, "resources", false, ModuleInfo.Scope.MODULE);
		return new WebServerDescriptor(name, displayName, parent, finalVersion, description, componentClass, configurableClass, desc, hidden);
	}

	@Override
	public ComponentDescriptor.Scope getScope() {
		// Server scope, whereas webapp components report WEB.
		return Scope.SERVER;
	}

	@Override
	public ComponentDescriptor.Type getType() {
		return Type.WEBSERVER;
	}
}
