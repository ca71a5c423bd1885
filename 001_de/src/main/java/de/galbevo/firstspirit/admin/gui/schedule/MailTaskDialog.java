package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

/**
 * Editor of a {@link MailTask}.
 */
public class MailTaskDialog extends AbstractScheduleTaskDialog<MailTask> {

  private static final long serialVersionUID = 1L;

  public MailTaskDialog(final Host host, final MailTask task) {
    super(host, task, "Send mail");
    // When checked, the mail goes to the schedule's recipients instead of the address below.
    addEditor("useEntryAllocator", "Send to the schedule's recipients", CHECK_BOX, task.getUseEntryAllocator());
    addEditor("email", "Email", TEXT, task.getEmail());
    addEditor("subject", "Subject", TEXT, task.getSubject());
    addEditor("text", "Text", TEXT, task.getText());
    addEditor("appendLogFiles", "Append log files", CHECK_BOX, task.getAppendLogFiles());
  }

  @Override
  protected void apply() {
    _task.setUseEntryAllocator(isChecked("useEntryAllocator"));
    // with the schedule's recipients, the task's own address stays as it was
    if (!isChecked("useEntryAllocator")) {
      _task.setEmail(getText("email"));
    }
    // Subject, text and log-file flag are taken whichever recipients are used.
    _task.setSubject(getText("subject"));
    _task.setText(getText("text"));
    _task.setAppendLogFiles(isChecked("appendLogFiles"));
  }

  /**
   * Loaded by name from MailTaskFactoryImpl.
   */
  public static class MailTaskDialogFactory extends ScheduleTaskDialogFactory {
    public MailTaskDialogFactory(final MailTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new MailTaskDialog(host, (MailTask) getTask());
    }
  }
}
