/*
 * Context handed to media-management items, giving the element, a remote name and language, and
 * letting an item call show with a MediaFolder or call refresh.
 */
package de.galbevo.firstspirit.webedit.plugin.media;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;

/**
 * interface to operate Media management folder.
 */
public interface MediaManagementContext extends BaseContext {

	IDProvider getElement();

	String getRemoteName();

	Language getLanguage();

	void show( MediaFolder mediaFolder );

	void refresh();
}
