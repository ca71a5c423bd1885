/*
 * Read-only view of one user's statistics, exposed by user ID and last login time.
 */
package de.galbevo.firstspirit.server.usermanagement;

import java.io.Serializable;
import java.util.Date;

public interface UserStatistic extends Serializable {

    public long getUserID();
    public Date getLastLogin();
    public void resetStatisticInfo();
}
