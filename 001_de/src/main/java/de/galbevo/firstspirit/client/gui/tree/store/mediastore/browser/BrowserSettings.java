/*
 * Exposes browser settings: a filter for store elements, the selected language, a flag for
 * scanning folders and an iterator over elements below a given root folder.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.Iterator;

public interface BrowserSettings
{

	Filter.TypedFilter<StoreElement> getFilter();

	Language getSelectedLanguage();

	boolean getScanFolders();

	Iterator<StoreElement> getIterator(StoreElement _rootFolder);

}
