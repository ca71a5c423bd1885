/*
 * Registers the content-transport task type with the scheduler. It reports the API and DTO types
 * it handles and supplies a localized name, description and icon. It builds new DTOs under a fixed
 * name and combines a DTO with a schedule entry into a task. Both the executor and the editor
 * dialog factory are created reflectively from class names, so neither class is referenced at
 * compile time here. The task is allowed only where a project is present.
 */
package de.galbevo.firstspirit.server.scheduler.feature;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.FeatureTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.FeatureTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.FeatureTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class FeatureTaskFactory implements ScheduleTaskFactory<FeatureTaskDTO, FeatureTask> {

  /**
   * Name given to every DTO created by createDto; unlike the display name it does not come from
   * the resource bundle.
   */
  private final static String SCHEDULE_TASK_NAME = "Content transport related tasks - install/update, create";

  /**
   * Resolved by name on each createTaskExecutor call, so moving or renaming that class fails at
   * run time rather than at compile time.
   */
  private final static String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.FeatureTaskExecutor";


  public Class<FeatureTask> getApiType() {
    return FeatureTask.class;
  }

  public Class<FeatureTaskDTO> getDtoType() {
    return FeatureTaskDTO.class;
  }

  public String getDisplayName() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.FeatureTaskDialog_Title");
  }

  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.FeatureTaskDialog_Description");
  }

  public boolean mayExecuteWithoutProject() {
    return false;
  }

  public boolean mayExecuteWithProject() {
    return true;
  }

  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
    // Agrees with the two flags above: a context that has a project yields true, one without
    // yields false.
    return context.hasProject();
  }

  public FeatureTaskDTO createDto() {
    return new FeatureTaskDTO(SCHEDULE_TASK_NAME);
  }

  public FeatureTask createTask(ScheduleEntry scheduleEntry, FeatureTaskDTO scheduleTaskDTO) {
    // The cast requires the entry to be a ScheduleEntryImpl; any other ScheduleEntry
    // implementation throws ClassCastException here.
    return new FeatureTaskImpl((ScheduleEntryImpl)scheduleEntry, scheduleTaskDTO);
  }

  public boolean isFactoryFor(ScheduleTask task) {
    return task instanceof FeatureTask;
  }

  public boolean isFactoryFor(ScheduleTaskDTO task) {
    return task instanceof FeatureTaskDTO;
  }

  public TaskExecutor createTaskExecutor() {
    try {
      // Each call builds a fresh executor through its no-argument constructor; a failed lookup,
      // instantiation or cast is wrapped in IllegalStateException naming the class.
      return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
  }

  @SuppressWarnings("unchecked")
  public <E> E createEditorFactory(Class<E> aClass, FeatureTask featureTask) {
    // Only the dialog factory type is served; any other requested class skips this block and gets
    // null.
    if (aClass == ScheduleTaskDialogFactory.class) {
      try {
        // the dialog factory is loaded reflectively by its class name
        Class createdFactory = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.FeatureTaskDialog$FeatureTaskDialogFactory");
        // Requires a public constructor taking exactly a FeatureTask, which receives the task
        // being edited.
        Object factory = createdFactory.getConstructor(FeatureTask.class).newInstance(featureTask);
        // If the built object is not an instance of the requested type, ClassCastException is
        // caught by the generic handler below, so the caller gets null.
        return aClass.cast(factory);
      } catch (InvocationTargetException e) {
        // Here the dialog factory's own constructor threw; logging the target exception shows that
        // cause rather than the reflective wrapper.
        Logging.logError("FeatureTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, FeatureTaskFactory.class);
      } catch (ClassNotFoundException e) {
        Logging.logError("FeatureTaskFactoryImpl.createEditorFactory() - Class not found (FeatureTaskDialog$FeatureTaskDialogFactory) - " + e, e, FeatureTaskFactory.class);
      } catch (Exception e) {
        Logging.logError("FeatureTaskFactoryImpl.createEditorFactory() - " + e, e, FeatureTaskFactory.class);
      }
    }
    //todo: exception?
    return null;
  }

  public Icon getIcon() {
    return UiBridge.getIcon("task/contentTransport");
  }

  /**
   * The broker is ignored, so this task type counts as licensed in every case.
   */
  public boolean isLicensed(SpecialistsBroker specialistsBroker) {
    return true;
  }
}
