/*
 * Wraps a numeric search id and stamps the wall-clock time at construction; equality and hashing
 * use only the id, so handles for the same id match whatever their start times.
 */
package de.galbevo.firstspirit.server.search;

import java.io.Serializable;
import java.util.Date;

/**
 * Wraps the unique ID of a search.
 */
public final class SearchHandle implements Serializable {
	private static final long serialVersionUID = 0L;

	private final long _id;
	private final long _startTime;

	public SearchHandle(final long id) {
		_id = id;
		_startTime = System.currentTimeMillis();
	}

	public long getId() {
		return _id;
	}

	public long getStartTime() {
		return _startTime;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof SearchHandle && ((SearchHandle) obj).getId() == _id;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the id together, as Long.hashCode does.
		return (int) (_id ^ (_id >>> 32));
	}

	@Override
	public String toString() {
		return super.toString() + '{' + _id + ' ' + new Date(_startTime) + '}';
	}
}
