/*
 * Shows a dialog that lets the user pick one project, either from a list of names or, once the
 * detail checkbox is ticked, from a sortable table. initGui sorts _projectList in place, so a list
 * index, a table model row and a _projectList index all point at the same project. valueChanged
 * keeps the list and table selections in step. getResult sizes and shows the dialog, then turns
 * the selection back into a project once it closes. The first switch to the table starts a
 * background load of per-project statistics, which are stored on the event thread and read by
 * ProjectTableModel.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.DateTimeCellRenderer;
import de.galbevo.common.gui.MnemonicCheckBox;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectStatistic;
import de.galbevo.firstspirit.store.access.ProjectNameComparator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.Position;

/**
 * Dialog to choose a {@link Project}.
 */
@SuppressWarnings("UseOfObsoleteCollectionType")
public class ChooseProjectDialog extends SelfDisposingDialog implements ActionListener, ListSelectionListener, MouseListener {
  /**
   * Passed to Logging.logError when loading a project statistic fails.
   */
  private static final Class<ChooseProjectDialog> LOGGER = ChooseProjectDialog.class;

  /**
   * Component name given to the project JList.
   */
  public final static String CHOOSE_PROJECT_LIST = "ChooseProjectList";
  public final static String NAME = ChooseProjectDialog.class.getName();

  private JLabel lbl;
  private JButton ok;
  private JButton cancel;
  private JList jlist;
  private JTable jtable;
  private JPanel projectListPanel;
  private JCheckBox jcb;
  private CardLayout cardLayout;
  private ProjectTableModel ptm;
  private final ServerConnection _connection;
  private final List<Project> _projectList;
  private final String _title;
  private final ExtendedResourceBundle _resources;
  /**
   * Statistics keyed by project id and filled only on the event thread. While it is empty, ticking
   * the detail checkbox starts another load.
   */
  private Map<Long, ProjectStatistic> _projectStatistics;
  /**
   * Set only by actionPerformed; getResult returns a project only when it is true.
   */
  private boolean _ok;
  /**
   * Lower-cased type-ahead text that grows with each key press on the list. It is cut back to the
   * last typed character when nothing matches.
   */
  private String _prefix = "";

  /**
   * Constructor.
   *
   * @param owner       Dialogs owner.
   * @param projects    List with the projects to choose.
   * @param title       Dialog title.
   * @param connection  Server connection.
   */
  public ChooseProjectDialog(final JDialog owner, final List<Project> projects, final String title,
                             final ServerConnection connection) {
    super(owner, true);

    // The caller's list is stored as given, and initGui sorts it in place, so the caller sees the
    // new order.
    _projectList = projects;
    _title = title;
    _connection = connection;
    _resources = CMSResourceBundle.getResourceBundle();
    initGui();
  }

  /**
   * Constructor.
   *
   * @param owner       Dialogs owner.
   * @param projects    List with the projects to choose.
   * @param title       Dialog title.
   * @param connection  Server connection.
   */
  public ChooseProjectDialog(final Frame owner, final List<Project> projects, final String title,
                             final ServerConnection connection) {
    super(owner, true);

    _projectList = projects;
    _title = title;
    _connection = connection;
    _resources = CMSResourceBundle.getResourceBundle();
    initGui();
  }

  /**
   * Constructor.
   *
   * @param owner       Dialogs owner.
   * @param projects    List with the projects to choose.
   * @param title       Dialog title.
   */
  public ChooseProjectDialog(final JDialog owner, final List<Project> projects, final String title) {
    // A null connection gives a three-column table with no date columns.
    this(owner, projects, title, null);
  }

  /**
   * Constructor.
   *
   * @param owner       Dialogs owner.
   * @param projects    List with the projects to choose.
   * @param title       Dialog title.
   */
  public ChooseProjectDialog(final Frame owner, final List<Project> projects, final String title) {
    this(owner, projects, title, null);
  }

  /**
   * Constructor.
   *
   * @param owner       Dialogs owner.
   * @param connection  Server connection.
   */
  public ChooseProjectDialog(final Frame owner, final ServerConnection connection) {
    // The connection must be non-null here, because it supplies both the projects and the title.
    this(owner, Arrays.asList(connection.getProjects()), constructTitle(connection), connection);
  }

  /**
   * Constructor.
   *
   * @param owner       Dialogs owner.
   * @param projects    List with the projects to choose.
   * @param connection  Server connection.
   */
  public ChooseProjectDialog(Frame owner, ServerConnection connection, List<Project> projects) {
    this(owner, projects, constructTitle(connection), connection);
  }

  /**
   * For host "srv" this returns the projects message followed by " @ srv"; for a null host it
   * returns the message alone.
   */
  private static String constructTitle(final ServerConnection connection) {
    final String serverName = connection.getHost();
    final String title = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_ProjectsMsg");
    if (serverName == null) {
      return title;
    }
    return title + " @ " + serverName;
  }

  private void initGui() {
    setName(NAME);
    setTitle(_title);
    final String label = _resources.getString("de.galbevo.firstspirit.client_ChooseProjectMsg");

    // create the panel with the buttons
    final BgrdPanel contp = new BgrdPanel(new BorderLayout());

    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setOpaque(false);
    ok = new JButton(_resources.getString("global_OK"));
    ok.setName("OK");
    ok.setOpaque(false);
    ok.addActionListener(this);
    // Stays disabled until valueChanged sees a selection.
    ok.setEnabled(false);

    buttons.add(ok);
    cancel = new JButton(_resources.getString("global_Cancel"));
    cancel.setName("cancel");
    cancel.setOpaque(false);
    cancel.addActionListener(this);

    buttons.add(cancel);

    _projectStatistics = new HashMap<Long, ProjectStatistic>();

    // Sorting must happen before the names are built. Otherwise list index i would not match
    // _projectList.get(i), which getResult and the table model rely on.
    Collections.sort(_projectList, ProjectNameComparator.INSTANCE);
    final Vector<String> names = new Vector<String>(_projectList.size());
    for (final Object aProjectList : _projectList) {
      final Project p = (Project) aProjectList;
      // Inactive projects get the inactive label in parentheses. That suffix is part of the list
      // text the type-ahead matches against.
      final String name = p.getName() + (!p.isActive() ? " (" + CMSResourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetInActive") + ')' : "");
      names.add(name);

    }
    jlist = new JList(names) {
      // Returning -1 turns off JList's own prefix navigation, so only _processKeyEvent moves the
      // selection on typing.
      public int getNextMatch(final String prefix, final int startIndex, final Position.Bias bias) {
        return -1;
      }
    };
    jlist.setName(CHOOSE_PROJECT_LIST);
    jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jlist.addListSelectionListener(this);
    jlist.addMouseListener(this);

    ptm = new ProjectTableModel();
    jtable = new JTable(ptm);
    // From here on jtable.getModel() is the TableSorter wrapper, which valueChanged casts. Sorted
    // view rows must be mapped back to model rows through column -1.
    TableSorter.makeSortable(jtable);
    jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    jtable.setShowGrid(false);
    jtable.setShowVerticalLines(true);
    jtable.addMouseListener(this);
    // Enabled again when the first statistic arrives.
    jtable.setEnabled(false);
    int[] sizes;
    // The widths array must have one entry per column in ProjectTableModel.getColumnCount: 5 with
    // a connection, 3 without. An extra entry would fail in getColumn.
    if (_connection != null) {
      jtable.setDefaultRenderer(Date.class, DateTimeCellRenderer.INSTANCE);
      sizes = new int[]{120, 120, 75, 125, 125};
    } else {
      sizes = new int[]{120, 120, 75};
    }

    for (int i = 0; i < sizes.length; i++) {
      final TableColumn tc = jtable.getColumnModel().getColumn(i);
      final int width = sizes[i];
      tc.setPreferredWidth(width);
      tc.setWidth(width);
    }
    jtable.updateUI();

    // The listener is registered on this new model so that table selection changes reach
    // valueChanged.
    final ListSelectionModel projectSelModel = new DefaultListSelectionModel();
    jtable.setSelectionModel(projectSelModel);
    projectSelModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    projectSelModel.addListSelectionListener(this);

    projectListPanel = new JPanel();
    projectListPanel.setOpaque(false);
    cardLayout = new CardLayout();
    projectListPanel.setLayout(cardLayout);
    // "simple" is added first and "detail" last, and actionPerformed switches cards with
    // first/last, so this order decides which view each checkbox state shows.
    projectListPanel.add("simple", new JScrollPane(jlist));
    projectListPanel.add("detail", new JScrollPane(jtable));

    final GridBagLayout gbl = new GridBagLayout();
    final GridBagConstraints gbc = new GridBagConstraints();

    final JPanel panel = new JPanel();
    panel.setLayout(gbl);
    panel.setOpaque(false);


    // create a label
    lbl = new JLabel(label);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(lbl, gbc);
    panel.add(lbl);

    // A weight of 100 against 1 for the label and checkbox gives nearly all extra space to the
    // project views.
    gbc.weightx = 100;
    gbc.weighty = 100;
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(projectListPanel, gbc);
    panel.add(projectListPanel);

    jcb = new MnemonicCheckBox(_resources.getString("de.galbevo.firstspirit.client.gui.ProjectChooser_Detail"));
    jcb.setOpaque(false);
    jcb.addActionListener(this);

    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(jcb, gbc);
    panel.add(jcb);

    panel.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
    contp.add(BorderLayout.CENTER, panel);
    contp.add(BorderLayout.SOUTH, buttons);
    setContentPane(contp);
    // Enter and Escape anywhere in the window are routed to actionPerformed with ok or cancel as
    // the event source.
    ok.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    cancel.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Sends key presses on the list to the type-ahead search.
    jlist.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        ChooseProjectDialog.this._processKeyEvent(e);
      }
    });
  }

  /**
   * Show the dialog.
   *
   * @return Chosen {@link Project} or <code>null</code> on cancel.
   */
  public Project getResult() {
    adjustSizeAndPosition(this.getOwner());
    // Pre-selects the first project, which enables OK through valueChanged. On an empty list
    // nothing gets selected.
    jlist.setSelectedIndex(0);
    ok.requestFocus();
    // With no projects the dialog is never shown; an info message appears instead and null is
    // returned.
    if (_projectList.size() <= 0) {
      CMSDialog.showInfoDialog(this.getOwner(), _resources.getString("de.galbevo.firstspirit.client.gui.NoProjectForUser"));
      return null;
    } else {
      // Reading the selection below relies on this call returning only after the dialog has been
      // closed.
      setVisible(true);

      final int i;
      // In detail mode the sorted view row is turned into a model row (an index into _projectList)
      // through the hidden column -1.
      if (jcb.isSelected() && jtable.getSelectedRow() >= 0) {
        i = (Integer) jtable.getModel().getValueAt(jtable.getSelectedRow(), -1);
      } else {
        i = jlist.getSelectedIndex();
      }
      if (_ok && (i >= 0) && _projectList.size() > 0) {
        return _projectList.get(i);
      }

      return null;
    }
  }

  /**
   * React to buttons or detail-selection
   *
   */
  public void actionPerformed(final ActionEvent ae) {
    // Enter arrives with ok as the source even when cancel has focus, so in that case it is
    // treated as a cancel.
    if (ae.getSource() == ok) {
      // if focus lies on cancel-button, then interpret the enter-signal as a cancel
      if (!cancel.hasFocus()) {
        _ok = true;
        setVisible(false);
        this.dispose();
      } else {
        _ok = false;
        setVisible(false);
        this.dispose();
      }
    } else if (ae.getSource() == cancel) {
      _ok = false;
      setVisible(false);
      this.dispose();
    } else if (ae.getSource() == jcb) {
      if (jcb.isSelected()) {
        // load all the statistics in a background thread
        if (_projectStatistics.isEmpty() && !_projectList.isEmpty()) {
          GuiUtil.execute(new Runnable() {
            @Override
            public void run() {
              for (int i = 0; i < _projectList.size(); i++) {
                final Project p = _projectList.get(i);
                try {
                  // The cast assumes ProjectImpl. Any exception, including a failed cast, is
                  // logged and that row keeps empty date cells.
                  final ProjectStatistic ps = ((ProjectImpl) p).getStatistic();
                  final int index = i;
                  // The map and table are changed only on the event thread, because the table
                  // model reads them during painting.
                  SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                      _projectStatistics.put(p.getId(), ps);
                      ptm.fireTableRowsUpdated(index, index);
                      if (!jtable.isEnabled()) {
                        jtable.setEnabled(true);
                      }
                    }
                  });
                } catch (Exception e) {
                  Logging.logError("error getting statistic for " + p + " - " + e, LOGGER);
                }
              }
            }
          });
        }
        // Shows the "detail" card, the table.
        cardLayout.last(projectListPanel);
      } else {
        cardLayout.first(projectListPanel);
      }
      // The window width depends on which view is visible, so the dialog is resized after each
      // switch.
      adjustSizeAndPosition(this.getOwner());
    }
  }

  public void mousePressed(MouseEvent me) {
  }

  /**
   * React to doubleclick
   *
   */
  public void mouseClicked(final MouseEvent me) {
    // A double click on either view presses OK, closing the dialog with the current selection.
    if (((me.getSource() == jlist) || (me.getSource() == jtable)) && (me.getClickCount() == 2)) {
      ok.doClick();
    }
  }

  public void mouseReleased(MouseEvent me) {
  }

  public void mouseEntered(MouseEvent me) {
  }

  public void mouseExited(MouseEvent me) {
  }

  /**
   * Gets called if selection is changing
   *
   */
  public void valueChanged(final ListSelectionEvent e) {
    // In detail mode the table selection leads and the list copies it, so getResult sees the same
    // project in both.
    if (jcb.isSelected()) {
      ok.setEnabled(jtable.getSelectedRowCount() >= 1);
      // Column -1 gives the model row under the sorted view row, or -1 when no row is selected.
      final int sel = jtable.getSelectedRow() >= 0 ? (Integer) jtable.getModel().getValueAt(jtable.getSelectedRow(), -1) : -1;
      if (sel >= 0) {
        jlist.setSelectedIndex(sel);
        jlist.ensureIndexIsVisible(sel);
      } else {
        jlist.clearSelection();
      }
    } else {
      final int sel = jlist.getSelectedIndex();
      ok.setEnabled(sel != -1);
      if (sel != -1) {
        // Selects the table view row whose model row is sel, only when sel is within the project count.
        if (sel < _projectList.size()) {
          // Maps the model row (list index) to its place in the sorted view. For example, if
          // project 0 is shown third, row becomes 2.
          final int row = ((TableSorter) jtable.getModel()).viewIndex(sel);
          jtable.setRowSelectionInterval(row, row);
        }
      } else {
        jtable.clearSelection();
      }
    }

  }

  /**
   * Key event handling for jlist
   *
   */
  protected void _processKeyEvent(final KeyEvent ke) {
    // Enter in simple mode with OK enabled, and Escape with cancel enabled, are left to the
    // keyboard actions set up in initGui.
    if ((ke.getKeyCode() == KeyEvent.VK_ENTER) && ok.isEnabled() && !jcb.isSelected()) {
      return;
    }
    if ((ke.getKeyCode() == KeyEvent.VK_ESCAPE) && cancel.isEnabled()) {
      return;
    }

    // The prefix keeps growing with each key press and is never reset by a pause.
    _prefix += Character.toLowerCase(ke.getKeyChar());

    int i = jlist.getSelectedIndex();

    if (i < 0) {
      i = 0;
    }

    // Trace with "alpha", "beta", "bravo", index 0 selected and an empty prefix. Typing b searches
    // from 0 for "b" and selects 1. Typing r searches from 1 for "br" and selects 2. Typing x
    // finds no "brx" from 2, so the loop retries from 0 with just "x", finds nothing again, and
    // stops.
    boolean repeat = true;

    while (repeat) {
      // Another pass is needed only when this one may have skipped earlier items (it started after
      // 0) or used more than one character. The retry always starts at 0 with a single character,
      // so the loop runs at most twice.
      repeat = (i > 0) || (_prefix.length() > 1);

      for (; i < jlist.getModel().getSize(); i++) {
        if (jlist.getModel().getElementAt(i).toString().toLowerCase(Locale.ENGLISH).startsWith(_prefix)) {
          jlist.setSelectedIndex(i);
          jlist.ensureIndexIsVisible(i);

          return;
        }
      }

      // last attempt: forget the initial prefix and take the actual character
      i = 0;
      _prefix = "" + Character.toLowerCase(ke.getKeyChar());
    }
  }

  /**
   * Width is the wider of the label and the visible view's preferred width, plus 60; height is
   * fixed at 300. A 200-wide label and a 565-wide table give 625 x 300.
   */
  private void adjustSizeAndPosition(final Window owner) {
    Dimension tmpDim;
    Dimension orgDim;

    // calculate optimal size for dialog depending on content width but set a minimum size
    orgDim = lbl.getPreferredSize();
    int width = (int) orgDim.getWidth() + 60;
    final int height = 300;
    if (jcb.isSelected()) {
      tmpDim = jtable.getPreferredSize();
      if (tmpDim.width > orgDim.width) width = (int) tmpDim.getWidth() + 60;
    } else {
      tmpDim = jlist.getPreferredSize();
      if (tmpDim.width > orgDim.width) width = (int) tmpDim.getWidth() + 60;
    }

    setSize(width, height);

    // show the dialog in the middle of the owner
    de.galbevo.common.gui.GuiUtil.centerWindow(this, owner);
  }

  /**
   * Reads _projectList and _projectStatistics from the dialog directly, so row r is always
   * _projectList.get(r). Rows with no statistic yet show empty date cells until
   * fireTableRowsUpdated repaints them.
   */
  private class ProjectTableModel extends AbstractTableModel {

    /**
     * Holds each project's last-modified date once it is non-null, so later reads return it
     * without asking the statistic again.
     */
    private Map<Long, Date> _projectId2lastModified = new HashMap<Long, Date>();

    @Override
    public int getRowCount() {
      return _projectList.size();
    }

    @Override
    public String getColumnName(int col) {
      switch (col) {
        case 0:
          return _resources.getString("de.galbevo.firstspirit.client.gui.ProjectChooser_Table1");
        case 1:
          return _resources.getString("de.galbevo.firstspirit.client.gui.ProjectChooser_Table2");
        case 2:
          return _resources.getString("de.galbevo.firstspirit.client.gui.ProjectChooser_Table5");
        case 3:
          return _resources.getString("de.galbevo.firstspirit.client.gui.ProjectChooser_Table3");
        case 4:
          return _resources.getString("de.galbevo.firstspirit.client.gui.ProjectChooser_Table4");
        default:
          return "?";
      }
    }

    @Override
    public int getColumnCount() {
      // Without a connection the two date columns are left out, which matches the width array in
      // initGui.
      if (_connection != null) {
        return 5;
      }
      return 3;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final Project p = _projectList.get(row);
      final ProjectStatistic ps = _projectStatistics.get(p.getId());
      switch (column) {
        // -1 used to evade sorting!
        case -1:
          return row;
        case 0:
          return p.getName();
        case 1:
          return p.getDescription();
        case 2:
          return p.getId();
        case 3: {
          Date lastModified = _projectId2lastModified.get(p.getId());
          if (lastModified != null) {
            return lastModified;
          }
          // Null until the background load has stored this project's statistic.
          if (ps == null) {
            return null;
          }
          lastModified = ps.getLastModified();
          if (lastModified != null) {
            _projectId2lastModified.put(p.getId(), lastModified);
          }
          return lastModified;
        }
        case 4:
          if (ps == null) {
            return null;
          }
          return ps.getCreationDate();
        default:
          return "?";
      }
    }

    public Project getProject(final int row) {
      return _projectList.get(row);
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
      // Returning Date for columns 3 and 4 selects the DateTimeCellRenderer registered in initGui.
      if (columnIndex == 2) {
        return Long.class;
      } else if ((columnIndex == 3) || (columnIndex == 4)) {
        return Date.class;
      }

      return String.class;
    }
  } // end of class ProjectTableModel

}
