package de.galbevo.firstspirit.server.scheduler;

/**
 * The DTO for the {@link de.galbevo.firstspirit.access.schedule.ReportingTask}.
 *
 * @see de.galbevo.firstspirit.access.schedule.ReportingTask
 * @see de.galbevo.firstspirit.manager.ReportingManager
 */
@findbugs.SuppressWarnings("RI_REDUNDANT_INTERFACES")
public class ReportingTaskDTO extends ScheduleTaskDTO implements ScheduleTaskFactory.TaskDto {

  private static final long serialVersionUID = -1;
  private static boolean SERIALIZE_SUPER_CLASS = true;
  /**
   * 2 * 60 * 60 * 1000 = 7,200,000 ms, the default compaction limit for client-created DTOs.
   */
  public static final int TWO_HOURS_IN_MILLISECONDS = 2 * 60 * 60 * 1000;
  private long _maxCompactionRuntime;

  /**
   * Default Constructor used for serialization.
   */
  ReportingTaskDTO() {
    // The serialization constructor leaves _maxCompactionRuntime at 0 until the deserialized value
    // is set.
    super(null);
  }

  /**
   * Constructor used on client side.
   *
   * @param name the schedule task name.
   */
  public ReportingTaskDTO(final String name) {
    super(name, null);
    _maxCompactionRuntime = TWO_HOURS_IN_MILLISECONDS;
  }

  public long getMaxCompactionRuntime() {
    return _maxCompactionRuntime;
  }

  public void setMaxCompactionRuntime(final long maxCompactionRuntime) {
    _maxCompactionRuntime = maxCompactionRuntime;
  }

  @Override
  public String getExecutorClassName() {
    return "de.galbevo.firstspirit.server.scheduler.ReportingTaskExecutor";
  }

  @Override
  public ReportingTaskDTO clone() {
    // The cast holds because super.clone keeps the runtime class.
    return (ReportingTaskDTO) super.clone();
  }

}
