package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

/**
 * Declares a model to give access to its {@link SubForm}. In addition, it works as
 * lock notifier.<br>
 * <b>Topics:</b>
 * I) SubForm access, II) lock behaviour
 *
 */
public interface SubFormLockAware {

    /**
     * Returns the components internal {@link SubForm}.
     *
     * @return {@link SubForm} or <code>null</code> if component is not assigned to one
     */
	SubForm subForm();

    /**
     * Returns the lock state of the internal {@link de.galbevo.firstspirit.access.store.IDProvider element}.
     *
     * @return <code>true</code> for an application lock on the element, otherwise <code>false</code>
     */
    boolean isLocked();

}
