package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.server.module.ModuleInfo;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Descriptor class for webapp components.
 */
public class WebAppDescriptor extends AbstractDescriptor implements ComponentDescriptor
{
	/**
	 * WebAppDescriptor serial version UID.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * The scope determines in which context the webapp will be deployed/available :<ul>
	 * <li>{@link #PROJECT} (default) - Deploys webapp for a specific project.</li>
	 * <li>{@link #GLOBAL} - Deploys the webapp globally.</li></ul>
	 */
	public enum WebAppScope
	{
		GLOBAL, PROJECT
	}

	/**
	 * Never null once built by create: the web resource array is EMPTY_RESOURCES when no
	 * web-resources element exists, and the scope set always holds at least one scope.
	 */
	private final AbstractDescriptor.ResourceDescriptor[] _webResources;
	private final String _webXml;
	private final String _webDir;
	private final FilterDescriptor _webDirFilter;
	private final EnumSet<WebAppScope> _webAppScopes;
	
	private WebAppDescriptor(final String name, final String displayname, final String parent, final String description, final String version, final String webAppClass, final String configurableClass, final String webXml, final String webDir, final FilterDescriptor webDirFilter, final EnumSet<WebAppScope> webAppScopes, final AbstractDescriptor.ResourceDescriptor[] resources, final AbstractDescriptor.ResourceDescriptor[] webResources, final boolean hidden) {
		super(name, displayname, parent, description, version, webAppClass, configurableClass, resources, null, null, hidden);
		this._webResources = webResources;
		this._webXml = webXml;
		this._webDir = webDir;
		this._webDirFilter = webDirFilter;
		this._webAppScopes = webAppScopes;
	}

	/**
	 * Creates a webapp descriptor from given XML element.
	 *
	 * @param element the xml element
	 * @param parent  the parent module name of the component
	 * @param version the parents module version
	 * @return The initialized descriptor
	 */
	public static WebAppDescriptor create(final Element element, final String parent, final String version) {
		final String name = getNodeValue(element, "name", true);
		final String displayName = getNodeValue(element, "displayname", false);
		final String description = getNodeValue(element, "description", false);
		final String webAppClass = getNodeValue(element, "class", false);
		final String configurableClass = getNodeValue(element, "configurable", false);
		final String webXmlPath = getNodeValue(element, "web-xml", true);
		final String webDirPath = getNodeValue(element, "web-dir", false);
		// Optional, so getWebDirFilter returns null when the element is absent, and callers must
		// handle that.
		final FilterDescriptor webDirFilter = getFilterDescriptor(element, "web-dir-filter", false);
		// Scopes come from an attribute on the component element itself, not from a child element
		// like the other values.
		final EnumSet<WebAppScope> scopes = getWebAppScopes(element, "scopes");
		final String finalVersion = getVersion(element, version, false);
		// The same identifier is shared by the plain resources and the web resources of this
		// component.
		final String finalIdentifier = ModuleUtil.getComponentIdentifier(parent, name);
		final AbstractDescriptor.ResourceDescriptor[] desc = getResources(finalIdentifier, element, "resources", false, ModuleInfo.Scope.MODULE);
		final AbstractDescriptor.ResourceDescriptor[] webResDesc = getWebResources(finalIdentifier, element);
		final boolean hidden = getNodeValue(element, "hidden", Boolean.class, Boolean.FALSE);
		return new WebAppDescriptor(name, displayName, parent, description, finalVersion, webAppClass, configurableClass, webXmlPath, webDirPath, webDirFilter, scopes, desc, webResDesc, hidden);
	}

	/**
	 * Returns the webresources or an empty array if no webresources are defined.
	 * <p>Webresources:<br>
	 * <code>
	 * {@code <web-resources>
	 * 	<resource src="path/to/webresource-dir" name="target/web/path" />
	 * 	<resource src="path/to/webresource-file.jar" name="target/web/path/name.jar" />
	 * </web-resources>}
	 * </code>
	 *
	 * @return The webresources of the webapp
	 */
	public AbstractDescriptor.ResourceDescriptor[] getWebResources() {
		return this._webResources;
	}

	/**
	 * Returns the webapps web.xml path, or {@code null} if not set.
	 *
	 * @return The web.xml
	 */
	public String getWebXml() {
		return this._webXml;
	}

	/**
	 * Returns the webapps webdir, or {@code null} if not set.
	 *
	 * @return the webDir
	 */
	public String getWebDir() {
		return this._webDir;
	}

	/**
	 * Returns the webdirfilter of the webapp.
	 *
	 * @return the webdirfilter of the webapp
	 */
	public FilterDescriptor getWebDirFilter() {
		return this._webDirFilter;
	}

	/**
	 * Getter method, which returns the webAppScopes EnumSet object.
	 *
	 * @return webAppScopes object
	 */
	public EnumSet<WebAppScope> getWebAppScopes() {
		return this._webAppScopes;
	}

	@Override
	public ComponentDescriptor.Scope getScope() {
		return Scope.WEB;
	}

	@Override
	public ComponentDescriptor.Type getType() {
		return Type.WEBAPP;
	}

	/**
	 * Validates this descriptor. A descriptor is valid if it passes the base validation,
	 * references a non-empty web.xml resource in the associated module file and all
	 * web resources are valid.
	 *
	 * @param moduleFile the module file
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void validate(final ZipFile moduleFile) throws IOException {
		super.validate(moduleFile);
		final ZipEntry entry = moduleFile.getEntry(getWebXml());
		// A missing entry and an entry of size 0 both fail. ZipEntry.getSize() returns -1 when the
		// size is unknown, so such an entry passes.
		if ((entry == null) || (entry.getSize() == 0)) {
			throw new FileNotFoundException(moduleFile.getName() + ": web-xml '" + getWebXml() + "' not found!");
		}
		// Runs only after the web.xml check, and the first invalid web resource throws and stops
		// the loop.
		for (ResourceDescriptor webRes : this._webResources) {
			webRes.validate(moduleFile);
		}
	}

	/**
	 * Returns the filter descriptor with given name, or {@code null} if not set and not required.
	 *
	 * @param element    the webapp descriptor element
	 * @param nodeName   the node name of the filter descriptor to read
	 * @param isRequired is this tag required?
	 * @return The filter descriptor or {@code null}
	 * @throws IllegalArgumentException If the element is required but not found.
	 */
	@HideJavaDoc
	private static FilterDescriptor getFilterDescriptor(final Element element, final String nodeName, final boolean isRequired) {
		final NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node filter = list.item(i);
			// Only direct children are searched, and the first matching element wins. Later ones
			// with the same name are ignored.
			if (filter.getNodeType() == Node.ELEMENT_NODE && filter.getNodeName().equals(nodeName)) {
				return FilterDescriptor.create((Element) filter);
			}
		}
		if (isRequired) {
			throw new IllegalArgumentException("required element '" + nodeName + "' not found!");
		}
		return null;
	}

	/**
	 * Getter which returns actual scope or {@link WebAppScope#PROJECT} if attribute is not specified.
	 *
	 * @param element       Given parent document element from xml document
	 * @param attributeName Name of the needed attribute (as string)
	 * @return The given (fixed) scope or the default scope ({@link WebAppScope#PROJECT})
	 * @throws IllegalArgumentException If an unknown scope was specified.
	 */
	@HideJavaDoc
	private static EnumSet<WebAppScope> getWebAppScopes(final Element element, final String attributeName) {
		// "global, Project" yields {GLOBAL, PROJECT}. A value of only commas splits into no tokens
		// and falls back to PROJECT. An empty or blank token fails in valueOf and throws.
		if (element.hasAttribute(attributeName)) {
			final String attribute = element.getAttribute(attributeName);
			final EnumSet<WebAppScope> scopes = EnumSet.noneOf(WebAppScope.class);
			// comma separated list of scope names
			final String[] scopesSplit = attribute.split(",");
			for (String scopeString : scopesSplit) {
				final String trimmedScopeString = scopeString.trim();
				try {
					// Locale.ENGLISH keeps the case conversion independent of the JVM default
					// locale.
					final WebAppScope scope = WebAppScope.valueOf(trimmedScopeString.toUpperCase(Locale.ENGLISH));
					scopes.add(scope);
				} catch (IllegalArgumentException e) {
					final String allowed = StringUtil.toString(WebAppScope.values()).toLowerCase(Locale.ENGLISH);
					throw new IllegalArgumentException("Invalid scope specified in attribute '" + attributeName + "'. Found (" + trimmedScopeString + "), expected one of (" + allowed + ")!");
				}
			}

			if (!scopes.isEmpty()) return scopes;
		}
		// use project scope as default
		return EnumSet.of(WebAppScope.PROJECT);
	}

	private static AbstractDescriptor.ResourceDescriptor[] getWebResources(final String parentIdentifier, final Element element) {
		Node webres = null;
		final NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i);
			// Matches by node name without checking the node type. The first web-resources child
			// wins.
			if ("web-resources".equals(child.getNodeName())) {
				webres = list.item(i);
				break;
			}
		}
		if (webres != null) {
			final List<AbstractDescriptor.ResourceDescriptor> resources = new ArrayList<AbstractDescriptor.ResourceDescriptor>();
			final NodeList webResources = webres.getChildNodes();
			Node resourceNode;
			// NodeList.item returns null past the end, which ends the loop.
			for (int i = 0; (resourceNode = webResources.item(i)) != null; i++) {
				if (resourceNode instanceof Element) {
					final Element resolvedElement = (Element) resourceNode;
					// Removing these attributes changes the caller's DOM. Web resources are always
					// created with MODULE scope, whatever the XML says, and a second parse of the
					// same element no longer sees these attributes.
					resolvedElement.removeAttribute("scope");
					resolvedElement.removeAttribute("mode");
					resources.add(AbstractDescriptor.ResourceDescriptor.create(parentIdentifier, resolvedElement, ModuleInfo.Scope.MODULE));
				}
			}
			return resources.toArray(new AbstractDescriptor.ResourceDescriptor[0]);
		} else {
			return AbstractDescriptor.EMPTY_RESOURCES;
		}
	}

	/**
	 * Include and exclude values are plain path prefixes, not glob patterns.
	 */
	public static class FilterDescriptor implements Serializable
	{
		/**
		 * FilterDescriptor serial version UID.
		 */
		private static final long serialVersionUID = 0L;

		private final List<String> _includes;
		private final List<String> _excludes;

		@HideJavaDoc
		FilterDescriptor(final List<String> includes, final List<String> excludes) {
			this._includes = includes;
			this._excludes = excludes;
		}

		/**
		 * Creates a filter descriptor from a xml element.
		 *
		 * @param element The xml element
		 * @return The descriptor
		 */
		@HideJavaDoc
		private static FilterDescriptor create(final Element element) {
			final List<String> includes = new ArrayList<String>();
			final List<String> excludes = new ArrayList<String>();
			final NodeList list = element.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				final Node node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					final Node child = node.getFirstChild();
					// Only the first child node of each element is read and trimmed. Blank values
					// and elements named other than include or exclude are dropped.
					final String value = child != null ? child.getNodeValue().trim() : null;
					if (!StringUtil.isEmpty(value)) {
						if ("include".equals(node.getNodeName())) {
							includes.add(value);
						} else if ("exclude".equals(node.getNodeName())) {
							excludes.add(value);
						}
					}
				}
			}
			return new FilterDescriptor(includes, excludes);
		}

		/**
		 * Returns the includes specified via the filter element, or an empty list if no include pattern was specified.
		 *
		 * @return A unmodifiable list of include path prefixes
		 */
		public List<String> getIncludes() {
			// Unmodifiable view of the list built in create, not a copy.
			return Collections.unmodifiableList(this._includes);
		}

		/**
		 * Returns the excludes specified via the filter element, or an empty list if no exclude pattern was specified.
		 *
		 * @return A unmodifiable list of exclude path prefixes
		 */
		public List<String> getExcludes() {
			return Collections.unmodifiableList(this._excludes);
		}

		/**
		 * Creates a {@link FileFilter} for file access on the specified base directory.
		 *
		 * @param baseDir The webapp base directory
		 * @return Filter which match configured include / exclude patterns
		 */
		@HideJavaDoc
		public FileFilter createFileFilter(final File baseDir) {
			return new Filter(baseDir, getIncludes(), getExcludes());
		}
		
		private static class Filter implements FileFilter 
		{		
			private final File _baseDir;			
			private final List<String> _excludes;
			private final List<String> _includes;
			
			Filter(final File baseDir, final List<String> includes, final List<String> excludes) {
				this._baseDir = baseDir;
				this._includes = includes;
				this._excludes = excludes;
			}
			
			@Override
			public boolean accept(final File pathname) {
				// No patterns at all accepts every file.
				if (this._includes.isEmpty() && this._excludes.isEmpty()) {
					return true;
				}
				final String testString = getTestPath(pathname);

				// Excludes are checked first and win. With exclude "/WEB-INF/lib" and include
				// "/WEB-INF", the path "/WEB-INF/lib/a.jar" is rejected. Matching is a plain
				// string prefix, so exclude "/WEB" also rejects "/WEBAPP".
				for (String exclude : this._excludes) {
					// Exclude matches; return false
					if (testString.startsWith(exclude)) return false;
				}

				if (!this._includes.isEmpty()) {
					for (String include : this._includes) {
						// One include matches; return true
						if (testString.startsWith(include)) return true;
					}
					// Includes specified but none matches; return false
					return false;
				}
				return true;
			}

			/*
			 * Creates a path relative to the base directory like '/WEB-INF/classes'
			 */
			private String getTestPath(final File file) {
				String path = "";
				File tmp = file;
				// Base /srv/app and file /srv/app/WEB-INF/classes give "/WEB-INF/classes". The
				// base directory itself gives "". A file outside the base walks up to the root and
				// yields its full path. File.equals compares path names, not resolved files.
				while (tmp != null && !tmp.equals(Filter.this._baseDir)) {
					path = '/' + tmp.getName() + path;
					tmp = tmp.getParentFile();
				}

				return path;
			}
		}
	}
}
