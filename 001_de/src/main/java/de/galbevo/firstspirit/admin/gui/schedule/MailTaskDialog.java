package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Editor of a {@link MailTask}.
 */
public class MailTaskDialog extends AbstractScheduleTaskDialog<MailTask> {

  private final JCheckBox _useEntryAllocator;
  private final JTextField _email;
  private final JTextField _subject;
  private final JTextArea _text;
  private final JCheckBox _appendLogFiles;

  public MailTaskDialog(final Host host, final MailTask task) {
    super(host, task, "Send mail");
    _useEntryAllocator = addField("useEntryAllocator", "Send to the schedule's recipients", checkBox(task.getUseEntryAllocator()));
    _email = addField("email", "Email", new JTextField(task.getEmail()));
    _subject = addField("subject", "Subject", new JTextField(task.getSubject()));
    _text = addField("text", "Text", textArea(task.getText()));
    _appendLogFiles = addField("appendLogFiles", "Append log files", checkBox(task.getAppendLogFiles()));
  }

  @Override
  protected void apply() {
    _task.setUseEntryAllocator(_useEntryAllocator.isSelected());
    // with the schedule's recipients, the task's own address stays as it was
    if (!_useEntryAllocator.isSelected()) {
      _task.setEmail(_email.getText().trim());
    }
    _task.setSubject(_subject.getText());
    _task.setText(_text.getText());
    _task.setAppendLogFiles(_appendLogFiles.isSelected());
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
