/*
 * Runs a text search over one or more projects on a background daemon thread and reports hits to
 * progress listeners as they arrive. Callers first configure the pattern, result limit, extra
 * filters, projects and listeners, then call perform, which snapshots none of these collections
 * but hands the same objects to a SearchTask. The task queries each project in turn, polls its
 * ResultProvider until done, removes duplicate hits across passes and projects, and can pause to
 * ask the user whether to go on once the limit is hit. The returned SearchHandleImpl reports
 * completion and stops the search by aborting the task and interrupting the thread.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.search.ResultProvider;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.search.SearchException;
import de.galbevo.firstspirit.search.SearchServiceImpl;
import de.galbevo.firstspirit.search.query.Query;
import de.galbevo.firstspirit.search.query.QueryContext;
import de.galbevo.firstspirit.server.search.Facets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of {@link SearchStoreElementsOperation}.
 */
public class SearchStoreElementsOperationImpl implements SearchStoreElementsOperation {
	private static final Class<SearchStoreElementsOperationImpl> LOGGER = SearchStoreElementsOperationImpl.class;

	/**
	 * Source of the search service, the current user and localized dialog texts used by the task.
	 */
	private final SpecialistsBroker _broker;
	/**
	 * Extra filters applied to every project's query.
	 */
	private final Set<SearchFilter<?>> _filters;
	/**
	 * Per-project store filter; a project added twice keeps only its last filter.
	 */
	private final Map<Project, StoreElementSearchFilter> _projects;
	private final Set<ProgressListener> _listeners;

	private String _pattern;
	/**
	 * Result count that triggers the continue-or-stop dialog; the no-limit value from
	 * ResultLimitFilter turns that dialog off.
	 */
	private int _maxResultCount;

	/**
	 * Creates a new "store elements search" operation.
	 */
	public SearchStoreElementsOperationImpl(SpecialistsBroker broker) {
		_broker = broker;
		_filters = new HashSet<SearchFilter<?>>();
		_projects = new HashMap<Project, StoreElementSearchFilter>();
		_listeners = new HashSet<ProgressListener>();
		// Starts at the default limit, so setMaxResultCount is only needed to change it.
		_maxResultCount = ResultLimitFilter.getDefaultLimit();
	}

	
	@Override
	public void setPattern(String pattern) {
		_pattern = pattern;
	}

	
	@Override
	public void setMaxResultCount(int maxResultCount) {
		_maxResultCount = maxResultCount;
	}

	
	@Override
	public void addFilter(SearchFilter<?> filter) {
		_filters.add(filter);
	}

	
	@Override
	public void addProject(Project project, StoreElementSearchFilter filter) {
		// A null filter means the whole project: one filter is built holding the id of each store
		// type's store.
		if (filter == null) {
			filter = new StoreElementSearchFilter("project_" + project.getId());

			// create StoreFilter for every Store of the project:
			for (final Store.Type type : Store.Type.values()) {
				// The store of each type is looked up and its id is put under its own store type,
				// e.g. the page store's id lands in the set for that store type.
				final Store searchElement = project.getUserService().getStore(type, false);
				final Map<Store.Type, Set<Long>> typeToIds = filter.get();
				assert typeToIds != null;

				Set<Long> ids = typeToIds.get(searchElement.getStore().getType());
				if (ids == null) {
					ids = new HashSet<Long>();
					typeToIds.put(searchElement.getStore().getType(), ids);
				}

				ids.add(searchElement.getId());
			}
		}

		// A later call for the same project replaces the earlier filter.
		_projects.put(project, filter);
	}

	
	@Override
	public void addProgressListener(ProgressListener listener) {
		_listeners.add(listener);
	}

	
	@Override
	public SearchHandle perform() {
		// The task gets these same collections, not copies, so changes made after perform can be
		// seen while it runs.
		SearchTask task = new SearchTask(_broker, _pattern, _maxResultCount, _filters, _projects, _listeners);
		Thread thread = new Thread(task, getClass().getName());
		// A daemon thread does not keep the JVM alive if the search is still running at exit.
		thread.setDaemon(true);

		// The handle is built before the thread starts, so it can already abort a search that has
		// not yet begun.
		SearchHandleImpl handle = new SearchHandleImpl(thread, task);

		thread.start();
		return handle;
	}


	private static class SearchTask implements Runnable {
		private final SpecialistsBroker _broker;
		private final String _pattern;
		private final int _maxResultCount;
		private final Set<SearchFilter<?>> _filters;
		private final Map<Project, StoreElementSearchFilter> _projects;
		private final Set<ProgressListener> _listeners;

		/**
		 * Set once by the first abort; the polling loop and the project loop both stop on it.
		 */
		private final AtomicBoolean _aborted;
		private final AtomicBoolean _userAborted;
		/**
		 * Provider of the project being searched now; abort reads it from another thread to stop
		 * the server-side search.
		 */
		private ResultProvider _resultProvider;

		SearchTask(SpecialistsBroker broker, String pattern, int maxResultCount, Set<SearchFilter<?>> filters, Map<Project, StoreElementSearchFilter> projects, Set<ProgressListener> listeners) {
			_broker = broker;
			_pattern = pattern;
			_maxResultCount = maxResultCount;
			_filters = filters;
			_projects = projects;
			_listeners = listeners;

			_aborted = new AtomicBoolean(false);
			_userAborted = new AtomicBoolean(false);
		}

		
		@Override
		public void run() {
			fireSearchStarted();

			// Keeps each distinct element once, in the order it was first found, across all
			// projects.
			Set<IDProvider> allElements = new LinkedHashSet<IDProvider>();

			final SearchServiceImpl service = (SearchServiceImpl) _broker.requireSpecialist(ServicesBroker.TYPE).getService(SearchService.class);
			final UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);

			// Counts new elements over all projects, so the result limit applies to the search as
			// a whole.
			long numResults = 0;
			for (Map.Entry<Project, StoreElementSearchFilter> projectEntry : _projects.entrySet()) {
				if (_aborted.get()) {
					break;
				}
				final Project project = projectEntry.getKey();
				final StoreElementSearchFilter elementSearchFilter = projectEntry.getValue();
				try {
					final QueryContext context = service.getContext(project);
					// Builds the query from the user, pattern, the project's store filter and the
					// shared extra filters.
					Query query = QueryUtil.create(userAgent.getUser(), _pattern, elementSearchFilter, _filters, context);
					_resultProvider = service.search(query);

					// observe and redistribute results
					boolean maxResultCountReached = false;
					// Tracks the provider's done flag as read at the start of each pass.
					boolean providerDone = false;
					// Polls until the provider finishes, the thread is interrupted or the search
					// is aborted; aborting also ends the outer project loop. The done flag is read
					// before the results, so a last pass picks up the final hits.
					while (!Thread.currentThread().isInterrupted() && !providerDone && !_aborted.get()) {
						providerDone = _resultProvider.isDone();
						Collection<ResultEntry> resultEntries = _resultProvider.getResults();
						long numElementsSearched = _resultProvider.getProgress();
						ResultEntry currentResultEntry = _resultProvider.getCurrent();
						Facets facets = _resultProvider.getFacets();

						IDProvider lastSearchedElement = null;
						if (currentResultEntry != null) {
							// Converted only for the progress report; null is passed on when the
							// provider has no current entry.
							lastSearchedElement = currentResultEntry.toStoreElement(_broker);
						}
						fireProgress(facets, lastSearchedElement, numElementsSearched);

						// Find new results
						for (ResultEntry resultEntry : resultEntries) {
							// Each entry is resolved through the current project's user service,
							// so elements come from the project that produced them.
							IDProvider element = new ResultEntryWrapper(resultEntry,
																		 UserServiceDelegatingSpecialistsBroker.from(projectEntry.getKey().getUserService()),
																		 project.getId(), null).toStoreElement();
							if (element == null) {
								// element has been deleted
								continue;
							} else if (allElements.add(element)) {
								// Only elements not seen before are counted and passed to the
								// listeners.
								numResults++;
								fireResultFound(element);
								// short pause after each new result
								try {
									Thread.sleep(20);
								} catch (InterruptedError ignore) {
									Thread.currentThread().interrupt(); // reset interrupted state
									abort(false);
								} catch (InterruptedException ignore) {
									Logging.logDebug("SearchTask interrupted", LOGGER);
									Thread.interrupted(); // clear interrupted state
									abort(false);
									break;
								}
							}

							// Check number of results until abort
							if (!maxResultCountReached && numResults >= _maxResultCount
									&& _maxResultCount != ResultLimitFilter.getNoLimit()) {
								// The dialog flag is reset for each project while numResults is
								// not, so with a limit of 100 reached in the first project, the
								// first entry of the next project asks again; answering yes lets
								// the search go on past the limit.
								maxResultCountReached = true;
								LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
								final boolean abort = CMSDialog.NO == CMSDialog.showYesNoDialog(localizationAgent.getMessage("global_Hint"),
										localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel_ManySearchResultsMsg", String.valueOf(_maxResultCount)));
								if (abort) {
									Logging.logInfo("Search process aborted by user", LOGGER);
									abort(true);
									break;
								}
							}
						}

						// An interrupt set during the pass, for example by the handle, ends the
						// search here.
						if (Thread.currentThread().isInterrupted()) {
							Logging.logDebug("SearchAction interrupted", LOGGER);
							abort(false);
							break;
						}
					}
				} catch (InterruptedError ignore) {
					// The interrupt flag is restored so the thread still counts as interrupted
					// after this catch.
					Thread.currentThread().interrupt(); // reset interrupted state
					abort(false);
				} catch (Exception e) {
					// Any failure in one project stops the whole search, since the aborted flag
					// ends the project loop.
					Logging.logDebug("an error occured during searchTask. ", e, LOGGER);
					abort(false);
				}
			}
			// done after searching in all projects
			fireSearchFinished();
		}

		private boolean isAborted() {
			return _aborted.get();
		}

		/**
		 * Only the first call takes effect, so an abort from the handle and one from the task do
		 * not repeat the work.
		 */
		private void abort(boolean abortedByUser) {
			if (_aborted.get()) return;

			_aborted.set(true);
			_userAborted.set(abortedByUser);

			// stop searching
			try {
				// Read into a local because the field can be cleared by another abort while this
				// one runs.
				ResultProvider resultProvider = _resultProvider;
				if (resultProvider != null && !resultProvider.isDone()) {
					resultProvider.abort();
				}
				// Cleared so a later abort does not try to stop the same provider again.
				_resultProvider = null;
			} catch (SearchException ignored) {
			}

			// Listeners hear of the end at once, without waiting for the run loop to exit.
			fireSearchFinished();
		}

		private void fireSearchStarted() {
			for (ProgressListener listener : _listeners) {
				listener.onSearchStarted();
			}
		}

		private void fireProgress(Facets facets, IDProvider currentElement, long searchedElementCount) {
			// One Progress object is shared by all listeners for this pass.
			final Progress progress = new Progress(facets, currentElement, searchedElementCount);
			for (ProgressListener listener : _listeners) {
				listener.onProgress(progress);
			}
		}

		private void fireResultFound(IDProvider element) {
			for (ProgressListener listener : _listeners) {
				listener.onResult(element);
			}
		}

		private void fireSearchFinished() {
			for (ProgressListener listener : _listeners) {
				listener.onSearchFinished();
			}
		}
	}


	/**
	 * Fields are nulled on abort, so isDone turns true and a second abort does nothing.
	 */
	private static class SearchHandleImpl implements SearchHandle {
		private Thread _thread;
		private SearchTask _task;

		SearchHandleImpl(Thread thread, SearchTask task) {
			_thread = thread;
			_task = task;
		}

		
		@Override
		public boolean isDone() {
			final Thread thread = _thread;
			final SearchTask task = _task;
			// Done when the thread has ended, was never set, or the task was aborted, even if the
			// thread is still finishing.
			return thread == null || !thread.isAlive() || task == null || task.isAborted();
		}

		/**
		 * Aborts the search operation.
		 */
		
		@Override
		public void close() {
			abort();
		}

		/**
		 * Aborts the search operation.
		 */
		
		@Override
		public void abort() {
			// stop searching
			final SearchTask task = _task;
			// Marks the abort as done by the user and stops the provider before the thread is
			// interrupted.
			if (task != null && !task.isAborted()) task.abort(true);
			_task = null;
			// cancel thread (if not already done)
			final Thread thread = _thread;
			// The interrupt wakes the task from its short sleep or polling and makes it leave the
			// loop.
			if (thread != null && thread.isAlive()) thread.interrupt();
			_thread = null;
		}
	}
}
