/*
 * Shows the server's installed modules and their components in a sortable tree table. It drives
 * install, uninstall, configuration, component update and service start, stop and autostart
 * through the module and service managers fetched from the server connection. initPanel must run
 * first, since it builds the model, table and buttons. ModuleSelectionListener then records the
 * selected row in _selection and its owning module in _parent, and enables only the buttons that
 * fit that row; actionPerformed and the double-click listener act on those two fields. An install
 * runs on its own thread and ends with refresh, which rebuilds the tree root on the event dispatch
 * thread while the model re-applies the last sort.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.CustomTreeTable;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SuffixFileFilter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.LogDisplayComponentImpl;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.module.Configuration;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.ServerEnvironmentImpl;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.Descriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * GUI panel for managing server-side modules on this CMS server.
 */
@findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
public class ModuleConfigurationPanel extends PanelProvider implements ActionListener {

  /**
   * Parent window for the modal dialogs opened from this panel; it also owns the file chooser
   * shown by doModuleAction.
   */
  private Window _owner;
  protected GuiHost _guiHost;
  /**
   * Server connection that getManager asks for a manager on every call; it is also handed to the
   * ServerEnvironmentImpl built for component configuration.
   */
  protected ServerConnection _connection;
	/**
	 * Model whose root is replaced by refresh; it remembers the last sort column and direction, so
	 * a new root is sorted the same way.
	 */
	private ModuleTreeTableModel _treeTableModel;
	private CustomTreeTable _treeTableComponent;
  
  /**
   * These buttons are created in initPanel, and ModuleSelectionListener rewrites their enabled
   * state on every selection change, so initPanel must run before any selection event arrives.
   */
  JButton _configButton;
  JButton _uninstallButton;
  JButton _startServiceButton;
  JButton _stopServiceButton;
  /**
   * Descriptor of the selected row, either a module or a component. The selection listener sets
   * it, and actionPerformed, the dialogs and the double-click listener read it; it stays null
   * until the first selection.
   */
  AbstractDescriptor _selection;
  /**
   * Module that owns the selected row. When a module row itself is selected, _parent and
   * _selection hold the same object, and the code compares them by identity to tell module rows
   * from component rows.
   */
  ModuleDescriptor _parent;
  /**
   * Class object passed to Logging as the category of every error logged here.
   */
  private static final Class<ModuleConfigurationPanel> LOGGER = ModuleConfigurationPanel.class;
  private final SuffixFileFilter _fileFilter = new SuffixFileFilter(".fsm", "FSM Files (*.fsm)", true);

  private JButton _autostartServiceButton;
  private JButton _installButton;
  private FsButton _componentsUpdateButton;
  /**
   * Worker thread of the most recent install started by doModuleAction; refresh interrupts it if
   * it is still alive.
   */
  private Thread _moduleActionThread;
  /**
   * Names of system modules that the selection listener still lets the user uninstall; every other
   * system module gets no uninstall button.
   */
  private static final List<String> SYSTEM_MODULES_UNINSTALL_EXCLUSIONS = Arrays.asList(
          "FirstSpirit BerkeleyDB JE V3", "FirstSpirit BerkeleyDB JE V5");

  /**
   * Constructor.
   * 
   * @param owner owner window of this panel (for modal dialogs)
   * @param host GuiHost instance providing resource bundle, images etc
   */
  public ModuleConfigurationPanel(final Window owner, final GuiHost host, ServerConnection connection) {
    this._owner = owner;
    this._guiHost = host;
    this._connection = connection;
  }
    
	/**
	 * Fetches the manager for the given interface from the connection on each call; this panel
	 * caches no manager.
	 */
	private <T> T getManager(Class<T> mgrIntf) {
		return _connection.getManager(mgrIntf);
	}
	

  /**
   * Installs a ColumnTableCellRenderer, so every cell of the column uses the given fixed
   * horizontal alignment.
   */
  private static void setColumnAlignment(final TableColumn column, final int horAlign) {
    column.setCellRenderer(new ColumnTableCellRenderer(horAlign));
  }
  
  /**
   * Builds the tree table, the two button rows and their listeners. The model is sorted ascending
   * by column 0 before the table exists, and every button except install starts disabled until a
   * row is selected.
   */
  @Override
  protected void initPanel() {
    // Create the components.
    this._component = new JPanel();
    this._component.setOpaque(false);

    this._component.setLayout(new BorderLayout());

    this._treeTableModel = new ModuleTreeTableModel(_guiHost,
    		new ModuleListTreeNode(_guiHost.getResourceBundle().getString("fs.admin.CMSAdminConsole_Modules"), getManager(ModuleManager.class)));
    this._treeTableModel.sort(0, false);
    this._treeTableComponent = new CustomTreeTable(_treeTableModel);
    // Draws inactive rows in red with an error overlay. For an inactive module the tooltip lists
    // the dependencies the module manager cannot find; for example, dependencies "b" and "a" both
    // missing give "Missing modules: a, b", because the TreeSet sorts them.
    this._treeTableComponent.setTreeCellRenderer(new DefaultTreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof ModuleTreeNode) {
        	ModuleTreeNode moduleTreeNode = (ModuleTreeNode) value;
          if (moduleTreeNode.isActive()) {
            setForeground(Color.BLACK);
            // One renderer instance paints every row, so an active row must clear any tooltip left
            // behind by an inactive row painted before it.
            setToolTipText(null);
          }
          else {
            setForeground(Color.RED);
            setIcon(IconLibrary.getCachedOverlay(getIcon(), IconLibrary.diffOverlayError));

            final ModuleDescriptor moduleDescriptor = moduleTreeNode.getModuleDescriptor();
            final String[] dependencies = moduleDescriptor.getDependencies();
            final Set<String> missingDependencies = new TreeSet<String>();
            for (final String dependency : dependencies) {
              final ModuleDescriptor loadedModule = getManager(ModuleManager.class).getModule(dependency);
              if (loadedModule == null) {
                missingDependencies.add(dependency);
              }
            }
            if (!missingDependencies.isEmpty()) {
              setToolTipText("Missing modules: " + StringUtil.toString(", ", missingDependencies));
            }
          }
        }
        if (value instanceof ComponentTreeNode) {
        	ComponentTreeNode componentTreeNode = (ComponentTreeNode) value;
          if (componentTreeNode.isActive()) {
            setForeground(Color.BLACK);
            setToolTipText(null);
          }
          else {
            setForeground(Color.RED);
            setIcon(IconLibrary.getCachedOverlay(getIcon(), IconLibrary.diffOverlayError));
          }
        }

        // The trusted overlay goes on top of whatever icon was set above, so an inactive trusted
        // module shows both overlays.
        if (value instanceof ModuleTreeNode && ((ModuleTreeNode)value).isTrusted()) {
        	this.setIcon(IconLibrary.getCachedOverlay(getIcon(), IconLibrary.moduleTrustedOverlay));
        }
        
        return this;
      }
    });
    
    this._treeTableComponent.getTableHeader().setReorderingAllowed(false);
    this._treeTableComponent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this._treeTableComponent.addTreeSelectionListener(new ModuleSelectionListener());
    this._treeTableComponent.addMouseListener(new ListMouseListener());
    this._treeTableComponent.setColumnSelectionAllowed(false);
    // Fixed widths apply to columns 1 to 4 only; column 0 takes the remaining space.
    this._treeTableComponent.setColumnWidth(1, 150);
    this._treeTableComponent.setColumnWidth(2, 130);
    this._treeTableComponent.setColumnWidth(3, 80);
    this._treeTableComponent.setColumnWidth(4, 80);
    // Turning off automatic column creation keeps these widths when the model later reports
    // structural changes, such as the new root set by refresh.
    this._treeTableComponent.setAutoCreateColumnsFromModel(false);

    final JScrollPane listScrollPane = new JScrollPane(_treeTableComponent);
    final JViewport jViewport = new JViewport();
    listScrollPane.setRowHeader(jViewport);
    
    // compose panel
    this._component.add("Center", listScrollPane);

    // compose buttons of modules panel
    final JPanel moduleButtons = new JPanel(new FlowLayout());
    moduleButtons.setOpaque(false);
    
    this._installButton = new FsButton( 
      this._guiHost.getResourceBundle().getString(
        "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Install" ) );
    _installButton.setOpaque( false );
    this._installButton.setEnabled(true);
    this._installButton.addActionListener(this);
    moduleButtons.add(this._installButton);
      
    this._uninstallButton = new FsButton(
        this._guiHost.getResourceBundle().getString(
          "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Uninstall" ) );
    this._uninstallButton.setOpaque( false );
    this._uninstallButton.setEnabled(false);
    this._uninstallButton.addActionListener(this);
    moduleButtons.add(this._uninstallButton);
    
    this._configButton = new FsButton(
        this._guiHost.getResourceBundle().getString(
          "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Configure" ) );
    this._configButton.setOpaque( false );
    this._configButton.setEnabled(false);
    this._configButton.addActionListener(this);
    moduleButtons.add(this._configButton);

    this._componentsUpdateButton = new FsButton(
      this._guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleComponentsUpdateDialog_OpenDialogButton"));
    this._componentsUpdateButton.setOpaque(false);
    this._componentsUpdateButton.setEnabled(false);
    this._componentsUpdateButton.addActionListener(this);
    moduleButtons.add(this._componentsUpdateButton);

    
    final JPanel serviceButtons = new JPanel(new FlowLayout());
    serviceButtons.setOpaque(false);
    
    this._startServiceButton = new FsButton(
        this._guiHost.getResourceBundle().getString(
          "fs-resource.fs.admin.gui.ModuleConfigurationPanel_StartService" ) );
    this._startServiceButton.setOpaque( false );
    this._startServiceButton.setEnabled(false);
    this._startServiceButton.addActionListener(this);
    serviceButtons.add(this._startServiceButton);
        
    this._stopServiceButton = new FsButton(
        this._guiHost.getResourceBundle().getString(
          "fs-resource.fs.admin.gui.ModuleConfigurationPanel_StopService" ) );
    this._stopServiceButton.setOpaque( false );
    this._stopServiceButton.setEnabled(false);
    this._stopServiceButton.addActionListener(this);
    serviceButtons.add(this._stopServiceButton);

    // With CORE_13099 enabled, the first label ignores _selection. It depends only on CORE_11616
    // and on whether the server has autostart-all switched on.
    if (TsFeatures.CORE_13099.isEnabled()) {
      _autostartServiceButton = new FsButton();

      if (TsFeatures.CORE_11616.isEnabled()) {
        final boolean autostartAllEnabled = getManager(ServiceManager.class).isAutostartAllEnabled();
  
        if (autostartAllEnabled) {
          _autostartServiceButton.setText(_guiHost.getResourceBundle().getString(
              "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceAll" ));
        }
        else {
          _autostartServiceButton.setText(_guiHost.getResourceBundle().getString(
              "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOn" ));
        }
      }
      else {
        // analog AutostartAll - unabhaengig von _selection
        _autostartServiceButton.setText(_guiHost.getResourceBundle().getString(
            "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOn" ));
      }
    }
    else {

      // Without CORE_13099, the first label follows the autostart state of _selection when it is a
      // service. With nothing selected, the instanceof test fails and the On text is used.
      final boolean autoStartEnabled = _selection instanceof ServiceDescriptor && getManager(ServiceManager.class).isAutostartEnabled(_selection.getName());
      _autostartServiceButton = new FsButton();
      if (autoStartEnabled) {
        if (TsFeatures.CORE_11616.isEnabled()) {
          boolean autostartAllEnabled = getManager(ServiceManager.class).isAutostartAllEnabled();
  
          if (autostartAllEnabled) {
            _autostartServiceButton.setText(this._guiHost.getResourceBundle().getString(
                "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceAll" ));
            _autostartServiceButton.setEnabled(false);
          }
        }
        else {
          _autostartServiceButton.setText(this._guiHost.getResourceBundle().getString(
              "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOff" ));
        }
      }
      else {
        _autostartServiceButton.setText(this._guiHost.getResourceBundle().getString(
            "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOn" ));
      }
    }

      // These settings apply whichever branch created the button. It starts disabled whatever its
      // label says; only the selection listener enables it.
      _autostartServiceButton.setOpaque(false);
      _autostartServiceButton.setEnabled(false);
      _autostartServiceButton.addActionListener(this);
      serviceButtons.add(_autostartServiceButton);

    final JPanel buttonContainer = new JPanel(new BorderLayout());
    buttonContainer.setOpaque(false);
    // Module actions form the top row and service actions the bottom row of the south area.
    buttonContainer.add("North", moduleButtons);
    buttonContainer.add("South", serviceButtons);
    
    this._component.add("South", buttonContainer);

  }
    

  /**
   * Dispatches on the event source, and branch order matters. The config button is tested twice:
   * the first test matches only when a module row is selected (_parent == _selection) and the
   * manager still finds that module, and it opens the base dialog. Any other config click falls
   * through to the later branch, which handles component configuration.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    final Object source = e.getSource();
    // The name is null when nothing has been selected yet, and the manager calls below then
    // receive null.
    String selectionName = _selection != null ? _selection.getName() : null;
    if (source.equals(_installButton)) {
    	doInstall();
    }
    else if (source.equals(_configButton) && getManager(ModuleManager.class).getModule(selectionName, true) != null && _parent == _selection) {
      openBaseConfigurationDialog();
      if (this._selection instanceof ModuleDescriptor) {
        refresh();
      }
    }
    else if (source.equals(_uninstallButton)) {
      // A module still in use is not uninstalled; instead a dialog lists its usages. After a real
      // uninstall the tree is rebuilt, so the module's row disappears.
      if (!getManager(ModuleManager.class).isModuleInUse(selectionName)) {
        getManager(ModuleManager.class).uninstall(selectionName);
        CMSDialog.showInfoDialog(this._owner, this._guiHost.getResourceBundle().getString("de.galbevo.firstspirit.admin_UninstallJarReady"));
        refresh();
      } 
      else {
        ModuleUsagesDialog dialog = new ModuleUsagesDialog(this._owner, this._guiHost, selectionName);
        dialog.setVisible(true);
      }
    }
    else if (source.equals(_configButton)) {
      openConfigurationDialog(_selection);
    }
    else if (source.equals(_componentsUpdateButton)) {
      ModuleComponentsUpdateDialog dialog;
      // Module rows use the constructor without a component name; component rows also pass their
      // own name.
      if (this._selection instanceof ModuleDescriptor) {
        dialog = new ModuleComponentsUpdateDialog(_guiHost, this._selection.getModuleName(), this._selection.getDisplayName());
      } else {
        dialog = new ModuleComponentsUpdateDialog(_guiHost, this._selection.getModuleName(), this._selection.getName(), this._selection.getDisplayName());
      }
      dialog.setVisible(true);
    }
    else if (source.equals(_stopServiceButton)) {
      // After a stop the buttons are flipped without asking the server again, unlike the start
      // branch below.
      getManager(ServiceManager.class).stopService(selectionName);
      this._startServiceButton.setEnabled(true);
      this._stopServiceButton.setEnabled(false);
    }
    else if (source.equals(_startServiceButton)) {
      getManager(ServiceManager.class).startService(selectionName);
      // After a start the running state is read back from the server. If the service did not come
      // up, the start button stays enabled and stop stays disabled.
      final boolean serviceIsRunning = getManager(ServiceManager.class).isServiceRunning(selectionName);
      this._startServiceButton.setEnabled(!serviceIsRunning);
      this._stopServiceButton.setEnabled(serviceIsRunning);
    }
    else if (source.equals(_autostartServiceButton)) {
      // Toggles autostart by reading the current mode and storing its inverse. The label then
      // shows the action now available: a service with autostart off has it switched on, and the
      // label becomes the Off text.
      final boolean autoStartEnabled = getManager(ServiceManager.class).isAutostartEnabled(selectionName);

      getManager(ServiceManager.class).setAutostartMode(selectionName, !autoStartEnabled);

      if (!autoStartEnabled) {
        _autostartServiceButton.setText(this._guiHost.getResourceBundle().getString(
            "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOff" ));
      }
      else {
        _autostartServiceButton.setText(this._guiHost.getResourceBundle().getString(
            "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOn" ));
      }
    }
  }


  /**
   * Starts an install restricted to the .fsm filter held in _fileFilter.
   */
  void doInstall() {
    doModuleAction(_fileFilter);
  }

  /**
   * Shows a file chooser limited to the given filter. On approval it runs the upload on a new
   * thread so this method returns at once. The worker checks the name and version, streams the
   * file to the module manager and offers to turn on autostart for the module's services. It then
   * refreshes the tree and reports the install log in ModuleInstalledInfoDialog.
   */
  private void doModuleAction(final FileFilter fileFilter) {
    final JFileChooser fc = CMSFileChooser.create();
    // The chooser's current filter is removed first, so it is not offered next to the given one.
    final FileFilter ff = fc.getFileFilter();
    if (ff != null) {
      fc.removeChoosableFileFilter(ff);
    }
    fc.setFileFilter(fileFilter);
    final int openResult = fc.showOpenDialog(_owner);
    if (openResult == JFileChooser.APPROVE_OPTION) {
      _moduleActionThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            final File file = fc.getSelectedFile();
            // The name check ignores case: "Module.FSM" becomes "module.fsm" and passes. Any other
            // name shows an error and ends the worker.
            if (!file.getName().toLowerCase(Locale.ENGLISH).endsWith("fsm")) {
              CMSDialog.showErrorDialog(_component, _guiHost.getResourceBundle().getString("de.galbevo.firstspirit.admin_NoJarError"));  
              return;
            }
            // A failed version check does not block the install by itself: the user is asked, and
            // any answer other than YES ends the worker.
            final boolean versionIsOk = getManager(ModuleManager.class).checkModuleVersion(file);
            if (!versionIsOk) {
              final int result = CMSDialog.showYesNoCancelDialog(
                  _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Update"),
                  _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_ModuleVersionIgnoreMsg")
              );
              // -2 is the yes answer of CMSDialog
              if (result != CMSDialog.YES) {
                return;
              }
            }
            final Window window = GuiUtil.getWindow(_installButton);
            // The window holding the install button is cast to JDialog to own the progress frame.
            // If it is another kind of window, the ClassCastException is caught below and reported
            // as an install error.
            final ProgressBarFrame progressFrame = new ProgressBarFrame((JDialog) window, "Upload", false, false);
            final String moduleName;
            final String details;

            // ProgressStream reads the file and reports progress to the frame. The finally block
            // closes it whether install returns or throws.
            final InputStream inputStream = new ProgressStream(file, progressFrame);
            try {
              // install returns the installed module's name as the key and its install log as the
              // value; both are used after the stream is closed.
              final Pair<String, String> installInfo = getManager(ModuleManager.class).install(inputStream);
              moduleName = installInfo.getKey();
              details = installInfo.getValue();
            } finally {
              IoUtil.safeClose(inputStream);
            }

            // The new module is looked up only to find its services; if the lookup returns null,
            // the autostart offer is skipped.
            final ModuleDescriptor moduleDescriptor = getManager(ModuleManager.class).getModule(moduleName, true);
            if (moduleDescriptor != null)
              {
                // Only services whose autostart is still off are collected, so the user is not
                // asked about services already set to autostart.
                List<String> serviceComponents = new ArrayList<>();
                  for (final ComponentDescriptor cd : moduleDescriptor.getComponents()){
                    if (cd instanceof ServiceDescriptor) {
                      final ServiceDescriptor sd = (ServiceDescriptor)cd;
                      final String service = sd.getName();
                      if (!getManager(ServiceManager.class).isAutostartEnabled(service)) {
                        serviceComponents.add(service);
                      }
                }
              }
                if (!serviceComponents.isEmpty()) {
                  final int result = CMSDialog.showYesNoDialog(_component,
                    _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_StartService"),
                    _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_InstallServiceFound")
                  );

                // On YES, each collected service gets autostart turned on and is then stopped and
                // started, so a service that is already running is restarted rather than left as
                // it was.
                if (result == CMSDialog.YES) {
                  for (final String service : serviceComponents) {
                    getManager(ServiceManager.class).setAutostartMode(service, true);
                    getManager(ServiceManager.class).stopService(service);
                    getManager(ServiceManager.class).startService(service);
                  }
                }
              }
            }
            refresh();
            // The result dialog is built and shown on the event dispatch thread, after refresh has
            // queued its own rebuild of the tree.
            EventDispatchThreadHelper.invokeLater(new Runnable() {
              public void run() {
                // The log text picks the message: if it contains "ERROR " or "WARN " anywhere, for
                // example a line "WARN  missing setting", the error text is used, even though
                // install returned normally.
                final boolean hasError = details.indexOf("ERROR ") != -1 || details.indexOf("WARN ") != -1;
                final String message = _guiHost.getResourceBundle().getString(
                        hasError ? "de.galbevo.firstspirit.admin_InstallJarError" : "de.galbevo.firstspirit.admin_InstallJarReady"
                );

                new ModuleInstalledInfoDialog(_owner, _guiHost,
                        _guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_InformationMsg"),
                        message, details
                ).setVisible(true);
              }
            });
          } 
          catch (Exception ex) {
            // Any exception in the worker, including one thrown during upload, is logged and shown
            // in an error dialog, with the exception text added after a line break.
            Logging.logError("Error installing FSM file!", ex, LOGGER);
            CMSDialog.showErrorDialog(_component, _guiHost.getResourceBundle().getString(
                    "de.galbevo.firstspirit.admin_InstallJarError")+'\n'+ex, ex);
          }
        }
      });
      _moduleActionThread.start();        
    }
  }


  /**
   * Modal dialog with a one-line message, a log area hidden at first, a button that shows or hides
   * the log, and an OK button that only hides the dialog.
   */
  private static class ModuleInstalledInfoDialog extends SelfDisposingDialog {

    private final LogDisplayComponentImpl _log;

    /**
     * Arguments: parent owns and positions the dialog, guiHost supplies the button texts, title
     * and msg are shown as given, and log is the install log split into levelled lines.
     */
    private ModuleInstalledInfoDialog(final Window parent, final GuiHost guiHost, final String title, final String msg, final String log) {
      super(parent, title, true);

      final JLabel msgPane = new JLabel(msg);
      msgPane.setOpaque(false);
      final JPanel textPanel = new JPanel(new BorderLayout());
      textPanel.setOpaque(false);
      textPanel.setBorder(new EmptyBorder(15, 15, 0, 15));
      textPanel.add("Center", msgPane);

      this._log = new LogDisplayComponentImpl();
      this._log.setBackground(Color.WHITE);
      // Every log line is classified and added before layout; the area stays hidden until the
      // details button is pressed.
      updateLog(log);
      this._log.setVisible(false);

      final JPanel logPanel = new JPanel(new BorderLayout());
      logPanel.setBackground(Color.WHITE);
      logPanel.setBorder(new EmptyBorder(12, 15, 12, 15));
      logPanel.add("Center", _log);

      final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttonPanel.setOpaque(false);

      final FsButton detailsButton = new FsButton(guiHost.getResourceBundle().getString("global_showDetails"));
      detailsButton.setOpaque(false);
      detailsButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The width is saved before pack and restored afterwards, so showing or hiding the log
          // changes only the dialog's height.
          final int width = getWidth();
          _log.setVisible(!_log.isVisible());
          detailsButton.setText(_log.isVisible()
                  ? guiHost.getResourceBundle().getString("global_hideDetails")
                  : guiHost.getResourceBundle().getString("global_showDetails"));
          pack();
          setSize(width, getHeight());
        }
      });
      buttonPanel.add(detailsButton);

      final FsButton okayButton = new FsButton(guiHost.getResourceBundle().getString("global_OK"));
      okayButton.setOpaque(false);
      okayButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
        }
      });
      buttonPanel.add(okayButton);

      final JPanel contentPane = new BgrdPanel();
      contentPane.setLayout(new BorderLayout(5, 5));
      this.setContentPane(contentPane);
      contentPane.add("North", textPanel);
      contentPane.add("Center", logPanel);
      contentPane.add("South", buttonPanel);

      pack();
      // The width is fixed at 480 pixels, and the height comes from packing with the log area
      // hidden.
      setSize(480, getHeight());
      setLocationRelativeTo(parent);
    }

    /**
     * Splits the log into lines and gives each a level by substring: error words first, then warn
     * words, otherwise INFO. The order matters: "WARN: Exception thrown" contains "Exception" and
     * so is shown as ERROR.
     */
    private void updateLog(final String log) {
      try {
        BufferedReader reader = new BufferedReader(new StringReader(log));
        try {
          String line;
          while ((line = reader.readLine()) != null) {
            if (line.contains("Error") || line.contains("error") || line.contains("ERROR") || line.contains("Exception")) {
              this._log.addLogText(LogLevel.ERROR, line);
            }
            else if (line.contains("WARN") || line.contains("Warn") || line.contains("warn")) {
              this._log.addLogText(LogLevel.WARN, line);
            }
            else {
              this._log.addLogText(LogLevel.INFO, line);
            }
          }
        } finally {
          reader.close();
        }
      } catch (final IOException e) {
        // Reading fails only through an IOException, which is logged; lines added before the
        // failure stay in the log area.
        Logging.logError("Update log error - " + e, e, LOGGER);
      }

    }

  }
    
  /**
   * Refinds all modules and updates the GUI.
   */
  void refresh() {
    // refresh is also called from the install worker itself. In that case the worker is still
    // alive here, so it interrupts its own thread.
    if (_moduleActionThread != null && _moduleActionThread.isAlive()) {      
      _moduleActionThread.interrupt();
    }

    EventDispatchThreadHelper.invokeLater( new Runnable() {

      public void run()
      {
        // A fresh root reads every module from the manager again, and the model's setRoot
        // re-applies the stored sort. The root label here is the literal "Module", not the bundle
        // text used in initPanel.
        _treeTableModel.setRoot(new ModuleListTreeNode("Module", getManager(ModuleManager.class)));
        _treeTableComponent.validate();
        _treeTableComponent.updateUI();        
      }

    } );

  }
    

  /**
   * Open configuration dialog for module.
   */
  public void openBaseConfigurationDialog() {
    // Passes _selection, which is the selected module row when actionPerformed calls this, and
    // uses this panel's owner frame.
    final ModuleBaseConfigurationDialog dialog =
            new ModuleBaseConfigurationDialog(GuiUtil.getOwnerFrame(getComponent()), _guiHost, _guiHost.getResourceBundle().getString(
            	"fs-resource.fs.admin.gui.ModuleConfigurationPanel_SecurityManager"), _selection);
    dialog.setVisible(true);
  }

  /**
   * Open configuration dialog for component.
   * 
   * @param descriptor component to open configuration for
   */
  @SuppressWarnings("unchecked")
  public void openConfigurationDialog(Descriptor descriptor) {
    // Runs only for a component row that the manager reports as configurable. The component's
    // configuration class is loaded through the parent module's class loader, created with its
    // no-argument constructor and initialised with the module name, component name and a server
    // environment. A dialog is opened only if the configuration has a GUI. The descriptor argument
    // goes to the dialog alone; the class to load comes from _selection.
    if (_parent != _selection && getManager(ModuleManager.class).isConfigurable(_parent.getName(), _selection.getName(), true)) {
      try {
        final String className = _selection.getConfigurationClass();
        final ClassLoader loader = getManager(ModuleManager.class).getClassLoader(_parent.getName());
        final Class<? extends Configuration<ServerEnvironment>> configClass = (Class<? extends Configuration<ServerEnvironment>>) loader.loadClass(className);
        if (configClass != null) {
          final Configuration<ServerEnvironment> configuration = configClass.newInstance();

          // The environment descriptor carries only the module name and component name; its other
          // fields are null or -1 here.
          final EnvironmentDescriptor envDescriptor =
                  new EnvironmentDescriptor(_parent.getModuleName(), _selection.getName(), null, -1, null);

          // getBroker is overridden so that specialists requested by the configuration are served
          // through the GUI host.
          final ServerEnvironment env = new ServerEnvironmentImpl(_connection, envDescriptor, getManager(ModuleManager.class).getInstalledVersion(envDescriptor)) {
              @Override
              public SpecialistsBroker getBroker() {
                  return GuiHostDelegatingSpecialistsBroker.from(_guiHost);
              }
          };
          configuration.init(_parent.getName(), _selection.getName(), env);
          if (configuration.hasGui()) {
            final ModuleConfigurationDialog dialog = new ModuleConfigurationDialog(GuiUtil.getWindow(getComponent()),
            	_guiHost, configuration,
                _guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_SettingMsg"), descriptor);
            dialog.setVisible(true);
          }
        }
      }
      catch (final IllegalAccessException e) {
        // Each loading or instantiation failure is only logged under the parent's component class
        // name, and the user sees no dialog.
        Logging.logError("error during access class " + _parent.getComponentClass(), e, LOGGER);
      }
      catch (final InstantiationException e) {
        Logging.logError("error during instantiate class " + _parent.getComponentClass(), e, LOGGER);
      }
      catch (final ClassNotFoundException e) {
        Logging.logError("error during load of class " + _parent.getComponentClass(), e, LOGGER);
      }
    }
  }

	/**
	 * Implemented by nodes that can reorder their children. The model calls it on the root, and
	 * each node passes the same column and direction down to children that also implement it.
	 */
	interface SortableChildren {
		void sort(int sortColumn, boolean inverse);
	}

  /**
   * Root node with one ModuleTreeNode child for each module name the manager lists. Names whose
   * descriptor lookup returns null get no row.
   */
  static class ModuleListTreeNode extends DefaultMutableTreeTableNode implements SortableChildren {
    
  	ModuleListTreeNode(final Object object, final ModuleManager moduleManager) {
      super(object);

      final Set<String> modules = moduleManager.getModuleNames();
  	  for (final String moduleName : modules) {    	
        final ModuleDescriptor module = moduleManager.getModule(moduleName, true);

        if (module != null) {
          final ModuleTreeNode treeNode =
                  new ModuleTreeNode(module, moduleManager.isModuleTrusted(moduleName), moduleManager.isModuleActive(moduleName));
          add(treeNode);
        }
  	  }  	
    }

  	    
    /**
     * Column 1 sorts modules with compareVersion on their versions. Other columns compare the
     * string form of getValueAt, where null becomes "null" and uppercase sorts before lowercase,
     * so "Zeta" comes before "alpha". Descending order reverses the ascending result, and each
     * child is then sorted the same way.
     */
    public void sort(final int column, final boolean descending) {
      if (column == 1) {
        Collections.sort(this.children, new Comparator<MutableTreeTableNode>() {
        	public int compare(MutableTreeTableNode o1, MutableTreeTableNode o2) {
        		final ModuleDescriptor m1 = ((ModuleTreeNode)o1).getModuleDescriptor();
        		final ModuleDescriptor m2 = ((ModuleTreeNode)o2).getModuleDescriptor();
        		return AbstractDescriptor.compareVersion(m1.getVersion(), m2.getVersion());
          }
        });
        if (descending) {
          Collections.reverse(this.children);
        }
      } 
      else {
        Collections.sort(this.children, new Comparator<MutableTreeTableNode>() {
        	public int compare(MutableTreeTableNode o1, MutableTreeTableNode o2) {
        		return String.valueOf(o1.getValueAt(column)).compareTo(String.valueOf(o2.getValueAt(column)));
        	}
        });
        if (descending) {
          Collections.reverse(this.children);
        }
      }
      
      // Only module nodes implement SortableChildren, so the recursion goes one level down and
      // stops at the component nodes.
      for (final MutableTreeTableNode child : this.children) {
      	if (child instanceof SortableChildren) {
      		((SortableChildren)child).sort(column, descending);
      	}
      }
    }    
  }

  /**
   * Module row holding its descriptor as user object; the trusted and active flags are fixed at
   * construction, and the children are the module's visible components.
   */
  static class ModuleTreeNode extends DefaultMutableTreeTableNode implements SortableChildren {

    private final boolean _trusted;
    private final boolean _active;

    ModuleTreeNode(final ModuleDescriptor moduleDescriptor, final boolean trusted, final boolean active) {
      super(moduleDescriptor);
      _trusted = trusted;
      _active = active;
      // Hidden components get no row. Each visible component inherits the module's active flag, so
      // every component of an inactive module is drawn as inactive.
      for (final ComponentDescriptor componentDescriptor : moduleDescriptor.getComponents()) {
        if (!componentDescriptor.isHidden()) {
          final ComponentTreeNode mutableTreeNode = new ComponentTreeNode(componentDescriptor, active);
          add(mutableTreeNode);
        }
      }
    }

    public boolean isTrusted() {
      return _trusted;
    }

    public boolean isActive() {
      return _active;
    }

    public ModuleDescriptor getModuleDescriptor() {
      return (ModuleDescriptor) getUserObject();
    }

    /**
     * Follows the same ordering rules as the root. For column 1 the children are cast to
     * ComponentTreeNode so their versions can be compared.
     */
    public void sort(final int column, final boolean descending) {
      if (column == 1) {
        Collections.sort(this.children, new Comparator<MutableTreeTableNode>() {
          public int compare(final MutableTreeTableNode o1, final MutableTreeTableNode o2) {
            final ComponentDescriptor c1 = ((ComponentTreeNode) o1).getComponentDescriptor();
            final ComponentDescriptor c2 = ((ComponentTreeNode) o2).getComponentDescriptor();
            return AbstractDescriptor.compareVersion(c1.getVersion(), c2.getVersion());
          }
        });
        if (descending) {
          Collections.reverse(this.children);
        }
      } 
      else {
        Collections.sort(this.children, new Comparator<MutableTreeTableNode>() {
          public int compare(MutableTreeTableNode o1, MutableTreeTableNode o2) {
            return String.valueOf(o1.getValueAt(column)).compareTo(String.valueOf(o2.getValueAt(column)));
          }
        });
        if (descending) {
          Collections.reverse(this.children);
        }
      }
      
      for (final MutableTreeTableNode child : this.children) {
        if (child instanceof SortableChildren) {
          ((SortableChildren) child).sort(column, descending);
        }
      }
    }

    
    /**
     * Columns 0 to 2 show name, file name and version; every other column, type and scope
     * included, is blank for a module row.
     */
    public Object getValueAt(final int column) {
      final ModuleDescriptor descriptor = getModuleDescriptor();
      if (column == 0) {
        return descriptor.getDisplayName();
      }
      else if (column == 1) {
        return descriptor.getFileName();
      }
      else if (column == 2) {
        return descriptor.getVersion();
      }
      else {
        return "";
      }
    }

  }
  
  
  /**
   * Leaf row for one component; its active flag comes from the owning module.
   */
  static class ComponentTreeNode extends DefaultMutableTreeTableNode {
    
    private final boolean _active;

    ComponentTreeNode(final ComponentDescriptor componentDescriptor, final boolean active) {
      super(componentDescriptor);
      _active = active;
    }
    
    public boolean isActive() {
      return _active;
    }
    
    public ComponentDescriptor getComponentDescriptor() {
      return (ComponentDescriptor) getUserObject();
    }
    
    
    /**
     * Column 1 (file) is blank for components. Columns 3 and 4 turn the type and scope enums into
     * bundle texts, and an enum value without a case here falls through to "".
     */
    public Object getValueAt(int column) {
      final ComponentDescriptor descriptor = getComponentDescriptor();
      // The bundle is fetched on every call, including for columns that never use it.
      ExtendedResourceBundle extendedResourceBundle = CMSResourceBundle.getResourceBundle();
      if (column == 0) {
        return descriptor.getDisplayName();
      }
      else if (column == 2) {
        return descriptor.getVersion();
      }
      else if (column == 3) {
      	switch (descriptor.getType()) {
        case EDITOR : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeEditor");
        }
        case LIBRARY : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeLibrary");
        }
        case SERVICE : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeService");
        }
        case WEBAPP : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeWebApp");
        }
        case PUBLIC : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypePublic");
        }
        case PROJECTAPP : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeProjectApp");
        }
        case WEBSERVER : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeWebServer");
        }
        case LINKEDITOR : {
        	return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeLinkEditor");
        }
      	}
      }
      else if (column == 4) {
      	switch (descriptor.getScope()) {
        case SERVER : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_ScopeServer");
        }
        case PROJECT : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_ScopeProject");
        }
        case WEB : {
          return extendedResourceBundle.getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_ScopeWeb");
        }
      	}
      }
     
    	return "";
    }
    
  }

  
  /**
   * Recomputes every selection-dependent button and the shared _selection and _parent fields on
   * each selection change.
   */
  public class ModuleSelectionListener implements TreeSelectionListener {

    public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
      TreePath treePath = treeSelectionEvent.getPath();

      // All selection-dependent buttons are disabled first, so only the checks below can enable
      // them again; the install button is not touched.
      _configButton.setEnabled(false);
      _componentsUpdateButton.setEnabled(false);
      _uninstallButton.setEnabled(false);
      _startServiceButton.setEnabled(false);
      _stopServiceButton.setEnabled(false);
      _autostartServiceButton.setEnabled(false);
      
      // Index 0 of the path is the root, so a path of 2 means a module row and 3 means a component
      // row. When no row is selected, everything stays disabled and _selection keeps its old
      // value.
      if ((treePath.getPathCount() > 1) && _treeTableComponent.getSelectionModel().getMaxSelectionIndex() >= 0) {
        
      	final ModuleTreeNode moduleTreeNode = (ModuleTreeNode) treePath.getPathComponent(1);
        ModuleDescriptor moduleDescriptor = moduleTreeNode.getModuleDescriptor();
        _parent = moduleDescriptor;
        
        if (treePath.getPathCount() == 2) {
          // module selected
          if (!moduleDescriptor.isSystem()) {
            _uninstallButton.setEnabled(true);
            _configButton.setEnabled(true);
            // For a module, the components update button needs the module to be in use; system
            // modules never get it or the config button.
            _componentsUpdateButton.setEnabled(getManager(ModuleManager.class).isModuleInUse(moduleDescriptor.getName()));
          }
          else {
            // the listed BerkeleyDB system modules may be uninstalled
            if (SYSTEM_MODULES_UNINSTALL_EXCLUSIONS.contains(moduleDescriptor.getName())) {
              _uninstallButton.setEnabled(true);
            }
          }
          // _selection now holds the same object as _parent, which actionPerformed reads as a
          // module row.
          _selection = (AbstractDescriptor) moduleDescriptor;
        }
        else if (treePath.getPathCount() == 3) {
          // submodule selected
        	final ComponentTreeNode componentTreeNode = (ComponentTreeNode) treePath.getPathComponent(2);
          
          final ComponentDescriptor component = componentTreeNode.getComponentDescriptor();
          if (component != null) {
            _selection = (AbstractDescriptor) component;
            
            if (component instanceof ServiceDescriptor) {
              // Start is enabled only for a stopped service and stop only for a running one, and
              // both only when the component is active.
              final boolean serviceStarted = getManager(ServiceManager.class).isServiceRunning(component.getName());

              _startServiceButton.setEnabled(!serviceStarted && componentTreeNode.isActive());
              _stopServiceButton.setEnabled(serviceStarted && componentTreeNode.isActive());
              _autostartServiceButton.setEnabled(componentTreeNode.isActive());

              final boolean autoStartEnabled =
                  getManager(ServiceManager.class).isAutostartEnabled(component.getName());

              // The label names the action the button would perform. With autostart on, CORE_11616
              // enabled and autostart-all on for the server, it shows the All text and is
              // disabled.
              if (autoStartEnabled) {
                if (TsFeatures.CORE_11616.isEnabled()) {
                  boolean autostartAllEnabled = getManager(ServiceManager.class).isAutostartAllEnabled();

                  if (autostartAllEnabled) {
                    _autostartServiceButton.setText(_guiHost.getResourceBundle().getString(
                        "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceAll" ));
                    _autostartServiceButton.setEnabled(false);
                  }
                  // analog AutostartAll - unabhaengig von _selection
                  else if (TsFeatures.CORE_13099.isEnabled()) {
                    _autostartServiceButton.setText(_guiHost.getResourceBundle().getString(
                        "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOff" ));
                  }
                }
                else {
                  _autostartServiceButton.setText(_guiHost.getResourceBundle().getString(
                      "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOff" ));
                }
              }
              else {
                _autostartServiceButton.setText(_guiHost.getResourceBundle().getString(
                    "fs-resource.fs.admin.gui.ModuleConfigurationPanel_AutostartServiceOn" ));
              }
            }
            
            // Components update applies only to web apps and project apps that are both in use and
            // active; for every other component type it stays disabled.
            if (component instanceof WebAppDescriptor || component instanceof ProjectAppDescriptor) {
              _componentsUpdateButton.setEnabled(getManager(ModuleManager.class).isComponentInUse(component.getModuleName(), component.getName()) && componentTreeNode.isActive());
            }

            // Config is enabled only for server-scoped components that are not web servers, that
            // the manager reports as configurable, and that are active.
            if (_parent != _selection) {
              ComponentDescriptor descriptor = (ComponentDescriptor)_selection;
              if (descriptor.getScope().equals(ComponentDescriptor.Scope.SERVER) && !(descriptor instanceof WebServerDescriptor)) {
                _configButton.setEnabled(
                    getManager(ModuleManager.class).isConfigurable(_parent.getName(), _selection.getName(), true) && componentTreeNode.isActive() );
              }
            }            
          }
        }
      }
    }

  }
  
  
  /**
   * Listener for handling mouse clicks on a selection in the editor list.
   */
  protected class ListMouseListener extends MouseAdapter {

    /**
     * Listen to double click in list.
     */
    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
      // A double click on a component row opens its configuration under the same scope, type and
      // configurable tests as the config button; the active flag is not part of this test.
      if (_selection instanceof ComponentDescriptor && mouseEvent.getClickCount() == 2) {
        final ComponentDescriptor descriptor = (ComponentDescriptor) _selection;
        if (descriptor.getScope().equals(ComponentDescriptor.Scope.SERVER) && !(descriptor instanceof WebServerDescriptor) 
            && getManager(ModuleManager.class).isConfigurable(_parent.getName(), _selection.getName(), true) ) {
          openConfigurationDialog(descriptor);
        }
      }
    }

  }
  

  /**
   * Read-only model with five columns. It forwards each cell value to the node's own getValueAt
   * and keeps the last sort column and direction.
   */
  static class ModuleTreeTableModel extends DefaultTreeTableModel {
  	private final GuiHost _guiHost;
  	/**
  	 * -1 means no sort has been requested yet, and sort() then does nothing.
  	 */
  	private int _sortColumn = -1;
  	private boolean _sortDescending;
  	
  	ModuleTreeTableModel(final GuiHost guiHost, final ModuleListTreeNode treeNode) {
  		super(treeNode);
  		this._guiHost = guiHost;
  	}

  	@Override
  	public boolean isCellEditable(final Object object, final int column) {
  		// No cell can be edited, whatever node or column is asked about.
  		return false;
  	}

  	@Override
  	public int getColumnCount() {
  		return 5;
  	}

  	/**
  	 * Columns 0 to 3 have their own headers; any other index, including 4, gets the Scope header.
  	 */
  	@Override
  	public String getColumnName(final int column) {
  		if (column == 0) {
  			return this._guiHost.getResourceBundle().getString(
  				"fs-resource.fs.admin.gui.ModuleConfigurationPanel_ColName");
  		}
  		else if (column == 1) {
  			return this._guiHost.getResourceBundle().getString(
  				"fs-resource.fs.admin.gui.ModuleConfigurationPanel_ColFSM");
  		}
  		else if (column == 2) {
  			return this._guiHost.getResourceBundle().getString(
  				"fs-resource.fs.admin.gui.ModuleConfigurationPanel_ColVersion");
  		}
  		else if (column == 3) {
  			return this._guiHost.getResourceBundle().getString(
  				"fs-resource.fs.admin.gui.ModuleConfigurationPanel_ColType");
  		}
  		else {
  			return this._guiHost.getResourceBundle().getString(
  				"fs-resource.fs.admin.gui.ModuleConfigurationPanel_ColScope");
  		}
  	}

  	/**
  	 * Module rows and component rows each answer through their own getValueAt, so the root and
  	 * component rows fill columns differently.
  	 */
  	@Override
  	public Object getValueAt(final Object object, final int column) {
  		final DefaultMutableTreeTableNode mutableTreeTableNode = (DefaultMutableTreeTableNode)object;
  		return mutableTreeTableNode.getValueAt(column);
  	}

  	/**
  	 * Stores the column and direction, then applies them. initPanel calls sort(0, false), which
  	 * orders rows ascending by name.
  	 */
  	public void sort(final int column, final boolean descending) {
  		this._sortColumn = column;
  		this._sortDescending = descending;
  		sort();
  	}
  	
  	/**
  	 * Re-applying the stored sort here keeps the row order after refresh replaces the root.
  	 */
  	@Override
  	public void setRoot(TreeTableNode root) {
  		super.setRoot(root);
  		sort();
  	}
  	
  	/**
  	 * Sorts only for a column between 0 and 4 and a root that implements SortableChildren. It then
  	 * fires a path change on the root so the table redraws the reordered rows.
  	 */
  	private void sort() {
  		if (this._sortColumn > -1 && this._sortColumn < getColumnCount() && this.root instanceof SortableChildren) {
  			((SortableChildren)this.root).sort(this._sortColumn, this._sortDescending);
  			this.modelSupport.firePathChanged(new TreePath(this.root));
  		}
  	}
  }
  
  
  /**
   * Cell renderer whose getHorizontalAlignment always returns the value given to its constructor;
   * setColumnAlignment installs it on a column.
   */
  private static class ColumnTableCellRenderer extends DefaultTableCellRenderer {
    private final int _horAlign;

    ColumnTableCellRenderer(final int horAlign) {
      this._horAlign = horAlign;
    }

    public int getHorizontalAlignment() {
      return this._horAlign;
    }
  }
  
}
