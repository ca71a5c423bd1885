package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialogue for the selection of scheduled task templates.
 */
public class SelectScheduleTaskTemplateDialog extends SelfDisposingDialog {

  /**
   * Return value if user cancelling the dialogue.
   */
  public static final int CANCEL = -1;
  /**
   * Return value if task template references are required.
   */
  public static final int REFERENCE = 0;
  /**
   * Return value if task template copies are required.
   */
  public static final int COPY = 1;

  /**
   * Shown as given; the list is passed in, not copied.
   */
  private final List<ScheduleTaskTemplate> _templates;
  private ScheduleTaskTemplateTable _table;
  private final boolean _multiSelect;
  private final String _title;
  private final String _label;
  private final transient Project _project;
  /**
   * Starts at CANCEL. Closing the window without using a button therefore reports CANCEL.
   */
  private int _result = CANCEL;

  /**
   * Creates a new dialogue for the selection of scheduled task templates.
   *
   * @param owner       the dialogue the new dialogue will be centered on
   * @param templates   the list of task templates which will be presented in the list
   * @param project     the project to generate the task template references for
   * @param title       the window title
   * @param label       the label for the template list table
   * @param multiSelect determines if multiple items can be selected
   */
  SelectScheduleTaskTemplateDialog(final Dialog owner, final List<ScheduleTaskTemplate> templates, final Project project,
                                   final String title, final String label, final boolean multiSelect) {
    // Modal, so getResult() blocks in setVisible(true) until a button hides the dialogue.
    super(owner, true);
    _templates = templates;
    _project = project;
    _title = title;
    _label = label;
    _multiSelect = multiSelect;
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

    /* Create the table showing all available task templates */
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(new TitledBorder(new EmptyBorder(new Insets(3, 3, 3, 3)), _label));
    panel.setOpaque(false);

    _table = new ScheduleTaskTemplateTable(_templates, _project) {
      @Override
      public boolean isCellEditable(final int row, final int column) {
        return false;
      }
    };
    if (_multiSelect) {
      _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    // Boolean columns use the shared renderer instead of the JTable default check box.
    _table.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));
    JScrollPane scrollPane = new JScrollPane(_table);
    scrollPane.setOpaque(false);
    panel.add(scrollPane, BorderLayout.CENTER);
    add(panel, BorderLayout.CENTER);

    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    btnPanel.setOpaque(false);
    JButton btnReference = new FsButton(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.SelectScheduleTaskTemplateDialog_InsertReference"));
    btnReference.setOpaque(false);
    btnReference.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The selection is not gathered here; callers read it afterwards through
        // getSelectedTemplates().
        _result = REFERENCE;
        setVisible(false);
      }
    });
    btnPanel.add(btnReference);
    final JButton btnCopy = new FsButton(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.SelectScheduleTaskTemplateDialog_InsertCopy"));
    btnCopy.setOpaque(false);
    btnCopy.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        _result = COPY;
        setVisible(false);
      }
    });
    btnPanel.add(btnCopy);
    JButton btnCancel = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
    btnCancel.setOpaque(false);
    btnCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        _result = CANCEL;
        setVisible(false);
      }
    });
    btnPanel.add(btnCancel);
    add(btnPanel, BorderLayout.SOUTH);
    /* Copying is only possible if every selected template allows it */
    _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        // Re-enabled first so a change in the selection can restore the button. With an empty
        // selection it stays enabled.
        btnCopy.setEnabled(true);
        for (int i : _table.getSelectedRows()) {
          // Reads from the model with view row indices, so this matches the table only while rows
          // are not sorted or filtered. Column -1 gives the template object itself.
          ScheduleTaskTemplate valueAt = (ScheduleTaskTemplate) _table.getModel().getValueAt(i, -1);
          // A single template that forbids copying disables the button for the whole selection.
          if (!valueAt.isCopyAllowed()) {
            btnCopy.setEnabled(false);
            break;
          }
        }
      }
    });

    // pack() replaces the 400x600 size set earlier with the preferred size of the contents.
    pack();
    GuiUtil.centerComponentOnScreenFromParentComponent(this, getOwner());
  }

  /**
   * Returns the generated user choice, either references to the task templates needed, copies of them, or close the dialogue.
   *
   * @return the generated user choice
   */
  public int getResult() {
    // Returns only after a button or window close hides the dialogue. One of CANCEL, REFERENCE or
    // COPY.
    setVisible(true);
    return _result;
  }

  /**
   * Returns the task templates the user has selected from the table.
   *
   * @return the task templates the user has selected from the table
   */
  List<ScheduleTaskTemplate> getSelectedTemplates() {
    // Valid after getResult() returns, because the table and its selection stay in place once the
    // dialogue is hidden.
    List<ScheduleTaskTemplate> entries = new ArrayList<ScheduleTaskTemplate>(_table.getSelectedRowCount());
    int[] selectedRows = _table.getSelectedRows();
    for (int selectedRow : selectedRows) {
      // Uses the view-level getValueAt, unlike the selection listener, which reads from the model.
      entries.add((ScheduleTaskTemplate) _table.getValueAt(selectedRow, -1));
    }
    return entries;
  }

}
