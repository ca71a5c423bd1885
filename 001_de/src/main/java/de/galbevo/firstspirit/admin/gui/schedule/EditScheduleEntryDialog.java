/*
 * A modal editor for one ScheduleEntry, built in initGui as two tabs: properties (name, email,
 * folder, timing, interactive users and groups, parallel mode) and the entry's ordered task list.
 * Radio buttons pick the timing: manual, once at a date, or continuous as daily, weekly, monthly
 * or interval. A shared DocumentListener re-checks the form after every relevant change and
 * enables Ok only for a valid state. User, group and task edits go onto the entry as they happen.
 * Ok builds a new execution schedule of the chosen type and sets _ok, which getResult reads once
 * the dialog is hidden.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.WeekDay;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.DailyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.FixedExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.IntervalExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.ScheduleTaskAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ChooseGroupDialog;
import de.galbevo.firstspirit.common.gui.ChooseUserDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsHelpButton;
import de.galbevo.firstspirit.common.gui.FsHelpButtonPanel;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContextImpl;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * A dialog for editing a schedule entry.
 */
public class EditScheduleEntryDialog extends SelfDisposingDialog {
  /**
   * Both formats render _selectedDate into the read-only date and time fields; DATE_FORMAT fills
   * both date fields and TIME_FORMAT both time fields, so the two rows always show the same
   * instant.
   */
  private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
  private static final DateFormat TIME_FORMAT = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
  /**
   * Holds every WeekDay constant. It tells a daily schedule apart from a weekly one when loading,
   * and it fills the day set when Ok saves a daily schedule.
   */
  private static final Set<WeekDay> ALL_WEEK_DAY_SET = Collections.unmodifiableSet(new HashSet<WeekDay>(
      Arrays.asList(WeekDay.values())));
  private JButton _btnMoveUp;
  private JButton _btnMoveDown;
  private JButton _btnOk;
  private JButton _btnEdit;
  private JButton _btnDelete;
  /**
   * The entry being edited. Handlers change it directly (users, groups, tasks), and Ok writes the
   * remaining form fields into it.
   */
  private final ScheduleEntry _entry;
  /**
   * The list the task table is built on. Move, edit and delete handlers index into it by the
   * table's selected row, so row order and list order must stay the same.
   */
  private List<ScheduleTask> _tasks;
  private JTable _taskTable;
  private ScheduleTaskTable.ScheduleTaskTableModel _taskTableModel;
  /**
   * Same object as this; anonymous listeners use it as the parent window for the calendar and
   * confirmation dialogs.
   */
  private final JDialog _entryDialog;
  private JTextField _txtName;
  private JTextField _txtEmail;
  private JTextField _txtDate;
  private JTextField _txtTime;
  private JTextField _txtDate2;
  private JTextField _txtTime2;
  private DurationFieldPanel _duration;
  private JRadioButton _radioOnce;
  private JRadioButton _radioContinous;
  private JRadioButton _radioDaily;
  private JRadioButton _radioWeekly;
  private JRadioButton _radioMonthly;
  private JRadioButton _radioInterval;
  private JPanel _cards;
  /**
   * The instant shown in both date/time rows and saved as the next execution time by every
   * non-manual schedule type; only the calendar button changes it after startup.
   */
  private Date _selectedDate;
  private JComboBox _comboBoxParallel;
  /**
   * Starts false and becomes true only in the Ok handler after the entry has been written;
   * getResult returns null while it stays false.
   */
  private boolean _ok;
  private JButton _btnDateTime;
  private JButton _btnDateTime2;
  private JCheckBox _checkboxInteractiveExecution;
  private JCheckBox _monday;
  private JCheckBox _tuesday;
  private JCheckBox _wednesday;
  private JCheckBox _thursday;
  private JCheckBox _friday;
  private JCheckBox _saturday;
  private JCheckBox _sunday;
  private JComboBox _comboboxWeekOfMonth;
  private JComboBox _comboboxWeekDay;
  /**
   * Parallel to the week-of-month combo box: index i of the combo maps to element i here. Ok uses
   * this to turn the selected index back into a WeekOfMonth value.
   */
  private List<MonthlyExecutionSchedule.WeekOfMonth> _weeksOfMonth;
  /**
   * Copy of the entry's users at construction. The user table model reads rows from it, and the
   * add and remove handlers keep it in step with the entry.
   */
  private final List<User> _userList;
  private final List<Group> _groupList;
  private final AdminService _adminService;
  /**
   * Another reference to this, passed as owner to the chooser, copy and template sub-dialogs.
   */
  private final EditScheduleEntryDialog _dialog;
  private final GuiHost _host;
  private final GuiHostDelegatingSpecialistsBroker _specialistsBroker;
  private JRadioButton _radioManual;
  private JPanel _weeklyExecutionPanel;
  private JPanel _monthlyExecutionPanel;
  /**
   * Remembers the last state of the interactive-execution checkbox the user chose freely. Manual
   * forces the box on and locks it, and Once or Continuous restores this value, so switching away
   * from Manual does not lose the earlier choice.
   */
  private boolean _tmpAllowInteractiveExecution;
  /**
   * Names the edited entry may not take: names of the other entries in the same scope plus the
   * empty string. It is filled once, before the GUI is built, by updateForbiddenNames.
   */
  private Set<String> _forbiddenNames;
  private JLabel _lblName;
  private JTextField _txtFolderName;
  private FsHelpButton _helpButton;

  /**
   * Creates a new {@link EditScheduleEntryDialog}.
   *
   * @param owner        the owner window
   * @param entry        the schedule entry which should be edited
   * @param adminService the admin service
   * @param host         the gui host
   */
  protected EditScheduleEntryDialog(final Frame owner, final ScheduleEntry entry, final AdminService adminService, final GuiHost host) {
    // Order matters: the entry, the user and group copies, the saved interactive flag and the
    // specialists broker must all be set before initGui, because initGui reads every one of them
    // while building components.
    super(owner, true);
    _host = host;
    _dialog = this;
    _entryDialog = this;
    _entry = entry;
    _adminService = adminService;
    // The lists are copied, so table rows come from these lists while the add and remove handlers
    // update both the copy and the entry.
    _userList = new ArrayList<User>(_entry.getUsers());
    _groupList = new ArrayList<Group>(_entry.getGroups());
    _tmpAllowInteractiveExecution = _entry.getAllowInteractiveExecution();
    _ok = false;
    _specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(_host);
    initGui();
  }

  /**
   * Creates a new {@link EditScheduleEntryDialog}.
   *
   * @param owner        the owner dialog
   * @param entry        the schedule entry which should be edited
   * @param adminService the admin service
   * @param host         the gui host
   */
  protected EditScheduleEntryDialog(final Dialog owner, final ScheduleEntry entry, final AdminService adminService, final GuiHost host) {
    // Same setup as the Frame constructor, only with a Dialog owner; the two bodies must be kept
    // in step when a field is added.
    super(owner, true);
    _host = host;
    _dialog = this;
    _entryDialog = this;
    _entry = entry;
    _adminService = adminService;
    _userList = new ArrayList<User>(_entry.getUsers());
    _groupList = new ArrayList<Group>(_entry.getGroups());
    _tmpAllowInteractiveExecution = _entry.getAllowInteractiveExecution();
    _ok = false;
    _specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(_host);
    initGui();
  }

  /**
   * Shows the dialog and returns the edited {@link ScheduleEntry}, if the user pressed <i>Ok</i>.
   *
   * @return the edited {@link ScheduleEntry} or <code>null</code>
   */
  public ScheduleEntry getResult() {
    // Shows the dialog, then checks _ok. Only the Ok handler sets _ok, so Cancel, closing the
    // window or an aborted Ok all make this return null.
    setVisible(true);
    if (_ok) {
      return _entry;
    } else {
      return null;
    }
  }

  /**
   * initializes the gui
   */
  private void initGui() {
    // determine names that are already used:
    updateForbiddenNames();

    // Starts at the schedule's next execution time, or at the current time when the schedule has
    // none (for example a manual schedule), and becomes the initial _selectedDate.
    final Calendar calendar = new GregorianCalendar();
    final ExecutionSchedule executionSchedule = _entry.getExecutionSchedule();
    final Date nEt = executionSchedule.getNextExecutionTime();
    if (nEt != null) {
      calendar.setTime(nEt);
    } else {
      calendar.setTime(new java.util.Date());
    }

    _tasks = _entry.getTasks();

    // Shared by both calendar buttons. A confirmed choice updates _selectedDate and writes the
    // same date and time into both display rows, so Once and Continuous always show one value.
    final ActionListener dateButtonAction = new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        final JCalendar calendar = new JCalendar(0);
        calendar.setDate(_selectedDate);
        final int res = calendar.showDialog(_entryDialog, _host.getResourceBundle().getString(
            "fs.admin.gui.schedule_ChooseDateTime"));
        // Only a showDialog result of 2 copies the picked date; any other result leaves
        // _selectedDate and the fields unchanged.
        if (res == 2) {
          final Calendar cal = calendar.getUserSelectedCalendar();
          _selectedDate = cal.getTime();
          final String date = DATE_FORMAT.format(_selectedDate);
          _txtDate.setText(date);
          _txtDate2.setText(date);
          final String time = TIME_FORMAT.format(_selectedDate);
          _txtTime.setText(time);
          _txtTime2.setText(time);
        }
      }
    };

    // Central validity check. Insert and remove events both go to changedUpdate, and the checkbox,
    // radio and duration handlers call changedUpdate(null) directly, so the null event is never
    // read.
    final DocumentListener docListener = new DocumentListener() {
      public void insertUpdate(final DocumentEvent e) {
        changedUpdate(e);
      }

      public void removeUpdate(final DocumentEvent e) {
        changedUpdate(e);
      }

      public void changedUpdate(final DocumentEvent e) {
        boolean nameValid = false;
        // The name is trimmed before the check, so a name of only spaces becomes "" and is
        // rejected, since updateForbiddenNames always adds the empty string. Example: other
        // entries "A" and "B" give forbidden {"A","B",""}; typing " A " turns the label red and
        // disables Ok.
        final String name = _txtName.getText().trim();
        nameValid = !_forbiddenNames.contains(name);

        if (nameValid) {
          _lblName.setForeground(Color.BLACK);
        } else {
          _lblName.setForeground(Color.RED);
        }

        // Ok is enabled when the name is allowed, Interval (if chosen) has a duration above zero,
        // and Weekly (if chosen) has at least one day ticked. The null check covers calls made
        // before _btnOk exists, such as _duration.set firing this listener while the interval row
        // is still being built.
        if (_btnOk != null) {
          _btnOk.setEnabled(nameValid
              && (
                  !_radioInterval.isSelected()
                      || (_duration.get() > 0)
              )
              && (
                  !_radioWeekly.isSelected()
                      || (_monday.isSelected() || _tuesday.isSelected()
                      || _wednesday.isSelected() || _thursday.isSelected()
                      || _friday.isSelected() || _saturday.isSelected() || _sunday.isSelected())
              )
          );
        }
      }
    };

    // Handles the four continuous sub-types. Picking one also selects Continuous, makes the
    // duration editable only for Interval, and shows the matching card ("empty" for Daily and
    // Interval) before re-running validation.
    final ActionListener radioTypeAction = new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        _duration.setEditable(_radioInterval.isSelected());
        // This only changes the selection state; the Continuous button's own listener does not run
        // here. The sub-type radios are enabled only while Continuous is already active, so its
        // listener has already set the date buttons.
        _radioContinous.setSelected(true);
        final CardLayout cardLayout = (CardLayout) _cards.getLayout();
        if (e.getSource() == _radioDaily) {
          cardLayout.show(_cards, "empty");
        } else if (e.getSource() == _radioWeekly) {
          cardLayout.show(_cards, "weekly");
          GuiUtil.setChildsEnabled(_weeklyExecutionPanel, true);
        } else if (e.getSource() == _radioMonthly) {
          cardLayout.show(_cards, "monthly");
          GuiUtil.setChildsEnabled(_monthlyExecutionPanel, true);
        } else if (e.getSource() == _radioInterval) {
          cardLayout.show(_cards, "empty");
        }
        // Re-runs validation, because switching to Weekly or Interval adds a condition on Ok and
        // switching away removes it.
        docListener.changedUpdate(null);
      }
    };

    setTitle(_host.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_Title"));
    setContentPane(new BgrdPanel());
    getContentPane().setLayout(new BorderLayout());

    final JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);
    getContentPane().add(panel);

    final JTabbedPane tabbedPane = new JTabbedPane();
    // Points the help button at the anchor for the visible tab: index 1 (tasks) gets its own
    // anchor, and every other index uses the properties anchor. The null check matters because
    // tabs are added long before the help button is created at the end of initGui.
    tabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if (_helpButton != null) {
          switch (tabbedPane.getSelectedIndex()) {
            case 0:
            default:
              _helpButton.setAnchorName("admin_project_schedule_editEntryProp");
              break;

            case 1:
              _helpButton.setAnchorName("admin_project_schedule_editEntryTasks");
              break;
          }
        }
      }
    });
    tabbedPane.setOpaque(false);
    panel.add(tabbedPane, BorderLayout.CENTER);

    final GBCFactory gbc = new GBCFactory(new GridBagConstraints());
    final Insets insets = new Insets(3, 3, 3, 3);

    // Eigenschaftenpanel

    final JPanel propertiesPanel = new JPanel();
    propertiesPanel.setOpaque(false);
    final GridBagLayout propertiesLayout = new GridBagLayout();
    propertiesPanel.setLayout(propertiesLayout);
    tabbedPane.add(_host.getResourceBundle().getString("global_Props"), propertiesPanel);

    // From here on, _selectedDate is the value the date fields show and the value Ok saves for
    // every non-manual schedule type.
    _selectedDate = calendar.getTime();

    final String date = DATE_FORMAT.format(_selectedDate);
    final String time = TIME_FORMAT.format(_selectedDate);

    final JPanel entryPanel = new JPanel();
    entryPanel.setOpaque(false);
    final GridBagLayout entryLayout = new GridBagLayout();
    entryPanel.setLayout(entryLayout);

    int epRow = 0;
    // Id
    if (_entry.getName() != null && _entry.getName().length() > 0) {
      // The Id row appears only when the entry already has a non-empty name, so a nameless entry
      // starts with the name row at row 0.
      GridBagConstraints ec;
      ec = gbc.create(0, epRow, 1, 1, GridBagConstraints.NONE);
      ec.insets = insets;
      ec.anchor = GridBagConstraints.WEST;
      entryPanel.add(new JLabel(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule_ScheduleEntryId")), ec);
      ec = gbc.create(1, epRow, 1, 1, GridBagConstraints.HORIZONTAL);
      ec.insets = insets;
      ec.anchor = GridBagConstraints.WEST;

      // Concatenation with an empty string turns the id into label text.
      entryPanel.add(new JLabel(_entry.getId() + ""), ec);

      epRow++;
    }
    // Bezeichnung
    {
      GridBagConstraints ec;
      ec = gbc.create(0, epRow, 1, 1, GridBagConstraints.NONE);
      ec.insets = insets;
      ec.anchor = GridBagConstraints.WEST;
      _lblName = new JLabel(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_ScheduleName") + ' ');
      entryPanel.add(_lblName, ec);
      ec = gbc.create(1, epRow, 1, 1, GridBagConstraints.HORIZONTAL);
      ec.insets = insets;
      ec.weightx = 1;

      // The name field feeds docListener. It is disabled for system entries, but those entries
      // still go through the same validation and save path.
      _txtName = new FsTextField(20);
      _txtName.setText(_entry.getName());
      _txtName.getDocument().addDocumentListener(docListener);
      // Disabled for system entries; the schedule radios and calendar buttons below are locked in
      // the same way.
      _txtName.setEnabled(!_entry.isSystem());

      entryPanel.add(_txtName, ec);
      epRow++;
    }
    // E-Mail
    {
      GridBagConstraints ec;
      ec = gbc.create(0, epRow, 1, 1, GridBagConstraints.NONE);
      ec.insets = insets;
      ec.anchor = GridBagConstraints.WEST;
      final JLabel lblEmail = new JLabel(_host.getResourceBundle().getString("fs.admin_EMailNotification")
          + ' ');
      entryPanel.add(lblEmail, ec);
      ec = gbc.create(1, epRow, 1, 1, GridBagConstraints.HORIZONTAL);
      ec.insets = insets;
      ec.weightx = 1;

      _txtEmail = new FsTextField(20);
      _txtEmail.setText(_entry.getEmail());

      entryPanel.add(_txtEmail, ec);
      epRow++;
    }
    // FolderName
    {
      GridBagConstraints ec;
      ec = gbc.create(0, epRow, insets);
      ec.anchor = GridBagConstraints.WEST;
      entryPanel.add(new JLabel(_host.getResourceBundle().getString(
          "fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_Directory")
          + ' '), ec);
      ec = gbc.create(1, epRow, insets);
      ec.gridwidth = GridBagConstraints.REMAINDER;
      ec.anchor = GridBagConstraints.WEST;
      ec.fill = GridBagConstraints.HORIZONTAL;
      // Only ASCII letters, digits and underscore can be typed into the folder name; an entry with
      // no folder name shows an empty field.
      _txtFolderName = new RestrictedTextField(20, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789");
      _txtFolderName.setText(_entry.getFolderName() != null ? _entry.getFolderName() : "");
      entryPanel.add(_txtFolderName, ec);
    }

    // Hinzufügen des Paneels
    GridBagConstraints pc;
    // Fixed header row of the properties grid. The time panel goes into row 1 and the misc panel
    // into row 2 with all the vertical weight.
    pc = gbc.create(0, 0, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL);
    pc.insets = insets;
    pc.weightx = 1;
    pc.anchor = GridBagConstraints.NORTH;
    propertiesLayout.setConstraints(entryPanel, pc);
    propertiesPanel.add(entryPanel);

    final JPanel timePanel = new JPanel();
    timePanel.setOpaque(false);
    final GridBagLayout timeLayout = new GridBagLayout();
    // Groups Manual, Once and Continuous so exactly one is selected; the continuous sub-types use
    // their own group further down.
    final ButtonGroup buttonGroup = new ButtonGroup();
    timePanel.setLayout(timeLayout);

    int row = 0;

    GridBagConstraints tc;
    {
      tc = gbc.create(0, row++, 1, 1, GridBagConstraints.NONE);
      tc.insets = insets;
      tc.anchor = GridBagConstraints.WEST;
      tc.gridwidth = GridBagConstraints.REMAINDER;
      // manuell
      _radioManual = new JRadioButton(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule_Manual")
          + ' ');
      _radioManual.setOpaque(false);
      // Manual is chosen for a fixed schedule flagged manual, Once for a fixed schedule not
      // flagged manual, and Continuous for every other schedule class, so exactly one of the three
      // starts selected.
      _radioManual.setSelected(executionSchedule instanceof FixedExecutionSchedule
          && ((FixedExecutionSchedule) executionSchedule).isManual());
      // Manual disables all date and sub-type controls. Before forcing the interactive checkbox on
      // and locking it, it stores the current state in _tmpAllowInteractiveExecution so Once or
      // Continuous can restore it.
      _radioManual.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          _btnDateTime.setEnabled(false);
          _btnDateTime2.setEnabled(false);
          _radioDaily.setEnabled(false);
          _radioWeekly.setEnabled(false);
          GuiUtil.setChildsEnabled(_weeklyExecutionPanel, false);
          _radioMonthly.setEnabled(false);
          GuiUtil.setChildsEnabled(_monthlyExecutionPanel, false);
          _radioInterval.setEnabled(false);

          // Must run before setSelected(true) on the next line, or the saved value would always be
          // true.
          _tmpAllowInteractiveExecution = _checkboxInteractiveExecution.isSelected();

          _checkboxInteractiveExecution.setSelected(true);
          _checkboxInteractiveExecution.setEnabled(false);

          docListener.changedUpdate(null);
        }
      });
      _radioManual.setEnabled(!_entry.isSystem());
      buttonGroup.add(_radioManual);
      timePanel.add(_radioManual, tc);
    }
    {
      tc = gbc.create(0, row, 1, 1, GridBagConstraints.NONE);
      tc.insets = insets;
      tc.anchor = GridBagConstraints.WEST;
      // einmalig
      _radioOnce = new JRadioButton(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule_OneTime")
          + ' ');
      _radioOnce.setOpaque(false);
      _radioOnce.setSelected(executionSchedule instanceof FixedExecutionSchedule &&
          !((FixedExecutionSchedule) executionSchedule).isManual());
      // Once enables only the first calendar button and greys out the continuous block, then
      // restores the interactive checkbox state saved before any Manual switch.
      _radioOnce.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          _btnDateTime.setEnabled(true);
          _btnDateTime2.setEnabled(false);
          _radioDaily.setEnabled(false);
          _radioWeekly.setEnabled(false);
          GuiUtil.setChildsEnabled(_weeklyExecutionPanel, false);
          _radioMonthly.setEnabled(false);
          GuiUtil.setChildsEnabled(_monthlyExecutionPanel, false);
          _radioInterval.setEnabled(false);

          _checkboxInteractiveExecution.setSelected(_tmpAllowInteractiveExecution);
          _checkboxInteractiveExecution.setEnabled(true);

          docListener.changedUpdate(null);
        }
      });
      _radioOnce.setEnabled(!_entry.isSystem());
      buttonGroup.add(_radioOnce);
      timePanel.add(_radioOnce, tc);
    }
    // am
    {
      tc = gbc.create(1, row, 1, 1, GridBagConstraints.NONE);
      tc.insets = insets;
      tc.weightx = 1;
      tc.anchor = GridBagConstraints.EAST;
      final JLabel lbl = new JLabel(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_ExecutionOn")
          + ' ');
      timePanel.add(lbl, tc);
    }
    // Datum des jeweiligen Events
    {
      tc = gbc.create(2, row, 1, 1, GridBagConstraints.HORIZONTAL);
      tc.insets = insets;
      _txtDate = new FsTextField(10);
      _txtDate.setText(date);
      _txtDate.setEditable(false);
      timePanel.add(_txtDate, tc);
    }
    // um
    {
      tc = gbc.create(3, row, 1, 1, GridBagConstraints.NONE);
      tc.insets = insets;
      final JLabel lbl = new JLabel(' ' + _host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_AtTime") + ' ');
      timePanel.add(lbl, tc);
    }
    // Uhrzeit des jeweiligen Events
    {
      tc = gbc.create(4, row, 1, 1, GridBagConstraints.HORIZONTAL);
      tc.insets = insets;
      _txtTime = new FsTextField(5);
      _txtTime.setText(time);
      _txtTime.setEditable(false);
      timePanel.add(_txtTime, tc);
    }
    // am, um
    {
      tc = gbc.create(5, row++, GridBagConstraints.NONE);
      tc.insets = insets;
      _btnDateTime = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.dateIcon);
      _btnDateTime.addActionListener(dateButtonAction);
      // Enabled at start only for non-system entries whose schedule loaded as one-time; the radio
      // listeners take over afterwards.
      _btnDateTime.setEnabled(!_entry.isSystem() && _radioOnce.isSelected());
      timePanel.add(_btnDateTime, tc);
    }

    // wiederholend
    {
      tc = gbc.create(0, row, 1, 1, GridBagConstraints.NONE);
      tc.insets = insets;
      tc.anchor = GridBagConstraints.WEST;
      _radioContinous = new JRadioButton(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule_Continous")
          + ' ');
      _radioContinous.setOpaque(false);
      // Continuous enables the second calendar button and the four sub-types. If none was selected
      // yet (for example when coming from Manual on a fixed schedule), Daily is selected so Ok
      // always has a sub-type to save.
      _radioContinous.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          // Without this default, none of the sub-type radios would be selected, and Ok would save
          // no new schedule because every branch in its handler would be skipped.
          if (!(
              _radioDaily.isSelected()
                  || _radioWeekly.isSelected()
                  || _radioMonthly.isSelected()
                  || _radioInterval.isSelected())) {
            _radioDaily.setSelected(true);
          }

          _btnDateTime.setEnabled(false);
          _btnDateTime2.setEnabled(true);
          _radioDaily.setEnabled(true);
          _radioWeekly.setEnabled(true);
          // Each detail panel is enabled only when its own sub-type is the selected one, so day
          // boxes or monthly combos never look active under another choice.
          GuiUtil.setChildsEnabled(_weeklyExecutionPanel, _radioWeekly.isSelected());
          _radioMonthly.setEnabled(true);
          GuiUtil.setChildsEnabled(_monthlyExecutionPanel, _radioMonthly.isSelected());
          _radioInterval.setEnabled(true);

          _checkboxInteractiveExecution.setSelected(_tmpAllowInteractiveExecution);
          _checkboxInteractiveExecution.setEnabled(true);

          docListener.changedUpdate(null);
        }
      });
      // Any schedule that is not fixed loads as continuous; the sub-type radios below then decide
      // which rule.
      _radioContinous.setSelected(!(executionSchedule instanceof FixedExecutionSchedule));
      _radioContinous.setEnabled(!_entry.isSystem());
      buttonGroup.add(_radioContinous);
      timePanel.add(_radioContinous, tc);
    }
    // am (Leerstring, damit wirds gerade, die naechste Zeile muss 2 Spalten belegen)
    {
      // Empty filler label spanning the rest of row 0 so the next row's label can take two columns
      // and line up with the row above.
      tc = gbc.create(1, row++, 0, 1, GridBagConstraints.NONE);
      tc.insets = insets;
      tc.weightx = 1;
      tc.anchor = GridBagConstraints.WEST;
      final JLabel lbl = new JLabel("");
      timePanel.add(lbl, tc);
    }
    // erste Ausführung am / Datum
    {
      // This label spans two columns so the second date row lines up with the Once row's date
      // field in column 2.
      tc = gbc.create(0, row, 2, 1, GridBagConstraints.NONE);
      tc.insets = insets;
      tc.anchor = GridBagConstraints.EAST;
      final JLabel lbl = new JLabel(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_FirstExecutionOn")
          + ' ');
      timePanel.add(lbl, tc);
    }
    // Datum des jeweiligen Events
    {
      tc = gbc.create(2, row, 1, 1, GridBagConstraints.HORIZONTAL);
      tc.insets = insets;
      _txtDate2 = new FsTextField(10);
      _txtDate2.setText(date);
      _txtDate2.setEditable(false);
      timePanel.add(_txtDate2, tc);
    }
    // um
    {
      tc = gbc.create(3, row, 1, 1, GridBagConstraints.NONE);
      tc.insets = insets;
      final JLabel lbl = new JLabel(' ' + _host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_AtTime") + ' ');
      timePanel.add(lbl, tc);
    }
    // Uhrzeit des jeweiligen Events
    {
      tc = gbc.create(4, row, 1, 1, GridBagConstraints.HORIZONTAL);
      tc.insets = insets;
      _txtTime2 = new FsTextField(5);
      _txtTime2.setText(time);
      _txtTime2.setEditable(false);
      timePanel.add(_txtTime2, tc);
    }
    {
      tc = gbc.create(5, row++, GridBagConstraints.NONE);
      tc.insets = insets;
      _btnDateTime2 = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.dateIcon);
      _btnDateTime2.addActionListener(dateButtonAction);
      // Starts enabled only for non-system continuous entries, matching the rule used for
      // _btnDateTime.
      _btnDateTime2.setEnabled(!_entry.isSystem() && _radioContinous.isSelected());
      timePanel.add(_btnDateTime2, tc);
    }

    final JPanel intervalPanel = new JPanel();
    intervalPanel.setOpaque(false);
    final GridBagLayout intervalLayout = new GridBagLayout();
    intervalPanel.setLayout(intervalLayout);

    // A separate group for Daily, Weekly, Monthly and Interval, so choosing one of them does not
    // clear the Manual/Once/Continuous choice.
    final ButtonGroup intervalButtonGroup = new ButtonGroup();
    GridBagConstraints ic;
    {
      ic = gbc.create(0, 0, 1, 1, GridBagConstraints.NONE);
      ic.insets = insets;
      ic.weighty = 1;
      ic.anchor = GridBagConstraints.WEST;

      _radioDaily = new JRadioButton(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule_Daily")
          + ' ');
      _radioDaily.addActionListener(radioTypeAction);

      _radioDaily.setOpaque(false);
      // Daily is chosen only when the daily schedule covers exactly all week days; a daily
      // schedule with fewer days loads as Weekly below.
      _radioDaily.setSelected(executionSchedule instanceof DailyExecutionSchedule &&
          ((DailyExecutionSchedule) executionSchedule).getWeekDays().equals(ALL_WEEK_DAY_SET));
      _radioDaily.setEnabled(!_entry.isSystem() && _radioContinous.isSelected());
      intervalButtonGroup.add(_radioDaily);
      intervalPanel.add(_radioDaily, ic);
    }
    // Container für die Unteroptionen jedes Typs
    _cards = new JPanel(new CardLayout());
    _cards.setOpaque(false);
    _cards.setBorder(new TitledBorder(_host.getResourceBundle()
        .getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecutionRule")));
    {
      ic = gbc.create(1, 0, 1, 3, GridBagConstraints.BOTH);
      ic.insets = insets;
      ic.weightx = 1;
      ic.anchor = GridBagConstraints.WEST;
      intervalPanel.add(_cards, ic);

      final JPanel emptyPanel = new JPanel();
      emptyPanel.setOpaque(false);
      _cards.add(emptyPanel, "empty");
    }
    {
      ic = gbc.create(0, 1, 1, 1, GridBagConstraints.NONE);
      ic.insets = insets;
      ic.weighty = 1;
      ic.anchor = GridBagConstraints.WEST;
      _radioWeekly = new JRadioButton(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule_Weekly")
          + ' ');
      _radioWeekly.addActionListener(radioTypeAction);

      _radioWeekly.setOpaque(false);
      // A DailyExecutionSchedule with fewer than seven days counts as weekly. Example: {MONDAY,
      // FRIDAY} selects Weekly and ticks those two boxes; a full set selects Daily instead.
      final boolean isWeeklyExecutionSchedule = executionSchedule instanceof DailyExecutionSchedule
          && ((DailyExecutionSchedule) executionSchedule).getWeekDays().size() < 7;
      final Set<WeekDay> weekDaySet;
      if (isWeeklyExecutionSchedule) {
        weekDaySet = ((DailyExecutionSchedule) executionSchedule).getWeekDays();
      } else {
        weekDaySet = new HashSet<WeekDay>();
      }
      _radioWeekly.setSelected(isWeeklyExecutionSchedule);
      _radioWeekly.setEnabled(!_entry.isSystem() && _radioContinous.isSelected());
      intervalButtonGroup.add(_radioWeekly);
      intervalPanel.add(_radioWeekly, ic);

      _weeklyExecutionPanel = new JPanel();
      _weeklyExecutionPanel.setOpaque(false);
      final GridBagLayout weeklyExecutionLayout = new GridBagLayout();
      _weeklyExecutionPanel.setLayout(weeklyExecutionLayout);

      final ActionListener cbListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          docListener.changedUpdate(null);
        }
      };

      GridBagConstraints wec;
      wec = gbc.create(0, 0, 1, 1, GridBagConstraints.NONE);
      wec.insets = insets;
      wec.anchor = GridBagConstraints.WEST;
      _monday = new JCheckBox(WeekDay.MONDAY.toString());
      _monday.addActionListener(cbListener);
      _monday.setOpaque(false);
      // Boxes are ticked from the stored day set only for a weekly schedule. Otherwise Monday
      // alone is pre-ticked when the entry name is empty, so choosing Weekly on such an entry
      // passes the "at least one day" check at once.
      if (isWeeklyExecutionSchedule) {
        _monday.setSelected(weekDaySet.contains(WeekDay.MONDAY));
      } else if (_entry.getName().length() == 0) {
        _monday.setSelected(true);
      }
      _weeklyExecutionPanel.add(_monday, wec);

      wec = gbc.create(1, 0, 1, 1, GridBagConstraints.NONE);
      wec.insets = insets;
      wec.anchor = GridBagConstraints.WEST;
      _tuesday = new JCheckBox(WeekDay.TUESDAY.toString());
      _tuesday.addActionListener(cbListener);
      _tuesday.setOpaque(false);
      if (isWeeklyExecutionSchedule) {
        _tuesday.setSelected(weekDaySet.contains(WeekDay.TUESDAY));
      }
      _weeklyExecutionPanel.add(_tuesday, wec);

      wec = gbc.create(2, 0, 1, 1, GridBagConstraints.NONE);
      wec.insets = insets;
      wec.anchor = GridBagConstraints.WEST;
      _wednesday = new JCheckBox(WeekDay.WEDNESDAY.toString());
      _wednesday.addActionListener(cbListener);
      _wednesday.setOpaque(false);
      if (isWeeklyExecutionSchedule) {
        _wednesday.setSelected(weekDaySet.contains(WeekDay.WEDNESDAY));
      }
      _weeklyExecutionPanel.add(_wednesday, wec);

      wec = gbc.create(3, 0, 1, 1, GridBagConstraints.NONE);
      wec.insets = insets;
      wec.anchor = GridBagConstraints.WEST;
      _thursday = new JCheckBox(WeekDay.THURSDAY.toString());
      _thursday.addActionListener(cbListener);
      _thursday.setOpaque(false);
      if (isWeeklyExecutionSchedule) {
        _thursday.setSelected(weekDaySet.contains(WeekDay.THURSDAY));
      }
      _weeklyExecutionPanel.add(_thursday, wec);

      wec = gbc.create(0, 1, 1, 1, GridBagConstraints.NONE);
      wec.insets = insets;
      wec.anchor = GridBagConstraints.WEST;
      _friday = new JCheckBox(WeekDay.FRIDAY.toString());
      _friday.addActionListener(cbListener);
      _friday.setOpaque(false);
      if (isWeeklyExecutionSchedule) {
        _friday.setSelected(weekDaySet.contains(WeekDay.FRIDAY));
      }
      _weeklyExecutionPanel.add(_friday, wec);

      wec = gbc.create(1, 1, 1, 1, GridBagConstraints.NONE);
      wec.insets = insets;
      wec.anchor = GridBagConstraints.WEST;
      _saturday = new JCheckBox(WeekDay.SATURDAY.toString());
      _saturday.addActionListener(cbListener);
      _saturday.setOpaque(false);
      if (isWeeklyExecutionSchedule) {
        _saturday.setSelected(weekDaySet.contains(WeekDay.SATURDAY));
      }
      _weeklyExecutionPanel.add(_saturday, wec);

      wec = gbc.create(2, 1, 1, 1, GridBagConstraints.NONE);
      wec.insets = insets;
      wec.anchor = GridBagConstraints.WEST;
      _sunday = new JCheckBox(WeekDay.SUNDAY.toString());
      _sunday.addActionListener(cbListener);
      _sunday.setOpaque(false);
      if (isWeeklyExecutionSchedule) {
        _sunday.setSelected(weekDaySet.contains(WeekDay.SUNDAY));
      }
      _weeklyExecutionPanel.add(_sunday, wec);

      // The weekly card is shown at startup only for a weekly schedule; otherwise the card layout
      // keeps the first card added, "empty".
      _cards.add(_weeklyExecutionPanel, "weekly");
      if (_radioWeekly.isSelected()) {
        final CardLayout layout = (CardLayout) _cards.getLayout();
        layout.show(_cards, "weekly");
      }
    }
    {
      ic = gbc.create(0, 2, 1, 1, GridBagConstraints.NONE);
      ic.insets = insets;
      ic.weighty = 1;
      ic.anchor = GridBagConstraints.WEST;

      _radioMonthly = new JRadioButton(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule_Monthly")
          + ' ');
      _radioMonthly.addActionListener(radioTypeAction);

      _radioMonthly.setOpaque(false);
      _radioMonthly.setSelected(executionSchedule instanceof MonthlyExecutionSchedule);
      _radioMonthly.setEnabled(!_entry.isSystem() && _radioContinous.isSelected());
      intervalButtonGroup.add(_radioMonthly);
      intervalPanel.add(_radioMonthly, ic);

      _monthlyExecutionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      _monthlyExecutionPanel.setOpaque(false);
      _monthlyExecutionPanel.add(new JLabel(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_At")
          + ' '));
      // Labels and enum values are added in the same order, first to last, so combo index and
      // _weeksOfMonth index refer to the same week. Example: index 4 is the label for LAST and
      // maps to WeekOfMonth.LAST.
      final Vector<String> vector = new Vector<String>();
      _weeksOfMonth = new ArrayList<MonthlyExecutionSchedule.WeekOfMonth>();
      vector.add(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_First"));
      _weeksOfMonth.add(MonthlyExecutionSchedule.WeekOfMonth.FIRST);
      vector.add(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_Second"));
      _weeksOfMonth.add(MonthlyExecutionSchedule.WeekOfMonth.SECOND);
      vector.add(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_Third"));
      _weeksOfMonth.add(MonthlyExecutionSchedule.WeekOfMonth.THIRD);
      vector.add(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_Fourth"));
      _weeksOfMonth.add(MonthlyExecutionSchedule.WeekOfMonth.FOURTH);
      vector.add(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_Last"));
      _weeksOfMonth.add(MonthlyExecutionSchedule.WeekOfMonth.LAST);

      // The week-of-month combo shows localized labels and holds no enum values; Ok maps the
      // selected index back through _weeksOfMonth.
      _comboboxWeekOfMonth = new JComboBox(new DefaultComboBoxModel(vector));
      _monthlyExecutionPanel.add(_comboboxWeekOfMonth);

      _comboboxWeekDay = new JComboBox(new DefaultComboBoxModel(WeekDay.getSortedWeekDays()));
      _monthlyExecutionPanel.add(_comboboxWeekDay);

      // The stored schedule is read back only when Monthly is selected, which at startup happens
      // only for a MonthlyExecutionSchedule, so these casts match the schedule type.
      if (_radioMonthly.isSelected()) {
        _comboboxWeekOfMonth
            .setSelectedIndex(_weeksOfMonth.indexOf(((MonthlyExecutionSchedule) executionSchedule)
                .getWeekOfMonth()));
        _comboboxWeekDay.setSelectedItem(((MonthlyExecutionSchedule) executionSchedule).getWeekDay());
      }

      _cards.add(_monthlyExecutionPanel, "monthly");
      if (_radioMonthly.isSelected()) {
        final CardLayout layout = (CardLayout) _cards.getLayout();
        layout.show(_cards, "monthly");
      }
    }
    {
      ic = gbc.create(0, 3, 1, 1, GridBagConstraints.NONE);
      ic.insets = insets;
      ic.weighty = 1;
      ic.anchor = GridBagConstraints.WEST;

      _radioInterval = new JRadioButton(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule_Interval")
          + ' ');
      _radioInterval.addActionListener(radioTypeAction);

      _radioInterval.setOpaque(false);
      _radioInterval.setEnabled(!_entry.isSystem() && _radioContinous.isSelected());
      intervalButtonGroup.add(_radioInterval);
      intervalPanel.add(_radioInterval, ic);

      ic = gbc.create(1, 3, 1, 1, GridBagConstraints.HORIZONTAL);
      ic.insets = insets;
      ic.weightx = 1;
      ic.anchor = GridBagConstraints.WEST;

      // The duration panel serves only Interval. Its fields are editable only while Interval is
      // selected, and a positive total is needed for Ok.
      _duration = new DurationFieldPanel(_host);
      // The listener is added before set is called below, so setting the initial value already
      // runs the validity check; the _btnOk null check covers that early call.
      _duration.addDocumentListener(docListener);

      // An interval schedule loads its stored interval and selects Interval. Every other schedule
      // shows a default of 3,600,000 ms (one hour), locked until the user picks Interval.
      if (executionSchedule instanceof IntervalExecutionSchedule) {
        final IntervalExecutionSchedule entry = (IntervalExecutionSchedule) executionSchedule;

        _duration.set(entry.getInterval());
        _radioInterval.setSelected(true);
      } else {
        // 1000 * 60 * 60 = 3,600,000 ms, which set splits into 0 weeks, 0 days, 1 hour, 0 minutes.
        _duration.set(1000 * 60 * 60);
        _duration.setEditable(false);
      }

      intervalPanel.add(_duration, ic);
    }
    {
      tc = gbc.create(0, row, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL);
      tc.insets = insets;
      // Replaces the shared insets assigned just above, indenting the sub-type block 50 pixels on
      // the left and 20 on the right under the Continuous radio.
      tc.insets = new Insets(0, 50, 0, 20);
      timePanel.add(intervalPanel, tc);
    }

    // Hinzufügen des Paneels
    pc = gbc.create(0, 1, 1, 1, GridBagConstraints.HORIZONTAL);
    pc.insets = insets;
    pc.weightx = 1;
    pc.anchor = GridBagConstraints.NORTH;
    propertiesLayout.setConstraints(timePanel, pc);
    propertiesPanel.add(timePanel);

    final JPanel miscPanel = new JPanel();
    miscPanel.setOpaque(false);
    final GridBagLayout miscLayout = new GridBagLayout();
    miscPanel.setLayout(miscLayout);

    GridBagConstraints mc;

    // Panel für interaktive Ausführung
    {
      mc = gbc.create(0, 0, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL);

      final JPanel interactiveExecutionPanel = new JPanel(new BorderLayout());
      interactiveExecutionPanel.setOpaque(false);
      interactiveExecutionPanel.setBorder(new TitledBorder(_host
          .getResourceBundle()
          .getString("fs.admin.gui.schedule.EditScheduleEntryDialog_InteractiveExecution")));
      miscPanel.add(interactiveExecutionPanel, mc);

      _checkboxInteractiveExecution = new JCheckBox(_host.getResourceBundle().getString(
          "fs.admin.gui.schedule.EditScheduleEntryDialog_InteractiveExecutionAllowed"));
      _checkboxInteractiveExecution.setOpaque(false);
      // Ticked when the entry is a system entry, already allows interactive execution, or uses a
      // manual fixed schedule. Manual always implies interactive execution in this dialog.
      _checkboxInteractiveExecution.setSelected(_entry.isSystem() || _entry.getAllowInteractiveExecution()
          || executionSchedule instanceof FixedExecutionSchedule
          && ((FixedExecutionSchedule) executionSchedule).isManual());
      // Locked only for a manual fixed schedule, the same rule the Manual radio applies when it is
      // clicked.
      _checkboxInteractiveExecution.setEnabled(!(executionSchedule instanceof FixedExecutionSchedule)
          || !((FixedExecutionSchedule) executionSchedule).isManual());
      // Each direct click is remembered, so a later Manual then Once or Continuous switch restores
      // this value rather than the value at construction.
      _checkboxInteractiveExecution.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          _tmpAllowInteractiveExecution = _checkboxInteractiveExecution.isSelected();
        }
      });
      interactiveExecutionPanel.add(_checkboxInteractiveExecution, BorderLayout.NORTH);

      final JTabbedPane intExecPane = new JTabbedPane();
      intExecPane.setOpaque(false);

      final Dimension dimension = new Dimension(1, 100);

      // Anwenderpanel
      {
        // The user table sits behind a TableSorter, so view rows can differ from _userList order;
        // user lookups go through the table with column -1 so the sorter maps the row.
        final AbstractTableModel userTableModel = new UserTableModel();
        final TableSorter userTableSorter = new TableSorter(userTableModel);
        userTableSorter.setColumnComparator(String.class, new Comparator() {
          public int compare(final Object o1, final Object o2) {
            return (o1.toString().compareToIgnoreCase(o2.toString()));
          }
        });
        // Starts sorted by column 2, the login name, ascending; all String columns compare
        // case-insensitively through the comparator set above.
        userTableSorter.setSortingStatus(2, TableSorter.ASCENDING);
        final JTable userTable = new JTable(userTableSorter);
        userTableSorter.setTableHeader(userTable.getTableHeader());

        final JScrollPane userScrollPane = new JScrollPane(userTable);
        userScrollPane.setOpaque(false);
        userScrollPane.setPreferredSize(dimension);
        final JPanel userPanel = new JPanel(new BorderLayout());
        userPanel.setOpaque(false);
        userPanel.add(userScrollPane, BorderLayout.CENTER);

        final JPanel userBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        userBtnPanel.setOpaque(false);
        final JButton btnAddUser = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
        btnAddUser.setToolTipText(_host.getResourceBundle().getString("global_add"));
        // Candidates are the project's users or, for an entry without project, every user in the
        // user storage. Each picked user is added to the entry, and to _userList only if not
        // already there, so repeated picks create no duplicate rows.
        btnAddUser.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            final Project project = _entry.getProject();
            final List<User> userList;
            if (project != null) {
              userList = project.getUsers();
            } else {
              userList = _adminService.getUserStorage().getUsers();
            }
            final ChooseUserDialog cud = new ChooseUserDialog(_dialog, userList, _userList, true);
            cud.showDialog();
            final User[] selectedUsers = cud.getSelectedUsers();
            // An empty selection leaves the table untouched; otherwise one full refresh redraws
            // all rows.
            if (selectedUsers.length > 0) {
              for (final User user : selectedUsers) {
                _entry.addUser(user);
                if (!_userList.contains(user)) {
                  _userList.add(user);
                }
              }
              userTableModel.fireTableDataChanged();
            }
          }
        });
        userBtnPanel.add(btnAddUser);
        final JButton btnRemoveUser = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.TRASH);
        btnRemoveUser.setToolTipText(_host.getResourceBundle().getString("global_delete"));
        btnRemoveUser.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            final int[] selectedRows = userTable.getSelectedRows();
            // Selected rows are handled from the last to the first, so earlier indices in
            // selectedRows still point at the rows they named when removal starts.
            for (int i = selectedRows.length - 1; i >= 0; i--) {
              final int row = selectedRows[i];
              // column -1 delivers the user object itself
              final User user = (User) userTable.getValueAt(row, -1);
              _entry.removeUser(user);
              _userList.remove(user);
              userTableModel.fireTableRowsDeleted(row, row);
            }
          }
        });
        userBtnPanel.add(btnRemoveUser);
        userPanel.add(userBtnPanel, BorderLayout.NORTH);

        intExecPane.addTab(_host.getResourceBundle().getString("global_Users"), userPanel);
      }

      // Gruppenpanel
      final Project project = _entry.getProject();
      if (project != null) {
        // The group tab is built only for entries with a project, because candidate groups come
        // from project.getGroups().
        final AbstractTableModel groupTableModel = new GroupTableModel();
        final TableSorter groupTableSorter = new TableSorter(groupTableModel);
        groupTableSorter.setColumnComparator(String.class, new Comparator() {
          public int compare(final Object o1, final Object o2) {
            return (o1.toString().compareToIgnoreCase(o2.toString()));
          }
        });
        // Groups sort by name, their only column, ascending and case-insensitively.
        groupTableSorter.setSortingStatus(0, TableSorter.ASCENDING);
        final JTable groupTable = new JTable(groupTableSorter);
        groupTableSorter.setTableHeader(groupTable.getTableHeader());

        final JScrollPane groupScrollPane = new JScrollPane(groupTable);
        groupScrollPane.setOpaque(false);
        groupScrollPane.setPreferredSize(dimension);
        final JPanel groupPanel = new JPanel(new BorderLayout());
        groupPanel.setOpaque(false);
        groupPanel.add(groupScrollPane, BorderLayout.CENTER);

        final JPanel groupBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        groupBtnPanel.setOpaque(false);
        final JButton btnAddGroup = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
        btnAddGroup.setToolTipText(_host.getResourceBundle().getString("global_add"));
        btnAddGroup.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            // Like the user add handler: picked groups go into the entry, and into _groupList only
            // if missing, so the table shows each group once.
            final List<Group> groupList = project.getGroups();
            final ChooseGroupDialog cud = new ChooseGroupDialog(_dialog, groupList, _groupList, true);
            cud.setSearchEnabled(true);
            cud.showDialog();
            final List<Group> selectedGroups = cud.getSelectedGroups();
            if (!selectedGroups.isEmpty()) {
              for (final Group group : selectedGroups) {
                _entry.addGroup(group);
                if (!_groupList.contains(group)) {
                  _groupList.add(group);
                }
              }
              groupTableModel.fireTableDataChanged();
            }
          }
        });
        groupBtnPanel.add(btnAddGroup);
        final JButton btnRemoveGroup = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.TRASH);
        btnRemoveGroup.setToolTipText(_host.getResourceBundle().getString("global_delete"));
        btnRemoveGroup.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            final int[] selectedRows = groupTable.getSelectedRows();
            for (int i = selectedRows.length - 1; i >= 0; i--) {
              final int row = selectedRows[i];
              // column -1 delivers the group object itself
              final Group group = (Group) groupTable.getValueAt(row, -1);
              _entry.removeGroup(group);
              _groupList.remove(group);
              groupTableModel.fireTableRowsDeleted(row, row);
            }
          }
        });
        groupBtnPanel.add(btnRemoveGroup);
        groupPanel.add(groupBtnPanel, BorderLayout.NORTH);

        intExecPane.addTab(_host.getResourceBundle().getString("global_Groups"), groupPanel);
      }

      interactiveExecutionPanel.add(intExecPane, BorderLayout.CENTER);
    }

    // The parallel-execution label spans columns 0 and 1; the combo next to it takes the rest of
    // the row.
    mc = gbc.create(0, 1, 2, 1, GridBagConstraints.NONE);
    mc.insets = insets;
    mc.anchor = GridBagConstraints.WEST;
    final JLabel lblParallel = new JLabel(_host.getResourceBundle().getString(
        "fs.admin.gui.schedule.EditScheduleEntryDialog_ParallelExecution")
        + ' ');
    miscPanel.add(lblParallel, mc);
    mc = gbc.create(2, 1, 0, 1, GridBagConstraints.HORIZONTAL);
    mc.insets = insets;
    mc.weightx = 1;

    final String lblNotAllowed = _host.getResourceBundle().getString(
        "fs.admin.gui.schedule.EditScheduleEntryDialog_NotAllowed");
    final String lblDisallowedWait = _host.getResourceBundle().getString(
        "fs.admin.gui.schedule.EditScheduleEntryDialog_NotAllowedWait");
    final String lblAllowed = _host.getResourceBundle().getString(
        "fs.admin.gui.schedule.EditScheduleEntryDialog_AllowedDirectly");
    // The combo holds the localized texts themselves, and Ok maps the selected text back to a mode
    // by string comparison. Index 0, lblNotAllowed, means DISALLOWED.
    _comboBoxParallel = new JComboBox(new String[]{
        lblNotAllowed,
        lblDisallowedWait,
        lblAllowed
    });
    // Any mode other than the three listed falls back to index 0, which Ok saves as DISALLOWED.
    final ScheduleEntry.ParallelExecutionMode mode = _entry.getParallelExecutionMode();
    if (mode == ScheduleEntry.ParallelExecutionMode.DISALLOWED) {
      _comboBoxParallel.setSelectedItem(lblNotAllowed);
    } else if (mode == ScheduleEntry.ParallelExecutionMode.ALLOWED) {
      _comboBoxParallel.setSelectedItem(lblAllowed);
    } else if (mode == ScheduleEntry.ParallelExecutionMode.DISALLOWED_WAIT) {
      _comboBoxParallel.setSelectedItem(lblDisallowedWait);
    } else {
      _comboBoxParallel.setSelectedIndex(0);
    }
    miscPanel.add(_comboBoxParallel, mc);

    // Hinzufügen des Paneels
    pc = gbc.create(0, 2, 1, 1, GridBagConstraints.HORIZONTAL);
    pc.insets = insets;
    pc.weightx = 1;
    pc.weighty = 1;
    pc.anchor = GridBagConstraints.NORTH;
    propertiesLayout.setConstraints(miscPanel, pc);
    propertiesPanel.add(miscPanel);

    // Panel für Aktionen

    final JPanel actionsPanel = new JPanel(new BorderLayout());
    actionsPanel.setOpaque(false);

    // Panel zum Verschieben der Zeilen
    {
      final JPanel btnLineMove = new JPanel(new FlowLayout(FlowLayout.LEFT));
      btnLineMove.setOpaque(false);
      _btnMoveUp = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.UP);
      _btnMoveUp.setEnabled(false);
      _btnMoveUp.setOpaque(false);
      // Does nothing when no row or the first row is selected; otherwise swaps the task with the
      // one above.
      _btnMoveUp.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          final int selectedIndex = _taskTable.getSelectedRow();
          if (selectedIndex <= 0) {
            return;
          }
          swapTaskPosition(selectedIndex, selectedIndex - 1);
        }
      });
      btnLineMove.add(_btnMoveUp);
      _btnMoveDown = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.DOWN);
      _btnMoveDown.setEnabled(false);
      _btnMoveDown.setOpaque(false);
      // Ignores no selection (-1) and the last row; otherwise swaps the task with the one below.
      _btnMoveDown.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          final int selectedIndex = _taskTable.getSelectedRow();
          if (selectedIndex == -1 || (selectedIndex == _taskTable.getRowCount() - 1)) {
            return;
          }
          swapTaskPosition(selectedIndex, selectedIndex + 1);
        }
      });
      btnLineMove.add(_btnMoveDown);
      actionsPanel.add(btnLineMove, BorderLayout.NORTH);
    }

    // Tabelle
    {
      // The table is built over _tasks, so the model and the handlers here share one list; every
      // change to it is followed by a fire call so the view redraws.
      _taskTable = new ScheduleTaskTable(_tasks) {
        public void processMouseEvent(final MouseEvent me) {
          super.processMouseEvent(me);
          // A double click acts like the Edit button, so it goes through the same task-dialog and
          // template handling.
          if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) {
            _btnEdit.doClick();
          }
        }

        // After the base edit, a change in column 0 or 2 refreshes the whole row, so cells of that
        // row derived from these columns are redrawn too.
        public void setValueAt(final Object aValue, final int row, final int column) {
          super.setValueAt(aValue, row, column);
          if (column == 0 || column == 2) {
            _taskTableModel.fireTableRowsUpdated(row, row);
          }
        }
      };

      _taskTableModel = (ScheduleTaskTable.ScheduleTaskTableModel) _taskTable.getModel();
      // Keeps button states in line with the selection. Edit needs exactly one row, Delete at
      // least one row, and Move up/down a single row that is not at the respective end.
      _taskTable.getSelectionModel().addListSelectionListener(
          new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
              final int selectedRow = _taskTable.getSelectedRow();
              final int selectedRowCount = _taskTable.getSelectedRowCount();
              _btnEdit.setEnabled(selectedRowCount == 1);
              _btnDelete.setEnabled(selectedRow != -1);
              // Example with 3 rows: selecting row 2 enables Move up and disables Move down;
              // selecting rows 0 and 1 together disables both.
              _btnMoveUp.setEnabled(
                  selectedRow > 0
                      && selectedRow <= _taskTable.getRowCount() - 1
                      && _taskTable.getSelectedRowCount() == 1);
              _btnMoveDown.setEnabled(
                  selectedRow >= 0
                      && selectedRow < _taskTable.getRowCount() - 1
                      && _taskTable.getSelectedRowCount() == 1);
            }
          });

      final JScrollPane scrollPane = new JScrollPane(_taskTable);
      scrollPane.setOpaque(false);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

      scrollPane.setPreferredSize(new Dimension(100, 200));
      actionsPanel.add(scrollPane, BorderLayout.CENTER);
    }

    // Panel mit Knöpfen
    {
      final JPanel actionsBtnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
      actionsBtnLine.setOpaque(false);
      actionsPanel.add(actionsBtnLine, BorderLayout.SOUTH);
      // Hinzufügen
      {
        final JButton btnAdd = new FsButton(_host.getResourceBundle().getString("global_add"));
        btnAdd.setOpaque(false);
        btnAdd.setEnabled(true);
        btnAdd.addActionListener(
            new ActionListener() {
              // Offers every factory allowed for this entry, sorted by display name. A chosen
              // factory goes to createAndAddTask; a cancelled choice (null) adds nothing.
              public void actionPerformed(final ActionEvent e) {
                List<ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask>> factories =
                    getFactories(_entry);
                Collections.sort(factories, new Comparator<ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask>>() {
                  @Override
                  public int compare(ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask> a
                      , ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask> b) {
                    return a.getDisplayName().compareTo(b.getDisplayName());
                  }
                });
                final FactorySelectionDialog dialog = new FactorySelectionDialog(_dialog, _specialistsBroker);
                final ScheduleTaskFactory<?, ?> taskFactory = dialog.getResult(factories);
                if (taskFactory != null) {
                  createAndAddTask(taskFactory);
                }
              }
            });
        actionsBtnLine.add(btnAdd);
      }
      {
        _btnEdit = new FsButton(_host.getResourceBundle().getString("global_edit"));
        _btnEdit.setOpaque(false);
        _btnEdit.setEnabled(false);
        // Opens the task's editor found through getScheduleTaskDialog. A task with no matching
        // dialog factory cannot be edited here; the handler then only runs the template checks.
        _btnEdit.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            final int selectedRow = _taskTable.getSelectedRow();
            // Depends on the button being enabled only for a single selection, and on the table
            // row index matching the position in _tasks.
            final ScheduleTask task = _tasks.get(selectedRow);

            final ScheduleTaskDialog taskDialog = getScheduleTaskDialog(task);
            // For a task that is still linked to a template, enable stays false and the editor is
            // shown read-only. Only when the template can no longer be found, and the user answers
            // YES, is the editor left editable.
            if (task.hasTemplate()) {
              boolean enable = false;
              final ScheduleTaskTemplate template = task.getTemplate();
              if (template == null) {
                // the linked template is gone: ask whether the link may be removed
                final int result =
                    CMSDialog
                        .showYesNoDialog(_host
                                .getResourceBundle()
                                .getString(
                                    "fs-resource.fs.admin.gui.schedule.ScheduleTaskTable_RemoveScheduleTaskTemplateTitle"),
                            _host
                                .getResourceBundle()
                                .getString(
                                    "fs-resource.fs.admin.gui.schedule.ScheduleTaskTable_RemoveScheduleTaskTemplateMsg"));
                enable = result == CMSDialog.YES;
              }
              // a task linked to a template is shown read-only
              if (!enable && taskDialog != null) {
                GuiUtil.setEnabled(((RootPaneContainer) taskDialog).getContentPane(), false);
              }
            }
            // Confirming the editor drops any template link, so an edited task is no longer tied
            // to its template; the row is then redrawn.
            if (taskDialog != null && taskDialog.getResult()) {
              if (task.hasTemplate()) {
                task.setTemplate(null);
              }
              _taskTableModel.fireTableRowsUpdated(selectedRow, selectedRow);
            }
          }
        });
        actionsBtnLine.add(_btnEdit);
      }
      {
        _btnDelete = new FsButton(_host.getResourceBundle().getString("global_delete"));
        _btnDelete.setOpaque(false);
        _btnDelete.setEnabled(false);
        // Asks for confirmation and removes one task by object or several tasks by index, then
        // refreshes the whole table.
        _btnDelete.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            final int selectedRowCount = _taskTable.getSelectedRowCount();
            // A single selection gets a message naming the task; several rows get a generic
            // multi-delete question.
            if (selectedRowCount == 1) {
              final int selectedRow = _taskTable.getSelectedRow();
              final ScheduleTask task = _tasks.get(selectedRow);
              final int res = CMSDialog.showYesNoDialog(_entryDialog,
                  _host.getResourceBundle().getString(
                      "fs.admin.gui.schedule.EditScheduleEntryDialog_DeleteTaskTitle"),
                  _host.getResourceBundle().getString(
                      "fs.admin.gui.schedule.EditScheduleEntryDialog_DeleteTaskMsg",
                      task.getName()));
              if (res == CMSDialog.YES) {
                _tasks.remove(task);
                _taskTableModel.fireTableDataChanged();
              }
            } else {
              final int res = CMSDialog.showYesNoDialog(
                  _entryDialog,
                  _host.getResourceBundle()
                      .getString(
                          "fs.admin.gui.schedule.EditScheduleEntryDialog_DeleteMultipleTaskTitle"),
                  _host.getResourceBundle()
                      .getString(
                          "fs.admin.gui.schedule.EditScheduleEntryDialog_DeleteMultipleTaskMsg"));
              if (res == CMSDialog.YES) {
                final int[] selectedRows = _taskTable.getSelectedRows();
                // Indices are removed from highest to lowest so each removal leaves the lower
                // indices valid. Example: rows [1, 3] remove index 3 first, then 1.
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                  _tasks.remove(selectedRows[i]);
                }
                _taskTableModel.fireTableDataChanged();
              }
            }
          }
        });
        actionsBtnLine.add(_btnDelete);
      }
      {
        final JButton btnCopy = new FsButton(_host
            .getResourceBundle()
            .getString("fs.admin.gui.schedule.EditScheduleEntryDialog_CopyBtn"));
        btnCopy.setOpaque(false);
        // Copies tasks from another entry in the same scope: project entries when the entry has a
        // project, else the list given by getScheduleEntries(false). Each chosen task is copied
        // with copyTask and appended.
        btnCopy.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent e) {
            final Project project = _entry.getProject();
            final List<ScheduleEntry> projectEntries;
            if (project != null) {
              projectEntries = _adminService.getScheduleStorage().getScheduleEntries(project);
            } else {
              projectEntries = _adminService.getScheduleStorage().getScheduleEntries(false);
            }
            final SelectScheduleEntryDialog entryDialog = new SelectScheduleEntryDialog(_host, _dialog, projectEntries,
                _host.getResourceBundle().getString(
                    "fs.admin.gui.schedule.EditScheduleEntryDialog_CopyFromScheduleEntryTitle"),
                _host.getResourceBundle().getString(
                    "fs.admin.gui.schedule.EditScheduleEntryDialog_ScheduleEntries"));
            final List<ScheduleEntry> selectedEntries = entryDialog.getResult();
            // Goes on only when exactly one source entry was picked; none or several selections
            // end the action silently.
            if (selectedEntries.size() == 1) {
              final ScheduleEntry entry = selectedEntries.get(0);
              final SelectScheduleTaskDialog taskDialog = new SelectScheduleTaskDialog(_dialog,
                  entry.getTasks(),
                  _host.getResourceBundle().getString(
                      "fs.admin.gui.schedule.EditScheduleEntryDialog_CopyScheduleTasksTitle"),
                  _host.getResourceBundle().getString(
                      "fs.admin.gui.schedule.EditScheduleEntryDialog_ScheduleTasks"),
                  true);
              final List<ScheduleTask> selectedTasks = taskDialog.getResult();
              if (!selectedTasks.isEmpty()) {
                for (final ScheduleTask task : selectedTasks) {
                  // The copy comes from this entry's copyTask and is appended to the entry's task
                  // list; the table is refreshed once after the loop.
                  final ScheduleTask copiedTask = _entry.copyTask(task);
                  _entry.getTasks().add(copiedTask);
                }
                _taskTableModel.fireTableDataChanged();
              }
            }
          }
        });
        actionsBtnLine.add(btnCopy);
      }
      {
        final JButton btnNewTemplate = new FsButton(_host
            .getResourceBundle()
            .getString("fs.admin.gui.schedule.EditScheduleEntryDialog_AddByTemplate"));
        btnNewTemplate.setOpaque(false);
        // Adds tasks from templates: the templates of the host's project, plus the public
        // server-wide templates when a project is set. Every selected template's task is copied
        // into this entry.
        btnNewTemplate.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent e) {
            // The project comes from the host here, while the copy and user handlers use the
            // entry's project.
            final Project project = _host != null ? _host.getProject() : null;
            final List<ScheduleTaskTemplate> taskTemplates =
                _adminService.getScheduleStorage().getScheduleTaskTemplates(project);
            // Server-wide templates (project null) are offered inside a project only if they are
            // public.
            if (project != null) {
              for (ScheduleTaskTemplate serverTemplate : _adminService.getScheduleStorage().getScheduleTaskTemplates(null)) {
                if (serverTemplate.isPublic()) {
                  taskTemplates.add(serverTemplate);
                }
              }
            }

            final SelectScheduleTaskTemplateDialog dialog =
                new SelectScheduleTaskTemplateDialog(_dialog, taskTemplates, project,
                    _host
                        .getResourceBundle()
                        .getString(
                            "fs.admin.gui.schedule.EditScheduleEntryDialog_InsertScheduleTaskTemplatesTitle"),
                    _host.getResourceBundle().getString(
                        "fs.admin.gui.schedule.EditScheduleEntryDialog_ScheduleTaskTemplates"),
                    true);
            int result = dialog.getResult();
            // Only COPY and REFERENCE results add tasks; with REFERENCE each copy is also linked
            // to its template, which the Edit handler later treats as read-only.
            if (result == SelectScheduleTaskTemplateDialog.COPY || result == SelectScheduleTaskTemplateDialog.REFERENCE) {
              final List<ScheduleTaskTemplate> selectedTemplates = dialog.getSelectedTemplates();
              if (!selectedTemplates.isEmpty()) {
                for (final ScheduleTaskTemplate template : selectedTemplates) {
                  final ScheduleTask task = template.getTask();
                  final ScheduleTask newTask = _entry.copyTask(task);
                  // result 0: the copy stays linked to its template
                  if (result == SelectScheduleTaskTemplateDialog.REFERENCE) {
                    newTask.setTemplate(template);
                  }
                  _entry.getTasks().add(newTask);
                }
                _taskTableModel.fireTableDataChanged();
              }
            }
          }
        });
        actionsBtnLine.add(btnNewTemplate);
      }
    }
    tabbedPane.add(_host.getResourceBundle().getString(
        "fs.admin.gui.schedule.EditScheduleEntryDialog_Actions"), actionsPanel);

    // die Knoepfe "Ok", "Abbrechen"
    final JPanel btnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
    btnLine.setOpaque(false);
    _btnOk = new FsButton(_host.getResourceBundle().getString("global_OK"));
    _btnOk.setOpaque(false);
    _btnOk.setEnabled(true);
    // Validates task order, then writes every form value into the entry and replaces its execution
    // schedule with one of the selected type. It finishes by setting _ok and hiding the dialog.
    _btnOk.addActionListener(
        new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            boolean abort = false;
            boolean containsGeneration = false;
            // Scans in list order. If a DeployTask appears before the first GenerateTask, one
            // Yes/No question is asked and the scan stops. Example: [Deploy, Generate] asks;
            // [Generate, Deploy] does not. Answering No aborts the save and the dialog stays open.
            for (final ScheduleTask task : _entry.getTasks()) {
              if (!containsGeneration && task instanceof GenerateTask) {
                containsGeneration = true;
                continue;
              }
              if (task instanceof DeployTask && !containsGeneration) {
                final int result = CMSDialog.showQuestionDialog(
                    _host.getMasterFrame(),
                    _host.getResourceBundle().getString("global_Hint"),
                    _host.getResourceBundle().getString(
                        "fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_NoGenerateTask"),
                    _host.getResourceBundle().getString("global_Yes"),
                    _host.getResourceBundle().getString("global_No"));
                abort = result == CMSDialog.NO;
                break;
              }
            }
            // The name is saved trimmed, matching how docListener validated it; email and folder
            // name are saved as typed.
            if (!abort) {
              _entry.setName(_txtName.getText().trim());
              _entry.setEmail(_txtEmail.getText());
              _entry.setFolderName(_txtFolderName.getText());
              _entry.setAllowInteractiveExecution(_checkboxInteractiveExecution.isSelected());
              // Starts as DISALLOWED and changes only when the combo text equals the ALLOWED or
              // DISALLOWED_WAIT label.
              ScheduleEntry.ParallelExecutionMode mode = ScheduleEntry.ParallelExecutionMode.DISALLOWED;
              final String selectedMode = (String) _comboBoxParallel.getSelectedItem();
              if (selectedMode.equals(lblAllowed)) {
                mode = ScheduleEntry.ParallelExecutionMode.ALLOWED;
              } else if (selectedMode.equals(lblDisallowedWait)) {
                mode = ScheduleEntry.ParallelExecutionMode.DISALLOWED_WAIT;
              }
              _entry.setParallelExecutionMode(mode);
              // createExecutionSchedule is called with the class of the chosen type, and the
              // returned schedule is filled in. Manual gets no next execution time; every other
              // type gets _selectedDate.
              if (_radioManual.isSelected()) {
                FixedExecutionSchedule executionSchedule = _entry.createExecutionSchedule(FixedExecutionSchedule.class);
                executionSchedule.setNextExecutionTime(null);
                executionSchedule.setManual(true);
              } else if (_radioOnce.isSelected()) {
                FixedExecutionSchedule executionSchedule = _entry.createExecutionSchedule(FixedExecutionSchedule.class);
                executionSchedule.setNextExecutionTime(_selectedDate);
                executionSchedule.setManual(false);
              } else if (_radioDaily.isSelected()) {
                // Daily is saved as a DailyExecutionSchedule containing every week day, the same
                // shape the loader checks when it picks Daily.
                final DailyExecutionSchedule executionSchedule =
                    _entry.createExecutionSchedule(DailyExecutionSchedule.class);
                executionSchedule.setNextExecutionTime(_selectedDate);
                // Days are added to the set returned by the new schedule, so what is saved depends
                // on that set belonging to the schedule.
                final Set<WeekDay> weekDays = executionSchedule.getWeekDays();
                weekDays.addAll(ALL_WEEK_DAY_SET);
              } else if (_radioWeekly.isSelected()) {
                // Weekly also uses DailyExecutionSchedule, holding only the ticked days;
                // docListener guarantees at least one. With fewer than seven days it loads back as
                // Weekly next time.
                final DailyExecutionSchedule executionSchedule =
                    _entry.createExecutionSchedule(DailyExecutionSchedule.class);
                executionSchedule.setNextExecutionTime(_selectedDate);
                final Set<WeekDay> weekDays = executionSchedule.getWeekDays();
                if (_monday.isSelected()) {
                  weekDays.add(WeekDay.MONDAY);
                }
                if (_tuesday.isSelected()) {
                  weekDays.add(WeekDay.TUESDAY);
                }
                if (_wednesday.isSelected()) {
                  weekDays.add(WeekDay.WEDNESDAY);
                }
                if (_thursday.isSelected()) {
                  weekDays.add(WeekDay.THURSDAY);
                }
                if (_friday.isSelected()) {
                  weekDays.add(WeekDay.FRIDAY);
                }
                if (_saturday.isSelected()) {
                  weekDays.add(WeekDay.SATURDAY);
                }
                if (_sunday.isSelected()) {
                  weekDays.add(WeekDay.SUNDAY);
                }
              } else if (_radioMonthly.isSelected()) {
                // The week comes from the combo index mapped through _weeksOfMonth, the day from
                // the selected WeekDay item.
                final MonthlyExecutionSchedule executionSchedule =
                    _entry.createExecutionSchedule(MonthlyExecutionSchedule.class);
                executionSchedule.setNextExecutionTime(_selectedDate);
                executionSchedule.setWeekOfMonth(_weeksOfMonth.get(_comboboxWeekOfMonth.getSelectedIndex()));
                executionSchedule.setWeekDay((WeekDay) _comboboxWeekDay.getSelectedItem());
              } else if (_radioInterval.isSelected()) {
                final IntervalExecutionSchedule executionSchedule =
                    _entry.createExecutionSchedule(IntervalExecutionSchedule.class);
                executionSchedule.setNextExecutionTime(_selectedDate);
                // The saved interval is the sum of the duration fields in milliseconds;
                // docListener already required it to be above zero.
                executionSchedule.setInterval(_duration.get());
              }
              // Set only after the entry has been fully written, so getResult never returns a
              // half-updated entry.
              _ok = true;
              setVisible(false);
            }
          }
        });
    btnLine.add(_btnOk);
    {
      final JButton btnCancel = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
      btnCancel.setOpaque(false);
      btnCancel.setEnabled(true);
      btnCancel.addActionListener(
          new ActionListener() {
            // Cancel leaves _ok false and calls refresh on the entry before hiding. The user,
            // group and task handlers have already changed the entry itself.
            public void actionPerformed(final ActionEvent e) {
              _entry.refresh();
              setVisible(false);
            }
          });
      btnLine.add(btnCancel);
    }

    // help button
    final FsHelpButtonPanel helpBtnPanel = new FsHelpButtonPanel(_host, "admin_project_schedule_editEntryProp", btnLine);
    _helpButton = helpBtnPanel.getHelpButton();
    panel.add(helpBtnPanel, BorderLayout.SOUTH);

    // Sizes the dialog to its components and centers it on the owner before it is first shown.
    pack();
    GuiUtil.centerWindow(this, getOwner());
    // Closing the window calls refresh on the entry, the same as Cancel, since handlers may
    // already have changed it.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(final WindowEvent e) {
        _entry.refresh();
      }
    });
    // Runs the validity check once with every component in place, so Ok starts in the correct
    // enabled state.
    docListener.changedUpdate(null);
    setVisible(true);
  }

  /**
   * Creates a new ScheduleTask with the given factory and adds it, unless its dialog is cancelled.
   *
   * @param taskFactory the ScheduleTaskFactory to use to create the ScheduleTask
   */
  private <D extends ScheduleTaskFactory.TaskDto, T extends ScheduleTask> void createAndAddTask(ScheduleTaskFactory<D, T> taskFactory) {
    // A new task is built from a fresh DTO and its dialog is opened. With no dialog for the task
    // it is added at once; with a dialog it is added only when that dialog returns true.
    final T task = taskFactory.createTask(_entry, taskFactory.createDto());
    ScheduleTaskDialog taskDialog = getScheduleTaskDialog(task);
    if (taskDialog == null || taskDialog.getResult()) {
      _entry.addUnifiedTask(task);
      _taskTableModel.fireTableDataChanged();
    }
  }

  /**
   * Returns the currently available ScheduleTaskFactories for the given ScheduleEntry
   * @param entry the ScheduleEntry to use
   * @return the list of appropriate {@link ScheduleTaskFactory}s
   */
  private List<ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask>> getFactories(final ScheduleEntry entry) {
    // The context binds the broker, the entry and its project so each factory can decide if it
    // applies here.
    ScheduleTaskDefinitionContextImpl ctx = new ScheduleTaskDefinitionContextImpl(_specialistsBroker, entry, entry.getProject());

    List<ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask>> result = new ArrayList<ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask>>();
    ScheduleTaskAgent scheduleTaskAgent = _specialistsBroker.requireSpecialist(ScheduleTaskAgent.TYPE);
    for (ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask> factory : scheduleTaskAgent.getTaskFactories()) {
      // A factory is kept only when it may run in this context and is licensed. The cast to the
      // raw-typed factory list lets callers treat all factories alike.
      if (factory.mayExecuteInContext((ScheduleTaskDefinitionContext) ctx) && factory.isLicensed(_specialistsBroker)) {
        result.add((ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask>) factory);
      }
    }

    return result;
  }

  /**
   * Returns the manager if available.
   *
   * @param <T>          the return type
   * @param managerClass the manager class
   * @return the manager or <code>null</code>
   */
  protected <T> T getManager(final Class<T> managerClass) {
    // Casts the admin service's connection to ManagerProvider and asks it for the manager of the
    // given class.
    return ((ManagerProvider) _adminService.getConnection()).getManager(managerClass);
  }

  /**
   * updates the set of already used schedule entry names
   */
  private void updateForbiddenNames() {
    // The scope matches the copy handler: project entries when the entry has a project, otherwise
    // getScheduleEntries(false).
    final ScheduleStorage scheduleStorage = _adminService.getScheduleStorage();
    final Project project = _entry.getProject();
    final List<ScheduleEntry> entries;
    if (project != null) {
      entries = scheduleStorage.getScheduleEntries(project);
    } else {
      entries = scheduleStorage.getScheduleEntries(false);
    }

    // Sized to the number of entries, since at most one name per entry is added, plus the empty
    // name.
    _forbiddenNames = new HashSet<String>(entries.size());
    for (final ScheduleEntry entry : entries) {
      // The edited entry is skipped by id, so keeping its own current name stays valid. Example:
      // editing id 7 named "Nightly" leaves "Nightly" allowed.
      if (entry.getId() != _entry.getId()) {
        _forbiddenNames.add(entry.getName());
      }
    }
    _forbiddenNames.add("");// The empty name is forbidden, too ...
  }

  /**
   * Swaps the position of two tasks in the task list.
   *
   * @param si1 the index of the first ScheduleTask
   * @param si2 the index of the second ScheduleTask
   */
  private void swapTaskPosition(final int si1, final int si2) {
    // Button states are set for the task's new position si2. Example with 4 rows: swap(1, 0)
    // disables Move up and enables Move down.
    _btnMoveUp.setEnabled(si2 > 0 && si2 <= _taskTable.getRowCount() - 1);
    _btnMoveDown.setEnabled(si2 >= 0 && si2 < _taskTable.getRowCount() - 1);

    // Swaps the two list elements in place through a temporary, so both tasks stay in _tasks.
    final ScheduleTask tmpTask = _tasks.get(si1);
    _tasks.set(si1, _tasks.get(si2));
    _tasks.set(si2, tmpTask);
    // Only the rows between the two indices are redrawn, not the whole table.
    _taskTableModel.fireTableRowsUpdated(si1, si2);
    // The selection follows the moved task to si2, so repeated clicks keep moving the same task.
    _taskTable.setRowSelectionInterval(si2, si2);
  }

  /**
   * Returns the dialog for the given ScheduleTask or <code>null</code>
   * @param task the ScheduleTask
   * @return the dialog of the first matching factory or <code>null</code>
   */
  private ScheduleTaskDialog getScheduleTaskDialog(ScheduleTask task) {
    // Returns the dialog from the first factory that claims the task and gives a dialog factory.
    // Claiming factories that give none are skipped, and null comes back when no factory fits.
    ScheduleTaskDialog taskDialog = null;
    // Factories are looked up for the task's own entry, not for _entry.
    List<ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask>> factories = getFactories(task.getScheduleEntry());
    assert(factories != null) : "ScheduleTaskFactories shouldn't be null. see fs-module.xml";
    for (ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask> factory : factories) {
      if (factory.isFactoryFor(task)) {
        ScheduleTaskDialogFactory taskDialogFactory = factory.createEditorFactory(ScheduleTaskDialogFactory.class, task);
        if (taskDialogFactory != null) {
          taskDialog = taskDialogFactory.createDialog(_host);
          break;
        }
      }
    }

    return taskDialog;
  }

  /**
   * a table model for the user table
   */
  private class UserTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1040584437931558016L;

    /**
     * Five visible columns: id, real name, login, abbreviation and email.
     */
    public int getColumnCount() {
      return 5;
    }

    public int getRowCount() {
      return _userList.size();
    }

    /**
     * Column -1 is not a visible column; it returns the User itself so remove handlers can get the
     * object behind a sorted row. Any other unknown column shows "???".
     */
    public Object getValueAt(final int row, final int col) {
      final User user = _userList.get(row);
      switch (col) {
        case -1: // the user object itself
          return user;
        case 0:
          return user.getId();
        case 1:
          return user.getRealname();
        case 2:
          return user.getLoginName();
        case 3:
          return user.getAbbreviation();
        case 4:
          return user.getEMail();
        default:
          return "???";
      }
    }

    @Override
    public Class<?> getColumnClass(final int col) {
      // Column 0 is reported as Long so the sorter can compare ids as numbers; every other column
      // is String and uses the case-insensitive comparator.
      switch (col) {
        case 0:
          return Long.class;
        default:
          return String.class;
      }
    }

    @Override
    public String getColumnName(final int col) {
      switch (col) {
        case 0:
          return _host.getResourceBundle().getString("global_Id");
        case 1:
          return _host.getResourceBundle().getString("global_Name");
        case 2:
          return _host.getResourceBundle().getString("global_Login");
        case 3:
          return _host.getResourceBundle().getString("global_Abbreviation");
        case 4:
          return _host.getResourceBundle().getString("global_Email");
        default:
          return "???";
      }
    }

    @Override
    public boolean isCellEditable(final int row, final int col) {
      return false;
    }
  }

  /**
   * a table model for the group table
   */
  private class GroupTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -1091730266345404243L;

    public int getColumnCount() {
      // A single visible column holding the group name.
      return 1;
    }

    public int getRowCount() {
      return _groupList.size();
    }

    /**
     * As in the user model, column -1 returns the Group itself for the remove handler; other
     * unknown columns show "???".
     */
    public Object getValueAt(final int row, final int col) {
      final Group group = _groupList.get(row);
      switch (col) {
        case -1: // the group object itself
          return group;
        case 0:
          return group.getName();
        default:
          return "???";
      }
    }

    @Override
    public Class<?> getColumnClass(final int col) {
      return String.class;
    }

    @Override
    public String getColumnName(final int col) {
      switch (col) {
        case 0:
          return _host.getResourceBundle().getString("global_Name");
        default:
          return "???";
      }
    }

    @Override
    public boolean isCellEditable(final int row, final int col) {
      return false;
    }
  }

  /**
   * Panel to edit durations.
   */
  public static class DurationFieldPanel extends JPanel {
    /**
     * Unit lengths in milliseconds, each built from the one before: MINUTE 60,000, HOUR 3,600,000,
     * DAY 86,400,000, WEEK 604,800,000.
     */
    private static final long SECOND = 1000L;
    private static final long MINUTE = SECOND * 60;
    private static final long HOUR = MINUTE * 60;
    private static final long DAY = HOUR * 24;
    private static final long WEEK = DAY * 7;

    /**
     * Four digit-only fields of at most two characters, so each unit holds 0 to 99.
     */
    private RestrictedTextField _minutes;
    private RestrictedTextField _hours;
    private RestrictedTextField _days;
    private RestrictedTextField _weeks;

    /**
     * Creates a new {@link DurationFieldPanel}.
     *
     * @param host the gui host
     */
    public DurationFieldPanel(final GuiHost host) {
      // Fields are added from largest to smallest unit, each followed by its localized unit label.
      super(new FlowLayout(FlowLayout.LEFT));
      setOpaque(false);
      _weeks = new RestrictedTextField(2, "0123456789");
      _weeks.setMaxLength(2);
      add(_weeks);
      add(new JLabel(host.getResourceBundle().getString("fs.admin.gui.schedule.Duration_Weeks")));
      _days = new RestrictedTextField(2, "0123456789");
      _days.setMaxLength(2);
      add(_days);
      add(new JLabel(host.getResourceBundle().getString("fs.admin.gui.schedule.Duration_Days")));
      _hours = new RestrictedTextField(2, "0123456789");
      _hours.setMaxLength(2);
      add(_hours);
      add(new JLabel(host.getResourceBundle().getString("fs.admin.gui.schedule.Duration_Hours")));
      _minutes = new RestrictedTextField(2, "0123456789");
      _minutes.setMaxLength(2);
      add(_minutes);
      add(new JLabel(host.getResourceBundle().getString("fs.admin.gui.schedule.Duration_Minutes")));
    }

    /**
     * Makes the text fields editable or read-only.
     *
     * @param b if <code>true</code> the fields can be edited
     */
    public void setEditable(final boolean b) {
      // Switches all four fields together; the outer dialog enables them only while Interval is
      // selected.
      _weeks.setEditable(b);
      _days.setEditable(b);
      _hours.setEditable(b);
      _minutes.setEditable(b);
    }

    /**
     * Adds a {@link DocumentListener} to the text fields.
     *
     * @param l the DocumentListener
     */
    public void addDocumentListener(final DocumentListener l) {
      _weeks.getDocument().addDocumentListener(l);
      _days.getDocument().addDocumentListener(l);
      _hours.getDocument().addDocumentListener(l);
      _minutes.getDocument().addDocumentListener(l);
    }

    /**
     * Sets the given interval.
     *
     * @param interval the duration in milliseconds
     */
    public void set(long interval) {
      // Splits the value greedily from weeks down to minutes, each call passing on the remainder.
      // Example: 9,000,000 ms gives 0 weeks, 0 days, 2 hours, 30 minutes; any remainder below one
      // minute is not shown.
      interval = write(_weeks, interval, WEEK);
      interval = write(_days, interval, DAY);
      interval = write(_hours, interval, HOUR);
      write(_minutes, interval, MINUTE);
    }

    /**
     * @return the duration in milliseconds
     */
    public long get() {
      // Sums each field times its unit. Example: 2 hours and 30 minutes gives 7,200,000 +
      // 1,800,000 = 9,000,000 ms. Empty fields count as zero, so a panel of empty fields returns 0
      // and makes Interval invalid for Ok.
      long res = 0;
      res += read(_minutes, MINUTE);
      res += read(_hours, HOUR);
      res += read(_days, DAY);
      res += read(_weeks, WEEK);
      return res;
    }

    /**
     * Converts a milliseconds value into a duration and writes it to the given field.
     *
     * @param f      the field
     * @param millis the duration in milliseconds
     * @param unit   the duration of one unit in milliseconds
     * @return the remaining milliseconds that should be written into the following field
     */
    private static long write(final JTextField f, final long millis, final long unit) {
      // Integer division takes the whole units, and the rest is returned. Example: 90,000,000 ms
      // with DAY writes 1 and returns 3,600,000.
      final long val = millis / unit;
      f.setText(String.valueOf(val));
      return millis - (val * unit);
    }

    /**
     * Reads a duration from a text field and returns its corresponding value in milliseconds.
     *
     * @param f    the text field (contains a number)
     * @param unit the duration in milliseconds represented by the unit
     * @return the duration in milliseconds
     */
    private static long read(final JTextField f, final long unit) {
      // An empty field reads as 0. Other text is parsed as a long, and the field's digit-only rule
      // means it holds only digits.
      final String s = f.getText();
      if (s.length() > 0) {
        final long val = Long.parseLong(s);
        return val * unit;
      }
      return 0;
    }

  }
}
