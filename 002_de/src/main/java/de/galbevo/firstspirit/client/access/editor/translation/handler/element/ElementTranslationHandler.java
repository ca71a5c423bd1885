package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import org.w3c.dom.Element;

/**
 * Element translation helper
 *
 */
public interface ElementTranslationHandler<T extends IDProvider> {

	/**
	 * Extends the dtd with translation-specific definitions for the given element.
	 *
	 * @param parent
	 * 	The dtd element type definition for which additional configuration must be registered
	 */
	void extendDTD(ElementType parent);

	/**
	 * Exports all translation-relevant data of a given element to an xml-element.
	 *
	 * @param element
	 * 	The element to be exported
	 * @param xml
	 * 	The xml (node) in which the translation-relevant data has to be exported
	 * @param context
	 * 	A context that helps to store meta information about the result of the export of this element
	 */
	void exportTranslatable(T element, Element xml, ExportContext<TranslationExportConfiguration> context);

	/**
	 * Imports the translation of a given element from a xml-element and applies it.
	 *
	 * @param element
	 * 	The element to be translated
	 * @param xml
	 * 	The xml node in which the translation-relevant data can be found
	 * @param context
	 * 	A context that helps to store meta information about the result of the import of this element
	 */
	void importTranslation(T element, Element xml, ImportContext<TranslationImportConfiguration> context);
}
