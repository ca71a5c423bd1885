/*
 * Runs a store-element search in the background across one or more projects, each keyed by a
 * symbolic name where "." stands for the local project. The operation only collects settings
 * (pattern, order, projects, listeners, configuration); perform() hands them to a new SearchTask
 * on a daemon thread and returns a SearchHandleImpl that can abort it. The task merges projects
 * from the configuration provider, queries SearchService once per project, polls each
 * ResultProvider until it is done, and reports start, progress, new results, errors and finish to
 * the listeners. The task shares the operation's project map, listener set and handle field, and
 * clears the listeners and handle when it finishes.
 */
package de.galbevo.firstspirit.client.search;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.search.ResultProvider;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.agency.DelegatingBiSpecialistsBroker;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.dialog.search.ResultLimitFilter;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.query.fsql.FsqlParserException;
import de.galbevo.firstspirit.search.SearchException;
import de.galbevo.firstspirit.server.search.Facets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Operation implementation to perform a search on one or multiple projects with a Query, order and intermediate
 * filtering.
 *
 */
class NSearchStoreElementsOperationImpl implements NSearchStoreElementsOperation {

	/**
	 * Serves only as the logger key for Logging calls.
	 */
	private static final Class<NSearchStoreElementsOperationImpl> LOGGER = NSearchStoreElementsOperationImpl.class;


	private final SpecialistsBroker _broker;
	/**
	 * Symbolic name to project; the local project is stored under ".", so adding a second local
	 * project replaces the first.
	 */
	private final OrderDecoratingMap<String, Project> _projects;
	/**
	 * Starts as a copy of the listeners passed in, so clearing it at the end of a search leaves
	 * the caller's set untouched.
	 */
	private final Set<SearchProgressListener> _listeners;

	private String _pattern;
	private Pair<FsNamespace.Var, Boolean> _order;
	/**
	 * Defaults to the ResultLimitFilter limit; the task replaces it only with a positive count
	 * from the configuration.
	 */
	private final int _maxResultCount;
	private SearchOperationConfigurationProvider _operationConfiguration;
	/**
	 * Set by perform() and reset to null by the task when its search finishes.
	 */
	private SearchHandle _handle;

	NSearchStoreElementsOperationImpl(SpecialistsBroker broker, Set<SearchProgressListener> _globalListeners) {
		_broker = broker;
		_projects = new OrderDecoratingMap<String, Project>();
		_listeners = new ConcurrentHashSet<SearchProgressListener>();
		_listeners.addAll(_globalListeners);
		_maxResultCount = ResultLimitFilter.getDefaultLimit();
	}

	@Override
	public void setPattern(final String pattern) {
		_pattern = pattern;
	}

	@Override
	public void setOrder(final FsNamespace.Var type, final boolean descending) {
		_order = Pair.create(type, descending);
	}

	@Override
	public void addProject(final Project project, final String remoteSymName) {
		_projects.put(remoteSymName == null ? "." : remoteSymName, project);
	}

	@Override
	public void addProgressListener(final SearchProgressListener listener) {
		_listeners.add(listener);
	}

	@Override
	public void removeProgressListener(final SearchProgressListener listener) {
		_listeners.remove(listener);
	}

	@Override
	public SearchHandle getSearchHandle() {
		return _handle;
	}

	@Override
	public SearchHandle perform() {
		// The task receives the live project map and listener set, not copies, so projects added
		// by configureFrom stay in this operation's map. Each call starts a new task and thread.
		SearchTask task = new SearchTask(_broker, _pattern, _order, _maxResultCount, _projects, _listeners, _operationConfiguration, this);
		Thread thread = new Thread(task, getClass().getName());
		// A daemon thread does not keep the JVM running if a search is still in progress at exit.
		thread.setDaemon(true);
		SearchHandleImpl handle = new SearchHandleImpl(task);
		thread.start();
		_handle = handle;
		return handle;
	}

	@Override
	public void setConfiguration(final SearchOperationConfigurationProvider operationConfiguration) {
		_operationConfiguration = operationConfiguration;
	}

	public void setSearchHandle(final SearchHandle handle) {
		_handle = handle;
	}

	/**
	 * Search task container.
	 *
	 */
	private static class SearchTask implements Runnable {

		/**
		 * Matches a backslash, parentheses, angle brackets, equals, both quote marks and the dot;
		 * on retry each is replaced by a space, so "a.b" becomes "a b".
		 */
		private static final String QUAOTE_PATTERN_REGEXP = "\\\\|\\(|\\)|<|>|=|\"|'|\\.";

		private final SpecialistsBroker _broker;
		private String _pattern;
		private final Pair<FsNamespace.Var, Boolean> _order;
		private int _maxResultCount;
		private final Map<String, Project> _projects2SymName;
		private final Set<SearchProgressListener> _listeners;
		private final NSearchStoreElementsOperation _searchStoreElementsOperation;

		/**
		 * Set once by abort; the second flag records whether the abort came from the handle (true)
		 * or from an error or interrupt (false).
		 */
		private final AtomicBoolean _aborted;
		private final AtomicBoolean _userAborted;
		private ResultProvider _resultProvider;

		private final SearchOperationConfigurationProvider _operationConfiguration;

		SearchTask(SpecialistsBroker broker, String pattern, Pair<FsNamespace.Var, Boolean> order, int maxResultCount,
		           Map<String, Project> projects2SymName, Set<SearchProgressListener> listeners,
		           SearchOperationConfigurationProvider operationConfiguration, NSearchStoreElementsOperation operation) {
			_broker = broker;
			_pattern = pattern;
			_order = order;
			_maxResultCount = maxResultCount;
			_projects2SymName = projects2SymName;
			_listeners = listeners;
			_searchStoreElementsOperation = operation;

			_aborted = new AtomicBoolean(false);
			_userAborted = new AtomicBoolean(false);
			_operationConfiguration = operationConfiguration;
		}

		/**
		 * Must run on the search thread before any query; a null provider or a failing remote load
		 * throws here, and run() turns that into an error report.
		 */
		private void configureFrom(final SearchOperationConfigurationProvider operationConfiguration) {
			int maxResultCount = operationConfiguration.getMaxResultCount();
			if (maxResultCount > 0) {
				_maxResultCount = maxResultCount;
			}
			final Project localProject = operationConfiguration.getLocalProject();
			if (localProject != null) { // search on "." is equivalent to the local project

				_projects2SymName.put(".", localProject);
			}

			/** add remote projects */
			final Set<RemoteProjectConfiguration> remoteProjectConfigurations = operationConfiguration.getRemoteProjectConfigurations();
			if (remoteProjectConfigurations != null) {

				// Remote projects are loaded by symbolic name and stored under that name, beside
				// the local entry.
				final ProjectAgentImpl projectAgent = (ProjectAgentImpl) _broker.requireSpecialist(ProjectAgent.TYPE);
				for (final RemoteProjectConfiguration configuration : remoteProjectConfigurations) {
					final Project project = projectAgent.loadRemoteProject(configuration.getSymbolicName());
					_projects2SymName.put(configuration.getSymbolicName(), project);
				}
			}
		}

		@Override
		public void run() {
			// Listeners hear about the start before configuration, so they are told even when
			// configuration fails.
			fireSearchStarted();
			try {
				configureFrom(_operationConfiguration);
			} catch (Exception e) {
				searchFailed(e);
				// searchFailed has already aborted, and abort fired the finish event, so nothing
				// more is sent here.
				return;
			}
			// Set semantics mean a result is reported only once, even when several projects or
			// polls return an equal entry.
			Collection<ResultEntry> allElements = new LinkedHashSet<ResultEntry>();
			SearchService searchService = _broker.requireSpecialist(ServicesBroker.TYPE).getService(SearchService.class);
			UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);
			Language displayLanguage = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
			// The first provider's facets become the running instance; later batches are joined
			// into it.
			Facets facets = null;
			for (Map.Entry<String, Project> entry : _projects2SymName.entrySet()) {
				try {
					final Project project = entry.getValue();
					String symName = entry.getKey();
					final SearchSettings searchSettings = new SearchSettings(project.getId(), userAgent.getUser().getId(), true);

					if (_order != null) {
						searchSettings.setOrder(_order.getKey(), _order.getValue().booleanValue());
					}

					searchSettings.facetsLanguage(displayLanguage);
					// Called after order and facet language are set, so the provider's settings
					// take precedence over them.
					_operationConfiguration.configureSettings(searchSettings);

					final String searchPreFilter = searchSettings.getPreFilterClassname();
					if (searchPreFilter != null && !searchPreFilter.isEmpty()) {
						// With a pre-filter, a null or empty pattern becomes "*" so a facet-only
						// search still returns results.
						if (_pattern == null || _pattern.isEmpty() && !"*".equals(_pattern)) {
                            _pattern = "*";    // force search also if pattern is empty otherwise its not possible to search only by facet and no pattern
                        }
                    } else if (_pattern != null && _pattern.isEmpty()) {
                        _pattern = "";    // use empty search pattern instead of '*'
                    }

					final List<Language> configuredLanguages = _operationConfiguration.getLanguages();
					// A null language list from the configuration means all languages of the
					// current project.
					searchSettings.searchLanguages(configuredLanguages == null ? project.getLanguages() : configuredLanguages);

					// The local project is searched without a symbolic name; only remote projects
					// set one.
					if (!".".equals(symName)) {
						searchSettings.projectSymName(symName);
					}

					try {
						if (Logging.isDebugEnabled(LOGGER)) {
							Logging.logDebug("Query: " + _pattern + "; " + searchSettings, LOGGER);
						}
						// If the pattern fails to parse, the query is tried once more with the
						// special characters blanked out; a second parse failure reaches the outer
						// catch.
						_resultProvider = searchService.search(_pattern, searchSettings);
					} catch (FsqlParserException e) {
						Logging.logDebug("Parsing failed. Second try with special chars removed...", e, LOGGER);
						_resultProvider = searchService.search(_pattern.replaceAll(QUAOTE_PATTERN_REGEXP, " "), searchSettings);
					}
					// Polls until the provider is done or the task is aborted; after an abort, the
					// loop for every later project ends immediately.
					while (_resultProvider != null && !_resultProvider.isDone() && !isAborted()) {
						Collection<ResultEntry> resultEntries = _resultProvider.getResults();
						ResultEntry currentResultEntry = _resultProvider.getCurrent();
						if (facets != null) {
							facets.join(_resultProvider.getFacets());
						} else {
							facets = _resultProvider.getFacets();
						}
						ResultEntry lastSearchedElement = null;
						if (currentResultEntry != null) {
							lastSearchedElement = currentResultEntry;
						}
						// Progress goes out before that batch's results, carrying the merged
						// facets and the provider's current entry, which may be null.
						fireProgress(facets, lastSearchedElement);
						for (ResultEntry resultEntry : resultEntries) {
							// Each result is wrapped with a broker that combines the project's
							// user service with the operation's broker, plus the project id and
							// symbolic name.
							final SpecialistsBroker broker = DelegatingBiSpecialistsBroker.from(project.getUserService(), _broker);
							final ResultEntryWrapper entryWrapper = new ResultEntryWrapper(resultEntry, broker, project.getId(), symName);
							if (allElements.add(entryWrapper)) {
								fireResultFound(entryWrapper);
							}
						}
						// Interruption is checked once per poll; it aborts as a non-user abort and
						// leaves the loop for this project.
						if (Thread.currentThread().isInterrupted()) {
							Logging.logDebug("SearchAction interrupted", LOGGER);
							abort(false);
							break;
						}
					}
				} catch (InterruptedError ignore) {
					// Restores the interrupt flag that the error swallowed, so code further up the
					// thread can still see it.
					Thread.currentThread().interrupt();
					abort(false);
				} catch (Exception e) {
					// A failure in one project is reported and aborts the task; the remaining
					// projects then end their polling at once.
					searchFailed(e);
				}
			}
			// If an abort already fired the finish event, the listener set is empty by now, so no
			// one is notified twice.
			fireSearchFinished();
		}

		private void searchFailed(final Exception e) {
			Logging.logDebug("An error occurred during searchTask. ", e, LOGGER);
			fireSearchError("An error occurred during search. " + e.getMessage());
			abort(false);
		}

		/**
		 * Only the first call takes effect; it stops a running provider, drops the reference, and
		 * fires the finish event.
		 */
		private void abort(boolean abortedByUser) {
			if (_aborted.get()) {
				return;
			}
			_aborted.set(true);
			_userAborted.set(abortedByUser);
			try {
				// Copied to a local because the search thread and the handle's caller may both
				// reach this code.
				ResultProvider resultProvider = _resultProvider;
				if (resultProvider != null && !resultProvider.isDone()) {
					resultProvider.abort();
				}
				_resultProvider = null;
			} catch (SearchException e) {
				Logging.logDebug("An error occurred during searching. ", e, LOGGER);
			}
			fireSearchFinished();
		}

		private boolean isAborted() {
			return _aborted.get();
		}

		private void fireSearchStarted() {
			for (SearchProgressListener listener : _listeners) {
				listener.onSearchStarted(_pattern);
			}
		}

		private void fireProgress(final Facets facets, final ResultEntry currentElement) {
			// The handle is read from the operation each time and is null once a finish event has
			// run.
			final SearchProgress searchProgress = new SearchProgressImpl(facets, currentElement, _searchStoreElementsOperation.getSearchHandle());
			for (SearchProgressListener listener : _listeners) {
				listener.onProgress(searchProgress);
			}
		}

		private void fireResultFound(final ResultEntryWrapper element) {
			for (SearchProgressListener listener : _listeners) {
				listener.onResult(element);
			}
		}

		private void fireSearchFinished() {
			for (SearchProgressListener listener : _listeners) {
				listener.onSearchFinished();
			}
			((NSearchStoreElementsOperationImpl) _searchStoreElementsOperation).setSearchHandle(null);
			// Clears the operation's listener set, so a later perform() on the same operation
			// reaches only listeners added after this point.
			_listeners.clear();// ensure that all listeners are removed on finish
		}

		private void fireSearchError(final String message) {
			// Each listener receives the finish event before the error message.
			for (SearchProgressListener listener : _listeners) {
				listener.onSearchFinished();
				listener.onSearchError(message);
			}
		}
	}

	private static class SearchHandleImpl implements SearchHandle {

		private SearchTask _task;

		SearchHandleImpl(final SearchTask task) {
			_task = task;
		}

		@Override
		public boolean isDone() {
			final SearchTask task = _task;
			// Reports done once the handle has been aborted or closed, or the task itself aborted;
			// the field becomes null after abort().
			return task == null || task.isAborted();
		}

		@Override
		public void close() {
			abort();
		}

		@Override
		public void abort() {
			final SearchTask task = _task;
			if (task != null && !task.isAborted()) {
				// Marks the abort as user-initiated; afterwards the handle drops the task, so
				// repeated calls do nothing.
				task.abort(true);
			}
			_task = null;
		}
	}
}
