package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Editor of a {@link ScriptTask}: parameters are edited as lines "name=value". A custom connection
 * is taken over only with a login that the server accepts; an unchanged login keeps its password.
 */
public class ScriptTaskDialog extends AbstractScheduleTaskDialog<ScriptTask> {

  private final JComboBox<ScriptTask.Type> _type;
  private final JTextArea _source;
  private final JTextArea _parameters;
  private final JCheckBox _useCustomConnection;
  private final JTextField _login;
  private final JPasswordField _password;

  public ScriptTaskDialog(final Host host, final ScriptTask task) {
    super(host, task, "Script");
    _type = addField("type", "Type", comboBox(ScriptTask.Type.values(), task.getType()));
    _source = addField("source", "Source", textArea(task.getSource()));
    _parameters = addField("parameters", "Parameters (name=value)", textArea(toLines(task.getParameters())));
    _useCustomConnection = addField("useCustomConnection", "Run as user", checkBox(task.getUseCustomConnection()));
    _login = addField("login", "Login", new JTextField(task.getCustomConnectionLogin()));
    _password = addField("password", "Password", new JPasswordField());
  }

  @Override
  protected void apply() throws Exception {
    final String login = _login.getText().trim();
    final String password = new String(_password.getPassword());
    // first, so that a refused login leaves the task unchanged
    if (!_useCustomConnection.isSelected()) {
      _task.setUseSystemConnection();
    } else if (!login.equals(_task.getCustomConnectionLogin()) || password.length() > 0) {
      _task.setUseCustomConnection(login, password);
    }
    _task.setType(selected(_type));
    _task.setSource(_source.getText());
    final Map<String, String> parameters = fromLines(_parameters);
    for (Map.Entry<String, String> parameter : _task.getParameters()) {
      if (!parameters.containsKey(parameter.getKey())) {
        _task.removeParameter(parameter.getKey());
      }
    }
    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
      _task.setParameter(parameter.getKey(), parameter.getValue());
    }
  }

  /**
   * Loaded by name from ScriptTaskFactoryImpl.
   */
  public static class ScriptTaskDialogFactory extends ScheduleTaskDialogFactory {
    public ScriptTaskDialogFactory(final ScriptTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new ScriptTaskDialog(host, (ScriptTask) getTask());
    }
  }
}
