/*
 * Serializable holder of one user's statistics: a user ID and a key-value map, with the last login
 * time under a fixed key. Equality and hashing depend on the ID alone.
 */
package de.galbevo.firstspirit.server.usermanagement;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserStatisticDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String LAST_LOGIN = "lastLogin";
    private long _userId;
    private final Map<String, Object> _statistic;

    public UserStatisticDTO(long userId, Map<String, Object> statistic) {
        _userId = userId;
        // The given map is kept by reference, so writes through the setter also appear in the
        // caller's map. A null map becomes an empty one.
        if (statistic != null)
            _statistic = statistic;
        else
            _statistic = new HashMap<String, Object>();
    }

    Map<String, Object> getMap() {
        return _statistic;
    }

    private Object _get(String key) {
        return _statistic.get(key);
    }

    private void _set(String key, Object value) {
        if (value != null) {
            // Writes only when the new value differs from the stored one, so setting the same date
            // twice leaves the map untouched.
            if (!value.equals(_statistic.get(key)))
                _statistic.put(key, value);
        }
        else {
            // A null value is stored as a null mapping rather than removed, and only when a
            // non-null value was present before.
            if ((_statistic.get(key) != null) && (!_statistic.get(key).equals(value)))
                _statistic.put(key, value);
        }
    }

    /**
     * @return the userId
     */
    public long getUserId() {
        return _userId;
    }


    public Date getLastLogin() {
        return (Date) _get(LAST_LOGIN);
    }

    /**
     * @param lastLogin the last login to set
     */
    public void setLastLogin(Date lastLogin) {
        _set(LAST_LOGIN, lastLogin);
    }



    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the ID together; for ID 5 the high half is 0, so the
        // result is 5.
        return (int) (_userId ^ (_userId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UserStatisticDTO && _userId == ((UserStatisticDTO) obj).getUserId();
    }

    @Override
    public String toString() {
        return super.toString() + "(userId=" + _userId + ')';
    }

}
