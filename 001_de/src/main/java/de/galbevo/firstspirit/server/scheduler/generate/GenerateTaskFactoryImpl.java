/*
 * Plugs the generation task into the scheduler: it gives the localized name, description and icon,
 * creates a DTO carrying a default name, and wraps a schedule entry plus DTO into a GenerateTask.
 * Execution and editing are separated from the task object, and createTaskExecutor and
 * createEditorFactory each resolve their implementation class by its name at runtime. The three
 * project flags agree that the task runs only in a context that has a project.
 */
package de.galbevo.firstspirit.server.scheduler.generate;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.GenerateTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.GenerateTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Factory for schedule task {@link GenerateTask}
 */
public class GenerateTaskFactoryImpl implements ScheduleTaskFactory<GenerateTaskDTO, GenerateTask> {

  /**
   * Label for {@link GenerateTask}
   */
  private static final String SCHEDULE_TASK_NAME = "generate";

  /**
   * Must name a class with an accessible no-argument constructor that implements TaskExecutor,
   * because createTaskExecutor instantiates it reflectively.
   */
  private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.GenerateTaskExecutor";

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<GenerateTask> getApiType() {
    return GenerateTask.class;
  }

  /**
   * {@inheritDoc}
   */
  
  public Class<GenerateTaskDTO> getDtoType() {
    return GenerateTaskDTO.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    // Looks the bundle up each time; a missing key raises MissingResourceException from
    // ResourceBundle.getString.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteGeneration");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteGeneration_Description");
  }

  
  public boolean mayExecuteWithoutProject() {
    return false;
  }

  
  public boolean mayExecuteWithProject() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
    // Returns false for contexts without a project, consistent with mayExecuteWithoutProject.
    return context.hasProject();
  }

  /**
   * {@inheritDoc}
   */
  
  @Override
  public GenerateTaskDTO createDto() {
    // Every new DTO starts with the label "generate" as its name.
    return new GenerateTaskDTO(SCHEDULE_TASK_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GenerateTask createTask(ScheduleEntry scheduleEntry, GenerateTaskDTO generateTaskDTO) {
    // Casts the entry, so passing a ScheduleEntry that is not a ScheduleEntryImpl throws
    // ClassCastException.
    return new GenerateTaskImpl((ScheduleEntryImpl) scheduleEntry, generateTaskDTO);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFactoryFor(ScheduleTask task) {
    return (task instanceof GenerateTask);
  }

  /**
   * {@inheritDoc}
   */
  
  public boolean isFactoryFor(ScheduleTaskDTO dto) {
    // False for null, because instanceof never matches null.
    return (dto instanceof GenerateTaskDTO);
  }

  /**
   * {@inheritDoc}
   */
  
  public TaskExecutor createTaskExecutor() {
    TaskExecutor result;
    try {
      // A missing class, a failed constructor or a class that is not a TaskExecutor all end up
      // wrapped in one IllegalStateException.
      result = (TaskExecutor)ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    }
    catch (Exception e) {
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <E> E createEditorFactory(Class<E> type, GenerateTask task) {
    // Compared by identity, so a request for any other class, subtype or not, falls straight
    // through to null.
    if (type == ScheduleTaskDialogFactory.class) {
      try {
        Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.GenerateTaskDialog$GenerateTaskDialogFactory");
        // Needs a public constructor taking a GenerateTask; the new dialog factory is bound to the
        // given task.
        Object value = concreteType.getConstructor(GenerateTask.class).newInstance(task);
        return type.cast(value);
      }
      catch (InvocationTargetException e) {
        // Unwraps the constructor's own exception into the message so the log names the real
        // cause.
        Logging.logError("GenerateTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, GenerateTaskFactoryImpl.class);
      }
      catch (ClassNotFoundException e) {
        Logging.logError("GenerateTaskFactoryImpl.createEditorFactory() - Class not found (GenerateTaskDialogFactory) - " + e, e, GenerateTaskFactoryImpl.class);
      }
      catch (Exception e) {
        Logging.logError("GenerateTaskFactoryImpl.createEditorFactory() - " + e, e, GenerateTaskFactoryImpl.class);
      }
    }
    // Null signals both an unsupported type and a failure that was already logged.
    return null;
  }

  @Override
  public Icon getIcon() {
    return UiBridge.getIcon("task/generate");
  }

  @Override
  public boolean isLicensed(SpecialistsBroker broker) {
    // Always reports the task as licensed, whatever broker is passed.
    return true;
  }
}
