package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Modal editor of one schedule task: a row per setting of the task, OK and Cancel. The rows are
 * built by the subclass; OK writes them into the task ({@link #apply()}), Cancel leaves the task
 * as it was. {@link #getResult()} shows the dialog and tells whether it was confirmed.
 *
 * @param <T> the type of the edited task
 */
abstract class AbstractScheduleTaskDialog<T extends ScheduleTask> extends SelfDisposingDialog implements ScheduleTaskDialog {

  protected final Host _host;
  protected final T _task;
  private final JPanel _fields;
  private final JTextField _txtName;
  private final JTextArea _txtDescription;
  /**
   * Set only by OK once the values were written into the task.
   */
  private boolean _ok;

  /**
   * @param host  the host the dialog resides on
   * @param task  the task to edit
   * @param title the window title
   */
  AbstractScheduleTaskDialog(final Host host, final T task, final String title) {
    // Modal, so setVisible(true) in getResult() blocks until OK or Cancel hides the dialog.
    super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), true);
    _host = host;
    _task = task;
    setTitle(title);
    setContentPane(new BgrdPanel());
    getContentPane().setLayout(new BorderLayout());

    _fields = new JPanel(new GridBagLayout());
    _fields.setOpaque(false);
    _fields.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
    add(_fields, BorderLayout.CENTER);
    _txtName = addField("name", "Name", new JTextField(task.getName(), 30));
    _txtDescription = addField("description", "Description", textArea(task.getDescription()));

    final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    btnPanel.setOpaque(false);
    final JButton btnOk = new FsButton(host.getResourceBundle().getString("global_OK"));
    btnOk.setOpaque(false);
    btnOk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        try {
          // the task's own settings first: a refused value (e.g. a login) leaves the task unchanged
          apply();
          _task.setName(_txtName.getText().trim());
          _task.setDescription(_txtDescription.getText());
        } catch (Exception ex) {
          // the dialog stays open, so the value can be corrected or the edit cancelled
          CMSDialog.showErrorDialog(AbstractScheduleTaskDialog.this, ex.getMessage());
          return;
        }
        _ok = true;
        setVisible(false);
      }
    });
    btnPanel.add(btnOk);
    final JButton btnCancel = new FsButton(host.getResourceBundle().getString("global_Cancel"));
    btnCancel.setOpaque(false);
    btnCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        _ok = false;
        setVisible(false);
      }
    });
    btnPanel.add(btnCancel);
    add(btnPanel, BorderLayout.SOUTH);
  }

  /**
   * Writes the values of the rows into the task; called by OK.
   *
   * @throws Exception if the task refuses a value
   */
  protected abstract void apply() throws Exception;

  /**
   * Adds a row with the given label and field; the field is named after the task's setting.
   *
   * @return the field
   */
  protected final <C extends JComponent> C addField(final String name, final String label, final C field) {
    field.setName(name);
    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = _fields.getComponentCount() / 2;
    constraints.insets = new Insets(2, 2, 2, 2);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    _fields.add(new JLabel(label), constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    _fields.add(field instanceof JTextArea ? new JScrollPane(field) : field, constraints);
    return field;
  }

  protected static JCheckBox checkBox(final boolean selected) {
    final JCheckBox checkBox = new JCheckBox();
    checkBox.setOpaque(false);
    checkBox.setSelected(selected);
    return checkBox;
  }

  protected static JTextArea textArea(final String text) {
    return new JTextArea(text, 3, 30);
  }

  /**
   * @return a spinner over whole numbers, without bounds
   */
  protected static JSpinner spinner(final long value) {
    return new JSpinner(new SpinnerNumberModel(Long.valueOf(value), null, null, Long.valueOf(1)));
  }

  protected static long longValue(final JSpinner spinner) {
    return ((Number) spinner.getValue()).longValue();
  }

  protected static <E> JComboBox<E> comboBox(final E[] values, final E selected) {
    final JComboBox<E> comboBox = new JComboBox<E>(values);
    comboBox.setSelectedItem(selected);
    return comboBox;
  }

  @SuppressWarnings("unchecked")
  protected static <E> E selected(final JComboBox<E> comboBox) {
    return (E) comboBox.getSelectedItem();
  }

  /**
   * @return the lines "name=value" of the given pairs
   */
  protected static String toLines(final Iterable<Map.Entry<String, String>> pairs) {
    final StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> pair : pairs) {
      text.append(pair.getKey()).append('=').append(pair.getValue()).append('\n');
    }
    return text.toString();
  }

  /**
   * @return the pairs of the lines "name=value" of the given text field; lines without a name are skipped
   */
  protected static Map<String, String> fromLines(final JTextComponent field) {
    final Map<String, String> pairs = new LinkedHashMap<String, String>();
    for (String line : field.getText().split("\n")) {
      final int split = line.indexOf('=');
      final String name = (split < 0 ? line : line.substring(0, split)).trim();
      if (name.length() > 0) {
        pairs.put(name, split < 0 ? "" : line.substring(split + 1).trim());
      }
    }
    return pairs;
  }

  /**
   * Shows the dialog and waits until it is closed.
   *
   * @return true if it was confirmed with OK and the values were written into the task
   */
  @Override
  public boolean getResult() {
    pack();
    GuiUtil.centerComponentOnScreenFromParentComponent(this, getOwner());
    setVisible(true);
    return _ok;
  }
}
