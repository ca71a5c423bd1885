package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.rules.FormProperty;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Validation;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValidationProviding;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * This creates a human readable string that is the gadget's label
 * followed by the message of its most important failed validation.
 */
public class SwingGadgetValidationMessageRequest extends AbstractSwingGadgetRequest<SwingGadgetValidationMessageResponse> {

	/**
	 * Order of scopes, the first one is the most relevant.
	 */
	private static final List<Rule.Scope> SCOPE_PRIORITY = Arrays.asList(Rule.Scope.SAVE, Rule.Scope.RELEASE, Rule.Scope.EVENT);

	/**
	 * The language the message is displayed in.
	 */
	private final Language _displayLanguage;

	public SwingGadgetValidationMessageRequest(final GadgetIdentifier identifier, final Language displayLanguage) {
		super(identifier);
		_displayLanguage = displayLanguage;
	}

	@Override
	public SwingGadgetValidationMessageResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		// Only the addressed gadget builds a message; all others return the not-responsible
		// response.
		if (!isResponsible(responder)) {
			return notResponsible();
		}
		final ValidationProviding validationProviding = mediator.getAspect(ValidationProviding.TYPE);
		if (validationProviding == null) {
			// A null message means the gadget has no validations, while an empty string means it
			// has validations but nothing to show.
			return new SwingGadgetValidationMessageResponse(getIdentifier(), null);
		}
		final StringBuilder message = new StringBuilder();
		final PropertyProcessing propertyProcessing = mediator.getAspect(PropertyProcessing.TYPE);
		if (propertyProcessing != null) {
			try {
				// The label is optional; without one the message is only the validation text, with
				// no ": " in front.
				final Object label = propertyProcessing.getProperty(FormProperty.LABEL.name());
				if (label != null) {
					message.append(label.toString());
				}
			} catch (PropertyProcessing.NoSuchPropertyException ignored) {
				// property seems not to be supported
			}
		}
		final Validation mostImportant = getMostImportant(validationProviding.getValidations());
		if (mostImportant != null) {
			if (message.length() > 0) {
				message.append(": ");
			}
			// The validation message is chosen by the display language's abbreviation, so the
			// display language must not be null.
			message.append(mostImportant.getMessage(_displayLanguage.getAbbreviation()));
		}
		return new SwingGadgetValidationMessageResponse(getIdentifier(), message.toString());
	}

	@Override
	public SwingGadgetValidationMessageResponse notResponsible() {
		return new SwingGadgetValidationMessageResponse(UNKNOWN_GADGET, null);
	}

	/**
	 * Selects the most important failed validation of all of the given validations.
	 * @param validations the validations
	 * @return Most important failed validation, or {@code null} if none failed
	 */
	private static Validation getMostImportant(final Set<Validation> validations) {
		Validation mostImportant = null;

		// If several failed validations have the same scope, the first one met in the set's order
		// is kept.
		for (final Validation validation : validations) {
			if (!validation.isValid()) {
				if (mostImportant == null) {
					mostImportant = validation;
				} else {
					// overwrite, if the new one has a different AND higher scope level
					final Rule.Scope scopeA = mostImportant.getScope();
					final Rule.Scope scopeB = validation.getScope();
					// A scope that is not in SCOPE_PRIORITY has index -1, so it outranks every
					// listed scope.
					if (scopeA != scopeB && SCOPE_PRIORITY.indexOf(scopeA) > SCOPE_PRIORITY.indexOf(scopeB)) {
						mostImportant = validation;
					}
				}
			}
		}

		return mostImportant;
	}
}
