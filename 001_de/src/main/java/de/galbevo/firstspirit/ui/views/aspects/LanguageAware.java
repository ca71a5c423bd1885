package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.common.SignalListener;

/**
 * Describes, if a view is capable of handling content languages.
 */
public interface LanguageAware {
	/**
	 * {@link AspectType} for this {@link LanguageAware}.
	 */
	AspectType<LanguageAware> TYPE = new AspectType<LanguageAware>() {
	};

	/**
	 * Registers a listener that is signalled on changes of the language selection.
	 */
	void addSelectionListener(SignalListener listener);

	/**
	 * Returns the current {@link de.galbevo.firstspirit.access.Language}.
	 */
	Language getLanguage();
	/**
	 * Sets the current content language; listeners registered through addSelectionListener are
	 * signalled on changes of the selection.
	 */
	void setLanguage(Language language);
}
