package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Collection;

/**
 * Interface for <i>sub forms</i>.
 *
 * <p><b>Topics:</b> I) Querying
 * @see SubFormContaining
 */
public interface SubForm {

	/**
     * Gets the data of the {@link SubForm} in its <code>FormData</code> representation.
     *
     * @return FormData of this {@link SubForm}
     */
    FormData getFormData();

	/**
	 * ...requests the suggested {@link ContainerType}.
	 *
	 * @return A {@link ContainerType}
	 */
	ContainerType getContainerType();

	/**
	 * ...requests the {@link Rule rules} this {@link SubForm} knows about.
	 *
	 * @return A collection of {@link Rule rules} this {@link SubForm} knows about
	 */
	Collection<Rule> getRuleset();

    /**
     * Gets the {@link de.galbevo.firstspirit.access.store.Store.Type} which is the source for this
     * FORM.
     *
     * @return The {@link de.galbevo.firstspirit.access.store.Store.Type} of this element
     */
    Store.Type getStoreType();

	/**
	 * Returns the {@link Viewport} representing the GUI to this {@link SubForm}.
	 * @return the {@link SubForm#getViewport() view port} to this model
	 */
	Viewport getViewport();

	/**
	 * Setup of this {@link SubForm}.
	 *
	 * @param handle {@link FormHandle} to use along {@link SubForm}/{@link Viewport} communication
	 */
	void setHandle(FormHandle handle);

	/**
	 * Returns the created {@link FormHandle}.
	 *
	 * @return Created {@link FormHandle}
	 */
	FormHandle getFormHandle();

	/**
	 * Called when user modifications occur.
	 *
	 * @param modified Whether the {@link Viewport} has been modified
	 */
	@RunsInEDT
	void onModification(boolean modified);

	/**
     * Called when the {@link Viewport} is being teared down.
     *
     * @param currentlyModified Whether the {@link Viewport} has been modified
     */
    void onTearDown(boolean currentlyModified);


	/**
	 * Causes the {@link SubForm}/{@link Viewport} to update their {@link ValueState}.
	 *
	 * @param state New {@link ValueState} to apply
	 */
	void onValidation(ValueState state);


}
