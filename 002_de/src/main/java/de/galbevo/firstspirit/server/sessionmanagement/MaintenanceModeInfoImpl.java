/*
 * Freezes the state of a MaintenanceInfo into an immutable view and answers stage and timing
 * questions against the moment the snapshot was made. The constructor turns the source's flags
 * into enum values and picks global or project scope from whether any project ids are given. It
 * also converts each stage's epoch-millisecond start, plus the estimated end, into LocalDateTime
 * in the JVM's default zone. getCurrentStage locates the snapshot moment among those start times,
 * and the remaining-duration methods build on its answer. Equality, hashing and ordering are
 * defined over the copied values, with ordering by preparation start.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.ConcurrentTaskHandling;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.DisconnectMode;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceScope;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MessageDisplayType;
import de.galbevo.firstspirit.server.MaintenanceModeInfo;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Implementation of interface {@link MaintenanceModeInfo}.
 */
public class MaintenanceModeInfoImpl implements MaintenanceModeInfo, Comparable<MaintenanceModeInfoImpl> {

    private final long _id;
    private final long _scheduleEntryId;
    private final String _name;
    private final String _message;
    private final MessageDisplayType _messageDisplayType;
    private final DisconnectMode _disconnectMode;
    private final MaintenanceScope _maintenanceScope;
    private final ConcurrentTaskHandling _concurrentTaskHandling;
    /**
     * Holds a private copy of the source's ids for PROJECT_LOCAL scope, so later changes to the
     * source list do not show here. For GLOBAL scope it is the shared empty list and is never
     * handed out, because getProjectIds throws then.
     */
    private final List<Long> _projectIds;

    /**
     * Captured once at construction. Every stage and remaining-duration answer is computed against
     * this fixed moment, not the time of the call, so a snapshot kept for an hour still reports
     * the stage that was current when it was made.
     */
    private final LocalDateTime _now = LocalDateTime.now();
    private final LocalDateTime _estimatedEndTime;

    /**
     * Maps each of the five stages to its start time. A stage ends where the next one starts, and
     * MAINTENANCE_MODE_ACTIVE ends at _estimatedEndTime.
     */
    private final Map<MaintenanceStage, LocalDateTime> _startingTimes;

    /**
     * Constructs a snapshot of a {@link MaintenanceInfo}.
     *
     * @param maintenanceInfo the maintenance info which a snapshot will be taken from
     */
    MaintenanceModeInfoImpl(final MaintenanceInfo maintenanceInfo) {
        _id = maintenanceInfo.getId();
        _scheduleEntryId = maintenanceInfo.getScheduleEntryId();
        _name = maintenanceInfo.getName();
        _message = maintenanceInfo.getMessage();

        // Each boolean flag of the source is mapped to a two-valued enum: true selects the first
        // constant shown, false the second.
        _messageDisplayType = maintenanceInfo.getShowPublicMessage() ?
                MessageDisplayType.PUBLIC_HOMEPAGE_AND_CLIENTS : MessageDisplayType.CLIENTS_ONLY;

        _disconnectMode = maintenanceInfo.getEndSessions() ?
                DisconnectMode.DISCONNECT_SESSIONS : DisconnectMode.KEEP_SESSIONS_ALIVE;

        _concurrentTaskHandling = maintenanceInfo.getRefuseTasks() ?
                ConcurrentTaskHandling.REFUSE_OTHER_TASKS : ConcurrentTaskHandling.ALLOW_OTHER_TASKS;

        // An empty project id list gives scope GLOBAL with no ids; any ids give PROJECT_LOCAL, and
        // the list is copied.
        if (maintenanceInfo.getProjectIds().isEmpty()) {
            _maintenanceScope = MaintenanceScope.GLOBAL;
            _projectIds = Collections.emptyList();
        } else {
            _maintenanceScope = MaintenanceScope.PROJECT_LOCAL;
            _projectIds = new ArrayList<>(maintenanceInfo.getProjectIds());
        }

        _startingTimes = new EnumMap<>(MaintenanceStage.class);
        // The source gives epoch milliseconds, and each is wrapped in a Date only to reach an
        // Instant and then read as wall-clock time in the system default zone.
        // getStartingTimeOfStage and getStartingTimeOfStageAsDate apply the same zone to convert
        // back.
        _startingTimes.put(MaintenanceStage.PREPARATION, LocalDateTime
                .ofInstant(new Date(maintenanceInfo.getInitialTime()).toInstant(), ZoneId.systemDefault()));
        _startingTimes.put(MaintenanceStage.DISPLAY_MESSAGE, LocalDateTime
                .ofInstant(new Date(maintenanceInfo.getWarningTime()).toInstant(), ZoneId.systemDefault()));
        _startingTimes.put(MaintenanceStage.DISPLAY_SESSION_WARNING, LocalDateTime
                .ofInstant(new Date(maintenanceInfo.getSessionWarningTime()).toInstant(), ZoneId.systemDefault()));
        _startingTimes.put(MaintenanceStage.REJECT_NEW_SESSIONS, LocalDateTime
                .ofInstant(new Date(maintenanceInfo.getRefuseSessionTime()).toInstant(), ZoneId.systemDefault()));
        _startingTimes.put(MaintenanceStage.MAINTENANCE_MODE_ACTIVE, LocalDateTime
                .ofInstant(new Date(maintenanceInfo.getStartTime()).toInstant(), ZoneId.systemDefault()));

        _estimatedEndTime = LocalDateTime
                .ofInstant(new Date(maintenanceInfo.getEstimatedEndTime()).toInstant(), ZoneId.systemDefault());
    }

    @Override
    public long getId() {
        return _id;
    }

    @Override
    public long getScheduleEntryId() {
        return _scheduleEntryId;
    }

    @Override
    public String getDescription() {
        return _name;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public MaintenanceStage getCurrentStage() {
        // Stages are tested in order as half-open intervals from their own start up to the next
        // start. For example, with PREPARATION at 10:00 and DISPLAY_MESSAGE at 10:30, a snapshot
        // taken at 10:30 fails the first test and passes the second, so it reports
        // DISPLAY_MESSAGE.
        if (isBetween(MaintenanceStage.PREPARATION, MaintenanceStage.DISPLAY_MESSAGE)) {
            return MaintenanceStage.PREPARATION;
        }

        if (isBetween(MaintenanceStage.DISPLAY_MESSAGE, MaintenanceStage.DISPLAY_SESSION_WARNING)) {
            return MaintenanceStage.DISPLAY_MESSAGE;
        }

        if (isBetween(MaintenanceStage.DISPLAY_SESSION_WARNING, MaintenanceStage.REJECT_NEW_SESSIONS)) {
            return MaintenanceStage.DISPLAY_SESSION_WARNING;
        }

        if (isBetween(MaintenanceStage.REJECT_NEW_SESSIONS, MaintenanceStage.MAINTENANCE_MODE_ACTIVE)) {
            return MaintenanceStage.REJECT_NEW_SESSIONS;
        }

        // The last stage runs from its start up to, but not including, the estimated end time.
        if (!_now.isBefore(_startingTimes.get(MaintenanceStage.MAINTENANCE_MODE_ACTIVE))
                && _now.isBefore(_estimatedEndTime)) {
            return MaintenanceStage.MAINTENANCE_MODE_ACTIVE;
        }

        // technically, end time has already been reached, thus we return null here
        if (_now.isEqual(_estimatedEndTime) || _now.isAfter(_estimatedEndTime)) {
            return null;
        }

        // Reached, for example, when the snapshot moment lies before the PREPARATION start, since
        // then no interval matches and the end has not yet come.
        throw new IllegalStateException("Could not find current stage for " + _now);
    }

    /**
     * Determines if current time is between start time of firstStage and the start of the following stage.
     *
     * @param firstStage the first maintenance mode stage
     * @param nextStage  the following maintenance mode stage
     * @return {@code true} if the current time lies within firstStage
     */
    private boolean isBetween(final MaintenanceStage firstStage, final MaintenanceStage nextStage) {
        // The equality test makes the interval include its own start. The following check alone
        // would exclude it, because isAfter is strict.
        if (_now.isEqual(_startingTimes.get(firstStage))) {
            return true;
        }

        return _now.isAfter(_startingTimes.get(firstStage)) && _now.isBefore(_startingTimes.get(nextStage));
    }

    @Override
    public Optional<Duration> remainingDurationOfCurrentStage() {
        // Null from getCurrentStage means the estimated end has been reached, which maps to an
        // empty result. A snapshot taken before the PREPARATION start makes getCurrentStage throw
        // instead.
        final MaintenanceStage currentStage = getCurrentStage();
        if (currentStage == null) {
            return Optional.empty();
        }

        // if current stage is MAINTENANCE_MODE_ACTIVE, the time until the estimated end time needs to be returned
        if (currentStage == MaintenanceStage.MAINTENANCE_MODE_ACTIVE) {
            return Optional.of(Duration.between(_now, _estimatedEndTime));
        }

        // if current stage is not MAINTENANCE_MODE_ACTIVE, calculate the time until the next stage starts
        final MaintenanceStage nextStage = MaintenanceStage.values()[currentStage.ordinal() + 1];
        return Optional.of(Duration.between(_now, _startingTimes.get(nextStage)));
    }

    @Override
    public long remainingDurationOfCurrentStageInMillis() {
        final Optional<Duration> duration = remainingDurationOfCurrentStage();
        // Returns -1 when no stage is current, so callers must treat a negative value as ended
        // rather than as a duration. Exceptions from getCurrentStage still propagate.
        return duration.map(Duration::toMillis).orElse(-1L);
    }

    @Override
    public Date getStartingTimeOfStageAsDate(final MaintenanceStage stage) {
        return Date.from(_startingTimes.get(stage).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public ZonedDateTime getStartingTimeOfStage(final MaintenanceStage stage) {
        return _startingTimes.get(stage).atZone(ZoneId.systemDefault());
    }

    @Override
    public MessageDisplayType getMessageDisplayType() {
        return _messageDisplayType;
    }

    @Override
    public DisconnectMode getDisconnectMode() {
        return _disconnectMode;
    }

    @Override
    public MaintenanceScope getMaintenanceScope() {
        return _maintenanceScope;
    }

    @Override
    public ConcurrentTaskHandling getConcurrentTaskHandling() {
        return _concurrentTaskHandling;
    }

    /**
     * Returns the {@link Duration} of the given stage, i.e. the time from its start until the start of the following
     * stage or, for the last stage, until the estimated end time.
     *
     * @param stage the maintenance stage
     * @return the {@link Duration} of the given stage
     */
    private Duration getDurationOfStage(final MaintenanceStage stage) {
        // Duration.between gives a negative value if a stage's start lies after the next stage's
        // start, and no ordering is checked here.
        switch (stage) {
            case PREPARATION:
                return Duration.between(
                        _startingTimes.get(MaintenanceStage.PREPARATION),
                        _startingTimes.get(MaintenanceStage.DISPLAY_MESSAGE)
                );
            case DISPLAY_MESSAGE:
                return Duration.between(
                        _startingTimes.get(MaintenanceStage.DISPLAY_MESSAGE),
                        _startingTimes.get(MaintenanceStage.DISPLAY_SESSION_WARNING)
                );
            case DISPLAY_SESSION_WARNING:
                return Duration.between(
                        _startingTimes.get(MaintenanceStage.DISPLAY_SESSION_WARNING),
                        _startingTimes.get(MaintenanceStage.REJECT_NEW_SESSIONS)
                );
            case REJECT_NEW_SESSIONS:
                return Duration.between(
                        _startingTimes.get(MaintenanceStage.REJECT_NEW_SESSIONS),
                        _startingTimes.get(MaintenanceStage.MAINTENANCE_MODE_ACTIVE)
                );
            case MAINTENANCE_MODE_ACTIVE:
                return Duration.between(
                        _startingTimes.get(MaintenanceStage.MAINTENANCE_MODE_ACTIVE),
                        _estimatedEndTime
                );
            // Only reachable for a non-null stage outside the five handled constants. A null stage
            // fails at the switch with a NullPointerException before this.
            default:
                throw new IllegalArgumentException("Unknown stage '" + stage + "'.");
        }
    }

    @Override
    public long getDurationOfStageInMillis(final MaintenanceStage stage) {
        return getDurationOfStage(stage).toMillis();
    }

    @Override
    public List<Long> getProjectIds() {
        // Returns a read-only view over the internal copy. For GLOBAL scope there are no ids, and
        // asking for them is treated as a caller error.
        if (_maintenanceScope == MaintenanceScope.PROJECT_LOCAL) {
            return Collections.unmodifiableList(_projectIds);
        }

        throw new UnsupportedOperationException("Projects must not be queried when scope is set to '"
                + MaintenanceScope.GLOBAL.name() + "'.");
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MaintenanceModeInfoImpl that = (MaintenanceModeInfoImpl) o;

        // Compares every copied value except _id and _scheduleEntryId, and includes _now. Two
        // snapshots of the same MaintenanceInfo taken at different moments are therefore unequal,
        // while snapshots of different entries with identical settings and times can be equal.
        return new EqualsBuilder()
                .append(_name, that._name)
                .append(_message, that._message)
                .append(_messageDisplayType, that._messageDisplayType)
                .append(_disconnectMode, that._disconnectMode)
                .append(_maintenanceScope, that._maintenanceScope)
                .append(_concurrentTaskHandling, that._concurrentTaskHandling)
                .append(_projectIds, that._projectIds)
                .append(_now, that._now)
                .append(_startingTimes, that._startingTimes)
                .append(_estimatedEndTime, that._estimatedEndTime)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, in a different order, so objects that equals treats as
        // equal get the same hash.
        return new HashCodeBuilder(17)
                .append(_name)
                .append(_message)
                .append(_messageDisplayType)
                .append(_disconnectMode)
                .append(_maintenanceScope)
                .append(_concurrentTaskHandling)
                .append(_projectIds)
                .append(_now)
                .append(_estimatedEndTime)
                .append(_startingTimes)
                .toHashCode();
    }

    @Override
    public int compareTo(final MaintenanceModeInfoImpl o) {
        // Equal snapshots compare as 0. Otherwise the order is by PREPARATION start, so unequal
        // snapshots with the same preparation start also compare as 0.
        if (o.equals(this)) {
            return 0;
        }

        return _startingTimes.get(MaintenanceStage.PREPARATION).compareTo(o._startingTimes.get(MaintenanceStage.PREPARATION));
    }
}
