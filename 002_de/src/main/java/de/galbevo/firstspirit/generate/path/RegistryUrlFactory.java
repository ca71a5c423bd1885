/*
 * Wraps another UrlFactory so that each generated URL is remembered in a UrlRegistry and stays
 * unique. A getUrl call returns a path already stored for the node's key when there is one.
 * Otherwise it asks the delegate, resolves clashes by appending -2, -3 and so on before the
 * extension, and stores the result under the construction timestamp. setUp must run first, since
 * it sets up the delegate and reads the removal flag.
 */
package de.galbevo.firstspirit.generate.path;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.generate.UrlFactory;
import de.galbevo.firstspirit.generate.UrlFactoryContext;
import de.galbevo.firstspirit.manager.RegistryManager;

import java.util.List;

public class RegistryUrlFactory implements UrlFactory {

	private static final Class<?> LOGGER = RegistryUrlFactory.class;

	static final String REMOVE_DELETED = "removedeleted";

	private final UrlRegistry           _registry;
	private final UrlFactory            _delegate;
	private final long                  _timestamp;
	private       boolean               _removeDeletedEntries;

	public RegistryUrlFactory(final RegistryManager registryManager, final long projectId, final long sessionId, final UrlFactory delegate, final long timestamp) {
		this(new UrlRegistry(registryManager, projectId, sessionId), delegate, timestamp);
	}

	/**
	 * Takes the registry directly instead of building one from a RegistryManager.
	 */
	RegistryUrlFactory(final UrlRegistry registry, final UrlFactory delegate, final long timestamp) {
		_registry = registry;
		_delegate = delegate;
		_timestamp = timestamp;
	}

	@Override
	public void setUp(final UrlFactoryContext context) {

		_delegate.setUp(context);

		// get parameters
		final String removeDeleted = context.getParameters().get(REMOVE_DELETED);
		// The values "yes" or "true" in any case, or exactly "1", enable removal of entries for
		// deleted nodes; any other value, including a missing one, disables it.
		_removeDeletedEntries = "yes".equalsIgnoreCase(removeDeleted) || "true".equalsIgnoreCase(removeDeleted) || "1".equals(removeDeleted);
	}

	@Override
	public String getUrl(final ContentProducer node, final TemplateSet templateSet, final Language language, final PageParams pageParams) {

		// get key
		final SSNodeKey key = new SSNodeKey(node, templateSet, language, pageParams);

		// get generated url
		boolean store = true;

		final UrlRegistry.PathEntry entry = _registry.getPathEntry(key);
		if (entry != null) {
			// A non-empty path for this timestamp wins, and the delegate is not called.
			final String path = entry.getPath(_timestamp);
			if (path != null && !path.isEmpty()) {
				return path;
			}
			// store only if the entry holds no path yet
			final String storedPath = entry.getPath();
			store = storedPath == null || storedPath.isEmpty();
		}
		String path = _delegate.getUrl(node, templateSet, language, pageParams);

		// drop the leading character in front of an absolute URL
		if (path.startsWith("http://", 1) || path.startsWith("https://", 1)) {
			path = path.substring(1);
		}
		final String url = unifyAndStore(node, key, path, store);

		// register detail page association, if applicable
		if (pageParams instanceof ContentMultiPageParams.ContentPageParams) {
			// Only content page params carry data; the page ref, template set, language and params
			// are linked to that data in the registry once the URL is known.
			assert node instanceof PageRef : "wrong type: " + node.getClass();
			_registry.associate(((ContentMultiPageParams.ContentPageParams)pageParams).getData(), (PageRef)node, templateSet, language, pageParams);
		}

		// done
		return url;
	}

	@Override
	public String getUrl(final Media node, final Language language, final Resolution resolution) {

		// get key
		final MSNodeKey key = new MSNodeKey(node, language, resolution);

		// get generated url
		boolean store = true;

		final UrlRegistry.PathEntry entry = _registry.getPathEntry(key);
		if (entry != null) {
			final String path = entry.getPath(_timestamp);
			// Unlike the site-store variant, an empty stored path is also returned here.
			if (path != null) {
				return path;
			}
			// store only if the entry holds no path yet
			store = entry.getPath() == null;
		}

		final String path = _delegate.getUrl(node, language, resolution);

		return unifyAndStore(node, key, path, store);
	}

	/**
	 * Checks the path against the registry and swaps in a unified one on conflict. Store is false
	 * when the entry already holds a path, so that path is not overwritten.
	 */
	private String unifyAndStore(final IDProvider node, final IDProviderKey key, String path, final boolean store) {

		// get user service
		final UserService us = node.getStore().getUserService();

		// check uniqueness
		if (!isFree(path, key, us)) {
			// URL conflict
			path = unifyPath(path, key, us);
		}

		// store path
		if (store) {
			try {
				_registry.setPath(key, path, _timestamp);
			} catch (RuntimeException e) {
				Logging.logInfo("cannot save generated url " + key + " / " + path + " - " + e, LOGGER);
			}
		}
		return path;
	}


	private String unifyPath(final String basePath, final IDProviderKey target, final UserService us) {

		// extract file suffix
		final int      dotIndex = basePath.lastIndexOf('.');
		final String   uri;
		final String   ext;
		// limit suffix length
		if (dotIndex != -1 && basePath.length() - dotIndex <= 8) {
			uri = basePath.substring(0, dotIndex);
			ext = basePath.substring(dotIndex);
		}
		else {
			uri = basePath;
			ext = "";
		}

		int        suffix     = 2;
		String     unifiedUri;
		// Runs until isFree accepts a candidate, so the number of tries grows with how many
		// variants are already taken.
		while (true) {
			unifiedUri = uri + '-' + suffix + ext;
			if (isFree(unifiedUri, target, us)) {
				break;
			}
			suffix++;
		}

		Logging.logWarning("URI conflict detected for " + target + ", unified URI: " + unifiedUri, LOGGER);

		return unifiedUri;
	}

	/**
	 * A path is free when no key holds it or only the target itself does; two or more holders
	 * always mean it is taken.
	 */
	private boolean isFree(final String path, final IDProviderKey target, final UserService us) {
		final List<IDProviderKey> entries = _registry.getEntries(path);
		if (entries.size() == 0) {
			// free URI
			return true;
		} else if (entries.size() == 1) {
			// stored element
			final IDProviderKey storedKey = entries.get(0);
			if (target.equals(storedKey)) {
				// same element
				return true;
			} else if (_removeDeletedEntries) {
				final StoreElement element = storedKey.getStoreElement(us);
				// With removal enabled, a single holder that no longer resolves to a node has its
				// entry deleted, and the check then runs again on the fresh entry list.
				if (element == null && _registry.deletPath(storedKey)) {

					// cleanup path storage for missing node and check again
					Logging.logInfo("removed storage for deleted node " + storedKey + " to free url '" + path + '\'', LOGGER);
					return isFree(path, target, us);
				}
			}
		}
		return false;
	}
}
