package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;

import java.awt.KeyboardFocusManager;
import java.util.Map;

/**
 * Editor of one schedule task: an editor per setting of the task besides its name and
 * description. OK writes the values into the task ({@link #apply()}); a value the task refuses is
 * shown and the dialog opens again. Cancel leaves the task as it was.
 *
 * @param <T> the type of the edited task
 */
abstract class AbstractScheduleTaskDialog<T extends ScheduleTask> extends PropertyDialog implements ScheduleTaskDialog {

  private static final long serialVersionUID = 1L;

  protected final Host _host;
  protected final T _task;

  /**
   * @param host  the host the dialog resides on
   * @param task  the task to edit
   * @param title the window title
   */
  AbstractScheduleTaskDialog(final Host host, final T task, final String title) {
    // The owner is whichever window of this application is active. If none is active, it is null.
    super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title);
    _host = host;
    _task = task;
    addEditor("name", "Name", TEXT, task.getName());
    addEditor("description", "Description", TEXT, task.getDescription());
  }

  /**
   * Writes the values of the editors into the task; called once the dialog was confirmed.
   *
   * @throws Exception if the task refuses a value
   */
  protected abstract void apply() throws Exception;

  protected final void addEditor(final String name, final String label, final String type, final Object value) {
    addEditor(name, label, type).setValue(value);
  }

  protected final void addChoice(final String name, final String label, final Object[] values, final Object selected) {
    final InputComponent editor = addEditor(name, label, DROP_DOWN);
    editor.init(values);
    editor.setValue(selected);
  }

  /**
   * Adds an editor of a whole number that OK requires.
   */
  protected final void addNumber(final String name, final String label, final long value) {
    final InputComponent editor = addEditor(name, label, NUMBER);
    // "empty" = "false" makes the editor require a value, which getNumber relies on when it casts
    // to Number.
    editor.setProperty("empty", "false");
    editor.setValue(value);
  }

  protected final boolean isChecked(final String name) {
    // A checked box reports "1". Any other value, null included, counts as unchecked.
    return "1".equals(getValue(name));
  }

  protected final long getNumber(final String name) {
    return ((Number) getValue(name)).longValue();
  }

  protected final String getText(final String name) {
    return ((String) getValue(name)).trim();
  }

  /**
   * @return the pairs as "name=value;name=value"
   */
  protected static String toPairs(final Iterable<Map.Entry<String, String>> pairs) {
    final StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> pair : pairs) {
      // A separator precedes every pair but the first: {a=1, b=2} gives "a=1;b=2", and no pairs
      // give "". Keys and values are not escaped.
      text.append(text.length() == 0 ? "" : ";").append(pair.getKey()).append('=').append(pair.getValue());
    }
    return text.toString();
  }

  /**
   * @return the pairs of the given text "name=value;name=value"
   */
  protected final Map<String, String> getPairs(final String name) {
    return toMap(getText(name), ';', '=');
  }

  /**
   * Shows the dialog until it is cancelled or the task took its values.
   *
   * @return true if it was confirmed and the values were written into the task
   */
  @Override
  public boolean getResult() {
    // Every refused value shows its message and reopens the dialog. The result is false only when
    // the dialog is cancelled.
    while (super.getResult()) {
      try {
        // the task's own settings first: a refused value (e.g. a login) leaves the task unchanged
        apply();
        _task.setName(getText("name"));
        _task.setDescription(getText("description"));
        return true;
      } catch (Exception e) {
        CMSDialog.showErrorDialog(getOwner(), e.getMessage());
      }
    }
    return false;
  }
}
