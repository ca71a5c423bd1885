package de.galbevo.firstspirit.client.access.editor;

/**
 * Objects of this type provide the {@link #validate()} method for validating themselves.
 */
public interface Validatable {
    /**
     * Validates the modelled object.
     */
    void validate();
}
