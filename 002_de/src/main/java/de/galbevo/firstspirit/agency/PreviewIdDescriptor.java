package de.galbevo.firstspirit.agency;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * The language is null for meta-data ids.
 */
@HideJavaDoc
public interface PreviewIdDescriptor {
	/**
	 * Returns the language from this descriptor.
	 *
	 * @return the language
	 * or <code>null</code> if the previewId refers to meta data.
	 */
	Language getLanguage();

	/**
	 * PreviewIdAgentImpl never builds a descriptor with a null element.
	 */
	IDProvider getElement();
}
