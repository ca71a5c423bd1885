package de.galbevo.firstspirit.client.mpp;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.Synchronous;

/**
 * Client-Api, to control a previewpackage embedded into the preview.
 * Provides access to the parameters and the time parameter together with listeners for their changes.
 */
@GwtCompatible
public interface MPPWebControl {

    /**
     * Identifier by which clients can identify that the mpp supports the preview.
     */
    public static final String IDENTIFIER = "MPP_API";

    /**
     * Gets whether the mpp is parameterized
     *
     * @return <code>true</code>, if it is parameterized
     */
    @Synchronous
    boolean isParameterized();

    /**
     * If the parameterized-state changes, those listeners are called
     *
     * @param listener              the listener for the parameterized-changes
     */
    void addParameterizedListener(final ParameterizedListener listener);

    /**
     * Gets a named parameter
     *
     * @param parameter The name of the parameter
     * @return The value of the parameter or <code>null</code>
     */
    @Synchronous
    Object getParameter(final String parameter);

    /**
     * Sets a parameter
     *
     * @param parameter The name of the parameter
     * @param value     The value of the parameter; use <code>null</code> to clear the value
     */
    void setParameter(final String parameter, final Object value);

    /**
     * If the parametervalue-change the listeners are called
     *
     * @param listener              the listener for the parametervalue-changes
     */
    void addParameterListener(final ParameterListener listener);

    /**
     * Gets the time.
     *
     * @return The time object
     */
    @Synchronous
    Object getTimeParameter();

    /**
     * Sets the time.
     *
     * @param timeParameter The time object
     */
    void setTimeParameter(Object timeParameter);

    /**
     * If new Time changes the listeners are called
     *
     * @param listener              the listener for the time-changes
     */
    void addTimeParameterListener(final TimeParameterListener listener);

    /**
     * If a parametervalue change
     */
    public static interface ParameterListener {
        /**
         * Has no argument: a listener learns only that some parameter changed and must read the
         * values again through getParameter.
         */
        void onParameterChange();
    }

    /**
     * Is called, when state of parameterized changes
     */
    public static interface ParameterizedListener {
        /**
         * State of parameterized changes
         *
         * @param parameterized <code>true</code>, if parameterized
         */
        void onParameterizedChange(boolean parameterized);
    }

    /**
     * If Time changes
     */
    public static interface TimeParameterListener {
        /**
         * Called, if New Time is set
         *
         * @param timeParameter the new time
         */
        void onTimeParameterChange(Object timeParameter);
    }
}
