/*
 * Answers last-login queries for a user, and only that user or an administrator may ask. Each
 * public method first runs checkCaller, then records an API usage hit, then reads the user's
 * statistic through the UserManager of the server connection. getLastLoginAsDate returns the login
 * cut back to midnight in the JVM default time zone as a Date, or null when no login is recorded.
 * getLastLogin returns the same calendar day as a LocalDate, or an empty Optional.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.usermanagement.UserStatistic;
import de.galbevo.firstspirit.server.usermanagement.UserStatisticImpl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class UserStatisticsAgentImpl implements UserStatisticsAgent {
    /**
     * Server-side connection whose user is the caller being checked and whose broker and managers
     * serve tracking and statistics.
     */
    private final ServerConnection _connection;

    UserStatisticsAgentImpl(final Connection connection) {
        // Only a ServerConnection offers getBroker and getManager, which are used below, so any
        // other Connection is rejected here. A null connection also fails instanceof and is
        // rejected.
        if (!(connection instanceof ServerConnection)) {
            throw new IllegalArgumentException("connection must be a server connection!");
        }
        _connection = (ServerConnection) connection;
    }

    @Override
    public Date getLastLoginAsDate(final long pID) {
        // The permission check runs before tracking, so a refused call leaves no usage hit.
        checkCaller(pID);
        TrackingUtil.track(_connection.getBroker(), UsageTrackingPoint.USER_STATISTICS_LAST_LOGIN_AS_DATE, HitCategory.API);

        final UserManager userManager = _connection.getManager(UserManager.class);
        final UserStatistic pUserStatistic = new UserStatisticImpl(userManager.getUserStatistic(pID));
        final Date date = pUserStatistic.getLastLogin();
        // A user with no recorded login yields null here, while getLastLogin yields an empty
        // Optional.
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone, so the day boundary matches the
        // systemDefault conversion in getLastLogin.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Clearing hour, minute, second and millisecond keeps only the date. For example, a login
        // at 14:35:12.250 becomes 00:00:00.000 of the same day.
        final List<Integer> fieldsToClear = Arrays.asList(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
        for (final Integer field : fieldsToClear) {
            calendar.set(field, 0);
        }
        return calendar.getTime();
    }

    private void checkCaller(long pID) {
        final User user = _connection.getUser();
        // Passes when callers ask about their own id or are administrators; otherwise it throws a
        // SecurityException with no message.
        if (user.getId() != pID && !user.isAdmin()) {
            throw new SecurityException();
        }
    }

    @Override
    public Optional<LocalDate> getLastLogin(final long pID) {
        checkCaller(pID);
        TrackingUtil.track(_connection.getBroker(), UsageTrackingPoint.USER_STATISTICS_LAST_LOGIN, HitCategory.API);

        final UserManager userManager = _connection.getManager(UserManager.class);
        final UserStatistic pUserStatistic = new UserStatisticImpl(userManager.getUserStatistic(pID));
        final Date date = pUserStatistic.getLastLogin();
        if (date == null) {
            return Optional.empty();
        }
        // The instant is mapped to the JVM default zone before the date is taken, so a login near
        // midnight can fall on different days on servers in different zones.
        return Optional.of(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
