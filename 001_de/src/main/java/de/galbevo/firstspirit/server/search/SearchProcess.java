/*
 * Runs a search pipeline in short repeated steps on an executor that the subclass supplies, and
 * buffers the results for a client that polls them. The constructor queues the first step. Each
 * run() either starts the pipeline or reads up to MAX_N results within MAX_TIME, then requeues
 * itself while the pipeline runs and fewer than MAX_RESULTS are buffered. pollResults drains the
 * buffer, rethrows a stored step failure and queues a step again, so a full buffer resumes reading
 * once it is emptied. The public methods that take part in polling refresh a timestamp that
 * isExpired compares against SEARCH_TIMEOUT.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.search.pipeline.PipelineControl;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SearchProcess implements Runnable {

	private final static Class<?> LOGGER = SearchProcess.class;

	// milliseconds
	public final static long SEARCH_TIMEOUT = 300000L;

	// number of search results limit
	public final static int MAX_RESULTS = 1024;

	// search read settings
	public final static int MAX_N = 50;
	public final static int MAX_TIME = 5000;

	private final long _handle;
	private final AtomicReference<RuntimeException> _exception;
	private final PipelineControl<SearchResultDTO> _control;
	private final Collection<SearchResultDTO> _results;
	private final Facets _facets;

	// timestamp of last access
	private long _lastAccess;

	// if task is returned, it still runs (may be canceled if required)
	private Future<?> _task;

	private State _state;

	enum State {
		NOT_STARTED, RUNNING, FINISHED
	}

	public SearchProcess(final long handle, Facets facets, final Collection<PipelineStage<SearchResultDTO>> stages) {
		_handle = handle;
		_facets = facets;
		_control = new PipelineControl<>(stages);
		_results = new ConcurrentLinkedQueue<SearchResultDTO>();
		_state = State.NOT_STARTED;
		_exception = new AtomicReference<>();
		touch();
		// submit(Runnable) is called from the superclass constructor, so the subclass override
		// runs before the subclass's own fields are initialized.
		submit();
	}

	private void touch() {
		_lastAccess = System.currentTimeMillis();
	}

	private synchronized void submit() {
		// A non-null _task means a step is queued or running, so repeated calls never queue a
		// second one. run() clears it first so that a step can queue its successor.
		if (_task == null) {
			if (Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("submit: " + this, LOGGER);
			}
			_task = submit(this);
		}
	}

	protected abstract Future<?> submit(Runnable task);

	@Override
	public synchronized void run() {
		_task = null;
		touch();
		try {
			final boolean finished = work();
			if (finished) {
				_state = State.FINISHED;
			}
		} catch (final RuntimeException e) {
			// Only the first failure is kept and logged until pollResults rethrows it. No next
			// step is queued on failure, so work resumes only when pollResults submits again.
			if (_exception.compareAndSet(null, e)) {
				Logging.logError("search exception: " + e, e, SearchProcess.class);
			}
		}
	}

	private boolean work() {
		boolean finished = false;
		// The first step only starts the pipeline with an empty input and queues the next step.
		// Reading begins with the second step.
		if (_state == State.NOT_STARTED) {
			_state = State.RUNNING;
			_control.start(Collections.emptyList());
			submit();
		} else {
			if (!_control.isRunning()) {
				finished = true;
			} else if (_results.size() < MAX_RESULTS) {
				final Collection<SearchResultDTO> results = _control.read(MAX_N, MAX_TIME);
				if (results != null) {
					_results.addAll(results);
				}
				if (!_control.isRunning()) {
					finished = true;
				} else if (_results.size() < MAX_RESULTS) {
					submit();
				}
			}
		}
		return finished;
	}

	public boolean available() {
		touch();
		return !_results.isEmpty();
	}

	public Collection<SearchResultDTO> pollResults() {
		touch();
		checkAndThrow();
		final Collection<SearchResultDTO> result = new LinkedList<>();
		SearchResultDTO dto;
		final Iterator<SearchResultDTO> it = _results.iterator();
		while (it.hasNext()) {
			dto = it.next();
			result.add(dto);
			it.remove();
		}
		submit();
		if (Logging.isDebugEnabled(SearchProcess.class)) {
			Logging.logDebug("return " + result.size() + " results (progress=" + getProgress() + ')', SearchProcess.class);
		}
		return result;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - _lastAccess > SEARCH_TIMEOUT;
	}

	public boolean isRunning() {
		touch();
		// Stays true after the pipeline finishes until every buffered result has been polled.
		return _state != State.FINISHED || !_results.isEmpty();
	}

	public long getHandle() {
		return _handle;
	}

	public long getCount() {
		return _control.getCount();
	}

	public SearchResultDTO getCurrent() {
		return _control.getCurrent();
	}

	public long getProgress() {
		return _control.getProgress();
	}

	private void checkAndThrow() {
		final RuntimeException ex = _exception.get();
		if (ex != null) {
			// Clearing the failure before throwing it means each stored failure reaches a caller
			// only once.
			_exception.set(null);
			throw ex;
		}
	}

	public void abort() {
		// Acts only while a step is queued or running: it cancels that step with interruption,
		// marks the process finished and discards any stored failure.
		if (_task != null) {
			_task.cancel(true);
			_task = null;
			_state = State.FINISHED;
			_exception.set(null);
		}
	}

	public Facets getFacets() {
		return _facets;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[progress=" + getProgress() + ",running=" + isRunning() + ",count=" + getCount() + ",control=" + _control + ']';
	}

}
