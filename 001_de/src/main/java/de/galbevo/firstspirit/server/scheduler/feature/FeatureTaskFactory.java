/*
 * Supplies the scheduler with what it needs to offer, build and run content-transport tasks that
 * require a project: a localized name and description, an icon, a fresh DTO, the FeatureTask
 * wrapping a schedule entry and DTO, an executor and an editing dialog factory. The executor and
 * the dialog factory are loaded by class name at runtime, so only these two calls can fail on
 * class loading. The two isFactoryFor overloads let a caller choose this factory for an existing
 * task or DTO by a type test alone.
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

/**
 * Factory for schedule task {@link FeatureTask}
 */
public class FeatureTaskFactory implements ScheduleTaskFactory<FeatureTaskDTO, FeatureTask> {

  /**
   * Default name handed to every DTO that createDto builds.
   */
  private static final String SCHEDULE_TASK_NAME = "Content transport related tasks - install/update, create";
  /**
   * Loaded reflectively by createTaskExecutor; the named class needs an accessible no-argument
   * constructor and must implement TaskExecutor.
   */
  private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.FeatureTaskExecutor";

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<FeatureTask> getApiType() {
    return FeatureTask.class;
  }

  /**
   * {@inheritDoc}
   */
  
  public Class<FeatureTaskDTO> getDtoType() {
    return FeatureTaskDTO.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    // The bundle is fetched on each call; a key missing from it makes ResourceBundle.getString
    // throw MissingResourceException.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.FeatureTaskDialog_Title");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.FeatureTaskDialog_Description");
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
    // Matches the two flags above: the task is offered only where the context has a project.
    return context.hasProject();
  }

  /**
   * {@inheritDoc}
   */
  
  @Override
  public FeatureTaskDTO createDto() {
    return new FeatureTaskDTO(SCHEDULE_TASK_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FeatureTask createTask(ScheduleEntry scheduleEntry, FeatureTaskDTO featureTaskDTO) {
    // The entry must be a ScheduleEntryImpl; any other ScheduleEntry implementation fails here
    // with ClassCastException.
    return new FeatureTaskImpl((ScheduleEntryImpl) scheduleEntry, featureTaskDTO);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFactoryFor(ScheduleTask task) {
    return (task instanceof FeatureTask);
  }

  /**
   * {@inheritDoc}
   */
  
  public boolean isFactoryFor(ScheduleTaskDTO dto) {
    return (dto instanceof FeatureTaskDTO);
  }

  /**
   * {@inheritDoc}
   */
  
  public TaskExecutor createTaskExecutor() {
    TaskExecutor result;
    try {
      // Any failure, including a loaded class that is not a TaskExecutor, becomes an
      // IllegalStateException naming the class.
      result = (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <E> E createEditorFactory(Class<E> type, FeatureTask task) {
    // Identity comparison: only a request for exactly ScheduleTaskDialogFactory is served, and any
    // other type returns null.
    if (type == ScheduleTaskDialogFactory.class) {
      try {
        Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.FeatureTaskDialog$FeatureTaskDialogFactory");
        Object value = concreteType.getConstructor(FeatureTask.class).newInstance(task);
        return type.cast(value);
      } catch (InvocationTargetException e) {
        // The target exception is what the dialog factory constructor itself threw, so it goes
        // into the message as the real cause.
        Logging.logError("FeatureTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, FeatureTaskFactory.class);
      } catch (ClassNotFoundException e) {
        Logging.logError("FeatureTaskFactoryImpl.createEditorFactory() - Class not found (FeatureTaskDialog$FeatureTaskDialogFactory) - " + e, e, FeatureTaskFactory.class);
      } catch (Exception e) {
        Logging.logError("FeatureTaskFactoryImpl.createEditorFactory() - " + e, e, FeatureTaskFactory.class);
      }
    }
    // Reached for unsupported types and after each logged failure, so callers must expect null.
    return null;
  }

  @Override
  public Icon getIcon() {
    return UiBridge.getIcon("task/contentTransport");
  }

  @Override
  public boolean isLicensed(SpecialistsBroker broker) {
    // The broker is not consulted; this task counts as licensed in every case.
    return true;
  }
}
