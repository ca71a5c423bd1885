/*
 * Holds the state of one search result: addResult appends entries, while the count, progress and
 * current entry are set separately by the caller and are not derived from the list.
 */
package de.galbevo.firstspirit.access.search;

import java.util.ArrayList;
import java.util.List;

public class ResultImpl implements Result {
	private static final long serialVersionUID = 1L;

	private long _count = 0;

	private boolean _isFinished;

	private List<ResultEntry> _results;

	private long _progress = 0;

	private ResultEntry _current;

	public ResultImpl() {
		_isFinished = false;
		_results = new ArrayList<ResultEntry>();
	}

	public long getCount() {
		return _count;
	}

	public void setCount(long count) {
		_count = count;
	}

	public ResultEntry getCurrentElement() {
		return _current;
	}

	public void setCurrentElement(ResultEntry current) {
		_current = current;
	}

	/**
	 * Always -1, whatever count or entries are stored.
	 */
	public long getExpectedCount() {
		return -1;
	}

	public long getProgress() {
		return _progress;
	}

	public void setProgress(long progress) {
		_progress = progress;
	}

	public void addResult(final ResultEntry entry) {
		_results.add(entry);
	}

	/**
	 * Returns the backing list itself, so later addResult calls show through it.
	 */
	public List<ResultEntry> getResults() {
		return _results;
	}

	public boolean isFinished() {
		return _isFinished;
	}

	/**
	 * No method clears this flag, so the result stays finished once set.
	 */
	public void setFinished() {
		_isFinished = true;
	}
}
