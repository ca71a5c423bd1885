package de.galbevo.firstspirit.store.operations;

import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;

import java.util.Set;

/**
 * This operation provides methods to delete multiple store elements.
 * <p/>
 * It can be {@link de.galbevo.firstspirit.agency.SpecialistsBroker#requestSpecialist(de.galbevo.firstspirit.agency.SpecialistType) requested}
 * like every other {@link de.galbevo.firstspirit.agency.Specialist}.
 */
public interface DeleteOperation {

    /**
     * This {@link de.galbevo.firstspirit.agency.OperationType} identifies operations of type
     * {@link DeleteOperation}.
     */
    OperationType<DeleteOperation> TYPE = new OperationType<DeleteOperation>() {
    };

    /**
     * {@code true} if existing references for elements that should be deleted have to be ignored.
     *
     * @param ignoreReferences references will be ignored if set to {@code true}
     * @return this
     */
    DeleteOperation ignoreIncomingReferences(boolean ignoreReferences);

    /**
     * Perform this operation for the elements passed as arguments.
     *
     * @param elements elements to delete. The elements may be from different
     *                 {@link de.galbevo.firstspirit.access.store.Store}s.
     * @return {@link Result}
     * @throws Exception that occurred during the operation
     * @throws IllegalArgumentException if the elements array is empty
     * @throws NullPointerException if at least one element is {@code null}
     */
    Result perform(IDProvider... elements) throws Exception;

    /**
     * A feedback container informing if the operation succeeded and which elements where involved
     * depending on various resulting states of the operation.
     */
    interface Result {

        /**
         * Returns {@code true} if <b>all</b> elements passed to the operation have been deleted.
         *
         * @return {@code true} if all related elements have been deleted.
         * @see #getDeletedElements()
         * @see #getDeleteFailedElements()
         * @see #getReferencedElements()
         * @see #getNonChangeablePackagePoolElements()
         * @see #getMissingPermissionElements()
         * @see #getLockFailedElements()
         */
        boolean isSuccessful();

        /**
         * Returns the deleted elements.
         *
         * @return elements that have been deleted successfully
         * @see #isSuccessful()
         */
        Set<BasicInfo> getDeletedElements();

        /**
         * Returns the elements reported as referenced during the deletion.
         *
         * @return set of referenced elements
         * @see #isSuccessful()
         */
        Set<BasicInfo> getReferencedElements();

        /**
         * Returns the elements that couldn't be deleted.
         *
         * @return set of elements that didn't get deleted
         */
        Set<BasicInfo> getDeleteFailedElements();

        /**
         * Returns the elements reported as package pool elements that can't be changed.
         *
         * @return set of non changeable package pool elements
         * @see #isSuccessful()
         */
        Set<BasicInfo> getNonChangeablePackagePoolElements();

        /**
         * Returns the elements that couldn't be deleted due to missing permissions.
         *
         * @return set filled with elements that couldn't be deleted due to missing
         * privileges
         */
        Set<BasicInfo> getMissingPermissionElements();

        /**
         * Returns the elements that couldn't be locked for the deletion.
         *
         * @return the set of elements that couldn't be locked
         */
        Set<BasicInfo> getLockFailedElements();

    }

}
