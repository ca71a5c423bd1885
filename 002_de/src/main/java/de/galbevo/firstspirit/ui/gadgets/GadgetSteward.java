package de.galbevo.firstspirit.ui.gadgets;

import de.galbevo.firstspirit.access.Language;

/**
 * Internal stuff class to allow to get information up to the {@link EditorFormController} for a context.
 *
 * Do not implement this interface in customer code as there will be no backward compatibilty in the future.
 */
public interface GadgetSteward {

	/**
	 * Returns the UID of the form element.
	 */
	String getFormUid();

	/**
	 * Returns the display language which is the actual select language in the TabEditor.
	 */
	Language getDisplayLanguage();

}
