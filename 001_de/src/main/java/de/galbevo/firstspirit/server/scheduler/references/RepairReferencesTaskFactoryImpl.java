/*
 * Factory the scheduler uses for the reference-repair task type. It reports the API and DTO
 * classes it handles and supplies a localized name, description and icon. It builds a fresh DTO,
 * joins a schedule entry and a DTO into a task object, and creates the executor from a class name
 * at run time. The execution flags and the context check agree that the task runs only inside a
 * project. It holds no state besides string constants and offers no editor factory.
 */
package de.galbevo.firstspirit.server.scheduler.references;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.schedule.RepairReferencesTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.RepairReferencesTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.RepairReferencesTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.util.ResourceBundle;

import javax.swing.Icon;

public class RepairReferencesTaskFactoryImpl
    implements ScheduleTaskFactory<RepairReferencesTaskDTO, RepairReferencesTask>
{

  /**
   * The executor is found from this fully qualified name when it is needed rather than imported,
   * so this class compiles without a reference to the executor type.
   */
  private final static String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.RepairReferencesTaskExecutor";

  @Override
  public Class<RepairReferencesTask> getApiType()
  {
    return RepairReferencesTask.class;
  }

  public Class<RepairReferencesTaskDTO> getDtoType()
  {
    return RepairReferencesTaskDTO.class;
  }

  @Override
  public String getDisplayName()
  {
    // ResourceBundle.getString throws MissingResourceException when the bundle from LookUp lacks
    // the key, so a missing translation fails here instead of falling back.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_RepairReferences");
  }

  @Override
  public String getDescription()
  {
    return LookUp.getNotNull(ResourceBundle.class).getString(
        "fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_RepairReferences_Description");
  }

  /**
   * Together with mayExecuteWithProject and mayExecuteInContext, this limits the task to project
   * contexts: a context without a project gets false.
   */
  public boolean mayExecuteWithoutProject()
  {
    return false;
  }

  public boolean mayExecuteWithProject()
  {
    return true;
  }

  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context)
  {
    return context.hasProject();
  }

  @Override
  public RepairReferencesTaskDTO createDto()
  {
    // The DTO name is a fixed English string and is not taken from the resource bundle used for
    // the display name.
    return new RepairReferencesTaskDTO("Repair references");
  }

  @Override
  public RepairReferencesTask createTask(ScheduleEntry scheduleEntry, RepairReferencesTaskDTO deployTaskDTO)
  {
    // The entry must be a ScheduleEntryImpl; any other ScheduleEntry implementation causes a
    // ClassCastException here.
    return new RepairReferencesTaskImpl((ScheduleEntryImpl) scheduleEntry, deployTaskDTO);
  }

  @Override
  public boolean isFactoryFor(ScheduleTask firstSpiritModuleRequest)
  {
    return firstSpiritModuleRequest instanceof RepairReferencesTask;
  }

  public boolean isFactoryFor(ScheduleTaskDTO dto)
  {
    return dto instanceof RepairReferencesTaskDTO;
  }

  public TaskExecutor createTaskExecutor()
  {
    try
    {
      // Class.newInstance needs an accessible no-argument constructor. Any failure, including a
      // wrong type in the cast, is rethrown as IllegalStateException naming the class.
      return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    } catch(Exception e)
    {
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
  }

  @Override
  public <E> E createEditorFactory(Class<E> specialisationType, RepairReferencesTask task)
  {
    // No editor factory exists for this task type, whatever specialisation is requested.
    return null;
  }

  @Override
  public Icon getIcon()
  {
    return UiBridge.getIcon( "task/repair" );
  }

  @Override
  public boolean isLicensed(SpecialistsBroker broker)
  {
    return true;
  }

}
