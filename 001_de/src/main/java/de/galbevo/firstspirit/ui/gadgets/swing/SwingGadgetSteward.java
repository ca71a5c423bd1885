package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.GadgetSteward;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.properties.PropertyChange;

/**
 * Defines a steward for all Swing based gadgets.
 */
public interface SwingGadgetSteward extends SwingGadgetVisualizer, GadgetSteward {
    /**
     * Notifies this steward about a modification.
     *
     * @param identifier   the gadget identifier of the modified gadget
     * @param isModifiedIP the modification flag of the gadget
     */
	void onModification(GadgetIdentifier identifier, boolean isModifiedIP);

	/**
	 * Tells this steward about the outcome of a validation.
	 *
	 * @param identifier the identifier of the form value gadget which has been validated
	 * @param state      the state of the value after validation
	 */
	void onValidation(GadgetIdentifier identifier, ValueState state);

    /**
     * Notifies the gadget steward about a property change caused by a gadget.
     *
     * @param identifier the identifier of the gadget raising the property change
     * @param change     the details of the property change
     */
	void onPropertyChange(GadgetIdentifier identifier, PropertyChange change);

    /**
     * Notifies the gadget steward before the given element is shown.
     *
     * @param facts             the element about to be shown
     * @param globalFactsPrefix the prefix for the global facts
     * @throws IllegalStateException if the element cannot be shown
     */
	void onBeforeShowing(IDProvider facts, String globalFactsPrefix) throws IllegalStateException;
}
