/*
 * Adapts a FormDataProvider to ExternalFormsProducer. Searches go straight to the provider, and
 * single-id lookups wrap the provider's result so it fits IdProvidingFormData.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.FormDataProvider;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;

import java.util.Collections;
import java.util.List;

public class ExternalFormsProducerImpl implements ExternalFormsProducer {
	private FormDataProvider _provider;

	public ExternalFormsProducerImpl(final FormDataProvider provider) {
		_provider = provider;
	}

	@Override
	public List<Long> find(final String term) {
		return _provider.find(term);
	}

	@Override
	public IdProvidingFormData get(final Long id) {
		final List<IdentifiedFormData> identifiedFormDatas = _provider.get(Collections.singletonList(id));
		// Asks for a one-element id list. Only the first result is used, and an empty result gives
		// null; if the provider returned two entries, only the first would be wrapped.
		return !identifiedFormDatas.isEmpty() ? new FormDataWrapper(identifiedFormDatas.get(0)) : null;
	}

	/**
	 * Passes the id, form and field lookups through to the wrapped data. It carries no template,
	 * so getTemplate always returns null.
	 */
	private static class FormDataWrapper implements IdProvidingFormData {

		private final IdentifiedFormData _data;

		private FormDataWrapper(final IdentifiedFormData data) {
			_data = data;
		}

		@Override
		public Long getId() {
			return _data.getId();
		}

		@Override
		public Template getTemplate() {
			return null;
		}

		@Override
		public GomEditorProvider getForm() {
			return _data.getForm();
		}

		@Override
		public FormField<?> get(final Language language, final String key) throws NoSuchFormFieldException {
			return _data.get(language, key);
		}
	}
}
