/*
 * Immutable holder pairing the resolved element with its language, built by
 * PreviewIdAgentImpl.getDescriptor; the language is null when the preview id refers to meta data.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

final class PreviewIdDescriptorImpl implements PreviewIdDescriptor {

	private final IDProvider _element;
	private final Language _language;

	PreviewIdDescriptorImpl(IDProvider element, Language language) {
		_element = element;
		_language = language;
	}

	@Override
	public Language getLanguage() {
		return _language;
	}

	@Override
	public IDProvider getElement() {
		return _element;
	}

}
