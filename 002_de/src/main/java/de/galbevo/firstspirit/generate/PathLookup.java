package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;

/**
 * Interface to query for the path where a page folder or media folder is expected to be.
 */
public interface PathLookup {

	/** Singleton instance of PathLookup. **/
	public static final PathLookup INSTANCE = new PathLookup() {

		@Override
		public String lookupPath(final IDProvider node, final Language language, final TemplateSet templateSet) {
			if (node == null) {
				throw new NullPointerException("no node provided");
			}
			if (language == null) {
				throw new NullPointerException("no language provided");
			}

			final String url;
			if (node instanceof SiteStoreFolder) {
				if (templateSet == null) {
					throw new NullPointerException("no templateSet provided");
				}
				url = ((SiteStoreFolder) node).getStoredUrl(language, templateSet);
			} else if (node instanceof MediaFolder) {
				url = ((MediaFolder) node).getStoredUrl(language);
			} else {
				// Only site store and media store folders have stored URLs; other nodes yield
				// null.
				return null;
			}

			if (url != null) {
				String lookupPath = url;
				// Strips every trailing slash, so "/a//" becomes "/a" and "/" becomes "" before
				// the leading slash is added again.
				while (lookupPath.endsWith("/")) {
					lookupPath = lookupPath.substring(0, lookupPath.length() - 1); // remove trailing /
				}
				// Absolute http(s) URLs keep their form; any other path gets a leading slash, e.g.
				// "a/b" becomes "/a/b".
				if (!lookupPath.startsWith("/") && !lookupPath.startsWith("http://") && !lookupPath.startsWith("https://")) {
					// Always have a leading /, but only if url is not already absolute.
					lookupPath = '/' + lookupPath;
				}
				// A stored root URL of "/" comes back as "/", as the slash is stripped and then
				// added again.
				return lookupPath;
			} else if (node instanceof Store) {
				// special case: root nodes return an empty string instead of null
				return "";
			} else {
				// A non-root folder without a stored URL yields null, while a root yields "".
				return null;
			}
		}
	};

	/**
	 * Returns the path for node.
	 * The returned path:
	 * <ul>
	 * <li>Always contains a leading slash (<code>"/"</code>), unless it is an absolute http(s) URL</li>
	 * <li>It never contains a trailing slash (<code>"/"</code>)</li>
	 * </ul>
	 * In the special case of the root node without a stored URL, an empty String is returned.
	 *
	 * @param node         a SiteStoreFolder or MediaFolder which path should be queried
	 * @param language     the page url can change between languages
	 * @param templateSet  needed when calling this method on SiteStoreFolder
	 * @return the path or null if it's unknown
	 * @throws NullPointerException if node or language is null
	 */
	public String lookupPath(final IDProvider node, final Language language, final TemplateSet templateSet);
}
