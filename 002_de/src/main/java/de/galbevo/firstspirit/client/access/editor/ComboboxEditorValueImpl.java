/*
 * Combobox editor value whose editability comes from the form and which answers gadget property
 * queries for the selected entry and for query parameters of its option model.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ComboboxEditorValue;
import de.galbevo.firstspirit.access.editor.QueryProvider;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCombobox;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;

/**
 * Implements the <code>ComboboxEditorValue</code> interface.
 *
 */
public class ComboboxEditorValueImpl extends AbstractSingleSelectEditorValue implements ComboboxEditorValue {

	@Override
	protected boolean isEditable() {
		return getForm().editable();
	}

	@Override
	public GomCombobox getForm() {
		return (GomCombobox) super.getForm();
	}

	@Override
	protected Object getProperty(
			final Option option,
			final String name,
			final Language language)
			throws
            ValueValidationSupporting.PropertiesNotSupportedException,
            ValueValidationSupporting.UnsupportedPropertyException {
		// return selected option
		if (GadgetProperty.ENTRY.hasName(name)) {
			// ENTRY yields the selected option's value only when that value is null or a String;
			// other value types fall through to the checks below.
			final Object value = option == null ? null : option.getValue();
			// return string values only
			if (value == null || value instanceof String) {
				return value;
			}
		}

		// A non-null name means the property addresses a query parameter. It is read only when the
		// option model is a QueryProvider, and a missing parameter falls through to the
		// superclass.
		final String queryProperty = GadgetProperty.forQuery(name);
		if (queryProperty != null) {
			// return query parameters if the option model is backed by a query
			try {
				final OptionModel options = getOptionModel(language);
				if (options instanceof QueryProvider) {
					return ((QueryProvider) options).getParam(queryProperty);
				}
			} catch (QueryProvider.NoSuchParameterException e) {
				// proceed with return super.getProperty(option, name, language) below
			}
		}

		return super.getProperty(option, name, language);
	}
}
