package de.galbevo.firstspirit.server.search.pipeline;

import de.galbevo.common.base.Logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Generic composite stage.
 */
public class CompositeStage<T> implements PipelineStage<T> {

	/**
	 * Stages run one after another, each started with the same initial data; the constructor
	 * rejects an empty collection, so start() always finds a first stage.
	 */
	private final Collection<PipelineStage<T>> _stages;
	private final int                          _stagesCount;

	/**
	 * Iterator over the stages not yet started; it is set only by start(), so read() before
	 * start() returns null because _currentStage is still null.
	 */
	private Iterator<PipelineStage<T>> _nextStages;
	private PipelineStage<T>           _currentStage;
	private Collection<T>              _initialData;
	private int                        _index;

	/**
	 * Creates a new composite pipeline.
	 *
	 * @param stages the stages to create a composite from
	 */
	public CompositeStage(final PipelineStage<T>... stages) {
		this(Arrays.asList(stages));
	}

	/**
	 * Creates a new composite pipeline.
	 *
	 * @param stages the stages to create a composite from
	 */
	public CompositeStage(final Collection<PipelineStage<T>> stages) {
		if (stages.isEmpty()) {
			throw new IllegalArgumentException("no stages defined!");
		}
		_stages = stages;
		_stagesCount = stages.size();
	}

	// -------------------------------------------------------------------------------------------
	// PipelineStage interface
	// -------------------------------------------------------------------------------------------

	@Override
	public boolean isRunning() {
		return _currentStage != null;
	}

	/**
	 * Aggregates results across stage switches until maxN elements are collected, the time runs
	 * out, or the last stage finishes. Returns null only when no stage produced a result in this
	 * call.
	 */
	@Override
	public Collection<T> read(final int maxN, final long maxT) {
		if (_currentStage == null) {
			return null;
		}
		final long endTime = System.currentTimeMillis() + maxT;
		Collection<T> results = null;
		// collect results from the next stages (as long as fetching is valid and time is left)
		while (System.currentTimeMillis() < endTime && (results == null || results.size() < maxN)) {
			final long timeLeft = endTime - System.currentTimeMillis();
			// The request shrinks by what is already collected, so for maxN 10 with 7 already
			// collected the next stage is asked for 3.
			final Collection<? extends T> nextResult = this.readNext((results != null ? (maxN - results.size()) : maxN), timeLeft);
			if (nextResult == null) {
				// stop if no more results are available from the pipe
				break;
			} else if (results == null) {
				// copy into a mutable list we can aggregate into
				results = new LinkedList<T>(nextResult);
			} else {
				// just aggregate the result set
				results.addAll(nextResult);
			}
		}
		// return results if any
		if (Logging.isDebugEnabled(CompositeStage.class)) {
			Logging.logDebug("return " + (results != null ? results.size() : "-") + " elements.", CompositeStage.class);
		}
		return results;
	}

	/**
	 * Reads data out of the next stage in the pipe. This will be the current stage if we don't hit the end, otherwise the next one.
	 *
	 * @param maxN maximum number of data sets
	 * @param maxT maximum time
	 * @return the current stage's result, an empty list if the next stage was started, or null if the pipe is finished
	 */
	private Collection<? extends T> readNext(final int maxN, final long maxT) {
		// A null result means only this stage is finished. The next stage is then started, and the
		// empty list keeps the loop in read() going instead of ending the whole composite.
		final Collection<? extends T> result = _currentStage.read(maxN, maxT);
		if (result != null) {
			// pass the stage result
			return result;
		} else if (_nextStages.hasNext()) {
			// switch to the next stage and start it
			_currentStage = _nextStages.next();
			_index++;
			startNext();
			return Collections.emptyList();
		} else {
			// finished pipe
			_currentStage = null;
			return null;
		}
	}

	/**
	 * Restarting resets the stage iterator and index, so a composite can be run again over new
	 * data.
	 */
	@Override
	public void start(final Collection<T> data) {
		_initialData = data;
		_nextStages = _stages.iterator();
		_currentStage = _nextStages.next();
		_index = 0;
		startNext();
	}

	/**
	 * Starts the next stage in a pipe.
	 */
	private void startNext() {
		if (Logging.isDebugEnabled(CompositeStage.class)) {
			// _index counts from 0, so toString shows e.g. 1/3 while the second of three stages
			// runs.
			Logging.logDebug("start next stage " + _index + " (" + _currentStage + ") with " + _initialData.size() + " elements", CompositeStage.class);
		}
		_currentStage.start(_initialData);
	}

	// -------------------------------------------------------------------------------------------
	// Object interface
	// -------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "CompositeStage[" + _index + '/' + _stagesCount + ']';
	}

}
