/*
 * Runs the Swing administration console for a content server: a main frame with a sortable project
 * table, menus and buttons whose events all reach actionPerformed, which picks a branch by
 * comparing the event source with the stored menu item and button fields. main builds an instance,
 * and start builds the frame through makeContentPane and keeps it disabled until login has opened
 * the connection, set the project-admin mode, started the ping thread and filled the project list.
 * Long jobs such as export, import, backup restore, cleanup and bulk project changes leave the
 * event thread through worker threads, GuiUtil.execute or modal progress dialogs, and poll server
 * action handles for progress. The fields projects and tableModel must hold the same list so that
 * a selected table row maps back to a Project, and _project, set by setProject, backs the store
 * and language accessors of the host interface.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.VersionInfo;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.BootstrapEnvironment;
import de.galbevo.common.gui.CheckThreadViolationRepaintManager;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.LookAndFeelUtil;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.DuplicateUserException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.ServerActionNotFoundException;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.export.BackupParameters;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportParameters;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.admin.database.LayerImpl;
import de.galbevo.firstspirit.admin.gui.backup.EnterpriseBackupWizard;
import de.galbevo.firstspirit.admin.gui.backup.ProjectInfo;
import de.galbevo.firstspirit.admin.gui.schedule.ImportScheduleTaskTemplatesDialog;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.AWTDispatchingEventQueue;
import de.galbevo.firstspirit.client.AbstractGuiHost;
import de.galbevo.firstspirit.client.ClosableWindow;
import de.galbevo.firstspirit.client.ConnectionExceptionHandler;
import de.galbevo.firstspirit.client.DelegatingSecurityManager;
import de.galbevo.firstspirit.client.MacOsApplicationSupport;
import de.galbevo.firstspirit.client.MacOsJava9ApplicationSupport;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.action.ActionManagerImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.locale.LocaleSpecificContentProviders;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.dialog.ImportProgressDialog;
import de.galbevo.firstspirit.client.dialog.ReferenceInputDialog;
import de.galbevo.firstspirit.client.dialog.ShowMessageDialog;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollectorImpl;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementCache;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.ActionManagerKeymapManager;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.ExitCalledException;
import de.galbevo.firstspirit.common.FeatureSwitchUpdater;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.PrefixFilenameFilter;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSAboutDialog;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ChooseUserDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.HelpMenuItem;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.common.gui.ListInputDialog;
import de.galbevo.firstspirit.common.gui.MultipleInputDialog;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.common.gui.ServerActionProgressDialog;
import de.galbevo.firstspirit.common.gui.TextComponentFeaturesImpl;
import de.galbevo.firstspirit.common.login.Login;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.io.ServerFeatureSwitches;
import de.galbevo.firstspirit.io.SplitFileOutputStream;
import de.galbevo.firstspirit.logging.ClientLogHandler;
import de.galbevo.firstspirit.logging.ClientLogging;
import de.galbevo.firstspirit.logging.FsLogFormatter;
import de.galbevo.firstspirit.manager.ExportManager;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.PushMessageManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.plaf.LookAndFeel;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingService;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.communication.notification.MessageFilter;
import de.galbevo.firstspirit.server.communication.notification.MessageReceiver;
import de.galbevo.firstspirit.server.export.BackupFileInfo;
import de.galbevo.firstspirit.server.export.ExportAbortedException;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.ProjectNameComparator;
import de.galbevo.firstspirit.ui.actions.model.ActionsModel;
import de.galbevo.firstspirit.ui.actions.model.ActionsParser;
import de.galbevo.firstspirit.ui.operations.OpenLogWindowOperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.netbeans.api.wizard.WizardDisplayer;

/**
 * Serves as the host that dialogs get as a GuiHost: the navigation, attribute and reference
 * methods near the end are empty or return null or false, while the store accessors resolve
 * through the project last passed to setProject. As ActionListener it is registered on every menu
 * item and button it creates, and as MessageReceiver it gets server messages once login registers
 * it with the message manager.
 */
public final class CMSAdminConsole extends AbstractGuiHost implements ActionListener, MessageReceiver
{
  //~ Static fields/initializers -----------------------------------------------------------------------------------------------------------------

  private static final String TRACK_OPEN_APPLICATION = "SM Open application";
  /**
   * Both tracking labels also seed a name-based UUID in login and logout, so each label maps to
   * the same id string on every run.
   */
  private static final String TRACK_CLOSE_APPLICATION = "SM Close application";

  /**
   * actionPerformed tests this value against the event id rather than the source, so any
   * ActionEvent built with id 0 opens the server properties dialog, whatever component sent it.
   */
  public static final int ACTION_OPEN_SERVER_PROPERTIES = 0;

  /**
   * Shared by the cleanup job: the wait cursor is set when its action starts and the default
   * cursor is put back by the follow-up runnable.
   */
  private final static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
  private final static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

  //~ Instance fields ----------------------------------------------------------------------------------------------------------------------------

  private ServerConnection _connection;
  /**
   * Stays -1 until login copies the connection's session id; getSessionID and the forced logout
   * during user deletion read it.
   */
  private long m_sessionID = -1;
  private User _user;
  /**
   * Holds the projects shown in the table; refreshProjectList passes this very list to tableModel,
   * so positions in the model and in this list match, which getSelectedProject depends on.
   */
  private List<Project> projects;
  private JTable projectsList;
  private TableSorter sorter;
  private ProjectTableModel tableModel;
  private JLabel statusRow;
  private Thread m_pingThread;
  /**
   * True for users without server admin rights; it hides the server, user and extras menus and the
   * create, import, deactivate, reactivate and delete project entries. It is still false while
   * makeContentPane first builds the UI and is set during login.
   */
  private boolean projectAdminMode;
  private boolean inAnApplet = true;

  private JFrame myFrame;
  /**
   * Empty until login stores the connection host; it appears in the status row text built by
   * refreshProjectList.
   */
  private String myHost = "";

  /**
   * Cache for getUserBindings; null means not yet loaded.
   */
  private Map<String, String> userBindings;
  /**
   * Holds this instance; it is passed as the owner of the user create and edit dialogs.
   */
  private CMSAdminConsole _self;
  private JMenu _serverMenu;
  private JMenu _userMenu;
  private JMenu _extrasMenu;
  private JMenu _projectMenu;

  /**
   * One week in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604,800,000. Being long, it makes the
   * cleanup product weeks * ONE_WEEK long arithmetic, so for example 4 weeks gives 2,419,200,000,
   * which would not fit in an int.
   */
  private static final long ONE_WEEK = 1000L * 60L * 60L * 24L * 7L;

  /**
   * Used as the logging category for every log call in this file.
   */
  private static final Class<CMSAdminConsole> LOGGER = CMSAdminConsole.class;

  // typed prefix for the keyboard search in the project table
  private String prefix = "";

  static {
    // Runs once when the class loads, before any window exists: the look and feel named by the
    // lookAndFeel property is applied only if swing.defaultlaf was not set, so an explicit default
    // wins.
    if (System.getProperty("swing.defaultlaf") == null) {
      LookAndFeelUtil.setLookAndFeel(LookAndFeel.forName(System.getProperty("lookAndFeel")).getClassName());
    }
    // Selects the icon set for this client before any component asks the icon library for images.
    IconLibrary.setClient(IconLibrary.Client.SERVER_MANAGER);
  }
  //~ Methods ------------------------------------------------------------------------------------------------------------------------------------

  private AdminImpl getAdminService()
  {
    return (AdminImpl)_connection.getService(AdminService.class);
  }

  /**
   * Project and user storage are both reached through the admin service on each call, with no
   * local cache, so they follow the current connection.
   */
  private AdminImpl getProjectStorage()
  {
    return getAdminService().getProjectStorage();
  }

  protected AdminImpl getUserStorage()
  {
    return getAdminService().getUserStorage();
  }

  /**
   * The no-argument form marks the instance as running in an applet; main uses the variant with
   * false.
   */
  public CMSAdminConsole()
  {
    this(true);
  }

  /**
   * Prepares process-wide state before any window is built: security manager, event queue,
   * platform integration, keymap, action definitions and look-up registrations. It does not
   * connect; start and login do that later.
   */
  public CMSAdminConsole(boolean applet) {
    super(BaseContext.Env.MANAGER);
    // Installs the delegating security manager only when the active one is not already of that
    // type, so a second instance does not stack another one.
    if(!(System.getSecurityManager() instanceof DelegatingSecurityManager)) {
      System.setSecurityManager(new DelegatingSecurityManager(null));
    }
    Logging.logInfo("FirstSpirit ServerManager " + '(' + "version " + VersionManager.getVersion() + ')' + " is running...", LOGGER);
    // Installed before any Swing component of this console is created, so later events pass
    // through this queue.
    AWTDispatchingEventQueue.install();
    _self = this;
    inAnApplet = applet;

    // The platform application support class is chosen by Java version; the created object is not
    // kept in a field.
    if (OsUtil.isJava9orNewer()) {
      new MacOsJava9ApplicationSupport(this);
    } else {
      new MacOsApplicationSupport(this);
    }
    // Registers a keymap manager bound to the shared action manager returned by getActionManager.
    LookUp.register(new ActionManagerKeymapManager(getActionManager()));
    GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(this);
    try {
      // Loads the action definitions from a classpath resource and hands them to the action agent;
      // a read failure is rethrown as the unchecked IoError, so construction fails instead of
      // going on without actions.
      final ActionsModel model = ActionsParser.parse("/de/galbevo/firstspirit/ui/actions/admin_actions.xml");
      broker.requireSpecialist(ActionAgent.TYPE).load(model, broker);
    }
    catch (final java.io.IOException ex) {
      throw new IoError(ex);
    }
    ClipboardAgentImpl.INSTANCE.disable();
    LookUp.register(new TextComponentFeaturesImpl());
    LookUp.register(new ClientExceptionCollectorImpl(this, false));

    // The thread violation repaint manager is installed only when the helper reports that the
    // check is enabled.
    if (EventDispatchThreadHelper.checkEDTViolation()) {
      CheckThreadViolationRepaintManager.install();
    }
  }

  /**
   * Single dispatcher for every menu item and button: the first branch whose field is identical to
   * the event source runs. Fields for items that were never created stay null and cannot match a
   * non-null source, so the log-file and backup wizard branches are simply never taken when their
   * items do not exist. Several branches block on modal dialogs on the event thread; only the
   * heavy work is moved to other threads.
   */
  @Override
  public void actionPerformed(ActionEvent ae)
  {
    // menu File
    if (ae.getSource() == exit)
    {
      showExitDialog();
    }
    else if (ae.getSource() == signalExit)
    {
      // Offers the stored halt text as the default message; the text is sent to the server only if
      // the dialog was confirmed, and any failure is only logged.
      try {
        final String msg = this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ServerHaltMessage");
        final String lbl = this.getResourceBundle().getString("fs.admin.CMSAdminConsole_EnterMessage");
        final MultipleInputDialog dialog = new MultipleInputDialog(getSpecialistsBroker(),this.getResourceBundle().getString(
                "fs.admin.CMSAdminConsole_SendMessage"), new String[] { lbl });

        dialog.setFieldValue(lbl, msg);
        dialog.getResult(true);
        if (dialog.isOk) {
          getAdminService().sendMessage(dialog.getInput(lbl));
        }
      }
      catch(Exception e) {
        Logging.logError(e.toString(),e,LOGGER);
      }
    }
    else if (ae.getSource() == backupWizard)
    {
      // Lists the server backup files before the wizard opens; an IOException here is rethrown
      // unchecked and leaves this listener without showing any dialog.
      FSWizardDisplayer.registerAsDefault();
      List<ExportFile> exportFiles;
      try {
        exportFiles = getAdminService().getProjectStorage().listBackupFiles();
      }
      catch (final java.io.IOException ex) {
        throw new IOError("Error reading backup files - " + ex, ex);
      }

      final EnterpriseBackupWizard wizard = new EnterpriseBackupWizard(this, exportFiles);
      // showWizard returns null when the wizard is cancelled, and then nothing happens; otherwise
      // the map carries the choices under the string keys read below.
      final Map<?,?> parameters = (Map<?,?>)WizardDisplayer.showWizard(wizard.createWizard());

      if (parameters != null) {
        // The three flags are unboxed directly, so the wizard must put Boolean values under all of
        // these keys. Branch order sets precedence: server restore, then server backup, then
        // single project backup, and otherwise one of the two restore paths.
        final boolean isServerRestore = (Boolean)parameters.get("DoServerProjectRestore");
        final boolean isServerBackup = (Boolean)parameters.get("DoServerBackup");
        final boolean isBackup = (Boolean)parameters.get("DoBackup");

        if (isServerRestore) {
          try {
            @SuppressWarnings("unchecked")
            final Set<Long> selectedProjects = (Set<Long>)parameters.get("SelectedRestoreProjects");
            // An empty selection does nothing; the restore dialog is opened only with at least one
            // project id.
            if (!selectedProjects.isEmpty()) {
              new RestoreProgressDialog(this.myFrame, this.getResourceBundle(), this.getAdminService(), parameters);
            }
          }
          catch (final Exception ex) {
            Logging.logError("Restore projects failed - " + ex, ex, LOGGER);
            CMSDialog.showErrorDialog(this.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectsRestore_Failed") + '\n' + ex.getMessage());
          }
        }
        else if (isServerBackup) {
          try {
            // The timeout arrives as seconds in a string; times 1000 gives milliseconds, e.g.
            // "600" becomes 600000. A non-numeric string throws here and is caught below with the
            // error dialog.
            final long backupTimeout = Long.parseLong((String)parameters.get("BackupTimeout")) * 1000;
            getAdminService().startServerBackup(backupTimeout, 100l);
            new BackupProgressDialog(this.myFrame, this.getResourceBundle(), this.getAdminService());
          }
          catch (final Exception ex) {
            Logging.logError("Enterprise backup failed - " + ex, ex, LOGGER);
            CMSDialog.showErrorDialog(this.getResourceBundle().getString("fs-resource.fs.admin.gui.EnterpriseBackup_ErrorMsg") + '\n' + ex.getMessage());
          }
        }
        else if (isBackup) {
          final Project project = (Project)parameters.get("Project");
          final boolean exportContent = (Boolean)parameters.get("ExportContent");
          final BackupType backupType = (BackupType)parameters.get("BackupType");
          final boolean latestRevision = (Boolean)parameters.get("LatestRevision");
          final Date revisionDate = (Date)parameters.get("RevisionDate");
          try {
            ServerActionHandle<ExportProgress,Boolean> handle;
            final BackupParameters backupParameters = new BackupParameters(project.getId(), project.getName());
            backupParameters.setIsBackup(true);
            backupParameters.setBackupTableData(exportContent);
            // A null revision date requests the latest revision; otherwise the date chosen in the
            // wizard is used.
            if (latestRevision) {
              backupParameters.setRevisionDate(null);
            }
            else {
              backupParameters.setRevisionDate(revisionDate);
            }
            // SNAPSHOT and DIFFERENTIAL have their own start calls; any other type, including
            // INCREMENTAL, starts an incremental backup.
            switch (backupType) {
              case SNAPSHOT: handle = getProjectStorage().startSnapshotExport(backupParameters); break;
              case DIFFERENTIAL : handle = getProjectStorage().startDifferentialBackup(backupParameters); break;
              default : handle = getProjectStorage().startIncrementalBackup(backupParameters); break;
            }

            // Passing no local file means nothing is downloaded and the backup stays on the
            // server; -1 stands for no split size.
            final ProjectExporter showProgress = new ProjectExporter(this, this.getAdminService(), handle, project.getName(), null, false, false, -1);
            showProgress.start();
          }
          catch (final Exception ex) {
            Logging.logError("Enterprise backup failed - " + ex, ex, LOGGER);
            CMSDialog.showErrorDialog(this.getResourceBundle().getString("fs-resource.fs.admin.gui.EnterpriseBackup_ErrorMsg") + '\n' + ex.getMessage());
          }
        }
        else {
          // Restore paths: restoreNew creates a new project from a backup chain, otherwise the
          // chain is installed into the existing project chosen in the wizard.
          final boolean restoreNew = (Boolean)parameters.get("DoRestoreNew");
          final ProjectInfo backupProject = (ProjectInfo)parameters.get("BackupProject");
          final Map<Long,List<BackupFileInfo>> allBackups = (Map<Long,List<BackupFileInfo>>)parameters.get("Backups");
          final BackupFileInfo selectedBackup = (BackupFileInfo)parameters.get("SelectedBackup");
          // Backups of the project the selected backup belongs to, looked up by project id; they
          // form the pool from which dependent backups are resolved.
          final List<BackupFileInfo> backupInfos = allBackups.get(backupProject.getProjectId());

          if (restoreNew) {
            try {
              final LinkedList<BackupFileInfo> importBackups = new LinkedList<BackupFileInfo>();

              // A snapshot is imported alone. For a differential or incremental backup the
              // selected file goes in first and fillImportBackupList prepends its dependencies
              // until a snapshot heads the list; e.g. selecting c.ibk whose dependency list reads
              // a_snap.tar.gz then b.dbk yields [a_snap.tar.gz, b.dbk, c.ibk].
              if (BackupType.SNAPSHOT == selectedBackup.getBackupType()) {
                importBackups.add(selectedBackup); // Snapshot
              }
              else {
                importBackups.addFirst(selectedBackup);
                final de.galbevo.firstspirit.access.export.ProjectInfo projectInfo = this.getAdminService().getProjectInfo(selectedBackup.getExportFile());
                this.fillImportBackupList(projectInfo, backupInfos, importBackups);
              }

              // Both checks keep the rule that the import starts from a snapshot; ProjectImporter
              // imports the head of the list and installs the rest on top.
              if (importBackups.isEmpty()) throw new IllegalStateException("Empty import backups!");
              if (BackupType.SNAPSHOT != importBackups.get(0).getBackupType()) throw new IllegalStateException("No snapshot backup file found!");

              final Set<String> projectNames = new HashSet<String>();
              try {
                // A positive maximum is compared against the number of active projects; zero or a
                // negative value means no limit on this path. Names of all projects from
                // getProjects() are collected so the import dialog can reject a name already in
                // use.
                final int maxProjects = this.getProjectStorage().getMaxProjects();
                if (maxProjects > 0) {
                  if (this.getProjectStorage().getProjects(true).length >= maxProjects) {
                    CMSDialog.showErrorDialog(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_MaxProjectsError"));
                    return;
                  }
                }

                for (final Project project : this.getProjectStorage().getProjects()) {
                  projectNames.add(project.getName());
                }
              }
              catch (final Exception ex) {
                Logging.logError("Error checking max projects - " + ex, ex, LOGGER);
                return;
              }

              final BackupFileInfo snapshot = importBackups.get(0);
              // The dialog receives the snapshot's export file and its project name; the chosen
              // new name, description and deployment flag then feed the importer.
              final ImportProjectDialog importDialog = new ImportProjectDialog(this.myFrame, this, this.getAdminService(), projectNames, snapshot.getExportFile(), snapshot.getProjectName());
              if (importDialog.isOk()) {
                // This constructor takes the head of the list as the file to import and keeps the
                // whole list, so the remaining backups are installed after the snapshot import.
                final ProjectImporter si = new ProjectImporter(
                                this.getFrame(),
                                this.getAdminService(),
                                importBackups,
                                importDialog.getFileName(),
                                importDialog.getProjectName(),
                                importDialog.getProjectDescription(),
                                importDialog.getImportDeployment());
                si.start();
              }
            }
            catch (final Exception ex) {
              Logging.logError("Installing backups failed - " + ex, ex, LOGGER);
              CMSDialog.showErrorDialog(
                      GuiUtil.getActiveWindow(null),
                      this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.InstallBackupFailed"),
                      ex);
            }
          }
          else {
            // Installing into an existing project runs off the event thread; the modal dialogs it
            // opens below still block this worker until answered.
            final Project project = (Project)parameters.get("Project");

            final Runnable runner = new Runnable() {

              @Override
              public void run() {
                try {
                  // Names of backups already installed in the target project, as delivered by the
                  // wizard. Reverting to a snapshot needs that exact snapshot among them, and then
                  // no backup files are queued.
                  final List<String> installedBackups = (List<String>)parameters.get("InstalledBackups");
                  final LinkedList<ExportFile> importBackups = new LinkedList<ExportFile>();

                  final String snapshot;
                  if (BackupType.SNAPSHOT == selectedBackup.getBackupType()) {
                    if (!installedBackups.contains(selectedBackup.getExportFile().getName())) {
                      throw new IllegalStateException("Unable to revert - project not based on matching snapshot.");
                    }
                    snapshot = selectedBackup.getExportFile().getName();
                  }
                  else {
                    importBackups.addFirst(selectedBackup.getExportFile());

                    final de.galbevo.firstspirit.access.export.ProjectInfo projectInfo = CMSAdminConsole.this.getAdminService().getProjectInfo(selectedBackup.getExportFile());

                    // Prepends the export files needed on top of an installed snapshot and returns
                    // that snapshot's name, or null when the chain never reaches an installed
                    // snapshot.
                    snapshot = CMSAdminConsole.this.fillImportBackupList(new ProjectBackupState(projectInfo, backupInfos, installedBackups), importBackups);
                  }

                  if (snapshot == null) throw new IllegalStateException("Unable to install backup files - project not based on matching snapshot.");

                  final List<Properties> unmappedLayers = new ArrayList<Properties>();

                  // The code after setVisible reads unmappedLayers, so it relies on this modal
                  // dialog returning only after the action has finished.
                  final IndeterminateProgressBarDialog progressBarDialog = new IndeterminateProgressBarDialog(
                          CMSAdminConsole.this.myFrame,
                          CMSAdminConsole.this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ImportProject"),
                          true);

                  progressBarDialog.setText(CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_AnalyseExportFileMsg"));

                  final Runnable action = new Runnable() {

                    @Override
                    public void run() {
                      try {
                        // Collects the layers the server reports as unmapped for this project,
                        // snapshot and queued files into the list shared with the code below; a
                        // failure shows an error and leaves the list empty.
                        unmappedLayers.addAll(CMSAdminConsole.this.getAdminService().getUnmappedLayers(project.getId(), snapshot, importBackups));
                      }
                      catch (final Exception ex) {
                        Logging.logError("Installing backups failed - " + ex, ex, LOGGER);
                        CMSDialog.showErrorDialog(
                                GuiUtil.getActiveWindow(null),
                                CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.InstallBackupFailed"),
                                ex);
                      }
                    }
                  };
                  progressBarDialog.setAction(action);
                  progressBarDialog.setVisible(true);

                  Map<String,String> layerMappings = new HashMap<String,String>();
                  if (!unmappedLayers.isEmpty()) {
                    // Adds a null entry at the head of the choices. Layers carrying the
                    // per-project name prefix are offered only when they belong to this project:
                    // for project id 42 a name of the prefix plus "42_x" passes, while the prefix
                    // plus "7_x" is skipped.
                    final List<Layer> allLayers = new ArrayList<Layer>();
                    allLayers.add(null);
                    for (final Layer layer : CMSAdminConsole.this.getAdminService().getDatabaseLayers()) {
                      if (!layer.getName().startsWith("derby_project") || layer.getName().startsWith("derby_project" + project.getId() + '_')) {
                        allLayers.add(layer);
                      }
                    }
                    final DatabasesDialog dbdialog = new DatabasesDialog(CMSAdminConsole.this.myFrame, unmappedLayers, allLayers);
                    // Cancelling the mapping dialog abandons the whole install before any change
                    // is made.
                    if (dbdialog.isCanceled()) {
                      dbdialog.dispose();
                      return;
                    }
                    layerMappings = dbdialog.getLayerMappings();
                    dbdialog.dispose();
                  }

                  // Every layer that the project uses or that a mapping points to is checked; DBA
                  // layers are listed, sorted, in a warning, and any answer but YES stops the
                  // install.
                  final Set<String> layers = new HashSet<String>();
                  if (project != null) {
                    layers.addAll(project.getLayers());
                  }
                  layers.addAll(layerMappings.values());
                  if (!layers.isEmpty()) {
                    final Set<String> dbaLayers = new TreeSet<String>();
                    for (final String layerName : layers) {
                      if (layerName != null) {
                        final LayerImpl layer = (LayerImpl)CMSAdminConsole.this.getAdminService().getDatabaseLayer(layerName);
                        if (layer != null && layer.getDTO().isDba()) {
                          dbaLayers.add(layerName);
                        }
                      }
                    }
                    if (!dbaLayers.isEmpty()) {
                      final StringBuilder sb = new StringBuilder();
                      sb.append(CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.DbPurgeWarning"));
                      sb.append("<ul>");
                      for (final String layerName : dbaLayers) {
                        sb.append("<li>").append(layerName);
                      }
                      final int j = CMSDialog.showYesNoDialog(
                              CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.ListBackupDialog.InstallBackup"),
                              sb.toString());
                      if (j != CMSDialog.YES) return;
                    }
                  }

                  // get() waits on this worker until the installer finishes; false reports failure
                  // and stops, true shows the success message.
                  final BackupInstaller backupInstaller = new BackupInstaller(CMSAdminConsole.this.myFrame, CMSAdminConsole.this, CMSAdminConsole.this.getAdminService(), project.getId(), project.getName(), layerMappings, importBackups, snapshot);
                  final boolean success = GuiUtil.execute(backupInstaller).get();
                  if (!success) {
                    Logging.logError("Installing backups failed!", LOGGER);
                    CMSDialog.showErrorDialog(CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.InstallBackupFailed"));
                    return;
                  }
                  else {
                    CMSDialog.showInfoDialog(CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.InstallBackupSuccess"));
                  }
                }
                catch (final Exception ex) {
                  Logging.logError("Installing backups failed - " + ex, ex, LOGGER);
                  CMSDialog.showErrorDialog(
                          GuiUtil.getActiveWindow(null),
                          CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.InstallBackupFailed"),
                          ex);
                }
              }
            };

            GuiUtil.execute(runner);
          }
        }
      }
    }
    else if (ae.getSource() == projectArchive)
    {
      // Works on a sorted copy so the order of the table's list is left alone; the project
      // selected in the table is preselected.
      Project project = null;
      try {
        final List<Project> chooseProjectList = new ArrayList<Project>(this.projects);
        Collections.sort(chooseProjectList, ProjectNameComparator.INSTANCE);
          final ListInputDialog dialog = new ListInputDialog(myFrame, chooseProjectList,
                                        this.getResourceBundle().getString("de.galbevo.firstspirit.client_ProjectsMsg"),
                                        this.getResourceBundle().getString("fs-resource.fs.admin.archive.Title"),false);
          dialog.setSelectedItem(getSelectedProject());
          project = (Project)dialog.getResultValue();
      }
      catch (final Exception ex) {
        Logging.logError("Error reading projects!", ex, LOGGER);
      }
      if(project != null) {
        try {
          final ArchiveDialog dialog = new ArchiveDialog(this, project);
          dialog.setVisible(true);
        }
        catch (final Exception ex) {
          Logging.logError("Error reading archives - " + ex, ex, LOGGER);
        }
      }
    }
    else if(ae.getSource() == cleanUp) {
      // The dialog's week values are -1 when a cleanup type is not chosen. The action runs the
      // chosen steps in order inside the progress dialog and stops at the first exception, which
      // is shown as an HTML error.
      final CleanUpDialog cup = new CleanUpDialog(this);
      Runnable action = new Runnable() {

        @Override
        public void run() {
          try {
            myFrame.getContentPane().setCursor(waitCursor);
            final ServerManager serverManager = (ServerManager)getAdminService().getManagerProvider().getManager("ServerManager");

            // Logs löschen
            if(cup.getDeleteLogsWeek() != -1) {
              // Deletes logs older than the chosen number of weeks: for 2 weeks the cut-off is the
              // current time minus 1,209,600,000 ms.
              serverManager.deleteLogs(new Date(System.currentTimeMillis()-(cup.getDeleteLogsWeek()*ONE_WEEK)));
            }

            // Logs und Backups von Projekten löschen
            if(cup.getDeleteProjectBackupsWeek() != -1) {
              final ExportManager exportManager = getAdminService().getManagerProvider().getManager(ExportManager.class);
              exportManager.deleteBackups(-1, new Date(System.currentTimeMillis()-(cup.getDeleteProjectBackupsWeek()*ONE_WEEK)));
            }

            // Generationsordner von Projekten löschen
            if(cup.getCleanGenerationDirs()) {
              final ScheduleManager scheduleManager = getAdminService().getManagerProvider().getManager(ScheduleManager.class);
              scheduleManager.cleanStagingDirectories();
            }

            // Index neu aufbauen
            if (cup.getRebuildIndices()) {
              final AdminImpl prjStorage = getAdminService().getProjectStorage();
              // Every active project's search index is rebuilt one after another inside the same
              // action; an exception on one project skips the remaining ones.
              for (final ProjectImpl project : prjStorage.getProjects(true)) {
                prjStorage.rebuildSearchIndex(project);
              }
            }

            // Projektverzeichnisse aufräumen
            if (cup.getCleanProjectDirectories()) {
              final ProjectManager projectManager = _connection.getManager(ProjectManager.class);
              projectManager.deleteObsoleteProjectDirectories();
            }
          }
          catch (final Exception ex) {
            Logging.logError("Cleanup error!", ex, LOGGER);
            CMSDialog.showErrorDialog(
                    "<html>" + getResourceBundle().getString(
                    "de.galbevo.firstspirit.client_ErrorHTMLMsg") + "<p><font color=\"red\">" + ex + "</font></p></html>");
          }
        }
      };

      // Runs after the action: it restores the cursor and confirms only when log, backup or
      // generation folder cleanup was chosen; an index rebuild or project directory cleanup alone
      // ends without a message.
      Runnable r = new Runnable() {
        @Override
        public void run() {
          myFrame.getContentPane().setCursor(defaultCursor);
          boolean showDialog =
              (cup.getDeleteLogsWeek() != -1) || (cup.getDeleteProjectBackupsWeek() != -1) || (cup.getCleanGenerationDirs());
          if(showDialog) {
            CMSDialog.showInfoDialog(getResourceBundle().getString("de.galbevo.firstspirit.admin_CleanUpReady"));
          }
        }
      };
      new IndeterminateProgressBarDialog(myFrame,
          getResourceBundle().getString("fs.admin.gui.CleanUpDialog_Title"),action,r, true).setVisible(true);
    }
    else if (ae.getSource() == createProject || ae.getSource() == btnNew)
    {
      // Any non-zero maximum is treated as a limit here and compared with the number of active
      // projects; the names of all projects become forbidden names for the new one. A failure
      // while checking ends the action after logging.
      final Set<String> forbiddenNames = new HashSet<String>();
      final ProjectStorage projectStorage = getProjectStorage();

      try {
        int maxProjects = projectStorage.getMaxProjects();
        if (maxProjects != 0) {
          if (projectStorage.getProjects(true).length >= maxProjects) {
            CMSDialog.showErrorDialog(getResourceBundle().
                getString("fs.admin.CMSAdminConsole_MaxProjectsError"));
            return;
          }
        }
        for (Project project : projectStorage.getProjects()) {
          forbiddenNames.add(project.getName());
        }
      } catch (final Exception ex) {
        Logging.logError("Error checking max projects!", ex, LOGGER);
        return;
      }

      final CreateProjectDialog projectDialog = new CreateProjectDialog(this, forbiddenNames);
      if (projectDialog.getResult())
      {
        // Creation goes ahead only if both the name dialog and the default properties dialog are
        // confirmed. The refresh button stays disabled while the worker creates the project,
        // inserts the chosen packages and reloads the list, and finally enables it again even on
        // failure.
        final DefaultProjectPropertiesDialog propertiesDialog = new DefaultProjectPropertiesDialog(getFrame(), _connection);
        if (propertiesDialog.getResult())
        {
          btnRefresh.setEnabled(false);
          GuiUtil.execute(new Runnable() {
            @Override
            public void run() {
              try {
                final Project newProject = projectStorage.createProject(projectDialog.getProjectName(), projectDialog.getProjectDescription());

                Logging.logInfo(getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectCreatedMsg") + ", " + '\'' + projectDialog.getProjectName() + '\'' + " / '" + projectDialog.getProjectDescription() + '\'', LOGGER);

                propertiesDialog.insertSelectedPackages(_connection, newProject);

                refreshProjectList();
              } catch (Exception e) {
                final String message = getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectCreationFailedMsg");
                Logging.logError(message + " - " + e, e,LOGGER);
                CMSDialog.showErrorDialog(message + '!');
              } finally {
                btnRefresh.setEnabled(true);
              }
            }
          });
        }
      }
    }
    else if (ae.getSource() == exportProject || ae.getSource() == btnExport)
    {
      // The export dialog gets a sorted copy plus the table selection, which may be null.
      final Project selectedProject = getSelectedProject();
      final List<Project> chooseProjectList = new ArrayList<Project>(this.projects);
      Collections.sort(chooseProjectList, ProjectNameComparator.INSTANCE);
      final ExportProjectDialog epd = new ExportProjectDialog(myFrame, chooseProjectList, selectedProject);
      if (epd.isOk())
      {
        final Project project = epd.getProject();
        // Finds standard layers used by more than one schema: only layers that exist, are not DBA
        // layers and are not read-only count, and a second add of the same name puts it in the
        // duplicate set. For two schemas on layer L1 the user sees L1 in an OK/Cancel warning, and
        // Cancel stops the export.
        final Set<String> usedStandardLayers = new HashSet<String>();
        final Set<String> duplicateUsedStandardLayers = new HashSet<String>();
        final List<String> readOnlyLayers = project.getReadOnlyLayers();
        final AdminService adminService = getConnection().getService(AdminService.class);

        for (final Schema schema : project.getUserService().getTemplateStore().getSchemes().getChildren(Schema.class, true)) {
          final String layerName = schema.getLayer();
          final Layer layer = adminService.getDatabaseLayer(layerName);
          if (layer != null && !layer.isDbaLayer() && !readOnlyLayers.contains(layerName)) {
            if (!usedStandardLayers.add(layerName)) {
              duplicateUsedStandardLayers.add(layerName);
            }
          }
        }
        if (!duplicateUsedStandardLayers.isEmpty()) {
          final ExtendedResourceBundle resourceBundle = LookUp.getNotNull(ExtendedResourceBundle.class);
          final String title = resourceBundle.getString("global_Hint");
          final String message = resourceBundle.getString("fs-resource.fs.admin.gui.CMSAdminConsole.StandardLayer_used_more_than_once", "<ul><li>" + StringUtil.toString("</li><li>", duplicateUsedStandardLayers) + "</li></ul>");
          if (CMSDialog.CANCEL == CMSDialog.showOkCancelDialog(title, message)) {
            return;
          }
        }

        // selectedFile stays null when nothing is to be downloaded, so the export is kept on the
        // server only; splitSize stays -1 unless split output was chosen.
        File selectedFile = null;
        long splitSize = -1;
        if (epd.downloadFile())
        {
          if (epd.getSplitFile())
          {
            splitSize = epd.getSplitSize();
          }

          final JFileChooser fc = CMSFileChooser.create();
          SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
          // Suggests a name of the form yyyyMMdd_HHmmss, an underscore, the cleaned project name
          // and .tar.gz, stamped with the current time.
          String downloadFileName = formater.format(new Date())
              + '_' + FilenameCleaner.makeClean(project.getName())
              + ".tar.gz";
          fc.setSelectedFile(new File(downloadFileName));
          final int dialogResult = fc.showSaveDialog(myFrame);
          // Leaving the save dialog without approval cancels the export before any server work
          // starts.
          if (dialogResult != JFileChooser.APPROVE_OPTION) {
            return;
          }
          selectedFile = fc.getSelectedFile();
        }
        final long maxRevisionCount = epd.getMaxRevisionCount();
        final long maxRevisionAge = epd.getMaxRevsionAge();
        final boolean exportTableData = epd.getExportTableData();
        final boolean exportCachedPicture = epd.getExportCachedPictures();
        final boolean exportDeleted = epd.getExportDeletedElements();
        try {
          // A snapshot export is used only for exactly one revision, no age limit (-1) and no
          // deleted elements; every other combination goes through the full export, which carries
          // the revision limits. Both paths hand the same download, delete and split settings to
          // ProjectExporter.
          if (maxRevisionCount == 1 && maxRevisionAge == -1L && !exportDeleted) {
            // start snapshot export
            final BackupParameters parameters = new BackupParameters(project.getId(), project.getName());
            parameters.setIsBackup(false);
            parameters.setBackupTableData(exportTableData);
            parameters.setBackupCachedPictures(exportCachedPicture);
            final ServerActionHandle<ExportProgress,Boolean> handle = this.getProjectStorage().startSnapshotExport(parameters);
            final ProjectExporter showProgress = new ProjectExporter(
                    this,
                    this.getAdminService(),
                    handle,
                    parameters.getProjectName(),
                    selectedFile,
                    epd.getDeleteServerFile(),
                    epd.getSplitFile(),
                    splitSize);

            showProgress.start();
          } else {
            // start full export
            final ExportParameters parameters = new ExportParameters(project.getId(), project.getName());
            parameters.setMaxRevisionAge(maxRevisionAge);
            parameters.setMaxRevisionCount(maxRevisionCount);
            parameters.setExportDeletedElements(exportDeleted);
            parameters.setExportTableData(exportTableData);
            parameters.setExportCachedPictures(exportCachedPicture);
            final ServerActionHandle<ExportProgress,Boolean> handle = this.getProjectStorage().startExport(parameters);
            final ProjectExporter showProgress = new ProjectExporter(
                    this,
                    this.getAdminService(),
                    handle,
                    parameters.getProjectName(),
                    selectedFile,
                    epd.getDeleteServerFile(),
                    epd.getSplitFile(),
                    splitSize);

            showProgress.start();
          }
        }
        catch (final Exception ex) {
          Logging.logError("Project export failed!", ex, LOGGER);
          CMSDialog.showErrorDialog(getResourceBundle().getString("de.galbevo.firstspirit.admin_ExportFailedMsg") + "!\n" + ex.getMessage());
        }
      }
    }
    else if (ae.getSource() == importProject)
    {
      // Same limit rule as the restore path: a positive maximum counted against active projects.
      // The importer gets the dialog's export file, which may be null when a local file must be
      // uploaded first.
      final Set<String> projectNames = new HashSet<String>();
      try {
        int maxProjects = getProjectStorage().getMaxProjects();
        if (maxProjects > 0) {
          if (getProjectStorage().getProjects(true).length >= maxProjects) {
            CMSDialog.showErrorDialog(getResourceBundle().
                getString("fs.admin.CMSAdminConsole_MaxProjectsError"));
            return;
          }
        }
        for (Project project : getProjectStorage().getProjects()) {
          projectNames.add(project.getName());
        }
      } catch (final Exception ex) {
        Logging.logError("Error checking max projects!", ex, LOGGER);
        return;
      }
      final ImportProjectDialog dialog = new ImportProjectDialog(this.myFrame, this, this.getAdminService(), projectNames);
      if (dialog.isOk()) {
        final ProjectImporter si = new ProjectImporter(this.getFrame(), this.getAdminService(), dialog.getExportFile(), dialog.getFileName(), dialog.getProjectName(), dialog.getProjectDescription(), dialog.getImportDeployment(), dialog.deleteFileAfterImport());
        si.start();
      }
    }
    else if (ae.getSource() == activateProject)
    {
      // Only inactive projects (getProjects(false)) are offered. The action activates the chosen
      // ones in order and stops at the first failure; the follow-up runnable reloads the table
      // either way.
      try
      {
          final java.util.List<Project> oldProjects = new ArrayList<Project>(Arrays.asList(getProjectStorage().getProjects(false)));
          if(!oldProjects.isEmpty()) {
            Collections.sort(oldProjects, ProjectNameComparator.INSTANCE);
            final ListInputDialog dialog =
                new ListInputDialog(myFrame, oldProjects, this.getResourceBundle().getString("de.galbevo.firstspirit.client_ProjectsMsg"),
                this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ReactivateProjectMsg"),true);
            final Object[] toActivates = dialog.getResultValues();
            if (toActivates.length > 0) {
              IndeterminateProgressBarDialog progressBarDialog = new IndeterminateProgressBarDialog(myFrame,this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ReactivateProjectMsg"),true);
              final Runnable action = new Runnable() {
                @Override
                public void run() {
                  for(Object toActivate: toActivates)
                  {
                    final Project project = (Project)toActivate;
                    try {
                      progressBarDialog.setText(project.getName());
                      getProjectStorage().activateProject(project);
                      Logging.logInfo(getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectReactivatedMsg") + ", " + '\'' + project.getName() + '\'' + " / '" + project.getDescription() + '\'', LOGGER);
                    } catch (Exception ex) {
                      Logging.logError("Project reactivation failed!", ex, LOGGER);
                      CMSDialog.showErrorDialog(getResourceBundle().getString("de.galbevo.firstspirit.admin_ReactivationFailedMsg") + "!\n" + ex.getMessage());
                      break;
                    }
                  }
                }
              };
              final Runnable r = new Runnable() {
                @Override
                public void run() {
                  refreshProjectList();
                }
              };
              progressBarDialog.setAction(action);
              progressBarDialog.setRunnable(r);
              progressBarDialog.setVisible(true);
            }
          } else {
            CMSDialog.showInfoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.client_NoProjectsExistingToActivateMsg"));
          }
      } catch(Exception e) {
        Logging.logError(this.getResourceBundle().getString("de.galbevo.firstspirit.client_NoContactToServerErrorMsg") + '!', e, LOGGER);
        CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.client_NoContactToServerErrorMsg") + '!');
      }
    }
    else if (ae.getSource() == deleteProject) {
      deleteProjects();
    }
    else if (ae.getSource() == createUser)
    {
      // Creation loops while the dialog is confirmed: a duplicate login reopens the dialog with
      // the server's suggested name and the other entries kept, any other error ends with a
      // message, and success returns at once.
      EditUserDialog dialog = null;
      try {
        dialog = new EditUserDialog(this._self, this.getResourceBundle().getString("fs.admin_CreateUserMsg"), false);
      } catch (Exception e) {
        Logging.logError("Could not edit user!", e, LOGGER);
        return;
      }

      UserManager userManager = _connection.getManager(UserManager.class);
      // Tells the dialog whether external admin groups exist on the server.
      dialog.setExternalAdminGroupsDefined(!userManager.getExternalAdminGroups().isEmpty());
      dialog.getResult();
      boolean ok = dialog.isOk();
      while(ok) {
        try
        {
          final User user = getUserStorage().createUser(dialog.getUserName(), dialog.getPassword());

          user.setEMail(dialog.getEMail());
          user.setPhoneNumber(dialog.getPhone());
          user.setAbbreviation(dialog.getInitials());
          user.setRealname(dialog.getRealname());
          user.setActive(dialog.isUserActive());
          getUserStorage().setUser(user);

          // Server admin rights are granted through the user manager after the user is stored,
          // then the cached user list is reloaded.
          if (dialog.isServerAdmin()) {
            userManager.setServerAdmin(user.getId(), true);
            getUserStorage().refreshUsers();
          }

          Logging.logInfo(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserCreatedMsg") + ", " + '\'' + dialog.getUserName() + '\'', LOGGER);
          CMSDialog.showInfoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserCreatedMsg"));
          return;
        } catch(DuplicateUserException due) {
          Logging.logError("Could not create user, duplicate login: " + due.getLoginName(),LOGGER);
          CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_DuplicateUserMsg",dialog.getUserName()));
          dialog.setFieldValue(EditUserDialog.Field.NAME, due.getSuggestion());
          dialog.setFieldValue(EditUserDialog.Field.EMAIL, dialog.getEMail());
          dialog.setFieldValue(EditUserDialog.Field.PHONE, dialog.getPhone());
          dialog.setFieldValue(EditUserDialog.Field.INITIALS, dialog.getInitials());
          dialog.setFieldValue(EditUserDialog.Field.REALNAME, dialog.getRealname());
          dialog.setFieldValue(EditUserDialog.Field.ACTIVE, dialog.isUserActive());
          dialog.setFieldValue(EditUserDialog.Field.SERVER_ADMIN, dialog.isServerAdmin());
            dialog.setOk(false);
            dialog.getResult();
            ok = dialog.isOk();
        } catch (Exception ex) {
          Logging.logError("Could not create user", ex, LOGGER);
          CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserCreationFailedMsg"));
          return;
        }
      }
    }
    else if (ae.getSource() == editUser)
    {
      // Editing loops like creation with one difference: a duplicate login arrives as the cause of
      // a wrapping exception, so only that cause triggers the retry; every other exception ends
      // the loop with a message.
      ChooseUserDialog cud = new ChooseUserDialog(myFrame, getAdminService().getUserStorage(), false);
      cud.showDialog();
      User user = cud.getSelectedUser();
      if(user != null){
        EditUserDialog userDialog = new EditUserDialog(this._self, user);

        UserManager userManager = _connection.getManager(UserManager.class);
        userDialog.setExternalAdminGroupsDefined(!userManager.getExternalAdminGroups().isEmpty());
        userDialog.getResult();
        boolean ok = userDialog.isOk();

        while (ok) {
          try {
            user.setEMail(userDialog.getEMail());
            // The password is sent only when the dialog reports a change, so an untouched field
            // keeps the stored one.
            if(userDialog.passwordChanged())
            {
              user.setLoginPassword(userDialog.getPassword());
            }
            user.setLoginName(userDialog.getUserName());
            user.setPhoneNumber(userDialog.getPhone());
            user.setAbbreviation(userDialog.getInitials());
            user.setRealname(userDialog.getRealname());
            user.setActive(userDialog.isUserActive());
            // A user switched to non-external loses its stored external groups before the flag is
            // updated and saved.
            if (!userDialog.isExternalUser()) {
              ((UserImpl)user).getDTO().setGroups(new ExternalGroupDTO[0]);
            }
            user.setLDAPUser(userDialog.isExternalUser());
            getUserStorage().setUser(user);

            // The admin flag is sent only when it differs from the stored one, which avoids a
            // needless user list reload.
            if (user.isAdmin() != userDialog.isServerAdmin()) {
              userManager.setServerAdmin(user.getId(), userDialog.isServerAdmin());
              getUserStorage().refreshUsers();
            }

            CMSDialog.showInfoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserUpdatedMsg"));
            return;
          } catch (Exception ex) {
            if (ex.getCause() instanceof DuplicateUserException) {
              final DuplicateUserException due = (DuplicateUserException)ex.getCause();
              Logging.logError("Could not edit user, duplicate login: " + due.getLoginName(), LOGGER);
              CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_DuplicateUserMsg", due.getLoginName()));
              userDialog.setFieldValue(EditUserDialog.Field.NAME, due.getSuggestion());
              userDialog.setFieldValue(EditUserDialog.Field.EMAIL, userDialog.getEMail());
              userDialog.setFieldValue(EditUserDialog.Field.PHONE, userDialog.getPhone());
              userDialog.setFieldValue(EditUserDialog.Field.INITIALS, userDialog.getInitials());
              userDialog.setFieldValue(EditUserDialog.Field.REALNAME, userDialog.getRealname());
              userDialog.setFieldValue(EditUserDialog.Field.ACTIVE, userDialog.isUserActive());
              userDialog.setFieldValue(EditUserDialog.Field.SERVER_ADMIN, userDialog.isServerAdmin());
              userDialog.setOk(false);
              userDialog.getResult();
              ok = userDialog.isOk();
            } else {
              Logging.logError("Could not edit user", ex, LOGGER);
              CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserEditFailedMsg"));
              return;
            }
          }
        }
      }
    } else if (ae.getSource() == delUser)
    {
      // Re-reads the active projects into the shared projects field before checking which projects
      // each user belongs to.
      try {
        boolean doit, delete;
        User[] users;
        List<Project> userProjects;
        projects = new ArrayList<Project>(Arrays.asList(getProjectStorage().getProjects(true)));

        ChooseUserDialog cud = new ChooseUserDialog(this.getFrame(), getUserStorage(), true);
        cud.showDialog();
        users = cud.getSelectedUsers();
        if (users.length > 0) {
          int res = CMSDialog.showYesNoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.client_WarningMsg"), this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ConfirmUserDeletionMsg") + '?');
          if (res == CMSDialog.YES) {
            int count = 0;
            for (final User user : users) {
              delete = false;
              userProjects = getProjectsOfUser(user, projects);

              // The built-in Admin login with admin rights is never deleted; users still assigned
              // to projects need a second confirmation that lists those projects.
              if (user.isAdmin() && ("Admin".equals(user.getLoginName()))) {
                CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_AdminDelMsg") + '!');
              } else if (!userProjects.isEmpty()) {
                String projectsString = "";
                for (Project p : userProjects) {
                  projectsString += " - " + p.getName() + '\n';
                }

                String text = this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserNameDeletePrjErrorMsg", new String[]{user.getName(), projectsString, user.getName()});
                int j = CMSDialog.showYesNoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin.DeleteUserMsg"), text);
                delete = (j == CMSDialog.YES);
              } else {
                delete = true;
              }

              if (delete) {
                doit = true;
                // Only the first session found for the user prompts; on YES the user is
                // deactivated and logged out before removal, on NO the user is kept.
                for (Session session : this._connection.getManager(SessionManager.class).getSessions()) {
                  if (session.getUser().getId() == user.getId()) {
                    int result = CMSDialog.showYesNoDialog(this.getResourceBundle().getString("global_Hint"),
                        this.getResourceBundle().getString(
                            "fs-resource.fs.admin.gui.CMSAdminConsole_DeleteUserWithOpenSessionsMsg", user.getName()));
                    doit = result == CMSDialog.YES;
                    if (doit) {
                      user.setActive(false);
                      this._connection.getManager(SessionManager.class).logout(user.getLoginName(), m_sessionID);
                    }
                    break;
                  }
                }

                if (doit) {
                  final boolean ok = getUserStorage().removeUser(user);
                  if (ok)
                    count++;
                  else {
                    Logging.logError("Could not delete user " + user.getName(), LOGGER);
                    CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserNameDeleteErrorMsg", user.getName()));
                  }
                }
              }
            }
            // Passes the number of removed users and the number selected, e.g. 2 and 3 when one
            // removal was declined or failed.
            if (users.length > 0) {
              CMSDialog.showInfoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserDelMsg",
                  new String[]{String.valueOf(count), String.valueOf(users.length)}));
            }
          }
        }
      }
      catch (final Exception ex) {
        Logging.logError("Could not delete user", ex, LOGGER);
        CMSDialog.showInfoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserDeleteErrorMsg") + '\n' + ex.getMessage());
      }
    }
    else if (ae.getSource() == btnRefresh)
    {
      refreshProjectList();
    }
    else if (ae.getSource() == shutdownServer)
    {
      // After YES, a failure to stop the server is ignored and the console still shows the notice
      // and shuts down with code 0.
      int res = CMSDialog.showYesNoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.client_WarningMsg"), this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ShutdownWarningMsg"));

      if (res == CMSDialog.YES)
      {
        try
        {
          getAdminService().stopServer();
        } catch (Exception ex) {
        }

        CMSDialog.showInfoDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ShutdownAdminConsoleMsg"));
        _environment.shutdown(0);
      }
    }
    else if (ae.getSource() == deactivateProject)
    {
        deactivateProjects();
    }
    else if ((ae.getSource() == btnEdit) || (ae.getSource() == projectProperties))
    {
      // The table selection is read before refreshProjectList replaces the list, so the same
      // Project object can be preselected or edited. The button path, which double-click and Enter
      // also reach, edits the selection directly; the menu path asks first.
      Project project = null;
      try {
        final Project selectedProject = getSelectedProject();
        refreshProjectList();
        if(ae.getSource() == projectProperties) {
          final List<Project> chooseProjectList = new ArrayList<Project>(this.projects);
          Collections.sort(chooseProjectList, ProjectNameComparator.INSTANCE);
          final ListInputDialog dialog =
                                          new ListInputDialog(myFrame, chooseProjectList,
                                        this.getResourceBundle().getString("de.galbevo.firstspirit.client_ProjectsMsg"),
                                        this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ProjectProperties"),false);
          dialog.setSelectedItem(selectedProject);
          project = (Project)dialog.getResultValue();
        } else {
          project = selectedProject;
        }
      }
      catch (final Exception ex) {
        Logging.logError("Error reading projects!", ex, LOGGER);
      }
      if(project != null) {
        openProjectDialog(project, null);
      }
    }
    else if ((ae.getID() == ACTION_OPEN_SERVER_PROPERTIES) || (ae.getSource() == serverProperties))
    {
      // At most one server dialog is open at a time; setProject(null) drops any project so the GUI
      // language comes from server languages, and the field is cleared again once getResult
      // returns.
      if (_serverDialog == null || !_serverDialog.isVisible()) {
        setProject(null);
        _serverDialog = new ServerDialog(this, getAdminService(), _connection);
        _serverDialog.getResult();
        _serverDialog = null;
      }
    }
    else if (ae.getSource() == aboutDialog) {
      this.showAboutDialog();
    }
    else if (ae.getSource() == navigateToLogFile)
    {
      // Without a log file there is nothing to show; the menu item is also created only when a log
      // file path exists.
      final Path logfile = ClientLogging.getClientLogFilePath();
      if(logfile == null)
      {  // There is no log file to open
        return;
      }
      TrackingUtil.track(this.getSpecialistsBroker(), UsageTrackingPoint.OPEN_LOG_IN_FILE_MANAGER, HitCategory.SM);
      try {
        GuiHostDelegatingSpecialistsBroker.from(this).requireSpecialist(OSAgent.TYPE).showFileInFileManager(logfile);
      }
      catch (final IOException ex) {
        CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.common.gui.NavigateToLog_Failed") + '\n' + ex.getMessage());
      }
    }
    else if (ae.getSource() == showLogWindow) {
      // Opens the log window through the operation agent with a plain formatter and the console
      // title, then records the usage.
      final OpenLogWindowOperation operation = Objects.requireNonNull(GuiHostDelegatingSpecialistsBroker.from(this).requireSpecialist(OperationAgent.TYPE).getOperation(OpenLogWindowOperation.TYPE));
      operation.setFormatter(new FsLogFormatter(false));
      operation.setTitle(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_Title"));
      operation.perform();
      TrackingUtil.track(this.getSpecialistsBroker(), UsageTrackingPoint.DISPLAY_LOG_WINDOW, HitCategory.SM);
    }
  }

  /**
   * On YES a failing disconnect is ignored so that shutdown with code 0 still follows; on NO
   * nothing changes.
   */
  public void showExitDialog() {
    int opt = CMSDialog.showYesNoDialog(GuiUtil.getActiveWindow(null), getResourceBundle().getString("global_Quit"), getResourceBundle().getString("global_QuitConfirm"));
    if (opt == CMSDialog.YES)
    {
      try
      {
        _connection.disconnect();
      } catch (Exception e) {}
        _environment.shutdown(0);
      }
  }

  /**
   * Opens the about dialog over the main frame with the console title.
   */
  public void showAboutDialog() {
    new CMSAboutDialog(this.myFrame, GuiHostDelegatingSpecialistsBroker.from(this), 0.0, 0.0, this.getResourceBundle().getString("de.galbevo.firstspirit.admin_Title"));
  }

  /**
   * Builds the chain of export files between an installed snapshot and the selected backup.
   * Dependency entries are read from last to first; each is a comma list split by file suffix into
   * snapshot and other names. If a snapshot in an entry is installed, its name is returned.
   * Otherwise each other backup found in the pool is prepended, and if that entry also named a
   * snapshot, the search goes on in that backup's own dependency list. null means no installed
   * snapshot was reached.
   */
  private String fillImportBackupList(final ProjectBackupState backupState, final LinkedList<ExportFile> importBackups) throws IOException {
    final List<String> dependentBackups = backupState.getProjectInfo().getDependentBackups();

    for (int i = dependentBackups.size() - 1; i >= 0; i--) {
      final StringTokenizer st = new StringTokenizer(dependentBackups.get(i), ",");
      final Set<String> snapshotNames = new HashSet<String>();
      final Set<String> backupNames = new HashSet<String>();

      while (st.hasMoreTokens()) {
        final String name = st.nextToken();
        // An unknown file suffix throws IllegalArgumentException from getBackupType, which ends
        // the install with an error dialog.
        if (BackupType.SNAPSHOT == getBackupType(name))
          snapshotNames.add(name);
        else
          backupNames.add(name);
      }

      // E.g. with a_snap.tar.gz installed and dependencies a_snap.tar.gz then c.ibk, the last
      // entry prepends c.ibk and the first returns a_snap.tar.gz, leaving [c.ibk, selected].
      for (final String snapshotName : snapshotNames) {
        if (backupState.getInstalledBackups().contains(snapshotName)) {
          return snapshotName;
        }
      }

      for (final String backupName : backupNames) {
        final BackupFileInfo backup = getBackupFileInfoByName(backupState.getAllBackups(), backupName);
        if (backup != null) {
          importBackups.addFirst(backup.getExportFile());

          // Recursion happens only when the same entry named a snapshot that is not installed; the
          // found backup's own dependencies then decide, with the same pool and installed names.
          if (!snapshotNames.isEmpty()) {
            final de.galbevo.firstspirit.access.export.ProjectInfo backupInfo = getAdminService().getProjectInfo(backup.getExportFile());
            return fillImportBackupList(new ProjectBackupState(backupInfo, backupState.getAllBackups(), backupState.getInstalledBackups()), importBackups);
          }
        }
      }
    }
    // Reached when every entry is used up without an installed snapshot; the caller treats null as
    // a chain that cannot be installed.
    return null;
  }

  /**
   * Builds the chain for a new project from the project's backups, prepending to importBackups.
   * Entries are read from last to first; the first snapshot found in the pool is prepended and
   * ends the walk, otherwise the first other backup found is prepended, and an entry with neither
   * throws IllegalStateException naming the entry.
   */
  private void fillImportBackupList(final de.galbevo.firstspirit.access.export.ProjectInfo projectInfo, final List<BackupFileInfo> backupInfos, final LinkedList<BackupFileInfo> importBackups) {
    final List<String> dependentBackups = projectInfo.getDependentBackups();

    for (int i = dependentBackups.size() - 1; i >= 0; i--) {
      final StringTokenizer st = new StringTokenizer(dependentBackups.get(i), ",");
      final Set<String> snapshotNames = new HashSet<String>();
      final Set<String> backupNames = new HashSet<String>();

      while (st.hasMoreTokens()) {
        final String name = st.nextToken();
        if (BackupType.SNAPSHOT == getBackupType(name))
          snapshotNames.add(name);
        else
          backupNames.add(name);
      }

      for (final String snapshotName : snapshotNames) {
        final BackupFileInfo snapshot = getBackupFileInfoByName(backupInfos, snapshotName);
        if (snapshot != null) {
          importBackups.addFirst(snapshot);
          return;
        }
      }

      BackupFileInfo backup = null;
      // Only one backup per entry is taken, the first one from the set that exists in the pool;
      // the set's iteration order decides between several.
      for (final String backupName : backupNames) {
        final BackupFileInfo backupInfo = getBackupFileInfoByName(backupInfos, backupName);
        if (backupInfo != null) {
          backup = backupInfo;
          break;
        }
      }
      if (backup != null) {
        importBackups.addFirst(backup);
      }
      else {
        throw new IllegalStateException("Dependent backup not found: " + dependentBackups.get(i));
      }
    }
  }

  /**
   * Opens the properties dialog only when none is open. The project is locked first; a
   * LockException shows the holder's login and refreshes the project, and the inner finally is
   * then not reached. Once locked, the finally clears the dialog field, unlocks and reloads the
   * table, even if the dialog throws.
   */
  private void openProjectDialog(Project project, String panel) {
    if (_projectPropertiesDialog == null)
    {
      try {
        project.lock();
        try {
          // Makes this the host's current project so store and language lookups made by the dialog
          // see it.
          setProject(project);

          GuiProjectRoot projectRoot = new GuiProjectRoot();
          projectRoot.setGuiHost(this);

          _projectPropertiesDialog = new ProjectDialog(myFrame, this,
                                                       this.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditProjectMsg"),_connection, getAdminService());

          // panel names the tab to open first, as the import path does for app panels; null keeps
          // the default.
          if (panel != null) {
            _projectPropertiesDialog.showPanel(panel);
          }
          _projectPropertiesDialog.showDialog();
        }
        finally {
          _projectPropertiesDialog = null;
          project.unlock();
          refreshProjectList();
        }
      } catch (LockException e) {
        Logging.logError("could not edit project properties - project is locked by '" + e.getUserLoginName() + '\'', LOGGER);
        CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectLockedMsg", e.getUserLoginName()));
        project.refresh();
      }
    }
  }

  /**
   * Removes every quickstart entry of the project. It iterates a copy and removes from the
   * configuration's own list, so removal does not disturb the loop, and saves the server
   * configuration only when something was removed.
   */
  private void removeProjectFromQuickstart(Project project) {
    List<Quickstart> orgQSList = _connection.getServerConfiguration().getQuickstart();
    // liste klonen
    List<Quickstart> quickstartList = new ArrayList<Quickstart>(orgQSList);
    boolean saveQSList = false;
    // d.h. wenn wir uns darin befinden, entfernen
    for(Quickstart qs : quickstartList) {
      if(qs.getProject().getId() == project.getId()) {
        saveQSList = true;
        Logging.logInfo("Removing quickstart project entry...",LOGGER);
        orgQSList.remove(qs);
      }
    }
    if(saveQSList) {
      _connection.getServerConfiguration().setQuickstart(orgQSList);
      _connection.getServerConfiguration().save();
    }
  }

  /**
   * Classifies a backup file by suffix: a name ending in _snap.tar.gz is SNAPSHOT, .ibk
   * INCREMENTAL and .dbk DIFFERENTIAL; any other name throws IllegalArgumentException.
   */
  private static BackupType getBackupType(final String fileName) {
    if (fileName.endsWith("_snap.tar.gz")) {
      return BackupType.SNAPSHOT;
    }
    else if (fileName.endsWith(".ibk")) {
      return BackupType.INCREMENTAL;
    }
    else if (fileName.endsWith(".dbk")) {
      return BackupType.DIFFERENTIAL;
    }
    else {
      throw new IllegalArgumentException("Unknown backup type: " + fileName);
    }
  }

  /**
   * Finds the backup whose export file name equals the given name exactly. A name not in the list
   * logs a warning and returns null; a null name returns null without a warning.
   */
  private static BackupFileInfo getBackupFileInfoByName(final List<BackupFileInfo> backupInfos, final String name) {
    if (name != null) {
      for (final BackupFileInfo backupInfo : backupInfos) {
        if (backupInfo.getExportFile().getName().equals(name)) {
          return backupInfo;
        }
      }
      Logging.logWarning("Referenced backup file missing: " + name, LOGGER);
    }
    return null;
  }

  /**
   * Deletes inactive projects only, as active ones are not offered. After one confirmation the
   * action handles each project in turn, asking again when it has open sessions, and the follow-up
   * runnable lists the deleted names and reloads the table. A failure while listing projects is
   * reported as the server being unreachable.
   */
  private void deleteProjects()
  {
      try
      {
        final java.util.List<Project> oldProjects = new ArrayList<Project>(Arrays.asList(getProjectStorage().getProjects(false)));
        if (oldProjects.isEmpty()) {
          CMSDialog.showInfoDialog(getResourceBundle().getString("de.galbevo.firstspirit.client_NoProjectsDeactivatedMsg"));
          return;
        }
        Collections.sort(oldProjects, ProjectNameComparator.INSTANCE);
        final ListInputDialog dialog =
        new ListInputDialog(myFrame, oldProjects, this.getResourceBundle().getString("de.galbevo.firstspirit.client_ProjectsMsg"),
        this.getResourceBundle().getString("de.galbevo.firstspirit.admin_DeleteProjectMsg"),true);
        final Object[] toDeleteProjects = dialog.getResultValues();
        if (toDeleteProjects.length <= 0) {
          return;
        }

        int deleteConfirm;

        StringBuilder sb = new StringBuilder();

        // Several projects are confirmed with an HTML list, a single one with its plain name
        // inserted into the message.
        if (toDeleteProjects.length > 1) {
          createProjectList(sb, toDeleteProjects);

          deleteConfirm = CMSDialog.showYesNoDialog(
                  this.getResourceBundle().getString("de.galbevo.firstspirit.admin_DeleteProjectMsg"),
                  "<html>" + this.getResourceBundle().getString("fs-resource.fs.admin.gui.CMSAdminConsole_DeleteProjectsMsg") + sb + "</html>");
        }
        else {
          sb.append(((Project)toDeleteProjects[0]).getName());
          deleteConfirm = CMSDialog.showYesNoDialog(
                  this.getResourceBundle().getString("de.galbevo.firstspirit.admin_DeleteProjectMsg"),
                  this.getResourceBundle().getString("fs-resource.fs.admin.gui.CMSAdminConsole_DeleteProjectMsg", sb.toString()));
        }

        if (deleteConfirm == CMSDialog.YES) {
          final IndeterminateProgressBarDialog progressBarDialog =
                                  new IndeterminateProgressBarDialog(myFrame,
                                                                 this.getResourceBundle().getString("de.galbevo.firstspirit.admin_DeleteProjectMsg"), true);
          final List<String> deletedProjects = new ArrayList<String>();

          final Runnable action = new Runnable() {
            @Override
            public void run() {
              for(Object toDelete: toDeleteProjects)
              {
                boolean doit = true;
                final Project project = (Project)toDelete;
                // Counts user sessions open on the project; a positive count asks again, and NO
                // skips only that project.
                int sessionCount =  _connection.getManager(SessionManager.class).getUserSessionCount(project.getId());
                if (sessionCount > 0) {
                  int result = CMSDialog.showYesNoDialog(CMSAdminConsole.this.getResourceBundle().getString(
                          "de.galbevo.firstspirit.admin_DeleteProjectMsg"),
                          CMSAdminConsole.this.getResourceBundle().getString(
                                  "fs-resource.fs.admin.gui.CMSAdminConsole_DeleteSessionProjectMsg", new String[] { project.getName(), Integer.toString(sessionCount) }));
                  doit = (result == CMSDialog.YES);
                }

                if (doit) {
                  try {
                    // heir projekt aus quickstart loeschen, wenns in quickstart-liste drin ist
                    removeProjectFromQuickstart(project);

                    // Quickstart entries are removed before locking, so they are gone even when
                    // locking fails. A LockException is only logged and the project skipped; other
                    // errors show a dialog and the loop moves on to the next project.
                    project.lock();
                    progressBarDialog.setText(project.getName());
                    getProjectStorage().removeProject(project);
                    Logging.logInfo("Project \'" + project.getName() + "\' / \'" + project.getDescription() + "\' (" + project.getId() + ") deleted!", LOGGER);
                    deletedProjects.add(project.getName());
                  } catch (LockException e) {
                    Logging.logInfo("Project deletion failed - project is locked by '" + e.getUserLoginName() + '\'', LOGGER);
                  } catch (Exception ex) {
                    Logging.logError("Project deletion failed!", ex, LOGGER);
                    CMSDialog.showErrorDialog(getResourceBundle().getString("de.galbevo.firstspirit.admin_DeletionFailedMsg", project.getName()) + "!\n" + ex.getMessage());
                  } finally {
                    // Unlock is attempted in every case, including after a failed lock or a
                    // removed project, and its failure is ignored.
                    try {
                      project.unlock();
                    } catch (Exception e) {
                      // ignored
                    }
                  }
                }
              }
            }
          };
          final Runnable runnable = new Runnable() {
            @Override
            public void run() {
              if (!deletedProjects.isEmpty()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("<HTML>");
                buffer.append(CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_DeletionOKMsg"));
                buffer.append(":<br><br>");
                buffer.append("<ul>");
                for (String project : deletedProjects) {
                  buffer.append("<li>");
                  // Project names pass through normalizeText before going into the HTML message.
                  buffer.append(XmlUtilities.normalizeText(project));
                  buffer.append("</li>");
                }

                buffer.append("</ul>");
                buffer.append("</HTML>");
                CMSDialog.showInfoDialog(buffer.toString());
              }

              refreshProjectList();
            }
          };
          progressBarDialog.setAction(action);
          progressBarDialog.setRunnable(runnable);
          progressBarDialog.setVisible(true);
        }
      }
      catch(Exception e) {
        Logging.logError("The server could not be reached!",e,LOGGER);
        CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.client_NoContactToServerErrorMsg")+ '!');
      }
  }

  /**
   * Appends an HTML list of the project names, each run through normalizeText, for the
   * multi-project confirmations.
   */
  private void createProjectList(StringBuilder sb, Object[] projects) {
    sb.append("<ul>");

    for (Object projectObj : projects) {
      Project project = (Project)projectObj;
      sb.append("<li>").append(XmlUtilities.normalizeText(project.getName()));
    }

    sb.append("</ul>");
  }

  /**
   * Mirrors deleteProjects for active projects, with the table selection preselected. Unlike
   * deletion, the session count here leaves out this console's own session, and the table is
   * reloaded after each deactivation inside the action.
   */
  private void deactivateProjects() {
    try {
      final Project selected = getSelectedProject();
      final java.util.List<ProjectImpl> activeProjects = Arrays.asList(getProjectStorage().getProjects(true));
      if (activeProjects.isEmpty()) {
        CMSDialog.showInfoDialog(getResourceBundle().getString("de.galbevo.firstspirit.client_NoProjectsToDeactivateMsg"));
        return;
      }
      // Sorting works in place on the list view of the array.
      Collections.sort(activeProjects, ProjectNameComparator.INSTANCE);
      final ListInputDialog dialog = new ListInputDialog(myFrame,
                                     activeProjects, this.getResourceBundle().getString("de.galbevo.firstspirit.client_ProjectsMsg"),
                                     this.getResourceBundle().getString("fs.admin.CMSAdminConsole_DeactivateProject"),true);
      if(selected != null) {
        dialog.setSelectedItem(selected);
      }
      final Object[] toDeactivates = dialog.getResultValues();
      if (toDeactivates.length <= 0) {
        return;
      }

      int deactivateConfirm;

      StringBuilder sb = new StringBuilder();

      if (toDeactivates.length > 1) {
        createProjectList(sb, toDeactivates);

        deactivateConfirm = CMSDialog.showYesNoDialog(
                this.getResourceBundle().getString("fs.admin.CMSAdminConsole_DeactivateProject"),
                "<html>" + this.getResourceBundle().getString("fs-resource.fs.admin.gui.CMSAdminConsole_DeactivateProjectsMsg") + sb + "</html>");
      }
      else {
        sb.append(((Project)toDeactivates[0]).getName());
        deactivateConfirm = CMSDialog.showYesNoDialog(
                this.getResourceBundle().getString("fs.admin.CMSAdminConsole_DeactivateProject"),
                this.getResourceBundle().getString("fs-resource.fs.admin.gui.CMSAdminConsole_DeactivateProjectMsg", sb.toString()));
      }

      if (deactivateConfirm == CMSDialog.YES) {
        final IndeterminateProgressBarDialog progressBarDialog =
                new IndeterminateProgressBarDialog(myFrame, this.getResourceBundle().getString("fs.admin.CMSAdminConsole_DeactivateProject"), true);
        final List<String> deactivatedProjects = new ArrayList<String>();

        final Runnable action = new Runnable() {
          @Override
          public void run() {
            for(Object toDeactivate: toDeactivates)
            {
              final Project project = (Project)toDeactivate;
              // The default of YES means projects without other sessions are deactivated
              // without being asked.
              int result = CMSDialog.YES;
              // The second argument passes this console's session id so it is not counted; a
              // positive count asks through a Yes/No question dialog.
              int sessionCount =  _connection.getManager(SessionManager.class).getUserSessionCount(project.getId(),_connection.getSessionId());
              if (sessionCount > 0) {
                result = CMSDialog.showQuestionDialog(GuiUtil.getActiveWindow(null), CMSAdminConsole.this.getResourceBundle().getString("fs.admin.CMSAdminConsole_DeactivateProject"),
                              CMSAdminConsole.this.getResourceBundle().getString(
                              "fs-resource.fs.admin.gui.CMSAdminConsole_DeactiveSessionProjectMsg", new String[] { project.getName(), Integer.toString(sessionCount) }),
                              CMSAdminConsole.this.getResourceBundle().getString("global_Yes"),
                              CMSAdminConsole.this.getResourceBundle().getString("global_No"));
              }
              if (result == CMSDialog.YES) {
                try {
                  // projekt aus quickstart loeschen, wenns in quickstart-liste drin ist
                  removeProjectFromQuickstart(project);

                  // Locking precedes deactivation; a LockException is logged and the project
                  // skipped, other errors show a dialog, and the loop continues.
                  project.lock();
                  getProjectStorage().deactivateProject(project);
                  progressBarDialog.setText(CMSAdminConsole.this.getResourceBundle().getString(
                          "fs-resource.fs.admin.gui.CMSAdminConsole_DeactiveProjectMsg", project.getName()));
                  Logging.logInfo("Project deactivated, " + '\'' + project.getName() + '\'' + " / '" + project.getDescription() + '\'' + " (id=" + project.getId() + ')', LOGGER);
                  refreshProjectList();
                  deactivatedProjects.add(project.getName());
                } catch (LockException e) {
                  Logging.logInfo("Project deactivation failed - project is locked by '" + e.getUserLoginName() + '\'', LOGGER);
                } catch (Exception ex) {
                  Logging.logError("Project deactivation failed!", ex, LOGGER);
                  CMSDialog.showErrorDialog(getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectDeactivationFailedMsg", project.getName()) + "!\n" + ex.getMessage());
                } finally {
                  try {
                    project.unlock();
                  } catch (Exception e) {
                    // ignored
                  }
                }
              }
            }
          }
        };
        final Runnable runnable = new Runnable() {
          @Override
          public void run() {
            if (!deactivatedProjects.isEmpty()) {
              StringBuffer buffer = new StringBuffer();
              buffer.append("<HTML>");
              buffer.append(CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectDeactivationOKMsg"));
              buffer.append(":<br><br>");
              buffer.append("<ul>");
              for (String project : deactivatedProjects) {
                buffer.append("<li>");
                buffer.append(XmlUtilities.normalizeText(project));
                buffer.append("</li>");
              }

              buffer.append("</ul>");
              buffer.append("</HTML>");
              CMSDialog.showInfoDialog(buffer.toString());
            }
          }
        };
        progressBarDialog.setAction(action);
        progressBarDialog.setRunnable(runnable);
        progressBarDialog.setVisible(true);
      }
    }
    catch(Exception e) {
      Logging.logError("The server could not be reached!",e, LOGGER);
      CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.client_NoContactToServerErrorMsg") + '!');
    }
  }

  /**
   * Maps the selected view row through the sorter to the model index, which is also the index into
   * projects because the model holds the same list; no selection returns null.
   */
  private Project getSelectedProject()
  {
    final int index = projectsList.getSelectedRow();
    if (index > -1) {
      final int modelIndex = sorter.modelIndex(index);
      return this.projects.get(modelIndex);
    }
    else {
      return null;
    }
  }

  /**
   * Collects the projects whose user list holds a user with the same id; the inner break adds each
   * project at most once.
   */
  private List<Project> getProjectsOfUser(User user, List<Project> projects)
  {
    List<Project> result = new ArrayList<Project>();

    for (Project project : projects) {
      for (User prjUser : project.getUsers()) {
        if (prjUser.getId() == user.getId()) {
          result.add(project);
          break;
        }
      }
    }

    return result;
  }

  /**
   * Builds the menus, project table, button panel and status row. The UIManager texts are set
   * first so that file choosers and option panes created later use localized labels. It runs
   * before login, while projectAdminMode is still false, so the full menus and all four buttons
   * are built; updateMenu trims them after login.
   */
  private Container makeContentPane()
  {
    // Make sure file choosers get localized buttons
    UIManager.put("FileChooser.cancelButtonText", getResourceBundle().getString("FileChooser.cancelButtonText"));
    UIManager.put("FileChooser.cancelButtonToolTipText", getResourceBundle().getString("FileChooser.cancelButtonToolTipText"));
    UIManager.put("FileChooser.fileNameLabelText", getResourceBundle().getString("FileChooser.fileNameLabelText"));
    UIManager.put("FileChooser.openButtonText", getResourceBundle().getString("FileChooser.openButtonText"));
    UIManager.put("FileChooser.openButtonToolTipText", getResourceBundle().getString("FileChooser.openButtonToolTipText"));
    UIManager.put("FileChooser.saveButtonText", getResourceBundle().getString("FileChooser.saveButtonText"));
    UIManager.put("FileChooser.saveButtonToolTipText", getResourceBundle().getString("FileChooser.saveButtonToolTipText"));
    UIManager.put("FileChooser.filesOfTypeLabelText", getResourceBundle().getString("FileChooser.filesOfTypeLabelText"));
    UIManager.put("FileChooser.lookInLabelText", getResourceBundle().getString("FileChooser.lookInLabelText"));
    UIManager.put("FileChooser.acceptAllFileFilterText", getResourceBundle().getString("FileChooser.acceptAllFileFilterText"));
    UIManager.put("FileChooser.upFolderToolTipText", getResourceBundle().getString("FileChooser.upFolderToolTipText"));
    UIManager.put("FileChooser.homeFolderToolTipText", getResourceBundle().getString("FileChooser.homeFolderToolTipText"));
    UIManager.put("FileChooser.listViewButtonToolTipText", getResourceBundle().getString("FileChooser.listViewButtonToolTipText"));
    UIManager.put("FileChooser.newFolderToolTipText", getResourceBundle().getString("FileChooser.newFolderToolTipText"));
    UIManager.put("OptionPane.okButtonText", getResourceBundle().getString("global_OK"));
    UIManager.put("OptionPane.cancelButtonText", getResourceBundle().getString("global_Cancel"));
    UIManager.put("OptionPane.yesButtonText", getResourceBundle().getString("global_Yes"));
    UIManager.put("OptionPane.noButtonText", getResourceBundle().getString("global_No"));

    JPanel pane0 = new JPanel();

    JPanel pane = new BgrdPanel();
    JMenuBar jmb = new JMenuBar();
    JMenu fileMenu = new JMenu(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_File"));
    fileMenu.add(exit = new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_Quit")));
    exit.addActionListener(this);

    _serverMenu = new JMenu(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_Server"));
    _serverMenu.add(cleanUp = new JMenuItem(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_CleanUpMenu")));
    cleanUp.addActionListener(this);
    _serverMenu.add(shutdownServer = new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ShutdownMenuMsg")));
    shutdownServer.addActionListener(this);
    _serverMenu.addSeparator();
    _serverMenu.add(serverProperties =
                    new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ServerPropertiesMenu")));
    serverProperties.addActionListener(this);

    _projectMenu = new JMenu(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_Project"));
    updateProjectMenu();

    _userMenu = new JMenu(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_User"));
    if(!projectAdminMode)
    {
      _userMenu.add(createUser = new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_CreateUser")));
      createUser.addActionListener(this);
      _userMenu.add(editUser = new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_EditUser")));
      editUser.addActionListener(this);
      _userMenu.add(delUser = new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_DelUser")));
      delUser.addActionListener(this);
    }

    _extrasMenu = new JMenu(this.getResourceBundle().getString("global_Extras"));
    _extrasMenu.add(signalExit = new JMenuItem(this.getResourceBundle().getString("global_SignalReboot")));
    signalExit.addActionListener(this);

    final javax.swing.JMenu helpMenu = new javax.swing.JMenu(this.getResourceBundle().getString("de.galbevo.firstspirit.client_HelpMenu"));
    helpMenu.add(aboutDialog = new javax.swing.JMenuItem(this.getResourceBundle().getString("de.galbevo.firstspirit.client_HelpMenu.about")));
    aboutDialog.addActionListener(this);
    helpMenu.addSeparator();
    helpMenu.add(showLogWindow = new javax.swing.JMenuItem(this.getResourceBundle().getString("de.galbevo.firstspirit.client_HelpMenu.openLogWindow")));
    showLogWindow.addActionListener(this);
    if(ClientLogging.getClientLogFilePath() != null)
    {
      helpMenu.add(navigateToLogFile = new JMenuItem(this.getResourceBundle().getString("de.galbevo.firstspirit.client_HelpMenu.navigateToLogFile")));
      navigateToLogFile.addActionListener(this);
    }
    helpMenu.addSeparator();
    helpMenu.add(new HelpMenuItem(this.getResourceBundle().getString("de.galbevo.firstspirit.client_HelpMenu.index"), this, "admin_index"));

    jmb.add(fileMenu);
    if(!projectAdminMode)
    {
      jmb.add(_serverMenu);
    }
    jmb.add(_projectMenu);
    if(!projectAdminMode)
    {
      jmb.add(_userMenu);
      jmb.add(_extrasMenu);
    }
    jmb.add(helpMenu);
    myFrame.setJMenuBar(jmb);

    GridBagLayout gbl = new GridBagLayout();

    pane.setLayout(gbl);

    // The table panel sits at column 0 spanning two rows and takes the extra space through weight
    // 35; the button panel at column 1 has weight 0 and stays at its preferred size at the top.
    GridBagConstraints c = makegbc(0, 0, 1, 2);

    c.fill = GridBagConstraints.BOTH;
    c.weightx = 35;
    c.weighty = 35;
    c.anchor = GridBagConstraints.EAST;

    tableModel = new ProjectTableModel();
    // String columns sort through the locale comparator, and the table starts sorted by name
    // ascending.
    sorter = new TableSorter(tableModel);
    sorter.setColumnComparator(String.class, new LocaleStringComparator());
    sorter.setSortingStatus(0, TableSorter.ASCENDING);
    projectsList = new JTable(sorter);
    // A double click acts like pressing the edit button, which opens the properties dialog for the
    // selected project.
    projectsList.addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
              if (e.getClickCount() == 2) {
                  btnEdit.doClick();
              }
          }
      });
    projectsList.setIntercellSpacing(new Dimension(0,1));
    projectsList.setShowGrid(false);
    projectsList.setOpaque(false);
    projectsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    sorter.setTableHeader(projectsList.getTableHeader());
    // The id column (index 2) gets a preferred width of 70 pixels; name and description get 158.
    for(int col = 0; col < projectsList.getColumnCount(); col++)
    {
      TableColumn column = projectsList.getColumnModel().getColumn(col);
      column.setCellRenderer(new ProjectTableCellRenderer());
      if(col == 2)
      {
        column.setPreferredWidth(70);
      } else {
        column.setPreferredWidth(158);
      }
    }

    JPanel jp2 = new JPanel();

    jp2.setBorder(new TitledBorder(this.getResourceBundle().getString("de.galbevo.firstspirit.client_ProjectsMsg")));
    jp2.setOpaque(false);
    jp2.setLayout(new BorderLayout());

    projectsList.setOpaque(true);
    // Key presses drive the type-ahead search in _processKeyEvent.
    projectsList.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e)
                {
                  _processKeyEvent(e);
                }
              });

    JScrollPane jsp = new JScrollPane(projectsList);

    jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jp2.add("Center", jsp);
    gbl.setConstraints(jp2, c);
    pane.add(jp2);

    // Four grid rows fit the full button set; in project admin mode three buttons are added and
    // one row stays empty.
    JPanel buttonPanel = new JPanel(new GridLayout(4, 1, 3, 3));

    buttonPanel.setOpaque(false);

    btnNew = new FsButton(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_NewProject"));

    btnNew.setOpaque(false);
    btnNew.addActionListener(this);

    btnEdit =
      new FsButton(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ChangeAttribsMsg"));

    btnEdit.setOpaque(false);
    btnEdit.addActionListener(this);

    btnExport = new FsButton(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ExportProject"));

    btnExport.setOpaque(false);
    btnExport.addActionListener(this);

    btnRefresh = new FsButton(this.getResourceBundle().getString("de.galbevo.firstspirit.client_UpdateMsg"));
    // F5 fires an action whose source is btnRefresh, so it reaches the refresh branch of
    // actionPerformed.
    btnRefresh.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_F5,0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    btnRefresh.setOpaque(false);
    btnRefresh.addActionListener(this);

    if(!projectAdminMode)
    {
      buttonPanel.add(btnNew);
      buttonPanel.add(btnEdit);
      buttonPanel.add(btnExport);
      buttonPanel.add(btnRefresh);
    } else {
      buttonPanel.add(btnEdit);
      buttonPanel.add(btnExport);
      buttonPanel.add(btnRefresh);
    }

    c = makegbc(1, 1, 1, 1);
    c.insets.top = 10;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTH;
    c.weightx = 0;
    c.weighty = 0;
    gbl.setConstraints(buttonPanel, c);
    pane.add(buttonPanel);

    pane0.setLayout(new BorderLayout());

    pane0.add("Center", pane);
    statusRow = new JLabel(this.getResourceBundle().getString("de.galbevo.firstspirit.client_WelcomeMsg"));

    statusRow.setOpaque(true);
    pane0.add("South", statusRow);

    return pane0;
  }

  /**
   * Enter opens the selected project when editing is enabled. Other keys extend the lower-cased
   * prefix and search the name column from the selected row down; on a miss it retries once from
   * row 0 with only the new character. E.g. with alpha, beta, bravo and row 0 selected, 'b'
   * selects beta, 'r' then selects bravo through "br", and 'x' finds nothing for "brx" or "x" and
   * leaves the prefix at "x".
   */
  protected void _processKeyEvent(KeyEvent ke)
  {
    if ((ke.getKeyCode() == KeyEvent.VK_ENTER) && btnEdit.isEnabled())
      btnEdit.doClick();
    else {
      prefix += Character.toLowerCase(ke.getKeyChar());

      int i = projectsList.getSelectedRow();

      if (i < 0)
        i = 0;

      boolean repeat = true;
      while(repeat)
      {
        // repeat turns false once a scan starts at row 0 with a one-character prefix, because a
        // retry would only repeat the same search.
        repeat = ((i > 0)||(prefix.length() > 1));
        for (; i < projectsList.getRowCount(); ++i) {
          if (projectsList.getValueAt(i, 0).toString().toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
            projectsList.changeSelection(i, 0, false, false);

            return;
          }
        }

        i = 0;
        prefix = Character.toLowerCase(ke.getKeyChar()) + "";
      }
    }
  }

  /**
   * Recreates the project menu items, so the fields compared in actionPerformed refer to the items
   * now shown. In project admin mode only export, properties and archive are added.
   */
  private void updateProjectMenu()
  {
    _projectMenu.removeAll();
    if(!projectAdminMode)
    {
      _projectMenu.add(createProject =
        new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_NewProject")));
      createProject.addActionListener(this);
      _projectMenu.add(importProject =
        new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ImportProject")));
      importProject.addActionListener(this);
    }
    _projectMenu.add(exportProject =
      new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ExportProject")));
    exportProject.addActionListener(this);
    if(!projectAdminMode)
    {
      _projectMenu.addSeparator();
      _projectMenu.add(deactivateProject =
        new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_DeactivateProject")));
      deactivateProject.addActionListener(this);
      _projectMenu.add(activateProject =
                       new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ReactivateProject")));
      activateProject.addActionListener(this);
      _projectMenu.add(deleteProject =
        new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_DeleteProject")));
      deleteProject.addActionListener(this);
    }
    _projectMenu.addSeparator();
    _projectMenu.add(projectProperties =
                     new JMenuItem(this.getResourceBundle().getString("fs.admin.CMSAdminConsole_ProjectProperties")));
    projectProperties.addActionListener(this);
    _projectMenu.add(projectArchive =
                     new JMenuItem(this.getResourceBundle().getString("fs-resource.fs.admin.archive.Title")));
    projectArchive.addActionListener(this);
  }

  /**
   * Does nothing when already connected. Cancelling the login dialog throws ExitCalledException,
   * which start turns into shutdown. refreshProjectList filters by projectAdminMode and _user, so
   * both are set before the list is first filled, and the exception handler is set before the ping
   * thread starts.
   */
  public void login() throws ExitCalledException
  {
    if (_connection == null) {
      final Login loginDialog = new Login();

      loginDialog.setLoginModule("admin");
      _connection = loginDialog.login(myFrame);
      if (_connection == null)
        throw new ExitCalledException();

      m_sessionID = _connection.getSessionId();
      myHost = _connection.getHost();

      VersionInfo start = VersionInfo.INSTANCE;
      start.start(((ServerManager)_connection.getManager(ServerManager.class)).getLicenseId());

      try {
        _user = _connection.getUser();

        // updateMenu at once recomputes the flag from the user's admin right, so that value is the
        // one that stays.
        projectAdminMode = !_user.getLoginName().equals("Admin");
        updateMenu();

      } catch (Exception e) {
        e.printStackTrace();
        CMSDialog.showErrorDialog(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_LoginFailedMsg"));
        throw new ExitCalledException();
      }

      ServerFeatureSwitches.updateFeatureSwitches(_connection);

      // On connection errors the handler runs this callback: a lost connection shuts the client
      // down with -1, a live one offers the normal exit dialog.
      _connection.setExceptionHandler(new ConnectionExceptionHandler(
              GuiHostDelegatingSpecialistsBroker.from(this).requireSpecialist(LocalizationAgent.TYPE), new Runnable() {

                @Override
                public void run() {
                  if (!_connection.isConnected()) {
                    Logging.logInfo("Connection is disconnected, client shutdown requested", LOGGER);
                    _environment.shutdown(-1);
                  } else {
                    showExitDialog();
                  }
                }
      }));

      // Daemon thread at lowest priority, so it does not keep the JVM alive after the window
      // closes.
      m_pingThread =  new PingThread();
      m_pingThread.setPriority(Thread.MIN_PRIORITY);
      m_pingThread.setDaemon(true);
      m_pingThread.start();
        updateFrameTitle();
      refreshProjectList();

      //MessageManager für Nachrichten initialisieren
      final MessageManager messageManager = _connection.getManager(MessageManager.class);
      // Registers this console for messages matching a filter built with its own session id;
      // received then handles them.
      messageManager.registerReceiver(new MessageFilter(_connection.getSessionId(), false), this);

      // Any earlier wizard item is taken out first; a new one is added only when the export
      // manager reports enterprise backup as licensed.
      if (backupWizard != null) {
        _extrasMenu.remove(backupWizard);
        backupWizard.removeActionListener(this);
      }

      final ExportManager exportManager = _connection.getManager(ExportManager.class);
      if (exportManager.isEnterpriseBackupLicensed()) {
        backupWizard = new JMenuItem(this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Title"));
        _extrasMenu.add(backupWizard);
        backupWizard.addActionListener(this);
      }
      try
      {
        final TrackingService trackingService = _connection.getService(TrackingService.class);
        // nameUUIDFromBytes derives a name-based UUID from the label bytes, so the open event
        // carries the same id each time; a server without tracking service is only logged at debug
        // level.
        TrackingUtil.track(trackingService, TRACK_OPEN_APPLICATION, UUID.nameUUIDFromBytes(TRACK_OPEN_APPLICATION.getBytes()).toString(), HitCategory.SM);
      }
      catch(ServiceNotFoundException e)
      {
        if(Logging.isDebugEnabled(LOGGER))
        {
          Logging.logDebug("tracking service not available!", LOGGER);
        }
      }
    }
  }

  /**
   * Prefers the symbolic host name, then HOSTNAME, then HOST, each only when the one before is
   * empty, and appends it as "title @ name". Without a connection the title is the bare console
   * title.
   */
  private void updateFrameTitle() {
    StringBuilder title = new StringBuilder();
    String serverName = null;
    if(_connection!=null)
    {
      ServerManager serverManager = _connection.getManager(ServerManager.class);
      serverName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
      if(serverName.isEmpty())
      {
          serverName = serverManager.getProperty("HOSTNAME");
      }
      if(serverName.isEmpty())
      {
        serverName = serverManager.getProperty("HOST");
      }
    }
    title.append(this.getResourceBundle().getString("de.galbevo.firstspirit.admin_Title"));
    if(serverName != null)
    {
      title.append(" @ ").append(serverName);
    }
    myFrame.setTitle(title.toString());
  }
  /**
   * Chat messages are dropped; every other message opens its own dialog.
   */
  @Override
  public void received(final Message message)
  {
    if(message instanceof ChatMessage)
    {
      return;
    }

    new ShowMessageDialog(this, message);
  }

  /**
   * Recomputes projectAdminMode from the admin right and applies it to menus and the button panel.
   * It finds the panel through btnNew's parent, which works because makeContentPane adds btnNew
   * while the flag is false; the panel is then emptied and refilled in a fixed order, leaving out
   * New for project admins.
   */
  private void updateMenu()
  {
    projectAdminMode = !_connection.getUser().isAdmin();
    updateProjectMenu();
    this._serverMenu.setVisible(!projectAdminMode);
    this._userMenu.setVisible(!projectAdminMode);
    this._extrasMenu.setVisible(!projectAdminMode);

    final Container rightMenu = btnNew.getParent();
    rightMenu.removeAll();

    if(!projectAdminMode)
    {
      rightMenu.add(btnNew);
    }

    rightMenu.add(btnEdit);
    rightMenu.add(btnExport);
    rightMenu.add(btnRefresh);
  }

  /**
   * Sets the status row to server and client versions, asks the storage to refresh, then replaces
   * projects: project admins see only active projects they administer, sorted by name, everyone
   * else all active projects. On failure the old list is kept and handed to the table model again.
   */
  private void refreshProjectList()
  {
    final ServerManager serverManager = getAdminService().getManagerProvider().getManager(ServerManager.class);
    setStatusText("Server (" + myHost + "): Version " + serverManager.getDisplayServerVersionString() + ", Client: Version " + VersionManager.getFullDisplayVersion());
    try {
      getProjectStorage().refreshProjects();

      if(projectAdminMode)
      {
        final Project[] projects = getProjectStorage().getProjects(true);
        final List<Project> myProjects = new ArrayList<Project>(projects.length);
        for(final Project project : projects)
        {
          // project.isAdmin(_user) decides membership, so a project admin sees only projects where
          // this user holds that right.
          if (project.isAdmin(_user))
          {
            myProjects.add(project);
          }
        }
        Collections.sort(myProjects, ProjectNameComparator.INSTANCE);
        this.projects = myProjects;
      }
      else
      {
        // Left in server order here; the table sorter applies the visible order.
        this.projects = new ArrayList<Project>(Arrays.asList(getProjectStorage().getProjects(true)));
      }
    } catch (Exception e) {
      Logging.logError("Error reading projects!", e, LOGGER);
    }
    this.tableModel.setProjects(this.projects);
  }

  /**
   * Returns constraints for the given cell and span with a one-pixel inset on each side.
   */
  private GridBagConstraints makegbc(int x, int y, int width, int height)
  {
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = width;
    gbc.gridheight = height;
    gbc.insets = new Insets(1, 1, 1, 1);

    return gbc;
  }

  /**
   * Runs on the event thread: hides open dialogs and the frame, disposes the frame, logs out and
   * ends the JVM with 0 whatever logout returned.
   */
  @Override
  public void shutdown() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (_projectPropertiesDialog != null) {
          _projectPropertiesDialog.setVisible(false);
        }

        if (_serverDialog != null) {
          _serverDialog.setVisible(false);
        }

        getFrame().setVisible(false);
        getMasterFrame().dispose();

        logout();
        System.exit(0);
      }
    });
  }

  /**
   * Returns 0 when there is no live connection or logout succeeded, and -1 if any step threw;
   * closing the window uses this as the exit code. A missing tracking service is skipped without
   * failing the logout.
   */
  int logout() {
    if(_connection !=null)
    {
      if (_connection.isConnected()) {
        try
        {
          try
          {
            final TrackingService trackingService = _connection.getService(TrackingService.class);
            final Session session = _connection.getManager(SessionManager.class).getSession(_connection.getSessionId());
            long sessionRuntime = 0;
            if(session != null)
            {
              // Session runtime is server time minus session creation time in milliseconds, e.g. a
              // session created 90,000 ms before the current server time reports "90000"; it stays
              // 0 when the session is gone.
              sessionRuntime = _connection.getManager(ServerManager.class).getCurrentServerTime() - session.getCreateTime().toInstant().toEpochMilli();
            }
            TrackingUtil.track(trackingService, TRACK_CLOSE_APPLICATION, UUID.nameUUIDFromBytes(TRACK_CLOSE_APPLICATION.getBytes()).toString(), HitCategory.SM, String.valueOf(sessionRuntime));
            TrackingUtil.flush(trackingService);
          }
          catch(ServiceNotFoundException e)
          {
            if(Logging.isDebugEnabled(LOGGER))
            {
              Logging.logDebug("tracking service not available!", LOGGER);
            }
          }
          // After tracking, an error report is sent, this receiver is unregistered and the
          // connection closed; a failure in any of these skips the rest and yields -1.
          GuiUtil.sendFsErrorReport(_connection, null, false);
          final PushMessageManager messageManager = _connection.getManager(PushMessageManager.class);
          messageManager.unregister(this);
          _connection.disconnect();
        } catch (Exception e) {
          Logging.logError("Could not Logout!", e, LOGGER);
          return -1;
        }
      }
    }
    return 0;
  }

  /**
   * Keeps the session alive by pinging the admin service every 30 seconds; an interrupt ends the
   * loop and the interrupt flag is set again.
   */
  private class PingThread extends Thread
  {
    public void run()
    {
      try {
        while (!isInterrupted()) {
          sleep(30000);
          getAdminService().ping();
        }
      } catch (InterruptedException e) {
        interrupt();
      }
    }
  }

  /**
   * Imports a project on its own thread. With no export file it first uploads the local file, or
   * all its numbered parts, to the server; then it analyses the file, asks for version
   * confirmation, layer mappings and schedule template mapping, runs the import and, for a backup
   * chain, installs the later backups. The table is reloaded at the end of the import step.
   */
  private class ProjectImporter extends Thread
  {
    private final Frame _owner;
    private final AdminService _adminService;
    private ExportFile _exportFile;
    private de.galbevo.firstspirit.access.export.ProjectInfo _projectInfo;
    private String _fileName;
    private String _remoteExtension;
    private String _newProjectName;
    private String _newProjectDescription;
    private boolean _importDeployment;
    private boolean _deleteFileAfterImport;
    /**
     * _backups is null for a plain import; with a list, its first element is the snapshot imported
     * here and the rest are installed afterwards.
     */
    private List<BackupFileInfo> _backups;

    private ProjectImporter(final Frame owner, final AdminService adminService, final List<BackupFileInfo> backups, final String fileName, final String newProjectName, final String newProjectDescription, final boolean importDeployment)
    {
      // _backups is assigned after delegating because the other constructor sets it to null.
      this(owner, adminService, backups.get(0).getExportFile(), fileName, newProjectName, newProjectDescription, importDeployment, false);

      this._backups = backups;
    }

    private ProjectImporter(final Frame owner, final AdminService adminService, final ExportFile exportFile, final String fileName, final String newProjectName, final String newProjectDescription, final boolean importDeployment, final boolean deleteFileAfterImport)
    {
      this._owner = owner;
      this._adminService = adminService;
      this._exportFile = exportFile;
      this._fileName = fileName;
      // The remote extension follows the local name case-insensitively: any name containing .zip,
      // e.g. Export.ZIP.part2, uploads as .zip; every other name as .tar.gz.
      final String fileNameLC = fileName.toLowerCase(Locale.ENGLISH);
      if(fileNameLC.contains(".zip"))
      {
        this._remoteExtension = ".zip";
      }
      else
      {
        this._remoteExtension = ".tar.gz";
      }
      this._newProjectName = newProjectName;
      this._newProjectDescription = newProjectDescription;
      this._importDeployment = importDeployment;
      this._deleteFileAfterImport = deleteFileAfterImport;
      this._backups = null;
    }

    @Override
    public void run()
    {
      try {
        if (this._exportFile == null) {
          final ProgressBarFrame progressFrame = new ProgressBarFrame("Upload", true);
          progressFrame.setCloseOnFinish(false);
          try {
            final SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // The upload gets a fresh server name: timestamp, cleaned new project name and the
            // chosen extension.
            final String remoteFileName = formater.format(new Date()) + '_' + FilenameCleaner.makeClean(this._newProjectName) + this._remoteExtension;

            final List<File> files = new ArrayList<File>();
            // A name containing .part is treated as one piece of a split file: the base before
            // .part is kept and base.part1, base.part2 and onward are collected until one does not
            // exist, so choosing x.part3 still uploads from part1.
            final int i = this._fileName.indexOf(".part");
            if (i != -1) {
              final String baseName = this._fileName.substring(0, i);
              int j = 1;
              while (true) {
                final File file = new File(baseName + ".part" + j);
                if (file.exists()) {
                  files.add(file);
                  j++;
                }
                else {
                  break;
                }
              }
            }
            else {
              final File file = new File(this._fileName);
              files.add(file);
            }

            // From here _fileName holds the server-side name, shared by every part upload.
            this._fileName = remoteFileName;
            // All parts but the last are appended through uploadExportFilePart under the same
            // server name; the last one goes through uploadExportFile, which returns the export
            // file. A single file takes only that last step.
            if (files.size() > 1) {
              for (int j = 0; j < files.size() - 1; j++) {
                final File file = files.get(j);
                progressFrame.setText(file.getName());
                final InputStream inputStream = new ProgressStream(file, progressFrame);
                try {
                  this._adminService.getProjectStorage().uploadExportFilePart(this._fileName, inputStream);
                }
                finally {
                  IoUtil.safeClose(inputStream);
                }
              }
            }

            final File file = files.get(files.size() - 1);
            progressFrame.setText(file.getName());
            final InputStream inputStream = new ProgressStream(file, progressFrame);
            this._exportFile = this._adminService.getProjectStorage().uploadExportFile(this._fileName, inputStream);

            IoUtil.safeClose(inputStream);
          }
          finally {
            // The upload window closes whether the upload succeeded or threw.
            progressFrame.setVisible(false);
            progressFrame.dispose();
          }
        }

        if (this._exportFile == null) {
          Logging.logError("File upload failed, selected file may be corrupt!", LOGGER);
          CMSDialog.showErrorDialog(
                  GuiUtil.getActiveWindow(null),
                  getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportFailedMsg") + "\n\n" + "File upload failed, selected file may be corrupt!");
          return;
        }


        // Keyed by layer name, so a layer named in several files is listed once, in name order,
        // with the properties of the last file read.
        final Map<String,Properties> usedLayers = new TreeMap<String,Properties>();

        // Modal progress dialog owned by the importer's frame; its action fills usedLayers and
        // _projectInfo, which the code after setVisible reads.
        final IndeterminateProgressBarDialog progressBarDialog = new IndeterminateProgressBarDialog(this._owner,
                        CMSAdminConsole.this.getResourceBundle().getString(
                        "fs.admin.CMSAdminConsole_ImportProject"), true);
        progressBarDialog.setText(CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_AnalyseExportFileMsg"));

        final Runnable action = new Runnable() {
          @Override
          public void run() {
            try {
              _projectInfo = _adminService.getProjectStorage().getProjectInfo(_exportFile);

              for (final Properties layer : _projectInfo.getUsedLayers()) {
                usedLayers.put(layer.getProperty("name"), layer);
              }

              // With a chain, the layers of every backup are merged in, including the first one
              // already read.
              if (_backups != null && _backups.size() > 1) {
                for (final BackupFileInfo backup : _backups) {
                  final de.galbevo.firstspirit.access.export.ProjectInfo backupInfo = _adminService.getProjectStorage().getProjectInfo(backup.getExportFile());
                  for (final Properties layer : backupInfo.getUsedLayers()) {
                    usedLayers.put(layer.getProperty("name"), layer);
                  }
                }
              }
            }
            catch (final IOException ex) {
              Logging.logError("Project import failed!", ex, LOGGER);
              CMSDialog.showErrorDialog(getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportFailedMsg") + "!\n" + ex.getMessage());
            }
          }
        };
        progressBarDialog.setAction(action);
        progressBarDialog.setVisible(true);
        // null here means the analysis threw and was reported inside the action.
        if (_projectInfo == null) return;

        // A negative result means the export came from a newer server version than this one; the
        // user must confirm before going on.
        int i = CMSAdminConsole.this.compareExportVersion(_projectInfo.getMajorVersion(), _projectInfo.getMinorVersion(), _projectInfo.getBuildVersion());

        if (i < 0) {
          final String exportVersion = _projectInfo.getMajorVersion() + "." + _projectInfo.getMinorVersion() + "." + _projectInfo.getBuildVersion();

          i = CMSDialog.showYesNoDialog(progressBarDialog, getResourceBundle().getString("fs-resource.fs.admin.gui.ImportVersionWarning_Title"), getResourceBundle().getString("fs-resource.fs.admin.gui.ImportVersionWarning_Msg", exportVersion));
          if (i != CMSDialog.YES) return;
        }


        Map<String,String> layerMappings = new HashMap<String,String>();
        if(!usedLayers.isEmpty()) {
          final List<Layer> allLayers = new ArrayList<Layer>();
          // Unlike the restore path, every layer carrying the per-project name prefix is left out
          // of the choices here.
          allLayers.add(null);
          for (final Layer layer : _adminService.getDatabaseLayers()) {
            if (!layer.getName().startsWith("derby_project")) {
              allLayers.add(layer);
            }
          }
          final DatabasesDialog dbdialog = new DatabasesDialog(CMSAdminConsole.this.myFrame, new ArrayList<Properties>(usedLayers.values()), allLayers);

          // Cancelling the mapping dialog ends the import before the server is asked to import
          // anything.
          if(dbdialog.isCanceled()) {
            dbdialog.dispose();
            return;
          }
          layerMappings = dbdialog.getLayerMappings();
          dbdialog.dispose();
        }

        // For backup chains the DBA warning is repeated with the layers of the host's current
        // project, if one is set, plus the mapped layers; any answer but YES stops.
        if (_backups != null && _backups.size() > 1) {
          final Set<String> layers = new HashSet<String>();
          if (CMSAdminConsole.this._project != null) {
            layers.addAll(CMSAdminConsole.this._project.getLayers());
          }
          layers.addAll(layerMappings.values());
          if (!layers.isEmpty()) {
            final Set<String> dbaLayers = new TreeSet<String>();
            for (final String layerName : layers) {
              if (layerName != null) {
                final LayerImpl layer = (LayerImpl)CMSAdminConsole.this.getAdminService().getDatabaseLayer(layerName);
                if (layer != null && layer.getDTO().isDba()) {
                  dbaLayers.add(layerName);
                }
              }
            }
            if (!dbaLayers.isEmpty()) {
              final StringBuilder sb = new StringBuilder();
              sb.append(CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.DbPurgeWarning"));
              sb.append("<ul>");
              for (final String layerName : dbaLayers) {
                sb.append("<li>").append(layerName);
              }
              final int j = CMSDialog.showYesNoDialog(
                      progressBarDialog,
                      CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.ListBackupDialog.InstallBackup"),
                      sb.toString());
              if (j != CMSDialog.YES) return;
            }
          }
        }
        // Server schedule task templates carried by the export are mapped to this server's
        // templates through a dialog; with none, an empty mapping is passed.
        final boolean showScheduleTaskTemplatesDialog = !_projectInfo.getServerScheduleTaskTemplates().isEmpty();
        final Map<Long,Long> templateMapping;
        if (showScheduleTaskTemplatesDialog) {
            final ImportScheduleTaskTemplatesDialog tplDialog = new ImportScheduleTaskTemplatesDialog(
                  CMSAdminConsole.this.myFrame,
                  _projectInfo.getServerScheduleTaskTemplates(),
                  CMSAdminConsole.this._connection.getManager(ScheduleManager.class).getScheduleTaskTemplates(-1));
            templateMapping = tplDialog.getImportMapping();
        }
        else templateMapping = new HashMap<Long,Long>();

        // A plain import creates new ids and activates the project; a backup restore keeps ids and
        // marks the import as a restore, and with more than one backup leaves project activation
        // off.
        final ImportParameters importParameters = new ImportParameters(_exportFile, _projectInfo, _newProjectName, _newProjectDescription, layerMappings, templateMapping);
        importParameters.setCreateNewIds(_backups == null);
        importParameters.setActivateDeployments(_importDeployment);
        importParameters.setActivateProject(_backups == null || _backups.size() <= 1);
        importParameters.setBackupRestore(_backups != null);

        try {
          final ServerActionHandle<ImportProgress,Boolean> handle = _adminService.getProjectStorage().startImport(importParameters);

          // The caller polls the server on a pool thread; get() blocks this importer until it
          // returns the server's result.
          final ImportProgressCaller caller = new ImportProgressCaller(_owner, handle, importParameters);
          boolean success = GuiUtil.execute(caller).get();
          if (!success) {
            Logging.logError("Project import failed!", LOGGER);
            CMSDialog.showErrorDialog(
                    caller.getProgressDialog(),
                    CMSAdminConsole.this.getResourceBundle().getString(
                    "de.galbevo.firstspirit.admin_ImportFailedMsg"));
            return;
          }
          else {
            // Even a true result is checked for a thrown error or a positive error count in the
            // progress, each of which ends the import with a message.
            final ImportProgress progress = caller.getProgress();
            if (progress != null) {
              if (progress.getThrowable() != null) {
                Logging.logError("Project import failed!", progress.getThrowable(), LOGGER);
                CMSDialog.showErrorDialog(
                    caller.getProgressDialog(),
                    CMSAdminConsole.this.getResourceBundle().getString(
                    "de.galbevo.firstspirit.admin_ImportFailedMsg") + "!\n" + progress.getThrowable().getMessage());
                return;
              }
              else if (progress.getErrorCount() > 0) {
                CMSDialog.showErrorDialog(
                        caller.getProgressDialog(),
                        CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.CMSAdminConsole_ImportErrorsMsg", String.valueOf(progress.getErrorCount())));
                return;
              }
            }

            ModuleManager moduleManager = CMSAdminConsole.this._connection.getManager(ModuleManager.class);
            // Module dependencies are scanned for the new project id only when a progress is
            // known.
            if (progress != null) moduleManager.scanForDependencies(progress.getProjectId());

            WebAppManager webAppManager = CMSAdminConsole.this._connection.getManager(WebAppManager.class);
            ProjectAppManager projectAppManager = CMSAdminConsole.this._connection.getManager(ProjectAppManager.class);

            List<String[]> projects = new ArrayList<String[]>();
            List<String[]> web = new ArrayList<String[]>();
            List<String[]> unknown = new ArrayList<String[]>();
            List<String> list = _projectInfo.getUsedModuleComponents();
            String[] strings;
            StringBuilder buf = new StringBuilder();
            if (list != null) {
              for (String val : list) {
                // Each used component is written as module.component; only two-part values are
                // sorted: installed with WEB scope into web, installed with any other scope into
                // projects, not installed into unknown. E.g. shop.cart installed with WEB scope
                // lands in web, while a.b.c is skipped.
                strings = val.split("\\.");
                if (strings.length == 2) {
                  boolean isInstalled = webAppManager.isComponentInstalled(strings[0], strings[1]);
                  if (isInstalled) {
                    ComponentDescriptor.Scope scope = webAppManager.getComponentScope(strings[0], strings[1]);
                    if (ComponentDescriptor.Scope.WEB.equals(scope)) {
                      web.add(strings);
                    } else {
                      projects.add(strings);
                    }
                  } else {
                    unknown.add(strings);
                  }
                }
              }
              if (!projects.isEmpty()) {
                buf.append("\n");
                buf.append(getResourceBundle().getString("de.galbevo.firstspirit.admin_WebbAppImportProject"));
                buf.append("\n");
                for (String[] s : projects) {
                  buf.append("- ");
                  buf.append(s[0]);
                  buf.append(".");
                  buf.append(s[1]);
                  buf.append("\n");
                }
              }
              if (!web.isEmpty()) {
                buf.append("\n");
                buf.append(getResourceBundle().getString("de.galbevo.firstspirit.admin_WebbAppImportWeb"));
                buf.append("\n");
                for (String[] s : web) {
                  buf.append("- ");
                  buf.append(s[0]);
                  buf.append(".");
                  buf.append(s[1]);
                  buf.append("\n");
                }
              }
              if (!unknown.isEmpty()) {
                buf.append("\n");
                buf.append(getResourceBundle().getString("de.galbevo.firstspirit.admin_WebbAppImportUnknown"));
                buf.append("\n");
                for (String[] s : unknown) {
                  buf.append("- ");
                  buf.append(s[0]);
                  buf.append(".");
                  buf.append(s[1]);
                  buf.append("\n");
                }
              }
            }
            String webapps = buf.toString();

            // A non-empty text lists the component groups in an info dialog and later decides
            // which tab of the project dialog opens.
            if(webapps!=null && webapps.length()>0) {
              String message = getResourceBundle().getString("de.galbevo.firstspirit.admin_WebbAppImportMsg",
                  "\n" +  webapps);
              CMSDialog.showInfoDialog(message);
            }

            // The server copy is deleted on a worker after five seconds; an interrupt during the
            // wait skips the deletion, and a failed deletion is only logged.
            if(_deleteFileAfterImport) {
              final Runnable runner = new Runnable() {

                @Override
                public void run() {
                  try {
                    Thread.sleep(5000);
                  } catch(InterruptedException e) {
                    interrupt();
                    return;
                  }
                  try {
                    _adminService.getProjectStorage().deleteExportFile(importParameters.getExportFile());
                  }
                  catch (final Exception ex) {
                    Logging.logError("Error deleting server export file - " + ex, ex, LOGGER);
                  }
                }
              };
              GuiUtil.execute(runner);
            }

            // if there is a backup chain here...
            if (_backups != null && _backups.size() > 1) {
              // The iterator skips the first backup, which was just imported, and queues the rest
              // in order.
              final List<ExportFile> backups = new ArrayList<ExportFile>(_backups.size());
              final Iterator<BackupFileInfo> iterator = _backups.iterator();
              iterator.next();
              while(iterator.hasNext())
              {
                backups.add(iterator.next().getExportFile());
              }

              // The import's progress dialog is reset and reused, after a separator line, for the
              // backup installation.
              final ImportProgressDialog progressDialog = caller.getProgressDialog();
              progressDialog.reset();
              progressDialog.updateLog("\n===============\n\n");

              BackupInstaller backupInstaller = new BackupInstaller(
                      _owner,
                      CMSAdminConsole.this,
                      _adminService,
                      progressDialog,
                      progress.getProjectId(),
                      importParameters.getProjectName(),
                      layerMappings,
                      backups);
              success = GuiUtil.execute(backupInstaller).get();
              if (!success) {
                Logging.logError("Installing backups failed!", LOGGER);
                CMSDialog.showErrorDialog(caller.getProgressDialog(), CMSAdminConsole.this.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.InstallBackupFailed"));
                return;
              }
            }

            CMSDialog.showInfoDialog(CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportSuccessMsg"));

            // Picks the tab to open: project components first, then web components; when only
            // unknown ones were found it checks the project app handlers already present for the
            // project.
            if(webapps!=null && webapps.length()>0) {
              Project project = _adminService.getProjectStorage().getProject(caller.getProgress().getProjectId());
              project.refresh();
              if (!projects.isEmpty()) {
                CMSAdminConsole.this.openProjectDialog(project, ProjectDialog.PANEL_PROJECTAPP);
              } else if (!web.isEmpty()) {
                CMSAdminConsole.this.openProjectDialog(project, ProjectDialog.PANEL_WEBAPP);
              } else {
                Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> projectAppHandler = projectAppManager.getProjectAppHandlers(project.getId(), _connection);
                if (!projectAppHandler.isEmpty()) {
                  CMSAdminConsole.this.openProjectDialog(project, ProjectDialog.PANEL_PROJECTAPP);
                } else {
                  CMSAdminConsole.this.openProjectDialog(project, ProjectDialog.PANEL_WEBAPP);
                }
              }
            }
          }
        }
        catch (final Exception ex) {
          Logging.logError("Project import failed!", ex, LOGGER);
          CMSDialog.showErrorDialog(CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportFailedMsg") + "!\n" + ex.getMessage());
        }
        finally {
          // The table reloads after the import step whether it succeeded, failed or returned
          // early.
          refreshProjectList();
        }
      }
      catch (final Exception ex) {
        Logging.logError("Project import failed!", ex, LOGGER);
        CMSDialog.showErrorDialog(CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportFailedMsg") + "!\n" + ex.getMessage());
      }
    }
  }

  /**
   * Callable that creates an import progress dialog, polls the handle once a second until the
   * progress reports finished, and returns the handle's result. Its getters return null until call
   * has run, and afterwards the progress field holds the last polled state.
   */
  private static class ImportProgressCaller implements Callable<Boolean>
  {
    private final Frame _frame;
    private final ServerActionHandle<ImportProgress,Boolean> _importHandle;
    private final ImportParameters _importParameters;
    private ImportProgress _progress;
    private ImportProgressDialog _progressDialog;

    public ImportProgressCaller(final Frame frame, final ServerActionHandle<ImportProgress,Boolean> importHandle, final ImportParameters importParameters) {
      this._frame = frame;
      this._importHandle = importHandle;
      this._importParameters = importParameters;
    }

    public ImportProgress getProgress() {
      return this._progress;
    }

    public ImportProgressDialog getProgressDialog() {
      return this._progressDialog;
    }

    @Override
    public Boolean call() throws Exception {
      this._progressDialog = new ImportProgressDialog(this._frame, "Import " + this._importParameters.getProjectName());

      do {
        try {
          Thread.sleep(1000);
        }
        catch (final InterruptedException ex) {
          // An interrupt stops polling, restores the interrupt flag and reports failure.
          Thread.currentThread().interrupt();
          return false;
        }

        // Each poll fetches the current progress and hands it to the dialog; the loop ends on the
        // first progress marked finished.
        this._progress = this._importHandle.getProgress(false);
        this._progressDialog.updateProgress(this._progress);
      }
      while (!this._progress.isFinished());

      Logging.logInfo("Project import finished!", LOGGER);
      this._progressDialog.setProgressFinished();
      return this._importHandle.getResult(true);
    }
  }

  /**
   * Watches a server export on its own thread, polling once a second and pushing each progress to
   * the dialog through invokeLater. On completion it reports errors, or downloads the export file
   * when a local file was chosen, optionally split and optionally deleting the server copy. A
   * server action that is no longer found is reported as a cancellation.
   */
  private static class ProjectExporter extends Thread
  {
    private final Frame _frame;
    private final AdminService _adminService;
    private final ServerActionHandle<ExportProgress,Boolean> _exportHandle;
    private final String _projectName;
    private final File _localFile;
    private final boolean _delServerFile;
    private final boolean _splitFile;
    private final long _splitSize;
    private GuiHost _host;

    private ProjectExporter(final GuiHost host, final AdminService adminService, final ServerActionHandle<ExportProgress,Boolean> exportId, final String projectName, final File localFile, final boolean delServerFile, final boolean splitFile, final long splitSize)
    {
      this._host = host;
      // The master frame is read once here and owns the progress dialog.
      this._frame = this._host.getMasterFrame();
      this._adminService = adminService;
      this._exportHandle = exportId;
      this._projectName = projectName;
      this._localFile = localFile;
      this._delServerFile = delServerFile;
      this._splitFile = splitFile;
      this._splitSize = splitSize;
    }

    @Override
    public void run()
    {
      final ServerActionProgressDialog<ExportProgress,Boolean> progressDialog = new ServerActionProgressDialog<ExportProgress,Boolean>(this._frame, "Export " + this._projectName, this._exportHandle);
      try {
        while (true) {
          try {
            sleep(1000);
          }
          catch (final InterruptedException ex) {
            interrupt();
            return;
          }

          // get current progress
          final ExportProgress progress = this._exportHandle.getProgress(false);

          // update progress dialog
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              progressDialog.updateProgress(progress);
            }
          });


          // Only a finished progress leaves the loop; its first export file is the one downloaded.
          if (progress.isFinished()) {
            final ExportFile exportFile = progress.getExportFiles().get(0);
            // An ExportAbortedException is shown with its message and ends the thread; other
            // exceptions are shown with their details, and the loop then breaks.
            if (progress.getException() != null) {
              SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                  progressDialog.setProgressFinished(false);
                }
              });
              final Exception exception = progress.getException();
              if (exception instanceof ExportAbortedException) {
                Logging.logError("Project export aborted - " + exception.getMessage(), LOGGER);
                CMSDialog.showErrorDialog(progressDialog, this._host.getResourceBundle().getString(
                        "de.galbevo.firstspirit.admin_ExportFailedMsg") + "!\n" + exception.getMessage());
                return;
              }

              Logging.logError("Project export failed - " + exception, exception, LOGGER);
              CMSDialog.showErrorDialog(progressDialog, this._host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ExportFailedMsg") + '!', exception);
            }
            else {
              Logging.logInfo("Project exported!", LOGGER);

              if (this._localFile != null) {
                long time = System.currentTimeMillis();
                SwingUtilities.invokeLater(new Runnable() {

                  @Override
                  public void run() {
                    progressDialog.updateLog("\n----------");
                    progressDialog.updateProgress("Downloading export file " + _localFile.getName(), 0);
                  }
                });
                // The download is copied in 4096-byte chunks into either a split output stream
                // with the given part size or a single file.
                final InputStream in = this._adminService.getProjectStorage().downloadExportFile(exportFile);
                OutputStream out;
                if (this._splitFile)
                {
                  out = new SplitFileOutputStream(this._localFile, this._splitSize);
                }
                else
                {
                  out = new FileOutputStream(this._localFile);
                }
                try {
                  final byte[] buffer = new byte[4096];
                  // Progress is written / length * 100, rounded; e.g. 2048 of 8192 bytes gives 25.
                  // Float arithmetic keeps the fraction before rounding.
                  final float length = exportFile.getLength();
                  float written = 0;
                  int i;
                  while ((i = in.read(buffer)) != -1) {
                    out.write(buffer, 0, i);
                    written += i;
                    final int currentProgress = Math.round(written / length * 100);
                    SwingUtilities.invokeLater(new Runnable() {

                      @Override
                      public void run() {
                        progressDialog.updateProgress(null, currentProgress);
                      }
                    });

                    // A cancel in the dialog ends the copy at once; the finally below still closes
                    // the streams and removes the local files.
                    if (progressDialog.wasExportCancelled()) {
                      return;
                    }
                  }
                  time = System.currentTimeMillis() - time;
                  // Prints throughput as bytes written / 1024 / 1024 divided by seconds, e.g.
                  // 10,485,760 bytes in 2000 ms gives 5.0 MB/s.
                  System.out.println("ProjectExporter " + length + " bytes written in " + StringUtil.getDurationString(time) + " = " + written / 1024 / 1024 / (time / 1000f) + " MB/s");
                }
                finally {
                  out.close();
                  in.close();

                  // The server copy is deleted after the streams close, also when the download was
                  // cancelled or threw.
                  if (this._delServerFile) {
                    this._adminService.getProjectStorage().deleteExportFile(exportFile);

                    SwingUtilities.invokeLater(new Runnable() {

                      @Override
                      public void run() {
                        progressDialog.updateLog("Server-File deleted");
                      }
                    });
                  }

                  if (progressDialog.wasExportCancelled()) {
                    // On cancel, every file named after the local file plus .part in the same
                    // folder is deleted, then the local file itself.
                    for (final File file : this._localFile.getParentFile().listFiles(new PrefixFilenameFilter(this._localFile.getName() + ".part"))) {
                      file.delete();
                    }
                    this._localFile.delete();
                  }
                }
                SwingUtilities.invokeLater(new Runnable() {

                  @Override
                  public void run() {
                    progressDialog.updateProgress("Download finished", 100);
                  }
                });
              }
              SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                  progressDialog.setProgressFinished(false);
                }
              });
              CMSDialog.showInfoDialog(progressDialog, this._host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ExportSuccessMsg") + '!');

            }
            break;
          }
        }
      } catch(ServerActionNotFoundException e) {
        // Tells a cancel made in this dialog apart from one made on the server.
        if(progressDialog.wasExportCancelled()) {
          Logging.logInfo("project export successfully cancelled", LOGGER);
          CMSDialog.showInfoDialog(this._host.getResourceBundle().getString("fs-resource.fs.admin_ExportCancelSuccessMsg"));
        } else {
          Logging.logError("project export cancelled on the server", LOGGER);
          CMSDialog.showErrorDialog(this._host.getResourceBundle().getString("fs-resource.fs.admin_ExportCancelled"));
        }
      }
      catch (final Exception ex) {
        Logging.logError("Project export failed!", ex, LOGGER);
        CMSDialog.showErrorDialog(this._host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ExportFailedMsg") + "!\n" + ex.getMessage());
      }
    }
  }

  /**
   * Table model over the projects list; it keeps the list passed in rather than a copy and fires a
   * full data change on each replacement.
   */
  private class ProjectTableModel extends AbstractTableModel
  {
    List _projects;

    public ProjectTableModel()
    {
      setProjects(new ArrayList());
    }

    public void setProjects(final List projects)
    {
      this._projects = projects;

      fireTableDataChanged();
    }

    @Override
    public int getColumnCount()
    {
      // Three columns: name, description and id.
      return 3;
    }

    @Override
    public int getRowCount()
    {
      if (this._projects == null) {
        return 0;
      }
      return this._projects.size();
    }

    @Override
    public Class getColumnClass(final int columnIndex)
    {
      switch (columnIndex) {
        // The id column reports Long; the other two report String, which makes them use the
        // LocaleStringComparator set in makeContentPane.
        case 2: return Long.class;
        default: return String.class;
      }
    }

    @Override
    public Object getValueAt(final int row, final int col)
    {
      if(this._projects == null) {
        return "";
      }

      Project p;
      // A row beyond the list and an unknown column both give an empty string.
      if(row < this._projects.size()) {
        p = (Project)this._projects.get(row);
        switch (col)
        {
          case 0: return p.getName();
          case 1: return p.getDescription();
          case 2: return p.getId();
        }
      }
      return "";
    }

    @Override
    public String getColumnName(final int col)
    {
      switch(col) {
        case 0: return CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectNameMsg");
        case 1: return CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectDescriptionMsg");
        case 2: return CMSAdminConsole.this.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectID");
        default: return "";
      }
    }
  }

  /**
   * Passes hasFocus as false so no cell is drawn with a focus border.
   */
  private static class ProjectTableCellRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
      return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
    }
  }

  /**
   * Compares by toString through a collator for the resource bundle locale. SECONDARY strength
   * ignores case but not accents, so "alpha" equals "Alpha" while "a" and "á" differ.
   */
  public static class LocaleStringComparator implements Comparator
  {
    private final Collator collator;

    public LocaleStringComparator()
    {
      this.collator = Collator.getInstance(CMSResourceBundle.getLocale());
      this.collator.setStrength(Collator.SECONDARY);
    }

    public int compare(final Object o1, final Object o2)
    {
      return this.collator.compare(o1.toString(), o2.toString());
    }
  }

  /**
   * Returns the bindings of the logged-in user, loaded on first access; empty if they cannot be read.
   */
  public Map<String,String> getUserBindings()
  {
    // Loaded once from the user; when loading throws or yields null an empty table is cached, so a
    // failure is not retried.
    if (userBindings == null) {
      try {
        userBindings = _user.getUserBindings();
      } catch(Exception e) {
        e.printStackTrace();
      }
      if (userBindings == null)
        userBindings = new Hashtable<String,String>();
    }

    return userBindings;
  }

  public Frame getFrame()
  {
    return myFrame;
  }

  /*
   *  Main
   */
  @findbugs.SuppressWarnings("SW_SWING_METHODS_INVOKED_IN_SWING_THREAD")
  public static void main(String[] args)
  {
    // Loads the store element base class up front; a failure is only logged and startup continues.
    try {
      Class.forName("de.galbevo.firstspirit.store.access.AbstractStoreElement");
    } catch (Exception e) {
      Logging.logError(e.toString(),e,LOGGER);
    }
    FeatureSwitchUpdater.update();
    ClientLogging.setup("ServerManager");

    // Built with applet set to false; a client log handler bound to this instance is added before
    // start opens the UI.
    CMSAdminConsole myInstance = new CMSAdminConsole(false);
    ClientLogging.addHandler(new ClientLogHandler(myInstance));
    // The environment logs the code and ends the JVM with it.
    myInstance.start(new BootstrapEnvironment() {
      @Override
      public void shutdown(int shutdownCode) {
        Logging.logInfo("Shutting down with exit code " + shutdownCode + "...", LOGGER);
        System.exit(shutdownCode);
      }
    });
  }

  /**
   * Builds and shows the main frame around login: the frame is packed, sized to 900 x 525 and
   * centered, then kept disabled until login succeeds. A cancelled login shuts down with code 0;
   * closing the window logs out and passes logout's code to shutdown.
   */
  void start(BootstrapEnvironment environment)
  {
    _environment = environment;
    final JFrame frame = myFrame = new JFrame(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_Title"));
    frame.setName("FS_MAIN_FRAME");
    frame.setIconImages(IconLibrary.getWindowIconImages());
    frame.setContentPane(makeContentPane());
    JOptionPane.setRootFrame(frame);
    frame.pack();
    frame.setSize(900, 525);
    GuiUtil.centerWindowOnScreen(frame);

    frame.addWindowListener(new WindowAdapter()
                                  {
                                    @Override
                                    public void windowClosing(WindowEvent ex) {
                                      _environment.shutdown(logout());
                                    }
                                  });

    frame.setEnabled(false);
    try
    {
      login();
      frame.setVisible(true);
      frame.setEnabled(true);
    }
    catch (ExitCalledException e)
    {
      _environment.shutdown(0);
    }
  }

  /**
   * Non-null only while the server dialog is open; actionPerformed uses it to refuse a second one.
   */
  private ServerDialog _serverDialog;
  /**
   * Current project of this host, set by setProject; null means server scope.
   */
  private Project _project;
  /**
   * Non-null only while a project properties dialog is open; openProjectDialog refuses a second
   * one.
   */
  private ProjectDialog _projectPropertiesDialog;
  private Language _guiLanguage;
  /**
   * Filled lazily by getGuiStoreElementCache.
   */
  private AtomicReference<GuiStoreElementCache> _guiStoreElementCache = new AtomicReference<GuiStoreElementCache>();
  private BootstrapEnvironment _environment;
  private JMenuItem createProject;
  private JMenuItem exportProject;
  private JMenuItem importProject;
  private JMenuItem projectProperties;
  private JMenuItem activateProject;
  private JMenuItem deactivateProject;
  private JMenuItem deleteProject;
  private JMenuItem createUser;
  private JMenuItem editUser;
  private JMenuItem delUser;
  private JMenuItem signalExit;
  private JMenuItem backupWizard;
  private JMenuItem projectArchive;
  private JMenuItem cleanUp;
  private JMenuItem shutdownServer;
  private JMenuItem serverProperties;
  private JMenuItem aboutDialog;
  private JMenuItem navigateToLogFile;
  private JMenuItem showLogWindow;
  private JMenuItem exit;
  private JButton btnNew;
  private JButton btnEdit;
  private JButton btnExport;
  private JButton btnRefresh;

  @Override
  public boolean useGUILanguage()
  {
    return false;
  }

  @Override
  public Connection getConnection()
  {
    return _connection;
  }

  /**
   * Reference input dialogs, tree navigation, attributes, workflow menus and status codes have no
   * use in this console, so the overrides that follow return null or false or do nothing.
   */
  @Override
  public ReferenceInputDialog getReferenceInputDialog(final boolean sitestore, final boolean mediastore)
  {
    return null; // not implemented in server manager
  }

  @Override
  public ReferenceInputDialog getReferenceInputDialog(final boolean sitestore, final boolean mediastore, final String ref)
  {
    return null; // not implemented in server manager
  }

  @Override
  public boolean gotoTreeNode(final long ref)
  {
    return false;
  }

  @Override
  public boolean gotoTreeNode(final long ref, final boolean fireGotoEvent)
  {
    return false;
  }

  @Override
  public boolean gotoNode(final GuiStoreElement guiSE)
  {
    return false;
  }

  @Override
  public boolean gotoTreeNode(final StoreElement se)
  {
    return false;
  }

  @Override
  public JMenu getWorkflowPopupMenu(final Workflowable workflowable, final IDProvider guiSE)
  {
    return null;
  }

  @Override
  public void setStatus(final int status)
  {
    // nothing
  }

  @Override
  public void setAttribute(final String key, final Object attr)
  {
    // nothing
  }

  @Override
  public Object getAttribute(final String key)
  {
    return null;
  }

  @Override
  public boolean hasAttribute(final String key)
  {
    return false;
  }

  @Override
  public void removeAttribute(final String key)
  {
    // nothing
  }

  @Override
  public Collection<String> getAttributeNames()
  {
    return null;
  }

  @Override
  public Language getGuiLanguage()
  {
    return _guiLanguage;
  }

  /**
   * Switches the host to a project, or to server scope for null. With a project its cache is
   * cleared and its editorial languages are used, otherwise the server's languages; the first
   * language's locale is the fallback, English if there is none.
   */
  private void setProject(final Project project)
  {
    _project = project;

    Locale fallbackLocale = null;
    final List<Language> languages;
    if (project != null) {
      project.getUserService().clearCache();
      languages = project.getEditorialLanguages();
    }
    else {
      languages = getAdminService().getLanguages();
    }
    if (!languages.isEmpty()) {
      fallbackLocale = languages.get(0).getLocale();
    }

    if (fallbackLocale == null) {
      fallbackLocale = Locale.ENGLISH;
    }

    // The GUI language is the first candidate whose language code matches the locale passed in,
    // ignoring country, e.g. a de_CH locale picks a language with locale de; no match yields null
    // and the provider falls back.
    _guiLanguage = LocaleSpecificContentProviders.determineLocaleSpecificContent(locale -> {
      for (final Language language : languages) {
        if (language.getLocale().getLanguage().equals(locale.getLanguage())) {
          return language;
        }
      }
      return null;
    }, fallbackLocale);
  }

  @Override
  public void registerWindow(ClosableWindow closeable)
  {
// nothing.
  }

  @Override
  public void searchOdfs(String searchString)
  {
  }

  @Override
  public String generateFsUrl(int mode, StoreElement storeElement) {
    return null;
  }

  @Override
  public ActionManager getActionManager() {
    return ActionManagerImpl.getInstance();
  }

  @Override
  public GuiStoreElement getCurrentGuiStoreElement()
  {
    return null;
  }

  @Override
  public de.galbevo.firstspirit.access.store.StoreElement getCurrentStoreElement()
  {
    return null;
  }

  @Override
  public ContentStoreRoot getContentStoreRoot()
  {
    return (ContentStoreRoot)getStore(Store.Type.CONTENTSTORE);
  }

  @Override
  public GlobalStoreRoot getGlobalStoreRoot()
  {
    return (GlobalStoreRoot)getStore(Store.Type.GLOBALSTORE);
  }

  @Override
  public GuiStoreElement getGuiStoreElement(final de.galbevo.firstspirit.access.store.StoreElement storeElement)
  {
    return getGuiStoreElementCache().getGuiStoreElement(storeElement);
  }

  /**
   * compareAndSet keeps the first cache stored if two threads race; a losing instance is discarded
   * and both callers get the stored one.
   */
  @Override
  public GuiStoreElementCache getGuiStoreElementCache()
  {
    if(_guiStoreElementCache.get() == null)
    {
      _guiStoreElementCache.compareAndSet(null, new GuiStoreElementCache(this));
    }
    return _guiStoreElementCache.get();
  }

  @Override
  public Frame getMasterFrame()
  {
    return myFrame;
  }

  @Override
  public MediaStoreRoot getMediaStoreRoot()
  {
    return (MediaStoreRoot)getStore(Store.Type.MEDIASTORE);
  }

  @Override
  public MessageManager getMessageManager()
  {
    return null;
  }

  @Override
  public PageStoreRoot getPageStoreRoot()
  {
    return (PageStoreRoot)getStore(Store.Type.PAGESTORE);
  }

  @Override
  public Project getProject()
  {
    return _project;
    }

  @Override
  @Deprecated
  public <T> T getService(final Class<T> serviceClass)
  {
    return getConnection().getService(serviceClass);
  }

  @Override
  @Deprecated
  public Object getService(final String name)
  {
    return getConnection().getService(name);
  }

  @Override
  @Deprecated
  public Long getSessionID()
  {
    return m_sessionID;
  }

  /**
   * Returns null without a current project; stores are fetched with the second argument false.
   */
  private Store getStore(final Store.Type type)
  {
    if (getUserService() == null) {
      return null;
    }
    else {
      return getUserService().getStore(type, false);
    }
  }

  @Override
  public SiteStoreRoot getSiteStoreRoot()
  {
    return (SiteStoreRoot)getStore(Store.Type.SITESTORE);
  }

  /**
   * Searches the stores in a fixed order and returns the first hit, so an id found in the site
   * store wins over the same id elsewhere; null when none has it or no project is set.
   */
  @Override
  public IDProvider getStoreElement(final long uid)
  {
    // determine all store types in which the element can be found
    final Store.Type[] storeTypes = new Store.Type[] {
            Store.Type.SITESTORE,
            Store.Type.PAGESTORE,
            Store.Type.MEDIASTORE,
            Store.Type.TEMPLATESTORE,
            Store.Type.GLOBALSTORE,
            Store.Type.CONTENTSTORE
    };

    IDProvider element;
    for (final Store.Type type : storeTypes) {
      element = getStoreElement(type, uid);
      if (element != null) {
        return element;
      }
    }

    return null;
  }

  @Override
  public IDProvider getStoreElement(final Store.Type type, final long uid)
  {
    final DefaultStoreRoot storeRoot = (DefaultStoreRoot)getStore(type);
    if (storeRoot != null) {
      return storeRoot.getStoreElement(uid);
    }

    return null;
  }

  @Override
  public TemplateStoreRoot getTemplateStoreRoot()
  {
    return (TemplateStoreRoot)getStore(Store.Type.TEMPLATESTORE);
  }

  @Override
  public User getUser()
  {
    return _connection.getUser();
  }

  @Override
  public UserService getUserService()
  {
    Project project = getProject();
    return project != null ? project.getUserService() : null;
  }

  /**
   * statusRow exists only after makeContentPane, so this must not run before start.
   */
  @Override
  public void setStatusText(final String text)
  {
    this.statusRow.setText(text);
  }

  /**
   * The help address is computed from the server manager and the reference, then opened by the
   * operating system agent of a broker wrapping this host.
   */
  @Override
  public void showHelpURL(String ref)
  {
    final ServerManager serverManager = _connection.getManager(ServerManager.class);
    final String helpURL = getHelpUrl(serverManager, ref);

    getUserBindings().get("url");
    final SpecialistsBroker broker = new AdminHostDelegatingSpecialistBroker(this);
    broker.requireSpecialist(OSAgent.TYPE).openUrl(helpURL);
  }

  @Override
  public void showHomePage()
  {
  }

  /**
   * Both display overloads throw; callers must use the OS agent.
   */
  @Override
  public boolean display(final String ref, final String target)
  {
    throw new UnsupportedOperationException("Use " + OSAgent.class.getName());
  }

  @Override
  public boolean display(final String ref)
  {
    throw new UnsupportedOperationException("Use " + OSAgent.class.getName());
  }

  @Override
  public boolean showUidAsTreeLabel() {
    return false;
  }

  /**
   * Compares the server version with the export's major, minor and build. The server string is
   * split on dots and absent parts stay "-1"; the first part that differs decides. Positive means
   * the server is newer, negative the export; e.g. server 5.2.1 against export 5.2.3 gives 1 - 3 =
   * -2.
   */
  private int compareExportVersion(String major, String minor, String build) {
    String serverMajor = "-1", serverMinor = "-1", serverBuild = "-1";

    final StringTokenizer st = new StringTokenizer(this.getAdminService().getManagerProvider().getManager(ServerManager.class).getServerVersionString(), ".");

    if (st.hasMoreTokens()) serverMajor = st.nextToken();
    if (st.hasMoreTokens()) serverMinor = st.nextToken();
    if (st.hasMoreTokens()) serverBuild = st.nextToken();

    int i;

    i = compareNumberStrings(serverMajor, major);
    if (i != 0) {
      return i;
    }

    i = compareNumberStrings(serverMinor, minor);
    if (i != 0) {
      return i;
    }

    return compareNumberStrings(serverBuild, build);
  }

  /**
   * Drops everything from the first underscore, then compares as integers when both parse, e.g.
   * "12_beta" against "9" gives 3. Otherwise the longer string is larger and equal lengths compare
   * lexically, so "10a" beats "9b". A null sorts below any non-null; two nulls are equal.
   */
  private static int compareNumberStrings(String number1, String number2) {
    if (number1 != null && number2 != null) {

      int i = number1.indexOf('_');
      if (i != -1) {
        number1 = number1.substring(0, i);
      }

      i = number2.indexOf('_');
      if (i != -1) {
        number2 = number2.substring(0, i);
      }

      try {
        final int num1 = Integer.parseInt(number1);
        final int num2 = Integer.parseInt(number2);
        return num1 - num2;
      }
      catch (final NumberFormatException ex) {
        if (number1.length() != number2.length()) {
          return number1.length() - number2.length();
        }
        else {
          return number1.compareTo(number2);
        }
      }
    }
    else if (number1 != null) {
      return 1;
    }
    else if (number2 != null) {
      return -1;
    }

    return 0;
  }

  /**
   * Immutable bundle of a backup's project info, the pool of all backups and the installed backup
   * names, passed down each recursion of fillImportBackupList.
   */
  private static class ProjectBackupState {
    private final de.galbevo.firstspirit.access.export.ProjectInfo _info;
    private final List<BackupFileInfo> _backups;
    private final List<String> _installedBackups;

    private ProjectBackupState(final de.galbevo.firstspirit.access.export.ProjectInfo info, final List<BackupFileInfo> backups, final List<String> installedBackups) {
      this._info = info;
      this._backups = backups;
      this._installedBackups = installedBackups;
    }

    public de.galbevo.firstspirit.access.export.ProjectInfo getProjectInfo() {
      return this._info;
    }

    public List<BackupFileInfo> getAllBackups() {
      return this._backups;
    }

    public List<String> getInstalledBackups() {
      return this._installedBackups;
    }
  }
}
