package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import java.util.Map;

/**
 * Editor of a {@link ScriptTask}: parameters are edited as "name=value;name=value". A custom
 * connection is taken over only with a login that the server accepts; an unchanged login keeps its
 * password.
 */
public class ScriptTaskDialog extends AbstractScheduleTaskDialog<ScriptTask> {

  private static final long serialVersionUID = 1L;

  public ScriptTaskDialog(final Host host, final ScriptTask task) {
    super(host, task, "Script");
    addChoice("type", "Type", ScriptTask.Type.values(), task.getType());
    addEditor("source", "Source", TEXT, task.getSource());
    addEditor("parameters", "Parameters (name=value;...)", TEXT, toPairs(task.getParameters()));
    addEditor("useCustomConnection", "Run as user", CHECK_BOX, task.getUseCustomConnection());
    addEditor("login", "Login", TEXT, task.getCustomConnectionLogin());
    // The password field always starts empty, so the stored password is never shown.
    addEditor("password", "Password", HiddenTextInputComponent.class);
  }

  @Override
  protected void apply() throws Exception {
    final String login = getText("login");
    final String password = (String) getValue("password");
    // first, so that a refused login leaves the task unchanged
    if (!isChecked("useCustomConnection")) {
      _task.setUseSystemConnection();
    } else if (!login.equals(_task.getCustomConnectionLogin()) || password.length() > 0) {
      // Reached only with the box checked and either a changed login or a typed password; with the
      // same login and an empty field, the stored password stays.
      _task.setUseCustomConnection(login, password);
    }
    _task.setType((ScriptTask.Type) getValue("type"));
    _task.setSource(getText("source"));
    // Parsed from the "name=value;name=value" text; these pairs become the complete parameter set.
    final Map<String, String> parameters = getPairs("parameters");
    for (Map.Entry<String, String> parameter : _task.getParameters()) {
      if (!parameters.containsKey(parameter.getKey())) {
        // A parameter that is missing from the edited text is removed, so deleting a pair in the
        // field deletes it from the task.
        _task.removeParameter(parameter.getKey());
      }
    }
    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
      // Existing names are overwritten with the edited value and new names are added.
      _task.setParameter(parameter.getKey(), parameter.getValue());
    }
  }

  /**
   * Hides what is typed; unlike the password editor it may stay empty (the system connection needs none).
   */
  public static class HiddenTextInputComponent extends TextInputComponent {
    public HiddenTextInputComponent() {
      // Only the typing is hidden; the field may still be left empty.
      _component.setHideTyping(true);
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
