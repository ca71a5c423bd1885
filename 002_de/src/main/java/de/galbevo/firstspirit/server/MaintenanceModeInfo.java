package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Object containing info about a maintenance mode.
 *
 * @see de.galbevo.firstspirit.access.schedule.MaintenanceModeTask
 */
public interface MaintenanceModeInfo {

  /**
   * Gets the Id of the maintenance mode managed by this MaintenanceModeInfo.
   *
   * @return The id of the task managed by this MaintenanceModeInfo
   */
  long getId();


  /**
   * Gets the id of the ScheduleEntry referencing the task.
   *
   * @return the id of the ScheduleEntry.
   */
  long getScheduleEntryId();

  /**
   * Gets a description of the maintenance mode.
   *
   * @return The description of the maintenance mode.
   */
  String getDescription();

  /**
   * Gets a message shown to connected clients.
   *
   * @return The message shown to connected clients during maintenance mode.
   */
  String getMessage();

  /**
   * Gets the current maintenance stage.
   *
   * @return The maintenance stage.
   */
  MaintenanceModeTask.MaintenanceStage getCurrentStage();

  /**
   * Gets the remaining duration of the current stage (if the current stage has a duration).
   *
   * @return The remaining duration of the current stage.
   */
  Optional<Duration> remainingDurationOfCurrentStage();

  /**
   * Gets the time in milliseconds until the end of the current maintenance stage or zero, if the stage has no set duration.
   *
   * @return The time until the end of the stage or zero.
   */
  @Deprecated
  long remainingDurationOfCurrentStageInMillis();

  /**
   * Deprecated, use {@link #getStartingTimeOfStage(de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage)}
   * instead.<br>
   */
  @Deprecated
  Date getStartingTimeOfStageAsDate(MaintenanceModeTask.MaintenanceStage stage);

  /**
   * Gets the time a specific stage will start. If the total start time is not set, no valid date can be returned.
   *
   * @param stage The stage to return the starting time for.
   * @return The point in time, when the specified stage will start.
   */
  ZonedDateTime getStartingTimeOfStage(MaintenanceModeTask.MaintenanceStage stage);

  /**
   * Display, disconnect, scope and concurrency settings as configured in the maintenance mode
   * task.
   */
  MaintenanceModeTask.MessageDisplayType getMessageDisplayType();

  MaintenanceModeTask.DisconnectMode getDisconnectMode();

  MaintenanceModeTask.MaintenanceScope getMaintenanceScope();

  MaintenanceModeTask.ConcurrentTaskHandling getConcurrentTaskHandling();

  /**
   * Gets the configured duration of a certain stage. The duration of the stage doesn't depend on the
   * momentarily active stage of the maintenance.
   *
   * @param stage The stage to get the duration for.
   */
  long getDurationOfStageInMillis(MaintenanceModeTask.MaintenanceStage stage);

  /**
   * The list of ids of the affected projects. If it is empty, the maintenance is globally applied.
   */
  List<Long> getProjectIds();
}
