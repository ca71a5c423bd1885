package de.galbevo.firstspirit.server.scheduler;

/**
 * Data transfer class for the {@link de.galbevo.firstspirit.access.schedule.RebuildIndexTask}.
 */
public class RebuildIndexTaskDTO extends ScheduleTaskDTO {

  /**
   * Default serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor used for serialization.
   */
  RebuildIndexTaskDTO() {
    // The name is null here and is expected to be set through deserialization.
    super(null);
  }

  /**
   * @param name the task name.
   */
  public RebuildIndexTaskDTO(final String name) {
    super(name, null);
  }

  @Override
  public String getExecutorClassName() {
    // This must match EXECUTOR_CLASS_NAME in RebuildIndexTaskFactoryImpl.
    return "de.galbevo.firstspirit.server.search.RebuildIndexTaskExecutor";
  }

  public boolean isProjectTask() {
    return true;
  }
}
