/*
 * Base for analyzers that holds the id, comment, capture time and optional FsVersion, and leaves
 * the thread dump list to subclasses. containsRawDumps walks that list to report whether any dump
 * kept its raw text.
 */
package de.galbevo.tda;

import java.util.Date;

public abstract class AbstractAnalyzerImpl implements Analyzer {

	private long _id = -1;
	private String _comment;
	private Date _time;
	private FsVersion _fsVersion;

	public AbstractAnalyzerImpl(long id, String comment, Date time) {
		this(id, comment, time, null);
	}

	public AbstractAnalyzerImpl(long id, String comment, Date time, FsVersion fsVersion) {
		super();
		setId(id);
		setComment(comment);
		_time = time;
		_fsVersion = fsVersion;
	}

	@Override
	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	@Override
	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	@Override
	public Date getTime() {
		return _time;
	}

	@Override
	public FsVersion getFsVersion() {
		return _fsVersion;
	}

	@Override
	public boolean containsRawDumps() {
		// Returns true as soon as one dump has raw text that is neither null nor empty, and false
		// for an empty dump list.
		for (ThreadDump dump : getThreadDumps()) {
			if (dump.getRaw() != null && !"".equals(dump.getRaw())) {
				return true;
			}
		}
		return false;
	}
}
