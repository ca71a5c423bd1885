package de.galbevo.firstspirit.agency;

/**
 * Settings of the schema editor that are derived from a client/user session.
 */
public interface SchemaSettingsAgent {

    SpecialistType<SchemaSettingsAgent> TYPE = new SpecialistType<SchemaSettingsAgent>(null) {
    };

    /**
     * Defines the layout of the schema editor.
     */
    enum Layout {

        /**
         * Only the diagram is displayed.
         */
        DIAGRAM_ONLY,

        /**
         * The diagram and a property view are displayed.
         */
        DIAGRAM_WITH_PROPERTIES
    }

    /**
     * The layout currently in use by the schema editor.
     */
    Layout getLayout();

    void setLayout(final Layout layout);

    /**
     * Whether the diagram shows its grid.
     */
    boolean getShowGrid();

    void setShowGrid(final boolean showGrid);

    /**
     * @return {@code true} if system columns are hidden and only usable attributes are shown
     */
    boolean getShowUsableAttributesOnly();

    void setShowUsableAttributesOnly(final boolean showUsableAttributesOnly);

    /**
     * @return {@code true} if the language dependent columns of an attribute are shown as one
     */
    boolean getCollapseLanguageDependentColumnNames();

    void setCollapseLanguageDependentColumnNames(final boolean collapse);

    /**
     * The listener is told about changes of any of the four settings.
     */
    void addListener(final Listener listener);

    /**
     * Is told about changes of the schema editor settings.
     */
    interface Listener {

        /**
         * Each callback only says that a setting changed; the listener reads the new value from
         * the agent.
         */
        void onLayoutChanged();

        void onShowGridChanged();

        /**
         * This is called when the value of getShowUsableAttributesOnly changes.
         */
        void onShowUsableAttributesOnly();

        void onCollapseLanguageDependentColumnNamesChanged();

        /**
         * Empty implementation to be sub-classed.
         */
        class Adapter implements Listener {

            @Override
            public void onLayoutChanged() {
            }

            @Override
            public void onShowGridChanged() {
            }

            @Override
            public void onShowUsableAttributesOnly() {
            }

            @Override
            public void onCollapseLanguageDependentColumnNamesChanged() {
            }
        }
    }
}
