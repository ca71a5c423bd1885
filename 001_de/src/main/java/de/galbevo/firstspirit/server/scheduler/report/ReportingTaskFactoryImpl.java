/*
 * Factory the scheduler uses for the reporting task type, which may run only outside a project. It
 * reports the API and DTO classes it handles, supplies localized texts and an icon, and creates
 * DTOs and task objects. It loads two classes by name through ScheduleUtil: the executor, and a
 * dialog factory built only when a ScheduleTaskDialogFactory is requested. Executor creation fails
 * loudly with an exception. Editor creation only logs failures and returns null, so callers must
 * handle a null editor.
 */
package de.galbevo.firstspirit.server.scheduler.report;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ReportingTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ReportingTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ReportingTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ReportingTaskFactoryImpl implements ScheduleTaskFactory<ReportingTaskDTO, ReportingTask>
{

  /**
   * This name is given to every new DTO from createDto. It is a fixed string and is not localized
   * like the display name.
   */
  private final static String SCHEDULE_TASK_NAME = "report analyzing compaction and transfer";
  private final static String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.ReportingTaskExecutor";

  @Override
  public Class<ReportingTask> getApiType()
  {
    return ReportingTask.class;
  }

  public Class<ReportingTaskDTO> getDtoType()
  {
    return ReportingTaskDTO.class;
  }

  @Override
  public String getDisplayName()
  {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.ReportingTaskDialog_Title");
  }

  @Override
  public String getDescription()
  {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.ReportingTaskDialog_Description");
  }

  /**
   * This is the inverse of the reference-repair factory. Both flags and mayExecuteInContext agree
   * that the task is offered only where the context has no project.
   */
  public boolean mayExecuteWithoutProject()
  {
    return true;
  }

  public boolean mayExecuteWithProject()
  {
    return false;
  }

  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context)
  {
    return !context.hasProject();
  }

  @Override
  public ReportingTaskDTO createDto()
  {
    return new ReportingTaskDTO(SCHEDULE_TASK_NAME);
  }

  @Override
  public ReportingTask createTask(ScheduleEntry scheduleEntry, ReportingTaskDTO dto)
  {
    // The cast requires the concrete ScheduleEntryImpl and throws ClassCastException for other
    // ScheduleEntry implementations.
    return new ReportingTaskImpl((ScheduleEntryImpl) scheduleEntry, dto);
  }

  @Override
  public boolean isFactoryFor(ScheduleTask task)
  {
    return task instanceof ReportingTask;
  }

  public boolean isFactoryFor(ScheduleTaskDTO task)
  {
    return task instanceof ReportingTaskDTO;
  }

  public TaskExecutor createTaskExecutor()
  {
    try
    {
      // Any failure to load, instantiate or cast the executor class becomes an
      // IllegalStateException that carries the class name and the cause.
      return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
  }

  @Override
  public <E> E createEditorFactory(Class<E> specialisationType, final ReportingTask task)
  {
    // This is an identity check on the Class object, so only exactly ScheduleTaskDialogFactory is
    // served; subtypes or other types fall through to null.
    if(specialisationType == ScheduleTaskDialogFactory.class)
    {
      try
      {
        // The '$' names the nested ReportingTaskDialogFactory inside ReportingTaskDialog. Loading
        // it by name keeps this server-side class free of a compile-time link to the dialog code.
        final Class<?> factoryClass = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ReportingTaskDialog$ReportingTaskDialogFactory");
        // getConstructor needs a public constructor whose single parameter type is exactly
        // ReportingTask. The task passed in becomes the object the dialog factory edits.
        final Object factory = factoryClass.getConstructor(ReportingTask.class).newInstance(task);
        return specialisationType.cast(factory);
      }
      catch (InvocationTargetException itE)
      {
        // InvocationTargetException means the dialog factory's constructor itself threw, so the
        // wrapped target exception is put in the message.
        Logging.logError("ReportingTaskFactoryImpl.createEditorFactory() - " + itE.getTargetException(), itE, ReportingTaskFactoryImpl.class);
      }
      catch (ClassNotFoundException cnfE)
      {
        Logging.logError("ReportingTaskFactoryImpl.createEditorFactory() - Class not found (ReportingTaskDialogFactory) - " + cnfE, cnfE, ReportingTaskFactoryImpl.class);
      }
      catch (Exception e)
      {
        Logging.logError("ReportingTaskFactoryImpl.createEditorFactory() - " + e, e, ReportingTaskFactoryImpl.class);
      }
    }

    // This is reached for any other specialisation type and after any logged failure above.
    return null;
  }

  @Override
  public Icon getIcon()
  {
    return UiBridge.getIcon( "task/package" );
  }

  @Override
  public boolean isLicensed(SpecialistsBroker broker)
  {
      return true;
  }

}
