/*
 * Opens the form of a data provider using the provider's own form, and returns the form's remote
 * data through the shared open-form logic of the base class.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.RemoteFormData;

public class OpenElementDataFormOperationImpl extends AbstractOpenElementFormOperation implements OpenElementDataFormOperation{

	public OpenElementDataFormOperationImpl(final SpecialistsBroker broker) {
		super(broker);
	}

	/**
	 * Overrides only to make the base class's package-private setter public; the behaviour is
	 * unchanged.
	 */
	@Override
	public void setLanguage(final Language language) {
		super.setLanguage(language);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <C extends ClientSpecificConfigurator> C getConfigurator(final Class<C> configuratorType)
			throws IllegalArgumentException {
		// Only this exact configurator class is accepted; any other type, subtypes included,
		// throws.
		if (JavaClientOpenElementDataFormConfigurator.class.equals(configuratorType)) {
			return configuratorType.cast(super.getConfigurator());
		}
		throw new IllegalArgumentException("Configurator type not supported: " + configuratorType.getName());
	}

	public RemoteFormData perform(final DataProvider dataProvider) {
		return super.perform(dataProvider, dataProvider.getFormData().getForm(), false);
	}

}
