/*
 * Snapshots one scheduled maintenance into immutable stage data: the constructor converts the
 * epoch-millisecond times of a MaintenanceInfo into a map of stage start times plus an estimated
 * end, and derives the message, disconnect, task-handling and scope settings from its flags. The
 * current time is captured once at construction, so getCurrentStage and the remaining-duration
 * methods all measure against that same instant. The stages form consecutive half-open windows,
 * each ending where the next stage starts and the active stage ending at the estimated end.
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

import static de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.DisconnectMode.DISCONNECT_SESSIONS;
import static de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.DisconnectMode.KEEP_SESSIONS_ALIVE;
import static de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage.DISPLAY_MESSAGE;
import static de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage.DISPLAY_SESSION_WARNING;
import static de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage.MAINTENANCE_MODE_ACTIVE;
import static de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage.PREPARATION;
import static de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage.REJECT_NEW_SESSIONS;

/**
 * Implementation of the {@link de.galbevo.firstspirit.server.MaintenanceModeInfo} interface.
 * Instances of this class represent an ongoing maintenance.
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

  private final List<Long> _projectIds;

  /**
   * Captured when the instance is created and never refreshed, so an instance kept for an hour
   * still reports the stage and remaining time as of its creation; a fresh instance is needed to
   * observe progress.
   */
  private final LocalDateTime _now = LocalDateTime.now();

  private final LocalDateTime _estimatedEndTime;
  /**
   * Holds exactly the five stages put in the constructor; the window of each stage ends at the
   * next stage's start, and the active stage's window ends at _estimatedEndTime instead.
   */
  private final Map<MaintenanceStage, LocalDateTime> _startingTimes;

  /**
   * Builds every value eagerly from maintenanceInfo; nothing reads maintenanceInfo after
   * construction.
   */
  MaintenanceModeInfoImpl(final MaintenanceInfo maintenanceInfo) {
    _id = maintenanceInfo.getId();
    _scheduleEntryId = maintenanceInfo.getScheduleEntryId();
    _name = maintenanceInfo.getName();
    _message = maintenanceInfo.getMessage();

    _messageDisplayType = maintenanceInfo.fs_access_105() ?
        MessageDisplayType.PUBLIC_HOMEPAGE_AND_CLIENTS :
        MessageDisplayType.CLIENTS_ONLY;

    _disconnectMode = maintenanceInfo.getEndSessions() ? DISCONNECT_SESSIONS : KEEP_SESSIONS_ALIVE;

    _concurrentTaskHandling = maintenanceInfo.fs_access_108() ?
        ConcurrentTaskHandling.REFUSE_OTHER_TASKS :
        ConcurrentTaskHandling.ALLOW_OTHER_TASKS;

    // An empty project list selects GLOBAL scope; otherwise the ids are copied into a new
    // ArrayList, so later changes to the source list do not affect this instance.
    if (maintenanceInfo.getProjectIds().isEmpty()) {
      _maintenanceScope = MaintenanceScope.GLOBAL;
      _projectIds = Collections.emptyList();
    } else {
      _maintenanceScope = MaintenanceScope.PROJECT_LOCAL;
      _projectIds = new ArrayList<>(maintenanceInfo.getProjectIds());
    }

    _startingTimes = new EnumMap<>(MaintenanceStage.class);
    // Each stage time arrives as epoch milliseconds and is turned into a wall-clock LocalDateTime
    // in the JVM's default zone; the getters reattach that same zone.
    _startingTimes.put(PREPARATION, LocalDateTime.ofInstant(new Date(maintenanceInfo.getInitialTime()).toInstant(), ZoneId.systemDefault()));
    _startingTimes.put(DISPLAY_MESSAGE, LocalDateTime.ofInstant(new Date(maintenanceInfo.getWarningTime()).toInstant(), ZoneId.systemDefault()));
    _startingTimes.put(DISPLAY_SESSION_WARNING, LocalDateTime.ofInstant(new Date(maintenanceInfo.getSessionWarningTime()).toInstant(), ZoneId.systemDefault()));
    _startingTimes.put(REJECT_NEW_SESSIONS, LocalDateTime.ofInstant(new Date(maintenanceInfo.getRefuseSessionTime()).toInstant(), ZoneId.systemDefault()));
    _startingTimes.put(MAINTENANCE_MODE_ACTIVE, LocalDateTime.ofInstant(new Date(maintenanceInfo.getStartTime()).toInstant(), ZoneId.systemDefault()));

    _estimatedEndTime = LocalDateTime.ofInstant(new Date(maintenanceInfo.getEstimatedEndTime()).toInstant(), ZoneId.systemDefault());
  }

  public long getId() {
    return _id;
  }

  public long getScheduleEntryId() {
    return _scheduleEntryId;
  }

  public String getDescription() {
    return _name;
  }

  public String getMessage() {
    return _message;
  }

  /**
   * Walks the stages in order and returns the first window that contains _now. A time before the
   * preparation start matches no window and throws IllegalStateException. At or after the
   * estimated end, null is returned.
   */
  public MaintenanceStage getCurrentStage() {
    if (isBetween(PREPARATION, DISPLAY_MESSAGE)) {
      return PREPARATION;
    } else if (isBetween(DISPLAY_MESSAGE, DISPLAY_SESSION_WARNING)) {
      return DISPLAY_MESSAGE;
    } else if (isBetween(DISPLAY_SESSION_WARNING, REJECT_NEW_SESSIONS)) {
      return DISPLAY_SESSION_WARNING;
    } else if (isBetween(REJECT_NEW_SESSIONS, MAINTENANCE_MODE_ACTIVE)) {
      return REJECT_NEW_SESSIONS;
    } else if (!_now.isBefore(_startingTimes.get(MAINTENANCE_MODE_ACTIVE)) && _now.isBefore(_estimatedEndTime)) {
      return MAINTENANCE_MODE_ACTIVE;
    } else if (_now.isEqual(_estimatedEndTime) || _now.isAfter(_estimatedEndTime)) {
      return null; // maintenance should be over by now
    }
    throw new IllegalStateException("Could not find current stage for " + _now);
  }

  /**
   * Treats the window as [start of first, start of second): the isEqual check includes the start
   * because isAfter is strict. If two stages share a start, for example PREPARATION and
   * DISPLAY_MESSAGE both at 10:00 with _now at 10:00, the earlier stage wins because
   * getCurrentStage tests stages in order.
   */
  private boolean isBetween(final MaintenanceStage first, final MaintenanceStage second) {
    if (_now.isEqual(_startingTimes.get(first))) {
      return true;
    }
    return _now.isAfter(_startingTimes.get(first)) && _now.isBefore(_startingTimes.get(second));
  }

  /**
   * Returns the time from _now until the current window closes, or empty when getCurrentStage
   * returns null; it also throws IllegalStateException when _now lies before the preparation
   * start. Example: _now 10:05 in DISPLAY_MESSAGE with DISPLAY_SESSION_WARNING starting at 10:20
   * gives PT15M.
   */
  public Optional<Duration> remainingDurationOfCurrentStage() {
    final MaintenanceStage currentStage = getCurrentStage();
    if (currentStage == null) {
      return Optional.empty();
    }

    if (currentStage == MAINTENANCE_MODE_ACTIVE) {
      return Optional.of(Duration.between(_now, _estimatedEndTime)); // use end time
    }

    // Takes the next stage by declaration order in MaintenanceStage, so the stages following a
    // non-active stage must be declared in the same sequence as the windows used by
    // getCurrentStage.
    final MaintenanceStage nextStage = MaintenanceStage.values()[currentStage.ordinal() + 1];
    return Optional.of(Duration.between(_now, _startingTimes.get(nextStage)));
  }

  public long remainingDurationOfCurrentStageInMillis() {
    final Optional<Duration> duration = remainingDurationOfCurrentStage();
    // Uses -1 as the millisecond result when there is no current stage.
    return duration.map(Duration::toMillis).orElse(-1L);
  }

  public Date getStartingTimeOfStageAsDate(final MaintenanceStage stage) {
    // Reverses the constructor's conversion via the default zone, so an unchanged default zone
    // yields the original epoch instant.
    return Date.from(_startingTimes.get(stage).atZone(ZoneId.systemDefault()).toInstant());
  }

  public ZonedDateTime getStartingTimeOfStage(final MaintenanceStage stage) {
    return _startingTimes.get(stage).atZone(ZoneId.systemDefault());
  }

  public MessageDisplayType getMessageDisplayType() {
    return _messageDisplayType;
  }

  public DisconnectMode getDisconnectMode() {
    return _disconnectMode;
  }

  public MaintenanceScope getMaintenanceScope() {
    return _maintenanceScope;
  }

  public ConcurrentTaskHandling getConcurrentTaskHandling() {
    return _concurrentTaskHandling;
  }

  /**
   * Each duration runs from a stage's start to the next stage's start, or to the estimated end for
   * the active stage; Duration.between returns a negative value if those times are out of order.
   */
  private Duration getDurationOfStage(final MaintenanceStage stage) {
    switch (stage) {
      case PREPARATION:
        return Duration.between(_startingTimes.get(PREPARATION), _startingTimes.get(DISPLAY_MESSAGE));
      case DISPLAY_MESSAGE:
        return Duration.between(_startingTimes.get(DISPLAY_MESSAGE), _startingTimes.get(DISPLAY_SESSION_WARNING));
      case DISPLAY_SESSION_WARNING:
        return Duration.between(_startingTimes.get(DISPLAY_SESSION_WARNING), _startingTimes.get(REJECT_NEW_SESSIONS));
      case REJECT_NEW_SESSIONS:
        return Duration.between(_startingTimes.get(REJECT_NEW_SESSIONS), _startingTimes.get(MAINTENANCE_MODE_ACTIVE));
      case MAINTENANCE_MODE_ACTIVE:
        return Duration.between(_startingTimes.get(MAINTENANCE_MODE_ACTIVE), _estimatedEndTime);
      default:
        throw new IllegalArgumentException("Unknown stage '" + stage + "'.");
    }
  }

  public long getDurationOfStageInMillis(final MaintenanceStage stage) {
    return getDurationOfStage(stage).toMillis();
  }

  /**
   * Callers must check getMaintenanceScope first: a GLOBAL maintenance throws instead of returning
   * an empty list. The returned view cannot be modified.
   */
  public List<Long> getProjectIds() {
    if (_maintenanceScope == MaintenanceScope.PROJECT_LOCAL) {
      return Collections.unmodifiableList(_projectIds);
    }

    throw new UnsupportedOperationException("Projects must not be queried when scope is set to '" +
        MaintenanceScope.GLOBAL.name() +
        "'.");
  }

  /**
   * Equality compares content and the creation snapshot _now but not _id or _scheduleEntryId, so
   * two instances built from the same data at different moments are unequal.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final MaintenanceModeInfoImpl that = (MaintenanceModeInfoImpl) o;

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
        .append(_estimatedEndTime, that._estimatedEndTime).isEquals();
  }

  /**
   * Uses the same fields as equals, so equal instances produce equal hash codes.
   */
  @Override
  public int hashCode() {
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

  /**
   * Orders by preparation start; two unequal instances with the same preparation start also
   * compare as 0.
   */
  @Override
  public int compareTo(final MaintenanceModeInfoImpl o) {
    if (o.equals(this)) {
      return 0;
    } else {
      return _startingTimes.get(MaintenanceStage.PREPARATION).compareTo(o._startingTimes.get(MaintenanceStage.PREPARATION));
    }
  }
}
