/*
 * Turns XML element names read from the template store into store element objects:
 * getElementFactory looks the name up in a static table and falls back to the superclass handler
 * when the name is not listed. Each factory's create method gets the parse context, the store, the
 * already built parent element and the element's attribute map, and returns a new
 * AbstractStoreElement. Most factories just pass store, parent and attributes on to a constructor.
 * The root factory instead builds from the context. TemplateFactory chooses between page and
 * section templates. The table is filled once when the class loads and is only read afterwards, so
 * the factories hold no state of their own.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateContainer;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * A handler that adds template store element names on top of those the base StoreHandler already
 * resolves.
 */
public final class TemplateStoreHandler extends StoreHandler {

	/**
	 * The constructor is private, so this field holds the only instance and callers must use it.
	 */
	public final static TemplateStoreHandler INSTANCE = new TemplateStoreHandler();

	/**
	 * Keys are matched exactly and case-sensitively by HashMap.get, so an element named "Template"
	 * or "CHANNEL" would not hit an entry here and would go to the superclass lookup instead.
	 */
	private final static Map<String, StoreHandler.ElementFactory> ELEMENT_FACTORIES = new HashMap<String, ElementFactory>(32);
	static {
		// The root factory is the only one that reads the context; every other entry relies on an
		// existing parent element.
		ELEMENT_FACTORIES.put("TEMPLATESTORE", new TemplateStoreRootFactory());
		ELEMENT_FACTORIES.put("PAGETEMPLATES", new PageTemplatesFactory());
		ELEMENT_FACTORIES.put("SECTIONTEMPLATES", new SectionTemplatesFactory());
		ELEMENT_FACTORIES.put("TEMPLATEFOLDER", new TemplateFolderFactory());
		ELEMENT_FACTORIES.put("FORMATTEMPLATES", new FormatTemplatesFactory());
		ELEMENT_FACTORIES.put("TEMPLATE", new TemplateFactory());
		ELEMENT_FACTORIES.put("EXTENSION", new TemplateExtensionFactory());
		ELEMENT_FACTORIES.put("FORMATTEMPLATE", new FormatTemplateFactory());
		ELEMENT_FACTORIES.put("TABLEFORMATTEMPLATE", new TableFormatTemplateFactory());
		ELEMENT_FACTORIES.put("STYLETEMPLATE", new StyleTemplateFactory());
		ELEMENT_FACTORIES.put("STYLETEMPLATELINK", new StyleTemplateLinkFactory());
		ELEMENT_FACTORIES.put("ALLOWED", new AllowedFactory());
		ELEMENT_FACTORIES.put("SCRIPTS", new ScriptsFactory());
		ELEMENT_FACTORIES.put("SCRIPTFOLDER", new ScriptFolderFactory());
		ELEMENT_FACTORIES.put("SCRIPT", new ScriptFactory());
		ELEMENT_FACTORIES.put("LINKTEMPLATES", new LinkTemplatesFactory());
		ELEMENT_FACTORIES.put("LINKTEMPLATEFOLDER", new LinkTemplateFolderFactory());
		ELEMENT_FACTORIES.put("LINKTEMPLATE", new LinkTemplateFactory());
		// The key is lower case, unlike most entries, so only an element spelled "channel" creates
		// a format template channel.
		ELEMENT_FACTORIES.put("channel", new FormatTemplateChannelFactory());
		ELEMENT_FACTORIES.put("FORMATTEMPLATEFOLDER", new FormatTemplateFolderFactory());
		ELEMENT_FACTORIES.put("WORKFLOWS", new WorkflowsFactory());
		ELEMENT_FACTORIES.put("WORKFLOWFOLDER", new WorkflowFolderFactory());
		ELEMENT_FACTORIES.put("WORKFLOW", new WorkflowFactory());
		ELEMENT_FACTORIES.put("SCHEMES", new SchemesFactory());
		ELEMENT_FACTORIES.put("SCHEMAFOLDER", new SchemaFolderFactory());
		ELEMENT_FACTORIES.put("SCHEMA", new SchemaFactory());
		ELEMENT_FACTORIES.put("QUERY", new QueryFactory());
		// "TABLE" creates a table template, which is a different class from the one registered
		// under "TABLEFORMATTEMPLATE".
		ELEMENT_FACTORIES.put("TABLE", new TableTemplateFactory());
		// Lower-case "style" builds a StyleImpl, which is separate from the "STYLETEMPLATE" entry.
		ELEMENT_FACTORIES.put("style", new StyleFactory());
		ELEMENT_FACTORIES.put("TEMPLATEBODY", new TemplateBodyFactory());
	}

	/**
	 * Singleton instance.
	 */
	private TemplateStoreHandler() {
	}

	/**
	 * Entries in this table win over any factory the superclass may have for the same name. Only
	 * names that are missing here reach super.getElementFactory, so whatever it returns for
	 * unknown names is passed through unchanged.
	 */
	@Override
	protected ElementFactory getElementFactory(final String qName) {
		final ElementFactory elementFactory = ELEMENT_FACTORIES.get(qName);
		return elementFactory != null ? elementFactory : super.getElementFactory(qName);
	}

	/**
	 * Builds the store root without using the store or parent arguments. It takes the user
	 * service, element cache and release flag from the context, so the root's state follows the
	 * context it was parsed with.
	 */
	private static final class TemplateStoreRootFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new TemplateStoreRootImpl(context.getUserService(), context.getElementCache(), attributeMap, context.isRelease());
		}
	}

	/**
	 * Like most factories below, this one hands store, parent and attributes unchanged to the
	 * constructor. Linking the element into the tree is left to that constructor or to the caller.
	 */
	private static final class PageTemplatesFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new PageTemplatesImpl(store, parent, attributeMap);
		}
	}

	private static final class SectionTemplatesFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new SectionTemplatesImpl(store, parent, attributeMap);
		}
	}

	private static final class TemplateFolderFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			// The type argument of the folder is inferred from the declared AbstractStoreElement
			// return type.
			return new TemplateFolderImpl<>(store, parent, attributeMap);
		}
	}

	private static final class FormatTemplatesFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new FormatTemplatesImpl(store, parent, attributeMap);
		}
	}

	/**
	 * Picks the template class in two ways. An explicit type attribute always decides first, and
	 * the parent's template type is used only when that attribute is absent. Example: attributes
	 * {id=7} with no type under a container whose template type is SectionTemplate.class give a
	 * SectionTemplateImpl. The same attributes plus type="page" give a PageTemplateImpl whatever
	 * the parent is.
	 */
	private static final class TemplateFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			// retrieve type
			String type = attributeMap.get("type");
			if (type == null) {
				// without a type attribute the template kind is taken from the containing folder
				if (parent instanceof TemplateContainer) {
					// Classes are compared by identity, so a container reporting any other class,
					// including a subtype, matches neither branch and ends in the exception below.
					Class clazz = ((TemplateContainer)parent).getTemplateType();
					if (clazz == PageTemplate.class) {
						return new PageTemplateImpl(store, parent, attributeMap);
					} else 	if (clazz == SectionTemplate.class) {
						return new SectionTemplateImpl(store, parent, attributeMap);
					}
				}
				// Reached when the type attribute is missing and either the parent is not a
				// TemplateContainer (null included) or its template type is neither page nor
				// section. The id attribute is only used for the message and may print as null.
				throw new IllegalStateException("missing attribute 'type' for template id=" + attributeMap.get("id"));
			}
			// Calling equals on the literal is null-safe. The values are case-sensitive, so "Page"
			// or "SECTION" fall through to the exception.
			if ("page".equals(type)) {
				return new PageTemplateImpl(store, parent, attributeMap);
			} else if ("section".equals(type)) {
				return new SectionTemplateImpl(store, parent, attributeMap);
			}
			// Any type value other than exactly "page" or "section" stops element creation here
			// with an IllegalStateException.
			throw new IllegalStateException("invalid type attribute '" + type + "' for template id=" + attributeMap.get("id"));
		}
	}

	/**
	 * Registered under "EXTENSION" and builds a template extension from the parent and attributes.
	 */
	private static final class TemplateExtensionFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new TemplateExtensionImpl(store, parent, attributeMap);
		}
	}

	private static final class FormatTemplateFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new FormatTemplateImpl(store, parent, attributeMap);
		}
	}

	private static final class TableFormatTemplateFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new TableFormatTemplateImpl(store, parent, attributeMap);
		}
	}

	private static final class StyleTemplateFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new StyleTemplateImpl(store, parent, attributeMap);
		}
	}

	private static class StyleTemplateLinkFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new StyleTemplateLinkImpl(store, parent, attributeMap);
		}
	}

	/**
	 * Registered under "ALLOWED". Like its neighbours, it adds no checks of its own on the parent
	 * or the attributes.
	 */
	private static final class AllowedFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new AllowedImpl(store, parent, attributeMap);
		}
	}

	/**
	 * Registered under "TEMPLATEBODY", which is the last entry put into the table.
	 */
	private static final class TemplateBodyFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new TemplateBodyImpl(store, parent, attributeMap);
		}
	}

	/**
	 * Scripts, script folders and single scripts each have their own factory and key, so a name's
	 * level in the tree comes only from the XML element name.
	 */
	private static final class ScriptsFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new ScriptsImpl(store, parent, attributeMap);
		}
	}

	private static final class ScriptFolderFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new ScriptFolderImpl(store, parent, attributeMap);
		}
	}

	private static final class ScriptFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new ScriptImpl(store, parent, attributeMap);
		}
	}

	/**
	 * The link template root, folder and template factories follow the same pattern as the scripts
	 * group.
	 */
	private static final class LinkTemplatesFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new LinkTemplatesImpl(store, parent, attributeMap);
		}
	}

	private static final class LinkTemplateFolderFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new LinkTemplateFolderImpl(store, parent, attributeMap);
		}
	}

	private static final class LinkTemplateFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new LinkTemplateImpl(store, parent, attributeMap);
		}
	}

	/**
	 * Builds the element behind the lower-case "channel" key.
	 */
	private static final class FormatTemplateChannelFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new FormatTemplateChannelImpl(store, parent, attributeMap);
		}
	}

	private static final class FormatTemplateFolderFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new FormatTemplateFolderImpl(store, parent, attributeMap);
		}
	}

	/**
	 * The workflows root, folder and single workflow are created here. Resolving a workflow by id
	 * happens in the store root, not during parsing.
	 */
	private static final class WorkflowsFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new WorkflowsImpl(store, parent, attributeMap);
		}
	}

	private static final class WorkflowFolderFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new WorkflowFolderImpl(store, parent, attributeMap);
		}
	}

	private static final class WorkflowFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new WorkflowImpl(store, parent, attributeMap);
		}
	}

	private static final class SchemesFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new SchemesImpl(store, parent, attributeMap);
		}
	}

	private static final class SchemaFolderFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new SchemaFolderImpl(store, parent, attributeMap);
		}
	}

	/**
	 * Unlike the other factories, this one casts the parent to DefaultStoreElement, so a schema
	 * under a parent of any other type fails with a ClassCastException during parsing.
	 */
	private static final class SchemaFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new SchemaImpl(store, (DefaultStoreElement) parent, attributeMap);
		}
	}

	/**
	 * "QUERY" elements are built with the plain StoreElement parent and need no cast.
	 */
	private static final class QueryFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new QueryImpl(store, parent, attributeMap);
		}
	}

	private static final class TableTemplateFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new TableTemplateImpl(store, parent, attributeMap);
		}
	}

	/**
	 * The last factory. It takes the same arguments as the rest and adds no logic of its own.
	 */
	private static final class StyleFactory implements StoreHandler.ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new StyleImpl(store, parent, attributeMap);
		}
	}
}
