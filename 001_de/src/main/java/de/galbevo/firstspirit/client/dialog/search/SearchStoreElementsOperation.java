package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.server.search.Facets;

/**
 * Search over store elements. Configure it with the setters and addProject, then call perform().
 * Results are reported through the registered ProgressListener.
 */
public interface SearchStoreElementsOperation {
	OperationType<SearchStoreElementsOperation> TYPE = new OperationType<SearchStoreElementsOperation>() {};

	void setPattern(String pattern);

	void setMaxResultCount(int maxResultCount);

	void addFilter(SearchFilter<?> filter);


	/**
	 * Adds a project to search
	 *
	 * @param project the project to search
	 * @param filter the filter to be applied to the search results
	 */
	void addProject(Project project, StoreElementSearchFilter filter);

	void addProgressListener(ProgressListener listener);

	SearchHandle perform();

	public interface SearchHandle {
		/**
		 * @return <code>true</code>, if the Operation was finished, <code>false</code> otherwise.
		 */
		boolean isDone();

		/**
		 * closes this operation.
		 */
		public void close();

		/**
		 * tries to abort the Operation.
		 */
		public void abort();
	}

	public static class Progress {
		private final Facets _facets;
		private final IDProvider _currentSearchedElement;
		private final long _searchedElementCount;

		/**
		 * The count is kept as a primitive long, so getSearchedElementCount never returns null.
		 */
		protected Progress(final Facets facets, IDProvider currentSearchedElement, long searchedElementCount) {
			_facets = facets;
			_currentSearchedElement = currentSearchedElement;
			_searchedElementCount = searchedElementCount;
		}

		public Facets getFacets() {
			return _facets;
		}

		public IDProvider getCurrentSearchedElement() {
			return _currentSearchedElement;
		}

		public Long getSearchedElementCount() {
			return _searchedElementCount;
		}

		@Override
		public String toString() {
			return "Progress{" +
					"_facets=" + _facets +
					", _currentSearchedElement=" + _currentSearchedElement +
					", _searchedElementCount=" + _searchedElementCount +
					'}';
		}
	}

	/**
	 * Callback order used by the tab: onSearchStarted, then onProgress and onResult as they occur,
	 * then onSearchFinished.
	 */
	public interface ProgressListener {
		void onSearchStarted();
		void onProgress(Progress progress);
		void onResult(IDProvider element);
		void onSearchFinished();
	}
}
