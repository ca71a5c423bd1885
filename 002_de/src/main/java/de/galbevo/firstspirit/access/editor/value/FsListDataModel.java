package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.forms.FormData;

import java.io.Serializable;

/**
 * An FsListDataModel is the datamodel for an
 * {@link FsListValue}.
 *
 * View indices are contiguous, model indices are sparse.
 *
 * @see FsListValue
 */
public interface FsListDataModel extends Iterable<IdProvidingFormData> {

    /**
     * Returns the elements at this view index.
     *
     * @param index View index
     *
     * @return Corresponding FormData instance
     *
     * @throws IndexOutOfBoundsException
     */
    IdProvidingFormData get(int index) throws IndexOutOfBoundsException;

    /**
     * Removes the elements at this view index.
     *
     * @param index View index
     *
     * @throws IndexOutOfBoundsException
     */
    IdProvidingFormData remove(int index) throws IndexOutOfBoundsException;

    /**
     * Swaps two elements' indices.
     *
     * @param i1 First view index
     * @param i2 Second view index
     */
    void swap(int i1, int i2);

    /**
     * This container has an own ID. For fallback reasons, entries may have an own ID assigned.
     *
     * @param formData Entries may implement the {@link de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData} interface to supply an ID for
     * bulkmodification purposes.
     */
    void add(IdProvidingFormData formData);

    /**
     * Add an element at specific view index.
     *
     * @param index View index
     * @param formData FormData instance
     */
    void add(int index, FormData formData);

    /**
     * Returns the size of this container.
     *
     * @return Element count
     */
    int size();

    /**
     * Returns the view index corresponding to this element.
     *
     * @param formData Element to search for
     *
     * @return View index or -1 if element could not be found
     */
    int indexOf(FormData formData);

    /**
     * Returns the view index corresponding to this internal index.
     * Used to preserve value and index match in FsListDataModelImpl.
     *
     * @param subFormModelIndex Locally unique Id assigned by the FsListValue
     *
     * @return View index or -1 if element could not be found
     */
    public int subFormModel2View(Serializable subFormModelIndex);
}
