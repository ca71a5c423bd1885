package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static registry of translation handlers and allowed child node types per store element class.
 */
public class ElementTranslationHandlers {

	/**
	 * Insertion order matters: get returns the first registered type assignable from the requested
	 * class.
	 */
	private static final LinkedHashMap<Class<?>, Object> _handlers = new LinkedHashMap<Class<?>, Object>();
	private static final Map<Class<? extends IDProvider>, Collection<Class<? extends IDProvider>>> _types = new HashMap<Class<? extends IDProvider>, Collection<Class<? extends IDProvider>>>();

	static {
		//GlobalContentArea
		register(GlobalContentArea.class, null, GCAFolder.class, GCAPage.class);
		register(GCAFolder.class, null, GCAFolder.class, GCAPage.class);
		// No varargs yields an empty list, so this type is registered with no children rather than
		// left out.
		register(GCAPage.class, null);
		//PageStore
		register(PageStoreRoot.class, null, PageFolder.class, Page.class);
		register(PageFolder.class, null, PageFolder.class, Page.class);
		register(Page.class, new PageTranslationHandler());
		//ContentStore
		register(ContentStoreRoot.class, null, ContentFolder.class, Content2.class);
		register(ContentFolder.class, null, ContentFolder.class, Content2.class);
		register(Content2.class, new Content2TranslationHandler());
		//MediaStore
		register(MediaStoreRoot.class, null, MediaFolder.class, Media.class);
		register(MediaFolder.class, null, MediaFolder.class, Media.class);
		register(Media.class, new MediaTranslationHandler());
		//SiteStore
		register(SiteStoreRoot.class, new SiteStoreRootTranslationHandler(), PageRefFolder.class, PageRef.class);
		register(PageRefFolder.class, new PageRefFolderTranslationHandler(), PageRefFolder.class, PageRef.class);
		register(PageRef.class, new PageRefTranslationHandler());
		//DataProvider
		register(DataProvider.class, new DataProviderTranslationHandler());
	}

	private ElementTranslationHandlers() {
	}

	/**
	 * Registers an individual {@link ElementTranslationHandler} for a given type of {@link IDProvider}. In addition possible sub-node
	 * element types can be passed which are permitted below the registered type.
	 *
	 * @param type    The element type
	 * @param handler The handler for the element type, or <code>null</code> to register child types only
	 * @param types   The (node) types which are permitted as sub nodes from the element type
	 * @param <T>     the define type of the element
	 */
	@SuppressWarnings({"TypeParameterHidesVisibleType", "MethodParameterNamingConvention"})
	private static <T extends IDProvider, H extends ElementTranslationHandler<T>> void register(Class<T> type, H handler, Class<? extends IDProvider>... types) {
		if (handler != null) {
			_handlers.put(type, handler);
		}
		if (types != null) {
			// Every call passes a non-null varargs array, so every registered class ends up in
			// _types even with a null handler.
			_types.put(type, Arrays.asList(types));
		}
	}

	/**
	 * Obtains a {@link ElementTranslationHandler} for a given {@link IDProvider} element.
	 *
	 * @param o   The origin element (node type from the model)
	 * @param <T> the node type
	 * @return {@link ElementTranslationHandler} or <code>null</code> if the handler could not be found
	 */
	@SuppressWarnings({"TypeParameterHidesVisibleType", "MethodParameterNamingConvention"})
	public static <T extends IDProvider> ElementTranslationHandler<T> get(T o) {
		// The runtime class is looked up, so implementation classes match through
		// isAssignableFrom.
		return get((Class<T>) o.getClass());
	}

	/**
	 * Obtains a {@link ElementTranslationHandler} by a given Class (element type from the model).
	 *
	 * @param clazz The class for which the handler should get returned (may not be <code>null</code>)
	 * @param <T>   The element type of the class
	 * @return {@link ElementTranslationHandler} for the passed type or <code>null</code> if the handler could not be found
	 */
	public static <T extends IDProvider> ElementTranslationHandler<T> get(Class<T> clazz) {
		for (Map.Entry<Class<?>, Object> entry : _handlers.entrySet()) {
			Class<?> type = entry.getKey();
			// Matching on supertypes means a subclass of a registered type gets that handler; the
			// first match in registration order wins.
			if (type.isAssignableFrom(clazz)) {
				return (ElementTranslationHandler<T>) entry.getValue();
			}
		}

		return null;
	}

	/**
	 * Obtains a collection of supported (node) element types from the model. They are registered in the static initializer.
	 *
	 * @return A collection of supported types
	 */
	public static Collection<Class<? extends IDProvider>> getRegisteredTypes() {
		// Keys come from a HashMap, so their iteration order is not defined.
		return Collections.unmodifiableCollection(_types.keySet());
	}

	/**
	 * Obtains the allowed child types of a given type (node) if applicable.
	 *
	 * @param type The type to be resolved.
	 * @param <T>  the type
	 * @return a collection of allowed child types for the given type or <code>null</code> if none were registered
	 */
	@SuppressWarnings("TypeParameterHidesVisibleType")
	public static <T extends IDProvider> Collection<Class<? extends IDProvider>> getAllowedChildTypes(Class<T> type) {
		// The lookup is exact on the class, with no supertype matching as in get.
		final Collection<Class<? extends IDProvider>> types = _types.get(type);
		return types != null ? Collections.unmodifiableCollection(types) : null;
	}
}
