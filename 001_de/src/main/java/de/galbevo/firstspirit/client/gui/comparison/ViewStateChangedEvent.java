/*
 * Value object passed to ViewStateChangeListener when the comparison view state changes, bundling
 * the aspect, element, language and revision in final fields.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.storage.Revision;

/**
 * Event, bei dem sich der ViewState ändert.
 *
 */
class ViewStateChangedEvent {
	private final Aspect _aspect;
	private final ComparisonElement _element;
	private final Language _language;
	private final Revision _revision;

	/**
	 * Stores all four values as given without null checks; the getters return them unchanged.
	 */
	ViewStateChangedEvent(final Aspect aspect, ComparisonElement element, final Language language, final Revision revision) {
		_aspect = aspect;
		_element = element;
		_language = language;
		_revision = revision;
	}

	public Aspect getAspect() {
		return _aspect;
	}

	public ComparisonElement getElement() {
		return _element;
	}

	public Language getLanguage() {
		return _language;
	}

	public Revision getRevision() {
		return _revision;
	}
}
