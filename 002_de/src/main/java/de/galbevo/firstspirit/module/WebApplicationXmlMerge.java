/*
 * Merges the web.xml documents of several web applications, plus optional extra XML, into one
 * Servlet 3.0 web.xml string. Each module's conf-dir web.xml is read and its ${NAME} placeholders
 * are filled from the module's loaded configuration before it is parsed. All roots are then copied
 * into a new document and passed to the static rule tree in SPEC, a tree of WebAppElement
 * subclasses keyed by tag name. That tree decides, per tag, whether occurrences are kept,
 * deduplicated, required to agree, dropped or combined into one element. The merged children go
 * under a freshly built web-app root carrying namespace, version, display name and, when
 * pluggability features are disabled, metadata-complete and absolute-ordering settings.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class merges several items of meta information for web applications into
 * one <code>web.xml</code> file.<br>
 * The following information can be merged:
 * <ul>
 * 		<li>{@code <context-param>}</li>
 * 		<li>{@code <filter>}</li>
 * 		<li>{@code <filter-mapping>}</li>
 * 		<li>{@code <servlet>}</li>
 * 		<li>{@code <servlet-mapping>}</li>
 * 		<li>{@code <init-param>}</li>
 * 		<li>{@code <listener>}</li>
 * 		<li>{@code <welcome-file>}</li>
 * </ul><br>
 * The marker <code>${PROPERTY}</code> in a module's <code>web.xml</code>
 * will be substituted by the according parameter of the web application's configuration.<br>
 * In addition you can use the markers <code>$HOST</code> and
 * <code>$PORT</code> for replacing the host and socket port of the server
 * application.
 */
public class WebApplicationXmlMerge {
	/**
	 * Root of the rule tree: a merging rule, so the children of all input web-app roots are pooled
	 * under the first root, and each tag is handled by the rule registered for it. It must be
	 * declared above the static block, because static initializers run in text order and
	 * registerElement would otherwise see null.
	 */
	static final MergingWebAppElement SPEC = new MergingWebAppElement("web-app");
	/**
	 * Matches ${NAME} where NAME is one or more word characters; ${} or ${a-b} do not match and
	 * stay as written.
	 */
	private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\$\\{\\w+?}");

	/**
	 * Used only as the logging category passed to Logging calls.
	 */
	private static final Class<WebApplicationXmlMerge> LOGGER = WebApplicationXmlMerge.class;

	private static final String XMLNS = "http://java.sun.com/xml/ns/javaee";
	private static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSI_SCHEMALOCATION = XMLNS + ' ' + XMLNS + "/web-app_3_0" + ".xsd";
	private static final String WEBAPP_VERSION = "3.0";
	private static final String XML_VERSION = "1.0";

	/**
	 * Root attribute read from each input and written on the merged root; with pluggability
	 * disabled it must be absent or true in every input.
	 */
	static final String METADATA_COMPLETE = "metadata-complete";
	static final String ABSOLUTE_ORDERING_TAG = "absolute-ordering";

	static {
		// The rule kind per tag decides the merge. A plain WebAppElement keeps every occurrence,
		// UniqueWebAppElement deduplicates by an identifier child, UniqueValueWebAppElement
		// demands one agreed text, ListValueWebAppElement drops repeated texts,
		// IgnoreWebAppElement drops all, and MergingWebAppElement combines all occurrences into
		// one element.
		registerElement(new WebAppElement("description"));
		// Input display names are dropped; mergeDocuments writes its own display-name when a web
		// app name is given.
		registerElement(new IgnoreWebAppElement("display-name"));
		registerElement(new WebAppElement("icon"));
		registerElement(new WebAppElement("distributable"));
		// Two context-params with the same param-name are allowed only if their param-value texts
		// match, and the later one is then dropped.
		registerElement(new UniqueWebAppElement("context-param", "param-name", "param-value"));
		// No value tag is given, so any repeated filter-name, even with identical content, fails
		// the merge.
		registerElement(new UniqueWebAppElement("filter", "filter-name"));
		registerElement(new WebAppElement("filter-mapping"));
		registerElement(new UniqueWebAppElement("listener", "listener-class"));
		registerElement(new UniqueWebAppElement("servlet", "servlet-name"));
		registerElement(new WebAppElement("servlet-mapping"));
		registerElement(new UniqueWebAppElement("mime-mapping", "extension"));
		registerElement(new WebAppElement("error-page"));
		registerElement(new MergingWebAppElement("jsp-config"));
		registerElement(new WebAppElement("security-constraint"));
		registerElement(new UniqueWebAppElement("security-role", "role-name"));
		// session-config occurrences from all inputs become one element whose timeout and cookie
		// flags must agree across inputs.
		MergingWebAppElement sessionConfig = new MergingWebAppElement("session-config");
		sessionConfig.addChild(new UniqueValueWebAppElement("session-timeout"));
		MergingWebAppElement cookieConfig = new MergingWebAppElement("cookie-config");
		cookieConfig.addChild(new UniqueValueWebAppElement("http-only"));
		cookieConfig.addChild(new UniqueValueWebAppElement("secure"));
		sessionConfig.addChild(cookieConfig);
		registerElement(sessionConfig);
		MergingWebAppElement loginConfig = new MergingWebAppElement("login-config");
		loginConfig.addChild(new UniqueValueWebAppElement("auth-method"));
		loginConfig.addChild(new UniqueValueWebAppElement("realm-name"));
		MergingWebAppElement formLoginConfig = new MergingWebAppElement("form-login-config");
		formLoginConfig.addChild(new UniqueValueWebAppElement("form-login-page"));
		formLoginConfig.addChild(new UniqueValueWebAppElement("form-error-page"));
		loginConfig.addChild(formLoginConfig);
		registerElement(loginConfig);
		// Welcome files from all inputs are pooled into one list with repeated file names removed.
		MergingWebAppElement welcomeFileList = new MergingWebAppElement("welcome-file-list");
		welcomeFileList.addChild(new ListValueWebAppElement("welcome-file"));
		registerElement(welcomeFileList);
		registerElement(new UniqueWebAppElement("env-entry", "env-entry-name"));
		registerElement(new UniqueWebAppElement("ejb-ref", "ejb-ref-name"));
		registerElement(new UniqueWebAppElement("ejb-local-ref", "ejb-ref-name"));
		registerElement(new UniqueWebAppElement("service-ref", "service-ref-name"));
		registerElement(new UniqueWebAppElement("resource-ref", "res-ref-name"));
		registerElement(new UniqueWebAppElement("resource-env-ref", "resource-env-ref-name"));
		registerElement(new UniqueWebAppElement("message-destination-ref", "message-destination-ref-name"));
		registerElement(new UniqueWebAppElement("message-destination", "message-destination-name"));
		registerElement(new WebAppElement("locale-encoding-mapping-list"));
		// Combined into one element; mergeDocuments also inspects this tag when pluggability is
		// disabled.
		registerElement(new MergingWebAppElement(ABSOLUTE_ORDERING_TAG));
	}

	/**
	 * <p>Static factory method for {@link WebApplicationXmlMerge}.</p>
	 *
	 * @param modMgr An instance of the {@link ModuleManager}
	 * @return An instance of {@link WebApplicationXmlMerge}
	 */
	public static WebApplicationXmlMerge create(final ModuleManager modMgr) {
		return new WebApplicationXmlMerge(modMgr);
	}

	/**
	 * Supplies module class loaders and the configurable check used when loading a web app's
	 * configuration.
	 */
	private final ModuleManager _moduleManager;

	private WebApplicationXmlMerge(final ModuleManager modMgr) {
		_moduleManager = modMgr;
	}

	/**
	 * Adds a top-level rule to SPEC; a later rule with the same tag name replaces the earlier one,
	 * because addChild stores by name.
	 */
	private static void registerElement(WebAppElement element) {
		SPEC.addChild(element);
	}

	/**
	 * Replaces the text of the first param-value after the first
	 * <param-name>paramName</param-name>, e.g. value old becomes new. The input comes back
	 * unchanged when the name is absent, or when the closing param-value found lies beyond the
	 * enclosing context-param's end, so a value of another element is not overwritten. Matching is
	 * on exact tag text.
	 */
	static String replaceContextParamValue(final String webXml, final String paramName, final String paramValue) {
		StringBuilder buf = new StringBuilder();
		int namePos = webXml.indexOf("<param-name>" + paramName + "</param-name>");
		int valuePos = webXml.indexOf("<param-value>", namePos) + "<param-value>".length();
		int valueEndPos = webXml.indexOf("</param-value>", namePos);

		if (namePos == -1 || valuePos == -1 || valueEndPos == -1
		    || valueEndPos > webXml.indexOf("</context-param>", namePos)) {
			return webXml;
		}

		// Keeps everything up to and including the opening param-value tag, then the new value,
		// then the rest starting at the closing tag.
		buf.append(webXml, 0, valuePos);
		buf.append(paramValue);
		buf.append(webXml.substring(valueEndPos));

		return buf.toString();
	}

	/**
	 * A literal $HOST anywhere takes precedence over the firstspirit.host context-param, so only
	 * one of the two is filled. $PORT and firstspirit.port work the same way, using the server's
	 * HOST and SOCKET_PORT properties.
	 */
	public static String replaceHostAndPort(String webXml, final ServerManager serverManager) {
		if (webXml.contains("$HOST")) {
			webXml = webXml.replaceAll("\\$HOST", serverManager.getProperty("HOST") );
		} else {
			webXml = replaceContextParamValue(webXml, "firstspirit.host", serverManager.getProperty("HOST") );
		}

		if (webXml.contains("$PORT")) {
			webXml = webXml.replaceAll("\\$PORT", serverManager.getProperty("SOCKET_PORT") );
		} else {
			webXml = replaceContextParamValue(webXml, "firstspirit.port", serverManager.getProperty("SOCKET_PORT") );
		}

		return webXml;
	}

	/**
	 * <p>Merge all WEB-XML Files from the modules installed for this {@link WebApplication} and
	 * an optional String containing additional web-xml-entries.<p>
	 *
	 * @param webAppName                        Name of the WEB-Application.
	 * @param additionalWebXml                  additional (dynamic) web-xml-entries as a string.
	 * @param webApplications                   Set of the {@link WebApplication}s to merge.
	 * @param pluggabilityFeaturesConfiguration the configuration of the Servlet 3.0+ pluggability features {@link ServerConfiguration.PluggabilityFeaturesConfiguration}
	 * @return String with data from all {@code web.xml} files.
	 * @throws IllegalWebXmlDataException if invalid conditions are met
	 */
	public String mergeWebXmls(String webAppName, String additionalWebXml,
	                           Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> webApplications,
	                           ServerConfiguration.PluggabilityFeaturesConfiguration pluggabilityFeaturesConfiguration) throws IllegalWebXmlDataException {
		// The set's iteration order becomes the document order, which decides which duplicate is
		// kept and which input root receives the merged content.
		return mergeWebXmls(webAppName, additionalWebXml, pluggabilityFeaturesConfiguration, webApplications.toArray(new ComponentHandler[0]));
	}

	/**
	 * Replaces the property calls (${NAME}) in the given web.xml with the parameters of the web app's configuration.
	 */
	public String processWebXml(final ComponentHandler<WebAppDescriptor, WebEnvironment> webApp, final Reader webXml) {
		// Null when the web app has no loadable configuration; lines then pass through unchanged.
		final Configuration<WebEnvironment> configuration = loadConfiguration(webApp, webApp.getDescriptor());
		final StringBuilder sb = new StringBuilder();
		// Closing the buffered reader also closes the caller's Reader.
		try (BufferedReader bufferedReader = new BufferedReader(webXml)) {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Each line is re-terminated with a newline, so non-empty output always ends with
				// one even when the input did not.
				sb.append(configuration != null ? replacePropertyCalls(configuration, line) : line).append('\n');
			}
		} catch (IOException e) {
			// Read failures are rethrown unchecked because the method declares no checked
			// exception.
			throw new java.io.UncheckedIOException(e);
		}
		return sb.toString();
	}

	/**
	 * Reads, substitutes and parses each web app's conf-dir web.xml in order. A missing file or
	 * read error is logged and that app is skipped, while a parse failure from parseXml propagates
	 * as IllegalStateException and aborts the whole merge.
	 */
	private List<Document> getDocuments(final ComponentHandler<WebAppDescriptor, WebEnvironment>... webApplications) {
		List<Document> result = new ArrayList<Document>();
		for (ComponentHandler<WebAppDescriptor, WebEnvironment> webApp : webApplications) {
			WebAppDescriptor descriptor = webApp.getDescriptor();
			Configuration<WebEnvironment> configuration = loadConfiguration(webApp, descriptor);
			try {
				FileHandle handle = webApp.getEnvironment().getConfDir().obtain("web.xml");
				if (!handle.isFile()) {
					Logging.logError("web.xml not found: " + handle.getPath(), LOGGER);
				} else {
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(handle.load()));
					StringBuilder sb = new StringBuilder();
					String line;
					// Lines are joined without separators, unlike processWebXml, so the parsed
					// text has no line breaks between the original lines.
					while ((line = bufferedReader.readLine()) != null) {
						if (configuration != null) {
							sb.append(replacePropertyCalls(configuration, line));
						} else {
							sb.append(line);
						}
					}
					bufferedReader.close();
					result.add(parseXml(sb.toString()));
				}
			} catch (IOException e) {
				Logging.logError("cant read web.xml for " + descriptor.getModuleName() + '.' + descriptor.getName(), e, LOGGER);
			}

		}
		return result;
	}

	/**
	 * Returns a configuration only for known, configurable descriptors. The class named by the
	 * descriptor is loaded through the module's class loader, created with its no-arg constructor,
	 * initialized with module name, component name and environment, then loaded. Any failure is
	 * logged and yields null, which leaves placeholders unreplaced.
	 */
	private Configuration<WebEnvironment> loadConfiguration(
			final ComponentHandler<WebAppDescriptor, WebEnvironment> webApp,
			final WebAppDescriptor descriptor) {
		if (!descriptor.isUnknown() && isConfigurable(descriptor)) {
			try {
				Class<? extends Configuration<WebEnvironment>> configClass = (Class<? extends Configuration<WebEnvironment>>) getModuleClassLoader(
						descriptor.getModuleName()).loadClass(descriptor.getConfigurationClass());
				Configuration<WebEnvironment> configuration = configClass.newInstance();
				configuration.init(descriptor.getModuleName(), descriptor.getName(), webApp.getEnvironment());
				configuration.load();
				return configuration;
			} catch (Exception e) {
				Logging.logError("can't instantiate configuration class for "
						+ descriptor.getModuleName() + '.' + descriptor.getName(), e, LOGGER);
				return null;
			}
		}
		return null;
	}

	private ClassLoader getModuleClassLoader(final String moduleName) {
		return _moduleManager.getClassLoader(moduleName);
	}

	private boolean isConfigurable(final WebAppDescriptor descriptor) {
		return _moduleManager.isConfigurable(descriptor.getModuleName(), descriptor.getName(), false);
	}

	/**
	 * Any failure, including a DOCTYPE with no following <web-app (indexOf gives -1 and substring
	 * throws), is rethrown as IllegalStateException.
	 */
	private Document parseXml(String xml) {
		try {
			// Everything before the opening web-app tag that follows the DOCTYPE is dropped,
			// whether or not that tag carries attributes.
			if (xml.contains("<!DOCTYPE")) {
				// replace the old DTD header with a plain XML declaration
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml.substring(xml.indexOf("<web-app", xml.indexOf("<!DOCTYPE")));
			}
			return XmlUtilities.nparse(xml);
		} catch (Exception e) {
			throw new IllegalStateException("error while parsing web.xml", e);
		}
	}

	/**
	 * The additional XML is parsed last, so it is merged after every module's web.xml and loses to
	 * them wherever a rule keeps the first occurrence.
	 */
	private String mergeWebXmls(final String webAppName, final String additionalWebXml,
	                            ServerConfiguration.PluggabilityFeaturesConfiguration pluggabilityFeaturesConfiguration,
	                            final ComponentHandler<WebAppDescriptor, WebEnvironment>... webApplications) throws IllegalWebXmlDataException {
		List<Document> documentSet = getDocuments(webApplications);
		if (additionalWebXml != null) {
			documentSet.add(parseXml(additionalWebXml));
		}
		return mergeDocuments(webAppName, documentSet, pluggabilityFeaturesConfiguration);
	}

	/**
	 * Merges the given documents into one web.xml.
	 *
	 * @param webAppName the name of the web app. May be displayed to users
	 * @param pluggabilityFeaturesConfiguration
	 *                   the configuration of the servlet 3.0 pluggability features
	 *                   {@link ServerConfiguration.PluggabilityFeaturesConfiguration}
	 * @param documents the documents to merge and convert to a web.xml
	 * @return the merged web.xml based on the given web applications
	 * @throws IllegalWebXmlDataException if invalid conditions are met
	 */
	static String mergeDocuments(final String webAppName, ServerConfiguration.PluggabilityFeaturesConfiguration pluggabilityFeaturesConfiguration, final Document... documents) throws IllegalWebXmlDataException {
		// Arrays.asList gives a fixed-size list; the private overload only reads it.
		return mergeDocuments(webAppName, Arrays.asList(documents), pluggabilityFeaturesConfiguration);
	}

	/**
	 * @param webAppName the name of the web app. May be displayed to users
	 * @param pluggabilityFeaturesConfiguration
	 *                    the configuration of the servlet 3.0 pluggability features
	 *                    {@link ServerConfiguration.PluggabilityFeaturesConfiguration}
	 * @param documentSet the documents to merge and convert to a web.xml
	 * @return the merged web.xml based on the given web applications
	 * @throws IllegalWebXmlDataException if invalid conditions are met
	 */
	private static String mergeDocuments(final String webAppName, List<Document> documentSet, ServerConfiguration.PluggabilityFeaturesConfiguration pluggabilityFeaturesConfiguration) throws IllegalWebXmlDataException {
		// A new root is built instead of reusing an input root, so input root attributes other
		// than metadata-complete do not reach the output.
		Document mergedDocument = XmlUtilities.createDocument();
		mergedDocument.setXmlVersion(XML_VERSION);

		// <web-app>
		Element webAppElement = mergedDocument.createElement(SPEC.getName());
		// The id is the web app name passed through FilenameCleaner.
		webAppElement.setAttribute("id", FilenameCleaner.makeCleanWithoutCaseChange(webAppName));
		webAppElement.setAttribute("version", WEBAPP_VERSION);
		webAppElement.setAttribute("xmlns", XMLNS);
		webAppElement.setAttribute("xmlns:xsi", XMLNS_XSI);
		webAppElement.setAttribute("xsi:schemaLocation", XSI_SCHEMALOCATION);

		// Every input root must have no metadata-complete or a case-insensitive true, or the merge
		// fails. An empty absolute-ordering is added only if no input contains one anywhere, since
		// getElementsByTagName searches all descendants; otherwise the input's own element is
		// merged later.
		if (pluggabilityFeaturesConfiguration == ServerConfiguration.PluggabilityFeaturesConfiguration.DISABLED) {
			boolean addAbsoluteOrdering = true;
			for (Document document : documentSet) {
				String currentMetadata = document.getDocumentElement().getAttribute(METADATA_COMPLETE);
				/* check if deployables contain unwanted tags... */
				if (document.getDocumentElement().hasAttribute(METADATA_COMPLETE) && !"true".equalsIgnoreCase(currentMetadata)) {
					throw new IllegalWebXmlDataException("Attribute 'metadata-complete' is '" + currentMetadata + "' and thus conflicts with disabling pluggability features.");
				}
				NodeList absoluteOrdering = document.getDocumentElement().getElementsByTagName(ABSOLUTE_ORDERING_TAG);
				if (absoluteOrdering.getLength() > 0) {
					addAbsoluteOrdering = false; // also adds to the case length > 1, but this is invalid anyway
					if (absoluteOrdering.item(0).hasChildNodes()) {
						Logging.logInfo("Non-empty <" + ABSOLUTE_ORDERING_TAG + "> tag detected for web-app '" + webAppName + "'. Pluggability settings may not be disabled completely.", LOGGER);
					}
				}
			}
			// Cannot be contradicted below: the checks above leave metadataComplete either null or
			// true.
			webAppElement.setAttribute(METADATA_COMPLETE, "true");
			if (addAbsoluteOrdering) {
				// Appended before display-name and the merged children, so it comes first in the
				// root.
				webAppElement.appendChild(mergedDocument.createElement(ABSOLUTE_ORDERING_TAG));
			}
		}

		// display-name section
		if (webAppName != null) {
			Element displayName = mergedDocument.createElement("display-name");
			displayName.setTextContent(webAppName);
			webAppElement.appendChild(displayName);
		}

		// Once any input says true it stays true; otherwise the last input carrying the attribute
		// decides, and any text other than true counts as false. E.g. false, true, false gives
		// true; false then absent gives false; no input with it leaves the attribute unset.
		Boolean metadataComplete = null;
		List<Node> webAppElements = new ArrayList<Node>();

		for (Document document : documentSet) {
			Element webApp = document.getDocumentElement();
			if (!Boolean.TRUE.equals(metadataComplete) && webApp.hasAttribute(METADATA_COMPLETE)) {
				metadataComplete = Boolean.parseBoolean(webApp.getAttribute(METADATA_COMPLETE));
			}

			// Rules detach and move children, so they work on copies imported into the merged
			// document; the source documents stay untouched and the nodes may be appended to the
			// new root.
			Node webAppClone = webApp.cloneNode(true);
			Node webAppImport = mergedDocument.importNode(webAppClone, true);
			webAppElements.add(webAppImport);
		}

		// Yields the copy of the first input root holding the pooled and merged children, or an
		// empty list when there are no documents.
		webAppElements = SPEC.merge(webAppElements);
		if (metadataComplete != null) {
			webAppElement.setAttribute(METADATA_COMPLETE, String.valueOf(metadataComplete));
		}

		if (!webAppElements.isEmpty()) {
			Node merged = webAppElements.get(0);
			NodeList mergedChildNodes = merged.getChildNodes();

			// Children are gathered into a list first, because appendChild moves each node out of
			// the live NodeList and an index loop would then skip every other node.
			List<Node> appendables = new ArrayList<Node>();
			for (int i = 0; i < mergedChildNodes.getLength(); i++) {
				Node mergedChild = mergedChildNodes.item(i);
				appendables.add(mergedChild);
			}
			for (Node append : appendables) {
				webAppElement.appendChild(append);
			}
		}

		mergedDocument.appendChild(webAppElement);
		// Joins adjacent text nodes left by moving children before whitespace is stripped and the
		// root is serialized.
		mergedDocument.normalizeDocument();
		XmlUtilities.consumeWhiteSpaces(mergedDocument);
		return XmlUtilities.getXML(mergedDocument.getFirstChild(), true, true);
	}

	/**
	 * Copies the text between matches and replaces each ${NAME} with the configuration's NAME
	 * parameter; names without a parameter are copied literally. E.g. port=${PORT} with PORT=8080
	 * gives port=8080, while ${MISSING} stays as is.
	 */
	private String replacePropertyCalls(final Configuration<?> webApp, final String string) {
		Matcher matcher = PROPERTY_PATTERN.matcher(string);
		StringBuilder resultString = new StringBuilder();
		int lastPos = 0;
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			// Strips the leading ${ and the trailing } to get NAME.
			String propertyKey = string.substring(start + 2, end - 1);
			String option = webApp.getParameter(propertyKey);
			if (option != null) {
				resultString.append(string, lastPos, start);
				resultString.append(option);
			} else {
				resultString.append(string, lastPos, end);
			}
			lastPos = end;
		}
		// Appends the tail after the last match, or the whole line when nothing matched.
		resultString.append(string.substring(lastPos));

		return resultString.toString();
	}

	/**
	 * Checked exception for input that cannot be merged: conflicting unique values, or
	 * metadata-complete against disabled pluggability.
	 */
	public static class IllegalWebXmlDataException extends Exception {
		private static final long serialVersionUID = 7611920955337640453L;

		public IllegalWebXmlDataException(String message) {
			super(message);
		}
	}

	/**
	 * Rule for elements identified by one child tag's text, e.g. filter by filter-name; an
	 * optional value tag lets duplicates with the same identifier pass when their values agree.
	 */
	static class UniqueWebAppElement extends WebAppElement {
		private final String _identifier;
		private final String _value;

		UniqueWebAppElement(final String name, final String identifierTag) {
			this(name, identifierTag, null);
		}

		UniqueWebAppElement(final String name, final String identifierTag, final String valueTag) {
			super(name);
			_identifier = identifierTag;
			_value = valueTag;
		}

		public String getIdentifier() {
			return _identifier;
		}

		public String getValue() {
			return _value;
		}

		@Override
		public List<Node> merge(final List<Node> nodes) throws IllegalWebXmlDataException {
			// Each node with an identifier is checked against every later node, and the same
			// identifier with no value tag, an empty value or a different value throws. E.g.
			// context-param a=1 twice keeps the first and drops the second, while a=1 and a=2
			// throws. Nodes whose identifier is absent or blank are all kept.
			Set<String> ids = new HashSet<String>();
			List<Node> result = new ArrayList<Node>();
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.get(i);
				String id = getIdentifierValue(node);
				if (id != null) {
					for (int j = i + 1; j < nodes.size(); j++) {
						Node compare = nodes.get(j);
						String compareId = getIdentifierValue(compare);
						if (id.equals(compareId)) {
							String value = getValue(node);
							String compareValue = getValue(compare);
							if (value == null || !NullSafe.equal(value, compareValue)) {
								throw new IllegalWebXmlDataException("Unique element " + getName()
								                                     + " with identifier " + _identifier + '=' + id + " already exists!");
							}
						}
					}
					// Second and later occurrences of an identifier are dropped, so the earliest
					// input's element wins.
					if (!ids.add(id)) {
						continue;
					}
				}
				// Kept nodes have their children regrouped by tag through mergeNodes; the static
				// block adds no rules under these elements, so every child is kept.
				node = mergeChildren(node);
				result.add(node);
			}
			return result;
		}

		/**
		 * Trimmed text of the first direct child named by the identifier tag; null when that child
		 * is missing or blank, which exempts the node from deduplication.
		 */
		private String getIdentifierValue(final Node node) {
			Node unique = findChildNode(node, _identifier);
			if (unique != null) {
				String key = unique.getTextContent() != null ? unique.getTextContent().trim() : "";
				if (!key.isEmpty()) {
					return key;
				}
			}
			return null;
		}

		/**
		 * Same lookup for the value tag; always null when no value tag was configured, which makes
		 * any duplicate identifier an error.
		 */
		private String getValue(final Node node) {
			if (_value != null) {
				Node unique = findChildNode(node, _value);
				if (unique != null) {
					String key = unique.getTextContent() != null ? unique.getTextContent().trim() : "";
					if (!key.isEmpty()) {
						return key;
					}
				}
			}
			return null;
		}

		/**
		 * Looks only at direct element children, not deeper descendants, and returns the first
		 * match.
		 */
		private static Node findChildNode(final Node node, final String childName) {
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE
						&& childNode.getNodeName().equals(childName)) {
					return childNode;
				}
			}
			return null;
		}
	}

	/**
	 * Drops every occurrence of its tag from the merge result.
	 */
	static class IgnoreWebAppElement extends WebAppElement {
		IgnoreWebAppElement(String name) {
			super(name);
		}

		@Override
		public List<Node> merge(final List<Node> nodes) {
			return Collections.emptyList();
		}
	}

	/**
	 * Keeps the first node for each distinct text, in input order. Texts are compared untrimmed,
	 * so index.jsp with and without surrounding spaces both stay. E.g. index.jsp, index.html,
	 * index.jsp gives the first two.
	 */
	private static class ListValueWebAppElement extends WebAppElement {
		ListValueWebAppElement(final String name) {
			super(name);
		}

		@Override
		public List<Node> merge(final List<Node> nodes) {
			if (nodes.isEmpty()) {
				return Collections.emptyList();
			}

			List<Node> result = new ArrayList<Node>();
			List<String> values = new ArrayList<String>();
			for (Node node : nodes) {
				String value = node.getTextContent();
				if (!values.contains(value)) {
					values.add(value);
					result.add(node);
				}
			}

			return result;
		}
	}

	/**
	 * Requires all occurrences to have identical untrimmed text and keeps the first; e.g.
	 * session-timeout 30 and 30 yields one element, while 30 and 60 throws.
	 */
	private static class UniqueValueWebAppElement extends WebAppElement {
		UniqueValueWebAppElement(final String name) {
			super(name);
		}

		@Override
		public List<Node> merge(final List<Node> nodes) throws IllegalWebXmlDataException {
			if (nodes.isEmpty()) {
				return Collections.emptyList();
			}

			Node node = nodes.get(0);
			String value = node.getTextContent();
			for (int i = 1; i < nodes.size(); i++) {
				Node compareNode = nodes.get(i);
				String compareValue = compareNode.getTextContent();
				if (!NullSafe.equal(value, compareValue)) {
					throw new IllegalWebXmlDataException("Element " + getName() + " has multiple values (" + value + ", " + compareValue + ", ...)");
				}
			}
			return Collections.singletonList(node);
		}
	}

	/**
	 * Combines all occurrences into the first one. Element children of every node are detached in
	 * order and pooled, merged through this rule's children, then appended to the first node. The
	 * other nodes are not returned, and their attributes are lost.
	 */
	static class MergingWebAppElement extends WebAppElement {
		MergingWebAppElement(String name) {
			super(name);
		}

		@Override
		public List<Node> merge(final List<Node> nodes) throws IllegalWebXmlDataException {
			if (nodes.isEmpty()) {
				return Collections.emptyList();
			}

			List<Node> all = new ArrayList<Node>();
			for (Node node : nodes) {
				List<Node> children = new ArrayList<Node>();
				NodeList childNodes = node.getChildNodes();
				// Iterating backwards keeps indices valid while removing from the live NodeList,
				// and inserting at the front restores document order; text and comment children
				// are removed but not kept.
				for (int i = childNodes.getLength() - 1; i >= 0; i--) {
					Node child = childNodes.item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						children.add(0, child);
					}
					node.removeChild(child);
				}
				all.addAll(children);
			}

			Node result = nodes.get(0);
			List<Node> mergedChildNodes = mergeNodes(all);
			for (Node mergedChild : mergedChildNodes) {
				result.appendChild(mergedChild);
			}

			return Collections.singletonList(result);
		}
	}

	/**
	 * Base rule holding a tag name and child rules keyed by tag name. Its default merge keeps
	 * every occurrence unless a child rule happens to share the tag name.
	 */
	static class WebAppElement {
		private final String _name;
		private final Map<String, WebAppElement> _children = new OrderDecoratingMap<String, WebAppElement>();

		WebAppElement(final String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}

		public List<WebAppElement> getChildren() {
			// Returns a copy, so callers cannot change the registered rules through it.
			return new ArrayList<WebAppElement>(_children.values());
		}

		public void addChild(WebAppElement child) {
			// A second child with the same name replaces the first.
			_children.put(child.getName(), child);
		}

		public List<Node> merge(final List<Node> nodes) throws IllegalWebXmlDataException {
			return mergeNodes(nodes);
		}

		/**
		 * Groups nodes by node name, in the map's iteration order, and passes each group to the
		 * child rule of that name; groups without a rule, text nodes included, are kept unchanged.
		 */
		List<Node> mergeNodes(final List<Node> nodes) throws IllegalWebXmlDataException {
			Map<String, List<Node>> tag2nodes = new OrderDecoratingMap<String, List<Node>>();
			for (Node node : nodes) {
				String nodeName = node.getNodeName();
				List<Node> list = tag2nodes.computeIfAbsent(nodeName, k -> new ArrayList<Node>());
				list.add(node);
			}

			List<Node> result = new ArrayList<Node>();
			for (Map.Entry<String, List<Node>> entry : tag2nodes.entrySet()) {
				String nodeName = entry.getKey();
				List<Node> nodeList = entry.getValue();
				WebAppElement element = _children.get(nodeName);
				if (element != null) {
					nodeList = element.merge(nodeList);
				}
				result.addAll(nodeList);
			}

			return result;
		}

		/**
		 * Detaches all children, text included, merges them through mergeNodes and reattaches the
		 * result to the same node, which is returned.
		 */
		Node mergeChildren(final Node node) throws IllegalWebXmlDataException {
			NodeList childNodes = node.getChildNodes();
			List<Node> list = new ArrayList<Node>();
			// Backward iteration with front insertion keeps document order while removing from the
			// live list.
			for (int i = childNodes.getLength() - 1; i >= 0; i--) {
				Node child = childNodes.item(i);
				list.add(0, child);
				node.removeChild(child);
			}

			List<Node> mergedChildNodes = mergeNodes(list);
			for (Node mergedChild : mergedChildNodes) {
				node.appendChild(mergedChild);
			}

			return node;
		}
	}
}
