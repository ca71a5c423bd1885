/*
 * Maps element tag names to small factories that build the page-store element classes from an
 * attribute map, and shares one handler through INSTANCE, whose constructor is private.
 * getElementFactory looks the tag up in a fixed static table and defers to the superclass for any
 * tag not in it. "SECTION" is the only tag with three outcomes, chosen from the attribute keys
 * written when the element was created.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.StoreHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * @see de.galbevo.firstspirit.store.access.StoreHandler
 */
public class PageStoreHandler extends StoreHandler {
    //----------------------------------------------------------------------------
    // Static
    //----------------------------------------------------------------------------

    public static final StoreHandler INSTANCE = new PageStoreHandler();

    /**
     * Checks keys in order, so "contentsource" wins over "reference": a map holding both gives a
     * Content2SectionImpl, and one holding neither gives a plain SectionImpl.
     */
    private static class SectionFactory implements ElementFactory {
        @Override
        public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
            if (attributeMap.containsKey("contentsource")) {
                return new Content2SectionImpl(store, parent, attributeMap);
            } else if (attributeMap.containsKey("reference")) {
                return new SectionReferenceImpl(store, parent, attributeMap);
            } else {
                return new SectionImpl(store, parent, attributeMap);
            }
        }
    }

    private static class PageFactory implements ElementFactory {
        @Override
        public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
            return new PageImpl(store, parent, attributeMap);
        }
    }

    private static class BodyFactory implements ElementFactory {
        @Override
        public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
            return new BodyImpl(store, parent, attributeMap);
        }
    }

    private static class PageFolderFactory implements ElementFactory {
        @Override
        public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
            return new PageFolderImpl(store, parent, attributeMap);
        }
    }

    private static class ArchivFactory implements ElementFactory {
        @Override
        public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
            return new ArchiveImpl(store, parent, attributeMap);
        }
    }

    /**
     * Unlike the other factories, this one ignores store and parent and builds the root from the
     * context's user service, element cache and release flag.
     */
    private static class PageStoreRootFactory implements ElementFactory {
        @Override
        public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
            return new PageStoreRootImpl(context.getUserService(), context.getElementCache(), attributeMap, context.isRelease());
        }
    }

    /**
     * Filled once in the static block below and never changed afterwards in this class; keys are
     * matched by exact, case-sensitive tag name.
     */
    private static final Map<String, ElementFactory> ELEMENT_FACTORIES = new HashMap<String, ElementFactory>(6);

    static {
        ELEMENT_FACTORIES.put("SECTION", new SectionFactory());
        ELEMENT_FACTORIES.put("PAGE", new PageFactory());
        ELEMENT_FACTORIES.put("BODY", new BodyFactory());
        ELEMENT_FACTORIES.put("PAGENODE", new PageFolderFactory());
        ELEMENT_FACTORIES.put("ARCHIVE", new ArchivFactory());
        ELEMENT_FACTORIES.put("PAGESTORE", new PageStoreRootFactory());
    }

    //----------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------

    private PageStoreHandler() {
    }

    @Override
    protected ElementFactory getElementFactory(final String qName) {
        final ElementFactory elementFactory = ELEMENT_FACTORIES.get(qName);
        // A tag missing from the table, such as "TEMPLATE", yields null from the map, so the
        // superclass lookup handles it.
        return elementFactory != null ? elementFactory : super.getElementFactory(qName);
    }
}
