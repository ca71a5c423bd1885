package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Dialogue for the selection of scheduled tasks.
 */
public class SelectScheduleTaskDialog extends SelfDisposingDialog {

  /**
   * Tasks the table offers; the list is passed in, not copied, and is shown as given.
   */
  private List<ScheduleTask> _tasks;
  private String _title;
  private String _label;
  private boolean _multiSelect;
  /**
   * Set only by the OK button or its double-click shortcut; stays false if the window is closed
   * any other way.
   */
  private boolean _ok;
  private ScheduleTaskTable _table;
  private JButton _btnOk;

  /**
   * Creates a new dialogue for the selection of scheduled tasks.
   *
   * @param owner         the parent of the dialogue
   * @param scheduleTasks a list of scheduled tasks to choose from
   * @param title         the window title
   * @param label         a label for the list
   */
  public SelectScheduleTaskDialog(final Dialog owner, final List<ScheduleTask> scheduleTasks, final String title, final String label) {
    // Defaults to single selection.
    this(owner, scheduleTasks, title, label, false);
  }

  /**
   * Creates a new dialogue for the selection of scheduled tasks.
   *
   * @param owner         the parent of the dialogue
   * @param scheduleTasks a list of scheduled tasks to choose from
   * @param title         the window title
   * @param label         a label for the list
   * @param multiSelect   determines if multiple items can be selected
   */
  public SelectScheduleTaskDialog(final Dialog owner, final List<ScheduleTask> scheduleTasks, final String title, final String label, final boolean multiSelect) {
    // Modal, so setVisible(true) in getResult() blocks until a button hides the dialogue.
    super(owner, true);
    _tasks = scheduleTasks;
    _title = title;
    _label = label;
    _multiSelect = multiSelect;
    _ok = false;
    initGui();
  }

  /**
   * Initialise the components of the dialogue.
   */
  private void initGui() {
    setSize(400, 600);
    setTitle(_title);
    setContentPane(new BgrdPanel());
    getContentPane().setLayout(new BorderLayout());

    /* Create the table showing all available tasks */
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(new TitledBorder(new EmptyBorder(new Insets(3, 3, 3, 3)), _label));
    panel.setOpaque(false);

    _table = new ScheduleTaskTable(_tasks) {
      @Override
      protected void processMouseEvent(final MouseEvent e) {
        super.processMouseEvent(e);
        // Only a completed double click counts, so a double click confirms the selection just as
        // OK does. Press and release events also carry a click count, which is why the event ID is
        // checked too.
        if (e.getClickCount() == 2 && e.getID() == MouseEvent.MOUSE_CLICKED) {
          // Goes through the OK button so the same listener sets _ok and hides the dialogue.
          _btnOk.doClick();
        }
      }

      @Override
      public boolean isCellEditable(final int row, final int column) {
        // Cells are read-only so that a double click selects a row instead of starting an edit.
        return false;
      }
    };
    if (_multiSelect) {
      _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    JScrollPane scrollPane = new JScrollPane(_table);
    scrollPane.setOpaque(false);
    panel.add(scrollPane, BorderLayout.CENTER);
    // Added to the content pane set above, so the BgrdPanel background shows through the
    // non-opaque panels.
    add(panel, BorderLayout.CENTER);

    /* Create the OK and cancel buttons */
    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    btnPanel.setOpaque(false);
    _btnOk = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_OK"));
    _btnOk.setOpaque(false);
    _btnOk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        _ok = true;
        setVisible(false);
      }
    });
    btnPanel.add(_btnOk);
    JButton btnCancel = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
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

    /* Center dialog */
    pack();
    GuiUtil.centerComponentOnScreenFromParentComponent(this, getOwner());
  }

  /**
   * Returns a list of selected tasks.
   *
   * @return a list of selected tasks, or an empty list if the user cancelled the dialogue
   */
  public List<ScheduleTask> getResult() {
    // Blocks until the dialogue is hidden, because it is modal. The selection is read only after
    // that.
    setVisible(true);

    if (_ok) {
      // Rows come back in table order. With nothing selected after OK the result is an empty list,
      // not null.
      List<ScheduleTask> tasks = new ArrayList<ScheduleTask>(_table.getSelectedRowCount());
      int[] selectedRows = _table.getSelectedRows();
      for (int selectedRow : selectedRows) {
        // Column -1 is taken by the table to mean the task object of that row rather than a
        // displayed cell.
        tasks.add((ScheduleTask) _table.getValueAt(selectedRow, -1));
      }
      return tasks;
    } else {
      // The empty list is immutable, so callers must not add to it.
      return Collections.emptyList();
    }
  }

}
