/*
 * Registers the generation task type with the scheduler. It names the task API and DTO types it
 * serves, reads its display name and description from the shared resource bundle, and creates DTOs
 * under a fixed name. A task is made by pairing a DTO with a schedule entry. The executor is
 * instantiated on demand from a class name. The editor dialog factory is also instantiated on
 * demand, by reflection on a nested class. Generation may run only in a context that has a
 * project.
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

public class GenerateTaskFactoryImpl implements ScheduleTaskFactory<GenerateTaskDTO, GenerateTask>
{
  /**
   * Fixed, non-localized name passed to each new GenerateTaskDTO.
   */
  private final static String SCHEDULE_TASK_NAME = "generate";

  /**
   * Looked up through ScheduleUtil by name each time an executor is requested.
   */
  private final static String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.GenerateTaskExecutor";

  public Class<GenerateTask> getApiType() {
    return GenerateTask.class;
  }

  public Class<GenerateTaskDTO> getDtoType() {
    return GenerateTaskDTO.class;
  }

  public String getDisplayName() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteGeneration");
  }

  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteGeneration_Description");
  }

  @Override
  public boolean mayExecuteWithoutProject() {
    return false;
  }

  @Override
  public boolean mayExecuteWithProject() {
    return true;
  }

  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
    // With a project in the context this returns true, matching mayExecuteWithProject; without one
    // it returns false.
    return context.hasProject();
  }

  public GenerateTaskDTO createDto() {
    return new GenerateTaskDTO(SCHEDULE_TASK_NAME);
  }

  public GenerateTask createTask(ScheduleEntry scheduleEntry, GenerateTaskDTO scheduleTaskDTO) {
    // Casting to ScheduleEntryImpl means only that implementation of ScheduleEntry is accepted;
    // others throw ClassCastException.
    return new GenerateTaskImpl((ScheduleEntryImpl)scheduleEntry, scheduleTaskDTO);
  }

  public boolean isFactoryFor(ScheduleTask task) {
    return task instanceof GenerateTask;
  }

  public boolean isFactoryFor(ScheduleTaskDTO task) {
    return task instanceof GenerateTaskDTO;
  }

  public TaskExecutor createTaskExecutor() {
    try {
      // No instance is cached; every call reflectively constructs a new executor, and any failure
      // surfaces as IllegalStateException with the original exception as cause.
      return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
  }

  @SuppressWarnings({"unchecked"})
  public <E> E createEditorFactory(Class<E> aClass, GenerateTask generateTask)
  {
    // Identity comparison on the class: only a request for exactly ScheduleTaskDialogFactory is
    // handled.
    if (aClass == ScheduleTaskDialogFactory.class)
    {
      try
      {
        // the dialog factory is loaded reflectively by its class name
        Class createdFactory = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.GenerateTaskDialog$GenerateTaskDialogFactory");
        // The nested factory must expose a public constructor whose single parameter type is
        // GenerateTask.
        Object factory = createdFactory.getConstructor(GenerateTask.class).newInstance(generateTask);
        // A mismatch between the built object and the requested type throws ClassCastException,
        // which falls to the last catch block.
        return aClass.cast(factory);
      }
      catch (InvocationTargetException e)
      {
        // The wrapped constructor failure is logged with its target exception so the log names the
        // real cause.
        Logging.logError("GenerateTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, GenerateTaskFactoryImpl.class);
      }
      catch (ClassNotFoundException e)
      {
        Logging.logError("GenerateTaskFactoryImpl.createEditorFactory() - Class not found (GenerateTaskDialogFactory) - " + e, e, GenerateTaskFactoryImpl.class);
      }
      catch (Exception e)
      {
        Logging.logError("GenerateTaskFactoryImpl.createEditorFactory() - " + e, e, GenerateTaskFactoryImpl.class);
      }
    }
    // Reached for unsupported classes and after any logged failure, so callers must handle null.
    return null;
  }

  public Icon getIcon() {
    return UiBridge.getIcon("task/generate");
  }

  public boolean isLicensed(SpecialistsBroker specialistsBroker) {
    // Licensing is not checked; the broker argument is unused and the result is true.
    return true;
  }
}
