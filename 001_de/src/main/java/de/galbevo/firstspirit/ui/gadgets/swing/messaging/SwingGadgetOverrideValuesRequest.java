/*
 * Broadcasts one FormData to every gadget and pushes the matching field's value and set flag into
 * each gadget's AssimilatingValueHolder aspect. The field is looked up by the responder's language
 * and name, so gadgets without a language are skipped and a missing field is ignored. handle
 * always answers with notResponsible, even after assimilating, so the reply never names a
 * responder.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.AssimilatingValueHolder;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;

/**
 * Creates a new request containing the formdata.
 */
public class SwingGadgetOverrideValuesRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {
	/**
	 * Private broadcast identifier; handle never compares it with the responder.
	 */
	private final static GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
		private static final long serialVersionUID = -1L;
	});

	private final FormData _formData;

	public SwingGadgetOverrideValuesRequest(final FormData formData) {
		super(ANY_GADGET_IDENTIFIER);
		_formData = formData;
	}

	@Override
	public SwingGadgetResponse notResponsible() {
		return new SwingGadgetResponseImpl(UNKNOWN_GADGET);
	}

	@Override
	public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		final Language language = responder.getLanguage();
		if (language == null) {
			return notResponsible();
		}
		try {
			final FormField<?> formField = _formData.get(language, responder.getName());
			final Object value = formField.get();
			// The set flag is read alongside the value so that the holder receives both.
			final boolean isSet = formField.isSet();
			final AssimilatingValueHolder valueHolder = mediator.getAspect(AssimilatingValueHolder.TYPE);
			if (valueHolder != null) {
				valueHolder.assimilateValue(value, isSet);
			}
		} catch (NoSuchFormFieldException e) {
			// ignored
		}
		return notResponsible();
	}
}
