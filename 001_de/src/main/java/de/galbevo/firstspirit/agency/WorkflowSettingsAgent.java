package de.galbevo.firstspirit.agency;

/**
 * <p>
 *   A <code>WorkflowSettingsAgent</code> allows access to some workflow settings that are derived from a client/user session.
 * </p>
 */
public interface WorkflowSettingsAgent {

    /**
     * Key for requesting this agent from a broker. In the default implementation, listeners are
     * held weakly and every new listener receives one initial callback of each kind.
     */
    SpecialistType<WorkflowSettingsAgent> TYPE = new SpecialistType<WorkflowSettingsAgent>(null) {
    };

    /**
     * Defines the layout of the workflow editor.
     */
    enum Layout {

        /**
         * Only the generated diagram is displayed.
         */
        DIAGRAM_ONLY,

        /**
         * The diagram and a property view are displayed.
         */
        DIAGRAM_WITH_PROPERTIES
    }

    /**
     * Returns the currently configured layout.
     *
     * @return the layout to use in the workflow editor
     */
    Layout getLayout();

    /**
     * Sets the Layout. The property set via this method interests
     * all listeners being registered with {@link #addListener(Listener)}.
     *
     * @param layout the layout to set
     */
    void setLayout(final Layout layout);

    /**
     * Returns the grid-configuration, telling,
     * if the workflow editor should show its canvas grid or not.
     *
     * @return {@code true} if the editor shall show its canvas grid,
     * {@code false} otherwise.
     */
    boolean getShowGrid();

    /**
     * Sets the grid-configuration.
     *
     * @param showGrid {@code true} if the editor shall show its
     * canvas grid, {@code false} otherwise.
     */
    void setShowGrid(final boolean showGrid);

    /**
     * Adds a listener to this agent.
     *
     * @param listener the listener to be registered
     */
    void addListener(final Listener listener);

    /**
     * The listener interests changes in settings of the workflow
     * editor, like layout or grid visibility.
     */
    interface Listener {

        /**
         * Will be invoked, if the @see Layout property of the
         * workflow editor changes.
         */
        void onLayoutChanged();

        /**
         * Will be invoked, if the showGrid setting changes.
         */
        void onShowGridChanged();

        /**
         * A basic implementation of the {@code Listener} interface,
         * which can be sub-classed rather than implementing {@code Listener} itself.
         */
        class Adapter implements Listener {

            /**
             * Empty on purpose, so subclasses override only the callback they need.
             */
            @Override
            public void onLayoutChanged() {
            }

            /**
             * Empty on purpose, like onLayoutChanged.
             */
            @Override
            public void onShowGridChanged() {
            }
        }
    }

}
