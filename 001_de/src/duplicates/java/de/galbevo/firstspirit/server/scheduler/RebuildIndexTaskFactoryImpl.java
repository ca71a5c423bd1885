/*
 * Connects the rebuild-index schedule task to its API type, DTO type, display texts, icon and
 * executor. createDto builds a DTO named "Rebuild search index", and createTask wraps that DTO
 * together with its schedule entry in a RebuildIndexTaskImpl. createTaskExecutor loads the
 * executor class by name and creates an instance of it reflectively. The task is offered only
 * where a project exists, and the factory supplies no editor.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.schedule.RebuildIndexTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.RebuildIndexTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Factory for rebuild search task
 */
public class RebuildIndexTaskFactoryImpl implements ScheduleTaskFactory<RebuildIndexTaskDTO, RebuildIndexTask> {
  /**
   * This is the same class name that RebuildIndexTaskDTO returns from getExecutorClassName.
   */
  private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.search.RebuildIndexTaskExecutor";

  @Override
  public Class<RebuildIndexTask> getApiType() {
    return RebuildIndexTask.class;
  }

  public Class<RebuildIndexTaskDTO> getDtoType() {
    return RebuildIndexTaskDTO.class;
  }

  @Override
  public String getDisplayName() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_RebuildIndex");
  }

  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_RebuildIndex_Description");
  }

  public boolean mayExecuteWithoutProject() {
    return false;
  }

  public boolean mayExecuteWithProject() {
    return true;
  }

  @Override
  public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext context) {
    // This agrees with the two flags above: the task is allowed only when the context has a
    // project.
    return context.hasProject();
  }

  @Override
  public RebuildIndexTaskDTO createDto() {
    return new RebuildIndexTaskDTO("Rebuild search index");
  }

  @Override
  public RebuildIndexTask createTask(final ScheduleEntry scheduleEntry, final RebuildIndexTaskDTO rebuildIndexTaskDTO) {
    // The entry is cast to ScheduleEntryImpl, so any other ScheduleEntry implementation causes a
    // ClassCastException.
    return new RebuildIndexTaskImpl((ScheduleEntryImpl) scheduleEntry, rebuildIndexTaskDTO);
  }

  @Override
  public boolean isFactoryFor(final ScheduleTask task) {
    // The check uses instanceof, so a null task returns false.
    return task instanceof RebuildIndexTask;
  }

  public boolean isFactoryFor(final ScheduleTaskDTO dto) {
    return dto instanceof RebuildIndexTaskDTO;
  }

  public TaskExecutor createTaskExecutor() {
    try {
      // Class.newInstance needs an accessible no-argument constructor.
      return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    } catch (Exception e) {
      // A failure to load or create the class, or to cast the result, is rethrown with the class
      // name in the message.
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
  }

  @Override
  public <E> E createEditorFactory(final Class<E> type, final RebuildIndexTask task) {
    // No editor factory is provided for any requested type.
    return null;
  }

  @Override
  public Icon getIcon() {
    return UiBridge.getIcon("task/rebuildIndex");
  }

  @Override
  public boolean isLicensed(final SpecialistsBroker broker) {
    // The task needs no license from the broker.
    return true;
  }
}
