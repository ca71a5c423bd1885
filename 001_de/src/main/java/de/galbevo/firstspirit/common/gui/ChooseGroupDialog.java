/*
 * Shows a modal dialog in which the user picks one or, optionally, several groups from a
 * single-column sortable table, with named groups drawn in bold. Each search runs a GroupSearcher
 * on a background thread, filtering by case-insensitive substring. The result goes back to the
 * event thread through finishSearch, which swaps the table data, keeps the earlier selection where
 * it can and reports the match count. _searchThread is shared by the start, abort and finish steps
 * and, under the dialog's lock, stops two searches from overlapping. Callers build the dialog,
 * call showDialog, which blocks while the dialog is open, and then read getSelectedGroup or
 * getSelectedGroups; Cancel leaves those empty.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.ui.BgrdPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Suppresses the FindBugs check for instance fields that are not serializable inside a
 * serializable class; a Swing dialog is serializable through Component.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class ChooseGroupDialog extends SelfDisposingDialog {
  /**
   * Displays the TableSorter view over _groupModel, so the rows the user sees can be in a
   * different order from the model's list; asking for column -1 yields the Group object behind a
   * row.
   */
  private final JTable _groupTable;

  private final FsTextField _searchField;
  private final JButton _searchButton;
  private final JButton _abortButton;
  private final JLabel _statusText;
  private final JPanel _searchPanel;

  /**
   * Non-null only while a search is running; doStartSearch, doAbortSearch and finishSearch read
   * and reset it under the dialog's monitor, and finishSearch ignores results that arrive once it
   * has been cleared by an abort.
   */
  private Thread _searchThread;

  private final GroupSearcher _searcher;
  /**
   * The text last submitted by Enter, the search button or Escape; the background Searcher reads
   * it when it runs, and it does not follow what the user is typing in the field.
   */
  private String _searchText;
  private GroupListTableModel _groupModel;

  /**
   * Hides the search panel, so the dialog just lists the given groups; the first search runs with
   * empty text, which every name contains, so all groups appear.
   */
  public ChooseGroupDialog(final Window owner, final List<Group> groups, final boolean multiSelect) {
    this(owner, new GroupListSearcher(groups), multiSelect);
    setSearchEnabled(false);
  }

  /**
   * Groups found in highlightes are drawn bold in the table, but they are not selected in advance.
   */
  public ChooseGroupDialog(final Window owner, final List<Group> groups, final Collection<Group> highlightes, final boolean multiSelect) {
    this(owner, new GroupListSearcher(groups, highlightes), multiSelect);
    setSearchEnabled(false);
  }

  /**
   * Builds the whole UI, then runs the first search at once with empty text; setModal makes
   * setVisible(true) in showDialog block until doOk or doCancel hides the dialog.
   */
  private ChooseGroupDialog(final Window owner, final GroupSearcher groupSearcher, final boolean multiSelect) {
    super(owner, CMSResourceBundle.getResourceBundle().getString("global_Groups"));
    setModal(true);

    // Variables initialization
    _searchText = "";
    _searcher = groupSearcher;

    // Constraints object for sub-components
    GridBagConstraints constraints = new GridBagConstraints();
    GBCFactory gbcFactory = new GBCFactory(constraints);

    // Build GUI

    // Searching Panel
    constraints = gbcFactory.create(0, 0);

    _searchPanel = new JPanel(new GridBagLayout());
    _searchPanel.setOpaque(false);

    _searchField = new FsTextField(40);
    _searchField.setOpaque(true);
    _searchPanel.add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.client_Search")), constraints);

    constraints = gbcFactory.create(1, 0, new Insets(6, 6, 6, 6));
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0;
    _searchPanel.add(_searchField, constraints);
    // Enter in the search field submits its current text and starts a search, doing the same as
    // the search button.
    _searchField.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        setSearchText(_searchField.getText());
        doStartSearch();
      }
    });

    _searchField.addKeyListener(new KeyAdapter() {
      public void keyTyped(final KeyEvent e) {
        // Escape first clears an active filter and searches again to show all groups; only when no
        // filter is set does it cancel the dialog. The check uses the last submitted text, not
        // what the field currently holds.
        if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
          if (getSearchText().length() > 0) {
            setSearchText("");
            doStartSearch();
          } else {
            doCancel();
          }
        }
      }
    });

    constraints = gbcFactory.create(2, 0);
    JPanel searchButtonsPanel = new JPanel(new FlowLayout());
    searchButtonsPanel.setOpaque(false);

    _searchButton = new StoreHoverButton(IconLibrary.usersIcon);
    _searchButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        setSearchText(_searchField.getText());
        doStartSearch();
      }
    });
    searchButtonsPanel.add(_searchButton);

    _abortButton = new StoreHoverButton(IconLibrary.clearField);
    _abortButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        doAbortSearch();
      }
    });
    _abortButton.setEnabled(false);
    searchButtonsPanel.add(_abortButton);

    _searchPanel.add(searchButtonsPanel, constraints);

    // Groups Panel
    final JPanel groupsPanel = new JPanel(new BorderLayout());
    // The model starts with no rows and fills only when finishSearch receives the result of the
    // first search.
    _groupModel = new GroupListTableModel(new ArrayList<Group>());
    TableSorter tableSorter = new TableSorter(_groupModel);
    _groupTable = new JTable(tableSorter);
    tableSorter.setTableHeader(_groupTable.getTableHeader());
    tableSorter.setSortingStatus(0, 1);
    _groupTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

    _groupTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(final MouseEvent e) {
        if (e.getClickCount() > 1) {
          doOk();
        }
      }
    });
    _groupTable.addKeyListener(new KeyAdapter() {
      public void keyPressed(final KeyEvent e) {
        switch (e.getKeyCode()) {
          case KeyEvent.VK_ENTER:
            e.consume();
            doOk();
            break;
          default:
            // Nothing to do.
            break;
        }
      }
    });
    _groupTable.setColumnSelectionAllowed(false);

    _groupTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                    final boolean isSelected, final boolean hasFocus, final int row,
                                                    final int column) {
        // The superclass call resets the font to the table's font each time, so deriving BOLD or
        // PLAIN from it here never builds on the style of an earlier cell.
        JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, value,
            isSelected, hasFocus, row, column);
        // Column -1 returns the row's Group, which is checked against the highlighted collection;
        // with the one-list constructor that collection is null, so no row is bold.
        if (groupSearcher.isSelected((Group) _groupTable.getValueAt(row, -1))) {
          setFont(getFont().deriveFont(Font.BOLD));
        } else {
          setFont(getFont().deriveFont(Font.PLAIN));
        }
        return renderer;
      }
    });
    _groupTable.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));

    groupsPanel.add(BorderLayout.CENTER, new JScrollPane(_groupTable));

    // A fresh selection model is installed so the multiSelect flag decides between single-row and
    // multiple-interval selection; setMultiSelect can change it afterwards.
    ListSelectionModel selection = new DefaultListSelectionModel();
    selection.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
        ListSelectionModel.SINGLE_SELECTION);
    _groupTable.setSelectionModel(selection);

    // Buttons panel
    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.setOpaque(false);

    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonsPanel.setOpaque(false);
    JButton button;

    button = new JButton(CMSResourceBundle.getResourceBundle().getString("global_OK"));
    button.setOpaque(false);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        doOk();
      }
    });
    buttonsPanel.add(button);

    button = new JButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
    button.setOpaque(false);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        doCancel();
      }
    });
    buttonsPanel.add(button);
    bottomPanel.add(BorderLayout.EAST, buttonsPanel);

    // Status panel
    _statusText = new JLabel();
    bottomPanel.add(BorderLayout.CENTER, _statusText);

    // Add panels to main group
    BgrdPanel contentPane = new BgrdPanel(new BorderLayout());
    contentPane.add(BorderLayout.NORTH, _searchPanel);
    contentPane.add(BorderLayout.CENTER, groupsPanel);
    contentPane.add(BorderLayout.SOUTH, bottomPanel);
    setContentPane(contentPane);

    // Begin the search.
    doStartSearch();

    // Closing from the title bar goes through doCancel, so it clears the selection the same way
    // the Cancel button does.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(final WindowEvent e) {
        doCancel();
      }
    });
  }

  private static Frame getFrameOfComponent(final Component c) {
    if (c == null) {
      return JOptionPane.getRootFrame();
    } else if (c instanceof Frame) {
      return (Frame) c;
    } else {
      return JOptionPane.getFrameForComponent(c);
    }
  }

  /**
   * JTable.getSelectedRow gives the lowest selected view row, or -1 when nothing is selected,
   * which is returned here as null; after a cancel this is always null.
   */
  public Group getSelectedGroup() {
    final int selected = _groupTable.getSelectedRow();
    return selected >= 0 ? (Group) _groupTable.getValueAt(selected, -1) : null;
  }

  /**
   * Returns the groups in view order; the list is empty when nothing is selected, which is also
   * the case after doCancel.
   */
  public List<Group> getSelectedGroups() {
    final int[] selected = _groupTable.getSelectedRows();
    final List<Group> groups = new ArrayList<Group>(selected.length);
    for (final int aSelected : selected) {
      groups.add((Group) _groupTable.getValueAt(aSelected, -1));
    }
    return groups;
  }

  /**
   * Blocks until the dialog is hidden, because the dialog is modal.
   */
  public void showDialog() {
    adjustSizeAndPosition();
    this.setVisible(true);
  }

  public boolean isSearchEnabled() {
    return _searchPanel.isVisible();
  }

  public void setSearchEnabled(final boolean enable) {
    _searchPanel.setVisible(enable);
  }

  public String getSearchText() {
    return _searchText;
  }

  public void setSearchText(String text) {
    _searchText = text;
  }

  public boolean isMultiSelect() {
    return _groupTable.getSelectionModel().getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
  }

  public void setMultiSelect(final boolean enabled) {
    _groupTable.getSelectionModel().setSelectionMode(enabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
        ListSelectionModel.SINGLE_SELECTION);
  }

  /**
   * Performs action when search is canceled.
   */
  protected void doCancel() {
    // Clearing the selection is how callers tell a cancel apart from OK, since both only hide the
    // dialog.
    _groupTable.clearSelection();
    this.setVisible(false);
  }

  /**
   * Performs action when OK is clicked.
   */
  protected void doOk() {
    this.setVisible(false);
  }

  /**
   * Begins the search.
   */
  protected synchronized void doStartSearch() {
    // While a search is still running, a further request is ignored instead of queued.
    if (_searchThread == null) {
      _searchButton.setEnabled(false);
      _searchField.setEnabled(false);
      _abortButton.setEnabled(true);

      _searchThread = new Thread(new Searcher(_searcher));
      _searchThread.start();

      // The status line says a search is under way until finishSearch replaces it with the count.
      _statusText.setText(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_Search.searchBegins"));
    }
  }

  /**
   * Cancels the search.
   */
  protected synchronized void doAbortSearch() {
    // Interrupting only signals the thread; clearing the field right away is what makes
    // finishSearch throw away a result that arrives later.
    if (_searchThread != null) {
      _searchThread.interrupt();
      _searchThread = null;

      _abortButton.setEnabled(false);
      _searchButton.setEnabled(true);
      _searchField.setEnabled(true);
      _searchField.requestFocus();
      _statusText.setText("");
    }
  }

  /**
   * Executed when search stopped.
   */
  protected synchronized void finishSearch(List<Group> groups) {
    // Runs on the event thread through invokeLater; a null _searchThread means the search was
    // aborted, and the result is then dropped.
    if (_searchThread != null) {
      _searchThread = null;

      final GroupListTableModel groupModel = getGroupModel();
      // The selection is read before setGroups replaces the rows, because it would not survive
      // that change.
      final Group selectedGroup = getSelectedGroup();

      groupModel.setGroups(groups);

      if (selectedGroup != null) {
        // Searching selected element, and try to select it in the table
        // for the current search.
        for (int i = 0; i < groups.size(); i++) {
          final Group group = groups.get(i);

          // Groups are matched by id instead of by object, so the same group found again by a new
          // search is selected again; the index i comes from the result list's order.
          if (selectedGroup.getId() == group.getId()) {
            _groupTable.setRowSelectionInterval(i, i);
            _groupTable.scrollRectToVisible(_groupTable.getCellRect(i, 0, true));
            break;
          }
        }
      }

      // Shows the number of matches only; for example, three of ten names matching gives "3".
      _statusText.setText(String.valueOf(groups.size()));

      _abortButton.setEnabled(false);
      _searchButton.setEnabled(true);
      _searchField.setEnabled(true);
      _searchField.requestFocus();
    }
  }

  /**
   * Adjust size and position of the dialog
   */
  private void adjustSizeAndPosition() {
    // A fixed size in pixels, applied each time before the dialog is centred on its owner.
    final int width = 260;
    final int height = 300;

    // Main element
    this.setSize(width, height);

    GuiUtil.centerWindow(this, getOwner());
  }


  // ==========================================================
  // OTHER METHODS
  // ==========================================================

  private GroupListTableModel getGroupModel() {
    return _groupModel;
  }


   /**
    * Separates where groups come from and how highlighting is decided from the dialog; the dialog
    * calls search off the event thread and isSelected from the cell renderer.
    */
   private interface GroupSearcher {
    /**
     * Searches the given text and returns the groups whose name contains it.
     *
     * @param text search text.
     * @return a list of the groups found.
     */
    List<Group> search(String text);

    /**
     * Checks if the group is one of the highlighted groups.
     *
     * @param group the group to check.
     * @return {@code true} if group is highlighted, otherwise {@code false}.
     */
    boolean isSelected(Group group);
  }


  // ==========================================================
  // INNER CLASSES
  // ==========================================================
  /**
   * GroupSearcher that works only on the given group list.
   */
  private static class GroupListSearcher implements GroupSearcher {

    /**
     * Holds the given list and collection as passed in, not copies, so later changes to them show
     * up in later searches.
     */
    private final List<Group> _groupList;
    private final Collection<Group> _selected;

    /**
     * Constructor method.
     *
     * @param groupList list of groups to search.
     */
    public GroupListSearcher(List<Group> groupList) {
      this(groupList, null);
    }

    /**
     * Constructor method.
     *
     * @param groupList list of groups to search.
     * @param selected  groupList of preselected Groups
     */
    public GroupListSearcher(List<Group> groupList, Collection<Group> selected) {
      _groupList = groupList;
      _selected = selected;
    }

    /**
     * Lowercases both sides with a fixed English locale, so the match does not depend on the
     * user's default locale. For example, "Adm" becomes "adm" and matches "Administrators"; an
     * empty text matches every group. The result keeps the order of the given list.
     */
    public List<Group> search(String text) {
      final String pattern = text.toLowerCase(Locale.ENGLISH);
      final List<Group> result = new ArrayList<Group>();

      for (Group group : _groupList) {
        if (group.getName().toLowerCase(Locale.ENGLISH).contains(pattern)) {
          result.add(group);
        }
      }

      return result;
    }

    public boolean isSelected(Group group) {
      // A null collection means nothing is highlighted; otherwise the check relies on Group
      // equality as used by contains.
      return _selected != null && _selected.contains(group);
    }
  }

  /**
   * Wrapper of the group searcher.
   */
  private class Searcher implements Runnable {
    /**
     * Holds the searcher this Runnable runs; the text to search is read from the dialog's
     * _searchText at run time, not captured when the Runnable is built.
     */
    private final GroupSearcher _searcher;

    public Searcher(GroupSearcher searcher) {
      _searcher = searcher;
    }

    public void run() {
      try {
        // Runs on the background thread; only the hand-off below touches Swing, so the table is
        // changed on the event thread alone.
        final List<Group> groups = _searcher.search(_searchText);

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            finishSearch(groups);
          }
        });
      } catch (Exception e) {
        // Don't do anything; probably just aborted
      }
    }
  }

  /**
   * Table model for the group list.
   */
  private static class GroupListTableModel extends AbstractTableModel {
    /**
     * Swapped as a whole by setGroups, never changed in place here; getRowCount follows its size.
     */
    private List<Group> _groups;

    public GroupListTableModel(List<Group> groups) {
      _groups = groups;
    }

    public void setGroups(List<Group> groups) {
      _groups = groups;
      // Tells the table, through the sorter listening to this model, that every row may have
      // changed, so it reloads and sorts again.
      fireTableDataChanged();
    }

    public int getRowCount() {
      return _groups.size();
    }

    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return CMSResourceBundle.getResourceBundle().getString("fs.admin_NameMsg");
        default:
          return "?";
      }
    }

    public int getColumnCount() {
      return 1;
    }

    public List<Group> getGroups() {
      return _groups;
    }

    /**
     * Column -1 is not a visible column; it lets the dialog get the Group back for a row, while
     * column 0 supplies the name that is shown and sorted.
     */
    public Object getValueAt(int row, int col) {
      final Group group = _groups.get(row);

      switch (col) {
        case -1:
          return group;
        case 0:
          return group.getName();
        default:
          return "?";
      }
    }
  }
}
