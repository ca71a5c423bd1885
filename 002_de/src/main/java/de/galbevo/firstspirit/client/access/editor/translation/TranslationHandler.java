/*
 * Exports a subtree of store elements as an XML document of translatable content, and imports such
 * a document back for a target language. Export walks the tree depth first. It writes one XML
 * element per accepted store element, identified either by uid and uid type or by store type and
 * numeric id, plus its revision, and a per-type element handler adds the content. Import parses
 * the stream into a DOM and checks the root tag and root attributes. It then walks the XML
 * children, maps each back to a store element through the same identifying attributes, and hands
 * it to the matching handler. createDTD builds the grammar for this format from the registered
 * handler types; all methods are static and share only the constants below.
 */
package de.galbevo.firstspirit.client.access.editor.translation;

import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.DTD;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.client.access.editor.translation.handler.element.ElementTranslationHandler;
import de.galbevo.firstspirit.client.access.editor.translation.handler.element.ElementTranslationHandlers;
import de.galbevo.firstspirit.client.access.editor.translation.handler.value.EditorValueTranslationHandler;
import de.galbevo.firstspirit.client.access.editor.translation.handler.value.EditorValueTranslationHandlers;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.localization.ContentsExportFilter;
import de.galbevo.firstspirit.store.localization.ExportBaseContext;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportBaseContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Responsible for import and export of translatable elements.
 *
 */
public class TranslationHandler {
    /**
     * Key handed to Logging for failures that occur outside any export or import context, such as
     * IO errors on export, parse errors, and missing root attributes on import.
     */
    private static final Class<TranslationHandler> LOGGER = TranslationHandler.class;

    /**
     * The root tag is written on export and is the only root that import accepts. Import checks it
     * twice: once on the document element, and once through getElementsByTagName, which must find
     * exactly one match. The DTD also uses it as its root type.
     */
    private static final String ROOT_TAG_NAME = "FIRSTspirit_XML_EXPORT";
    /**
     * Holds the source language abbreviation on the root; import falls back to the legacy
     * attribute below only when this one is absent.
     */
    private static final String SOURCE_LANGUAGE_ATTRIBUTE = "sourceLanguage";
    private static final String LEGACY_SOURCE_LANGUAGE_ATTRIBUTE = "resource_language";
    private static final String VERSION_ATTRIBUTE = "version";
    /**
     * Export writes exactly one identifying pair per element: uid with uidType when the element
     * has a uid, otherwise storeType with id. Import tries the uid pair first.
     */
    private static final String UID_ATTRIBUTE = "uid";
    private static final String UID_TYPE_ATTRIBUTE = "uidType";
    private static final String STORE_TYPE_ATTRIBUTE = "storeType";
    private static final String ID_ATTRIBUTE = "id";

    /**
     * Written on every exported element and declared required in the DTD; the import path in this
     * class does not read it.
     */
    public static final String REVISION_ATTRIBUTE = "revision";

    private TranslationHandler() {
        // prevent instantiation
    }

    /**
     * Exports an object with it's children.
     *
     * @param configuration                translation export configuration
     * @param element                      export root
     * @param sourceLanguage               language the content shall be exported in
     * @param outputStream                 stream the xml document will be written to
     * @param logListener                  listener that receives log messages
     */
    public static void exportTranslatable(final TranslationExportConfiguration configuration, final IDProvider element, final Language sourceLanguage, final OutputStream outputStream, final LogListener logListener) {
        // Only IOException is caught here. It goes to the class logger and the method returns
        // normally, so a caller learns of the failure only through the logs.
        try {
            final Project project = element.getProject();
            // The cast requires the element to be an AbstractStoreElement; any other
            // implementation raises ClassCastException, which is not caught here.
            final RepositoryManager repositoryManager = ((AbstractStoreElement) element).getManager(RepositoryManager.class);
            final RevisionImpl latestRevision = repositoryManager.getLatestRevision(project.getId());
            // The user service is bound to the project's latest revision. The broker and the
            // metadata header then read the same revision.
            final UserService userService = project.getUserService(latestRevision);
            final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(userService);
            // The base context is keyed by the root element's store type. The derived context adds
            // the configuration and source language, which the filter and the handlers use. It
            // also counts the errors and warnings reported in the final summary.
            final ExportBaseContext baseContext = ExportBaseContext.create(broker, element.getStore().getType(), logListener);
            final ExportContext<TranslationExportConfiguration> context = baseContext.derive(configuration, sourceLanguage);

            final Document document = XmlUtilities.createDocument();

            final Element rootElement = document.createElement(ROOT_TAG_NAME);
            rootElement.setAttribute(SOURCE_LANGUAGE_ATTRIBUTE, sourceLanguage.getAbbreviation());
            rootElement.setAttribute(VERSION_ATTRIBUTE, VersionManager.getVersionWithRevision());

            // The metadata header is stored as a CDATA section and becomes the root's first child,
            // ahead of any element nodes, so its multi-line text stays verbatim. The DTD allows
            // #PCDATA in the root for it.
            final CDATASection meta = document.createCDATASection(createMetaData(userService, element, sourceLanguage, configuration));
            rootElement.appendChild(meta);

            // The root must be attached before the recursion, because each recursive call creates
            // its nodes through exportNode.getOwnerDocument().
            document.appendChild(rootElement);

            exportTranslatable(element, context, rootElement);

            try {
                final Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // This doctype names the DTD file. On import, the entity resolver replaces any
                // system id ending in .dtd with blank input, so the file is never fetched.
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "TranslationXml.dtd");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.transform(new DOMSource(document), new StreamResult(outputStream));
                // The counts shown here include the failures that the recursion caught per element
                // and logged to the context.
                context.logInfo("\nExport finished with " + context.getErrorCount() + " errors and " + context.getWarningCount() + " warnings");
            } catch (TransformerException e) {
                // A serialization failure is logged to the context and not rethrown; the stream
                // may already hold partial output.
                context.logError("Failed to transform document", e);
            }
        } catch (final IOException e) {
            Logging.logError("Unexpected IO exception", e, LOGGER);
        }
    }

    /**
     * Builds the human-readable header. Each line starts with a newline and one to three tabs to
     * show nesting. The revision comes from the user service and may be null.
     */
    private static String createMetaData(final UserService userService, final IDProvider element, final Language sourceLanguage, final TranslationExportConfiguration configuration) {
        final Project project = element.getProject();
        final Connection connection = userService.getConnection();
        final Revision latestRevision = userService.getRevision();
        final StringBuilder meta = new StringBuilder();
        meta.append("\n\tServer: ").append(connection.getHost()).append(':').append(connection.getPort());
        meta.append("\n\tVersion: ").append(VersionManager.getVersionWithRevision());
        meta.append("\n\tProject: ").append(project.getName()).append(" (ID:").append(project.getId()).append(')');
        meta.append("\n\tRoot: ").append(TranslationHelper.getLogString(element));

        final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
        // For a revision with id 42, this writes "Revision: 42 (<medium date and time>)"; a null
        // revision writes "Revision: ? (?)".
        meta.append("\n\tRevision: ").append(latestRevision == null ? "?" : latestRevision.getId()).append(" (").append(latestRevision == null ? "?" : dateFormat.format(new Date(latestRevision.getCommitOrCreationTime()))).append(')');
        meta.append("\n\tExported: ").append(dateFormat.format(new Date())); //$NON-NLS-1$
        meta.append("\n\tConfiguration:");
        meta.append("\n\t\tSource language: ").append(sourceLanguage.getName()).append(" (").append(sourceLanguage.getAbbreviation()).append(')');
        meta.append("\n\t\tOnly referenced pages: ").append(configuration.exportOnlyReferencedPages() ? "yes" : "no");
        meta.append("\n\t\tIgnored template ids: ");
        if (configuration.getIgnoredTemplates().isEmpty()) {
            meta.append("[none]");
        } else {
            // An explicit iterator lets hasNext decide on the separator. Templates with ids 5 and
            // 7 and template ids x and y give "5(x), 7(y)", with no trailing comma.
            for (final Iterator<MasterTemplate> iterator = configuration.getIgnoredTemplates().iterator(); iterator.hasNext();) {
                final MasterTemplate template = iterator.next();
                meta.append(template.getId()).append('(').append(template.getTemplateId()).append(')');
                if (iterator.hasNext()) {
                    meta.append(", ");
                }
            }
        }
        meta.append("\n\t\tIgnored sitestore variables:");
        // Each ignored variable gets its own line as key=value. An empty map writes " [none]" on
        // the label line; the leading space is needed here because this label, unlike the template
        // label, does not end in a space.
        final Map<String, Object> variables = configuration.getIgnoredSSVariables();
        if (variables.isEmpty()) {
            meta.append(" [none]");
        } else {
            for (final Map.Entry<String, Object> entry : variables.entrySet()) {
                meta.append("\n\t\t\t").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        // The trailing newline puts the closing CDATA marker on its own line.
        meta.append('\n');
        return meta.toString();
    }

    /**
     * Builds the node for one element, fills it through its handler, and recurses into folder
     * children. It attaches the node to the parent only if the node ended up with child nodes. An
     * element the filter rejects is skipped together with its whole subtree.
     */
    private static void exportTranslatable(final IDProvider element, final ExportContext<TranslationExportConfiguration> context, final Element exportNode) {
        if (!ContentsExportFilter.accept(element, context)) return;

        // Import maps this tag name back to a class through StoreElements.getElementClass, so both
        // sides depend on the same tag-to-class mapping.
        final String tagName = ((DefaultStoreElement) element).getTagName();
        final Element elementNode = exportNode.getOwnerDocument().createElement(tagName);
        // Uid elements carry uid and uid type, and the uid type also tells import which store to
        // search. All other elements carry the store type name and the numeric id.
        if (element.hasUid()) {
            elementNode.setAttribute(UID_ATTRIBUTE, element.getUid());
            elementNode.setAttribute(UID_TYPE_ATTRIBUTE, element.getUidType().name());
        } else {
            elementNode.setAttribute(STORE_TYPE_ATTRIBUTE, element.getStore().getType().getName());
            elementNode.setAttribute(ID_ATTRIBUTE, String.valueOf(element.getId()));
        }
        elementNode.setAttribute(REVISION_ATTRIBUTE, String.valueOf(element.getRevision().getId()));

        // An element without a handler contributes no content of its own, but a folder's children
        // are still visited below.
        final ElementTranslationHandler<IDProvider> handler = ElementTranslationHandlers.get(element);
        if (handler != null) {
            context.logInfo("Exporting element " + TranslationHelper.getLogString(element));
            try {
                handler.exportTranslatable(element, elementNode, context);
            } catch (final Throwable e) {
                context.logError("Failure exporting element " + TranslationHelper.getLogString(element), e);
            }
        }

        // Children are visited only for folders; any structure below a non-folder element must
        // come from its handler.
        if (handleChildren(element)) {
            for (IDProvider child : element.getChildren(IDProvider.class, false)) {
                exportTranslatable(child, context, elementNode);
            }
        }

        // Attributes are not child nodes. So a folder with no handler content and no exported
        // descendants is dropped, while any ancestor of exported content is kept, because its
        // child node makes hasChildNodes true.
        if (elementNode.hasChildNodes()) {
            exportNode.appendChild(elementNode);
        }
    }

    /**
     * Imports a translation that has been exported with exportTranslatable().
     *
     * @param broker                       broker in order to obtain required store agents
     * @param configuration                translation import configuration
     * @param targetLanguage               target language of translation to import
     * @param inputStream                  stream to read exported xml document from
     * @param logListener                  listener that receives log messages
     *
     * @return <code>true</code> if import succeeded, otherwise <code>false</code>
     *
     * @throws UnsupportedOperationException in case non "FIRSTspirit_XML_EXPORT" is returned root document
     */
    public static boolean importTranslation(final SpecialistsBroker broker, final TranslationImportConfiguration configuration, final Language targetLanguage, final InputStream inputStream, final LogListener logListener) {
        // Parses the stream with a SAX reader and turns it into a DOM through an identity
        // transform. The entity resolver prevents the DTD and other external entities from being
        // loaded. Parse or transform failures are logged and return false, but a wrong root tag
        // throws instead.
        try {
            final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            xmlReader.setEntityResolver(new TranslationEntityResolver());
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            final DOMResult domResult = new DOMResult();
            transformer.transform(new SAXSource(xmlReader, new InputSource(inputStream)), domResult);
            // The cast holds because a DOMResult created without a node receives a new Document
            // from the transformer.
            final Document document = (Document) domResult.getNode();
            final Element documentElement = document.getDocumentElement();
            if (ROOT_TAG_NAME.equals(documentElement.getTagName())) {
                return importTranslation(broker, configuration, targetLanguage, document, logListener);
            } else {
                // This exception is not among those caught below, so it reaches the caller.
                throw new UnsupportedOperationException("Unsupported xml format!");
            }
        } catch (final SAXException e) {
            Logging.logError("Failure reading document", e, LOGGER);
        } catch (final TransformerException e) {
            Logging.logError("Failure reading document", e, LOGGER);
        }
        return false;
    }

    /**
     * Returns false when the root is not found exactly once, when the source language is missing
     * or unknown, or when the version is missing. Otherwise it returns true, even if individual
     * elements failed; those failures are only counted in the context.
     */
    private static boolean importTranslation(final SpecialistsBroker broker, final TranslationImportConfiguration configuration, final Language targetLanguage, final Document document, final LogListener logListener) {
        final NodeList list = document.getElementsByTagName(ROOT_TAG_NAME);
        if (list.getLength() == 1) {
            final Element export = (Element) list.item(0);

            // Precedence example: a root that carries only resource_language="EN" is imported with
            // EN as its source language.
            String empSourceLanguage = null;
            if (export.hasAttribute(SOURCE_LANGUAGE_ATTRIBUTE)) {
                empSourceLanguage = export.getAttribute(SOURCE_LANGUAGE_ATTRIBUTE);
            } else if (export.hasAttribute(LEGACY_SOURCE_LANGUAGE_ATTRIBUTE)) {
                empSourceLanguage = export.getAttribute(LEGACY_SOURCE_LANGUAGE_ATTRIBUTE);
            }

            // The project is reached through the site store that the broker's store agent
            // supplies. A null result from getLanguage is treated like a missing attribute.
            final Project project = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.SITESTORE, false).getProject();
            final Language sourceLanguage = empSourceLanguage != null ? project.getLanguage(empSourceLanguage) : null;
            if (sourceLanguage == null) {
                Logging.logError("Source language not defined", LOGGER);
                return false;
            }

            // The version is required and is passed into the derived context together with both
            // languages.
            final String exportVersion = export.hasAttribute(VERSION_ATTRIBUTE) ? export.getAttribute(VERSION_ATTRIBUTE) : null;
            if (exportVersion == null) {
                Logging.logError("Export version not defined", LOGGER);
                return false;
            }

            final ImportBaseContext baseContext = ImportBaseContext.create(broker, logListener);
            // The version-conflict flag is set on the base context, while the configuration itself
            // is given to the derived context.
            baseContext.setAbortOnVersionConflict(configuration.abortOnVersionConflict());
            final ImportContext<TranslationImportConfiguration> context = baseContext.derive(configuration, sourceLanguage, targetLanguage, exportVersion);

            // Every root child is iterated, including the metadata CDATA and whitespace text; the
            // per-node method ignores anything that is not an element.
            final NodeList childNodes = export.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                // Stores are resolved through the project's user service obtained without a
                // revision argument, unlike export, which binds to the latest revision.
                importTranslation(project.getUserService(), childNodes.item(i), context);
            }

            context.logInfo("\nImport finished with " + context.getErrorCount() + " errors and " + context.getWarningCount() + " warnings");

            return true;
        } else {
            Logging.logError("Export root element not found", LOGGER);
            return false;
        }
    }

    /**
     * A tag with no known store class is skipped together with its whole subtree. For a known tag,
     * the element is resolved and imported through its handler, and then its XML children may be
     * visited.
     */
    private static void importTranslation(final UserService userService, final Node translation, final ImportContext<TranslationImportConfiguration> context) {
        if (translation.getNodeType() == Node.ELEMENT_NODE) {
            final Element element = (Element) translation;
            final Class<? extends StoreElement> clazz = StoreElements.getElementClass(element.getTagName());
            if (clazz == null) {
                return;
            }

            // Null when the element cannot be found or its attributes are unusable;
            // getStoreElement has already logged the reason.
            final IDProvider provider = getStoreElement(userService, clazz, element, context);
            if (provider != null) {
                final ElementTranslationHandler<IDProvider> handler = ElementTranslationHandlers.get(provider);
                if (handler != null) {
                    context.logInfo("Importing element " + TranslationHelper.getLogString(provider));
                    // Throwable is caught per element, so a handler failure is logged and counted
                    // while siblings and children still go on.
                    try {
                        handler.importTranslation(provider, element, context);
                    } catch (final Throwable e) {
                        context.logError("Failure importing element " + TranslationHelper.getLogString(provider), e);
                    }
                } else {
                    context.logDebug("No import handler found for element type '" + ((DefaultStoreElement) provider).getTagName() + "', skipping import");
                }
            } else if ("PAGE".equals(element.getTagName()) || "GCA_PAGE".equals(element.getTagName())) {
                // no store element could have been found, abort import of sub elements
                return;
            }

            // Children are visited when the element could not be resolved, so an unknown folder
            // does not block descendants that carry their own identifiers, or when the resolved
            // element is a folder. Unresolved PAGE and GCA_PAGE elements have already returned
            // above, and a resolved non-folder leaves its children to its handler.
            if (provider == null || handleChildren(provider)) {
                final NodeList childNodes = element.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    final Node child = childNodes.item(i);
                    importTranslation(userService, child, context);
                }
            }
        }

    }

    /**
     * Resolution order: if both uid and uidType are present, the uid is looked up in the store
     * that the uid type names. Otherwise, if an id is present, the store type comes from the
     * attribute or from the class. With neither, it returns null without logging. Each failure is
     * logged, and null is returned.
     */
    private static IDProvider getStoreElement(final UserService userService, final Class<? extends StoreElement> clazz, final Element element, final ImportContext<TranslationImportConfiguration> context) {
        IDProvider provider = null;
        if (element.hasAttribute(UID_ATTRIBUTE) && element.hasAttribute(UID_TYPE_ATTRIBUTE)) {
            final String uidTypeString = element.getAttribute(UID_TYPE_ATTRIBUTE);
            try {
                final String uid = element.getAttribute(UID_ATTRIBUTE);
                // An unknown uid type name makes valueOf throw. The catch below also covers any
                // IllegalArgumentException raised by the store lookups inside this try.
                final IDProvider.UidType uidType = IDProvider.UidType.valueOf(uidTypeString);
                final Store store = userService.getStore(uidType.getStoreType(), false);
                provider = store.getStoreElement(uid, uidType);
                if (provider == null) {
                    context.logError("Element having uid '" + uid + "' and uid type '" + uidTypeString + "' could not be found, skipping import");
                }
            } catch (final IllegalArgumentException e) {
                context.logError("Invalid uid type '" + uidTypeString + "', skipping import");
            }
        } else if (element.hasAttribute(ID_ATTRIBUTE)) {
            Store.Type type;
            if (element.hasAttribute(STORE_TYPE_ATTRIBUTE)) {
                // An unrecognized store type name that yields null ends up in the
                // invalid-store-type log below.
                type = Store.Type.forName(element.getAttribute(STORE_TYPE_ATTRIBUTE));
            } else {
                try {
                    // A NoSuchElementException from the features lookup is logged here and leaves
                    // type null. A null return, for an unclassified class, also reaches the log
                    // below.
                    type = determineStoreType(clazz);
                } catch (final NoSuchElementException e) {
                    context.logError("Element type could not be determined for tag name '" + element.getTagName() + "', skipping import");
                    type = null;
                }
            }

            if (type != null) {
                final Store store = userService.getStore(type, false);
                final String elementId = element.getAttribute(ID_ATTRIBUTE);
                // A non-numeric id throws NumberFormatException; it is outside the try above, and
                // no caller in this class catches it.
                provider = store.getStoreElement(Long.parseLong(elementId));
                if (provider == null) {
                    context.logError("Element having id '" + elementId + "' and store type '" + type.getName() + "' could not be found, skipping import");
                }
            } else {
                context.logError("Invalid store type '" + element.getAttribute(STORE_TYPE_ATTRIBUTE) + "', skipping import");
            }
        }
        return provider;
    }

    /**
     * Export and import both use this rule, so they agree on which XML children mirror store
     * children.
     */
    private static boolean handleChildren(final IDProvider element) {
        return element.isFolder();
    }

    /**
     * Used when an id-identified element lacks storeType. It prefers the store of the class's uid
     * type, then checks class families: global store folder, body, section and project properties,
     * then page body and section, then content folder. Any other class returns null.
     */
    private static Store.Type determineStoreType(final Class<? extends StoreElement> clazz) throws NoSuchElementException {
        final StoreElements.Features features = StoreElements.getFeatures(clazz);
        final IDProvider.UidType uidType = features.uidType();
        if (uidType != null) {
            return uidType.getStoreType();
        }
        if (GCAFolder.class.isAssignableFrom(clazz) || GCABody.class.isAssignableFrom(clazz) || GCASection.class.isAssignableFrom(clazz) || ProjectProperties.class.isAssignableFrom(clazz)) {
            return Store.Type.GLOBALSTORE;
        }
        if (Body.class.isAssignableFrom(clazz) || Section.class.isAssignableFrom(clazz)) {
            return Store.Type.PAGESTORE;
        }
        if (ContentFolder.class.isAssignableFrom(clazz)) {
            return Store.Type.CONTENTSTORE;
        }
        return null;
    }

    /**
     * Creates the DTD describing the translation xml format.
     *
     * @return created instance
     */
    public static DTD createDTD() {
        // The root allows any number of element types plus text for the metadata CDATA. It
        // requires sourceLanguage and version, the two attributes that import insists on, but it
        // does not declare the legacy language attribute that import also accepts.
        final DTD dtd = new DTD();
        final ElementType rootElementType = dtd.getElementType(ROOT_TAG_NAME);
        rootElementType.setQuantifier(ElementType.Quantifier.ANY);
        rootElementType.allowContentElementTypes("#PCDATA");
        rootElementType.addAttribute(SOURCE_LANGUAGE_ATTRIBUTE, Attribute.Type.NMTOKEN, true);
        rootElementType.addAttribute(VERSION_ATTRIBUTE, Attribute.Type.CDATA, true);

        // Declares one element type per type that has a registered handler, each obtained from the
        // root element type by its tag.
        for (final Class<? extends IDProvider> clazz : ElementTranslationHandlers.getRegisteredTypes()) {
            try {
                final StoreElements.Features features = StoreElements.getFeatures(clazz);
                final ElementType elementType = rootElementType.getElementType(features.tag());

                // Required on every element type, to match export, which always writes the
                // revision.
                elementType.addAttribute(REVISION_ATTRIBUTE, Attribute.Type.NMTOKEN, true);

                // Declares the same identifying pair that export writes for this kind of element.
                if (features.uidType() != null) {
                    elementType.addAttribute(UID_ATTRIBUTE, Attribute.Type.CDATA);
                    elementType.addAttribute(UID_TYPE_ATTRIBUTE, Attribute.Type.NMTOKEN);
                } else {
                    elementType.addAttribute(ID_ATTRIBUTE, Attribute.Type.NMTOKEN);
                    elementType.addAttribute(STORE_TYPE_ATTRIBUTE, Attribute.Type.NMTOKEN);
                }

                if (TemplateProvider.class.isAssignableFrom(clazz)) {
                    elementType.addAttribute("templateid", Attribute.Type.NMTOKEN);
                }

                // A null list leaves the element type as a leaf. Otherwise its content is limited
                // to the tags of the allowed child types.
                final Collection<Class<? extends IDProvider>> childClazzes = ElementTranslationHandlers.getAllowedChildTypes(clazz);
                if (childClazzes != null) {
                    elementType.setQuantifier(ElementType.Quantifier.AT_LEAST_ONCE);
                    for (final Class<? extends IDProvider> childClazz : childClazzes) {
                        final StoreElements.Features childFeatures = StoreElements.getFeatures(childClazz);
                        elementType.allowContentElementTypes(childFeatures.tag());
                    }
                }

                // handle data
                if (DataProvider.class.isAssignableFrom(clazz) && !PageRefFolder.class.isAssignableFrom(clazz)) {
                    elementType.allowContentElementTypes("CMS_VALUE");
                }

                // finalize via translation handler
                final ElementTranslationHandler<? extends IDProvider> handler = ElementTranslationHandlers.get(clazz);
                // The handler may add further attributes or content types of its own.
                if (handler != null) {
                    handler.extendDTD(elementType);
                }
            } catch (NoSuchElementException e) {
                // element type not listed by store classification, no further required
            }
        }

        // add handling of data values
        final ElementType valueElementType = dtd.getElementType("CMS_VALUE");
        valueElementType.setQuantifier(ElementType.Quantifier.ANY);
        valueElementType.addAttribute("name", Attribute.Type.CDATA, true);
        valueElementType.allowContentElementTypes("#PCDATA");

        for (final EditorValueTranslationHandler<?> handler : EditorValueTranslationHandlers.get()) {
            handler.extendDTD(valueElementType);
        }

        return dtd;
    }

    /**
     * Always returns an InputSource, so the parser reads that short string instead of opening any
     * system id. DTD references get a single space, and every other external entity gets empty
     * input.
     */
    private static class TranslationEntityResolver implements EntityResolver {
        @Override
        public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
            if (systemId.endsWith(".dtd")) {
                // suppress/ignore locating dtd
                return new InputSource(new StringReader(" "));
            }
            // never load other external entities
            return new InputSource(new StringReader(""));
        }
    }
}
