/*
 * Shows a modal dialog that lists each publish group of one package together with the highest
 * package version carrying that group, and lets the user publish the package for the selected
 * group or for all groups. Construction does all the work. init stores the collaborators,
 * initGroups builds the shared _groupVersions list, and initGui builds a sorted table over that
 * list, wires the two buttons and shows the dialog. The table model, the selection listener and
 * both publish actions all index _groupVersions through the sorter's model index, and
 * findAllTargetSubscriptions turns groups into the package's target subscriptions. Each publish
 * call runs on a new thread and reports its outcome in dialogs over the host's master frame.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.PublishPackageException;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.service.ppool.SubscriptionImpl;
import de.galbevo.firstspirit.service.ppool.util.TargetSubscriptionsFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class PublishPackageDialog extends SelfDisposingDialog {
  private JTable _table;
  private TableSorter _sorter;
  private GuiHost _host;
  private PackageManager _packageService;
  private Package _packToPublish;
  /**
   * One entry per distinct publish group. Table model row indexes are indexes into this list, so
   * view rows must be mapped through the sorter first.
   */
  private List<PublishGroupVersionHelper> _groupVersions;
  /**
   * Button that publishes for the selected row only; the selection listener keeps it enabled only
   * while that row's group has at least one target subscription.
   */
  private JButton _publish;
  
  
  /**
   * Class handed to every Logging call as the log category.
   */
  private final static Class<PublishPackageDialog> LOGGER = PublishPackageDialog.class;
  
  /**
   * Creates a new instance of this class.
   */
  public PublishPackageDialog(
      final Frame parent, 
      final GuiHost host,
      final PackageManager packageService,
      final Package toPublish) {
    super(parent);
    // initGui ends by showing the modal dialog, so this constructor returns only after the dialog
    // has been closed.
    this.init(host, packageService, toPublish);
  }
  
  /**
   * Creates a new instance of this class.
   */
  public PublishPackageDialog(
      final JDialog parent, 
      final GuiHost host,
      final PackageManager packageService,
      final Package toPublish) {
    super(parent);
    // Same setup as the Frame constructor; only the owner type differs.
    this.init(host, packageService, toPublish);
  }
  
  /**
   * Initializes this class.
   */
  private void init(
      final GuiHost host, 
      final PackageManager packageService, 
      final Package toPublish) {
    this._host = host;
    this._packageService = packageService;
    this._packToPublish = toPublish;
    
    // initGroups must run before initGui, because the table model created there reads
    // _groupVersions for its row count and cell values.
    this.initGroups();
    this.initGui();
  }
  
  /**
   * Initializes the groups and versions.
   */
  @SuppressWarnings("unchecked")
  private void initGroups() {
    // Maps a publish group id to the entry with the newest version seen so far for that group.
    final Map<Long, PublishGroupVersionHelper> groupVersions = new Hashtable<Long, PublishGroupVersionHelper>();
    final List<PackageVersion> versions = this._packToPublish.getVersions();
    
    for (final PackageVersion version : versions) {
      final Set<PublishGroup> publishGroups = version.getPublishGroups();
      
      for (final PublishGroup group : publishGroups) {
        PublishGroupVersionHelper element = new PublishGroupVersionHelper(group, version);
        final PublishGroupVersionHelper oldElement = groupVersions.get(group.getId());
        
        if (oldElement != null) {
          // Keeps the stored entry when its version number is at least the new one, so each group
          // ends with its highest version, or the first one seen on a tie. Example: group 7 found
          // in versions 2 and 5 yields version 5 in either order.
          if (oldElement._version.getVersion() >= element._version.getVersion()) {
            element = oldElement;
          }
        }
        
        groupVersions.put(group.getId(), element);
      }
    }
    
    // The map values are copied into a list so table rows get fixed indexes; the row order is
    // whatever order the map returns, until the sorter reorders the view.
    this._groupVersions = new ArrayList<PublishGroupVersionHelper>(groupVersions.values());
  }
  
  /**
   * Initializes the GUI components.
   */
  private void initGui() {
    this.setModal(true);
    // The title resource takes the package name as its single argument.
    this.setTitle(this._host.getResourceBundle().getString(
        "firstspirit.gui.client.packagepool.PublishPackageDialog.Title", 
        new String[] {this._packToPublish.getName()}));

    final JPanel contentPane = new BgrdPanel(new BorderLayout());
    contentPane.setOpaque(false);
    this.getContentPane().add(contentPane);
    
    // The table displays the sorter, not the model directly, so every view row index must go
    // through _sorter.modelIndex before it is used on _groupVersions.
    this._table = new DoubleClickTable(this._sorter = new TableSorter(new GroupsVersionTableModel()));
    // Starts the view sorted on column 0, the group name.
    this._sorter.setSortingStatus(0, 1);

    final ListSelectionModel selModel = new DefaultListSelectionModel();
    // Single selection guarantees both the listener and the publish action deal with exactly one
    // row.
    selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    this._table.setSelectionModel(selModel);
    this._table.getTableHeader().setReorderingAllowed(false);
    this._sorter.setTableHeader(this._table.getTableHeader());
    
    // _publish is only assigned further down in this method; the listener can still use it because
    // selection changes happen only after the GUI exists.
    this._table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(final ListSelectionEvent e) {
        final int index = _table.getSelectedRow();
        
        if (index == -1) {
          // No selected row means nothing to publish, so the button is disabled.
          _publish.setEnabled(false);
        } else {
          final int modelIndex = _sorter.modelIndex(index);
          final PublishGroupVersionHelper groupVersion = _groupVersions.get(modelIndex);
          final List<PublishGroupVersionHelper> list = new ArrayList<PublishGroupVersionHelper>();
          list.add(groupVersion);
          // A one-element list restricts the lookup to this row's group; the button is enabled
          // only when that group has at least one target subscription.
          final List<Subscription> subs = findAllTargetSubscriptions(list);
          _publish.setEnabled(!subs.isEmpty());
        }
      }
    });
    
    // Column 1, the version number, is pinned to exactly 60 pixels by equal minimum, preferred and
    // maximum widths.
    final TableColumn column = this._table.getColumnModel().getColumn(1);
    column.setMinWidth(60);
    column.setPreferredWidth(60);
    column.setMaxWidth(60);
    this._table.getTableHeader().setResizingColumn(column);
    
    final JScrollPane scroll = new JScrollPane(this._table);
    scroll.createHorizontalScrollBar();
    scroll.setOpaque(false);
    scroll.setBorder(BorderFactory.createEtchedBorder());
    contentPane.add(scroll, BorderLayout.CENTER);
    
    final JPanel btnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
    btnLine.setOpaque(false);
    this._publish = new FsButton(this._host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.Publish"));
    this._publish.setOpaque(false);
    this._publish.setEnabled(false);
    this._publish.addActionListener(new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        final int index = _table.getSelectedRow();
        // The action does nothing if no row is selected, for example after a double-click that
        // cleared the selection.
        if (index == -1) {
          return;
        }
        final int modelIndex = _sorter.modelIndex(index);
        final PublishGroupVersionHelper groupVersion = _groupVersions.get(modelIndex);
        final List<PublishGroupVersionHelper> list = new ArrayList<PublishGroupVersionHelper>();
        list.add(groupVersion);
        // The subscriptions are computed here only for the log lines below; the publish call
        // itself takes just the group.
        final List<Subscription> targetSubscriptions = findAllTargetSubscriptions(list);
  
        Logging.logInfo("publishing package '"+_packToPublish.getName()+"' for publish group '"+groupVersion._group.getName()+"'", LOGGER);
        Logging.logInfo("target subscriptions("+targetSubscriptions.size()+"): "+targetSubscriptions, LOGGER);

        CMSDialog.showInfoDialog(PublishPackageDialog.this,
          _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishMsg"));

        // The publish call runs on its own thread, so the dialog's event handling is not held up
        // while it works; results are shown over the host's master frame rather than this dialog.
        Runnable importRun = new Runnable() {
          public void run() {
            try {
              // Publishes the package for the selected row's publish group only.
              _packToPublish.publishPackage(groupVersion._group);
              Logging.logInfo("package published successful", LOGGER);
              CMSDialog.showInfoDialog(_host.getMasterFrame(),
                _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishSuccessMsg"));
            }
            catch(PublishPackageException ex) {
              // PublishPackageException carries the number of updated subscriptions and the names
              // of failed ones, and both fill the detailed error message. It must be caught before
              // the generic Exception clause.
              Logging.logError(ex.getMessage()+" - "+ex.getErrorSubscriptionNames(), LOGGER);
              CMSDialog.showErrorDialog(_host.getMasterFrame(),
                _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishErrorDetailMsg",
                new String[] { String.valueOf(ex.getUpdateSubscriptionsCount()), ex.getErrorSubscriptionNames().toString()}),
                ex);
            }
            catch(Exception ex) {
              // Any other failure gets the generic error message, with the exception attached to
              // the dialog.
              Logging.logError(ex.getMessage(), ex, LOGGER);
              CMSDialog.showErrorDialog(_host.getMasterFrame(),
                _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishErrorMsg"),
                ex);
            }
          }
        };
        
        new Thread(importRun).start();
      }
    });
    btnLine.add(this._publish);
    
    JButton publishAll = new FsButton(this._host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishAll"));
    publishAll.setOpaque(false);
    // Unlike the single-group button, this one is always enabled, even when no group has a target
    // subscription.
    publishAll.setEnabled(true);
    publishAll.addActionListener(new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        // Subscriptions for all groups are gathered only for logging; the publish call below
        // passes no group.
        final List<Subscription> targetSubscriptions = findAllTargetSubscriptions(_groupVersions);
  
        Logging.logInfo("publishing package '"+_packToPublish.getName()+"'", LOGGER);
        Logging.logInfo("target subscriptions("+targetSubscriptions.size()+"): "+targetSubscriptions, LOGGER);

        CMSDialog.showInfoDialog(PublishPackageDialog.this,
          _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishMsg"));
        
        
        Runnable importRun = new Runnable() {
          public void run() {
            try {
              // Publishes without naming a group, in contrast to the single-group call above.
              _packToPublish.publishPackage();
              Logging.logInfo("package published successful", LOGGER);
              CMSDialog.showInfoDialog(_host.getMasterFrame(),
                _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishSuccessMsg"));
            }
            catch(PublishPackageException ex) {
              Logging.logError(ex.getMessage()+" - "+ex.getErrorSubscriptionNames(), LOGGER);
              CMSDialog.showErrorDialog(_host.getMasterFrame(),
                _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishErrorDetailMsg",
                new String[] { String.valueOf(ex.getUpdateSubscriptionsCount()), ex.getErrorSubscriptionNames().toString()}),
                ex);
            }
            catch(Exception ex) {
              Logging.logError(ex.getMessage(), ex, LOGGER);
              CMSDialog.showErrorDialog(_host.getMasterFrame(),
                _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.PublishErrorMsg"),
                ex);
            }
          }
        };
        
        new Thread(importRun).start();
      }
    });
    btnLine.add(publishAll);
    contentPane.add(btnLine, BorderLayout.SOUTH);
    
    // pack must come before centring, which relies on the computed preferred size.
    this.pack();
    
    final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres on the screen. With a 1920x1080 screen and a 600x400 preferred size, the top-left
    // corner is (660, 340).
    this.setLocation(
        (d.width - this.getPreferredSize().width) / 2, 
        (d.height - this.getPreferredSize().height) / 2);
    
    // For this modal dialog the call blocks until the dialog is closed.
    this.setVisible(true);
  }
  
  
  
  /* =================== utils =================== */
  
  /**
   * Returns a list of all target subscriptions for this package and all 
   * the publish groups for the given versions.
   * The list might be empty but never <code>null</code>.
   * 
   * @param groups list containing objects of type {@link PublishGroupVersionHelper}.
   */
  private List<Subscription> findAllTargetSubscriptions(List<PublishGroupVersionHelper> groups) {
    // A set merges repeated group ids, so each group is passed to the filter once however many
    // helpers name it.
    final Set<Long> groupIds = new HashSet<Long>();
    for(PublishGroupVersionHelper helper: groups) {
      groupIds.add(helper._group.getId());
    }
    
    // The filter selects subscriptions of this package for the collected group ids. The result is
    // copied into a new ArrayList so callers can index it and test isEmpty.
    return new ArrayList<Subscription>(this._packageService.getSubscriptions(
      new TargetSubscriptionsFilter(groupIds, this._packToPublish.getId())));
  }
  
  
  /* =================== sub-classes =================== */
  
  /**
   * Doubleclick-able table.
   */
  private class DoubleClickTable extends JTable {
    
    public DoubleClickTable(final TableModel model) {
      super(model);
    }

    public void processMouseEvent(final MouseEvent me) {
      super.processMouseEvent(me);
      
      // Only the MOUSE_CLICKED event with a click count of two triggers publishing. doClick does
      // nothing on a disabled Swing button, so double-clicking a row without target subscriptions
      // publishes nothing.
      if ((me.getClickCount() == 2) && (me.getID() == MouseEvent.MOUSE_CLICKED)) {
        _publish.doClick();
      }
    }
  }
  
  /**
   * Table model for the published groups and related versions.
   */
  private class GroupsVersionTableModel extends AbstractTableModel {
    /** caches the list of target subscriptions for selected publish groups */
    private Map<PublishGroupVersionHelper, String> _targetSubsCache = new HashMap<PublishGroupVersionHelper, String>();
    
    public GroupsVersionTableModel() {
    }
    
    public int getColumnCount() {
      return 4;
    }

    public int getRowCount() {
      // One row per entry of the shared group list.
      return _groupVersions.size();
    }

    public Class<?> getColumnClass(final int index) {
      // Column 1 reports Integer, matching the version number returned for it; every other column
      // is text.
      return (index == 1) ? Integer.class : String.class;
    }

    public Object getValueAt(final int rowIndex, final int columnIndex) {
      final PublishGroupVersionHelper groupVersion = _groupVersions.get(rowIndex);
      
      switch (columnIndex) {
      case 0:
        return groupVersion._group.getName();
      case 1:
        // Column 1 holds the version number and column 2 the version tag.
        return groupVersion._version.getVersion();
      case 2:
        return groupVersion._version.getTag();
      case 3: {
        // Column 3 queries subscriptions and may look up projects, so the joined names are cached
        // per helper. The equals and hashCode of PublishGroupVersionHelper make that key work.
        String result = this._targetSubsCache.get(groupVersion);
        
        if (result == null) {
          final StringBuffer buf = new StringBuffer();
          final List<PublishGroupVersionHelper> list = new ArrayList<PublishGroupVersionHelper>();
          list.add(groupVersion);

          final List<Subscription> subs = findAllTargetSubscriptions(list);
          
          for (int i = 0; i < subs.size(); i++) {
            String projectName = null;
            Project subscriber = subs.get(i).getSubscriber();
            
            // If the subscription has no subscriber object, the name is looked up by subscriber id
            // through the host's connection. Any exception or missing project leaves the name
            // null, and that subscription is left out.
            if(subscriber == null) {
              try {
                Project project = _host.getConnection().getProjectById(((SubscriptionImpl)subs.get(i)).getSubscriberId());
                if(project != null) {
                  projectName = project.getName();
                } 
              } catch(Exception _ex) {
              }
            } else {
              projectName = subscriber.getName();
            }

            // Names are joined with a comma and a space, so subscriptions of projects A, B and C
            // give "A, B, C".
            if (projectName != null) {
              buf.append(projectName);
              
              if (i < subs.size()-1) {
                buf.append(", ");
              }
            }
          }
          
          result = buf.toString();
          this._targetSubsCache.put(groupVersion, result);
        }
        
        return result;
      }
      }
      
      // Returned for any column index outside 0 to 3.
      return "???";
    }
    
    public String getColumnName(final int column) {
      switch (column) {
      case 0:
        return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.GroupName");
      case 1:
        return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.Nr");
      case 2:
        return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.Version");
      case 3:
        return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PublishPackageDialog.Projects");
      }
      // Header text for any column index outside 0 to 3.
      return "???";
    }
    
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
      // All cells are read-only; the table is only used for selection.
      return false;
    }
  }
  
  /**
   * Little helper class.
   */
  private class PublishGroupVersionHelper {
    public PublishGroup _group;
    public PackageVersion _version;
    
    public PublishGroupVersionHelper(final PublishGroup group, final PackageVersion version) {
      this._group = group;
      this._version = version;
    }
    
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (obj instanceof PublishGroupVersionHelper) {
        final PublishGroupVersionHelper other = (PublishGroupVersionHelper) obj;
        // Two helpers are equal when their group ids match and their versions are equal.
        return other._group.getId() == this._group.getId() && 
               other._version.equals(this._version);
      } else {
        return false;
      }
    }
    
    public int hashCode() {
      // XOR of the int-cast group id and the version's hash. Equal helpers share the id and have
      // equal versions, so their hash codes match.
      return (int) this._group.getId() ^ this._version.hashCode();
    }

  }

}
