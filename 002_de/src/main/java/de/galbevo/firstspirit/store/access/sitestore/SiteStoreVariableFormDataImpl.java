/*
 * Exposes the site-store variables held in a Data object as form fields and keeps a generated form
 * in step with them. The constructor adds one text editor per existing variable. createVariable
 * adds a variable to the data and to the form, removeVariable takes it out of both, and get reads
 * values through the wrapped data.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreVariableFormData;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

/**
 * Access implementation for extended Form data
 */
class SiteStoreVariableFormDataImpl extends DataWrappingFormData implements SiteStoreVariableFormData {

	/**
	 * Used only when createVariable creates a new data value.
	 */
	private final UserService _userService;
	/**
	 * Holds one GomText editor per variable, named after it, language-dependent and allowed to be
	 * empty.
	 */
	private GomModule _form = new GomModule();


	/**
	 * Constructor
	 * 
	 * @param data
	 *            the data value
	 * @param userService
	 *            the user service used to create variables
	 */
	SiteStoreVariableFormDataImpl(final Data data, final UserService userService) {
		super(data);
		// addVariableForm does not touch _userService, so assigning that field after the loop is
		// harmless.
		for (String varName : data.getVariableNames())
			addVariableForm(varName);
		_userService = userService;
	}

	private void addVariableForm(String varName) {
		GomText gomText = new GomText();
		gomText.setGomElementTag("FS_SITESTORE_VARIABLE_VALUE");
		gomText.setName(Designator.valueOf(varName));
		gomText.setAllowEmpty(YesNo.YES);
		gomText.setUseLanguages(YesNo.YES);
		_form.add(gomText);
	}

	@Override
	public GomEditorProvider getForm() {
		return _form;
	}

	@Override
	public FormField<String> createVariable(final Language lang, final String variableName) {
		try {
			// All three reflective failures from create surface as NoSuchFormFieldException
			// carrying the variable name; the form editor is added only after create succeeds.
			getData().create(variableName, _userService, null);
			addVariableForm(variableName);
		} catch (InstantiationException e) {
			throw new NoSuchFormFieldException(variableName);
		} catch (IllegalAccessException e) {
			throw new NoSuchFormFieldException(variableName);
		} catch (ClassNotFoundException e) {
			throw new NoSuchFormFieldException(variableName);
		}
		return get(lang, variableName);
	}

	@Override
	public void removeVariable(final String variableName) {
		final DataValue dataValue = getData().get(variableName);
		if (null != dataValue) {
			// The editor is looked up before the data value is removed, and it is taken out of the
			// form only when found; an unknown variable name changes nothing.
			final GomFormElement editor = _form.findEditor(variableName);
			getData().remove(dataValue);
			if (editor != null)
				_form.remove(editor);
		}
	}

	@Override
	public FormField<String> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
		// The cast is unchecked under erasure, so no type check happens at this point.
		return (FormField<String>) super.get(language, fieldName);
	}
}
