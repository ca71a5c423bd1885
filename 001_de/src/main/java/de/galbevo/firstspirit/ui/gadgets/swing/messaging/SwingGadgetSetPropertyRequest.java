/*
 * Writes one named property on the addressed gadget through its PropertyProcessing aspect. A
 * gadget that isResponsible rejects gets a notResponsible reply carrying UNKNOWN_GADGET. On
 * success the reply carries the request's own identifier. A missing aspect, an unknown property or
 * a rejected value each become a SwingGadgetFailure whose message names the element and the
 * property.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

/**
 * A request to set a property.
 */
public class SwingGadgetSetPropertyRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {
	private final String _property;
	private final Object _value;

	public SwingGadgetSetPropertyRequest(final GadgetIdentifier identifier, final String property, final Object value) {
		super(identifier);
		_property = property;
		_value = value;
	}

	@Override
	public SwingGadgetResponse notResponsible() {
		return new SwingGadgetResponseImpl(UNKNOWN_GADGET);
	}

	@Override
	public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		if (!isResponsible(responder)) {
			return notResponsible();
		}
		final PropertyProcessing propertyProcessing = mediator.getAspect(PropertyProcessing.TYPE);
		if (propertyProcessing != null) {
			try {
				propertyProcessing.setProperty(_property, _value);
				// The reply carries getIdentifier(), the request's target, not the responder
				// argument.
				return new SwingGadgetResponseImpl(getIdentifier());
			} catch (PropertyProcessing.NoSuchPropertyException e) {
				throw new SwingGadgetFailure(responder, "The element '" + responder.getName() + "' does not support a property named '" + _property + "'!", e);
			} catch (PropertyProcessing.InvalidValueException e) {
				// The value is joined into the message by string concatenation, so a null value
				// shows as "null".
				throw new SwingGadgetFailure(responder, "The property '" + _property + "' of element '" + responder.getName() + "' cannot handle this value: '" + _value + "'!", e);
			}
		}
		throw new SwingGadgetFailure(responder, "Gadget does not support properties: '" + getIdentifier().getName() + "'!");
	}
}
