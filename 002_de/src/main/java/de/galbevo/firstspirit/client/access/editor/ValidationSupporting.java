package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.value.InvalidValueException;

/**
 * Interface for value engineers checking values for validity.
 */
public interface ValidationSupporting<T> {
    /**
     * The aspect type identifying {@link ValidationSupporting} instances.
     */
    ValueEngineerAspectType<ValidationSupporting<?>> TYPE = new ValueEngineerAspectType<ValidationSupporting<?>>() {};

    /**
     * Validate the given value, using an {@link Emitter} for reporting erroneous values.
     *
     * @param value the value to validate
     * @param emitter an {@link Emitter} for reporting erroneous values
     * @throws InvalidValueException if the value is erroneous
     */
    void validate(T value, Emitter emitter) throws InvalidValueException;

    /**
     * An interface for reporting erroneous values.
     */
    interface Emitter {
        /**
         * Signal an invalid value with an error message.
         *
         * @param errorMessage the error message
         * @throws InvalidValueException if the value is erroneous
         */
        void signalInvalidValue(final String errorMessage) throws InvalidValueException;
    }
}
