/*
 * Builds the main client window: a JFrame with a navigation panel to the west and a multi-split
 * pane in the centre. It registers with a shared ActionProcessor as model-change listener, grantor
 * and handler. Receivers built in getModelTypes copy the project, connection, user-settings,
 * selection and tab models into fields and choose the navigation card that is shown. A
 * LOAD_PROJECT event runs projectChanged, which calls startup when there is a project and a
 * connection. A StartupExecutor thread then runs the queued startup steps in order behind a dialog
 * and fills _storeCards. EXIT_SAVE writes divider locations and the organize-card layout to user
 * settings, and restoreOrganizeNavigationContext reads that layout back.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.LookUp;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.gui.RunsInEDTProxyFactory;
import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.common.gui.debug.DebugEventListener;
import de.galbevo.common.gui.debug.ToggleUiDebugLayoutAction;
import de.galbevo.common.tools.Objects;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.BrowserFactoryAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.HistoryAgent;
import de.galbevo.firstspirit.agency.HomepageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.LockAgent;
import de.galbevo.firstspirit.agency.ReportPluginAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.action.StartScriptAction;
import de.galbevo.firstspirit.client.action.StartWorkflowAction;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.AdminModeHandler;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.control.ControlEvents;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.control.ProjectEvents;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.control.RestoreClosedEditorialTabsHandler;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.dialog.ClientStartupDialog;
import de.galbevo.firstspirit.client.dialog.ClientStartupModel;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.navigation.CombinedNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.DefaultNavigationGroupConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.gui.navigation.NavigationGroupContext;
import de.galbevo.firstspirit.client.gui.navigation.NavigationPanel;
import de.galbevo.firstspirit.client.gui.navigation.aspects.HeaderComponentProviding;
import de.galbevo.firstspirit.client.gui.navigation.aspects.Hidden;
import de.galbevo.firstspirit.client.gui.navigation.aspects.StoreTyped;
import de.galbevo.firstspirit.client.gui.navigation.collapse.CollapseNavigationComponentConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolHandler;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagesNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureTransportHandler;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.TransportNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.report.ReportPluginConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.search.SearchNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.store.StoreNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.user.actions.ActionsNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.BookmarksNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.user.clipboard.ClipboardNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.user.tasks.TasksNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.statusbar.GeneralStatusBar;
import de.galbevo.firstspirit.client.gui.statusbar.StatusBarPlugin;
import de.galbevo.firstspirit.client.gui.statusbar.StatusBarPluginExtension;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollector;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ExceptionCollectorCounter;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.FocusMonitorExtension;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.IoMonitorPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.ControlTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfigPersistence;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfigPersistence;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabPersistenceModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.util.specialsign.SpecialSignSelector;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.client.io.IoStatistic;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.plugin.PluginsMaintainer;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;
import de.galbevo.firstspirit.client.toolbar.ClientToolbarHandler;
import de.galbevo.firstspirit.client.toolbar.ConfiguredToolbar;
import de.galbevo.firstspirit.client.toolbar.NavigationActionsToolbar;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.DropShadowBorder;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.ShortcutManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceModeException;
import de.galbevo.firstspirit.server.usermanagement.RecentProjectList;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.ui.views.aspects.NavigationContextAware;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;
import de.galbevo.or.schema.Entity;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.InsetsUIResource;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.TridentConfig;

/**
 * SE_BAD_FIELD is the FindBugs warning for non-transient, non-serializable fields in a
 * Serializable class. JFrame is Serializable, but fields such as _project and _connection hold
 * non-serializable types. The frame is also the single ActionHandler, ActionGrantor and
 * ModelChangeListener that the constructor registers with the action processor.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class ClientFrame extends JFrame implements ModelChangeListener, ActionHandler, ActionGrantor {
  private static final long serialVersionUID = 1L;
  /**
   * The class object serves as the logging category passed to every Logging call in this file,
   * nested classes included.
   */
  private static final Class<?> LOGGER = ClientFrame.class;

  /**
   * Initial pixel location of divider 0, which sets the width of the left slot of the multi-split
   * pane right after the content pane is built.
   */
  public static final int DEFAULT_TREE_WIDTH = 290;
  /**
   * Applied in initLeftComponent as the minimum width of the left panel, keeping that panel's own
   * minimum height.
   */
  private static final int MINIMUM_TREE_WIDTH = 165;
  private static final Dimension MINIMUM_FRAME_SIZE = new Dimension(800, 600);
  /**
   * A one-pixel line along the top edge only, shared by the split pane and the west navigation
   * container so both start with the same rule.
   */
  private static final MatteBorder SPLIT_PANE_BORDER = BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0xc3c5c7));

  public static final String TEST_NAME_CLIENT_FRAME_MULTI_SPLITPANE = "ClientFrame.MultiSplitpane";

  /**
   * Owning client; it supplies the resource bundle, the managers, the user, the action manager and
   * the GUI host behind getBroker.
   */
  private final JavaClient _client;

  /**
   * Slot 0 holds the left panel built in initLeftComponent and divider 0 sets its width. Slot 2
   * gets a maximum width from updatePreviewSplitPaneWidth. The receivers and handlers read divider
   * locations 0 and 1.
   */
  private FsMultiSplitPane _multiSplitPane;
  private Project          _project;
  /**
   * Filled once in makeContentPane with F12 and the accelerators of the global actions;
   * registerKeyStrokes leaves these bindings on the content pane and removes all others.
   */
  private List<KeyStroke>  _defaultKeyStrokes;
  /**
   * Volatile because the connection receiver writes it while the window listener, projectChanged
   * and updateFrameTitle read it, possibly on other threads.
   */
  private volatile Connection _connection;
  private UserService         _userService;
  /**
   * Starts at -1 meaning no session yet, is set in startup, and becomes null when a project change
   * leaves no project or no connection; projectChanged unbinds it only when it is neither null nor
   * -1.
   */
  private Long                _sessionID = -1L;
  /**
   * Rebuilt on each getModelTypes call; onModelChange forwards to it, so getModelTypes must run
   * before the first model change is delivered.
   */
  private ModelChangeDispatcher _modelChangeDispatcher;
  /**
   * Makes sure the saved location of divider 0 is applied only the first time user settings with
   * saved divider locations arrive, not on every later settings change.
   */
  private boolean _dividerLocationReused;
  /**
   * Copied from the user-settings model; startup reads it to decide whether the preview start page
   * step is queued.
   */
  private boolean _showInlineContentsPreview;
  /**
   * Copied from the user-settings model; RestoreTabsStartupStep reopens saved tabs only when this
   * is true.
   */
  private boolean _restoreSavedTabs;

  /**
   * Null until the first non-null user-settings model arrives. updatePreviewSplitPaneWidth,
   * RestoreTabsStartupStep and restoreOrganizeNavigationContext read saved values from it.
   */
  private UserSettingsModel _userSettings;
  private NavigationPanel _navigationPanel;
  private NavigationGroupContext _storeGroupContext;
  private NavigationGroupContext _organizeGroupContext;
  /**
   * One navigation card per visible store type. StoreStartupStep and updateStoreVisibility add and
   * remove entries on the event dispatch thread, projectChanged clears it when no project is
   * loaded, and the selection and control-context code looks cards up here.
   */
  private final EnumMap<Store.Type, NavigationCardContext> _storeCards;
  private NavigationCardContext _searchCardContext;
  private JPanel _navigationStatusPanel;
  /**
   * Created lazily by showControlNavigationContext and reused afterwards; its configuration is
   * swapped in place when another control provides a navigator.
   */
  private NavigationCardContext _controlNavigationContext;
  /**
   * Keyed by report plugin type name. restoreOrganizeNavigationContext fills it and SHOW_REPORT
   * uses it to start a report after its card is opened.
   */
  private final Map<String, ReportPluginConfiguration<?>> _reportConfiguration;

  /**
   * Takes the title from the resource bundle, registers this frame and the client's handlers with
   * the action processor, and only then builds the GUI. initGui already makes the frame visible
   * before the constructor returns.
   */
  public ClientFrame(JavaClient client) {
    super(client.getResourceBundle().getString("de.galbevo.firstspirit.client.CMSExplorer.FrameTitle"));

    setName("FS_MAIN_FRAME");
    setMinimumSize(MINIMUM_FRAME_SIZE);

    _client = client;
    _storeCards = new EnumMap<Store.Type, NavigationCardContext>(Store.Type.class);
    _reportConfiguration = new HashMap<String, ReportPluginConfiguration<?>>();

    // Registering the frame itself makes the processor query getModelTypes, getGrantTypes and
    // getHandleTypes, so the dispatcher receivers exist from here on.
    getActionProcessor().register(this);
    getActionProcessor().register(new SelectionHandler());
    getActionProcessor().register(new GuiStoreElementContextMenuHandler(getBroker()));
    getActionProcessor().register(new GuiPropertiesHandler());
    getActionProcessor().register(new RestoreClosedEditorialTabsHandler());
    getActionProcessor().register(new TaskWindowHandler(_client));
    getActionProcessor().register(new SearchWindowHandler(_client));
    getActionProcessor().register(new ActionHandlers(_client));
    getActionProcessor().register(new AdminModeHandler(getBroker()));

    initGui();
    // Called only for its side effect; the returned configuration is discarded.
    ClientUtil.getDefaultViewConfiguration();// initialize the default view configuration
  }

  /**
   * A disabled frame shows its glass pane. Because initGui installs a glass pane that consumes
   * every mouse event, the visible pane blocks clicks until the frame is enabled again. The
   * visibility change is posted to the event dispatch thread.
   */
  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);

    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        getGlassPane().setVisible(!enabled);
      }
    });
  }

  /**
   * Installs the debug hooks, the event-blocking glass pane and the content pane, then sizes,
   * centres and shows the frame and adds the close handling. The window listener is added only
   * after the frame is already visible.
   */
  private void initGui() {
    JOptionPane.setRootFrame(this); // default parent for option panes without owner

    //Enable AWTEventListener for showing component sizes if property "debugLayoutBounds" is set to true
    if (SystemSettings.isDevMode()) {
      // In dev mode the system property debugLayoutBounds, when it is "true" in any case or "1",
      // adds a listener for all component events; any other value binds Ctrl+Shift+Alt+F12 to
      // toggle the layout-bounds painting instead.
      String debugLayoutBounds = System.getProperty("debugLayoutBounds", "false");
      if ("TRUE".equalsIgnoreCase(debugLayoutBounds) || "1".equals(debugLayoutBounds)) {
        Toolkit.getDefaultToolkit().addAWTEventListener(new DebugEventListener(), AWTEvent.COMPONENT_EVENT_MASK);
      } else { // allow toggling painting layout bounds
        KeyStroke keyStroke = KeyStroke.getKeyStroke("ctrl shift alt pressed F12");
        KeymapUtil.bindKeyStroke(keyStroke, "DebugLayoutAction", new ToggleUiDebugLayoutAction());
      }
    }

    //trigger the initialization of the animation with correct class loader
    ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
    // The context class loader is switched to the loader of the animation library only while
    // TridentConfig is created, and the finally block restores the previous loader even when
    // creation throws.
    Thread.currentThread().setContextClassLoader(Timeline.class.getClassLoader());
    try {
      TridentConfig.getInstance();
    } finally {
      Thread.currentThread().setContextClassLoader(oldContextClassLoader);
    }

    // Each mouse event reaching this glass pane is consumed before normal processing, so while the
    // pane is visible (see setEnabled) no click passes through to the components below.
    setGlassPane(new JPanel() {
      @Override
      protected void processEvent(AWTEvent e) {
        if (e instanceof MouseEvent) {
          ((MouseEvent) e).consume();
        }

        super.processEvent(e);
      }
    });

    // Empty listeners are still needed: AWT delivers mouse, motion and wheel events to a component
    // only for event types that have a listener registered. Without them the glass pane would not
    // catch those events and they would reach the frame content.
    getGlassPane().addMouseListener(new MouseAdapter() {
    });
    getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
    });
    getGlassPane().addMouseWheelListener(new MouseWheelListener() {
      @Override
      public void mouseWheelMoved(MouseWheelEvent e) {
      }
    });

    // Built before the frame is sized, so the menu bar and split pane exist before setVisible is
    // called.
    Container contentPane = makeContentPane();

    contentPane.setName("mainFrameComponent");
    setContentPane(contentPane);

    setIconImages(IconLibrary.getWindowIconImages());

    // use WindowListener
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // The frame gets at most 1152x864, trimmed to the screen, and is centred with a 10-pixel
    // upward shift. A 1920x1080 screen gives x=(1920-1152)/2=384 and y=(1080-864)/2-10=98. A
    // 1024x768 screen gives width 1024, height 768, x=0 and y=-10, which is clamped to 0 below.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int width = 1152, height = 864;

    width =
        (screenSize.width < width) ? screenSize.width : width;
    height =
        (screenSize.height < height) ? screenSize.height : height;
    int xpos = (screenSize.width - width) / 2;
    int ypos = (screenSize.height - height) / 2 - 10;

    // Negative positions can only come from the upward shift or from a screen smaller than the
    // frame, and both are clamped to the screen's top-left edge.
    if (xpos < 0) {
      xpos = 0;
    }

    if (ypos < 0) {
      ypos = 0;
    }

    setBounds(xpos, ypos, width, height);
    // The frame is shown at its normal bounds first; maximizing afterwards keeps those bounds as
    // the restore size.
    setVisible(true);

    // The system property maximize, when it is "true" in any case or "1", opens the frame
    // maximized in both directions.
    String maximize = System.getProperty("maximize", "false");
    if ("TRUE".equalsIgnoreCase(maximize)
        || "1".equals(maximize)) {
      setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    // Since the default close operation does nothing, this listener is the only reaction to the
    // window's close button. A connected client routes the exit through the action processor;
    // otherwise it calls shutdown with -1 directly.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent ev) {
        // Exit regularly only if a connection is present and connected,
        // otherwise shut the client down directly.
        if (_connection != null && _connection.isConnected()) {
          getActionProcessor().process(ApplicationEvents.exit());
        } else {
          Logging.logInfo("Connection is disconnected, client shutdown requested", LOGGER);
          _client.shutdown(-1);
        }
      }
    });
  }

  /**
   * Lays out the root panel with the navigation container to the west and the multi-split pane in
   * the centre, then installs the menu bar, UI defaults, the mouse gesture listener and the F12
   * binding. It records the key strokes that registerKeyStrokes must keep.
   */
  private Container makeContentPane() {
    // registerKeyStrokes later unregisters the key bindings of this panel, except the ones saved
    // in _defaultKeyStrokes.
    JComponent pane = new KeyBindingsRootPanel(new BorderLayout());

    Logging.logInfo("FirstSpirit JavaClient (version " + VersionManager.getVersion() + ") is running...", LOGGER);
    // Writes an empty line right after the version line in the log.
    Logging.logInfo("", LOGGER);

    setJMenuBar(new ClientActionsMenuBar(getBroker()));

    _multiSplitPane = new FsMultiSplitPane(FsMultiSplitPane.Alignment.HORIZONTAL, 3, 86);
    GuiUtil.setGuiTestName(_multiSplitPane, TEST_NAME_CLIENT_FRAME_MULTI_SPLITPANE);
    _multiSplitPane.setBorder(SPLIT_PANE_BORDER);
    // The navigation panel asks to expand or collapse the left slot. True makes slot 0 visible
    // again; false moves divider 0 to 0, which hides the left panel.
    _navigationPanel = new NavigationPanel(new UnaryProcedure<Boolean>() {
      @Override
      public void invoke(Boolean expand) {
        if (expand) {
          _multiSplitPane.ensureVisible(0);
        } else {
          _multiSplitPane.setDividerLocation(0, 0);
        }
      }
    });

    // Kept so that START_SEARCH can open the search card directly.
    _searchCardContext = _navigationPanel.add(new SearchNavigationCardConfiguration(_client, getActionProcessor()));
    final CollapseNavigationComponentConfiguration collapseNavigationComponentConfiguration =
        new CollapseNavigationComponentConfiguration(_navigationPanel, _client.getResourceBundle());
    _navigationPanel.addComponent(collapseNavigationComponentConfiguration);
    // The Explore group receives the store cards and the control navigator card. The Organize
    // group stays empty until PLUGINS_ACCESSIBLE triggers restoreOrganizeNavigationContext.
    _storeGroupContext = _navigationPanel.addGroup(
        DefaultNavigationGroupConfiguration.create(IconLibrary.navigationGroupExploreActive,
            IconLibrary.navigationGroupExplore, "Explore"));
    _organizeGroupContext = _navigationPanel.addGroup(DefaultNavigationGroupConfiguration.create(IconLibrary.navigationGroupOrganizeActive,
        IconLibrary.navigationGroupOrganizeHeader, "Organize", true));

    // Keeps the collapse control in step with divider 0: any location above 0 counts as expanded.
    // The update is posted with invokeLater so it runs after the divider move has been handled.
    _multiSplitPane.addDividerListener(new FsMultiSplitPane.DividerAdapter() {
      @Override
      public void onDividerMove(int dividerIndex, final int newLocation) {
        if (dividerIndex == 0) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              collapseNavigationComponentConfiguration.setExpanded(newLocation > 0);
            }
          });
        }
      }
    });

    // The toolbar handler also listens to divider moves, and the navigation toolbar it returns is
    // placed above the search field in the left panel.
    ClientToolbarHandler clientToolbarHandler = new ClientToolbarHandler(_client);
    _multiSplitPane.addDividerListener(clientToolbarHandler);
    final JComponent navigationToolbar = clientToolbarHandler.getNavigationToolbar();

    initLeftComponent(_navigationPanel.getViewport(), navigationToolbar);
    _multiSplitPane.validate();
    // Divider 0 is set to DEFAULT_TREE_WIDTH only after the split pane has been validated with its
    // left component in place.
    _multiSplitPane.setDividerLocation(0, DEFAULT_TREE_WIDTH);
    // ClientViewHandler gets the split pane and the toolbar handler so that view events can change
    // the layout.
    getActionProcessor().register(new ClientViewHandler(_client, _multiSplitPane, clientToolbarHandler));

    JPanel navigationPanelContainer = FsPanel.create();
    navigationPanelContainer.setLayout(new BorderLayout(0, 0));
    // The same top line as the split pane, plus an 8-pixel gap above the toolbar.
    navigationPanelContainer.setBorder(BorderFactory.createCompoundBorder(SPLIT_PANE_BORDER, BorderFactory.createEmptyBorder(8, 0, 0, 0)));
    final ConfiguredToolbar configuredToolbar = new ConfiguredToolbar();
    navigationPanelContainer.add(configuredToolbar, BorderLayout.NORTH);
    navigationPanelContainer.add(_navigationPanel, BorderLayout.CENTER);
    _navigationStatusPanel = new JPanel(new BorderLayout(0, 0));
    // Fixed preferred height for the status area; the user-settings receiver later adds the
    // GeneralStatusBar to its centre.
    _navigationStatusPanel.setPreferredSize(new Dimension(28, 30));
    navigationPanelContainer.add(_navigationStatusPanel, BorderLayout.SOUTH);
    pane.add(navigationPanelContainer, BorderLayout.WEST);
    pane.add(_multiSplitPane, BorderLayout.CENTER);

    // These UIManager entries are global defaults and affect only components that read them after
    // this point.
    UIManager.put("contentBorderInsets", new InsetsUIResource(0, 0, 0, 0));
    UIManager.put("tabAreaInsets", new InsetsUIResource(0, 0, 0, 0));
    UIManager.put("selectedTabPadInsets", new InsetsUIResource(0, 0, 0, 0));
    UIManager.put("tabInsets", new InsetsUIResource(0, 0, 0, 0));

    //Internationalization of button labels in option panes
    UIManager.put("OptionPane.okButtonText", getResourceBundle().getString("global_OK"));
    // Each of these labels is looked up in the client's resource bundle, so option panes use the
    // client's language.
    UIManager.put("OptionPane.cancelButtonText", getResourceBundle().getString("global_Cancel"));
    UIManager.put("OptionPane.yesButtonText", getResourceBundle().getString("global_Yes"));
    UIManager.put("OptionPane.noButtonText", getResourceBundle().getString("global_No"));

    //Register gesture (e.g. mouse) listener
    MouseAdapter mouseListener = new HistoryMouseGestureListener();
    // The listener is added to both the frame and the root panel, so right-button drags over
    // either one can trigger history navigation.
    addMouseListener(mouseListener);
    pane.addMouseListener(mouseListener);

    // register F12 key action for displaying the special sign dialog
    pane.registerKeyboardAction(new AbstractAction("showSpecialSignSelector") {
      private static final long serialVersionUID = 0;

      @Override
      public void actionPerformed(ActionEvent e) {
        // The special-sign dialog is bound to whatever component has focus when F12 is pressed.
        JDialog dialog = SpecialSignSelector.getDialog(getFocusOwner());
        dialog.pack();
        dialog.setVisible(true);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Save the key strokes of the global actions and of the special sign dialog
    _defaultKeyStrokes = new ArrayList<KeyStroke>();
    _defaultKeyStrokes.add(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
    // The accelerator of each global action is kept. An action without one adds null, which
    // matches no registered key stroke in registerKeyStrokes.
    for (Action action : getActionManager().getActions(ActionManager.ActionScope.GLOBAL)) {
      _defaultKeyStrokes.add((KeyStroke) action.getValue(Action.ACCELERATOR_KEY));
    }

    return pane;
  }

  /**
   * A new broker wrapper around the client is made on each call; callers use it to request or
   * require specialists such as agents and services.
   */
  private SpecialistsBroker getBroker() {
    return GuiHostDelegatingSpecialistsBroker.from(_client);
  }

  private ActionManager getActionManager() {
    return _client.getActionManager();
  }

  /**
   * The left panel puts the given component in the centre and, to the north, a panel with the
   * toolbar above the search field. It is installed in slot 0 of the split pane. Its minimum width
   * is raised to MINIMUM_TREE_WIDTH while keeping its current minimum height.
   */
  private void initLeftComponent(Component component, JComponent toolbar) {
    Component searchPanel = new ClientSearchFieldPanel(getBroker());
    final JPanel outerSearchPanel = new JPanel(new BorderLayout());
    outerSearchPanel.add(searchPanel, BorderLayout.CENTER);
    final JPanel outerOuterPanel = new JPanel(new BorderLayout());
    outerOuterPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    outerOuterPanel.add(toolbar, BorderLayout.NORTH);
    outerOuterPanel.add(outerSearchPanel, BorderLayout.CENTER);
    final JPanel leftPanel = new JPanel(new BorderLayout());
    leftPanel.add(component, BorderLayout.CENTER);
    _multiSplitPane.setComponentAt(0, leftPanel, 0D);
    leftPanel.add(outerOuterPanel, BorderLayout.NORTH);
    leftPanel.setMinimumSize(new Dimension(MINIMUM_TREE_WIDTH, leftPanel.getMinimumSize().height));
    leftPanel.validate();
  }

  /**
   * Creates a project root for the current project, or an empty one when there is none, and
   * attaches the client as its GUI host; the root object is not stored. RestoreTabsStartupStep
   * calls this on the event dispatch thread.
   */
  private void initTree() {
    final GuiProjectRoot projectRoot = _project != null ? new GuiProjectRoot(_project) : new GuiProjectRoot();

    projectRoot.setGuiHost(_client);
    _multiSplitPane.validate();
  }

  private ResourceBundle getResourceBundle() {
    return _client.getResourceBundle();
  }

  /**
   * Order matters here. The old project's connection cache is cleared, the new project is stored
   * and added to the recent list, then the layout and title are updated. After that the previous
   * session is unbound, the project starts up or the store state is dropped, reference and storage
   * checks are shown, and the shortcut bindings are rebuilt. Passing null closes the project.
   */
  private void projectChanged(Project newProject) {
    if (_project != null) {
      // Clear the connection cache when the previous project is closed
      if (_connection != null && _connection instanceof ConnectionImpl) {
        ((ConnectionImpl) _connection).clearCache();
      }
    }

    _project = newProject;

    if (_project != null) {
      if (_connection != null) {
        // The recent-project list is cleaned against the connection and the new project id is
        // added. store writes the changed entries into the map, which is then sent as a
        // change-user-settings event.
        RecentProjectList recentProjectList = RecentProjectList.create(_connection);
        recentProjectList.cleanUp(_connection);
        recentProjectList.addJavaClient(_project.getId());
        HashMap<String, String> changedUserSettings = new HashMap<String, String>();
        recentProjectList.store(changedUserSettings);

        getActionProcessor().process(UserSettingsHandler.changeUserSettings(changedUserSettings), null);
      }
    }

    if (_multiSplitPane != null) {
      // The multi-split pane is null only before makeContentPane has run.
      updatePreviewSplitPaneWidth();
    }

    updateFrameTitle();

    // unbind old session if one exists
    if (_sessionID != null && _sessionID != -1) {
      //invalidate last session
      try {
        _client.getManager(SessionManager.class).unbindSession(_sessionID);
      } catch (Exception e) {
        Logging.logError("unbindSession - " + e, e, LOGGER);
      }
    }

    // Startup runs only with both a project and a connection. Otherwise the store cards are
    // dropped and the user service and session are reset to null, so the next call unbinds
    // nothing.
    if (_project != null && _connection != null) {
      startup(_project);
    } else {
      _storeGroupContext.clear();
      _storeCards.clear();
      _userService = null;
      _sessionID = null;
    }

    if (_project != null && _connection != null) {
      ProjectImpl projectImpl = (ProjectImpl) _project;

      // When references are not yet calculated, an info dialog tells the user whether calculation
      // is still in progress or has not been done.
      if (!projectImpl.getReferencesCalculated()) {
        if (projectImpl.isCalculatingReferences()) {
          CMSDialog.showInfoDialog(
                  getResourceBundle().getString("fs-resource.fs.client.CMSExplorer_ProjectCalculatingReferences"));
        } else {
          CMSDialog.showInfoDialog(
              getResourceBundle().getString("fs-resource.fs.client.CMSExplorer_ProjectReferencesNotCalculated"));
        }
      }

      // The admin service's project storage check returns a message to show, or null when there is
      // nothing to report.
      String check = _connection.getService(AdminService.class).getProjectStorage().checkProject(_project);

      if (check != null) {
        CMSDialog.showInfoDialog(check);
      }
    }

    // Runs for a null project too; then only the project-specific bindings are removed and none
    // are added.
    registerKeyStrokes(_project);
  }

  /**
   * The zoom factor comes from the project's preview constraints, or from the user setting
   * jc.browserScaleFactor when the zoom is adjustable and that setting is not empty. A maximum
   * application width of 1000 with a setting of "1.25" caps slot 2 at (int)(1000*1.25)=1250. A
   * width of -1 or below passes -1 on as the limit.
   */
  private void updatePreviewSplitPaneWidth() {
    if (_project == null) {
      return;
    }
    float zoomFactor = _project.getInlinePreviewConstraints().getZoomFactor();
    if (_project.getInlinePreviewConstraints().isZoomFactorAdjustable() && _userSettings != null) {
      String browserScaleFactor = _userSettings.get("jc.browserScaleFactor");
      if (browserScaleFactor != null && !browserScaleFactor.isEmpty()) {
        zoomFactor = Float.parseFloat(browserScaleFactor);
      }
    }
    final int maxWidth = _project.getMaximumApplicationWidth();
    if (maxWidth > -1) {
      _multiSplitPane.setMaximumSlotWidth(2, (int) (maxWidth * zoomFactor));
    } else {
      _multiSplitPane.setMaximumSlotWidth(2, -1);
    }
  }

  /**
   * The title is assembled as project name, " (User: login) - ", the base title and " @ server",
   * and each part is skipped when its source is missing. The server name is SYMBOLIC_HOSTNAME,
   * falling back to HOSTNAME and then HOST when the previous one is empty. A project P, user u and
   * host h give "P (User: u) - <title> @ h".
   */
  private void updateFrameTitle() {
    StringBuilder title = new StringBuilder();
    User user = _connection != null ? _connection.getUser() : null;
    String serverName = null;
    if (_connection != null) {
      ServerManager serverManager = ((ManagerProvider) _connection).getManager(ServerManager.class);
      serverName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
      if (serverName.isEmpty()) {
        serverName = serverManager.getProperty("HOSTNAME");
      }
      if (serverName.isEmpty()) {
        serverName = serverManager.getProperty("HOST");
      }
    }

    if (_project != null) {
      title.append(_project.getName());
    }

    if (user != null) {
      title.append(" (").append(getResourceBundle().getString("global_User")).append(": ").append(user.getLoginName()).append(") - ");
    }

    title.append(getResourceBundle().getString("de.galbevo.firstspirit.client.CMSExplorer.FrameTitle"));

    if (serverName != null) {
      title.append(" @ ").append(serverName);
    }

    setTitle(title.toString());
  }

  /**
   * Removes project specific keyboard actions and registers the script and workflow shortcuts of the given project.
   *
   * @param project the current project, may be <code>null</code>
   */
  private void registerKeyStrokes(Project project) {
    // The shortcut bindings live on the root panel from makeContentPane, so a content pane that is
    // not a JComponent leaves everything unchanged.
    final Container container = getContentPane();
    if (!(container instanceof JComponent)) {
      return;
    }

    final JComponent pane = (JComponent) container;

    KeyStroke[] registeredKeyStrokes = pane.getRegisteredKeyStrokes();
    for (KeyStroke keyStroke : registeredKeyStrokes) {
      // Key strokes captured at construction stay bound; every other key
      // binding on the pane is treated as project-specific and removed.
      if (!_defaultKeyStrokes.contains(keyStroke)) {
        pane.unregisterKeyboardAction(keyStroke);
      }
    }

    if (project != null) {

      // Shortcuts are stored per project id, and each one points to a template-store element by
      // id. Scripts and workflows get a start action, a missing element has its shortcut
      // unregistered, and elements of any other type are skipped.
      ShortcutManager shortcutManager = _client.getManager(ShortcutManager.class);
      List<Shortcut> shortcuts = shortcutManager.getShortcuts(project.getId());
      for (Shortcut shortcut : shortcuts) {
        IDProvider element = project.getUserService().getStore(Store.Type.TEMPLATESTORE, false).getStoreElement(shortcut.getElementId());

        if (element instanceof Script) {
          StartScriptAction.register(_client, shortcut, (Script) element);
        } else if (element instanceof Workflow) {
          StartWorkflowAction.register(_client, shortcut, (Workflow) element);
        } else if (element == null) {
          shortcutManager.unregisterShortcut(project.getId(), shortcut);
          Logging.logDebug("Unregistered shortcut of missing element having id '" + shortcut.getElementId() + "'", LOGGER);
        }
      }
    }
  }

  /**
   * Activates the homepage agent when the broker provides one; without it the call does nothing.
   */
  void gotoProjectRoot() {
    final HomepageAgent homepageAgent = getBroker().requestSpecialist(HomepageAgent.TYPE);
    if (homepageAgent != null) {
      homepageAgent.setActive(true);
    }
  }

  /**
   * Records the user service and session id, then queues the startup steps in their run order: the
   * six store steps (page, content, media, site, template, global), the multi-site step and the
   * tab restore. Preview steps are added at the end when inline preview is active. The executor
   * thread is started before the dialog is shown.
   */
  private void startup(Project project) {
    final Connection con = _connection;
    _userService = project.getUserService();
    _sessionID = ((ServerConnection) _userService.getConnection()).getSessionId();

    final ClientStartupModel model = new ClientStartupModel();
    // I/O statistics are passed to the startup model only when there is a connection, which is
    // then expected to provide them.
    model.setIoStatistic(con != null ? ((IoStatistic.IoStatisticProvider) con).getIoStatistic() : null);
    model.add(new StoreStartupStep(
        Store.Type.PAGESTORE,
        getResourceBundle().getString("de.galbevo.firstspirit.client.CMSExplorer.ON_LOAD_PAGE_STORE"),
        getResourceBundle().getString("de.galbevo.firstspirit.client_UpdatePageStoreErrorMsg")
    ));
    model.add(new StoreStartupStep(
        Store.Type.CONTENTSTORE,
        getResourceBundle().getString("de.galbevo.firstspirit.client.CMSExplorer.ON_LOAD_CONTENT_STORE"),
        getResourceBundle().getString("de.galbevo.firstspirit.client_UpdateContentStoreErrorMsg")
    ));
    model.add(new StoreStartupStep(
        Store.Type.MEDIASTORE,
        getResourceBundle().getString("de.galbevo.firstspirit.client.CMSExplorer.ON_LOAD_MEDIA_STORE"),
        getResourceBundle().getString("de.galbevo.firstspirit.client_UpdateMediaStoreErrorMsg")
    ));
    model.add(new StoreStartupStep(
        Store.Type.SITESTORE,
        getResourceBundle().getString("de.galbevo.firstspirit.client.CMSExplorer.ON_LOAD_SITE_STORE"),
        getResourceBundle().getString("de.galbevo.firstspirit.client_UpdateSiteStoreErrorMsg")
    ));
    model.add(new StoreStartupStep(
        Store.Type.TEMPLATESTORE,
        getResourceBundle().getString("de.galbevo.firstspirit.client.CMSExplorer.ON_LOAD_TEMPLATE_STORE"),
        getResourceBundle().getString("de.galbevo.firstspirit.client_UpdateTemplateStoreErrorMsg")
    ));
    model.add(new StoreStartupStep(
        Store.Type.GLOBALSTORE,
        getResourceBundle().getString("de.galbevo.firstspirit.client.CMSExplorer.ON_LOAD_GLOBAL_STORE"),
        getResourceBundle().getString("de.galbevo.firstspirit.client_UpdateGlobalStoreErrorMsg")
    ));

    // StartupExecutor runs the steps in the order they were added, so the tab restore starts only
    // after every store step has finished.
    model.add(new MultiSiteManagementStartupStep());
    model.add(new RestoreTabsStartupStep());

    // The preview engine step is added when the project has inline preview activated. The
    // start-page step is added as well only when the user enabled the inline contents preview and
    // no FS-URL properties are set.
    if (ClientUtil.isContentsInlinePreviewActivated(_project)) {
      model.add(new PreviewEngineStartupStep());
      if (_showInlineContentsPreview && !AccessImplUtil.hasFsUrlPropertiesSet()) {
        model.add(new PreviewStartpageStartupStep());
      }
    }

    final ClientStartupDialog dialog = new ClientStartupDialog(this, getBroker(), model);
    new StartupExecutor(dialog, model, getActionProcessor()).start();
    dialog.setVisible(true);
  }

  /**
   * The action processor is looked up on each call rather than stored; getNotNull does not return
   * null.
   */
  private ActionProcessor getActionProcessor() {
    return LookUp.getNotNull(ActionProcessor.class);
  }

  /**
   * True only when a lock agent is available and reports at least one locked element;
   * CLOSE_PROJECT uses this to ask before closing.
   */
  boolean hasLockedNodes() {
    LockAgent lockAgent = getBroker().requestSpecialist(LockAgent.TYPE);
    return lockAgent != null && !lockAgent.getLockedElements().isEmpty();
  }

  /**
   * Handles REFRESH. For each store type it checks whether the current user can see the store,
   * then posts card creation for newly visible stores and card removal for stores that are no
   * longer visible to the event dispatch thread. Without a user service it does nothing.
   */
  private void updateStoreVisibility() {
    if (_userService == null) {
      return;
    }

    final User user = _client.getUser();
    assert user != null;
    for (final Store.Type type : Store.Type.values()) {
      final Store store = _userService.getStore(type, true, false);
      final boolean visible = store.getPermission(user).canSee();
      if (visible) {
        if (!_storeCards.containsKey(type)) {
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              StoreNavigationCardConfiguration configuration =
                  new StoreNavigationCardConfiguration(_client, getActionProcessor(), _userService.getStore(type, false));
              NavigationCardContext context = _storeGroupContext.add(configuration);
              _storeCards.put(type, context);
            }
          });
        }
      } else if (_storeCards.containsKey(type)) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            NavigationCardContext context = _storeCards.remove(type);
            _storeGroupContext.remove(context);
            context.remove();
          }
        });
      }
    }
  }

  /**
   * Builds a fresh dispatcher, enrolls one receiver each for project, connection, user settings,
   * selection and editorial tabs, and returns the model types the dispatcher collected. The
   * processor uses these types to decide which changes reach onModelChange.
   */
  @Override
  public Collection<ModelType> getModelTypes() {
    _modelChangeDispatcher = new ModelChangeDispatcher();

    // This receiver only mirrors the current project into _project; the full project switch
    // happens in projectChanged through LOAD_PROJECT.
    ProjectHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
      @Override
      public void onModelChange(ActionProcess process, ProjectHandler.Model model) {
        _project = model == null ? null : model.getCurrentProject();
      }
    });

    // A new connection also rebuilds the title, because the user and server name in the title come
    // from the connection.
    ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Connection>() {
      @Override
      public void onModelChange(ActionProcess process, Connection model) {
        _connection = model;
        updateFrameTitle();
      }
    });

    // The status bar field belongs to this receiver instance, so the I/O monitor plugin is
    // installed only once per dispatcher even though settings change repeatedly.
    UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher, new ModelChangeReceiver<UserSettingsModel>() {
      private GeneralStatusBar _generalStatusBar;

      @Override
      public void onModelChange(ActionProcess process, UserSettingsModel model) {
        if (model != null) {
          _showInlineContentsPreview = model.isInlineContentsPreviewActive();
          _restoreSavedTabs = model.restoreSavedTabsOnStart();

          _userSettings = model;
          boolean reuseDividerLocations = model.saveAndReuseDividerLocations();

          if (_project != null && _multiSplitPane != null) {
            updatePreviewSplitPaneWidth();
            // Setting divider 1 to its own current location makes the split pane lay out again
            // under the maximum slot width just updated. The proxy runs the body on the event
            // dispatch thread and waits for it.
            final Runnable setLocationAction = RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
              @Override
              @RunsInEDT(RunsInEDT.ExecutionMode.WAIT)
              public void run() {
                _multiSplitPane.setDividerLocation(1, _multiSplitPane.getDividerLocation(1));
              }
            });
            //re-laying swing components has to be done in EDT
            setLocationAction.run();
          }

          // The location saved under key 0 is applied to divider 0 once, and only when the user
          // chose to save and reuse divider locations and at least one location was saved.
          if (reuseDividerLocations && !_dividerLocationReused) {
            Map<Integer, Integer> dividerLocations = model.getJcDividerLocations();
            if (dividerLocations.size() > 0) {
              final Integer location = dividerLocations.get(0);
              final Runnable setLocationAction = RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
                @Override
                @RunsInEDT(RunsInEDT.ExecutionMode.WAIT)
                public void run() {
                  _multiSplitPane.setDividerLocation(0, location);
                }
              });
              //re-laying swing components has to be done in EDT
              setLocationAction.run();

              _dividerLocationReused = true;
            }
          }

          // Initialize the status bar with the I/O monitor plugin once
          if (_generalStatusBar == null) {
            _generalStatusBar = new GeneralStatusBar();

            // The plugin and its extensions are built on the event dispatch thread and then placed
            // in the navigation status panel from makeContentPane.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                StatusBarPlugin ioMonitorPlugin = new IoMonitorPlugin(_client);

                ClientExceptionCollector exceptionCollector = LookUp.getNotNull(ClientExceptionCollector.class);

                // The exception collector is installed as an extension only when it implements
                // StatusBarPluginExtension; its history and the counter are installed in either
                // case.
                if (exceptionCollector instanceof StatusBarPluginExtension) {
                  ioMonitorPlugin.installExtension((StatusBarPluginExtension) exceptionCollector);
                }

                ioMonitorPlugin.installExtension(exceptionCollector.getHistory());
                ioMonitorPlugin.installExtension(new ExceptionCollectorCounter(exceptionCollector));
                ioMonitorPlugin.installExtension(new FocusMonitorExtension());

                _generalStatusBar.installPlugin(ioMonitorPlugin);
                _navigationStatusPanel.add(_generalStatusBar, BorderLayout.CENTER);
              }
            });
          }
        }
      }
    });

    // Ignores empty selections and context-menu selections. Otherwise it finds the card for the
    // selected store; a forced selection opens it and a normal one only selects it. When the
    // focused element's control offers a navigator aspect, the store card is not switched at all.
    SelectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<SelectionModel>() {
      @Override
      public void onModelChange(ActionProcess process, SelectionModel model) {
        if (model != null) {
          Selection<?> currentSelection = model.getCurrentSelection();
          if (currentSelection == null || GuiStoreElementSelection.CONTEXT_MENU.equals(currentSelection.getStore().getScope())) {
            return;
          }
          SelectionStore<?> storeSelectionStore = model.getSelectedStore(GuiStoreElementSelection.STORES);
          if (storeSelectionStore != null) {
            Store.Type storeType = GuiStoreElementSelection.getStoreType(storeSelectionStore);
            if (storeType != null) {
              NavigationCardContext context = _storeCards.get(storeType);
              if (context != null) {
                if (currentSelection instanceof GuiStoreElementSelection) {
                  final GuiStoreElementSelection.MultiGuiStoreElementSelection element = ((GuiStoreElementSelection) currentSelection).getElement();
                  final GuiStoreElement guiElement = element != null ? element.getFocusGuiElement() : null;
                  final IDProvider idProvider = guiElement != null ? guiElement.getStoreElement() : null;
                  if (idProvider != null) {
                    final EditorialViewControlAgent agent = getBroker().requireSpecialist(EditorialViewControlAgent.TYPE);
                    final EditorialViewControlAgent.UIControl uiControl = agent.requireControl(idProvider);
                    final NavigationContextAware navigationContextAware = uiControl.getAspect(NavigationContextAware.TYPE);
                    if (navigationContextAware != null) { // There is a control tab for the current project tree selection => no automatic opening of the appropriate navigation tab
                      return;
                    }
                  }
                }
                if (GuiStoreElementSelection.isForced(currentSelection)) {
                  context.open();
                } else {
                  _storeGroupContext.select(context);
                }
              }
            }
          }
        }
      }
    });

    // For a selected control tab, an IDProvider model is added to the history. A showing navigator
    // is then displayed in the control card; otherwise an open control card falls back to the
    // control's store card. With no tab selected, an open control card falls back to the store
    // card of the type it last showed.
    EditorialTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<EditorialTabsHandler.EditorialTabsModel>() {
      @Override
      public void onModelChange(ActionProcess process, EditorialTabsHandler.EditorialTabsModel model) {
        if (model != null) {
          final TabContext context = model.getSelectedTab();
          if (context != null) {
            final TabConfiguration config = context.getConfig();
            if (config instanceof ControlTabConfiguration) {
              final EditorialViewControlAgent.UIControl control = ((ControlTabConfiguration) config).getControl();
              Object controlModel = control.getModel();
              if (controlModel instanceof IDProvider) {
                getBroker().requireSpecialist(HistoryAgent.TYPE).add((IDProvider) controlModel);
              }
              final NavigationContextAware navigationContextAware = control.getAspect(NavigationContextAware.TYPE);
              if (navigationContextAware != null && navigationContextAware.isShowing()) {
                showControlNavigationContext(controlModel, false);
                return;
              } else if (_controlNavigationContext != null && _controlNavigationContext.isSelected()) {
                closeControlNavigationContext(control);
              }
            }
          } else if (_controlNavigationContext != null && _controlNavigationContext.isSelected()) {
            // _controlNavigationContext is only ever created from a
            // NavigatorProvidingNavigationCardConfiguration in showControlNavigationContext, so
            // this cast holds.
            final NavigatorProvidingNavigationCardConfiguration configuration =
                (NavigatorProvidingNavigationCardConfiguration) _controlNavigationContext.getConfiguration();
            selectStoreCard(configuration.getStoreType());
          }
        }
      }
    });

    return _modelChangeDispatcher.getModelTypes();
  }

  /**
   * Depends on _modelChangeDispatcher, which exists only after getModelTypes has run.
   */
  @Override
  public void onModelChange(ActionProcess process, ModelChangeEvent event) {
    _modelChangeDispatcher.onModelChange(process, event);
  }

  @Override
  public Collection<ActionEventType> getGrantTypes() {
    return Arrays.<ActionEventType>asList(ProjectEvents.CLOSE_PROJECT, ApplicationEvents.EXIT_SAVE, ProjectEvents.LOAD_PROJECT);
  }

  /**
   * Closing a project with locked elements asks for confirmation and rejects on No. EXIT_SAVE is
   * granted only with a change-user-settings event carrying null, and LOAD_PROJECT only with a
   * select event carrying null. Every other case, including a close with nothing locked, is
   * granted.
   */
  @Override
  public Grant<?> getGrant(ActionProcess process, de.galbevo.common.base.control.ActionEvent event) {
    if (event.getType() == ProjectEvents.CLOSE_PROJECT && _project != null) {
      if (hasLockedNodes()) {
        int opt = CMSDialog.showYesNoDialog(this, _client.getResourceBundle().getString(
                "de.galbevo.firstspirit.client_ConfirmMsg"), _client.getResourceBundle().getString(
                "de.galbevo.firstspirit.client_ConfirmCloseWithLockedNodesMsg"));
        if (opt == CMSDialog.NO) {
          return Grant.reject();
        }
      }
    } else if (event.getType() == ApplicationEvents.EXIT_SAVE) {
      return Grant.require(UserSettingsHandler.changeUserSettings(null));
    } else if (event.getType() == ProjectEvents.LOAD_PROJECT) {
      return Grant.require(ProjectEvents.select(null));
    }

    return Grant.grant();
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Arrays.<ActionEventType>asList(
        ProjectEvents.LOAD_PROJECT,
        PluginsMaintainer.PLUGINS_ACCESSIBLE,
        SearchEvents.START_SEARCH,
        ApplicationEvents.OPEN_NAVIGATION_CARD_CONTEXT,
        ApplicationEvents.SHOW_REPORT,
        ApplicationEvents.EXIT_SAVE,
        ApplicationEvents.REFRESH,
        ControlEvents.SHOW_CONTROL_CONTEXT,
        ControlEvents.HIDE_CONTROL_CONTEXT);
  }

  /**
   * Dispatches on the event type. LOAD_PROJECT and EXIT_SAVE return Handle.handle with a follow-up
   * event; all other paths, including a LOAD_PROJECT that failed with MaintenanceModeException,
   * return Handle.done.
   */
  @Override
  public Handle<?> getHandle(ActionProcess process, final de.galbevo.common.base.control.ActionEvent event) {
    if (event.getType() == ProjectEvents.LOAD_PROJECT) {
      try {
        // The event data is the new project, or null when the project is closed.
        final Project newProject = (Project) event.getData();
        projectChanged(newProject);

        // Once projectChanged has finished, the follow-up select event announces the newly loaded
        // project.
        return Handle.handle(HandleResult.IGNORE, ProjectEvents.select(newProject));
      } catch (MaintenanceModeException e) {
        // The server is in maintenance mode: exit the application
        final ActionProcessor builtinProcessor = LookUp.getNotNull(ActionProcessor.class);
        // A server in maintenance mode turns the load into a maintenance exit, passing on the info
        // that comes with the exception.
        builtinProcessor.process(ApplicationEvents.maintenanceExit(e.getInfo()));
      }

    } else if (event.getType() == PluginsMaintainer.PLUGINS_ACCESSIBLE) {
      // The organize cards are built only once plugins are accessible, because the list includes
      // the report plugins obtained from the report plugin agent.
      restoreOrganizeNavigationContext();
    } else if (event.getType() == ApplicationEvents.OPEN_NAVIGATION_CARD_CONTEXT) {
      // The event data is a card configuration class or plugin type; isOrHasChild finds the card
      // that holds it, and a missing match is ignored.
      final Class<?> type = (Class<?>) event.getData();
      if (type != null) {
        NavigationCardContext context = findOrganizeCardContext(type);
        if (context != null) {
          context.open();
        }
      }
    } else if (event.getType() == ApplicationEvents.SHOW_REPORT) {
      if (event instanceof ApplicationEvents.ShowReport) {
        final Class<?> type = ((ApplicationEvents.ShowReport) event).getData();
        final NavigationCardContext context = findOrganizeCardContext(type);
        if (context != null) {
          context.open();

          // let the opened panel initialize before starting the report
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // The report configuration is looked up by plugin type name. It is missing when
              // restoreOrganizeNavigationContext has not registered that plugin, and then no
              // report starts.
              final ReportPluginConfiguration<?> configuration = _reportConfiguration.get(type.getName());
              if (configuration != null) {
                final ParameterMap parameter = ((ApplicationEvents.ShowReport) event).getParameter();
                configuration.start(parameter);
              }
            }
          });
        }
      }
    } else if (event.getType() == SearchEvents.START_SEARCH && _searchCardContext != null) {
      _searchCardContext.open();
    } else if (event.getType() == ApplicationEvents.REFRESH) {
      updateStoreVisibility();
    } else if (event.getType() == ApplicationEvents.EXIT_SAVE) {
      // Dividers are written as index=location pairs separated by commas; three dividers at 290,
      // 800 and 1200 give "0=290,1=800,2=1200". Organize cards are separated by ';' and their
      // members by ','. A report member is followed by [plugin type name], for example
      // "a.Bookmarks,a.Actions;a.Report[p.Plugin]".
      Map<String, String> changedSettings = new HashMap<String, String>();
      StringBuilder dividerBuf = new StringBuilder();
      for (int i = 0; i < _multiSplitPane.getDividerCount(); i++) {
        int location = _multiSplitPane.getDividerLocation(i);
        dividerBuf.append(i).append('=').append(location);
        if (i + 1 < _multiSplitPane.getDividerCount()) {
          dividerBuf.append(',');
        }
      }
      changedSettings.put("jc.divider.locations", dividerBuf.toString());
      StringBuilder navigation = new StringBuilder();
      for (NavigationCardContext context : _organizeGroupContext.getCards()) {
        if (navigation.length() > 0) {
          navigation.append(";");
        }
        NavigationCardConfiguration configuration = context.getConfiguration();
        // Only a combined configuration writes class names; a card with any other configuration
        // contributes nothing but the separator.
        if (configuration instanceof CombinedNavigationCardConfiguration) {
          CombinedNavigationCardConfiguration combined = (CombinedNavigationCardConfiguration) configuration;
          Iterator<NavigationCardConfiguration> iterator = combined.getConfigurations().iterator();
          while (iterator.hasNext()) {
            NavigationCardConfiguration aConfiguration = iterator.next();
            Class<? extends NavigationCardConfiguration> configurationClazz = aConfiguration.getClass();
            navigation.append(configurationClazz.getName());
            if (aConfiguration instanceof ReportPluginConfiguration) {
              navigation.append('[').append(((ReportPluginConfiguration) aConfiguration).getPlugin().getPluginType().getName()).append(']');
            }
            if (iterator.hasNext()) {
              navigation.append(",");
            }
          }
        }
      }
      changedSettings.put("jc.navigation.configuration", navigation.toString());
      // The collected settings go out as a change-user-settings follow-up event.
      return Handle.handle(HandleResult.IGNORE, UserSettingsHandler.changeUserSettings(changedSettings));
    } else if (event.getType() == ControlEvents.SHOW_CONTROL_CONTEXT) {
      // An event of type SHOW_CONTROL_CONTEXT is expected to be a ShowControlContextEvent; its
      // data is the control model and the forced flag decides between opening and selecting the
      // card.
      ControlEvents.ShowControlContextEvent showControlContextEvent = (ControlEvents.ShowControlContextEvent) event;
      Object model = showControlContextEvent.getData();
      showControlNavigationContext(model, showControlContextEvent.isForced());
    } else if (event.getType() == ControlEvents.HIDE_CONTROL_CONTEXT) {
      final ControlEvents.ControlEvent controlEvent = (ControlEvents.ControlEvent) event;
      final Object model = controlEvent.getData();
      hideControlNavigationContext(model);
    }

    return Handle.done();
  }

  /**
   * Nothing happens when the model has no control or its control lacks the navigator aspect.
   * Otherwise the single control card is created once in the Explore group or has its navigator
   * replaced, and is then opened when forced or just selected.
   */
  private void showControlNavigationContext(final Object model, boolean forced) {
    final EditorialViewControlAgent agent = getBroker().requireSpecialist(EditorialViewControlAgent.TYPE);
    final EditorialViewControlAgent.UIControl control = agent.requestControl(model);
    final NavigationContextAware navigationContextAware =
        control != null ? control.getAspect(NavigationContextAware.TYPE) : null;
    if (navigationContextAware != null) {
      if (_controlNavigationContext != null) {
        final NavigatorProvidingNavigationCardConfiguration configuration =
            (NavigatorProvidingNavigationCardConfiguration) _controlNavigationContext.getConfiguration();
        configuration.setNavigationContextAware(navigationContextAware);
      } else {
        final NavigatorProvidingNavigationCardConfiguration cardConfiguration = new NavigatorProvidingNavigationCardConfiguration(navigationContextAware);
        _controlNavigationContext = _storeGroupContext.add(cardConfiguration);
      }
      if (forced) {
        _controlNavigationContext.open();
      } else {
        _storeGroupContext.select(_controlNavigationContext);
      }
    }
  }

  /**
   * The control card is closed only when it is selected and shows the navigator of this model's
   * control. Objects.equal also treats two null navigators as the same.
   */
  private void hideControlNavigationContext(final Object model) {
    final EditorialViewControlAgent agent = getBroker().requireSpecialist(EditorialViewControlAgent.TYPE);
    final EditorialViewControlAgent.UIControl control = agent.requestControl(model);
    if (control != null && _controlNavigationContext != null && _controlNavigationContext.isSelected()) {
      NavigationContextAware navigationContextAware = control.getAspect(NavigationContextAware.TYPE);
      final NavigatorProvidingNavigationCardConfiguration configuration =
          (NavigatorProvidingNavigationCardConfiguration) _controlNavigationContext.getConfiguration();
      if (Objects.equal(navigationContextAware, configuration.getNavigationContextAware())) {
        closeControlNavigationContext(control);
      }
    }
  }

  /**
   * Falls back to the store card of the control's StoreAware type, or to the first Explore card
   * when the control has no such aspect.
   */
  private void closeControlNavigationContext(EditorialViewControlAgent.UIControl control) {
    StoreAware storeAware = control.getAspect(StoreAware.TYPE);
    selectStoreCard(storeAware != null ? storeAware.getStoreType() : null);
  }

  /**
   * With a store type, its card is selected, or a debug line is logged when there is none. Without
   * a type, the first card in the Explore group is selected, and an empty group stays as it is.
   */
  private void selectStoreCard(Store.Type storeType) {
    if (storeType != null) {
      NavigationCardContext storeCardContext = _storeCards.get(storeType);
      if (storeCardContext != null) {
        _storeGroupContext.select(storeCardContext);
      } else {
        Logging.logDebug("Tried selecting '" + storeType + "', but there is no context available.", LOGGER);
      }
    } else {
      List<NavigationCardContext> cards = _storeGroupContext.getCards();
      if (!cards.isEmpty()) {
        cards.get(0).select();
      }
    }
  }

  /**
   * Rebuilds the Organize group from the saved layout, defaulting to
   * "Bookmarks,Actions;Clipboard;Tasks", which gives three cards with the first two combined.
   * Candidates are the four built-in configurations plus one per report plugin. Each entry takes
   * the first candidate with the same class name and plugin name; unknown entries and duplicates
   * find nothing. Candidates left over are added as single cards. This relies on _userSettings
   * having been set.
   */
  private void restoreOrganizeNavigationContext() {
    String navigationConfiguration = _userSettings.get("jc.navigation.configuration");
    if (navigationConfiguration == null || navigationConfiguration.isEmpty()) {
      navigationConfiguration =
          BookmarksNavigationCardConfiguration.class.getName() + "," +
              ActionsNavigationCardConfiguration.class.getName() + ";" +
              ClipboardNavigationCardConfiguration.class.getName() +
              ";" + TasksNavigationCardConfiguration.class.getName();
    }
    List<NavigationCardConfiguration> configurations = new ArrayList<NavigationCardConfiguration>();
    configurations.add(new BookmarksNavigationCardConfiguration(getBroker(), false));
    configurations.add(new ActionsNavigationCardConfiguration(_client, getBroker()));
    configurations.add(new ClipboardNavigationCardConfiguration(_client));
    configurations.add(new TasksNavigationCardConfiguration(_client));
    BaseContext reportContext = BaseContextImpl.createContext(
        getBroker(), BaseContext.Env.ARCHITECT, BaseContext.Env.REPORT);
    ReportPluginAgent reportPluginAgent =
        getBroker().requireSpecialist(ReportPluginAgent.TYPE);
    // Each report plugin also gets an entry in _reportConfiguration under its type name, which
    // SHOW_REPORT uses.
    for (ReportingDataAccessPluginWrapper<?> plugin: reportPluginAgent.getReportPlugins()) {
      ReportPluginConfiguration<?> configuration = ReportPluginConfiguration.from(reportContext, plugin);
      configurations.add(configuration);
      _reportConfiguration.put(plugin.getPluginType().getName(), configuration);
    }
    for (String combinations: navigationConfiguration.split(";")) {
      List<NavigationCardConfiguration> combinationList = new ArrayList<NavigationCardConfiguration>();
      for (String entry: combinations.split(",")) {
        String configurationClazz;
        String pluginName = null;
        // An entry such as "a.Report[p.Plugin]" splits into class "a.Report" and plugin "p.Plugin"
        // by dropping the bracket and the last character. An entry without '[' is taken as a plain
        // class name with a null plugin name.
        int indexOf = entry.indexOf('[');
        if (indexOf != -1) {
          configurationClazz = entry.substring(0, indexOf);
          pluginName = entry.substring(indexOf + 1, entry.length() - 1);
        } else {
          configurationClazz = entry;
        }
        for (NavigationCardConfiguration configuration: configurations) {
          String thisPluginsName = configuration instanceof ReportPluginConfiguration ?
              ((ReportPluginConfiguration) configuration).getPlugin().getPluginType().getName() : null;
          if (configurationClazz.equals(configuration.getClass().getName()) &&
              Objects.equal(pluginName, thisPluginsName)) {
            combinationList.add(configuration);
            // Removing the match keeps it from being claimed twice. The break leaves the loop
            // right away, so the list is not iterated any further after the change.
            configurations.remove(configuration);
            break;
          }
        }
      }
      _organizeGroupContext.add(combinationList);
    }
    for (NavigationCardConfiguration configuration: configurations) {
      _organizeGroupContext.add(configuration);
    }
  }

  /**
   * Searches for a navigation card context with a navigation card configuration having a corresponding plugin type.
   *
   * @param type The plugin type being searched.
   * @return The found navigation card configuration context or <code>null</code>.
   */
  private NavigationCardContext findOrganizeCardContext(Class<?> type) {
    // Cards are searched in group order and the first one that is, or contains, the requested type
    // wins.
    for (NavigationCardContext context: _organizeGroupContext.getCards()) {
      NavigationCardConfiguration configuration = context.getConfiguration();
      if (isOrHasChild(configuration, type)) {
        return context;
      }
    }
    return null;
  }

  /**
   * A combined configuration matches when any of its members matches, checked recursively. A
   * report configuration compares its plugin type, and any other configuration compares its own
   * class. The clipboard class matches the clipboard card whether it stands alone or sits inside a
   * combined card.
   */
  private static boolean isOrHasChild(NavigationCardConfiguration configuration, Class<?> type) {
    if (configuration instanceof CombinedNavigationCardConfiguration) {
      for (NavigationCardConfiguration sub: ((CombinedNavigationCardConfiguration) configuration).getConfigurations()) {
        if (isOrHasChild(sub, type)) {
          return true;
        }
      }
      return false;
    } else if (configuration instanceof ReportPluginConfiguration) {
      return type.equals(((ReportPluginConfiguration) configuration).getPlugin().getPluginType());
    }
    return type.equals(configuration.getClass());
  }

  /**
   * A synchronous step that the executor runs on its own thread. It reads the store and checks the
   * user's permission there, then adds the card on the event dispatch thread. The first visible
   * store card is opened if no card is selected yet. A failure is logged and its error message
   * shown in a dialog.
   */
  class StoreStartupStep extends ClientStartupModel.IndeterminateStartupStep implements Runnable {
    private final Store.Type _store;
    private final String _message;
    private final String _error;

    StoreStartupStep(Store.Type store, String message, String error) {
      _store = store;
      _message = message;
      _error = error;
    }

    @Override
    public void run() {
      try {
        final Store store = getStore(_store);
        // Without a user service the store is null and counts as not visible, so no card is added.
        final boolean visible = store != null && store.getPermission(_client.getUser()).canSee();
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            if (visible) {
              StoreNavigationCardConfiguration configuration = new StoreNavigationCardConfiguration(_client, getActionProcessor(), store);
              NavigationCardContext context = _storeGroupContext.add(configuration);
              _storeCards.put(_store, context);
              // The cards are added in step order, so only the earliest visible store opens by
              // itself when nothing else was selected.
              if (_navigationPanel.getSelectedCard() == null) {
                context.open();
              }
            }
          }
        });
      } catch (Exception e) {
        Logging.logError("refreshStore(" + _store + ") - " + e, e, LOGGER);
        CMSDialog.showErrorDialog(ClientFrame.this, _error);
      }
    }

    private Store getStore(Store.Type storeType) {
      return _userService == null ? null : _userService.getStore(storeType, false);
    }

    @Override
    public String getMessage() {
      return _message;
    }
  }

  /**
   * Gives the root content pane its own type; registerKeyStrokes works on the key bindings of this
   * panel.
   */
  private static class KeyBindingsRootPanel extends JPanel {
    KeyBindingsRootPanel(LayoutManager borderLayout) {
      super(borderLayout);
    }
  }

  /**
   * Shows a translucent popup window with the navigation toolbar and a search field just below the
   * top-left corner of the split pane. The popup hides when the frame moves or when focus goes to
   * a window outside the popup's own window chain.
   */
  private class ExpandNavigationToolbarAction extends AbstractAction {
    private static final long serialVersionUID = 4445167417746025088L;

    @Override
    public void actionPerformed(ActionEvent e) {
      final SelfDisposingWindow window = SelfDisposingWindow.create(ClientFrame.this,
          AWTUtilitiesWrapper.getTranslucencyCapableGC());
      AWTUtilitiesWrapper.setWindowOpaque(window, false);
      JPanel cp = new JPanel(new BorderLayout());
      cp.setBorder(BorderFactory.createCompoundBorder(new DropShadowBorder(UIManager.getColor("Control"), 0, 5, 1.0f, 12, false, false, true, true),
          BorderFactory.createMatteBorder(0, 0, 1, 1, UIManager.getColor("activeCaptionBorder"))));
      final JComponent toolbar = NavigationActionsToolbar.create(getBroker(), false);
      window.setLayout(new BorderLayout(0, 0));
      cp.add(toolbar, BorderLayout.NORTH);
      ClientSearchFieldPanel searchFieldPanel = new ClientSearchFieldPanel(getBroker());
      searchFieldPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0), searchFieldPanel.getBorder()));
      cp.add(searchFieldPanel, BorderLayout.CENTER);
      window.add(cp);
      window.pack();
      Point rootPoint = _multiSplitPane.getLocationOnScreen();
      // Moving the popup one pixel down keeps it clear of the split pane's top border line.
      rootPoint.y++;
      window.setLocation(rootPoint);
      // The listener removes itself on the first move, so each popup adds at most one lasting
      // listener to the frame.
      addComponentListener(new ComponentAdapter() {
        @Override
        public void componentMoved(ComponentEvent e) {
          removeComponentListener(this);
          window.setVisible(false);
        }
      });
      window.addWindowFocusListener(new WindowAdapter() {
        @Override
        public void windowLostFocus(WindowEvent e) {
          // Walking the owner chain of the window that receives focus keeps the popup open while
          // the popup or a window it owns takes focus; a null opposite window hides it.
          for (Window owner = e.getOppositeWindow(); owner != null; owner = owner.getOwner()) {
            if (window.equals(owner)) {
              return;
            }
          }
          window.setVisible(false);
        }
      });
      window.setVisible(true);
    }
  }

  /**
   * Navigates the history back or forward when the frame is dragged horizontally with the right mouse button.
   */
  private class HistoryMouseGestureListener extends MouseAdapter {
    /**
     * An x of -1 means no right-button press was recorded, and mouseReleased then ignores the
     * release. The initial y has no effect because only x is checked.
     */
    private final Point _lastMousePosition = new Point(-1, 1);

    @Override
    public void mousePressed(MouseEvent e) {
      if ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
        _lastMousePosition.x = e.getX();
        _lastMousePosition.y = e.getY();
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      final HistoryAgent historyAgent = ClientFrame.this.getBroker().requestSpecialist(HistoryAgent.TYPE);
      if (historyAgent != null && (e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
        if (_lastMousePosition.x == -1) {
          return;
        }
        final Point currP = e.getPoint();
        // A gesture counts when it moves more than 14 pixels horizontally and more horizontally
        // than vertically. A press at (100,50) and release at (130,55) moves 30 against 5 and goes
        // forward; a release at (90,50) moves only 10 and does nothing.
        final double horizontalMove = Math.max(currP.getX(), _lastMousePosition.getX()) -
            Math.min(currP.getX(), _lastMousePosition.getX());
        final double verticalMove = Math.max(currP.getY(), _lastMousePosition.getY()) -
            Math.min(currP.getY(), _lastMousePosition.getY());
        if (horizontalMove > 14 && horizontalMove > verticalMove) {
          if (currP.getX() > _lastMousePosition.getX()) {
            historyAgent.forward(ClientUtil.newTab(e), ClientUtil.invertOpenInBackground(e));
          } else {
            historyAgent.back(ClientUtil.newTab(e), ClientUtil.invertOpenInBackground(e));
          }
        }
      }
      // Reset after every release, so a later release without a new right-button press does not
      // reuse the old start point.
      _lastMousePosition.x = -1;
    }
  }

  /**
   * Configuration of the control card in the Explore group. It is hidden, reports the store type
   * of the current navigator and gives an empty header. Its content panel is built lazily around
   * the navigator component, and setNavigationContextAware swaps that component in place.
   */
  private static class NavigatorProvidingNavigationCardConfiguration
      implements NavigationCardConfiguration, StoreTyped, Hidden, HeaderComponentProviding {
    private NavigationContextAware _navigationContextAware;
    private JPanel _component;
    private JPanel _headerComponent;
    private NavigationCardContext _context;

    NavigatorProvidingNavigationCardConfiguration(NavigationContextAware navigationContextAware) {
      _navigationContextAware = navigationContextAware;
    }

    void setNavigationContextAware(NavigationContextAware navigationContextAware) {
      _navigationContextAware = navigationContextAware;
      final JComponent component = _navigationContextAware.getComponent();
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          // The swap happens on the event dispatch thread, only when the panel already exists and
          // the new component is not already inside it. A panel that does not exist yet picks up
          // the new navigator when getComponent builds it.
          if (_component != null && component.getParent() != _component) {
            _component.removeAll();
            _component.add(component, BorderLayout.CENTER);
            _component.revalidate();
            _component.repaint();
          }
        }
      });
      // The card context, set by the navigation panel through setContext, is told to update after
      // the navigator changes.
      if (_context != null) {
        _context.update();
      }
    }

    NavigationContextAware getNavigationContextAware() {
      return _navigationContextAware;
    }

    @Override
    public Store.Type getStoreType() {
      return _navigationContextAware.getStoreType();
    }

    @Override
    public Icon getIcon(boolean selected) {
      return IconLibrary.transparent19x19;
    }

    @Override
    public Color getBorderColor() {
      return null;
    }

    @Override
    public String getText() {
      // The card shows no label and only a transparent icon, since it is hidden and appears only
      // as a host for a control's navigator.
      return "";
    }

    @Override
    public JComponent getHeaderComponent() {
      if (_headerComponent == null) {
        _headerComponent = new JPanel(new BorderLayout(0, 0));
      }
      return _headerComponent;
    }

    @Override
    public JComponent getComponent() {
      if (_component == null) {
        _component = new JPanel(new BorderLayout(0, 0));
        _component.add(_navigationContextAware.getComponent(), BorderLayout.CENTER);
      }
      return _component;
    }

    @Override
    public void setContext(NavigationCardContext context) {
      _context = context;
    }

    /**
     * Returns this configuration for the Hidden, StoreTyped and HeaderComponentProviding aspects,
     * and null for every other aspect.
     */
    @Override
    public <T> T getAspect(AspectType<T> aspect) {
      if (Hidden.TYPE.equals(aspect) || StoreTyped.TYPE.equals(aspect) || HeaderComponentProviding.TYPE.equals(aspect)) {
        return aspect.cast(this);
      }
      return null;
    }
  }

  /**
   * Adds the Share group. When the packagepool feature is licensed it adds a packages card, only
   * if the package manager service exists, and a transport card in any case, each with its handler
   * registered. Without the license the group stays empty.
   */
  private class MultiSiteManagementStartupStep extends ClientStartupModel.IndeterminateStartupStep implements Runnable {
    @Override
    public String getMessage() {
      return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(
              "fs-resource.fs.client.multisite.ClientStartup");
    }

    @Override
    public void run() {
      final NavigationGroupContext packagePoolGroupContext = _navigationPanel.addGroup(DefaultNavigationGroupConfiguration.create(IconLibrary.navigationGroupShareActive, IconLibrary.navigationGroupShare,
              getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(
                      "fs-resource.fs.client.multisite.SuiteLabel")));

      boolean packagePoolLicensed = ((LicenseService) ((ServicesBroker) getBroker().requireSpecialist(ServicesBroker.TYPE)).getService(LicenseService.class)).isFeatureLicensed("packagepool");

      if (packagePoolLicensed) {
        try {

          // throws ServiceNotFoundException if the package manager is not available
          getBroker().requireSpecialist(ServicesBroker.TYPE).getService(PackageManager.class);

          NavigationCardContext packagePoolContext = packagePoolGroupContext.add(new PackagesNavigationCardConfiguration(_client));

          getActionProcessor().register(new PackagePoolHandler(packagePoolContext, _client));

        } catch (ServiceNotFoundException e) {
          // package pool not available -> no package card
        }

        NavigationCardContext featureContext = packagePoolGroupContext.add(new TransportNavigationCardConfiguration(_client, getActionProcessor()));
        FeatureTransportHandler featureTransportHandler = new FeatureTransportHandler(featureContext, _client);
        getActionProcessor().register(featureTransportHandler);
      }
    }
  }

  /**
   * A startup step that reports its completion through a callback.
   */
  interface AsyncStartupStep extends ClientStartupModel.StartupStep {
    /**
     * StartupExecutor waits after this call until the callback reports done or failure.
     */
    void run(DoneCallback callback);
  }

  /**
   * Base for asynchronous steps with a fixed message given at construction.
   */
  abstract static class ActionEventStartupStep extends ClientStartupModel.IndeterminateStartupStep implements AsyncStartupStep {
    private final String _message;

    ActionEventStartupStep(String message) {
      _message = message;
    }

    @Override
    public String getMessage() {
      return _message;
    }

    @Override
    public abstract void run(DoneCallback callback);
  }

  /**
   * Builds the project root on the event dispatch thread and waits for it. It then collects
   * elements to open: first one element named by system properties, then the saved tabs. Each
   * element is opened once, and the step finishes when all show commands have reported back or
   * when nothing needs opening.
   */
  class RestoreTabsStartupStep extends ClientStartupModel.IndeterminateStartupStep implements AsyncStartupStep {
    @Override
    public void run(final DoneCallback callback) {
      EventDispatchThreadHelper.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          initTree();
        }
      });
      DoneCallbackQueue callbackQueue = new DoneCallbackQueue(callback);
      Map<IDProvider, ClientUtil.ShowCommand> restoreElements = new LinkedHashMap<IDProvider, ClientUtil.ShowCommand>();
      Long restoreEntityId = null;
      {
        // The id comes from gotoId and is overridden by page when that parses. page is then set to
        // an empty string, which fails to parse on the next load, so a page id applies once. With
        // gotoId=12 and page=34 the id is 34; on a later load it falls back to 12.
        long id = -1L;

        if (System.getProperty("gotoId") != null) {
          try {
            id = Long.parseLong(System.getProperty("gotoId"));
          } catch (NumberFormatException ignore) {
          }
        }

        if (System.getProperty("page") != null) {
          try {
            id = Long.parseLong(System.getProperty("page"));
          } catch (NumberFormatException ignore) {
          }
          System.setProperty("page", "");
        }

        if (System.getProperty("entity") != null) {
          // Like the ids above, a non-numeric entity property is ignored.
          try {
            restoreEntityId = new Long(System.getProperty("entity"));
          } catch (NumberFormatException ignore) {
          }
        }

        if (_project != null) {
          // The element is searched in each store type in turn and the first match is used. For a
          // Content2 with an entity id, the dataset of that entity is opened, or the content
          // itself when the entity is not found.
          if (id > 0) {
            for (Store.Type storeType : Store.Type.values()) {
              IDProvider element = _project.getUserService().getStore(storeType, false).getStoreElement(id);
              if (element != null) {
                if (restoreEntityId != null && element instanceof Content2) {
                  Content2 content = (Content2) element;
                  Entity entity = content.getEntity(restoreEntityId);
                  if (entity != null) {
                    Dataset dataset = content.getDataset(entity);
                    restoreElements.put(dataset, createShowCommand(dataset, true, callbackQueue));
                  } else {
                    restoreElements.put(content, createShowCommand(content, true, callbackQueue));
                  }
                } else {
                  restoreElements.put(element, createShowCommand(element, true, callbackQueue));
                }
                Logging.logInfo("found element " + AccessImplUtil.getElementLogString(element) + " based on FS-Url to show after client start", LOGGER);
                break;
              }
            }
          }
          if (_restoreSavedTabs) {
            String savedTabConfig = _userSettings.getSavedTabConfig(_project);
            if (savedTabConfig != null && !savedTabConfig.isEmpty()) {
              // Saved tabs may open in the foreground only when no element from the properties is
              // queued. Then the tab that was selected comes to the front, and elements already
              // queued are skipped.
              boolean allowOpenInForeground = restoreElements.isEmpty();
              TabPersistenceModel tabModel = TabPersistenceModel.deserialize(savedTabConfig);
              for (TabConfigPersistence tabConfigPersistence : tabModel.getTabs()) {
                if (tabConfigPersistence instanceof ElementTabConfigPersistence) {
                  ElementTabConfigPersistence persistence = (ElementTabConfigPersistence) tabConfigPersistence;
                  IDProvider element = persistence.getElement(_project);
                  if (element != null) {
                    if (!restoreElements.containsKey(element)) {
                      boolean openInForeground = allowOpenInForeground && persistence.isSelected();
                      ClientUtil.ShowCommand command = createShowCommand(element, openInForeground, callbackQueue);
                      command.tabContextProperties(persistence.getProperties());
                      restoreElements.put(element, command);
                    }
                  } else {
                    Logging.logInfo("Could not restore saved tab, element '" + persistence + "' not found!", ClientFrame.class);
                  }
                }
              }
            }
          }
        }
      }

      if (!restoreElements.isEmpty()) {
        // The expected count is set before any command runs, so a command that completes at once
        // is still counted.
        callbackQueue.setExpected(restoreElements.size());
        for (ClientUtil.ShowCommand command : restoreElements.values()) {
          command.execute();
        }
      } else {
        callback.onDone();
      }
    }

    /**
     * Each element is opened in a new tab without waiting for loading, with this step as source,
     * reporting to the shared queue, and placed in the foreground or background as requested.
     */
    private ClientUtil.ShowCommand createShowCommand(IDProvider element, boolean openInForeground, DoneCallbackQueue callbackQueue) {
      ClientUtil.ShowCommand showCommand = ClientUtil.show(element).callBack(callbackQueue).forceNewTab(true).waitForLoad(false);
      showCommand.source(this);
      if (openInForeground) {
        showCommand.openInForeground(true);
      } else {
        showCommand.openInBackground(true);
      }
      return showCommand;
    }

    @Override
    public String getMessage() {
      return getResourceBundle().getString("fs-resource.fs.client.ClientFrame_OnLoadTabs");
    }

    /**
     * Forwards a single result to the parent callback. onDone counts up to the expected number and
     * reports done on the last one. The first failure marks all as processed and reports failure,
     * after which further calls are ignored. With 3 expected, three dones report done on the
     * third; one done and then a failure reports failure.
     */
    private class DoneCallbackQueue implements DoneCallback {
      private Timer _timeout;
      private int _expected;
      private int _processed;
      private final DoneCallback _parent;

      DoneCallbackQueue(DoneCallback parent) {
        _parent = parent;
      }

      @Override
      public void onDone() {
        if (_processed < _expected) {
          _processed++;
          if (_processed == _expected) {
            _parent.onDone();
          }
        }
      }

      @Override
      public void onFailure(Throwable cause) {
        if (_processed < _expected) {
          _processed = _expected;
          _parent.onFailure(cause);
        }
      }

      public void setExpected(int expected) {
        _expected = expected;
      }

      /**
       * Schedules a failure report after the given milliseconds on a new Timer, cancelling an
       * earlier one. The task reports to the parent directly, without checking the processed
       * count.
       */
      public void setTimeout(int timeout) {
        if (_timeout != null) {
          _timeout.cancel();
        }
        _timeout = new Timer();
        _timeout.schedule(new TimerTask() {
          @Override
          public void run() {
            _parent.onFailure(new IllegalStateException("Timeout exceeded"));
          }
        }, timeout);
      }
    }
  }

  /**
   * When the site store's start node is a page reference, this step sends a focus request for its
   * preview in the master language on the first template set. It passes the callback to the
   * processor, so the step ends when processing does. Otherwise it finishes at once.
   */
  class PreviewStartpageStartupStep extends ActionEventStartupStep {
    PreviewStartpageStartupStep() {
      super(getResourceBundle().getString("fs-resource.fs.client.ClientFrame_OnLoadPreviewStartNode"));
    }

    @Override
    public void run(final DoneCallback callback) {
      if (_project == null) {
        callback.onDone();
        return;
      }
      SiteStoreFolder sitestoreRoot = (SiteStoreFolder) _project.getUserService().getStore(Store.Type.SITESTORE, false);
      StartNode startNode = sitestoreRoot.findStartNode();
      if (startNode instanceof PageRef) {
        EnumSet<FocusEvents.Qualifier> qualifiers = EnumSet.of(FocusEvents.Qualifier.TREAT_INTERNAL,
                FocusEvents.Qualifier.PREVIEW_ONLY, FocusEvents.Qualifier.MUST_FOLLOW);
        EnumSet<FocusEvents.PreviewMode> modes = EnumSet.of(FocusEvents.PreviewMode.SINGLE_SIGN_ON,
                FocusEvents.PreviewMode.FULL_QUALIFIED);
        EditorIdentifier.Builder idBuilder = EditorIdentifier.on(startNode.getId(), startNode.getStore().getType());
        EditorIdentifier.Attachments.LANGUAGE.attach(idBuilder, _project.getMasterLanguage());
        EditorIdentifier.Attachments.CHANNEL.attach(idBuilder, _project.getTemplateSets().get(0).getId());
        EditorIdentifier.Attachments.RELEASE.attach(idBuilder, false);
        getActionProcessor().process(
                FocusEvents.requestOn(idBuilder.build(), FocusEvents.Source.EXTERNAL).focus(true).tab(_project.getTemplateSets().get(0).getUid())
                        .qualifiers(qualifiers).modes(modes).bindings(CommandBindings.browser().create()).toEvent(),
                callback);
      } else {
        callback.onDone();
      }
    }
  }

  class PreviewEngineStartupStep implements AsyncStartupStep, ProgressListener {
    private int _progress;

    @Override
    public void run(final DoneCallback callback) {
      // Requiring the browser factory agent makes sure it exists before the engine is started.
      GuiHostDelegatingSpecialistsBroker.from(_client).requireSpecialist(BrowserFactoryAgent.TYPE);
      // The temporary listener is registered before the init event is sent, so the
      // startup-finished state of the view model cannot be missed. It reports done and unregisters
      // itself the first time that state is seen.
      getActionProcessor().register(new ModelChangeListener() {
        @Override
        public Collection<ModelType> getModelTypes() {
          return Collections.singleton(ClientViewHandler.MODELTYPE);
        }

        @Override
        public void onModelChange(ActionProcess process, ModelChangeEvent event) {
          ClientViewHandler.ClientViewModel model = (ClientViewHandler.ClientViewModel) event.getModel();
          if (model != null && model.isStartUpFinished()) {
            callback.onDone();
            getActionProcessor().unregister(this);
          }
        }
      });
      getActionProcessor().process(ApplicationEvents.initBrowserEngine(this));
    }

    @Override
    public String getMessage() {
      return getResourceBundle().getString("fs-resource.fs.client.ClientFrame_OnLoadPreviewEngine");
    }

    @Override
    public void progressChanged(int progress) {
      _progress = progress;
    }

    @Override
    public int getProgress() {
      return _progress;
    }

    @Override
    public boolean isIndeterminate() {
      // The step shows as indeterminate until the engine reports progress above 0.
      return _progress <= 0;
    }
  }

  /**
   * The background thread behind the startup dialog. It runs each step in order: Runnable steps
   * directly, and asynchronous steps with a callback, polling a flag every 100 ms until it is set.
   * Afterwards it finishes the project change.
   */
  static class StartupExecutor extends Thread {
    private ClientStartupDialog _dialog;
    private ClientStartupModel _model;
    private ActionProcessor _actionProcessor;

    StartupExecutor(ClientStartupDialog dialog, ClientStartupModel model, ActionProcessor actionProcessor) {
      super("ClientStartup");
      _dialog = dialog;
      _model = model;
      _actionProcessor = actionProcessor;
    }

    @Override
    public void run() {
      if (_model != null) {
        for (ClientStartupModel.StartupStep step : _model.getSteps()) {
          _model.setCurrent(step);
          // Runnable is checked first, so a step implementing both interfaces runs synchronously;
          // a step implementing neither is only marked current.
          if (step instanceof Runnable) {
            ((Runnable) step).run();
          } else if (step instanceof AsyncStartupStep) {
            AtomicBoolean finished = new AtomicBoolean(false);
            ((AsyncStartupStep) step).run(new MyDoneCallback(finished));
            // An interrupt is logged and the wait goes on; only the callback ends it.
            while (!finished.get()) {
              try {
                Thread.sleep(100L);
              } catch (InterruptedException ignore) {
                Logging.logDebug(ignore.getMessage(), LOGGER);
              }
            }
          }
        }
      }
      finish();
    }

    /**
     * Completes the project change when a dialog and processor are present, then clears all fields
     * so a second call does nothing.
     */
    public void finish() {
      if (_dialog != null && _actionProcessor != null) {
        finishProjectChange(_dialog, _actionProcessor);
      }
      _actionProcessor = null;
      _dialog = null;
      _model = null;
    }

    /**
     * Hides and disposes the dialog first, then sends startup-finished, the GUI properties with
     * load duration and connection speed taken from the dialog, and the message-of-the-day event,
     * in that order.
     */
    private void finishProjectChange(ClientStartupDialog _startupDialog, ActionProcessor _actionProcessor) {
      _startupDialog.setVisible(false);
      _startupDialog.dispose();

      final Map<String, Object> props = new HashMap<String, Object>();
      props.put("projectLoadDuration", _startupDialog.getDuration());
      props.put("connectionSpeed", _startupDialog.getConnectionSpeed());
      _actionProcessor.process(ApplicationEvents.startUpFinished());
      _actionProcessor.process(GuiPropertiesHandler.changeGuiProperties(props));
      _actionProcessor.process(ApplicationEvents.showMessageOfTheDay());
    }

    /**
     * Sets the shared flag on both done and failure, logging the failure, so the executor moves on
     * to the next step either way.
     */
    private static class MyDoneCallback implements DoneCallback {
      private final AtomicBoolean _finished;

      MyDoneCallback(AtomicBoolean finished) {
        _finished = finished;
      }

      @Override
      public void onDone() {
        _finished.set(true);
      }

      @Override
      public void onFailure(Throwable cause) {
        Logging.logError(cause.getMessage(), cause, LOGGER);
        _finished.set(true);
      }
    }
  }
}
