package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.common.TypedFilter;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.handler.value.EditorValueTranslationHelper;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Static helpers that map the variables of a Data object to CMS_VALUE nodes and back.
 */
public class DataTranslationHandler {

	/**
	 * tag name for exporting variables
	 */
	private static final String TAG_NAME = "CMS_VALUE";

	private DataTranslationHandler() {
	}

	/**
	 * Exports all translateable editor values to a given xml element using a predefined export context. By default the whole data object gets exported.
	 *
	 * @param d          data object containing the editor values to translate.
	 * @param xmlElement xml element to append the translatable values to.
	 * @param context    export parameters.
	 */
	public static void exportTranslatable(Data d, Element xmlElement, ExportContext<TranslationExportConfiguration> context) {
		exportTranslatable(d, xmlElement, context, null);
	}

	/**
	 * Exports all translateable editor values to a given xml element using a given export context and filter (variable selection).
	 *
	 * @param d          data object containing the editor values to translate.
	 * @param xmlElement xml element to append the translatable values to.
	 * @param context    export parameters.
	 * @param filter     variable selection.
	 */
	public static void exportTranslatable(Data d, Element xmlElement, ExportContext<TranslationExportConfiguration> context, TypedFilter<String> filter) {
		for (String name : d.getVariableNames()) {
			// A null filter accepts every variable.
			if (filter != null && !filter.accept(name)) {
				continue;
			}
			final DataValue value = d.get(name);
			if(value != null) {
				exportTranslatable(value, xmlElement, context);
			}
		}
	}

	/**
	 * Exports the value stored in the given {@link DataValue data value} object to an xml element, using a given export context.
	 *
	 * @param value      data value.
	 * @param xmlElement xml element to append the translatable values to.
	 * @param context    export parameters.
	 */
	public static void exportTranslatable(DataValue value, Element xmlElement, ExportContext<TranslationExportConfiguration> context) {
		final Element eValue = xmlElement.getOwnerDocument().createElement(TAG_NAME);
		eValue.setAttribute("name", value.getName());
		EditorValue<?> editorValue = value.getEditor();
		EditorValueTranslationHelper.exportTranslatable(editorValue, eValue, context);

		// Export each xml value in one self-contained value node
		if (eValue.hasChildNodes()) {
			xmlElement.appendChild(eValue);
		}
	}

	/**
	 * Imports translations from a given xml element to a given data object using a predefined import context.
	 *
	 * @param d          data object to provide values.
	 * @param xmlElement xml element to obtain translations from.
	 * @param context    import parameters.
	 */
	public static void importTranslation(Data d, Element xmlElement, ImportContext<TranslationImportConfiguration> context) {
		final boolean adoptUntranslatableContent = context.getConfiguration().adoptNotTranslateableContent();
		importTranslation(d, xmlElement, context, adoptUntranslatableContent);
	}

	/**
	 * Imports translations from a given xml element to a given data object by a passed import context and optional adopt flag.
	 * When adopting, values not contained in the xml element are taken over from the source language.
	 *
	 * @param d                          data object to provide values.
	 * @param xmlElement                 xml element to obtain translations from.
	 * @param context                    import parameters.
	 * @param adoptUntranslatableContent whether values not contained in the xml element are adopted from the source language.
	 */
	public static void importTranslation(Data d, Element xmlElement, ImportContext<TranslationImportConfiguration> context, boolean adoptUntranslatableContent) {
		// Only direct children are read, which keeps CMS_VALUE nodes nested in deeper structures
		// from being matched here.
		final List<Element> eValues = TranslationHelper.getElementsByTagName(xmlElement, TAG_NAME, false);
		final Set<String> handled = new HashSet<String>();
		for (Element eValue : eValues) {
			if (!eValue.hasAttribute("name")) {
				// Skip unnamed nodes
				context.logError("Unable to handle unnamed value node, skipping import");
				continue;
			}
			final String name = eValue.getAttribute("name");
			// The name is marked handled even when no matching value exists, so a misspelled node
			// also blocks adoption for that name.
			handled.add(name);

			final DataValue value = d.get(name);
			if (value == null) {
				context.logError("Data value named '" + name + "' could not be found, skipping import");
				continue;
			}

			final EditorValue<?> editorValue = value.getEditor();
			EditorValueTranslationHelper.importTranslation(editorValue, eValue, context);

		} // end for

		if (adoptUntranslatableContent) {
			final List<String> varNames = d.getVariableNames();
			for (String name : varNames) {
				// add returns true only for names not imported above, so only those are taken over
				// from the source language.
				if (handled.add(name)) {
					final DataValue value = d.get(name);
					if(value != null) {
						final EditorValue<?> editorValue = value.getEditor();
						EditorValueTranslationHelper.assimilateValueFromSourceLanguage(editorValue, context);
					}
				}
			}
		}
	}

}
