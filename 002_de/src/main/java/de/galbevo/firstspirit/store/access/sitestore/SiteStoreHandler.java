/*
 * Maps the tag names of site-store elements to factories that build the matching element objects
 * while a store is read. A single shared handler holds a static table filled once at class load.
 * getElementFactory looks a tag up there and falls back to the superclass for any tag the table
 * lacks. Each nested factory receives the parse context, tag name, store, parent and attribute map
 * and builds one implementation type; the ContentParameter factory can return null.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.BasicStoreElementImpl;
import de.galbevo.firstspirit.store.access.StoreHandler;

import java.util.HashMap;
import java.util.Map;

public class SiteStoreHandler extends StoreHandler {

    /**
     * Shared handler; the private constructor keeps other instances from being made.
     */
    public static final StoreHandler INSTANCE = new SiteStoreHandler();
    /**
     * Written only during class initialization and only read afterwards, which the JVM's
     * class-initialization guarantees make visible to all threads without locking.
     */
    private static final Map<String, ElementFactory> ELEMENT_FACTORIES = new HashMap<String, ElementFactory>(16);

    static {
        ELEMENT_FACTORIES.put("SITESTORE", new SiteStoreRootFactory());
        ELEMENT_FACTORIES.put("SITENODE", new PageRefFolderFactory());
        ELEMENT_FACTORIES.put("NODE_LANG_SPEC", new FolderLangSpecFactory());
        ELEMENT_FACTORIES.put("PAGEREF", new PageRefFactory());
        ELEMENT_FACTORIES.put("PAGE_LANG_SPEC", new PageLangSpecFactory());
        ELEMENT_FACTORIES.put("CONTENTPARAMETER", new ContentParameterFactory());
        ELEMENT_FACTORIES.put("PAGEGROUP", new PageGroupFactory());

        // ORDER and PARAM share one stateless factory; it passes the tag name on, so the generic
        // element still knows which of the two tags it came from.
        final BasicStoreElementFactory basicStoreElementFactory = new BasicStoreElementFactory();
        ELEMENT_FACTORIES.put("ORDER", basicStoreElementFactory);
        ELEMENT_FACTORIES.put("PARAM", basicStoreElementFactory);

        ELEMENT_FACTORIES.put("DOCGROUP", new DocGroupFactory());
        ELEMENT_FACTORIES.put("DOCLINK", new DocLinkFactory());
    }


    private SiteStoreHandler() {
        // this class is a singleton
    }


    @Override
    protected ElementFactory getElementFactory(final String qName) {
        final ElementFactory elementFactory = ELEMENT_FACTORIES.get(qName);
        return elementFactory != null ? elementFactory : super.getElementFactory(qName);
    }


    /**
     * The only factory that uses the context, taking its user service, element cache and release
     * flag; the store, parent and tag arguments are ignored because the root has no parent.
     */
    private static class SiteStoreRootFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new SiteStoreRootImpl(context.getUserService(), context.getElementCache(),
					attributeMap, context.isRelease());
		}
	}

	private static class PageRefFolderFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new PageRefFolderImpl(store, parent, attributeMap);
		}
	}

	private static class FolderLangSpecFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new FolderLangSpecImpl(store, parent, attributeMap);
		}
	}

	private static class PageRefFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new PageRefImpl(store, parent, attributeMap);
		}
	}

	private static class PageLangSpecFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new PageLangSpecImpl(store, parent, attributeMap);
		}
	}

	/**
	 * Builds a Content2 parameter element only when the tag carries a templateid attribute;
	 * otherwise create returns null instead of an element.
	 */
	private static class ContentParameterFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			if (attributeMap.containsKey("templateid")) {
				return new Content2ParamsImpl(store, parent, attributeMap);
			}

			return null;
		}
	}

	private static class PageGroupFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new PageGroupImpl(store, parent, attributeMap);
		}
	}

	/**
	 * Generic element for tags without a dedicated class, keeping the tag name next to the
	 * attributes.
	 */
	private static class BasicStoreElementFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new BasicStoreElementImpl(store, parent, qName, attributeMap);
		}
	}

	private static class DocGroupFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new DocumentGroupImpl(store, parent, attributeMap);
		}
	}

	private static class DocLinkFactory implements ElementFactory {

		@Override
		public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
			return new DocLinkImpl(store, parent, attributeMap);
		}
	}
}
