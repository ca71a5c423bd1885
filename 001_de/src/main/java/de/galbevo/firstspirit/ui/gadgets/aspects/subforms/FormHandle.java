package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;

import java.io.Serializable;
import java.util.Map;

/**
 * Defines communication and lifecycle methods for a {@link SubForm}.
 */
public interface FormHandle extends SwingGadgetRequestHandler {

	/**
	 * Loads the specified {@link de.galbevo.firstspirit.forms.FormData} into the
	 * {@link SubForm}'s {@link SubForm#getFormData() FormData}.
	 *
	 * @param data     {@link de.galbevo.firstspirit.forms.FormData} to load
	 * @param editable Whether the data is <code>editable</code>
	 */
	void load(FormData data, boolean editable);

	/**
	 * Runs before store; throwing PreconditionFailedException lets the handle veto the store.
	 */
	void onBeforeStore() throws PreconditionFailedException;

	/**
	 * Stores the modified data of the {@link SubForm}'s
	 * {@link SubForm#getFormData() FormData} into
	 * the specified form data.
	 *
	 * @param data Form data to store the data in
	 */
	void store(FormData data);

	/**
	 * Whether to show the language selector.
	 *
	 * @param visible The new visibility state
	 */
	void setShowLanguageSelector(boolean visible);

	/**
	 * Tears down the {@link SubForm}.
	 */
	void tearDown(boolean closing);

	/**
	 * Whether the user is allowed to modify the form data.
	 *
	 * @param editable If <code>true</code>, data is allowed to be modified.
	 */
	void setEditable(boolean editable);

	/**
	 * Marks the {@link SubForm}'s state as modified.
	 */
	void beModified();

	/**
	 * Adjusts the states of the form gadgets according
	 * to the properties set via the specified state provider.
	 *
	 * @param provider A state provider giving states for identifiable value holders
	 */
	void adjustStates(ValueStateProvider provider);

	/**
	 * Validation state of the form data for the given language.
	 */
	ValueState getValidationState(Language language);

	/**
	 * Validation state without naming a language.
	 */
	ValueState getValidationState();


	/**
	 * Triggers validation again, after which getValidationState may report a different result.
	 */
	void revalidate();

	/**
	 * Clears the modified mark set by beModified or user edits, for example after a successful
	 * store.
	 */
	void resetModified();

	/**
	 * Collects all changes made to the {@link SubForm}'s data.
	 *
	 * @return A map of {@code ValueHoldingGadgetChangeSet} objects identified by their language
	 */
	Map<Language, ValueHoldingGadgetChangeSet> collectChanges();

	/**
	 * Applies the specified changes to the {@link SubForm}'s data.
	 *
	 * @param changeMap A map of {@code ValueHoldingGadgetChangeSet} objects identified by their language
	 */
	void applyChanges(Map<Language, ValueHoldingGadgetChangeSet> changeMap);


	/**
     * Called when the identifier of the bound {@link SubForm} is being modified.
     *
     * @param identifier The identifier of the element to be modified
     */
    void onIdentifierModification(final Serializable identifier);

}
