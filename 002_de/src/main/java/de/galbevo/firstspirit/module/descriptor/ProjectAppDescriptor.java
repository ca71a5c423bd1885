package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.server.module.ModuleInfo;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import org.w3c.dom.Element;

/**
 * This is a project application used to represent a {@link ProjectApp} component of a module.
 */
public class ProjectAppDescriptor extends AbstractDescriptor implements ComponentDescriptor {
    /**
     * Octal literal, value 2. This must stay stable for serialized instances.
     */
    private static final long serialVersionUID = 00002L;

    /**
     * Creates a new project app descriptor.
     *
     * @param name       the name of the project app
     * @param moduleName the name of the enclosing module
     * @param version    the version of the project app (may be {@code null})
     */
    @HideJavaDoc
    public ProjectAppDescriptor(final String name,
                                final String moduleName,
                                final String version) {
        // Minimal form with only name, module name and version. No class or resources are set.
        super(name, moduleName, version);
    }

    /**
     * Creates a new instance of a {@link ProjectAppDescriptor}, this method does not perform any validations for given
     * parameters.
     *
     * @param name           the name of the component descriptor
     * @param displayname    the displayname of the component descriptor
     * @param moduleName     the module name of the component descriptor
     * @param description    the description.
     * @param version        the version of the component descriptor
     * @param appClass       the class of the project app to describe.
     * @param configClass    the configuration class or <code>null</code>
     * @param resources      the list of resources used by this descriptor.
     * @param hidden         the visibility of the component.
     * @param system         whether the component is a system component
     */
    @HideJavaDoc
    private ProjectAppDescriptor(final String name,
                                 final String displayname,
                                 final String moduleName,
                                 final String description,
                                 final String version,
                                 final String appClass,
                                 final String configClass,
                                 final ResourceDescriptor[] resources,
                                 final boolean hidden, final boolean system) {
        // No configuration or dependencies exist for project apps. The system flag comes from the
        // caller, not from XML.
        super(name, displayname, moduleName, description,
            version, appClass, configClass,
            resources, null, null, hidden, system);
    }

    /**
     * Creates a new descriptor instance for the project app described by the given XML element.
     *
     * @param element  the XML element describing the project app
     * @return a descriptor instance for the given XML element
     * @param markComponentsAsSystem whether the project app is marked as a system component
     */
    @HideJavaDoc
    static ProjectAppDescriptor create(final Element element, final String moduleName, final String version,
                                       final boolean markComponentsAsSystem) {
        // Name and class are mandatory. The others may be absent.
        final String name = getNodeValue(element, "name", true);
        final String displayname = getNodeValue(element, "displayname", false);
        final String description = getNodeValue(element, "description", false);
        final String appClass = getNodeValue(element, "class", true);
        final String configClass = getNodeValue(element, "configurable", false);
        // The module version is used unless the element defines its own version. Absence is not an
        // error here.
        final String componentVersion = getVersion(element, version, false);
        // The resource identifier combines the module and component names, so equally named
        // components in different modules stay distinct.
        final ResourceDescriptor[] resources = getResources(
            ModuleUtil.getComponentIdentifier(moduleName, name), element, "resources", false, ModuleInfo.Scope.MODULE);
        // Unboxed into a primitive, so a missing <hidden> element must yield a non-null default.
        final boolean hidden = getNodeValue(element, "hidden", Boolean.class, false);
        return new ProjectAppDescriptor(name,
            displayname,
            moduleName,
            description,
            componentVersion,
            appClass,
            configClass,
            resources,
            hidden, markComponentsAsSystem);
    }

    @Override
    public Type getType() {
        return Type.PROJECTAPP;
    }

    @Override
    public Scope getScope() {
        // Project apps are installed per project, even though their resources are read with MODULE
        // scope.
        return Scope.PROJECT;
    }
}
