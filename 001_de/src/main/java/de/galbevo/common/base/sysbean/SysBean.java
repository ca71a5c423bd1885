package de.galbevo.common.base.sysbean;

import de.galbevo.common.base.control.RegistryEntry;

import java.util.Collection;

/**
 * Interface for SysBeans, exposing named attributes and operations.
 */
public interface SysBean extends RegistryEntry {

    /**
     * Returns the name of the SysBean.
     *
     * @return the SysBeans name
     */
    String getName();

    /**
     * Returns all exposed attributes.
     *
     * @return all exposed attributes
     */
    Collection<Attribute<?>> getSysBeanAttributes();

    /**
     * Returns all exposed operations.
     *
     * @return all exposed operations.
     */
    Collection<Operation> getSysBeanOperations();

    /**
     * Represents an attribute of a SysBean.
     *
     * @param <T> the type of the attribute
     */
    interface Attribute<T> {

        /**
         * Returns the name of the Attribute
         *
         * @return the attribute's name
         */
        String getName();

        /**
         * Returns the description of the attribute.
         *
         * @return the attribute's description
         */
        String getDescription();

        /**
         * Returns the type of the attribute.
         *
         * @return the attribute's type
         */
        Class<? extends T> getType();

        /**
         * Checks whether the attribute is changeable, or not.
         *
         * @return true if the attribute is writable
         */
        boolean isWritable();

        /**
         * Returns the current value.
         *
         * @return the current value of the attribute
         */
        T getValue();

        /**
         * Sets the value of the attribute.
         *
         * @param value the new value
         * @throws IllegalArgumentException      if the given value does not meet the constraints
         * @throws UnsupportedOperationException if the attribute is not writable
         */
        void setValue(T value) throws IllegalArgumentException, UnsupportedOperationException;

    }

    /**
     * Represents an operation of a SysBean.
     */
    interface Operation {

        /**
         * Returns the name of the operation.
         *
         * @return the name of this operation
         */
        String getName();

        /**
         * Returns a description of the operation.
         *
         * @return the operation's description
         */
        String getDescription();

        /**
         * Returns the return type of the operation.
         *
         * @return the operation's return type
         */
        Class<?> getReturnType();

        /**
         * Returns all parameter types in the order they are used by the operation.
         *
         * @return a Collection of all parameter types.
         */
        Collection<Class<?>> getParameterTypes();

        /**
         * Invokes the operation with the given parameters and returns the result.
         *
         * @param params the operation's parameters
         * @return the result of the operation
         */
        Object invoke(Object... params);

    }

}
