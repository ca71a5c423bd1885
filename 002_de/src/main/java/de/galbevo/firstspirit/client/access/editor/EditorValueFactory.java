package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.module.EditorValueMediator;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;
import de.galbevo.firstspirit.module.NoSuchComponentException;
import de.galbevo.firstspirit.module.ValueContextImpl;

import org.w3c.dom.Element;

/**
 * Static helpers only; not meant to be instantiated or extended.
 */
public final
class EditorValueFactory {
	public static final String SITESTORE_EDITOR = "FS_SITESTORE_VARIABLE_VALUE";

	/**
	 * Designator used to mark a form element as blank.
	 */
	static final Designator BLANK_FORM_ELEMENT = Designator.valueOf("defaultFormElement");

	/**
	 * Create a new instance of a concrete {@link EditorValue} implementation.
	 * The suitable implementation is selected using the gadget component designator of the given element.
	 *
	 * @param specialistsBroker the specialist broker
	 * @param formElement       the form element
	 * @param dataValue         the data value referenced by the form element
	 * @param value             the configuration node
	 * @return the {@link EditorValue} instance
	 * @throws NoSuchComponentException if no gadget component has the designator of the given element
	 */
	public static EditorValue<?> create(SpecialistsBroker specialistsBroker, GomFormElement formElement, DataValue dataValue, Element value) throws NoSuchComponentException {
		// The tag selects the gadget component. An unknown tag raises NoSuchComponentException
		// from the component service.
		final String tagName = formElement.getGomElementTag();

		final GadgetComponentService gadgetComponentService = specialistsBroker.requireSpecialist(ServicesBroker.TYPE).getService(GadgetComponentService.class);
		final GadgetComponent gadgetComponent = gadgetComponentService.getComponent(tagName);

		return create(specialistsBroker, gadgetComponent, formElement, dataValue, value);
	}

	/**
	 * Create a new instance of a concrete {@link EditorValue} implementation using the given component.
	 *
	 * @param specialistsBroker the specialist broker
	 * @param gadgetComponent   the component
	 * @param formElement       the form element
	 * @param dataValue         the data value referenced by the form element
	 * @param value             the configuration node
	 * @return the {@link EditorValue} instance
	 */
	private static EditorValue<?> create(SpecialistsBroker specialistsBroker, GadgetComponent gadgetComponent, GomFormElement formElement, DataValue dataValue, Element value) {
		// The component's declared GOM type must accept the element, so the same tag cannot be
		// served by an unrelated element class.
		final Class<? extends GomElement> gomType = gadgetComponent.getGomType().getType();
		if (!gomType.isInstance(formElement)) {
			throw new IllegalArgumentException("GOM type mismatch for tag '" + formElement.getGomElementTag() + "' between requested type '" + gomType + "' and handled type '" + formElement.getClass() + "'!");
		}

		final GadgetComponent.ValueMediatorFactory valueMediatorFactory = gadgetComponent.getValueFactory();
		// Components without a value factory cannot back an editor value.
		if (valueMediatorFactory == null) {
			throw new IllegalArgumentException("Invalid tag name '" + formElement.getGomElementTag() + "'! Component does not support values!");
		}

		final GadgetComponent.ValueContext<?> context = ValueContextImpl.with(specialistsBroker, formElement, dataValue, value);

		// Assumes the factory returns an EditorValueMediator; any other mediator fails with
		// ClassCastException.
		return ((EditorValueMediator) valueMediatorFactory.createValue(context)).getValue();
	}

	/**
	 * Returns true, if and only if the given form element is either {@code null} or flagged for being a blank form element.
	 *
	 * @param form the form element to be checked
	 * @return {@code true} if and only if the given form element is either {@code null} or flagged for being a blank form element.
	 */
	static boolean isBlankForm(final GomFormElement form) {
		// A null form counts as blank. The name is compared by reference, so only the exact
		// BLANK_FORM_ELEMENT instance matches.
		return form == null || form.getName() == BLANK_FORM_ELEMENT;
	}
}
