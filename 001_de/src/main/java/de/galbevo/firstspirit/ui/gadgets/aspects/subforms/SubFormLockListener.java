package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

/**
 * Helper interface to expose the currently valid lock state of an
 * {@link de.galbevo.firstspirit.access.store.IDProvider element}.
 *
 */
public interface SubFormLockListener {

	/**
     * Called when the lock state of an associated
     * {@link de.galbevo.firstspirit.access.store.IDProvider element} changed.
     *
     * @param source Emitter of lock state change
     */
	void onLockChange(SubFormLockAware source);

}
