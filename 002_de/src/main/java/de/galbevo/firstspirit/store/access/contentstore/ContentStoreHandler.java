/*
 * Maps element names to factories that build the content store's element objects, and exposes
 * itself as one shared handler. getElementFactory first looks in a static map filled once when the
 * class loads, and falls back to the base handler for any other name. The nested factories only
 * forward the parent store, parent element and attribute map to a constructor, except the root
 * factory, which takes its settings from the store context instead.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.StoreHandler;
import de.galbevo.firstspirit.store.access.sitestore.Content2ParamsImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler for the content store.
 *
 * @see de.galbevo.firstspirit.store.access.StoreHandler
 */
public final class ContentStoreHandler extends StoreHandler {

	/**
	 * The constructor is private, so this field holds the only instance of the handler.
	 */
	public static final StoreHandler INSTANCE = new ContentStoreHandler();

	/**
	 * Only read after the static block fills it; lookups are exact, case-sensitive matches on the
	 * element name.
	 */
	private static final Map<String, ElementFactory> ELEMENT_FACTORIES = new HashMap<>(7);

	static {
		ELEMENT_FACTORIES.put("CONTENT2", new Content2Factory());
		ELEMENT_FACTORIES.put("CONTENTFOLDER", new ContentFolderFactory());
		ELEMENT_FACTORIES.put("CONTENTSTORE", new ContentStoreRootFactory());
		ELEMENT_FACTORIES.put("CONTENTPARAMETER", new ContentParameterFactory());
	}

	private ContentStoreHandler() {
		//empty
	}

	@Override
	protected ElementFactory getElementFactory(final String elementName) {
		final ElementFactory elementFactory = ELEMENT_FACTORIES.get(elementName);
		// A name outside the four registered ones, for example one shared by all stores, is
		// resolved by the base handler instead of returning null here.
		return elementFactory != null ? elementFactory : super.getElementFactory(elementName);
	}

	/**
	 * Creates parameter elements.
	 */
	private static class ContentParameterFactory implements ElementFactory {
		public AbstractStoreElement create(final AccessStoreContext storeContext, final String elementName, final Store parent,
				final StoreElement parentElement, final Map<String, String> attributes) {
			// Parameter elements reuse the site store's parameter implementation rather than a
			// content store class.
			return new Content2ParamsImpl(parent, parentElement, attributes);
		}
	}

	/**
	 * Creates content elements.
	 */
	private static class Content2Factory implements ElementFactory {
		public AbstractStoreElement create(final AccessStoreContext storeContext, final String elementName, final Store parent,
				final StoreElement parentElement, final Map<String, String> attributes) {
			return new Content2Impl(parent, parentElement, attributes);
		}
	}

	/**
	 * Creates content folder elements.
	 */
	private static class ContentFolderFactory implements ElementFactory {
		public AbstractStoreElement create(final AccessStoreContext storeContext, final String elementName, final Store parent,
				final StoreElement parentElement, final Map<String, String> attributes) {
			return new ContentFolderImpl(parent, parentElement, attributes);
		}
	}

	/**
	 * Creates content store root elements.
	 */
	private static class ContentStoreRootFactory implements ElementFactory {
		public AbstractStoreElement create(final AccessStoreContext storeContext, final String elementName, final Store parent,
				final StoreElement parentElement, final Map<String, String> attributes) {
			// The root has no parent, so parent and parentElement are ignored; the user service,
			// element cache and release flag all come from the store context.
			return new ContentStoreRootImpl(storeContext.getUserService(), storeContext.getElementCache(), attributes, storeContext.isRelease());
		}
	}
}
