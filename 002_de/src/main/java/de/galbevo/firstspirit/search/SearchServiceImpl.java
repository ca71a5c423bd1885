package de.galbevo.firstspirit.search;

import de.galbevo.common.ThreadFactoryProvider;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.search.Result;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.search.ResultProvider;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.search.query.Query;
import de.galbevo.firstspirit.search.query.QueryContext;
import de.galbevo.firstspirit.search.query.factory.SelectFactoryImpl;
import de.galbevo.firstspirit.search.query.factory.VisitableSelect;
import de.galbevo.firstspirit.server.search.Facets;
import de.galbevo.firstspirit.server.search.SearchHandle;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implementation of the {@link SearchService} interface.
 *
 */
public class SearchServiceImpl implements SearchService {

	private static final Class<?> LOGGER = SearchServiceImpl.class;

	/**
	 * Marks the end of a search token stream.
	 */
	static private final Object SEARCH_FINISHED_MARKER = new Object();

	private final ServerConnection _connection;

	/**
	 * Creates a new SearchServiceImpl instance.
	 */
	public SearchServiceImpl(final ServerConnection connection) {
		_connection = connection;
	}

	SearchManager getSearchManager() {
		return _connection.getManager(SearchManager.class);
	}

	/**
	 * Performs a fulltext search.
	 *
	 * @param project           The project to query.
	 * @param user              The user who executes the query
	 * @param request           The query string to search for.
	 * @return                  The search results.
	 */
	@Override
	public ResultProvider search(final Project project, final User user, final String request) {
		// The third argument is passed as true for every fulltext search.
		final SearchSettings searchSettings = new SearchSettings(project.getId(), user.getId(), true);
		return search(request, searchSettings);
	}

	/**
	 * Performs a fulltext search with additional facets.
	 * <p>
	 * This methods allows to query metaset- and datafield-specific values aswell.
	 *
	 * @param request    The query string describing the facets and the query to search for.
	 *                   The facetspec and query can be separated by a space. A facet is specified by '<code>facet:<i>field_name</i></code>'
	 * @return           The search results.
	 * @param searchSettings Specify general search parameters.
	 */
	@Override
	public ResultProvider search(final String request, final SearchSettings searchSettings) {
		String searchString = request;
		// Strips leading "facet:name" tokens until the rest is the query; e.g. "facet:meta.color
		// red" adds meta facet "color" and searches "red".
		while (searchString.startsWith("facet:")) {
			final String facetName;
			final int i = searchString.indexOf(' ');
			// A facet with no following space consumes the whole request, leaving an empty query.
			if (i < 0) {
				facetName = searchString.substring("facet:".length());
				searchString = "";
			} else {
				facetName = searchString.substring("facet:".length(), i);
				searchString = searchString.substring(i + 1);
			}
			// Limit 2 keeps dots after the first inside the field name, e.g. "data.a.b" gives
			// "a.b".
			final String[] typeName = facetName.split("\\.", 2);
			// split always returns at least one element, so typeName[0] is always present.
			if ("meta".equalsIgnoreCase(typeName[0])) {
				// A prefix without a dot, such as "meta", yields one element and typeName[1]
				// throws ArrayIndexOutOfBoundsException.
				searchSettings.addCustomMetaFacet(typeName[1]);
			} else if ("data".equalsIgnoreCase(typeName[0])) {
				searchSettings.addCustomDataFacet(typeName[1]);
			} else {
				searchSettings.addCustomDataFacet(facetName);
			}
		}
		return new ResultProviderImpl(getSearchManager().queryElements(searchSettings, searchString));
	}

	/**
	 * Performs a custom search.
	 *
	 * @param project       The project to query.
	 * @param request       Specify the request object containing all search parameters.
	 * @return              The search results.
	 */
	@Override
	public ResultProvider search(final Project project, final Request request) {
		return _search(project.getId(), request);
	}

	@Override
	public List<String> getSuggestions(final Long projectId, final String word, final Language language) {
		return getSearchManager().getSuggestions(projectId, word, toLangAbbreviation(language));
	}

	@Override
	public List<String> getSuggestions(final long projectId, final String indexField, final String word, final Language language) {
		return getSearchManager().getSuggestions(projectId, indexField, word, toLangAbbreviation(language));
	}

	private String toLangAbbreviation(final Language language) {
		final String lang;
		// No language, the sole language and the fallback language all search across every
		// language.
		if (language == null || EditorValue.SOLE_LANGUAGE.equals(language) || EditorValue.FALLBACK_LANGUAGE.equals(language)) {
			lang = "ALL";
		} else {
			lang = language.getAbbreviation();
		}
		return lang;
	}

	private ResultProvider _search(final long projectId, final Request request) {
		return new ResultProviderImpl(getSearchManager().search(projectId, request));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Task> searchTasks(final Long projectId, final TaskQuery query) {
		return new TaskSearchIterator(projectId, query);
	}

	public QueryContext getContext(final Project project) {
		return new QueryContextImpl(project.getId());
	}

	/**
	 * Only a query built from a SelectFactoryImpl is accepted; any other SELECT fails the cast.
	 */
	public ResultProvider search(final Query query) {
		final SelectFactoryImpl selectFactory = (SelectFactoryImpl)query.SELECT;
		final VisitableSelect<?, ?> select = selectFactory.getSelect();

		// A query whose SELECT was never called has nothing to search for.
		if (select == null) {
			throw new IllegalArgumentException("query has no constraints");
		}

		return new ResultProviderImpl(getSearchManager().nsearch(
				selectFactory.getProjectId(),
				select
		));
	}

	/**
	 * Only works on providers this service created; others fail the cast.
	 */
	public SearchHandle getHandle(final ResultProvider resultProvider){
		return ((ResultProviderImpl) resultProvider).getHandle();
	}


	/**
	 * Implementation of the {@link ResultProvider} interface.
	 */
	private class ResultProviderImpl implements ResultProvider {

		private final SearchHandle _handle;
		private Result _result;
		private long _lastRequest;

		/**
		 * Minimum milliseconds between two result fetches from the server.
		 */
		private final static int SERVER_CALL_DELAY = 200;

		private ResultProviderImpl(final SearchHandle handle) {
			_handle = handle;
			_lastRequest = System.currentTimeMillis();
		}

		public SearchHandle getHandle() {
			return _handle;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void abort() {
			getSearchManager().abortSearch(_handle);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ResultEntry getCurrent() throws SearchException {
			final Result result = getActualResult();
			return result != null ? result.getCurrentElement() : null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Collection<ResultEntry> getResults() throws SearchException {
			final Result result = getActualResult();
			// Clearing the cache makes the next access fetch the following batch.
			_result = null;
			return result != null ? Collections.unmodifiableList(result.getResults()) : Collections.<ResultEntry>emptyList();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getCount() throws SearchException {
			final Result result = getActualResult();
			return result != null ? result.getCount() : 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getProgress() throws SearchException {
			final Result result = getActualResult();
			return result != null ? result.getProgress() : 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isDone() throws SearchException {
			final Result result = getActualResult();
			// Null means the search no longer exists, which counts as done.
			return result == null || (result.isFinished() && result.getResults().isEmpty());
		}

		/**
		 * Request the actual result if the current one is outdated.
		 * @return  The actual <code>Result</code> object or <code>null</code> if the search does not exist.
		 */
		private Result getActualResult() throws SearchException {
			// A cached result is returned again without waiting or a server call.
			if (_result == null) {
				final long time = System.currentTimeMillis();
				final long nextExecutionTime = _lastRequest + SERVER_CALL_DELAY;
				// E.g. last fetch at t=1000 and now t=1050: sleeps 150 ms before fetching.
				if (nextExecutionTime > time) {
					try {
						// throttle the rate of search result requests
						Thread.sleep(nextExecutionTime - time);
					} catch (InterruptedException e) {
						// restore the interrupt flag
						Thread.currentThread().interrupt();
					}
				}
				try {
					_result = getSearchManager().getResult(_handle);
					// Stamped after the call so the delay counts from when the result arrived.
					_lastRequest = System.currentTimeMillis();
				} catch (RuntimeException e) {
					Logging.logDebug("cannot obtain search result for handle " + _handle, e, LOGGER);
					throw new SearchException("cannot obtain search result for handle " + _handle, e);
				}
			}
			return _result;
		}

		@Override
		public void touch() throws SearchException {
			getSearchManager().isRunning(_handle);
		}

		@Override
		public Facets getFacets() throws SearchException {
			return getSearchManager().getFacets(_handle);
		}
	}

	/**
	 * Implementation of the Iterable interface for task searches.
	 */
	private class TaskSearchIterator implements Iterable<Task>, Iterator<Task> {

		/**
		 * Effectively unbounded, so the reader never blocks on a slow consumer.
		 */
		private final BlockingQueue<Object> _results = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
		private final UserServiceImpl _userService;
		/**
		 * Holds the taken but not yet returned element; null means nothing is fetched yet.
		 */
		private volatile Object _obj;

		TaskSearchIterator(final Long projectId, final TaskQuery query) {
			final Project project = _connection.getProjectById(projectId);
			if (project == null) {
				throw new IllegalArgumentException("No project with id " + projectId + " found!");
			}
			_userService = (UserServiceImpl)project.getUserService();

			final Runnable runnable = () -> {

				ObjectInputStream oin = null;
				try {
					oin = new ObjectInputStream(getSearchManager().searchTasks(projectId, query));
					while (true) {
						final Object o = oin.readObject();
						if (o == null) {
							// null marks the end of search
							break;
						}
						// add task to hit list
						_results.add(o);
					}
				} catch (IOException e) {
					// A failure ends the background thread; the error is queued ahead of the end
					// marker for the consumer.
					final IOError error = new IOError("Task search error - " + e, e);
					_results.add(error);
					throw error;
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("Class not found: " + e.getMessage(), e);
				} finally {
					IoUtil.safeClose(oin);
					// tell the consumer that no (more) results are following
					_results.add(SEARCH_FINISHED_MARKER);
				}
			};
			final Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(runnable);
			thread.setName(getClass().getName());
			thread.start();
		}

		private void takeNext() {
			try {
				_obj = _results.take();
				if (_obj instanceof IOError) {
					throw (IOError) _obj;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// After an interrupt the iteration ends as if the search had finished.
				_obj = SEARCH_FINISHED_MARKER;
			}
		}

		@Override
		public Iterator<Task> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			if (_obj == null) {
				takeNext();
			}
			// The end marker or any non-task object ends the iteration.
			return _obj instanceof TaskDTO;
		}

		@Override
		public Task next() {
			if (_obj == null) {
				takeNext();
			}
			// A non-task object other than the marker fails the TaskDTO cast below.
			if (_obj == SEARCH_FINISHED_MARKER) {
				throw new NoSuchElementException();
			} else {
				final TaskImpl result = new TaskImpl((TaskDTO)_obj, _connection);
				// Cleared so the next call takes a fresh element from the queue.
				_obj = null;
				// Returns the instance the user service caches for this task.
				return _userService.updateTaskCache(result);
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove not supported");
		}
	}
}
