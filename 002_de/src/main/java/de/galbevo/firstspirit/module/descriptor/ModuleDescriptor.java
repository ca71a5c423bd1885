package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.VersionManager;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.server.module.ModuleInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Describes a first spirit module which is described by the <code>module-xml</code> element.
 */
public class ModuleDescriptor extends AbstractDescriptor implements Descriptor {
    /**
     * Written as an octal literal with leading zeros; the value is 2. Changing it breaks
     * deserialization of instances stored under the old value.
     */
    private static final long serialVersionUID = 00002L;

    private static final String MODULE_TAG = "module";
    /**
     * Used when module.xml has no version of its own. For major 5 and minor 2 this yields "5.2".
     */
    private static final String DEFAULT_VERSION =
        VersionManager.getMajorVersion() + "." + VersionManager.getMinorVersion();

    private final String _vendor;
    private final ComponentDescriptor[] _componentDescriptors;
    private final String _fileName;
    private ModuleLicenseDescriptor _license;

    /**
     * This provides construction of a descriptor which is base on the provided parameters.
     * <p><code>resourceDescriptors</code> can be <code>null</code>.
     *
     * @param name                 the name of the module.
     * @param displayName          the displayName of the module.
     * @param description          the description {@link java.lang.String} of the module.
     * @param version              the version {@link java.lang.String} of the module.
     * @param vendor               the vendor {@link java.lang.String}  of the module.
     * @param moduleClass          the complete qualified module class
     * @param resourceDescriptors  the {@link de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor}s
     * @param configuration        the the configuration of the module
     * @param componentDescriptos  the {@link de.galbevo.firstspirit.module.descriptor.ComponentDescriptor} of the module
     *                             or <code>null</code>
     * @param dependencies         the dependencies of the module
     * @param hidden               visibility of the module
     */
    @HideJavaDoc
    ModuleDescriptor(final String fileName,
                     final String name,
                     final String displayName,
                     final String description,
                     final String moduleClass,
                     final String version,
                     final String vendor,
                     boolean system, final ResourceDescriptor[] resourceDescriptors,
                     final String configuration,
                     final ComponentDescriptor[] componentDescriptos,
                     final String[] dependencies,
                     final boolean hidden) {
        // The module name is passed twice, as its own name and as the module name, so a module
        // descriptor is its own enclosing module. The config class is always null at module level.
        super(name,
            displayName,
            name,
            description,
            version,
            moduleClass,
            null,
            resourceDescriptors,
            configuration,
            dependencies,
            hidden, system);
        this._vendor = vendor;
        // Kept as given, without a copy; getComponents hands the same array to callers.
        this._componentDescriptors = componentDescriptos;
        this._fileName = fileName;
    }

    /**
     * Creates a new {@link ModuleDescriptor} object of the given xml stream and marks the new created
     * {@link ModuleDescriptor}.
     *
     * @param fileName              the file name of the module
     * @param xmlStream             the complete module.xml definition
     * @param defVersion            the default version of the module and its components
     * @param markComponentsAsSystem whether project app components are marked as system components
     *
     * @return a new module descriptor
     * @throws IOException the {@link IOException}
     */
    @HideJavaDoc
    public static ModuleDescriptor create(final String fileName, final InputStream xmlStream, final String defVersion,
                                          final boolean markComponentsAsSystem) throws IOException {
        // The whole stream is parsed here. Only the document element is passed on, and it must be
        // a <module> element.
        return create(fileName, XmlUtilities.nparse(xmlStream).getDocumentElement(), defVersion, markComponentsAsSystem);
    }

    /**
     * Creates a new instance of the {@link de.galbevo.firstspirit.module.descriptor.ModuleDescriptor} of this
     * obtained {@link java.io.InputStream}.
     *
     * @param fileName the file name of the module
     * @param xmlStream the input stream from module.xml
     * @return the {@link ModuleDescriptor} of the module.xml of the input stream.
     * @throws IOException the read errors of the module.xml
     */
    @HideJavaDoc
    public static ModuleDescriptor create(String fileName, InputStream xmlStream) throws IOException {
        // Uses DEFAULT_VERSION, so components without a version inherit the running server's
        // major.minor version.
        return create(fileName, XmlUtilities.nparse(xmlStream).getDocumentElement(), DEFAULT_VERSION);
    }

    /**
     * Creates a new instance of the {@link de.galbevo.firstspirit.module.descriptor.ModuleDescriptor} of this element.
     *
     * @param fileName the file name of the module
     * @param element the root element of the module
     * @return the {@link de.galbevo.firstspirit.module.descriptor.ModuleDescriptor} of this module
     */
    @HideJavaDoc
    public static ModuleDescriptor create(String fileName, Element element) {
        return create(fileName, element, DEFAULT_VERSION);
    }

    /**
     * Creates a new instance of the {@link de.galbevo.firstspirit.module.descriptor.ModuleDescriptor} of this element,
     * the used version is a default version when if no version is defined.
     *
     * @param element     the root element of the module
     * @param defVersion  the default version of the module and its components
     * @return  the {@link de.galbevo.firstspirit.module.descriptor.ModuleDescriptor} of this module
     */
    @HideJavaDoc
    public static ModuleDescriptor create(final String fileName, final Element element, final String defVersion) {
        // Project apps are never marked as system when going through this overload.
        return create(fileName, element, defVersion, false);
    }

    /**
     * Creates a new module descriptor.
     */
    @HideJavaDoc
    public static ModuleDescriptor create(final String fileName, final Element element, final String defVersion,
                                          final boolean markComponentsAsSystem) {
        // Any other root element is rejected before any child is read, so a wrong file fails fast
        // with the offending tag name.
        if (!MODULE_TAG.equals(element.getTagName())) {
            throw new IllegalArgumentException("root xml node: '" + element.getTagName() + "' is not '" + MODULE_TAG + "'!");
        }
        final String name = getDirectChildNodeValue(element, "name", true);
        final String displayname = getDirectChildNodeValue(element, "displayname", false);
        final String description = getDirectChildNodeValue(element, "description", false);
        // Boxed Boolean is passed as-is to a primitive constructor parameter. A null here would
        // throw on unboxing.
        final Boolean hidden = getNodeValue(element, "hidden", Boolean.class, false);
        final String version = getVersion(element, defVersion, true);
        final String vendor = getDirectChildNodeValue(element, "vendor", false);
        final String clazz = getDirectChildNodeValue(element, "class", false);
        final String configuration = getConfiguration(element, "configuration", false);
        // Unboxed straight into a primitive, so getNodeValue must return a non-null Boolean when
        // the element is absent.
        final boolean system = getNodeValue(element, "system", Boolean.class, false);
        final ModuleDescriptor descriptor = new ModuleDescriptor(fileName, name,
            displayname,
            description, clazz, version, vendor, system, getResources(name, element, "resources", false, ModuleInfo.Scope.MODULE),
            configuration,
            getComponents(element, version, markComponentsAsSystem),
            getDependencies(element, "dependencies", false),
            hidden);
        // the licenses file (csv) of the module's third party dependencies, optional
        final String licenses = getDirectChildNodeValue(element, "licenses", false);
        descriptor._license = licenses != null && !licenses.isEmpty() ? new ModuleLicenseDescriptor(licenses) : null;
        return descriptor;
    }

    /**
     * Returns the license descriptor of the module's dependencies, or null if the module names none.
     */
    @HideJavaDoc
    public ModuleLicenseDescriptor getLicense() {
        return _license;
    }

    /**
     * Indirection of the getModuleClass.
     *
     * @return  the module class of the module descriptor.
     */
    @HideJavaDoc
    public String getModuleClass() {
        return getComponentClass();
    }

    /**
     * Returns the components of the module descriptor created from this module xml.
     *
     * @return the components of this module xml
     */
    public ComponentDescriptor[] getComponents() {
        return _componentDescriptors;
    }

    /**
     * Returns the vendor definition of the module xml.
     *
     * @return  the vendor
     */
    public String getVendor() {
        return _vendor;
    }

    /**
     * Returns the file name of module
     *
     * @return the file name
     */
    @HideJavaDoc
    public String getFileName(){
        return _fileName;
    }


    /**
     * Returns the components of this module descriptor
     *
     * @param moduleElement the module
     * @param moduleVersion the version of the module, the default version of its components
     * @return the component descriptors of this module xml
     */
    private static ComponentDescriptor[] getComponents(final Element moduleElement, final String moduleVersion,
                                                       final boolean markComponentsAsSystem) {
        final List<ComponentDescriptor> componentDescriptors = new ArrayList<ComponentDescriptor>();
        // Only the first <components> element found anywhere below the module is used. Later ones
        // are ignored.
        final Node compNode = moduleElement.getElementsByTagName("components").item(0);
        if (compNode != null) {
            final NodeList compElements = compNode.getChildNodes();
            final String moduleName = getNodeValue(moduleElement, "name", true);
            Node nl;
            // Loops until item(i) returns null rather than using getLength(). Text and comment
            // nodes are skipped below.
            for (int i = 0; (nl = compElements.item(i)) != null; i++) {
                if (!(nl instanceof Element)) {
                    continue;
                }
                final Element elem = (Element) nl;
                final String name = elem.getTagName();
                if ("public".equals(name)) {
                    componentDescriptors.add(PublicClassDescriptor.create(elem, moduleName, moduleVersion));
                } else if ("legacy-editor".equals(elem.getTagName())) {
                    componentDescriptors.add(EditorDescriptor.create(elem, moduleName, moduleVersion));
                } else if ("service".equals(elem.getTagName())) {
                    componentDescriptors.add(ServiceDescriptor.create(elem, moduleName, moduleVersion));
                } else if ("library".equals(elem.getTagName())) {
                    componentDescriptors.add(LibraryDescriptor.create(elem, moduleName, moduleVersion));
                } else if ("project-app".equals(elem.getTagName())) {
                    componentDescriptors.add(ProjectAppDescriptor.create(elem, moduleName, moduleVersion, markComponentsAsSystem));
                } else if ("web-app".equals(elem.getTagName())) {
                    componentDescriptors.add(WebAppDescriptor.create(elem, moduleName, moduleVersion));
                } else if ("web-server".equals(elem.getTagName())) {
                    componentDescriptors.add(WebServerDescriptor.create(elem, moduleName, moduleVersion));
                } else if (!"link-editor".equals(elem.getTagName())) {
                    throw new IllegalArgumentException("invalid module xml, unknown component <" + elem.getTagName() + ">!"
                       + " - module:" + moduleName);
                }
            }
            // Component order follows document order.
            return componentDescriptors.toArray(new ComponentDescriptor[componentDescriptors.size()]);
        }
        // A module without <components> is invalid, even one that has only resources.
        throw new IllegalArgumentException("no <components> element found!");
    }

    /**
     * Returns the component of this module with the given name
     *
     * @param name  return the component descriptor with the given name
     * @return the component of this module with the given name
     */
    public ComponentDescriptor getComponentByName(final String name) {
        // The first match in document order wins. Throws NullPointerException if a component has a
        // null name.
        for (final ComponentDescriptor component : _componentDescriptors) {
            if (component.getName().equals(name)) {
                return component;
            }
        }
        return null;
    }

    /**
     * Returns the component of this module with the given name
     *
     * @param descriptorClass the class of the descriptor
     * @param name  return the component descriptor with the given name
     * @return the component of this module with the given name
     */
    @HideJavaDoc
    @SuppressWarnings("unchecked")
    public <D extends ComponentDescriptor> D getComponentByName(final Class<D> descriptorClass, final String name) {
        for (final ComponentDescriptor component : _componentDescriptors) {
            // Both name and type must match, so a same-named component of another type is skipped
            // rather than returned.
            if (component.getName().equals(name) && descriptorClass.isAssignableFrom(component.getClass())) {
                return (D) component;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @HideJavaDoc
    public void validate(final ZipFile file) throws IOException {
        // Module-level checks run first, then each component's own validate. Only after that is
        // class availability checked.
        super.validate(file);
        // validate components
        final Set<String> requiredFiles = new HashSet<String>();
        for (final ComponentDescriptor cd : getComponents()) {
            ((AbstractDescriptor) cd).validate(file);

            for (String className : ((AbstractDescriptor) cd).getRequiredClasses()) {
                if (className != null) {
                    // Turns a class name into a jar entry path, e.g. "a.b.C" becomes
                    // "a/b/C.class". Nested classes keep their "$".
                    requiredFiles.add(className.replace('.', '/') + ".class");
                }
            }
        }
        // get rid of the classes to check
        if (!requiredFiles.isEmpty()) {
            // Classes the server already provides do not need to be packed in the module.
            final GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
            final ClassLoader fallback = getClass().getClassLoader();

            // remove classes that are already available
            for (Iterator<String> it = requiredFiles.iterator(); it.hasNext();) {
                String req = it.next();
                // Iterator.remove is required, because removing from the set directly while
                // iterating would throw ConcurrentModificationException.
                if (classFactory.getResource(req, fallback) != null) it.remove();
            }

            // module resources
            for (final ResourceDescriptor resDescriptor : getResources()) {
                // Each module resource is opened as a jar. Every class entry it contains is
                // crossed off the required set.
                checkFiles(requiredFiles, file, resDescriptor.getResource());

                // maybe done?
                if (requiredFiles.isEmpty()) { break; }
            }
            // components resources
            for (final ComponentDescriptor compDescriptor : getComponents()) {
                // Searching stops as soon as every required class is found, to avoid opening
                // further jars.
                for (final ResourceDescriptor resDescriptor : compDescriptor.getResources()) {
                    checkFiles(requiredFiles, file, resDescriptor.getResource());

                    // maybe done?
                    if (requiredFiles.isEmpty()) { break; }
                }
                // maybe done?
                if (requiredFiles.isEmpty()) { break; }
            }
        }
        // Whatever is left was found neither on the server nor in any module or component jar.
        if (!requiredFiles.isEmpty()) {
            throw new FileNotFoundException("classes not found: " + requiredFiles);
        }
    }

    /**
     * Removes from the required list the defined classes within this resource in the module.
     *
     * @param toCheckFiles the set of classes to check within the module
     * @param file         the module file
     * @param resource     the resource to check
     * @throws IOException an error occurs
     */
    private void checkFiles(final Set<String> toCheckFiles, final ZipFile file, final String resource) throws IOException {
        // The resource path must name an entry in the zip. Every resource is read as a jar, even
        // non-jar files.
        final ZipEntry resEntry = file.getEntry(resource);
        InputStream zipEntryInputStream = null;
        JarInputStream jarInputStream = null;
        try {
            zipEntryInputStream = file.getInputStream(resEntry);
            jarInputStream = new JarInputStream(zipEntryInputStream);
            JarEntry jarEntry;
            while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                // Jar entry names use "/" and end in ".class", matching the form built in
                // validate.
                toCheckFiles.remove(jarEntry.getName());
            }
        } finally {
            // IMPLEMENTATION NOTE
            // jarInputStream.close() triggers "zipEntryInputStream.close()", which in turn triggers ZipFileInputStream.close().
            IoUtil.safeClose(jarInputStream);

            // Closing twice is intended: this also covers the case where creating the
            // JarInputStream failed and jarInputStream stayed null.
            IoUtil.safeClose(zipEntryInputStream);
        }
    }
}
