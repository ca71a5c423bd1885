/*
 * Lets a previewable element supply, per language, the form data, metadata, store and release flag
 * needed to evaluate its snippet.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.forms.FormData;

public interface SnippetPreviewable {

	SnippetDataProvider getSnippetDataProvider(Language language);

	interface SnippetDataProvider {
		FormData getFormData();

		FormData getMetaData();

		Store getStore();

		boolean isRelease();
	}
}
