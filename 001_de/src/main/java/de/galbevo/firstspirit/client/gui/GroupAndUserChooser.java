/*
 * Modal Swing dialog for moving group names and user login names from the given sources into
 * chosen lists. Each constructor fills string lists of names from the arrays and the initial
 * selection, then calls the shared no-argument init. That init builds one tab per non-empty
 * source, each with an available list, a chosen list, arrow buttons and add-all/remove-all
 * buttons. Every button reports to actionPerformed, which edits the chosen string lists in place
 * and refreshes the JList by installing a new StringListModel over the same list. getResult sizes
 * and shows the dialog, blocking until OK or Cancel hides it; the getters then return copies of
 * the chosen names or look up the matching Group and User objects.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to choose groups and/or users.
 * Either users or groups or both can be chosen.
 *
 */
public final class GroupAndUserChooser
    extends SelfDisposingDialog
    implements ActionListener
{
  /**
   * Source arrays as passed; a zero-length array leaves that tab out and empties its lists in
   * init.
   */
  private User[] _allUsers;
  private Group[] _allGroups;
  /**
   * Maps a login name to its User; filled in init and read by the cell renderer to gray out
   * inactive users.
   */
  private Map<String, User> _login2User;
  /**
   * Group names and user login names in source order; these lists back the left-hand JLists.
   */
  private List<String> _allUsersData, _allGroupsData;
  /**
   * Chosen names, edited in place by actionPerformed; StringListModel wraps these very lists, so
   * the JLists and the getters see the same data.
   */
  private List<String> _selectedUsersData, _selectedGroupsData;
  private JButton _okBtn, _cancelBtn;
  /**
   * Starts false and becomes true only through the OK button.
   */
  private boolean _ok = false;
  private JList _allGroupsLst, _selectedGroupsLst;
  private JButton _addGroupBtn, _removeGroupBtn;
  private JButton _addAllGroupBtn, _removeAllGroupBtn;
  private JList _allUsersLst, _selectedUsersLst;
  private JButton _addUserBtn, _removeUserBtn;
  private JButton _addAllUserBtn, _removeAllUserBtn;

  /**
   * Constructor instantiates the dialog with a user source and
   * a target list.
   */
  public GroupAndUserChooser(Dialog owner, User[] allUsers, List<String> selectedUsers) {
    // Users-only variant: the group source is an empty array, so init leaves out the groups tab.
    super(owner);
    _allUsers = allUsers;
    _login2User = new HashMap<String, User>();
    _allGroups = new Group[0];
    _allGroupsData = new ArrayList<String>();
    _selectedGroupsData = new ArrayList<String>();
    _allUsersData = new ArrayList<String>();
    for (User user : _allUsers) {
      _allUsersData.add(user.getLoginName());
    }
    // Copied, so edits in the dialog don't change the caller's list.
    _selectedUsersData = new ArrayList<String>(selectedUsers);
    init();
  }

  /**
   * Constructor instantiates the dialog with a group source and
   * a target list.
   */
  public GroupAndUserChooser(Dialog owner, Group[] allGroups, List<String> selectedGroups) {
    // Groups-only variant: the user source is an empty array, so init leaves out the users tab.
    super(owner);
    _allGroups = allGroups;
    _allUsers = new User[0];
    _login2User = new HashMap<String, User>();
    _allUsersData = new ArrayList<String>();
    _selectedUsersData = new ArrayList<String>();
    _allGroupsData = new ArrayList<String>();
    for (Group group : _allGroups) {
      _allGroupsData.add(group.getName());
    }
    _selectedGroupsData = new ArrayList<String>(selectedGroups);
    init();
  }

  /**
   * Constructor instantiates the dialog with a group and
   * a user source as well as a target list.
   */
  public GroupAndUserChooser(Dialog owner, Group[] allGroups, User[] allUsers, List<String> selectedGroups, List<String> selectedUsers) {
    super(owner);
    init(allGroups, allUsers, selectedGroups, selectedUsers);
  }

  /**
   * Constructor instantiates the dialog with a group and
   * a user source as well as a target list.
   */
  public GroupAndUserChooser(Frame owner, Group[] allGroups, User[] allUsers, List<String> selectedGroups, List<String> selectedUsers) {
    super(owner);
    init(allGroups, allUsers, selectedGroups, selectedUsers);
  }

  /**
   * Shared by the constructors taking name lists; the initial selection is copied as given, so a
   * name absent from the sources stays chosen and later maps to null in getSelectedGroups or
   * getSelectedUsers.
   */
  private void init(Group[] allGroups, User[] allUsers, List<String> selectedGroups, List<String> selectedUsers) {
    _allGroups = allGroups;
    _allUsers = allUsers;
    _login2User = new HashMap<String, User>();
    _allGroupsData = new ArrayList<String>();
    for (Group group : _allGroups) {
      _allGroupsData.add(group.getName());
    }
    _selectedGroupsData = new ArrayList<String>(selectedGroups);
    _allUsersData = new ArrayList<String>();
    for (User user : _allUsers) {
      _allUsersData.add(user.getLoginName());
    }
    _selectedUsersData = new ArrayList<String>(selectedUsers);
    init();
  }

  /**
   * Constructor instantiates the dialog with a group and
   * a user source as well as a target list.
   */
  public GroupAndUserChooser(Dialog owner, Group[] allGroups, User[] allUsers, Group[] selectedGroups, User[] selectedUsers) {
    super(owner);
    init(allGroups, allUsers, selectedGroups, selectedUsers);
  }

  /**
   * Constructor instantiates the dialog with a group and
   * a user source as well as a target list.
   */
  public GroupAndUserChooser(Frame owner, Group[] allGroups, User[] allUsers, Group[] selectedGroups, User[] selectedUsers) {
    super(owner);
    init(allGroups, allUsers, selectedGroups, selectedUsers);
  }

  /**
   * Array variant: a null selection gives an empty chosen list, and selected objects are reduced
   * to their names (groups) or logins (users), so later matching is by string only.
   */
  private void init(Group[] allGroups, User[] allUsers, Group[] selectedGroups, User[] selectedUsers) {
    _allGroups = allGroups;
    _allUsers = allUsers;
    _login2User = new HashMap<String, User>();
    _allGroupsData = new ArrayList<String>();
    for (Group group : _allGroups) {
      _allGroupsData.add(group.getName());
    }
    _selectedGroupsData = new ArrayList<String>();
    if (selectedGroups != null) {
      for (Group group : selectedGroups) {
        _selectedGroupsData.add(group.getName());
      }
    }
    _allUsersData = new ArrayList<String>();
    for (User user : _allUsers) {
      _allUsersData.add(user.getLoginName());
    }
    _selectedUsersData = new ArrayList<String>();
    if (selectedUsers != null) {
      for (User user : selectedUsers) {
        _selectedUsersData.add(user.getLoginName());
      }
    }
    init();
  }

  /**
   * Initializes all subcomponents.
   */
  private void init() {

    // Build map from login name to user:
    for (User user : _allUsers) {
      // Filled only from _allUsers, so a login that appears only in the selection is drawn in the
      // default color.
      _login2User.put(user.getLoginName(), user);
    }

    // General layout:
    getContentPane().setLayout(new BorderLayout(3, 3));
    getContentPane().setBackground(new Color(243, 243, 243));

    // TabPanel contains both group and user panel:
    JTabbedPane m_tabPane = new JTabbedPane();
    m_tabPane.setOpaque(true);
    m_tabPane.setBorder(new EmptyBorder(5, 5, 5, 5));
    m_tabPane.setBackground(new Color(243, 243, 243));

    // Groups are shown if there are groups:
    GridBagLayout gbl = new GridBagLayout();
    // One constraints object is reused for every cell; each block overwrites fill, weights and
    // grid position, and any value it doesn't set carries over from the previous cell.
    GridBagConstraints gbc = new GridBagConstraints();
    JPanel groupPane = new JPanel();
    groupPane.setOpaque(false);
    groupPane.setLayout(gbl);

    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;

    // Lists get weight 100 against 1 for the button column, so almost all extra width and height
    // goes to the two lists.
    gbc.weighty = 100.0;
    gbc.weightx = 100.0;
    gbc.gridx = 0;
    gbc.gridy = 0;
    _allGroupsLst = new JList<Object>(new StringListModel(_allGroupsData));
    _allGroupsLst.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    JScrollPane sp = new JScrollPane(_allGroupsLst);
    sp.setBorder(BorderFactory.createTitledBorder(CMSResourceBundle.getString("de.galbevo.firstspirit.client.AllGroups")));
    sp.setOpaque(false);
    sp.setPreferredSize(new Dimension(150, 200));
    gbl.setConstraints(sp, gbc);
    groupPane.add(sp);
    // A double-click on an available group clicks the add arrow; _addGroupBtn is assigned further
    // down, but the listener reads it only on a click, after init has finished.
    MouseListener mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
          _addGroupBtn.doClick();
      }
    };
    _allGroupsLst.addMouseListener(mouseListener);

    gbc.fill = GridBagConstraints.NONE;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;
    gbc.gridx = 1;
    JPanel gButtons = new JPanel();
    gButtons.setOpaque(false);
    gButtons.setLayout(new GridLayout(2, 1));
    _addGroupBtn = new StoreHoverButton(IconLibrary.ARROW_RIGHT);
    _addGroupBtn.addActionListener(this);
    gButtons.add(_addGroupBtn);
    _removeGroupBtn = new StoreHoverButton(IconLibrary.ARROW_LEFT);
    _removeGroupBtn.addActionListener(this);
    // Delete and Backspace are bound for the whole focused window, so they trigger the remove
    // action without the button having focus.
    _removeGroupBtn.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    _removeGroupBtn.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    gButtons.add(_removeGroupBtn);
    gbl.setConstraints(gButtons, gbc);
    groupPane.add(gButtons);

    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 100.0;
    gbc.weightx = 100.0;
    gbc.gridx = 2;
    // The model wraps _selectedGroupsData itself, so later in-place edits are what this list
    // shows.
    _selectedGroupsLst = new JList<Object>(new StringListModel(_selectedGroupsData));
    _selectedGroupsLst.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    sp = new JScrollPane(_selectedGroupsLst);
    sp.setBorder(BorderFactory.createTitledBorder(CMSResourceBundle.getString("de.galbevo.firstspirit.client.SelectedGroups")));
    sp.setOpaque(false);
    sp.setPreferredSize(new Dimension(150, 200));
    gbl.setConstraints(sp, gbc);
    groupPane.add(sp);
    mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
          _removeGroupBtn.doClick();
      }
    };
    _selectedGroupsLst.addMouseListener(mouseListener);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;
    gbc.gridx = 0;
    // Second row: add-all sits under the available list (column 0) and remove-all under the chosen
    // list (column 2), leaving column 1 empty.
    gbc.gridy = 1;
    _addAllGroupBtn = new FsButton(CMSResourceBundle.getString("de.galbevo.firstspirit.client_AddAllMsg"));
    _addAllGroupBtn.setOpaque(false);
    _addAllGroupBtn.addActionListener(this);
    gbl.setConstraints(_addAllGroupBtn, gbc);
    groupPane.add(_addAllGroupBtn);

    gbc.gridx = 2;
    _removeAllGroupBtn = new FsButton(CMSResourceBundle.getString("de.galbevo.firstspirit.client_RemoveAllMsg"));
    _removeAllGroupBtn.setOpaque(false);
    _removeAllGroupBtn.addActionListener(this);
    gbl.setConstraints(_removeAllGroupBtn, gbc);
    groupPane.add(_removeAllGroupBtn);

    // Users are shown if there are users:
    gbl = new GridBagLayout();
    // Fresh layout and constraints for the user tab, which repeats the group tab cell by cell.
    gbc = new GridBagConstraints();
    JPanel userPane = new JPanel();
    userPane.setOpaque(false);
    userPane.setLayout(gbl);

    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;

    gbc.weighty = 100.0;
    gbc.weightx = 100.0;
    gbc.gridx = 0;
    gbc.gridy = 0;
    _allUsersLst = new JList<Object>(new StringListModel(_allUsersData));
    // Shows inactive users in light gray by looking each login up in _login2User.
    _allUsersLst.setCellRenderer(new UserListCellRenderer());
    _allUsersLst.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    sp = new JScrollPane(_allUsersLst);
    sp.setBorder(BorderFactory.createTitledBorder(CMSResourceBundle.getString("de.galbevo.firstspirit.client.AllUsers")));
    sp.setOpaque(false);
    sp.setPreferredSize(new Dimension(150, 200));
    gbl.setConstraints(sp, gbc);
    userPane.add(sp);
    mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
          _addUserBtn.doClick();
      }
    };
    _allUsersLst.addMouseListener(mouseListener);

    gbc.fill = GridBagConstraints.NONE;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;
    gbc.gridx = 1;
    JPanel uButtons = new JPanel();
    uButtons.setOpaque(false);
    uButtons.setLayout(new GridLayout(2, 1));
    _addUserBtn = new StoreHoverButton(IconLibrary.ARROW_RIGHT);
    _addUserBtn.addActionListener(this);
    uButtons.add(_addUserBtn);
    _removeUserBtn = new StoreHoverButton(IconLibrary.ARROW_LEFT);
    _removeUserBtn.addActionListener(this);
    _removeUserBtn.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    _removeUserBtn.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    uButtons.add(_removeUserBtn);
    gbl.setConstraints(uButtons, gbc);
    userPane.add(uButtons);

    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 100.0;
    gbc.weightx = 100.0;
    gbc.gridx = 2;
    _selectedUsersLst = new JList<Object>(new StringListModel(_selectedUsersData));
    _selectedUsersLst.setCellRenderer(new UserListCellRenderer());
    _selectedUsersLst.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    sp = new JScrollPane(_selectedUsersLst);
    sp.setBorder(BorderFactory.createTitledBorder(CMSResourceBundle.getString("de.galbevo.firstspirit.client.SelectedUsers")));
    sp.setOpaque(false);
    sp.setPreferredSize(new Dimension(150, 200));
    gbl.setConstraints(sp, gbc);
    userPane.add(sp);
    mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
          _removeUserBtn.doClick();
      }
    };
    _selectedUsersLst.addMouseListener(mouseListener);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;
    gbc.gridx = 0;
    gbc.gridy = 1;
    _addAllUserBtn = new FsButton(CMSResourceBundle.getString("de.galbevo.firstspirit.client_AddAllMsg"));
    _addAllUserBtn.setOpaque(false);
    _addAllUserBtn.addActionListener(this);
    gbl.setConstraints(_addAllUserBtn, gbc);
    userPane.add(_addAllUserBtn);

    gbc.gridx = 2;
    _removeAllUserBtn = new FsButton(CMSResourceBundle.getString("de.galbevo.firstspirit.client_RemoveAllMsg"));
    _removeAllUserBtn.setOpaque(false);
    _removeAllUserBtn.addActionListener(this);
    gbl.setConstraints(_removeAllUserBtn, gbc);
    userPane.add(_removeAllUserBtn);

    // Add the components:
    if (_allGroups.length > 0) {
      // Both panels are always built, but only sources with entries get a tab.
      m_tabPane.addTab(CMSResourceBundle.getString("global_Groups"), groupPane);
    } else {
      // Without a groups tab both lists are emptied, so getSelectedGroupNames returns an empty
      // list rather than the initial selection.
      _selectedGroupsData.clear();
      _allGroupsData.clear();
    }
    if (_allUsers.length > 0) {
      m_tabPane.addTab(CMSResourceBundle.getString("global_User"), userPane);
    } else {
      // Same for users: with no user source, getSelectedUserNames and getSelectedUsers return
      // empty results.
      _selectedUsersData.clear();
      _allUsersData.clear();
    }
    getContentPane().add(m_tabPane, BorderLayout.CENTER);

    // OK and Cancel Buttons
    JPanel buttons = new JPanel();
    buttons.setOpaque(true);
    _okBtn = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_OK"));
    _okBtn.setOpaque(false);
    _okBtn.addActionListener(this);
    buttons.add(_okBtn);
    _cancelBtn = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
    _cancelBtn.setOpaque(false);
    _cancelBtn.addActionListener(this);
    buttons.add(_cancelBtn);
    getContentPane().add(buttons, BorderLayout.SOUTH);

    // Overall behavior:
    if (_allGroups.length > 0 && _allUsers.length > 0)
      setTitle(CMSResourceBundle.getString("de.galbevo.firstspirit.client.GroupUserChooserTitle1"));
    else if (_allGroups.length == 0)
      setTitle(CMSResourceBundle.getString("de.galbevo.firstspirit.client.GroupUserChooserTitle2"));
    else if (_allUsers.length == 0)
      setTitle(CMSResourceBundle.getString("de.galbevo.firstspirit.client.GroupUserChooserTitle3"));
    // The title chain picks Title1 when both sources have entries and Title2 when groups are
    // empty, even if users are empty too; otherwise it picks Title3. Modal, so setVisible(true) in
    // getResult blocks until actionPerformed hides the dialog.
    setModal(true);

  }

  /**
   * Returns the selected groups if any.
   */
  public final List<String> getSelectedGroupNames() {
    if (_selectedGroupsData != null) {
      // Returns a copy, so later edits in the dialog don't reach the caller's list.
      return new ArrayList<String>(_selectedGroupsData);
    } else {
      return null;
    }
  }

  /**
   * Returns the selected groups if any.
   */
  public final Group[] getSelectedGroups() {
    if (_selectedGroupsData != null) {
      // One slot per chosen name, in chosen order; a name with no matching group in _allGroups
      // leaves null in its slot.
      Group[] result = new Group[_selectedGroupsData.size()];
      for (int i = 0; i < _selectedGroupsData.size(); i++) {
        String name = _selectedGroupsData.get(i);
        result[i] = getGroupByName(name);
      }
      return result;
    } else {
      return null;
    }
  }

  private Group getGroupByName(String name) {
    // Linear search by exact name; if names repeat, the first group in source order wins.
    for (Group group : _allGroups) {
      if (group.getName().equals(name))
        return group;
    }
    return null;
  }

  /**
   * Returns the selected users if any.
   */
  public final List<String> getSelectedUserNames() {
    if (_selectedUsersData != null) {
      return new ArrayList<String>(_selectedUsersData);
    } else {
      return null;
    }
  }

  /**
   * Returns the selected users if any.
   */
  public final User[] getSelectedUsers() {
    if (_selectedUsersData != null) {
      User[] result = new User[_selectedUsersData.size()];
      for (int i = 0; i < _selectedUsersData.size(); i++) {
        String login = _selectedUsersData.get(i);
        result[i] = getUserByLogin(login);
      }
      return result;
    } else {
      return null;
    }
  }

  private User getUserByLogin(String login) {
    // Linear search by exact login; if logins repeat, the first user in source order wins.
    for (User user : _allUsers) {
      if (user.getLoginName().equals(login))
        return user;
    }
    return null;
  }

  /**
   * Shows the dialog and returns true if ok was clicked.
   */
  public final boolean getResult() {
    // pack computes the preferred size; the width gets 35 px extra, clipped to the screen width,
    // and the height is fixed at 350. E.g. preferred width 400 on a 1920x1080 screen gives 435x350
    // placed at (960-217, 540-175) = (743, 365), centered.
    pack();
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int width = getPreferredSize().width + 35;
    if (width > d.getWidth())
      width = (int) d.getWidth();
    setSize(new Dimension(width, 350));
    setLocation(d.width / 2 - getSize().width / 2, d.height / 2 - getSize().height / 2);
    // Returns only after OK or Cancel has hidden the modal dialog.
    setVisible(true);
    return _ok;
  }

  // Implementation of ActionListener

  /**
   * Handles all events.
   */
  public final void actionPerformed(ActionEvent e) {

    // OK or Cancel:
    if (e.getSource() == _okBtn) {
      // Only hides the dialog; the chosen lists already hold every edit, and Cancel doesn't roll
      // them back, so the getters return the edited selection either way.
      _ok = true;
      setVisible(false);
    } else if (e.getSource() == _cancelBtn) {
      _ok = false;
      setVisible(false);

      // Groups:
    } else if (e.getSource() == _addGroupBtn) {
      // Acts only when something is selected; selected names are appended in list order and names
      // already chosen are skipped. E.g. with chosen [a], selecting a and b gives [a, b].
      if (_allGroupsLst.getSelectedIndex() >= 0) {
        Object[] values = _allGroupsLst.getSelectedValues();
        for (Object value : values) {
          String name = (String) value;
          if (!_selectedGroupsData.contains(name)) {
            _selectedGroupsData.add(name);
            // The list model fires no change events, so installing a new model over the same list
            // is what makes the JList show the new contents.
            _selectedGroupsLst.setModel(new StringListModel(_selectedGroupsData));
          }
        }
      }
    } else if (e.getSource() == _removeGroupBtn) {
      if (_selectedGroupsLst.getSelectedIndex() >= 0) {
        for (Object value : _selectedGroupsLst.getSelectedValues()) {
          String name = (String) value;
          // Removes the first equal name; the model is rebuilt after each removal.
          _selectedGroupsData.remove(name);
          _selectedGroupsLst.setModel(new StringListModel(_selectedGroupsData));
        }
      }

      // Users:
    } else if (e.getSource() == _addUserBtn) {
      if (_allUsersLst.getSelectedIndex() >= 0) {
        for (Object value : _allUsersLst.getSelectedValues()) {
          String login = (String) value;
          if (!_selectedUsersData.contains(login)) {
            _selectedUsersData.add(login);
            _selectedUsersLst.setModel(new StringListModel(_selectedUsersData));
          }
        }
      }
    } else if (e.getSource() == _removeUserBtn) {
      if (_selectedUsersLst.getSelectedIndex() >= 0) {
        for (Object value : _selectedUsersLst.getSelectedValues()) {
          String login = (String) value;
          _selectedUsersData.remove(login);
          _selectedUsersLst.setModel(new StringListModel(_selectedUsersData));
        }
      }
    } else if (e.getSource() == _addAllUserBtn) {
      // Clearing first makes the chosen list equal to the source in source order, dropping any
      // chosen logins not in the source.
      _selectedUsersData.clear();
      _selectedUsersData.addAll(_allUsersData);
      _selectedUsersLst.setModel(new StringListModel(_selectedUsersData));
    } else if (e.getSource() == _removeAllUserBtn) {
      _selectedUsersData.clear();
      _selectedUsersLst.setModel(new StringListModel(_selectedUsersData));
    } else if (e.getSource() == _addAllGroupBtn) {
      // Clearing first makes the chosen list equal to the group source in source order, dropping
      // any chosen names not in it.
      _selectedGroupsData.clear();
      _selectedGroupsData.addAll(_allGroupsData);
      _selectedGroupsLst.setModel(new StringListModel(_selectedGroupsData));
    } else if (e.getSource() == _removeAllGroupBtn) {
      _selectedGroupsData.clear();
      _selectedGroupsLst.setModel(new StringListModel(_selectedGroupsData));
    }

  }

  /**
   * Shows inactive users in light gray.
   */
  private class UserListCellRenderer
      extends DefaultListCellRenderer
  {

    // Implementation of ListCellRenderer
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {
      // DefaultListCellRenderer returns itself, so the setForeground call below colors the
      // returned component.
      Component component = super.getListCellRendererComponent(
          list, value, index, isSelected, cellHasFocus);

      String login = (String) value;
      // Null or empty values and logins missing from _login2User keep the default colors; inactive
      // users turn gray even when selected.
      if (login != null && login.length() > 0) {
        User user = _login2User.get(login);
        if (user != null && !user.isActive()) {
          setForeground(Color.lightGray);
        }
      }
      return component;
    }

  }

  /**
   * Very simple ListModel using a String list as input.
   */
  private static class StringListModel
      extends AbstractListModel
  {
    private static final long serialVersionUID = 0L;

    /**
     * Holds the caller's list by reference and notifies no listeners, so edits show only when the
     * JList repaints or gets a new model.
     */
    private final List<String> _list;

    private StringListModel(List<String> list) {
      _list = list;
    }

    public int getSize() {
      return _list.size();
    }

    public Object getElementAt(int index) {
      return _list.get(index);
    }

  }

}
