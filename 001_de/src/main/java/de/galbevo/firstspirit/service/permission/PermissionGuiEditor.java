/*
 * Builds and drives a Swing editor for one permissions value: a group tree beside a list of
 * groups, optional tabs per activity and optional script buttons, all created lazily by
 * getEditorComponent. Values come in through adopt or replaceValue. Both go through setValue and
 * setup, which fill the GroupTreeRoot's selected and deselected sets per activity; an inherited
 * value is resolved by walking up the store parents. save writes those sets back into the
 * Permissions object for a language. The _inherit flag and the lock state together decide whether
 * the tree and buttons are editable. The tree root is shared state that listeners, the propagate
 * action and PermissionsProvider callers all read and change; setup and save skip their tree work
 * until getEditorComponent has created it.
 */
package de.galbevo.firstspirit.service.permission;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.PermissionEditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomActivityEntries;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabeledNameEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPermission;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomScriptButtonEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomScriptButtons;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.access.editor.swing.AbstractValueGuiEditor;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ListInputDialog;
import de.galbevo.firstspirit.service.permission.groups.Group;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;
import de.galbevo.firstspirit.service.permission.gui.GroupTreeCellEditor;
import de.galbevo.firstspirit.service.permission.gui.GroupTreeCellRenderer;
import de.galbevo.firstspirit.service.permission.gui.GroupTreeNode;
import de.galbevo.firstspirit.service.permission.gui.GroupTreeRoot;
import de.galbevo.firstspirit.service.permission.gui.PermissionListCellRenderer;
import de.galbevo.firstspirit.service.permission.gui.PermissionListModel;
import de.galbevo.firstspirit.service.permission.scripting.PermissionEditorScriptContextImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

/**
 * FirstSpirit {@code fs-permission} Editor component for managing permissions.
 * In the inheritance mode the permissions will be inherited from the parent node.
 * In the define mode additional permissions can be set.
 * A further constraint is the lock mode which is used to disable all editing operations.
 * For each operation, it is possible to define a list of groups that are allowed and forbidden.
 */
public class PermissionGuiEditor
  extends AbstractValueGuiEditor
  implements ActionListener, ChangeListener, PermissionsProvider, ListSelectionListener, ChangeManaging<Permissions>
{

  /**
   * Logger.
   */
  public static final Class<PermissionGuiEditor> LOGGER = PermissionGuiEditor.class;
  /**
   * Outer frame returned by getEditorComponent; once it is set, the UI is not built again for this
   * editor instance.
   */
  private JPanel _component;
  /**
   * Checked means define mode and unchecked means inherit mode; it is created and listened to for
   * every element but added to the layout only for non-root elements.
   */
  private JCheckBox _permissionCheckBox;
  private JTree _tree;
  private JPopupMenu _menu;
  private JSplitPane _treePanel;
  /**
   * Shows the groups of the root's PermissionListModel; updatePermissionList replaces its renderer
   * to show the normalized state of the current activity.
   */
  private JList _permissions;
  /**
   * Null when the form defines no activities; otherwise each tab panel maps to an activity name
   * through the activity map, and the single split pane is moved into whichever tab is selected.
   */
  private JTabbedPane _operationTab;
  private ArrayList<JButton> _scriptButtons;
  /**
   * Group root loaded from the permission service and cached by getRoot.
   */
  private GroupRoot _root;
  private GroupTreeRoot _treeRoot;
  private String _onLoadScript;
  private String _onSaveScript;
  private String _onClickScript;
  /**
   * True while the element takes its permissions from a parent; getEditorComponent and setValue
   * only set it for non-root elements.
   */
  private boolean _inherit;
  private Priority _priority;

  @Override
  public GroupRoot getRoot()
  {
    // Resolves the group root on first use: the form's group name is looked up through the
    // connection's 'PermissionService' and the result is cached, so later calls skip the service.
    // A missing service raises IllegalStateException and an unknown group raises
    // GroupNotFoundException, so this method returns a non-null root or throws.
    if (_root == null)
    {
      final String groupName = getEditorValue().getForm().getGroup();
      final ClientPermissionService service = (ClientPermissionService) getHost().getConnection().getService(
        "PermissionService");

      if (service == null)
      {
        throw new IllegalStateException("Service 'PermissionService' not found!");
      }

      _root = service.getRoot(groupName);

      if (_root == null)
      {
        throw new GroupNotFoundException(groupName);
      }

    }
    return _root;
  }

  protected PermissionEditorValue getEditorValue()
  {
    return (PermissionEditorValue) super.getEditorValue();
  }

  @Override
  public void setLock(final boolean lock)
  {
    // A true lock value enables the checkbox and the permission list. onLockStateOrValueChanged
    // then enables the tree and script buttons only when the editor is locked and not inheriting.
    // The null checks cover calls made before getEditorComponent has built the widgets.
    super.setLock(lock);

    if (_permissionCheckBox != null)
    {
      _permissionCheckBox.setEnabled(lock);
    }

    if (_permissions != null)
    {
      _permissions.setEnabled(lock);
    }

    onLockStateOrValueChanged();
  }

  private void onLockStateOrValueChanged()
  {
    // Editing needs define mode and a set lock: locked with _inherit true keeps the tree
    // read-only, because the values shown belong to a parent.
    final boolean lockedNotInherit = isLocked() && !_inherit;

    // Tree
    if (_tree != null)
    {
      _tree.setEditable(lockedNotInherit);
      _tree.repaint();
    }

    // Script buttons
    if (_scriptButtons != null)
    {
      for (final JButton button : _scriptButtons)
      {
        button.setEnabled(lockedNotInherit);
      }
    }
  }

  /**
   * Starts true and is flipped once in setup, so the load script runs only the first time explicit
   * permissions are applied.
   */
  private AtomicBoolean _loaded = new AtomicBoolean(true);
  /**
   * Tree node under the mouse at the last press or release, or null when that click missed every
   * node; the propagate action copies from it.
   */
  private GroupTreeNode _lastTreeNode;
  /**
   * Properties carried between script runs: executeScript hands this map to each script context
   * and refills it from the context afterwards.
   */
  private HashMap<String, Object> _scriptProperties;
  /**
   * Maps each activity tab panel to its activity name, so updatePermissionList can find the
   * activity of the selected tab.
   */
  private HashMap<JPanel, String> _activityMap;
  /**
   * Activity names in tab order, so a tab index is also an index into getOperationNames.
   */
  private List<String> _activities;

  /**
   * True when the edited element is a Store itself, which has no parent to inherit from.
   */
  private boolean _isRoot;

  public boolean inherits()
  {
    return _inherit;
  }

  public Priority getPriority()
  {
    return _priority;
  }

  public GroupTreeRoot getTreeRoot()
  {
    return _treeRoot;
  }

  protected GroupTreeNode getLastTreeNode()
  {
    return _lastTreeNode;
  }

  protected void setLastTreeNode(final GroupTreeNode node)
  {
    _lastTreeNode = node;
  }

  protected HashMap<String, Object> getScriptProperties()
  {
    // Created on first use. executeScript clears and refills this same instance instead of
    // replacing it.
    if (_scriptProperties == null)
    {
      _scriptProperties = new HashMap<String, Object>();
    }
    return _scriptProperties;
  }

  protected HashMap<JPanel, String> getActivityMap()
  {
    if (_activityMap == null)
    {
      _activityMap = new HashMap<JPanel, String>();
    }
    return _activityMap;
  }

  protected Collection<String> getActivities()
  {
    if (_activities == null)
    {
      _activities = new ArrayList<String>();
    }
    return _activities;
  }

  @findbugs.SuppressWarnings("SE_BAD_FIELD")
  public JComponent getEditorComponent()
  {
    // Builds the UI once and caches it. It reads the priority, activities, script buttons and the
    // load, save and click script names from the form, and starts root elements in define mode and
    // all others in inherit mode. It wires the tree, permission list, tabs and checkbox to this
    // editor as listener. The tree starts non-editable; lock and value changes decide its
    // editability later.
    if (_component != null)
    {
      return _component;
    }

    // Form
    final GomPermission form = getEditorValue().getForm();

    // Display language
    final String displayLanguage = getContext().getBroker().requireSpecialist(UIAgent.TYPE).getDisplayLanguage().getAbbreviation();

    // Gui elements
    _isRoot = getStoreElement() instanceof Store;
    // A Store starts in define mode with the checkbox checked; any other element starts inheriting
    // until setValue reads the stored value.
    _inherit = !_isRoot;
    _priority = form.priority();

    // Forms from Gom form
    final GomScriptButtons scriptButtons = form.getButtons();
    final GomActivityEntries activities = form.getActivities();

    // Scripts
    _onLoadScript = form.getOnLoad();
    _onSaveScript = form.getOnSave();
    _onClickScript = form.getOnClick();

    // Gui components
    JPanel editor = new JPanel(new BorderLayout(3, 3));
    editor.setOpaque(false);

    _permissionCheckBox = new JCheckBox(getHost().getResourceBundle().getString(
      "de.galbevo.firstspirit.service.permission.PermissionEditorDefineTxt"));
    _permissionCheckBox.setSelected(_isRoot);
    _permissionCheckBox.addActionListener(this);
    _permissionCheckBox.setOpaque(false);

    // The checkbox is only shown for non-root elements
    if (!_isRoot)
    {
      editor.add(_permissionCheckBox, BorderLayout.NORTH);
    }
    // One tree root holds the selection state for every activity name, so switching tabs only
    // changes which activity's sets the tree shows.
    _treeRoot = new GroupTreeRoot(activities.names(), getRoot());
    _tree = new JTree(_treeRoot);
    // Cell editor and renderer receive this editor as PermissionsProvider; stateChanged reacts to
    // events whose source is the tree's cell editor.
    _tree.setCellEditor(new GroupTreeCellEditor(this, _tree));
    _tree.setCellRenderer(new GroupTreeCellRenderer(this));
    _tree.setEditable(false);
    String tooltip = getTooltip();
    if (tooltip != null)
    {
      _tree.setToolTipText(tooltip);
    }
    // Registered under the default focus key so the tree gets focus when the editor does;
    // focusRequested does the same directly.
    getContext().registerForFocus("EditorFocusDefault", _tree);

    _menu = new JPopupMenu();
    _menu.add(new PropagatePermissionAction());
    _tree.addMouseListener(new MouseAdapter()
    {
      // Press and release are both handled because Swing platforms differ in which of them is the
      // popup trigger; showPopup checks isPopupTrigger itself.
      @Override
      public void mousePressed(MouseEvent e)
      {
        showPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        showPopup(e);
      }

      public void showPopup(MouseEvent e)
      {
        boolean enabled = false;
        final TreePath path = getTree().getPathForLocation(e.getX(), e.getY());
        if (path != null)
        {
          // The clicked node is remembered even when no menu opens, and PropagatePermissionAction
          // later reads its states.
          setLastTreeNode((GroupTreeNode) path.getLastPathComponent());
          enabled = getLastTreeNode().getGroup().hasId();
        }
        else
        {
          setLastTreeNode(null);
        }
        // The menu opens only for a node whose group has an ID, with the lock set, on the platform
        // popup trigger.
        if (enabled && isLocked() && e.isPopupTrigger())
        {
          getMenu().show(e.getComponent(), e.getX(), e.getY());
        }
      }
    });

    // Set up tree form
    _treePanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
    _treePanel.setOpaque(false);
    final JScrollPane sp = new JScrollPane(_tree);
    sp.setBorder(BorderFactory.createEtchedBorder());
    sp.setBackground(getBackgroundColor());
    _treePanel.setLeftComponent(sp);

    // The preferred width is pinned to 100 pixels while the height follows the content, so long
    // group names do not widen the right side of the split.
    _permissions = new JList(new PermissionListModel(getRoot())) {
      @Override
      public Dimension getPreferredSize()
      {
        Dimension dim = super.getPreferredSize();
        dim.setSize(100, dim.getHeight());
        return dim;
      }
    };
    // Single selection, because valueChanged maps one selected group ID to one tree path.
    _permissions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _permissions.addListSelectionListener(this);
    final JScrollPane sp2 = new JScrollPane(_permissions);
    sp2.setBorder(BorderFactory.createEtchedBorder());
    sp2.setBackground(getBackgroundColor());
    sp2.setOpaque(false);
    _treePanel.setRightComponent(sp2);

    // Set up activities
    if (activities.isEmpty())
    {
      // Without activities the split pane goes straight into the editor, and the empty activity
      // name holds all selections.
      _operationTab = null;
      editor.add(_treePanel, BorderLayout.CENTER);
    }
    else
    {
      _operationTab = new JTabbedPane();
      _operationTab.setOpaque(false);

      boolean first = true;
      // Each activity gets its own tab panel, but only the first receives the shared split pane; a
      // Swing component has a single parent, so stateChanged moves it into the selected tab.
      for (final GomLabeledNameEntry entry : activities)
      {
        final String name = entry.getName();

        final String label = entry.label(displayLanguage);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        // Uses the localized label when there is one, otherwise the raw activity name.
        _operationTab.add(label == null ? name : label, panel);

        getActivityMap().put(panel, name);
        getActivities().add(name);

        if (first)
        {
          first = false;
          panel.add(_treePanel, BorderLayout.CENTER);
        }
      }

      // Added only after all tabs exist, so adding tabs does not call stateChanged while the
      // activity list is still incomplete.
      _operationTab.addChangeListener(this);
      editor.add(_operationTab, BorderLayout.CENTER);
      _treePanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    }

    // Set up form buttons
    if (!scriptButtons.isEmpty())
    {
      _scriptButtons = new ArrayList<JButton>();

      JPanel buttons = new JPanel();
      buttons.setOpaque(false);
      // Five columns, with as many rows as the buttons need.
      buttons.setLayout(new GridLayout(0, 5, 3, 3));

      final String masterLanguage = getHost().getProject().getMasterLanguage().getAbbreviation();
      for (final GomScriptButtonEntry entry : scriptButtons)
      {
        String label = entry.label(displayLanguage);
        // Falls back to the project master language when the button has no label in the display
        // language.
        if (label == null)
        {
          label = entry.label(masterLanguage);
        }
        JButton button = new JButton(label);
        button.setBorder(BorderFactory.createEtchedBorder());
        // Same rule as onLockStateOrValueChanged, which keeps the buttons up to date afterwards.
        button.setEnabled(isLocked() && !inherits());

        button.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(final ActionEvent e)
          {
            // The script name is resolved at click time for the editor's current language, not the
            // display language used for the label.
            executeScript(entry.script(getLanguage().getAbbreviation()));
          }
        });

        buttons.add(button);
        _scriptButtons.add(button);
      }
      editor.add(buttons, BorderLayout.SOUTH);
    }

    // Extra space goes 85 percent to the tree side of the split.
    _treePanel.setResizeWeight(0.85);
    _treePanel.setDividerLocation(0.85);

    _component = getFrame(editor, GuiUtil.getPreferredEditorWidth(), true);
    return _component;
  }

  @Override
  protected void focusRequested()
  {
    _tree.requestFocusInWindow();
  }

  protected JPopupMenu getMenu()
  {
    return _menu;
  }

  protected JTree getTree()
  {
    return _tree;
  }

  private void updatePermissionList()
  {
    // Recomputes how the permission list shows each group for the current activity: the selected
    // tab's activity, or the empty name when there are no tabs or none is selected. The tree
    // root's selected and deselected sets go through PermissionUtil.normalize with the priority
    // ordinal, and a new renderer carrying the result replaces the old one. Returns early before
    // the tree root exists.
    if (getTreeRoot() == null)
    {
      return;
    }
    String name;
    if (_operationTab == null || _operationTab.getSelectedIndex() == -1)
    {
      name = "";
    }
    else
    {
      name = getActivityMap().get(_operationTab.getSelectedComponent());
    }
    final Set<String> selected = getTreeRoot().getSelected(name);
    final Set<String> deselected = getTreeRoot().getDeselected(name);
    _permissions.setCellRenderer(new PermissionListCellRenderer(getRoot(),
      PermissionUtil.normalize(getRoot(), selected, deselected, _priority.ordinal())));
    _permissions.repaint();
  }

  protected void executeScript(final String scriptName)
  {
    // Scripts
    final TemplateStoreRoot templateStore = getHost().getTemplateStoreRoot();
    // Looks the script up by name in the template store; an unknown name does nothing.
    final Script script = templateStore.getScripts().getScriptByName(scriptName);
    if (script != null)
    {
      Map<String, Object> properties = getScriptProperties();
      // The script receives one parameter, 'context', built over this editor, the host, the store
      // element and the shared property map.
      PermissionEditorScriptContextImpl context = new PermissionEditorScriptContextImpl(this, getHost(), script,
        getStoreElement(), properties);
      try
      {
        // The executable is taken for the project's first template set; a project without template
        // sets makes get(0) throw, and the catch below logs it.
        final Executable executable = script.getExecutable(getHost().getProject().getTemplateSets().get(0));
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("context", context);
        executable.execute(params);

        // The map is cleared before it is refilled from the context, so a property the script
        // removed is also gone for the next script.
        properties.clear();
        for (String name : context.getProperties())
        {
          properties.put(name, context.getProperty(name));
        }
      }
      catch (Exception e)
      {
        // Failures are only logged; the editor carries on with its current state.
        Logging.logError("Error executing script!", e, LOGGER);
      }
    }
  }

  @Override
  protected void adopt(Language language)
  {
    // Loads the value for the given language into the UI through setValue; the assertion expects
    // the editor value to supply a Permissions object for every language.
    Permissions permissions = getEditorValue().get(language);
    assert (permissions != null);
    setValue(permissions);
  }

  private void setup(Permissions permissions, boolean respectInherit)
  {
    // Copies a Permissions value into the tree root. With respectInherit set and an inherited
    // value, it shows the nearest parent's explicit permissions instead, or clears every activity
    // when no parent supplies any. Otherwise each activity's selections are cleared and replaced
    // by the value's explicit allowed and forbidden sets.
    if (permissions == null || getTreeRoot() == null)
    {
      return;
    }

    if (respectInherit && permissions.isInherited())
    {
      Permissions parentPermissions = parentPermissions();
      if (parentPermissions == null)
      {
        for (String activity : permissions.getActivityNames())
        {
          getTreeRoot().clearSelections(activity);
        }
        repaintTree();
      }
      else
      {
        // Passing false stops the recursion after one level; parentPermissions only returns values
        // that are not inherited.
        setup(parentPermissions, false);
      }
    }
    else
    {
      for (String activity : permissions.getActivityNames())
      {
        getTreeRoot().clearSelections(activity);
        getTreeRoot().setSelected(activity, permissions.getAllowedExplicit(activity));
        getTreeRoot().setDeselected(activity, permissions.getForbiddenExplicit(activity));
      }
      repaintTree();

      // compareAndSet makes the load script run once, the first time permissions are applied
      // here; for an inherited value these are the parent permissions.
      if (_loaded.compareAndSet(true, false) && _onLoadScript != null)
      {
        executeScript(_onLoadScript);
      }
    }
  }

  private Permissions parentPermissions()
  {
    // Walks up the IDProvider parents and returns the first value stored in the meta data under
    // this form's name that, for the current language, is not inherited. For example, with parent
    // A inheriting and grandparent B defining, B's value is returned. Null results when the
    // element is not an IDProvider, when the top is reached, or at a parent whose meta data the
    // user cannot see.
    StoreElement currentStoreElement = getStoreElement();
    if (currentStoreElement instanceof IDProvider)
    {
      IDProvider element = (IDProvider) currentStoreElement;

      // find first parent element with permission data for this field
      for (IDProvider parent = element.getParent(); parent != null; parent = parent.getParent())
      {
        if (!parent.getPermission().canMetaSee())
        {
          // Stops here instead of skipping past a parent whose meta data is hidden, so nothing
          // above it is used.
          return null;
        }
        Data metaData = parent.getMeta();
        if (metaData != null)
        {
          DataValue value = metaData.get(getEditorValue().getForm().name());
          if (value != null)
          {
            EditorValue<?> editor = value.getEditor();
            if (editor instanceof PermissionEditorValue)
            {
              final PermissionEditorValue pev = (PermissionEditorValue) editor;
              Permissions permissions = pev.get(getLanguage());
              if (!permissions.isInherited())
              {
                return permissions;
              }
            }
          }
        }
      }
    }

    return null;
  }

  @Override
  protected void save(Language language) throws InvalidValueException
  {
    // Runs the save script even before the UI exists; only the tree-dependent write below is
    // skipped then.
    if (_onSaveScript != null)
    {
      executeScript(_onSaveScript);
    }

    if (getTreeRoot() == null)
    {
      return;
    }

    Permissions permissions = getEditorValue().get(language);
    // The inherit flag and priority are always written. The allowed and forbidden sets per
    // activity are written only for a defined value, or for every value while the TsFeatures flag
    // checked here is disabled; otherwise an inherited value keeps its stored sets.
    permissions.setInherited(_inherit);
    permissions.setPriority(getPriority());
    if (TsFeatures.CORE_12016.isDisabled() || !permissions.isInherited())
    {
      List<String> activities = permissions.getActivityNames();

      for (String activity : activities)
      {
        permissions.setAllowed(activity, getTreeRoot().getSelected(activity));
        permissions.setForbidden(activity, getTreeRoot().getDeselected(activity));
      }
    }
  }

  @Override
  public void validate() throws InvalidValueException
  {
    // Wartet auf Implementierung
  }

  public void executeClickScript()
  {
    // Runs the form's click script if one is configured, otherwise does nothing.
    if (_onClickScript != null)
    {
      executeScript(_onClickScript);
    }
  }

  /**
   * Popup action that copies the clicked tree node's state into descendants that define their own
   * permissions. It collects each descendant with a non-inherited value for this field and lets
   * the user choose some in a list dialog. For each choice it merges the node's sets with the
   * child's explicit ones per activity and writes the meta data back. Any failure is logged and
   * shown in an error dialog.
   */
  @findbugs.SuppressWarnings("SE_BAD_FIELD")
  public class PropagatePermissionAction
    extends AbstractAction
  {

    public PropagatePermissionAction()
    {
      super(getHost().getResourceBundle().getString(
        "de.galbevo.firstspirit.service.permission.PermissionEditorPropagateTxt"));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        final List<IDProvider> storeElements = new ArrayList<IDProvider>();
        for (IDProvider child : getStoreElement().getChildren(IDProvider.class, true))
        {
          final Data data = child.getMeta();
          final PermissionEditorValue editor = (PermissionEditorValue) data.get(getName()).getEditor();
          // Only descendants with their own definition are offered; inheriting ones are left out
          // of the dialog.
          if (!editor.get(getLanguage()).isInherited())
          {
            storeElements.add(child);
          }
        }
        if (storeElements.size() > 0)
        {
          final Vector<String> allParams = new Vector<String>();
          for (IDProvider element : storeElements)
          {
            // Each entry reads 'name (ID:id)'; the ID is parsed back out of this text below, so
            // the format and the parsing must stay in step.
            allParams.add(element.getName() + " (ID:" + element.getId() + ")");
          }

          final ListInputDialog ld = new ListInputDialog(getHost().getMasterFrame(), allParams, getHost()
            .getResourceBundle().getString("de.galbevo.firstspirit.service.permission.PermissionEditorPropagateInfoTxt"),
            getHost().getResourceBundle().
              getString("de.galbevo.firstspirit.service.permission.PermissionEditorPropagateTxt"), true, false);
          // Indexes of the chosen rows in allParams.
          final int[] results = ld.getResults();
          for (int i : results)
          {
            final String name = allParams.get(i);
            final int idIndex = name.indexOf("(ID:");
            // Takes the text after '(ID:' up to the final ')'; for 'News (ID:42)' this gives '42',
            // which is compared with each element's ID as a string.
            final String selID = name.substring(idIndex + 4, name.length() - 1);
            for (IDProvider element : storeElements)
            {
              final String id = String.valueOf(element.getId());
              if (selID.equals(id))
              {
                final Data data = element.getMeta();
                final PermissionEditorValue editor = (PermissionEditorValue) data.get(getName()).getEditor();
                Permissions permissions =
                  editor.get(getLanguage());
                for (String operation : getActivities())
                {
                  Set<String> selected = getLastTreeNode().getSelected(operation);
                  Set<String> deselected = getLastTreeNode().getDeselected(operation);
                  Set<String> inherited = getLastTreeNode().getSelected(operation);

                  // The node's own path is added to the set that matches its state for this
                  // activity, so the child then allows or forbids that group too.
                  int state = getLastTreeNode().getState(operation);
                  if (state == GroupTreeNode.SELECTED)
                  {
                    selected.add(getLastTreeNode().getPath());
                  }
                  else if (state == GroupTreeNode.DESELECTED)
                  {
                    deselected.add(getLastTreeNode().getPath());
                  }
                  else if (state == GroupTreeNode.INHERITED)
                  {
                    inherited.add(getLastTreeNode().getPath());
                  }

                  Set<String> allowed = permissions.getAllowedExplicit(operation);
                  Set<String> forbidden = permissions.getForbiddenExplicit(operation);

                  inherited.removeAll(allowed);
                  inherited.removeAll(forbidden);

                  // The child's explicit sets are merged in, so its existing grants and denials
                  // stay next to the copied node state.
                  selected.addAll(allowed);
                  deselected.addAll(forbidden);

                  permissions.setAllowed(operation, selected);
                  permissions.setForbidden(operation, deselected);
                }
                // Writing the meta data back is what stores the changed permissions on the child.
                element.setMeta(data);
              }
            }
          }
        }
        else
        {
          CMSDialog.showInfoDialog(
            getHost().getResourceBundle().getString("de.galbevo.firstspirit.service.permission.PermissionEditorPropagate.NoChildsTxt"));
        }
      }
      catch (Exception exc)
      {
        Logging.logError("Permission propagate error: " + exc.getMessage(), LOGGER);
        CMSDialog.showErrorDialog(
          getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_UnexpectedErrorMsg") + " " + exc.getMessage());
      }
    }
  }

  @Override
  protected GuiHost getHost()
  {
    // Overridden without any change in behaviour, which lets other code in this package call it.
    return super.getHost();
  }

  @Override
  protected Language getLanguage()
  {
    return super.getLanguage();
  }


  public void actionPerformed(final ActionEvent e)
  {
    // Handles the define checkbox. Unchecking asks for confirmation, and on yes switches to
    // inherit mode, clears all activities and shows the parent's permissions. Checking always
    // switches to define mode and keeps the sets on display unless the user answers no, which
    // clears them. Every action event, from the checkbox or not, marks the editor changed and
    // refreshes the permission list.
    if (e.getSource() == _permissionCheckBox)
    {
      if (!_permissionCheckBox.isSelected())
      {
        int i = CMSDialog.showYesNoDialog(
          getHost().getResourceBundle().getString("de.galbevo.firstspirit.service.permission.PermissionEditorInheritTxt"),
          getHost().getResourceBundle().getString("de.galbevo.firstspirit.service.permission.PermissionEditorDropDefinitionsTxt"));
        // The dialog result is compared against YES here and NO in the define branch; any other
        // answer re-selects the checkbox, so the editor stays in define mode unless the user
        // confirms inheritance.
        if (i == CMSDialog.YES)
        {
          _inherit = true;
          resetPermissions();
          // parentPermissions may return null; setup then returns at once and the cleared tree
          // stays empty.
          setup(parentPermissions(), false); // inherit from parent
        }
        else
        {
          _permissionCheckBox.setSelected(true);
        }
      }
      else
      {
        _inherit = false;
        int i = CMSDialog.showYesNoDialog(
          getHost().getResourceBundle().getString("de.galbevo.firstspirit.service.permission.PermissionEditorDefineTxt"),
          getHost().getResourceBundle().getString("de.galbevo.firstspirit.service.permission.PermissionEditorDoInheritTxt"));
        if (i == CMSDialog.NO)
        {
          resetPermissions();    // clear permissions
        }
      }

      // always set lock state again to enable 'inherit' state
      setLock(isLocked());
    }

    setChanged(true);
    updatePermissionList();
  }

  private void resetPermissions()
  {
    // Clears both sets for each activity name; with an empty activity list the loop does not run.
    for (int j = 0; j < getOperationNames().length; j++)
    {
      String name = getOperationNames()[j];
      if (getTreeRoot() != null)
      {
        getTreeRoot().clearSelections(name);
      }
    }
  }

  public void stateChanged(final ChangeEvent e)
  {
    // On a tab change the shared split pane moves into the newly selected tab, the tree root
    // switches to that activity, and any open cell edit is cancelled before the repaint. Events
    // from the tree's cell editor instead mark the editor changed. Both paths refresh the
    // permission list.
    if (e.getSource() == _operationTab)
    {
      int index = _operationTab.getSelectedIndex();
      if (index != -1)
      {
        // Tab index and activity index match because tabs and activity names were added in the
        // same loop.
        String name = getOperationNames()[index];
        JPanel panel = (JPanel) _operationTab.getComponentAt(index);
        panel.add(_treePanel, BorderLayout.CENTER);
        getTreeRoot().setCurrentName(name);
        getTree().cancelEditing();
        getTree().repaint();
      }
      updatePermissionList();
    }
    else if (e.getSource() == getTree().getCellEditor())
    {
      setChanged(true);
      updatePermissionList();
    }
  }

  public void valueChanged(final ListSelectionEvent e)
  {
    // Selecting a group in the permission list selects the matching node in the tree.
    if (e.getSource() == _permissions)
    {
      final String groupId = (String) _permissions.getSelectedValue();
      final TreePath path = getTreeRoot().getTreePath(groupId);
      getTree().setSelectionPath(path);
    }
  }

  public Group[] getAllowed(String name)
  {
    // A null activity name maps to the empty name, which holds the selections when the form has no
    // activities; the stored paths are turned into Group objects through the root.
    if (name == null)
    {
      name = "";
    }
    return PermissionUtil.getGroups(getRoot(), getTreeRoot().getSelected(name));
  }

  public Group[] getForbidden(String name)
  {
    if (name == null)
    {
      name = "";
    }
    return PermissionUtil.getGroups(getRoot(), getTreeRoot().getDeselected(name));
  }

  public String[] getOperationNames()
  {
    // Returns a new array in tab order on each call.
    final Collection<String> names = getActivities();
    return names.toArray(new String[names.size()]);
  }

  public void setAllowed(String name, final Group[] groups)
  {
    // Replaces the allowed set for one activity with the paths of the groups that have an ID;
    // groups without one are dropped. Unlike actionPerformed, this does not mark the editor
    // changed.
    List<String> selected = new ArrayList<String>(groups.length);
    for (Group group : groups)
    {
      if (group.hasId())
      {
        selected.add(group.getPath());
      }
    }
    if (getTreeRoot() != null)
    {
      getTreeRoot().setSelected(name, selected);
    }
    repaintTree();
    updatePermissionList();
  }

  public void setForbidden(String name, final Group[] groups)
  {
    // Same as setAllowed, but for the forbidden set.
    List<String> deselected = new ArrayList<String>(groups.length);
    for (Group group : groups)
    {
      if (group.hasId())
      {
        deselected.add(group.getPath());
      }
    }
    if (getTreeRoot() != null)
    {
      getTreeRoot().setDeselected(name, deselected);
    }
    repaintTree();
    updatePermissionList();
  }

  public void clearSelections(String operationName)
  {
    // Clears both sets for one activity, then repaints the tree and refreshes the list.
    if (getTreeRoot() != null)
    {
      getTreeRoot().clearSelections(operationName);
    }
    repaintTree();
    updatePermissionList();
  }

  private void repaintTree()
  {
    if (getTree() != null)
    {
      getTree().repaint();
    }
  }

  // ChangeManaging implementation
  @Override
  public boolean hasChanges()
  {
    // Reports the change flag set by UI edits, clearValue and replaceValue.
    return hasChanged();
  }

  @Override
  public void clearValue()
  {
    // Releases the lock, clears every activity's selections and marks the value changed; the
    // inherit flag is kept as it is.
    setLock(false);
    resetPermissions();
    updatePermissionList();
    repaintTree();
    setChanged(true);
  }

  @Override
  public void replaceValue(final Permissions permissions)
  {
    // A null value is treated as a request to clear.
    if (permissions == null)
    {
      clearValue();
      return;
    }

    setValue(permissions);
    setChanged(true);
  }

  private void setValue(final Permissions permissions)
  {
    // Shared by adopt and replaceValue. A root never inherits; otherwise the mode follows the
    // value. The checkbox and editability are synced before setup loads the tree with inheritance
    // resolved.
    _inherit = !_isRoot && permissions.isInherited();

    if (_permissionCheckBox != null)
    {
      _permissionCheckBox.setSelected(!_inherit);
    }
    // Adapt lock mode
    onLockStateOrValueChanged();

    setup(permissions, true);
    updatePermissionList();
    repaintTree();
  }
}
