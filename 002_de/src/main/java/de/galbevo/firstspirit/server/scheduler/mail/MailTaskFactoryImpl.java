/*
 * Describes the mail schedule task to the scheduler. It supplies the API and DTO classes, the
 * localized name and description, and an icon. It builds a fresh DTO, a task object bound to a
 * schedule entry, a new executor, and, through reflection, an editing dialog factory. The two
 * isFactoryFor checks match a task or a DTO by its runtime type. The class keeps no state beyond a
 * constant name. Mail tasks are accepted in every context and always report as licensed.
 */
package de.galbevo.firstspirit.server.scheduler.mail;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.MailTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.MailTaskDTO;
import de.galbevo.firstspirit.server.scheduler.MailTaskExecutor;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class MailTaskFactoryImpl implements ScheduleTaskFactory<MailTaskDTO, MailTask> {
  /**
   * Passed to the MailTaskDTO constructor on every createDto call.
   */
  private final static String SCHEDULE_TASK_NAME = "mail";

  // BEGIN: ScheduleTaskFactory<MailTaskDTO, MailTask>

  @Override
  public Class<MailTask> getApiType() {
    return MailTask.class;
  }

  @Override
  public Class<MailTaskDTO> getDtoType() {
    return MailTaskDTO.class;
  }

  @Override
  public String getDisplayName() {
    // Looks up the ResourceBundle through LookUp on each call; ResourceBundle.getString throws
    // MissingResourceException if the key is absent.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_SendMail");
  }

  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_SendMail_Description");
  }

  /**
   * Mail tasks may run with or without a project, and mayExecuteInContext ignores its argument, so
   * every context is accepted.
   */
  @Override
  public boolean mayExecuteWithoutProject() {
    return true;
  }

  @Override
  public boolean mayExecuteWithProject() {
    return true;
  }

  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext scheduleTaskDefinitionContext) {
    return true;
  }

  @Override
  public MailTaskDTO createDto() {
    return new MailTaskDTO(SCHEDULE_TASK_NAME);
  }

  @Override
  public MailTask createTask(ScheduleEntry entry, MailTaskDTO taskDTO) {
    // The entry must be a ScheduleEntryImpl; any other ScheduleEntry implementation makes this
    // cast throw ClassCastException, which is not caught here.
    return new MailTaskImpl((ScheduleEntryImpl)entry, taskDTO);
  }

  @Override
  public boolean isFactoryFor(ScheduleTask task) {
    // instanceof yields false for null, so a null task is never matched.
    return (task instanceof MailTask);
  }

  @Override
  public boolean isFactoryFor(ScheduleTaskDTO dto) {
    return (dto instanceof MailTaskDTO);
  }

  @Override
  public TaskExecutor createTaskExecutor() {
    // A new executor is made on each call; none is cached or shared.
    return new MailTaskExecutor();
  }

  @Override
  public <E> E createEditorFactory(Class<E> type, MailTask mailTask) {
    // Only ScheduleTaskDialogFactory is supported; any other requested type falls through to
    // return null without logging.
    if (type == ScheduleTaskDialogFactory.class) {
      final Class<?> factoryClass;
      try
      {
        // The dialog factory is resolved by name at runtime, so this class holds no compile-time
        // reference to it; the class must offer a public constructor taking a MailTask.
        factoryClass = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.MailTaskDialog$MailTaskDialogFactory");
        final Constructor<?> constructor = factoryClass.getConstructor(MailTask.class);
        final Object factory = constructor.newInstance(mailTask);
        // If the created object is not a ScheduleTaskDialogFactory, cast throws
        // ClassCastException, which the generic catch below logs.
        return type.cast(factory);
      } catch (InvocationTargetException ite) {
        // The dialog factory's own constructor threw; its underlying exception is put into the
        // message.
        Logging.logError("MailTaskFactoryImpl.createEditorFactory() - " + ite.getTargetException(), ite, MailTaskFactoryImpl.class);
      } catch (ClassNotFoundException cnfe) {
        Logging.logError("MailTaskFactoryImpl.createEditorFactory() - Class not found (MailTaskDialogFactory) - " + cnfe, cnfe, MailTaskFactoryImpl.class);
      } catch (Exception e) {
        Logging.logError("MailTaskFactoryImpl.createEditorFactory() - " + e, e, MailTaskFactoryImpl.class);
      }
    }
    // Reached both for unsupported types and after any logged failure, so callers get null rather
    // than an exception.
    return null;
  }

  @Override
  public Icon getIcon() {
    return UiBridge.getIcon("task/sendMail");
  }

  @Override
  public boolean isLicensed(SpecialistsBroker broker) {
    return true;
  }

  // END: ScheduleTaskFactory<MailTaskDTO, MailTask>
}
