/*
 * Wraps a statistic DTO and forwards the user ID and last login reads to it. Resetting the
 * statistic changes nothing.
 */
package de.galbevo.firstspirit.server.usermanagement;

import java.util.Date;

public class UserStatisticImpl implements UserStatistic {

    private static final long serialVersionUID = 578014252716765547L;
    private final UserStatisticDTO _dto;

    public UserStatisticImpl(UserStatisticDTO dto) {
        _dto = dto;
    }

    private UserStatisticDTO getDto() {
        return _dto;
    }

    @Override
    public Date getLastLogin() {
        return getDto().getLastLogin();
    }

    /**
     * Left empty, so the DTO's last login stays as it was.
     */
    @Override
    public void resetStatisticInfo() {
        // nothing to do

    }

    @Override
    public long getUserID() {
        return getDto().getUserId();
    }
}
