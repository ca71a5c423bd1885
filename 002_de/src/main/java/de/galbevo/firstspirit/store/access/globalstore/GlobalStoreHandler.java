/*
 * Maps each global-store tag name to a factory that builds the matching element object from stored
 * data. The single instance fills its table once, in the private constructor. getElementFactory
 * looks a tag up in that table and, for any tag not listed, falls back to the inherited
 * StoreHandler lookup. Only the GLOBALSTORE factory reads the context, taking its user service,
 * element cache and release flag. Every other factory builds its element from the store, parent
 * and attribute map alone.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.StoreHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of a {@link StoreHandler} capable to read all global data elements.
 */
public class GlobalStoreHandler extends StoreHandler {

	/**
	 * The constructor is private, so this is the only instance. Its map is filled before INSTANCE
	 * is assigned and is only read afterwards.
	 */
	public static final StoreHandler INSTANCE = new GlobalStoreHandler();

	/**
	 * Each key must equal the tag its element reports from getTagName, for example GCA_PAGE for
	 * GCAPageImpl. A tag missing from this map goes to the superclass lookup instead.
	 */
	private final Map<String, ElementFactory> _factories = new HashMap<>();

	private GlobalStoreHandler() {
		_factories.put("GLOBALSTORE", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				// The root gets no store or parent. It is built from the context's user service,
				// element cache and release flag, matching the GlobalStoreRootImpl constructor.
				return new GlobalStoreRootImpl(context.getUserService(), context.getElementCache(), attributeMap, context.isRelease());
			}
		});

		_factories.put("GLOBALCONTENT", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				return new GlobalContentAreaImpl(store, parent, attributeMap);
			}
		});
		_factories.put("GLOBALCONTENTNODE", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				return new GCAFolderImpl(store, parent, attributeMap);
			}
		});

		_factories.put("GCA_PAGE", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				return new GCAPageImpl(store, parent, attributeMap);
			}
		});
		_factories.put("GCA_BODY", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				return new GCABodyImpl(store, parent, attributeMap);
			}
		});
		_factories.put("GCA_SECTION", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				return new GCASectionImpl(store, parent, attributeMap);
			}
		});

		// The settings tags map to their properties implementations and are built the same way as
		// the content elements.
		_factories.put("USERSETTINGS", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				return new UserPropertiesImpl(store, parent, attributeMap);
			}
		});

		_factories.put("PROJECTSETTINGS", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				return new ProjectPropertiesImpl(store, parent, attributeMap);
			}
		});
		_factories.put("URLSETTINGS", new ElementFactory() {
			@Override
			public AbstractStoreElement create(final AccessStoreContext context, final String qName, final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
				return new URLPropertiesImpl(store, parent, attributeMap);
			}
		});
	}

	@Override
	protected ElementFactory getElementFactory(final String qName) {
		final ElementFactory elementFactory = _factories.get(qName);
		// A null lookup hands the tag to the superclass, so an entry in this map takes precedence
		// over an inherited one for the same tag.
		return elementFactory != null ? elementFactory : super.getElementFactory(qName);
	}

}
