package de.galbevo.firstspirit.webedit;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistType;

import java.util.Locale;

/**
 * Gives access to the current locale, the display and preview languages, and the active element of
 * the web editing user interface.
 */
public interface WebeditUiAgent {
	
	/**
	 * The anonymous subclass keeps the generic argument for specialist lookup.
	 */
	SpecialistType<WebeditUiAgent> TYPE = new SpecialistType<WebeditUiAgent>() {};
	
	/**
	 * @return locale of the current language, which is also the locale of the CMS user interface
	 */
	Locale getLocale();
	
	/**
	 * @return display language used to display the main content
	 */
	Language getDisplayLanguage();

	/**
	 * Returns the preview language of the current project. If no project is open, <code>null</code> is returned.
	 *
	 * @return preview language used for the renderer
	 * @see #getDisplayLanguage()
	 * @see ProjectAgent#getPreviewLanguage()
	 */
	Language getPreviewLanguage();
	
	/**
	 * Return the current element for which are visualized or edited inside the Webedit components.
	 *
	 * @return element that is currently active in the user interface.
	 */
	IDProvider getPreviewElement();
	
	/**
	 * Returns the name of the passed element. If a current locale (from the webapp) is provided this name will have the specified locale.
	 *
	 * @param element				the element for which the display name should be returned
	 * @return 						the display name, <code>null</code> if element is <code>null</code>
	 */
	String getDisplayName(IDProvider element);
}
