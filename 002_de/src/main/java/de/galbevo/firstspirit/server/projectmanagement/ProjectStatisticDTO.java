/*
 * Holds a project's usage statistics in a string-keyed map, which is either supplied or freshly
 * built, along with a flag that records whether anything changed. Map writes go through _set,
 * which raises the flag only when a value differs. addUser edits the last-users list in place and
 * raises the flag itself. The disk-byte count sits outside the map and never touches the flag.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProjectStatisticDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int LAST_USERS_COUNT = 5;
    private static final String CREATED = "created";
    private static final String LAST_MODIFIED = "lastModified";
    private static final String LAST_RELEASED = "lastReleased";
    private static final String LAST_ACCESSED = "lastAccessed";
    private static final String LAST_USERS = "lastUsers";
    private static final String MAX_SESSIONS = "maxSessions";
    private static final String STATISTIC_RESET = "statisticReset";

    private final long _projectId;
    private final Map<String, Object> _statistic;
    private boolean _changed;
    private long _bytes;

    public ProjectStatisticDTO(final long projectId, final Map<String, Object> statistic) {
        _projectId = projectId;

        // A supplied map counts as unchanged. Without one, a creation date and a reset time are
        // stored and the object starts out marked changed.
        if (statistic != null) {
            _statistic = statistic;
            setChanged(false);
        } else {
            _statistic = new HashMap<String, Object>();
            setCreationDate(new Date());
            resetStatisticInfo();
            setChanged(true);
        }
    }

    /**
     * The last-users entry is replaced by a copy, so callers who change the result leave this
     * object's list alone.
     */
    Map<String, Object> getMap() {
        final HashMap<String, Object> clone = new HashMap<String, Object>(_statistic);
        clone.put(LAST_USERS, getLastUsers());
        return clone;
    }

    // administrative stuff

    private Object _get(final String key) {
        return _statistic.get(key);
    }

    /**
     * Null is always written and flags a change. An equal non-null value is skipped, which leaves
     * the flag as it was.
     */
    private void _set(final String key, final Object value) {
        if (value == null || !value.equals(_get(key))) {
            _statistic.put(key, value);
            setChanged(true);
        }
    }

    // statistic methods


    public Date getLastModified() {
        return (Date) _get(LAST_MODIFIED);
    }

    public void setLastModified(final Date date) {
        _set(LAST_MODIFIED, date);
    }

    public Date getLastReleased() {
        return (Date) _get(LAST_RELEASED);
    }

    public void setLastReleased(final Date date) {
        _set(LAST_RELEASED, date);
    }

    public Date getLastAccessed() {
        return (Date) _get(LAST_ACCESSED);
    }

    public void setLastAccessed(final Date date) {
        _set(LAST_ACCESSED, date);
    }

    /**
     * A missing value is stored as 0, so this getter can set the changed flag.
     */
    public long getMaxSessions() {
        Long maxSessions = (Long) _get(MAX_SESSIONS);
        if (maxSessions == null) {
            maxSessions = 0L;
            _set(MAX_SESSIONS, maxSessions);
        }
        return maxSessions;
    }

    /**
     * Only raises the stored value: with 7 stored, 5 is ignored and 9 replaces it.
     */
    public void updateMaxSessions(final long sessions) {
        if (sessions > getMaxSessions()) {
            _set(MAX_SESSIONS, sessions);
        }
    }

    public Date getCreationDate() {
        Date date = (Date) _get(CREATED);
        if (date == null) {
            date = new Date();
            setCreationDate(date);
        }
        return date;
    }

    protected void setCreationDate(final Date date) {
        _set(CREATED, date);
    }

    boolean hasChanged() {
        return _changed;
    }

    void setChanged(final boolean changed) {
        _changed = changed;
    }


    public List<Long> getLastUsers() {
        return new LinkedList<Long>(_getLastUsers());
    }

    @SuppressWarnings("unchecked")
    List<Long> _getLastUsers() {
        List<Long> lastUsers = (List<Long>) _get(LAST_USERS);
        if (lastUsers == null) {
            lastUsers = new LinkedList<Long>();
            _set(LAST_USERS, lastUsers);
        }
        return lastUsers;
    }

    /**
     * Keeps the list most recent first, with no duplicates: from [5,4,3,2,1], adding 6 drops 1 and
     * gives [6,5,4,3,2], while adding 3 instead moves it to the front and gives [3,5,4,2,1].
     */
    public void addUser(final long user) {
        synchronized (_getLastUsers()) {
            _getLastUsers().remove(Long.valueOf(user));

            if (_getLastUsers().size() >= LAST_USERS_COUNT) {
                _getLastUsers().remove(LAST_USERS_COUNT - 1);
            }

            _getLastUsers().add(0, Long.valueOf(user));
            // In-place edits are invisible to _set, so the flag is set here.
            setChanged(true);
        }
    }

    public long getProjectId() {
        return _projectId;
    }

    public Date getStatisticStartTime() {
        return (Date) _get(STATISTIC_RESET);
    }

    /**
     * The creation date is read before clearing so it survives. Last users, max sessions and the
     * other dates are dropped.
     */
    public void resetStatisticInfo() {
        final Date creationDate = getCreationDate();
        _statistic.clear();
        _set(CREATED, creationDate);
        _set(STATISTIC_RESET, new Date());
    }

    public long getHDDBytes() {
        return _bytes;
    }

    public void setHDDBytes(final long bytes) {
        _bytes = bytes;
    }
}
