/*
 * Lists, in a window with a close button, the schedule entries that use one task template: a
 * two-column table gives each entry's project and name. The constructor stores the template and
 * then builds the GUI, and the title and the inner table model both read that template. The last
 * setup step shows the window, so creating the dialogue is what displays it.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Dialogue for displaying a list of schedule entries
 * using a particular scheduled task template
 */
public class ShowTaskTemplateUsageDialog extends SelfDisposingDialog {

  private transient ScheduleTaskTemplate _template;

  /**
   * Creates a new dialogue for displaying a list of schedule entries
   * using a scheduled task template.
   *
   * @param parent   the window relative to which the dialogue will be centered
   * @param template the task template to list the usages for
   */
  public ShowTaskTemplateUsageDialog(final Window parent, final ScheduleTaskTemplate template) {
    super(parent, true);
    // Must be assigned before initGui, which reads the template for the title and, through the
    // table model, for the rows.
    _template = template;
    initGui();
  }

  /**
   * Initialise the components of the dialogue.
   */
  private void initGui() {
    setSize(400, 250);
    // The resource string is filled with the name of the template's task.
    setTitle(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ShowTaskTemplateUsageDialog_Title", _template.getTask().getName()));
    setContentPane(new BgrdPanel());
    getContentPane().setLayout(new BorderLayout());

    JTable table = new JTable(new TaskTemplateUsageTable());
    JScrollPane scrollPane = new JScrollPane(table);
    scrollPane.setPreferredSize(new Dimension(400, 250));
    add(scrollPane, BorderLayout.CENTER);

    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panel.setOpaque(false);
    JButton btnClose = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_Close"));
    btnClose.setOpaque(false);
    btnClose.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        setVisible(false);
      }
    });
    panel.add(btnClose);
    add(panel, BorderLayout.SOUTH);

    pack();
    GuiUtil.centerComponentOnScreenFromParentComponent(this, getOwner());
    // Showing the window inside setup means callers only construct the dialogue; there is no
    // separate call to open it.
    setVisible(true);
  }

  /**
   * Table model to represent the usages of a specific task template.
   */
  private class TaskTemplateUsageTable extends AbstractTableModel {
    private List<ScheduleEntry> _entries;

    public TaskTemplateUsageTable() {
      // Usages are fetched once, so later changes to the template's usages are not reflected in an
      // open table.
      _entries = _template.getUsages();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public int getRowCount() {
      return _entries.size();
    }

    @Override
    public Object getValueAt(final int row, final int col) {
      ScheduleEntry entry = _entries.get(row);
      switch (col) {
        // Column -1 is not displayed; it hands back the whole entry, following the getValueAt(row,
        // -1) convention the other dialogues' tables use.
        case -1:
          return entry;
        case 0:
          Project project = entry.getProject();
          // An entry without a project shows the localized server label in the project column
          // instead of a project name.
          if (project == null) {
            return CMSResourceBundle.getResourceBundle().getString("global_Server");
          } else {
            return project.getName();
          }
        case 1:
          return entry.getName();
        default:
          return "???";
      }
    }

    @Override
    public Class getColumnClass(final int col) {
      // Every column is declared as String, which fits the values getValueAt returns for columns 0
      // and 1.
      return String.class;
    }

    @Override
    public String getColumnName(final int col) {
      switch (col) {
        case 0:
          return CMSResourceBundle.getResourceBundle().getString("global_Project");
        case 1:
          return CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule_Schedule");
        default:
          return "???";
      }
    }
  }

}
