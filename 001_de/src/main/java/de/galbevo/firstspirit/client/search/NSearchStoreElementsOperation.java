package de.galbevo.firstspirit.client.search;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.server.search.Facets;

/**
 * Configure pattern, order, projects, listeners and configuration first, then call perform();
 * perform() snapshots these values into a background task.
 */
public interface NSearchStoreElementsOperation {

    /**
     * Operation type identifier for
     * {@link de.galbevo.firstspirit.agency.OperationAgent#getOperation(de.galbevo.firstspirit.agency.OperationType)}.
     */
    OperationType<NSearchStoreElementsOperation> TYPE = new OperationType<NSearchStoreElementsOperation>() {};

    /**
     * Sets the search pattern to be used for search.
     *
     * @param pattern the search pattern
     */
    void setPattern(String pattern);

    /**
     * Sets the search order to be used for search.
     *
     * @param type the FSQL identifier
     * @param desc flag to use a descending order
     */
    void setOrder(FsNamespace.Var type, boolean desc);

    /**
     * Adds the project to the search.
     *
     * @param project      the {@link Project}; may have a remote filesystem connection
     * @param remoteSymName if project has a remote filesystem connection, the symbolic name of this project on the server.
     *                     Otherwise, null.
     */
    void addProject(Project project, String remoteSymName);

    /**
     * Adds an extra local progress listener to the operation.
     *
     * @see #removeProgressListener(SearchProgressListener)
     * @see #perform()
     *
     * @param listener the listener that is iterated locally
     */
    void addProgressListener(SearchProgressListener listener);

    /**
     * Removes a local progress listener that no longer needed.
     *
     * @see #addProgressListener(SearchProgressListener)
     * @see #perform()
     *
     * @param listener the listener to be removed
     */
    void removeProgressListener(SearchProgressListener listener);

    /**
     * Returns the current search handle if a valid.
     *
     * @return the handle, or null if none exists
     */
    SearchHandle getSearchHandle();

    /**
     * Performs the search-action.
     *
     * @return the search-handle after the call perform the operation
     */
    SearchHandle perform();

    /**
     * Sets the configuration parameter used by the operation.
     * @param operationConfiguration the configuration
     */
    void setConfiguration(SearchOperationConfigurationProvider operationConfiguration);

    /**
     * Handle that representing the performed operation.
     *
     */
    interface SearchHandle {

        /**
         * Whether the operation is done or not.
         *
         * @return true if done otherwise false for still running or aborted
         */
        boolean isDone();

        /**
         * Cleanup resources.
         */
        void close();

        /**
         * Abort the operation.
         */
        void abort();
    }

    /**
     * SearchProgressListener.
     *
     */
    interface SearchProgressListener {

        /**
         * Called before the search starts.
         *
         * @param pattern the pattern used for searching
         */
        void onSearchStarted(String pattern);

        /**
         * Called to indicate the progress of the operation.
         *
         * @param searchProgress the progress instance
         */
        void onProgress(SearchProgress searchProgress);

        /**
         * Called to inform that a new element was found during searching.
         *
         * @param resultEntry
         *         the result entry
         */
        void onResult(final ResultEntryWrapper resultEntry);

        /**
         * Called after the search finished.
         */
        void onSearchFinished();

        /**
         * Called after an error occurred during the operation.
         *
         * @param message the error message or localized id
         */
        void onSearchError(String message);
    }

    /**
     * Implementation stub for {@link SearchProgressListener}.
     */
    class SearchProgressAdapter implements SearchProgressListener {

        /**
         * Every callback is a no-op, so subclasses override only the events they need.
         */
        @Override
        public void onSearchStarted(final String pattern) {
        }

        @Override
        public void onProgress(final SearchProgress searchProgress) {
        }

        @Override
        public void onResult(final ResultEntryWrapper resultEntry) {
        }

        @Override
        public void onSearchFinished() {
        }

        @Override
        public void onSearchError(final String message) {
        }
    }

    /**
     * Default implementation for {@link SearchProgress}.
     */
    class SearchProgressImpl implements SearchProgress {

        private final Facets _facets;
        private final ResultEntry _currentSearchedElement;
        private final SearchHandle _searchHandle;

        /**
         * Immutable snapshot; any argument may be null, since the facets and current element are
         * null until the first results arrive.
         */
        protected SearchProgressImpl(final Facets facets, final ResultEntry currentSearchedElement, final SearchHandle searchHandle) {
            _facets = facets;
            _currentSearchedElement = currentSearchedElement;
            _searchHandle = searchHandle;
        }

        @Override
        public Facets getFacets() {
            return _facets;
        }

        @Override
        public ResultEntry getCurrentSearchedElement() {
            return _currentSearchedElement;
        }

        @Override
        public SearchHandle getSearchHandle() {
            return _searchHandle;
        }

        @Override
        public String toString() {
            // The search handle is left out of the text.
            return "Progress{" +
                    "_facets=" + _facets +
                    ", _currentSearchedElement=" + _currentSearchedElement +
                    '}';
        }
    }
}
