/*
 * Factory the scheduler uses for the script task type, which, unlike the other two factories, is
 * allowed with or without a project. It exposes the API and DTO classes, localized texts, an icon
 * and a fixed DTO name. Task objects are built from an entry and a DTO. The executor and an
 * optional dialog factory are loaded by class name through ScheduleUtil. A failed executor load
 * throws. A failed dialog-factory load is logged and returns null.
 */
package de.galbevo.firstspirit.server.scheduler.script;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.admin.ScriptTaskImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.ScriptTaskDTO;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ScriptTaskFactoryImpl implements ScheduleTaskFactory<ScriptTaskDTO, ScriptTask>
{

  /**
   * This is the name every DTO from createDto starts with; it is not looked up in the resource
   * bundle.
   */
  private final static String SCHEDULE_TASK_NAME = "script";
  private final static String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.ScriptTaskExecutor";

  @Override
  public Class<ScriptTask> getApiType()
  {
      return ScriptTask.class;
  }

  public Class<ScriptTaskDTO> getDtoType()
  {
      return ScriptTaskDTO.class;
  }

  @Override
  public String getDisplayName()
  {
      return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteScript");
  }

  @Override
  public String getDescription()
  {
      return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteScript_Description");
  }

  /**
   * All three execution checks return true, so the task is offered whether or not a project is
   * present.
   */
  public boolean mayExecuteWithoutProject()
  {
      return true;
  }

  public boolean mayExecuteWithProject()
  {
      return true;
  }

  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context)
  {
      return true;
  }

  @Override
  public ScriptTaskDTO createDto()
  {
      return new ScriptTaskDTO(SCHEDULE_TASK_NAME);
  }

  @Override
  public ScriptTask createTask(ScheduleEntry scheduleEntry, ScriptTaskDTO dto)
  {
      // Only ScheduleEntryImpl entries are accepted; another ScheduleEntry implementation makes
      // this cast throw ClassCastException.
      return new ScriptTaskImpl((ScheduleEntryImpl) scheduleEntry, dto);
  }

  @Override
  public boolean isFactoryFor(ScheduleTask task)
  {
      return task instanceof ScriptTask;
  }

  public boolean isFactoryFor(ScheduleTaskDTO task)
  {
      return task instanceof ScriptTaskDTO;
  }

  public TaskExecutor createTaskExecutor()
  {
    try
    {
      // The executor must have an accessible no-argument constructor. Any loading, instantiation
      // or cast error is rethrown as IllegalStateException with the class name.
      return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
  }

  @Override
  public <E> E createEditorFactory(Class<E> specialisationType, final ScriptTask task)
  {
    // This compares Class objects by identity, so only a request for exactly
    // ScheduleTaskDialogFactory builds a dialog factory. Every other type yields null.
    if(specialisationType == ScheduleTaskDialogFactory.class)
    {
      try
      {
        // The nested ScriptTaskDialogFactory class is loaded by its binary name, with '$'
        // separating it from ScriptTaskDialog, so this class has no compile-time reference to
        // dialog code.
        final Class<?> factoryClass = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ScriptTaskDialog$ScriptTaskDialogFactory");
        // This needs a public constructor that takes exactly one ScriptTask. The given task is
        // handed over for the dialog to edit.
        final Object factory = factoryClass.getConstructor(ScriptTask.class).newInstance(task);
        return specialisationType.cast(factory);
      }
      catch (InvocationTargetException itE)
      {
          // Here the constructor itself threw, so the message shows the wrapped target exception
          // rather than the reflection wrapper.
          Logging.logError("ScriptTaskFactoryImpl.createEditorFactory() - " + itE.getTargetException(), itE, ScriptTaskFactoryImpl.class);
      }
      catch (ClassNotFoundException cnfE)
      {
          Logging.logError("ScriptTaskFactoryImpl.createEditorFactory() - Class not found (ScriptTaskDialogFactory) - " + cnfE, cnfE, ScriptTaskFactoryImpl.class);
      }
      catch (Exception e)
      {
          Logging.logError("ScriptTaskFactoryImpl.createEditorFactory() - " + e, e, ScriptTaskFactoryImpl.class);
      }
    }

    // This is returned both for unsupported specialisation types and after any failure logged
    // above, so callers cannot tell the two cases apart.
    return null;
  }

  @Override
  public Icon getIcon()
  {
    return UiBridge.getIcon( "task/runScript" );
  }

  @Override
  public boolean isLicensed(SpecialistsBroker broker)
  {
      return true;
  }

}
