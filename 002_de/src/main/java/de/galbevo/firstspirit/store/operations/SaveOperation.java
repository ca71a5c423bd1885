package de.galbevo.firstspirit.store.operations;

import de.galbevo.common.Default;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.OperationType;

/**
 * This operation provides a method to save changes of a store element.
 * <p/>
 * It can be {@link de.galbevo.firstspirit.agency.SpecialistsBroker#requestSpecialist(de.galbevo.firstspirit.agency.SpecialistType) requested}
 * like every other {@link de.galbevo.firstspirit.agency.Specialist}.
 */
public interface SaveOperation {

    /**
     * This {@link OperationType} identifies operations of type {@link SaveOperation}.
     */
    OperationType<SaveOperation> TYPE = new OperationType<SaveOperation>() {
    };

    /**
     * Sets the save message.
     * <p/>
     * If no comment is set the save message is null.
     *
     * @param comment the save message
     */
    @Default("null")
    void setComment(final String comment);

    /**
     * Sets the recursion mode.
     * <p/>
     * When the recursion is enabled the elements will be saved recursive.
     * Default is false.
     *
     * @param enable if true the elements will be saved recursively, otherwise not
     */
    @Default("false")
    void setRecursionEnabled(final boolean enable);

    /**
     * Enables validation before save.
     * <p/>
     * Default is true.
     *
     * @param enable if true the elements will be validated before save, otherwise not
     */
    @Default("true")
    void setValidationEnabled(final boolean enable);

    /**
     * Perform this operation for the element passed as arguments.
     *
     * @param element store element to save.
     * @throws ElementValidationReportsException if one or more elements have reported an error during validating.
     *                                           Detailed information are provided by the {@link de.galbevo.firstspirit.access.ElementReport}s contained in the exception.
     * @throws IllegalArgumentException          if the element is not a saveable store element
     * @see de.galbevo.firstspirit.access.ElementReport
     */
    void perform(final StoreElement element) throws ElementValidationReportsException, IllegalArgumentException;

}
