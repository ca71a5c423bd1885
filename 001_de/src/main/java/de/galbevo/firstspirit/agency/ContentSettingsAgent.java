package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.ui.views.swing.contentstore.OrderModel;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.KeyValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the language and ContentSettings used to list, filter and order content datasets.
 */
public interface ContentSettingsAgent {
    /**
     * The specialist key for requesting this agent from a SpecialistsBroker.
     */
    SpecialistType<ContentSettingsAgent> TYPE = new SpecialistType<ContentSettingsAgent>(null) {};

    /**
     * Returns the language used for the datasets
     *
     * @return the language used for the datasets
     */
    Language getLanguage();

    /**
     * Sets the language used for the datasets
     *
     * @param language the language to use
     */
    void setLanguage(Language language);

    /**
     * Returns or creates a persistent {@link ContentSettings} object for the specified arguments.
     *
     * @param content the content
     * @param release the release mode
     * @return the ContentSettings object for the arguments
     */
    ContentSettings getSettings(final Content2 content, final boolean release);

    /**
     * Creates a non-persistent {@link ContentSettings} object for the specified arguments.
     *
     * @param template the template
     * @param release  the release mode
     * @param select   a search query
     * @return the ContentSettings object for the arguments
     */
    ContentSettings createSettings(final TableTemplate template, final boolean release, final Select select);

    /**
     * This <tt>ContentSearchSettings</tt> gives read and write access to content search settings.
     * Not all settings are suitable for each situation. It depends on the value from _fs.ui.query.search.settingsHandler.
     */
    interface ContentSearchSettings {
        /**
         * Returns the value under the specified key. Currently supported keys:
         * <pre> _fs.ui.query.search
         * _fs.ui.sitestore.query.search.types
         * _fs.ui.sitestore.query.search.types.all
         * _fs.ui.query.search.result.columns
         * _fs.ui.query.search.matchmode</pre>
         *
         * @param key the key
         * @return the specified value
         */
        Object get(String key);

        /**
         * Sets the specified <tt>value</tt> for the given <tt>key</tt> in the settings. Currently supported keys:
         * <pre> _fs.ui.query.search
         * _fs.ui.sitestore.query.search.types
         * _fs.ui.sitestore.query.search.types.all
         * _fs.ui.query.search.result.columns
         * _fs.ui.query.search.matchmode</pre>
         *
         * @param key   the key
         * @param value the value to set
         */
        void set(String key, Object value);
    }

    /**
     * This is a facade to a set of persistent content filter settings which hold a
     * {@link de.galbevo.or.query.Select <tt>Select</tt>} object.
     */
    interface ContentSettings {

        /**
         * Returns the content the settings are bound to. Returns <tt>null</tt> if no content is set.
         *
         * @return the content or <tt>null</tt>
         */
        Content2 getContent();

        /**
         * Returns the template. Returns <tt>null</tt> if no template is set.
         *
         * @return the template ot <tt>null</tt>
         */
        TableTemplate getTemplate();

        /**
         * Returns the release mode.
         *
         * @return the release mode
         */
        boolean isRelease();

        /**
         * Bound class which is used to filter datasets returned via {@link #getDatasets()} method.
         */
        interface Filter {
            /**
             * Content params object which contains a {@link de.galbevo.or.query.Select} object and additional parameters like it's description.
             *
             * @return param object for filter
             */
            Content2Params getParams();

            /**
             * the intersection of all index strings (name, anchor, section, dataset key) of the datasets of this content-node
             *
             * @return the intersection index keys
             */
            Set<KeyValue> getKeyUniverse();
        }

        // Filter methods

        /**
         * Returns the tree filter used to constrain a content node tree (GUI tree or the table tab tree).
         * Returns <tt>null</tt> if no filter is set.
         *
         * @return the tree filter or <tt>null</tt>
         */
        ContentSettings.Filter getFilter();

        /**
         * Sets the specified tree filter.
         *
         * @param filter the filter to set (must not be <tt>null</tt>)
         */
        void setFilter(ContentSettings.Filter filter);

        /**
         * Returns <tt>true</tt> if a filter is set and enabled.
         *
         * @return <tt>true</tt> if a filter is set and enabled
         */
        boolean isFilterEnabled();

        /**
         * Sets the filter enabled which is a simple boolean flag.
         */
        void setFilterEnabled(boolean enabled);

        // Search filter methods

        /**
         * Indicates if the search filter is simple or advanced.
         * A simple search filter searches in normal text fields.
         * An advanced search filter searches in all fields.
         *
         * @return <tt>true</tt> if it is a simple search filter
         */
        boolean isSimpleSearchFilter();

        /**
         * If the search filter is a simple filter the method returns the serach string for example the user input.
         * If the search filter is an advanced filter the method returns the display name of the filter.
         *
         * @return the search filter string depending on the type of search filter
         */
        String getSearchFilterDisplayName();

        /**
         * Sets the specified search filter with a display name for advanced search queries (for easier identification)
         *
         * @param selectFilter       the long filter for the tree
         * @param searchFilterString string for retrieving the filter status by another instance
         */
        void setSearchFilter(final Select selectFilter, final String searchFilterString);

        /**
         * Sets the specified search filter for simple search queries.
         *
         * @param searchFilter the short filter for the tree
         */
        void setSearchFilter(final String searchFilter);

        /**
         * Sets the specified search filter with a display name for advanced search queries (for easier identification)
         *
         * @param queries the dictionary with the queries
         * @param displayNames the display name
         */
        void setSearchFilter(Map<String, String> queries, String displayNames);

        /**
         * Removes the search filter.
         */
        void unsetSearchFilter();

        /**
         * Returns <tt>true</tt> if a tree search filter is set and the search filter is enabled.
         *
         * @return <tt>true</tt> if a tree search filter is set and the filter is enabled.
         */
        boolean isSearchFilterEnabled();

        /**
         * Sets the search filter enabled which is a simple boolean flag.
         */
        void setSearchFilterEnabled(boolean enabled);

        // Order methods

        /**
         * Returns the container with configured order. Returns <tt>null</tt> if no order is set.
         *
         * @return the order or <tt>null</tt>
         */
        OrderModel getOrderModel();

        /**
         * Returns the configured order. Returns <tt>null</tt> if no order is set.
         *
         * @return the order or <tt>null</tt>
         */
        Order getPrimaryOrder();

        /**
         * Returns the options for the max result count.
         *
         * @return the options for the max result count
         * @see #setMaxResultCount(int)
         */
        List<Integer> getMaxResultCountOptions();

        /**
         * Returns the max result count.
         * @see #setMaxResultCount(int)

         * @return the max result count
         */
        int getMaxResultCount();

        /**
         * Sets the max result count.
         * @see #getMaxResultCount()
         *
         * @param count the max result count
         */
        void setMaxResultCount(int count);

        /**
         * Returns a facade for reading from and writing to the content search settings.
         *
         * @return the content search settings facade
         */
        ContentSearchSettings getSearchSettings();

        // dataset methods

        /**
         * Returns a result snapshot which is the actual result of the starting select query with
         * additional filter and order. Changes to the database will not be visible until the next
         * invocation of {@link #reload}.
         *
         * @return the result snapshot
         * @throws de.galbevo.firstspirit.access.AccessException if the result snapshot could not be determined
         */
        List<Dataset> getDatasets();

        /**
         * Invalidates the settings, i.e. removes stored values and notifies listeners.
         */
        void invalidate();

        /**
         * Performs a database query and creates a new list of the resulting <tt>Dataset</tt>s.
         */
        void reload();

        /**
         * Adds a <tt>Listener</tt> to the settings.
         */
        void addListener(ContentSettings.Listener listener);

        /**
         * Receives change notifications from a ContentSettings instance registered through
         * addListener.
         */
        interface Listener {
            /**
             * Called after the {@link #reload()} method.
             */
            void onReload();

            /**
             * Called when the tree filter has changed.
             */
            void onFilterChanged();

            /**
             * Called when the search filter has changed.
             */
            void onSearchFilterChanged();

            /**
             * Called when the order has changed.
             */
            void onOrderChanged();

            /**
             * Called when the max.result.count changed.
             */
            void onMaxResultCountChanged();

            /**
             * An abstract adapter class for receiving <tt>ContentSettings</tt> events. Methods in this class are empty; this class
             * exists as convenience for creating listener objects.
             */
            class Adapter implements ContentSettings.Listener {
                /**
                 * Empty callbacks; subclasses override only the events they need.
                 */
                public void onReload() {}

                public void onFilterChanged() {}

                public void onSearchFilterChanged() {}

                public void onOrderChanged() {}

                public void onMaxResultCountChanged() {}

            }
        }
    }
}
