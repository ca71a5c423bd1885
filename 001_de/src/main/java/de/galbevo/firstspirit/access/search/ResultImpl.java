/*
 * Holds search results that a producer fills in step by step. Entries are appended through
 * addResult to the list that getResults returns directly. Count, progress and the current element
 * are set independently of that list. setFinished is a one-way flag.
 */
package de.galbevo.firstspirit.access.search;

import java.util.ArrayList;
import java.util.List;

public class ResultImpl implements Result {
    private static final long serialVersionUID = 1L;

    private long _count;
    private boolean _isFinished;
    private List<ResultEntry> _results;
    private long _progress;
    private ResultEntry _current;

    public ResultImpl() {
        _count = 0;
        _progress = 0;
        _isFinished = false;
        _results = new ArrayList<ResultEntry>();
    }

    public long getCount() {
        return _count;
    }

    public void setCount(final long count) {
        _count = count;
    }

    public ResultEntry getCurrentElement() {
        return _current;
    }

    public void setCurrentElement(final ResultEntry current) {
        _current = current;
    }

    public long getExpectedCount() {
        // Always -1, whatever count or entries have been set.
        return -1;
    }

    public long getProgress() {
        return _progress;
    }

    public void setProgress(final long progress) {
        _progress = progress;
    }

    public void addResult(final ResultEntry entry) {
        _results.add(entry);
    }

    @Override
    public List<ResultEntry> getResults() {
        // This is the internal list itself, so later addResult calls show up in it.
        return _results;
    }

    @Override
    public boolean isFinished() {
        return _isFinished;
    }

    /**
     * No method sets the flag back to false.
     */
    public void setFinished() {
        _isFinished = true;
    }

}
