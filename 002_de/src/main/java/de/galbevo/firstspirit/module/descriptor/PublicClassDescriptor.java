package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.firstspirit.server.module.ModuleInfo;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import org.w3c.dom.Element;

/**
 * A descriptor for a public component. It contains the configuration for it.
 */
public class PublicClassDescriptor extends AbstractDescriptor implements ComponentDescriptor {

    /**
     * Octal literal, value 2. This must stay stable for serialized instances.
     */
    private static final long serialVersionUID = 00002L;

    /**
     * Private constructor. Use the {@link #create(Element, String, String)} method to obtain a public class descriptor.
     * @param name            the unique name of the descriptor
     * @param displayName     the human-readable display name of the descriptor
     * @param moduleName      the name of the enclosing module
     *
     * @param description      the human readable description
     * @param version          the version of the public component
     *
     * @param publicClass      the name of the public class to instantiate
     * @param configClass      the name of the public component's configuration class (may be {@code null})
     * @param resources        the list of resources used by this public class (or {@code null})
     * @param configuration    the the configuration of the component (or {@code null})
     * @param hidden           the visibility of the public component
     *
     * @see #create(Element, String, String)
     */
    private PublicClassDescriptor(final String name,
                                  final String displayName,
                                  final String moduleName,
                                  final String description,
                                  final String version,
                                  final String publicClass,
                                  final String configClass,
                                  final ResourceDescriptor[] resources,
                                  final String configuration,
                                  final boolean hidden) {
        // There are no dependencies for public components, and this constructor sets no system
        // flag.
        super(name, displayName, moduleName, description,
            version, publicClass, configClass,
            resources, configuration, null, hidden);
    }

    /**
     * Creates a new descriptor instance based on the given {@code element}.
     * The necessary resources will be determined during the creation of this instance.
     *
     * @param element  the XML element describing the public class from a module descriptor
     * @param moduleName the name of the enclosing module
     * @param version    the version of the enclosing module. The public component's version will be
     *                   set to this value, unless it overrides it in its own definition.
     *
     * @return a descriptor instance for the public class described by the given {@code element}
     */
    static PublicClassDescriptor create(final Element element,
                                        final String moduleName,
                                        final String version) {
        // Only the name is mandatory. Unlike services, a public component may omit its class.
        final String name = getNodeValue(element, "name", true);
        final String displayname = getNodeValue(element, "displayname", false);
        final String description = getNodeValue(element, "description", false);
        final String publicClass = getNodeValue(element, "class", false);
        final String configurableClass = getNodeValue(element, "configurable", false);
        // The component version falls back to the passed module version when it has none of its
        // own.
        final String componentVersion = getVersion(element, version, false);
        // Public components are the only components here that read a <configuration> block.
        final String configuration = getConfiguration(element, "configuration", false);
        // Unboxed into a primitive, so a missing <hidden> element must yield a non-null default.
        final boolean hidden = getNodeValue(element, "hidden", Boolean.class, false);
        final ResourceDescriptor[] resources = getResources(
            ModuleUtil.getComponentIdentifier(moduleName, name), element, "resources", false, ModuleInfo.Scope.SERVER);
        return new PublicClassDescriptor(name,
            displayname,
            moduleName,
            description,
            componentVersion,
            publicClass,
            configurableClass,
            resources,
            configuration,
            hidden);
    }

    @Override
    public Type getType() {
        return Type.PUBLIC;
    }

    @Override
    public Scope getScope() {
        return Scope.SERVER;
    }
}
