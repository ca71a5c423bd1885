package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

import de.galbevo.firstspirit.aspects.AspectType;

import java.io.Serializable;

/**
 * Defines a model which aggregates a  {@link SubForm}.
 * <p><b>Topics:</b> I) Sub Form Management, II) Declaration/Interaction
 *
 */
public interface SubFormContaining {

    /**
     * {@link AspectType} value to be referenced in {@link de.galbevo.firstspirit.aspects.AspectsProvider}.
     */
    AspectType<SubFormContaining> TYPE = new AspectType<SubFormContaining>() {};

    /**
     * Obtains the {@link SubForm} for the specified identifier.
     *
     * @param identifier Identifies the dialog (that means just the exact kind).
     * @return The {@link SubForm} associated with the specified identifier
     * @throws NoSuchSubFormException If no {@link SubForm} was found for the specified identifier
     */
    SubForm getSubForm(Serializable identifier) throws NoSuchSubFormException;

    /**
     * Determines whether modifications should be validated upon changing their contents (modification).
     *
     * @return <code>true</code> for immediate validation, <code>false</code> not to participate in
     *         "postponed" validations
     */
    boolean requireValidation();

    /**
     * Returns, whether the {@link SubFormContaining} supports identifying the
     * currently displayed {@link SubForm} via an {@link Serializable identifier}
     *
     * @return Whether the {@link SubFormContaining} can identify its {@link SubForm SubForms}
     */
    boolean supportsIdentification();

}
