package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.validation.ValidationResult;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.util.Set;

/**
 * Interface that allows mediators to control the specifics of Swing based rendering of their gadgets without
 * interfering with the non-swing specific aspects. As per defined by {@link #handle(SwingGadgetRequest)} other
 * mediators can trigger these actions to manipulate each others gadgets by declaring these requests as their own.
 *
 * <p><b>NOTE: THIS INTERFACE IS NOT PART OF THE OFFICIALLY SUPPORTED PUBLIC API AND
 * SHOULD ONLY BE USED INTERNALLY!</b></p>
 *
 * @param <G> the gom element this mediator manages
 */
public interface SwingGadgetMediator<G extends GomElement> extends SwingGadget, DisplaySettingsAware {

	/**
	 * Determines if the data managed by this mediator is valid.
	 *
	 * @return the {@link ValidationResult}s produced by the validation of this gadget
	 */
	Set<ValidationResult> validate();

	/**
	 * Invalidates this mediator.
	 */
	void invalidate();

	/**
	 * Initializes displaying of the value managed by this mediator in the given way. This will be called
	 * at least once as it is necessary for proper rendering.
	 *
	 * @param data the data to read from
	 */
	void load(FormData data);

	/**
	 * Prepares the components to store the value configured by this mediator and stores it in the given way.
	 *
	 * @param data the data to write to
	 */
	void store(FormData data);

	/**
	 * Sets whether the displayed component is editable.
	 *
	 * @param editable if the displayed component is editable
	 */
	void setEditable(boolean editable);

	/**
	 * Handles the given Swing gadget request and creates an adequate response that declares the request
	 * as the mediators own request type. Also the result type obviously has to match.
	 *
	 * @param request the request to fulfill
	 * @param <R> request type and result type; the same thing
	 * @return the result which is dependent on the mediators own claimed capabilities
	 * @throws SwingGadgetFailure gets thrown by the mediator if the request could not be fulfilled successfully.
	 */
	<R extends SwingGadgetResponse> R handle(SwingGadgetRequest<R> request) throws SwingGadgetFailure;

	/**
	 * Registers the given mediator as a sibling of this one. Each sibling is considered to be a representative
	 * of the same GOM element but with a different framework value, e.g. a field gadget and its label gadget.
	 *
	 * @param sibling the sibling to register
	 * @param siblingType the type of this sibling
	 */
	void addSibling(SwingGadgetMediator<G> sibling, SiblingType siblingType);

	/**
	 * Deregisters the given mediator as a sibling of this one. Each sibling is
	 * considered to be a representative of the same GOM element but with a different framework value,
	 * e.g. a field gadget and its label gadget.
	 *
	 * @param sibling the sibling to unregister
	 */
	void removeSibling(SwingGadgetMediator<G> sibling);

	/**
	 * Allows to set the current value of this gadget from the given language without modifying the actual value.
	 * @param displayLanguage the language to(re-)load the value from
	 */
	void adoptFromLanguage(final Language displayLanguage);
}
