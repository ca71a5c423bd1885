/*
 * Opens an element's meta data form, fixes the form language to the project's meta language, and
 * reports why an element without meta form data cannot be opened.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.RemoteFormData;

public class OpenElementMetaFormOperationImpl extends AbstractOpenElementFormOperation implements OpenElementMetaFormOperation {

	public OpenElementMetaFormOperationImpl(final SpecialistsBroker broker) {
		super(broker);

		final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
		// Goes through super because this class's own setLanguage ignores its argument, so this
		// constructor call is what fixes the language.
		super.setLanguage(languageAgent.getMetaLanguage());
	}

	/**
	 * Left empty so callers cannot move the form away from the meta language chosen in the
	 * constructor.
	 */
	@Override
	void setLanguage(final Language language) {
		// remap as meta form: always set to metaLanguage
	}

	@Override
	@SuppressWarnings("unchecked")
	public <C extends ClientSpecificConfigurator> C getConfigurator(final Class<C> configuratorType) throws
			IllegalArgumentException {
		// Accepts the meta configurator type or any subtype of it, then casts the base
		// configurator to the requested type.
		if (JavaClientOpenElementMetaFormConfigurator.class.isAssignableFrom(configuratorType)) {
			return configuratorType.cast(super.getConfigurator());
		}
		throw new IllegalArgumentException("Configurator type not supported: " + configuratorType.getName());
	}

	public RemoteFormData perform(final IDProvider el) throws
			OperationSetupException {
		final FormData metaFormData = el.getMetaFormData();
		// There is no meta form data here. If the project has no meta template, the project is
		// reported as lacking meta data; otherwise the element is reported as not supporting meta
		// data.
		if (metaFormData == null) {
			if (!_broker.requireSpecialist(ProjectAgent.TYPE).hasMetaDataTemplate()) {
				throw new OperationSetupException("noMetaDefined", _localizationAgent.getMessage("fs-resource.fs.project_NoMetaDataInProject"));
			}
			final String name = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(el);
			throw new OperationSetupException("elementDoesNotSupportMeta", _localizationAgent.getMessage("fs-resource.fs.store_ElementDoesNotSupportMeta", name));
		}
		// Passes true as the last argument, where the data form variant passes false.
		return super.perform(el, metaFormData.getForm(), true);
	}
}
