package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Interface to be implemented by {@link SubForm SubForms} which allow
 * handling without attachment to a compound dialog.<br>
 * It provides means to save a {@link de.galbevo.firstspirit.forms.FormData form} on
 * an specified {@link de.galbevo.firstspirit.access.store.IDProvider element}.
 *
 * <p>
 * <b>Topics:</b>
 * I) Saving, II) Locking
 */
public interface AutonomousForm extends SubFormLockAware {

	/**
	 * Returns the {@link de.galbevo.firstspirit.access.store.IDProvider element} the
	 * {@link de.galbevo.firstspirit.forms.FormData form data} of this instance belongs to.
	 *
	 * @return The element this {@link AutonomousForm autonomous form} is applied to
	 */
	IDProvider getElement();


	/**
	 * Returns <code>false</code> if the {@link AutonomousForm instance} is a preview and is
	 * NOT allowed to store the {@link de.galbevo.firstspirit.forms.FormData form data}.
	 *
	 * @return Whether data can be stored with this {@link AutonomousForm instance}
	 */
	boolean isRelease();

	/**
	 * This method can be called by the host of this the autonomous form to determine this property
	 * of this subform.
	 * If so, the user should be allowed to modify the form data (if the subform allows modifications)
	 * and also the user may store its modifications via the method {@link #save()} to the given {@link #getElement() element}.
	 *
	 * @return <code>true</code> if the user should be allowed to modify (if the subform allows modifications) and store form data to the given {@link #getElement() element},
	 * otherwise <code>false</code>, that the form data should only be shown
	 */
	boolean allowsEditing();

	/**
	 * Returns whether the {@link AutonomousForm subform} should be activated
	 * to use the editing tools.
	 *
	 * @return Whether to enable the editing tools
	 */
	boolean useEditingTools();


	/**
	 * Returns whether this {@link AutonomousForm subform} cares for {@link #setLock(boolean) its own locking}.
	 *
	 * @return <code>true</code> if this {@link AutonomousForm subform} handles its own locking
	 * @see #setLock(boolean)
	 * @see #lockOnEnabling()
	 */
	boolean useAutonomousLock();

	/**
	 * Returns whether to lock the element via {@link #setLock(boolean)} to make data modifiable.
	 *
	 * @return <code>true</code> to lock the element when modifying data
	 * @see #setLock(boolean)
	 * @see #setEditable(boolean)
	 */
	boolean lockOnEnabling();

	/**
	 * Controls whether this {@link AutonomousForm subform} accepts modifications of the
	 * {@link de.galbevo.firstspirit.forms.FormData form data}.
	 *
	 * @param editable <code>true</code> to enable acceptability for modifications
	 */
	void setEditable(boolean editable);


	/**
	 * Locks the {@link de.galbevo.firstspirit.access.store.IDProvider element}
	 * assigned to this {@link AutonomousForm subform}.
	 *
	 * @param doLock Whether to lock the element
	 * @throws StorageException If locking fails
	 */
	void setLock(boolean doLock) throws StorageException;

	/**
	 * Returns whether the element has been application-locked by this {@link AutonomousForm subform}.
	 */
	@Override
	boolean isLocked();


	/**
	 * Saves the modified data of this {@link AutonomousForm subform} to the assigned
	 * {@link de.galbevo.firstspirit.access.store.IDProvider element}.
	 *
	 * @throws StorageException If saving fails
	 */
	void save() throws StorageException;


	/**
	 * Adds a lock listener.
	 *
	 * @param listener The lock listener to add
	 */
	void addLockListener(SubFormLockListener listener);

	/**
	 * Removes the specified lock listener.
	 *
	 * @param listener The lock listener to remove
	 */
	void removeLockListener(SubFormLockListener listener);

}
