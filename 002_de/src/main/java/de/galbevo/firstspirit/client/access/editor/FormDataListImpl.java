package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormDataList;

import java.util.ArrayList;

/**
 * The entries of an fs-list input component; new entries are made by the producer of the component's
 * data source.
 */
public class FormDataListImpl extends ArrayList<IdProvidingFormData> implements FormDataList {

	private static final long serialVersionUID = 1L;

	/**
	 * The fields are transient, so after deserialization they are null and getProducer returns
	 * null.
	 */
	private final transient SpecialistsBroker _broker;
	private final transient GomFsList _form;
	private transient FormDataProducer _producer;

	public FormDataListImpl(final SpecialistsBroker broker, final GomFsList form) {
		_broker = broker;
		_form = form;
	}

	@Override
	public FormDataProducer getProducer() {
		// Built on the first call and then kept. While the form or its data source is missing, the
		// result is null and each call tries again.
		if (_producer == null && _form != null && _form.getDataSource() != null) {
			_producer = _form.getDataSource().getFormDataProducer(_broker, _form);
		}
		return _producer;
	}
}
