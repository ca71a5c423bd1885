package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.server.module.ModuleInfo;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import org.w3c.dom.Element;

/**
 * This is a system service used to represent a {@link ServerService} component of a module.
 */
public class ServiceDescriptor extends AbstractDescriptor implements ComponentDescriptor {
    /**
     * Octal literal, value 2. This must stay stable for serialized instances.
     */
    private static final long serialVersionUID = 00002L;


    /**
     * Creates a new descriptor instance for a service of the module
     *  with the given {@code name}.
     *
     * @param name the name of the service.
     * @param moduleName the name of the enclosing module
     * @param version the version of the service
     */
    @HideJavaDoc
    public ServiceDescriptor(final String name,
                             final String moduleName,
                             final String version) {
        // Minimal form with only name, module name and version. No class or resources are set.
        super(name, moduleName, version);
    }

    /**
     * Creates a new instance of a {@link ServiceDescriptor}, this method does not perform any validations for given
     * parameters.
     *
     * @param name          the name of the descriptor
     * @param displayname   the displayname of the descriptor
     * @param moduleName    the module name of the descriptor
     * @param description   the description.
     * @param version       the version of the descriptor
     * @param serviceClass  the service class of the service to describe
     * @param configClass   the configurable class or <code>null</code>
     * @param resources     the list of resources used by this descriptor.
     * @param hidden        the visibility of the descriptor.
     */
    private ServiceDescriptor(final String name,
                              final String displayname,
                              final String moduleName,
                              final String description,
                              final String version,
                              final String serviceClass,
                              final String configClass,
                              final ResourceDescriptor[] resources,
                              final boolean hidden) {
        // No configuration or dependencies exist for services, and no system flag is set.
        super(name, displayname, moduleName, description,
                version, serviceClass, configClass,
                resources, null, null, hidden);
    }

    /**
     * Creates a new descriptor instance for the service described by the given xml element.
     *
     * @param serviceElement  the xml element describing the service
     * @param moduleName  the enclosing module
     * @param moduleVersion the version of the enclosing module
     *
     * @return a descriptor instance for the given xml element
     */
    static ServiceDescriptor create(final Element serviceElement,
                                    final String moduleName, final String moduleVersion) {
        // Name and class are mandatory. A service without a class is rejected at parse time.
        final String name = getNodeValue(serviceElement, "name", true);
        final String displayname = getNodeValue(serviceElement, "displayname", false);
        final String description = getNodeValue(serviceElement, "description", false);
        final String configurableClass = getNodeValue(serviceElement, "configurable", false);
        final String serviceClass = getNodeValue(serviceElement, "class", true);
        // The service version falls back to the passed module version when it has none of its own.
        final String componentVersion = getVersion(serviceElement, moduleVersion, false);
        final ResourceDescriptor[] resources = getResources(
                ModuleUtil.getComponentIdentifier(moduleName, name), serviceElement, "resources", false, ModuleInfo.Scope.SERVER);
        // Unboxed into a primitive, so a missing <hidden> element must yield a non-null default.
        final boolean hidden = getNodeValue(serviceElement, "hidden", Boolean.class, false);
        return new ServiceDescriptor(name,
                displayname,
                moduleName,
                description,
                componentVersion,
                serviceClass,
                configurableClass,
                resources,
                hidden);
    }

    @Override
    public Type getType() {
        return Type.SERVICE;
    }

    @Override
    public Scope getScope() {
        return Scope.SERVER;
    }
}
