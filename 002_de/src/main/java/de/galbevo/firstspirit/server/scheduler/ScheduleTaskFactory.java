package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;

import javax.swing.Icon;

/**
 * A factory which instances new {@code ScheduleTask}s and also creates the GUI components to
 * interact with the task.
 * <p/>
 * New tasks can be added by implementing this interface and publishing the factory as
 * {@link de.galbevo.firstspirit.agency.SpecialistsBroker.Specialist}.
 * 
 * @param <DTO> the DTO of the schedule task managed by the factory and the implementing
 *        {@code ScheduleTask}s
 * @param <T> the type of the managed {@link ScheduleTask}
 */
public interface ScheduleTaskFactory<DTO extends ScheduleTaskFactory.TaskDto, T extends ScheduleTask>
{

  /**
   * @return the api type created by this factory
   */
  Class<T> getApiType();

  /**
   * @return the dto type or implementation type created by this factory
   */
  Class<DTO> getDtoType();

  /**
   * @return the display name of the schedule task created by this factory
   */
  String getDisplayName();

  /**
   * @return the description of the schedule task created by this factory
   */
  String getDescription();

  /**
   * @return true, if the task can be executed when no project context is present.
   * @deprecated superceded by {@link #mayExecuteInContext(ScheduleTaskDefinitionContext)}
   */
  @Deprecated
  boolean mayExecuteWithoutProject();

  /**
   * @return true, if the task can be executed when a project context is present.
   * @deprecated superceded by {@link #mayExecuteInContext(ScheduleTaskDefinitionContext)}
   */
  @Deprecated
  boolean mayExecuteWithProject();

  /**
   * @return true, if the task can be executed in context defined by the passed context.
   */
  @HideJavaDoc
  boolean mayExecuteInContext(ScheduleTaskDefinitionContext context);

  /**
   * Creates the empty {@code ScheduleTask} representation managed by this factory.
   * 
   * @return the newly created schedule task representation DTO
   */
  DTO createDto();

  /**
   * Creates a new {@code ScheduleTask} from the DTO representation.
   * 
   * @param scheduleEntryDTO the schedule entry dto this task belongs to.
   * @param dto the dto
   * @return the {@code ScheduleTask}
   */
  T createTask(ScheduleEntry scheduleEntryDTO, DTO dto);

  /**
   * Returns true if this factory is responible for creating the given task.
   *
   * @param task the task to check
   * @return true if the given task is supported
   */
  @HideJavaDoc
  boolean isFactoryFor(ScheduleTask task);

  /**
   * Returns if this factory is responsible for creating tasks with the given task DTO.
   * 
   * @param taskDTO the DTO to check
   * @return true, if this factory creates tasks for the given DTO
   */
  @HideJavaDoc
  boolean isFactoryFor(ScheduleTaskDTO taskDTO);

  /**
   * Creates the task executor specific for the {@link #getApiType()}.
   * 
   * @return the newly created task executor
   */
  TaskExecutor createTaskExecutor();


  /**
   * Creates a GUI factory creating FS-UI objects.
   * 
   * @param target the classtype which must be returned by the editor factory
   * @param entity the {@link ScheduleTask} the created factory refers to
   * @param <E> the type of the factory
   * @return the factory
   */
  <E> E createEditorFactory(final Class<E> target, final T entity);

  /**
   * Returns the Icon representing the task on the client.
   *
   * @return the icon or null if none.
   */
  @HideJavaDoc
  Icon getIcon();

  /**
   * Checks whether this schedule task factory may be used.
   *
   * @param broker the SpecialistsBroker for the current project
   * @return true if this task can be used
   */
  boolean isLicensed(SpecialistsBroker broker);

  /**
   * Generic interface for Schedule Tasks. See {@link ScheduleTaskDTO}.
   */
  interface TaskDto
  {}
}
