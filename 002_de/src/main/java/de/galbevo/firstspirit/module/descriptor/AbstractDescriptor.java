package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.xml.DomWriter;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.server.module.ModuleException;
import de.galbevo.firstspirit.server.module.ModuleInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for descriptors read from module XML. All values are fixed at construction except _unknown,
 * and the display name doubles as the string form.
 */
public abstract class AbstractDescriptor implements Descriptor
{
	private static final long serialVersionUID = 2L;

	/**
	 * Names may hold only ASCII letters, digits, ';', space, ',', '_' and '-'. A dot is rejected,
	 * so "my.lib" fails validateName.
	 */
	private static final String NAME_ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789; ,_-";
	private static final String[] EMPTY_DEPENDENCIES = new String[0];
	/**
	 * These empty arrays are shared by every descriptor that lacks the element. Arrays are
	 * mutable, so callers must not write into what the getters return.
	 */
	static final ResourceDescriptor[] EMPTY_RESOURCES = new ResourceDescriptor[0];

	/**
	 * Not final because the public constructor changes it after delegating.
	 */
	private boolean _unknown;
	private final String _configuration;
	private final boolean _hidden;
	private final String _name;
	private final String _displayname;
	private final String _moduleName;
	private final String _version;
	private final String _componentClass;
	private final String _configurationClass;
	private final String _description;
	private final ResourceDescriptor[] _resources;
	private final String[] _dependencies;
	private final boolean _system;

	/**
	 * Creates a descriptor for a component that is not registered yet.
	 */
	public AbstractDescriptor(final String name, final String moduleName, final String version)
	{
		// setup basic information
		this(name, null, moduleName, null, version, null, null, EMPTY_RESOURCES, null, EMPTY_DEPENDENCIES, false);

		// Must run after this(...), because the delegated constructor sets _unknown to false.
		_unknown = true;
	}

	/**
	 * Creates a non-system descriptor.
	 */
	AbstractDescriptor(final String name,
					   final String displayname,
					   final String moduleName,
					   final String description,
					   final String version,
					   final String componentClass,
					   final String configurableClass,
					   final ResourceDescriptor[] resources,
					   final String configuration,
					   final String[] dependencies,
					   final boolean hidden)
	{
		this(name, displayname, moduleName, description, version, componentClass, configurableClass, resources, configuration, dependencies, hidden, false);
	}

	AbstractDescriptor(final String name,
					   final String displayname,
					   final String moduleName,
					   final String description,
					   final String version,
					   final String componentClass,
					   final String configurableClass,
					   final ResourceDescriptor[] resources,
					   final String configuration,
					   final String[] dependencies,
					   final boolean hidden,
					   final boolean system)
	{
		_name = name;
		_displayname = displayname;
		_moduleName = moduleName;
		_version = version;
		_description = description;
		_componentClass = componentClass;
		_configurationClass = configurableClass;
		_resources = resources;
		_configuration = configuration;
		_hidden = hidden;
		_unknown = false;
		_dependencies = dependencies;
		_system = system;
	}

	/**
	 * Returns <code>true</code> if this component is not registered yet.
	 **/
	public boolean isUnknown()
	{
		return _unknown;
	}

	/**
	 * Returns <code>true</code> if this component should be hidden.
	 */
	public boolean isHidden()
	{
		return _hidden;
	}

	/**
	 * Returns the name of the configuration class of this component.
	 */
	public String getConfigurationClass()
	{
		return _configurationClass;
	}

	/**
	 * Returns the name of the component class of this component.
	 */
	public String getComponentClass()
	{
		return _componentClass;
	}

	/**
	 * Returns a description of the component.
	 */
	@Override
	public String getDescription()
	{
		return _description;
	}

	/**
	 * Returns the technical unique name of this component.
	 */
	@Override
	public String getName()
	{
		return _name;
	}

	/**
	 * Returns the user-friendly display name of this component.
	 */
	@Override
	public String getDisplayName()
	{
		// Falls back to the technical name when no display name was given.
		return _displayname != null ? _displayname : _name;
	}

	/**
	 * Returns the name of the module providing this component.
	 */
	public String getModuleName()
	{
		return _moduleName;
	}

	/**
	 * Returns the custom version of this component.
	 */
	@Override
	public String getVersion()
	{
		return _version;
	}

	/**
	 * Returns a list of resources that are required by this component.
	 */
	public ResourceDescriptor[] getResources()
	{
		// Returns the internal array itself, so writing into it changes this descriptor.
		return _resources;
	}

	/**
	 * Returns the XML descriptor of the root configuration element
	 * or <code>null</code>, if there is no root configuration.
	 */
	@Override
	public String getConfiguration()
	{
		return _configuration;
	}


	/**
	 * Returns an array of dependency patterns as found in the module store.
	 */
	public String[] getDependencies()
	{
		// May be null: the editor and library descriptors pass null dependencies.
		return _dependencies;
	}

	/**
	 * Checks this component. Default behaviour is to call {@link #validateName()} and
	 * {@link ResourceDescriptor#validate(java.util.zip.ZipFile)}.
	 *
	 * @throws IOException if component is not valid.
	 */
	public void validate(final ZipFile file) throws IOException
	{
		// The name is checked before any resource, so a bad name is reported first.
		validateName();
		for (ResourceDescriptor resource : getResources())
		{
			resource.validate(file);
		}
	}

	/**
	 * Returns the names of class files used by this component that must be present.
	 */
	String[] getRequiredClasses()
	{
		// Entries may be null, since the configurable class is optional when parsing.
		return new String[]{getComponentClass(), getConfigurationClass()};
	}

	private void validateName() throws ModuleException
	{
		final String name = getName();
		// The empty check must come first; the character loop would fail on a null name.
		if (StringUtil.isEmpty(name))
		{
			throw new ModuleException("module/component name is null or empty (" + name + ")!");
		}
		for (int i = 0; i < name.length(); i++)
		{
			if (NAME_ALLOWED_CHARACTERS.indexOf(name.charAt(i)) < 0)
			{
				throw new ModuleException("module/component name '" + name + "' contains forbidden character: '" + name.charAt(i) + "' !");
			}
		}
	}


	protected static String getAttribute(final Element element, final String name, final String defValue)
	{
		// hasAttribute is needed because DOM getAttribute returns "" for an absent attribute, so
		// the default would never apply.
		return element.hasAttribute(name) ? element.getAttribute(name) : defValue;
	}

	/**
	 * Returns the value of the requested attribute.
	 *
	 * @param element  context element to search for.
	 * @param name		 name of the node element to get the value from.
	 * @param valueType class of the value to cast into.
	 * @param <I>			generic type of the response value.
	 * @return the value of the requested node as the specified type or default value if the context is invalid or the
	 *				 value find can't be cast into the specified type or the node was not found.
	 */
	protected static <I> I getNodeValue(final Element element, final String name, final Class<I> valueType,
			final I defaultValue)
	{
		// Looked up as not required, so a missing node yields the default instead of throwing.
		final String nodeValue = getNodeValue(element, name, false);
		if (nodeValue != null)
		{
			try
			{
				// Boolean.valueOf never throws: any text but "true" (any case) gives false, e.g.
				// "yes" becomes false.
				if (valueType == Boolean.class)
				{
					return valueType.cast(Boolean.valueOf(nodeValue));
				}
				else if (valueType == Integer.class)
				{
					return valueType.cast(Integer.valueOf(nodeValue));
				}
				else if (valueType == Double.class)
				{
					return valueType.cast(Double.valueOf(nodeValue));
				}
				else if (valueType == Float.class)
				{
					return valueType.cast(Float.valueOf(nodeValue));
				}
				else if (valueType == Byte.class)
				{
					return valueType.cast(Byte.valueOf(nodeValue));
				}
				// Any other type only succeeds for String; otherwise the ClassCastException is
				// caught and the default returned.
				return valueType.cast(nodeValue);
			}
			catch (Exception e)
			{
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the value of the requested node element.
	 *
	 * @param element  context element to search within.
	 * @param name		 name of the sub node element to get the value from.
	 * @param required ignore possible missing node (if set to true a
	 *                 value must be found).
	 * @return the value or <code>null</code> if not found.
	 */
	protected static String getNodeValue(final Element element, final String name, final boolean required)
	{
		// The feature flag picks between two behaviours. Both search all descendants, not just
		// direct children, and use the first match in document order.
		if (TsFeatures.TS_212901.isEnabled())
		{
			return _getNodeValue_TS_212901_enabled(element, name, required);
		}
		else
		{
			return _getNodeValue_TS_212901_disabled(element, name, required);
		}
	}


	/**
	 * Here an element that is present but empty returns null even when required; the enabled
	 * variant throws instead.
	 */
	private static String _getNodeValue_TS_212901_disabled(final Element element, final String name,
			final boolean required)
	{
		final NodeList nodeList = element.getElementsByTagName(name);
		final Node node = nodeList.item(0);
		if (node != null)
		{
			final Node firstChild = node.getFirstChild();
			return firstChild != null ? firstChild.getNodeValue().trim() : null;
		}
		else if (required)
		{
			throw new IllegalArgumentException(
					"required attribute '" + element.getTagName() + '.' + name + "' not found!");
		}
		return null;
	}

	/**
	 * Here an empty element counts as missing, so a required one throws.
	 */
	private static String _getNodeValue_TS_212901_enabled(final Element element, final String name,
			final boolean required)
	{
		final NodeList nodeList = element.getElementsByTagName(name);
		final Node node = nodeList.item(0);
		if (node != null)
		{
			final Node firstChild = node.getFirstChild();
			if (firstChild != null)
			{
				return firstChild.getNodeValue().trim();
			}
		}

		if (required)
		{
			throw new IllegalArgumentException(
					"required attribute '" + element.getTagName() + '.' + name + "' not found!");
		}
		else
		{
			return null;
		}
	}

	/**
	 * Unlike getNodeValue, this looks only at direct children, so a same-named element nested
	 * deeper is not picked up.
	 */
	static String getDirectChildNodeValue(final Element element, final String name, final boolean required)
	{
		if (TsFeatures.TS_212901.isEnabled())
		{
			return _getDirectChildNodeValue_TS_212901_enabled(element, name, required);
		}
		else
		{
			return _getDirectChildNodeValue_TS_212901_disabled(element, name, required);
		}
	}

	private static String _getDirectChildNodeValue_TS_212901_enabled(final Element element, final String name,
			final boolean required)
	{
		final NodeList childNodes = element.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++)
		{
			final Node childNode = childNodes.item(i);

			// With the flag on, empty matches are skipped and the first match with content wins.
			if (childNode.getNodeName().equals(name))
			{
				final Node child = childNode.getFirstChild();
				if (child != null)
				{
					return child.getNodeValue().trim();
				}
			}
		}

		if (required)
		{
			throw new IllegalArgumentException(
					"required attribute '" + element.getTagName() + '.' + name + "' not found!");
		}
		else
		{
			return null;
		}
	}

	private static String _getDirectChildNodeValue_TS_212901_disabled(final Element element, final String name,
			final boolean required)
	{
		final NodeList childNodes = element.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++)
		{
			final Node childNode = childNodes.item(i);

			// With the flag off, the first match is returned even if empty, and its value is not
			// trimmed.
			if (childNode.getNodeName().equals(name))
			{
				final Node child = childNode.getFirstChild();
				return child != null ? child.getNodeValue() : null;
			}
		}

		if (required)
		{
			throw new IllegalArgumentException(
					"required attribute '" + element.getTagName() + '.' + name + "' not found!");
		}
		else
		{
			return null;
		}
	}


	/**
	 * Returns the custom version of the specified element or default version (e.g. module version) if no custom
	 * version was found.
	 */
	protected static String getVersion(final Element element, final String defaultVersion, final boolean required)
	{
		final String versionElement = getDirectChildNodeValue(element, "version", required);
		// A version containing "@" is not used and the default applies instead, e.g. "1.0@x"
		// yields defaultVersion.
		return versionElement == null || versionElement.contains("@") ? defaultVersion : versionElement;
	}

	/**
	 * Returns the value of the 'scope' element or <code>null</code> if not found.
	 */
	protected static ComponentDescriptor.Scope getScope(final Element element)
	{
		return getScope(element, null);
	}

	/**
	 * Returns the value of the 'scope' element or the default value if not found.
	 */
	protected static ComponentDescriptor.Scope getScope(final Element element,
		final ComponentDescriptor.Scope defaultScope)
	{
		// The node is required only when no default is given, so getScope(element) throws if the
		// scope is missing.
		final String scopeString = getNodeValue(element, "scope", defaultScope == null);
		// Uppercased with the English locale so "project" maps to PROJECT under any default
		// locale. An unknown value makes valueOf throw IllegalArgumentException.
		return scopeString != null ? ComponentDescriptor.Scope.valueOf(scopeString.toUpperCase(Locale.ENGLISH)) : defaultScope;
	}


	/**
	 * Returns a list of dependencies.
	 */
	static String[] getDependencies(final Element element, final String depTag, final boolean required)
	{
		// Look for dependencies element...
		final NodeList nodes = element.getChildNodes();
		// Only the first direct child with the tag is used; later ones are ignored.
		Node depNode = null;
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (depTag.equals(nodes.item(i).getNodeName()))
			{
				depNode = nodes.item(i);
				break;
			}
		}

		// Read dependencies...
		if (depNode != null)
		{
			final List<String> depends = new ArrayList<>();

			final NodeList resources = depNode.getChildNodes();
			for (int i = 0; i < resources.getLength(); i++)
			{
				final Node resElement = resources.item(i);
				if ("depends".equals(resElement.getNodeName()))
				{
					final Node resource = resElement.getFirstChild();
					// Each <depends> text is taken as is, without trimming.
					depends.add(resource.getNodeValue());
				}
			}

			return depends.toArray(new String[0]);
		}
		else if (required)
		{
			throw new IllegalArgumentException('<' + element.getTagName() + ">: required <" + depTag + "> not found!");
		}

		return EMPTY_DEPENDENCIES;
	}

	/**
	 * Returns an array of resources associated to this XML descriptor.
	 */
	static ResourceDescriptor[] getResources(final String parentIdentifier, final Element element, final String resourcesTag,
		final boolean required, final ModuleInfo.Scope defaultScope)
	{
		// Look for resources element...
		final NodeList nodes = element.getChildNodes();
		Node resNode = null;
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (resourcesTag.equals(nodes.item(i).getNodeName()))
			{
				resNode = nodes.item(i);
				break;
			}
		}

		// Read resources...
		if (resNode != null)
		{
			final List<ResourceDescriptor> result = new ArrayList<>();

			final NodeList resources = resNode.getChildNodes();
			Node resElement;
			// Stops when item returns null, which is equivalent to a length bound. Non-element
			// children such as whitespace text are skipped.
			for (int i = 0; (resElement = resources.item(i)) != null; i++)
			{
				if (resElement instanceof Element)
				{
					result.add(ResourceDescriptor.create(parentIdentifier, (Element)resElement, defaultScope));
				}
			}

			return result.toArray(new ResourceDescriptor[0]);
		}
		else if (required)
		{
			throw new IllegalArgumentException('<' + element.getTagName() + ">: required <" + resourcesTag + "> not found!");
		}

		return EMPTY_RESOURCES;
	}

	/**
	 * Returns the XML of the configuration element of this XML descriptor or <code>null</code> if not found.
	 */
	static String getConfiguration(final Element element, final String configurationTag, final boolean required)
	{
		// Look for configuration element...
		final NodeList nodes = element.getChildNodes();
		Node resNode = null;
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (configurationTag.equals(nodes.item(i).getNodeName()))
			{
				resNode = nodes.item(i);
				break;
			}
		}

		// Read configuration...
		if (resNode != null)
		{
			// Serializes the whole configuration element, including its own tag.
			return DomWriter.getXml(resNode, false, false);
		}
		else if (required)
		{
			throw new IllegalArgumentException('<' + element.getTagName() + ">: required <" + configurationTag + "> not found!");
		}

		return null;
	}


	/**
	 * Compares 2 versions
	 */
	public static int compareVersion(final String ver1, final String ver2)
	{
		// Compare version
		if (ver1 == null && ver2 != null)
		{
			return -1;
		}
		else if (ver1 != null && ver2 == null)
		{
			return 1;
		}
		else if (ver1 == null && ver2 == null)
		{
			return 0;
		}
		else
		{
			// The comparator is fetched from the registry on every call.
			final VersionComparatorFactory factory = FactoryRegistry.getFactory(VersionComparatorFactory.class);
			final Comparator<String> comp = factory.createVersionComparator();

			// Line breaks are removed first, then "-DEV"/"_DEV" becomes "ALPHA", e.g. "1.2-DEV" is
			// compared as "1.2ALPHA".
			final String comp1 = migrateVersionToMavenSchema(removeLineSeparators(ver1));
			final String comp2 = migrateVersionToMavenSchema(removeLineSeparators(ver2));

			return comp.compare(comp1, comp2);
		}
	}

	private static String migrateVersionToMavenSchema(final String version)
	{
		return version.replaceAll("[-_]DEV", "ALPHA");
	}

	private static String removeLineSeparators(final String version)
	{
		// Removes "\n" and "\r\n"; a lone "\r" is kept.
		return version.replaceAll("\\r?\\n", "");
	}

	/**
	 * Returns <code>true</code> if this is a system component.
	 */
	public boolean isSystem()
	{
		return _system;
	}

	// --------------------------------------------------------------------------------------------------------------
	// Classes
	// --------------------------------------------------------------------------------------------------------------

	public static class ResourceDescriptor implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The resource path identifies a descriptor: equals and hashCode use only _resource.
		 */
		private final String _name;
		private final String _version;
		private final String _minVersion;
		private final String _maxVersion;
		private final String _resource;
		private final String _target;
		private final ModuleInfo.Scope _scope;
		private final ModuleInfo.Mode _mode;
		private final String _parentIdentifier;

		/**
		 * Constructor of a resource descriptor.
		 */
		public ResourceDescriptor(final String parentIdentifier,
				final String name,
				final String version,
				final String minVersion,
				final String maxVersion,
				final String resource,
				final String target,
				final ModuleInfo.Scope scope,
				final ModuleInfo.Mode mode)
		{
			_target = target;

			// The resource path is mandatory. A min or max version bound is allowed only together
			// with a version.
			if (resource == null)
			{
				throw new NullPointerException("<resource" + (name != null ? " name=\"" + name + '"' : "")
					+ "> of module '" + parentIdentifier + "' must not be empty!");
			}
			else if (version == null && (minVersion != null || maxVersion != null))
			{
				throw new NullPointerException("<resource" + (name != null ? " name=\"" + name + '"' : "")
					+ "> of module '" + parentIdentifier + "' missing attribute 'version'!");
			}

			_resource = resource;
			_maxVersion = maxVersion;
			_minVersion = minVersion;
			_version = version;
			_name = name;
			_scope = scope;
			_mode = mode;
			_parentIdentifier = parentIdentifier;
		}

		/**
		 * Parses a resource element and creates an instance
		 */
		public static ResourceDescriptor create(final String parentIdentifier, final Element resElement,
			final ModuleInfo.Scope defaultScope)
		{
			// Name is optional and null when the attribute is absent.
			final String name = getAttribute(resElement, "name");
			// The path is the element's first child node, taken untrimmed, so surrounding
			// whitespace stays in the path.
			final Node resource = resElement.getFirstChild();
			if (resource == null)
			{
				throw new NullPointerException("<resource" + (name != null ? " name=\"" + name + '"' : "")
					+ "> of module '" + parentIdentifier + "' must not be empty!");
			}
			return new ResourceDescriptor(parentIdentifier,
				name,
				getAttribute(resElement, "version"),
				getAttribute(resElement, "minVersion"),
				getAttribute(resElement, "maxVersion"),
				resource.getNodeValue(),
				getAttribute(resElement, "target"),
				parseScope(getAttribute(resElement, "scope"), defaultScope),
				parseMode(getAttribute(resElement, "mode"), ModuleInfo.Mode.LEGACY));
		}

		/**
		 * Local helper function to get atributes by name.
		 */
		protected static String getAttribute(final Element element, final String name)
		{
			return element.hasAttribute(name) ? element.getAttribute(name) : null;
		}

		static ModuleInfo.Scope parseScope(final String value, final ModuleInfo.Scope defaultValue)
		{
			// Matches case-insensitively; null gives the default and any other text throws.
			if (value == null)
			{
				return defaultValue;
			}
			else if (ModuleInfo.Scope.MODULE.name().equalsIgnoreCase(value))
			{
				return ModuleInfo.Scope.MODULE;
			}
			else if (ModuleInfo.Scope.SERVER.name().equalsIgnoreCase(value))
			{
				return ModuleInfo.Scope.SERVER;
			}
			else
			{
				throw new IllegalArgumentException("unknown scope '" + value + "', must be " + ModuleInfo.Scope.SERVER + " or " + ModuleInfo.Scope.MODULE);
			}
		}

		static ModuleInfo.Mode parseMode(final String value, final ModuleInfo.Mode defaultValue)
		{
			if (value == null)
			{
				return defaultValue;
			}
			else if (ModuleInfo.Mode.ISOLATED.name().equalsIgnoreCase(value))
			{
				return ModuleInfo.Mode.ISOLATED;
			}
			else if (ModuleInfo.Mode.LEGACY.name().equalsIgnoreCase(value))
			{
				return ModuleInfo.Mode.LEGACY;
			}
			else
			{
				throw new IllegalArgumentException("unknown mode '" + value + "', must be " + ModuleInfo.Mode.ISOLATED + " or " + ModuleInfo.Mode.LEGACY);
			}
		}

		public String getId()
		{
			// Prefers the optional name and falls back to the resource path.
			return _name != null ? _name : _resource;
		}

		/**
		 * Return the (optional) resource name.
		 */
		public String getName()
		{
			return _name;
		}

		/**
		 * Return the (optional) resource version.
		 */
		public String getVersion()
		{
			return _version;
		}

		/**
		 * Return the (optional) resource minimum version.
		 */
		public String getMinVersion()
		{
			return _minVersion;
		}

		/**
		 * Return the (optional) resource maximum version.
		 */
		public String getMaxVersion()
		{
			return _maxVersion;
		}

		/**
		 * Returns the (mandatory) resource location.
		 */
		public String getResource()
		{
			return _resource;
		}

		/**
		 * Returns the module identifier this resource belongs to.
		 */
		public String getParentIdentifier()
		{
			return _parentIdentifier;
		}

		/**
		 * Returns the (optional) resource extraction target.
		 */
		public String getTarget()
		{
			return _target;
		}

		/**
		 * Returns <code>true</code> if the resource must be accessible on server-level (this includes access from other modules).
		 */
		public boolean isGlobal()
		{
			return _scope == ModuleInfo.Scope.SERVER;
		}

		/**
		 * Returns the (optional) resource scope.
		 */
		public ModuleInfo.Scope getScope()
		{
			return _scope;
		}

		/**
		 * Returns the (optional) resource loading mode.
		 * If the resource should operate on module isolation. Otherwise the resource is using legacy mode.
		 */
		public ModuleInfo.Mode getMode()
		{
			return _mode;
		}

		/**
		 * Returns <code>true</code> if the resource is using legacy mode.
		 */
		public boolean isLegacy()
		{
			return _mode == ModuleInfo.Mode.LEGACY;
		}

		/**
		 * Returns <code>true</code> if the resource is a JAR-file (has a jar extension).
		 */
		public boolean isJar()
		{
			return _resource.endsWith(".jar");
		}

		/**
		 * Check resource.
		 *
		 * @throws java.io.IOException if the resource is not found.
		 */
		public void validate(final ZipFile file) throws IOException
		{
			final ZipEntry zipEntry = file.getEntry(getResource());
			// A missing entry, or a non-directory entry with size 0, counts as not found.
			// Directory entries are accepted.
			if (zipEntry == null || (!zipEntry.isDirectory() && zipEntry.getSize() == 0))
			{
				throw new FileNotFoundException(file.getName() + ": resource '" + getResource() + "' not found!");
			}
		}

		// --------------------------------------------------------------------------------------------------------------
		// Basic implementation
		// --------------------------------------------------------------------------------------------------------------

		@Override
		public int hashCode()
		{
			// Consistent with equals, which compares the path only. Entries with the same path but
			// a different name, version or scope are equal.
			return _resource.hashCode();
		}

		@Override
		public boolean equals(final Object obj)
		{
			return obj instanceof ResourceDescriptor && equals((ResourceDescriptor)obj);
		}

		private boolean equals(final ResourceDescriptor resource)
		{
			return _resource.equals(resource.getResource());
		}

		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("ResourceDescriptor{");
			sb.append("_name='").append(_name).append('\'');
			sb.append(", _resource='").append(_resource).append('\'');
			sb.append(", _scope='").append(_scope).append('\'');
			sb.append(", _mode='").append(_mode).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}

	// --------------------------------------------------------------------------------------------------------------
	// Basic implementation
	// --------------------------------------------------------------------------------------------------------------

	@Override
	public final String toString()
	{
		// Final so every descriptor prints as its display name.
		return getDisplayName();
	}
}
