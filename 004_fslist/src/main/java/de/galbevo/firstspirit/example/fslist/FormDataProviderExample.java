package de.galbevo.firstspirit.example.fslist;

import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.FormDataProvider;
import de.galbevo.firstspirit.access.editor.fslist.FormDataProviderContext;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.IdentifiedFormData;

import java.util.ArrayList;
import java.util.List;

public class FormDataProviderExample implements FormDataProvider {

	private DataService _dataService;
	private Form _form;
	private List<String> _columns;
	private String _idFieldName;

	@Override
	public void init(final FormDataProviderContext context) {
		final ServicesBroker servicesBroker = context.requireSpecialist(ServicesBroker.TYPE);
		_dataService = servicesBroker.getService(DataService.class);

		_columns = _dataService.getColumns();
		// The first column holds the record id.
		_idFieldName = _columns.get(0);

		final String guiXml = _dataService.getGuiXml();
		final FormsAgent forms = context.requireSpecialist(FormsAgent.TYPE);
		// The form is built from the XML that the service read from form.xml.
		_form = forms.getForm(guiXml);
		// verify form
		final GomEditorProvider formModel = _form.getModel();
		for (final String column : _columns) {
			formModel.findEditor(column);
		}
	}

	@Override
	public List<IdentifiedFormData> get(final List<Long> ids) {
		final List<List<String>> values = _dataService.get(ids);
		final List<IdentifiedFormData> result = new ArrayList<IdentifiedFormData>(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			// Relies on the service returning one value list per id, in the same order as ids.
			result.add(value2formData(ids.get(i), values.get(i)));
		}
		return result;
	}

	/**
	 * Creates a {@link de.galbevo.firstspirit.forms.IdentifiedFormData} from an ID and a list of values.
	 *
	 * @param id The ID.
	 * @param values The values.
	 * @return The form data.
	 */
	private IdentifiedFormData value2formData(final Long id, final List<String> values) {
		final IdentifiedFormData formData = _form.createFormData(id);
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				final String value = values.get(i);
				if (value != null) {
					// Value i belongs to column i. Null values leave their field unset.
					final String key = _columns.get(i);
					formData.get(EditorValue.SOLE_LANGUAGE, key).set(value);
				}
			}
		} else {
			// For an id with no stored values, only the id field is filled.
			formData.get(EditorValue.SOLE_LANGUAGE, _idFieldName).set(id);
		}
		return formData;
	}

	@Override
	public List<Long> find(final String query) {
		return _dataService.find(query);
	}
}
