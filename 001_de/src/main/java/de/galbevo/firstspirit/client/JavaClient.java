/*
 * Boots and runs the desktop editing client, then serves as its host for the rest of the session.
 * The static block and the constructor set up the look and feel, icons, security manager, event
 * queue, deadlock detection and popups, and delete a JNLP file handed over by a previous client;
 * then startup runs. startup registers the action processor, log handlers and action definitions,
 * builds the frame, registers the handler components in a fixed order and logs in on a background
 * thread. Through a model-change dispatcher, events refresh the cached connection, project, GUI
 * properties, active tab and user settings. As grantor and handler it runs the exit,
 * maintenance-exit, save, exit-and-reopen and project-boot flows, and exit-and-reopen either
 * launches a new client from a downloaded JNLP or calls tearDown and startup again in the same
 * JVM.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.LookUp;
import de.galbevo.common.VersionInfo;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessingComponent;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.Nothing;
import de.galbevo.common.bootstrap.BootstrapEnvironment;
import de.galbevo.common.gui.CheckThreadViolationRepaintManager;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.LookAndFeelUtil;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.gui.RunsInEDTProxyFactory;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.Util;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.HistoryAgentImpl;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MimeTypeAgent;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.agency.ReportingAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIBookmarkAgentImpl;
import de.galbevo.firstspirit.client.access.editor.swing.dom.DomLogger;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.action.ActionManagerImpl;
import de.galbevo.firstspirit.client.action.ShortcutAction;
import de.galbevo.firstspirit.client.chat.DefaultCMSChatManager;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.LocaleSpecificContentProviders;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.control.MaintenanceHandler;
import de.galbevo.firstspirit.client.control.ProjectEvents;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.control.SelectionHistoryService;
import de.galbevo.firstspirit.client.control.StoreEventHandler;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.datatransfer.navigate.DropTargetNavigator;
import de.galbevo.firstspirit.client.dialog.ReferenceInputDialog;
import de.galbevo.firstspirit.client.gui.CMSUpdate;
import de.galbevo.firstspirit.client.gui.applications.ApplicationService;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplication;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollectorImpl;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementCache;
import de.galbevo.firstspirit.client.gui.util.specialsign.SpecialSignSelector;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.client.io.IoStatistic;
import de.galbevo.firstspirit.client.io.IoStatisticConnectionHandler;
import de.galbevo.firstspirit.client.io.IoStatisticUtil;
import de.galbevo.firstspirit.client.io.TempDirUtil;
import de.galbevo.firstspirit.client.jnlp.JarSignersHardLinker;
import de.galbevo.firstspirit.client.keymap.ActionManagerKeymapManager;
import de.galbevo.firstspirit.client.keymap.KeymapManager;
import de.galbevo.firstspirit.client.plugin.PluginsMaintainer;
import de.galbevo.firstspirit.client.recorder.TraceRecorder;
import de.galbevo.firstspirit.client.wizard.mediaimport.MediaImportWizard;
import de.galbevo.firstspirit.common.ConnectError;
import de.galbevo.firstspirit.common.DeadLockDetector;
import de.galbevo.firstspirit.common.FeatureSwitchUpdater;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ChooseProjectDialog;
import de.galbevo.firstspirit.common.gui.TextComponentFeatures;
import de.galbevo.firstspirit.common.gui.TextComponentFeaturesImpl;
import de.galbevo.firstspirit.common.login.Login;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.io.ServerFeatureSwitches;
import de.galbevo.firstspirit.logging.ClientLogHandler;
import de.galbevo.firstspirit.logging.ClientLogging;
import de.galbevo.firstspirit.logging.RemoteLogHandler;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.ServerInfoCookie;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.plaf.LookAndFeel;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.application.DefaultApplicationPlugins;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.ui.Jide;
import de.galbevo.firstspirit.ui.actions.model.ActionsModel;
import de.galbevo.firstspirit.ui.actions.model.ActionsParser;

import jalnevia.Log;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Main Class of Standalone Java Client.
 */
@findbugs.SuppressWarnings("DM_EXIT")
public class JavaClient extends AbstractGuiHost implements ModelChangeListener, ActionHandler, ActionGrantor {
	/**
	 * Labels for usage tracking; UUID.nameUUIDFromBytes over each label gives a fixed ID per
	 * label, so editing the text also changes the ID that is reported.
	 */
	private static final String TRACK_OPEN_APPLICATION = "SA Open application";
	private static final String TRACK_RESTART_APPLICATION = "SA Restart application";
	private static final String TRACK_CLOSE_APPLICATION = "SA Close application";
	/**
	 * {@link Logging} for this class.
	 */
  private static final Class<?> LOGGER = JavaClient.class;

	/**
	 * Downloaded JNLP files are named prefix + current millis + suffix, and
	 * buildAndLocateJnlpForNewClient deletes every file in the jnlp storage directory whose name
	 * matches both parts.
	 */
	private static final String JNLP_FILE_PREFIX = "FIRSTspirit_";
	private static final String JNLP_FILE_SUFFIX = ".jnlp";
	private static final String TEMP_DIR_PREFIX = "FirstSpirit_";
	/**
	 * 1000 * 60 * 60 * 36 = 129,600,000 ms, which is computed in int arithmetic and still fits
	 * below Integer.MAX_VALUE before widening to long.
	 */
	private static final long TEMP_DIR_CLEANUP_AGE = 1000 * 60 * 60 * 36; // <- 36 hours
	/**
	 * Joins the name=value pairs of the Cookie request header, e.g. "a=1; b=2".
	 */
	private static final String SET_COOKIE_SEPARATOR = "; ";
	private static final String COOKIE = "Cookie";

	static {
		// Runs once when the class loads, before any constructor. In GUI tests a LIGHTGRAY look
		// and feel that is already active is kept; in every other case the one named by the
		// "lookAndFeel" system property is applied.
		if(GuiUtil.isGuiTest()) {
			if (LookAndFeel.getCurrentLookAndFeel() != LookAndFeel.LIGHTGRAY) {
				LookAndFeelUtil.setLookAndFeel(LookAndFeel.forName(System.getProperty("lookAndFeel")).getClassName());
			}
		} else {
			LookAndFeelUtil.setLookAndFeel(LookAndFeel.forName(System.getProperty("lookAndFeel")).getClassName());
		}
		// Loads the resource bundle at class-load time and selects the icon set for this client
		// type before the frame is built.
		CMSResourceBundle.getResourceBundle();
		IconLibrary.setClient(IconLibrary.Client.SITE_ARCHITECT);
	}

	/**
	 * 30 days = 2,592,000,000 ms; startup removes client storage directories older than now minus
	 * this age.
	 */
	private static final long CLIENT_STORAGE_DIR_TIMEOUT = TimeUnit.DAYS.toMillis(30);

	/**
	 * Ends the client through shutdown(code); main passes System::exit, so a shutdown ends the
	 * JVM.
	 */
	private final BootstrapEnvironment _clientEnvironment;
	/**
	 * Written by the login thread in connect and by the ConnectionHandler receiver;
	 * EXIT_MAINTENANCE_QUIT sets it back to null after disconnecting.
	 */
	private Connection _connection;
	private ClientFrame _fsClientFrame;
	private ActionProcessor _actionProcessor;
	/**
	 * The current project;
   */
  private Project _project;
  /**
	 * The cache for 'GuiStoreElement' of this client.
	 */
	private final AtomicReference<GuiStoreElementCache> _guiStoreElementCache = new AtomicReference<GuiStoreElementCache>();
	/**
	 * generic attributes map
	 */
	private final Map<String, Object> _attributes;
	/**
	 * Every component passed to registerAtActionProcessor, kept so that EXIT_CLEANUP can
	 * unregister them again; tearDown empties it. Created on first use.
	 */
	private List<ActionProcessingComponent> _registeredHandler;
	/**
	 * Set once a project model arrives; while false, cancelling the project choice quits the
	 * client. tearDown resets it.
	 */
	private boolean _projectInitialChoosed;

	/**
	 * GUI property model supplied by GuiPropertiesHandler; the GUI language is kept under the key
	 * "GuiLanguage".
	 */
	private Map<String, Object> _guiProperties;
	private GuiStoreElement _activeTabGuiElement;
	private boolean _useGuiLanguage;
	private boolean _inlinePreviewActive;
	private boolean _saveFrameBounds;
	private boolean _frameBoundsReused;
	/**
	 * Stays null until the first user settings arrive, so the first settings always count as a
	 * change of this flag.
	 */
	private Boolean _showUidAsTreeLabel;
	/**
	 * Created in getModelTypes; onModelChange forwards every event to it.
	 */
	private ModelChangeDispatcher _modelChangeDispatcher;
	/**
	 * Handler built in startup and attached to each connection once it is connected.
	 */
	private de.galbevo.firstspirit.access.ExceptionHandler _reconnectHandler;
	private UserSettingsHandler _userSettingsHandler;
	private RemoteLogHandler _remoteLogHandler;
	private ClientLogHandler _clientLogHandler;

	/**
	 * System property used to indicate the file name of a JNLP file that should be deleted by the JavaClient after startup.
	 */
	private static final String FS_JNLP_FILENAME = "fs.jnlpFilename";

	/**
	 * Browser tab used for inline help; it is reused while open and recreated after it has been
	 * closed.
	 */
	private ApplicationTab<BrowserApplication> _helpTabApplication;
	private UserSettingsModel _userSettings;
	/**
	 * Captured before resetWebstartServiceManager clears the service manager stub; null when no
	 * JNLP service is present, which makes exit-and-reopen restart inside this JVM.
	 */
	private BasicService _basicService;

	/**
	 * The order here matters: the security manager and the service-manager reset come before the
	 * event queue, detection and popup setup, and startup runs last.
	 */
	JavaClient(final BootstrapEnvironment clientEnvironment) {
		super(BaseContext.Env.ARCHITECT);
		_clientEnvironment = clientEnvironment;
		// A DelegatingSecurityManager is installed only when the current one is not already of
		// that type.
		if (!(System.getSecurityManager() instanceof DelegatingSecurityManager)) {
			System.setSecurityManager(new DelegatingSecurityManager(null));
		}

		// Must run before anything else looks up JNLP services, because it first keeps
		// BasicService and then clears the stub.
		resetWebstartServiceManager();
		AWTDispatchingEventQueue.install();
		installDeadLockDetection();
		_attributes = new HashMap<String, Object>();
		SpecialSignSelector.registerInterceptor();
		Jide.setUp();
		// The custom PopupFactory is installed only on macOS with a Java older than 7.
		if (OsUtil.isMacOSX() && !OsUtil.isJava7orNewer()) {
			final PopupFactory popupfactory = new de.galbevo.common.gui.PopupFactory();
			PopupFactory.setSharedInstance(popupfactory);
		}
		// Use heavyweight popups for drop-down boxes and tooltips
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

		// A previous client passes this name through the "parameters" query of the JNLP URL built
		// in buildAndLocateJnlpForNewClient. The property is cleared so later readers of the
		// system properties no longer see it.
		final String jnlpFilename = System.getProperty(FS_JNLP_FILENAME);
		if (jnlpFilename != null) {
			// Clear the property from the JVM properties
			System.clearProperty(FS_JNLP_FILENAME);

			// A direct delete is tried first, with deleteOnExit as the fallback; a
			// SecurityException is logged at debug level and startup goes on.
			try {
				File jnlpFile = new File(jnlpFilename);

				// Attempt to delete file directly
				if (jnlpFile.delete()) {
					Logging.logDebug("Deleted temporary JNLP file: " + jnlpFilename, LOGGER);
				}
				else {
					// If file could not be deleted directly, schedule it for deletion on exit.
					jnlpFile.deleteOnExit();
					Logging.logDebug("Request clean-up of temporary JNLP file: " + jnlpFilename, LOGGER);
				}
			}
			catch (SecurityException sex) {
				Logging.logDebug("Clean-up request failed: " + sex.getMessage(), LOGGER);
			}
		}

		// With feature switch TS_203314 enabled, startup and the repaint-manager install are
		// queued on the event dispatch thread; otherwise they run at once on the constructing
		// thread. The repaint manager is installed only when checkEDTViolation reports that EDT
		// checking is wanted.
		if (TsFeatures.TS_203314.isEnabled()) {
			EventDispatchThreadHelper.invokeLater(() -> {
				startup();
				if (EventDispatchThreadHelper.checkEDTViolation()) {
					CheckThreadViolationRepaintManager.install();
				}
			});
		} else {
			startup();
			if (EventDispatchThreadHelper.checkEDTViolation()) {
				CheckThreadViolationRepaintManager.install();
			}
		}
	}

	/**
	 * Keeps the BasicService, then uses reflection to set to null every static field of
	 * javax.jnlp.ServiceManager whose type is javax.jnlp.ServiceManagerStub.
	 */
	private void resetWebstartServiceManager() {
		try {
			// If the JNLP service is unavailable, the exception is logged at debug level and
			// _basicService stays null.
			_basicService = (BasicService) ServiceManager.lookup(BasicService.class.getName());
		} catch (UnavailableServiceException e) {
			Logging.logDebug(e.getMessage(), LOGGER);
		}
		// reset the ServiceManagerStub field of javax.jnlp.ServiceManager via reflection
		try {
			final Field[] declaredFields = ServiceManager.class.getDeclaredFields();
			for (final Field field : declaredFields) {
				if ("javax.jnlp.ServiceManagerStub".equals(field.getType().getName())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		} catch (Throwable e) {
			// Any Throwable from the reflective reset, including access or security errors, is
			// only logged as a warning, so the client still starts.
			Logging.logWarning("cannot reset javax.jnlp.ServiceManager - " + e, e, LOGGER);
		}
	}

	/**
	 * Also called again by shutdownCleanupAndRestart after tearDown, so every registration made
	 * here is one that tearDown removes or resets.
	 */
	private void startup() {
		// getActionProcessor creates the processor lazily; after tearDown has nulled it, this call
		// creates a fresh one.
		LookUp.register(getActionProcessor());
		LookUp.register(new ClientExceptionCollectorImpl(this, true));

		// The trace recorder and both log handlers started here are stopped and removed again in
		// tearDown.
		TraceRecorder.INSTANCE.start();
		_remoteLogHandler = new RemoteLogHandler(this);
		ClientLogging.addHandler(_remoteLogHandler);
		_clientLogHandler = new ClientLogHandler(this);
		ClientLogging.addHandler(_clientLogHandler);
		SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(this);
		Log.setInstance(new DomLogger());
		// The keymap manager wraps the current action manager; tearDown unregisters it from
		// LookUp.
		LookUp.register(new ActionManagerKeymapManager(getActionManager()));
		try {
			// Action definitions are parsed from a classpath resource and loaded through the
			// ActionAgent; an IOException is rethrown as IoError, which aborts startup.
			final ActionsModel model = ActionsParser.parse("/de/galbevo/firstspirit/ui/actions/actions.xml");
			broker.requireSpecialist(ActionAgent.TYPE).load(model, broker);
		} catch (IOException e) {
			throw new IoError(e);
		}
		LookUp.register(new TextComponentFeaturesImpl());

		// The frame is built after the actions and text features are registered; later code such
		// as the exit dialog, the cursor and hasLockedNodes uses it.
		_fsClientFrame = new ClientFrame(this);

		// macOS integration
		if (OsUtil.isAnyMac()) {
			// create conditional instances based on the currently running JVM.
			if (OsUtil.isJava9orNewer()) {
				// On macOS the support class is chosen by the running Java version, 9 or newer
				// versus older.
				new MacOsJava9ApplicationSupport(this);
			}
			else {
				new MacOsApplicationSupport(this);
			}
		}

		// Storage directories last used before now minus 30 days are removed; an IOException only
		// logs a warning.
		try {
			final long cutOffTimestamp = System.currentTimeMillis() - CLIENT_STORAGE_DIR_TIMEOUT;
			IoUtil.removeOldClientStorageDirs(cutOffTimestamp);
		} catch (IOException e) {
			Logging.logWarning("Unable to remove old client storage directories - " + e, LOGGER);
		}

		// Each handler goes through registerAtActionProcessor, so it is also recorded in
		// _registeredHandler for EXIT_CLEANUP. This client registers itself as well, as handler
		// and grantor for its own event types.
		registerAtActionProcessor(new ProjectHandler());
		registerAtActionProcessor(new StoreEventHandler(getActionProcessor()));
		registerAtActionProcessor(this);
		registerAtActionProcessor(new ConnectionHandler());
		registerAtActionProcessor(new IoStatisticConnectionHandler());
		registerAtActionProcessor(new PluginsMaintainer(broker));
		registerAtActionProcessor(new MaintenanceHandler());
		registerAtActionProcessor(new SelectionHistoryService(broker, getActionProcessor()));
		// On a connection failure: if the connection is already down the client shuts down with
		// code -1, otherwise an exit event is processed, which asks the user through the EXIT
		// handle. The second callback only traces the error when trace logging is on.
		_reconnectHandler = new ConnectionExceptionHandler(GuiHostDelegatingSpecialistsBroker.from(this).requireSpecialist(LocalizationAgent.TYPE),
				() -> {
					if (!_connection.isConnected()) {
						Logging.logInfo("Connection is disconnected, client shutdown requested", LOGGER);
						shutdown(-1);
					}
					else {
						getActionProcessor().process(ApplicationEvents.exit());
					}
				},
				(connection, error) -> {
					if (Logging.isTraceEnabled(LOGGER)) {
						Logging.logTrace(error.getMessage(), error, LOGGER);
					}
				}
		);
		// Login runs on a background thread, so startup returns before a connection exists.
		connect();
		// Perform jar signer linkage resolution
		JarSignersHardLinker.go();
	}

	/**
	 * Deadlock detection is installed through the ReportingAgent; tearDown stops both
	 * DeadLockDetector monitors.
	 */
	private void installDeadLockDetection() {
    GuiHostDelegatingSpecialistsBroker specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(this);
    ReportingAgent reportingAgent = specialistsBroker.requireSpecialist(ReportingAgent.TYPE);
    reportingAgent.installDeadLockDetection();
	}

	/**
	 * Creates the list on first use. A component passed twice is recorded twice and handed to
	 * register twice.
	 */
	private void registerAtActionProcessor(final ActionProcessingComponent toRegister) {
		if (_registeredHandler == null) {
			_registeredHandler = new ArrayList<ActionProcessingComponent>();
		}
		_registeredHandler.add(toRegister);
		getActionProcessor().register(toRegister);
	}

	/**
	 * Same as the two-argument form with restart = true.
	 */
	private void shutdownCleanupAndRestart(final Project project) {
		shutdownCleanupAndRestart(project, true);
	}

	/**
	 * Tears down all session state, stores the chosen project's id in the system property
	 * "projectId", and calls startup again if restart is true.
	 */
	private void shutdownCleanupAndRestart(final Project project, final boolean restart) {
		tearDown();
		System.setProperty("projectId", Long.toString(project.getId()));
		if (restart) {
			startup();
		}
	}

	/**
	 * Undoes what startup and the session set up, so startup can run again in this JVM. Fields are
	 * reset at the end, after the processor and singletons are gone.
	 */
	final void tearDown() {
		_remoteLogHandler.tearDown();
		ClientLogging.removeHandler(_remoteLogHandler);
		_clientLogHandler.tearDown();
		ClientLogging.removeHandler(_clientLogHandler);
		TraceRecorder.INSTANCE.stop();
		try {
			// getNotNull throws IllegalStateException when no TextComponentFeatures is registered;
			// that case is skipped.
			LookUp.unregister(LookUp.getNotNull(TextComponentFeatures.class));
		} catch (final IllegalStateException e) {
			// not registered
		}
		DeadLockDetector.FACTORY.getInstance().stopEDTMonitor();
		DeadLockDetector.FACTORY.getInstance().stopGenericMonitor();
		// Frames are disposed later on the event dispatch thread, so this may happen after
		// tearDown has returned.
		EventDispatchThreadHelper.invokeLater(() -> {
			Frame[] frames = Frame.getFrames();
			for (Frame frame : frames) {
				frame.dispose();
			}
		});
		// environmental cleanup
		ShortcutAction.dropInstances();
		// Process-wide singletons and agents are dropped or reset so the next session does not see
		// state from this one.
		ActionManagerImpl.dropInstance();
		UIBookmarkAgentImpl.INSTANCE.reset();
		HistoryAgentImpl.INSTANCE.reset();
		DefaultCMSChatManager.dropInstance();
		MediaImportWizard.dropInstance();

		// private data clean up
		getActionProcessor().tearDown();
		// The processor is unregistered from LookUp and nulled, so the next getActionProcessor
		// call builds a new one.
		LookUp.unregister(getActionProcessor());
		_actionProcessor = null;

		// The keymap manager is removed only if one is registered.
		KeymapManager keymapManager = LookUp.get(KeymapManager.class);
		if (keymapManager != null) {
			LookUp.unregister(keymapManager);
		}

		ClipboardAgentImpl.INSTANCE.reset();
		AWTDispatchingEventQueue.reinstallEventDispatcher();

		// _frameBoundsReused = false makes the next user settings apply the saved frame bounds
		// again, and _projectInitialChoosed = false makes cancelling the next project choice quit.
		// _connection is not reset here.
		_project = null;
		this._registeredHandler.clear();
		this._guiStoreElementCache.set(null);
		_userSettingsHandler = null;
		_attributes.clear();
		_activeTabGuiElement = null;
		_projectInitialChoosed = false;
		_frameBoundsReused = false;
	}

	private static void initDesktopProperties() {
		// The autoscroll insets are always set to 10, while the drag-over activation delay gets
		// 500 only when it is not already set.
		System.setProperty("DnD.Autoscroll.insets", "10");
		// default drag-over navigation delay if not set explicitly
		if (System.getProperty("DnD.Navigation.dragOver.activationDelay") == null) {
			System.setProperty("DnD.Navigation.dragOver.activationDelay", "500");
		}
	}


	/**
	 * Main Class of Standalone Java Client.
	 * @param argv Parameters are only relevant for updates.
	 * Updates are treated through {@link #checkUpdate(String[])}.
	 */
	public static void main(final String[] argv) {
		// Feature switches, logging and desktop properties are set up before either path. Any
		// argument sends the run to checkUpdate, which always ends with System.exit(0); otherwise
		// a client starts with System::exit as its shutdown.
		FeatureSwitchUpdater.update();
		ClientLogging.setup("SiteArchitect");
		initDesktopProperties();
		DropTargetNavigator.enableDropTargetNavigation();

    if (argv.length > 0) {
			checkUpdate(argv);
		} else {
			TempDirUtil.setupTempDir();

			new JavaClient(System::exit);
		}
	}

	/**
	 * <p>Check if an update is required.</p>
	 * Syntax:  -update &lt;server&gt; &lt;RMI|HTTP&gt; &lt;port&gt;
	 * @param argv Parameters described.
	 */
	private static void checkUpdate(final String[] argv) {
		// Only exactly four arguments are accepted: "-update", the server, SOCKET or HTTP in any
		// case, and a port. For example, "-update srv http 8000" calls doUpdate with HTTP_MODE and
		// port 8000. Any other input prints the argument count and a usage line.
		final int mode;
		if (argv.length == 4 && "-update".equals(argv[0]) &&
				("SOCKET".equalsIgnoreCase(argv[2]) || "HTTP".equalsIgnoreCase(argv[2]))) {
      mode = "SOCKET".equalsIgnoreCase(argv[2]) ? ConnectionManager.SOCKET_MODE : ConnectionManager.HTTP_MODE;
      try {
        final String result = CMSUpdate.doUpdate(null, argv[1], Integer.parseInt(argv[3]), mode);
        if (result == null) {
          Logging.logError("Could not update Client!", LOGGER);
        } else {
          if (CMSUpdate.isInJARFile()) {
            Logging.logInfo("Client was successfully updated!", LOGGER);
          } else {
            Logging.logError("New Client-File is: " + result, LOGGER);
          }
        }
      } catch (final IOException ignore) {
				Logging.logError("Could not update Client!", LOGGER);
      }
    } else {
      System.out.println("Wrong amount of parameters: " + argv.length);
      System.out.println("CMSExplorer -update <server> <RMI|HTTP> <port>");
    }
    System.exit(0);
	}

	/**
	 * Shortcut method to get a manager from the {@link ServerConnection} of this client via
	 * {@link ServerConnection#getManager(Class)}.
	 *
   * @param managerClass the manager class
	 */
	<T> T getManager(final Class<T> managerClass) {
		// Casts the connection to ServerConnection; the assert only runs with -ea, so with
		// assertions off a null connection fails on the call instead.
		ServerConnection con = (ServerConnection) _connection;
		assert con != null : "server not connected!";
		return con.getManager(managerClass);
	}

	/**
	 * Lazily creates the processor named "JC_Main"; tearDown nulls it so the next call creates a
	 * new one.
	 */
	@Override
	public ActionProcessor getActionProcessor() {
		if (_actionProcessor == null) {
			_actionProcessor = new ActionProcessorImpl("JC_Main");
		}
		return _actionProcessor;
	}

	/**
	 * Exactly the event types getGrant answers; any other type makes getGrant throw.
	 */
	@Override
	public Collection<ActionEventType> getGrantTypes() {
		return Arrays.asList(
				ApplicationEvents.EXIT,
				ApplicationEvents.EXIT_MAINTENANCE,
				ApplicationEvents.EXIT_SAVE,
				ApplicationEvents.EXIT_AND_REOPEN,
				ProjectEvents.BOOT_PROJECT);
	}

	/**
	 * A grant names the follow-up events that must run, in order. EXIT needs save, cleanup and
	 * quit; EXIT_AND_REOPEN also closes the project between save and cleanup.
	 */
	@Override
	public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == ApplicationEvents.EXIT) {
			return Grant.require(ApplicationEvents.saveBeforeExit(), ApplicationEvents.cleanUpBeforeExit(), ApplicationEvents.quit());
		}
		else if (event.getType() == ApplicationEvents.EXIT_MAINTENANCE) {
			// A maintenance exit is only granted when the event carries a MaintenanceInfo; any
			// other data, including null, is rejected.
			Object data = event.getData();
			if (data instanceof MaintenanceInfo) {
				return Grant.require(ApplicationEvents.saveBeforeExit(), ApplicationEvents.cleanUpBeforeExit(), ApplicationEvents.maintenanceQuit((MaintenanceInfo) data));
			}
			else {
				return Grant.reject();
			}
		}
		else if (event.getType() == ApplicationEvents.EXIT_SAVE) {
			// Saving only needs a user-settings change when frame bounds are saved; otherwise it
			// is granted with no follow-up.
			return _saveFrameBounds ? Grant.require(UserSettingsHandler.changeUserSettings(null)) : Grant.grant();
		}
		else if (event.getType() == ApplicationEvents.EXIT_AND_REOPEN) {
			return Grant.require(ApplicationEvents.saveBeforeExit(), ProjectEvents.close(), ApplicationEvents.cleanUpBeforeExit(), ApplicationEvents.quit());
		}
		else if (event.getType() == ProjectEvents.BOOT_PROJECT) {
			// Booting a project requires loading it; the event data must be a Project.
			return Grant.require(ProjectEvents.load((Project) event.getData()));
		}
		else {
			throw new IllegalArgumentException("unknown event type '" + event.getType() +  '\'');
		}
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Arrays.asList(
				ApplicationEvents.EXIT,
				ApplicationEvents.EXIT_MAINTENANCE,
				ApplicationEvents.EXIT_MAINTENANCE_QUIT,
				ApplicationEvents.EXIT_QUIT,
				ApplicationEvents.EXIT_SAVE,
				ApplicationEvents.EXIT_AND_REOPEN,
				ProjectEvents.ABORT_CHOOSE_PROJECT,
				ProjectEvents.BOOT_PROJECT,
				ApplicationEvents.SHOW_MESSAGE_OF_THE_DAY
		);
	}

	/**
	 * Performs the flows for the handled event types. Branches that return nothing of their own
	 * fall through to Handle.done() at the end.
	 */
	@Override
	@findbugs.SuppressWarnings({"DE_MIGHT_IGNORE", "SIC_INNER_SHOULD_BE_STATIC_ANON"})
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == ApplicationEvents.EXIT_AND_REOPEN) {
			// disable admin mode
			final User user = getUser();
			// For a server admin, admin mode is switched off before the allowed projects are
			// listed and restored only when the dialog is cancelled.
			boolean adminMode = false;
			if (user != null && user.isServerAdmin()) {
				adminMode = user.getAdminMode();
				user.setAdminMode(false);
			}

			final ServerConnection serverConnection = (ServerConnection) getConnection();
			assert serverConnection != null : "Connection must be available here!";
			final ConnectionDelegatingSpecialistsBroker broker = ConnectionDelegatingSpecialistsBroker.from(serverConnection);
			// The dialog offers only the projects this client type allows for the connected user;
			// a null result means no project was chosen.
			final List<Project> projectList = DefaultApplicationPlugins.SITE_ARCHITECT.getAllowedProjects(broker);
			final ChooseProjectDialog cpd = new ChooseProjectDialog(getMasterFrame(), serverConnection, projectList);
			final Project selectedProject = cpd.getResult();

			if (selectedProject == null) {
				if (user != null && user.isServerAdmin()) {
					user.setAdminMode(adminMode);
				}
				return Handle.done();
			}

			// Relaunch through JNLP when a BasicService exists and can show documents. Project
			// name, URLs, locale and ticket are gathered now, while the connection is still open,
			// because onSuccess disconnects before downloading.
			if (_basicService != null && _basicService.isWebBrowserSupported()) {
				// use java web start
				final ServerManager serverManager = serverConnection.getManager(ServerManager.class);
				final String projectName = selectedProject.getName();
				final String baseUrl = AccessImplUtil.getBaseUrl(serverManager);
				final String jnlpServletPath = serverManager.getProperty("JNLP_SERVLET_ROOT_PATH", "start/FIRSTspirit.jnlp");
				final String locale = getResourceBundle().getLocale().toString();
				// The ticket is sent as the login.ticket parameter of the new client's JNLP URL.
				final String ticket = serverConnection.createTicket();
				// Runs once save, close and cleanup have been handled. It first reports the
				// restart, then disconnects, then downloads and opens the JNLP.
				final HandleResult<Nothing> restart = new HandleResult<Nothing>() {
					@Override
					public void onSuccess(final Nothing result) {
						if (_connection != null && _connection.isConnected()) {
							try {
								final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(JavaClient.this);
								TrackingUtil.trackFeatureSwitches(broker, HitCategory.SA);
								TrackingUtil.track(broker, TRACK_RESTART_APPLICATION,
										UUID.nameUUIDFromBytes(TRACK_RESTART_APPLICATION.getBytes()).toString(),
										HitCategory.SA
								);
								TrackingUtil.flush(broker);
								// The exception handler is removed before disconnecting, so the
								// disconnect does not reach the reconnect handler; any exception
								// during tracking or disconnecting is ignored.
								_connection.setExceptionHandler(null);
								_connection.disconnect();
							} catch (Exception ignored) {
							}
						}

						try {
							final URL location = buildAndLocateJnlpForNewClient(projectName, baseUrl, jnlpServletPath, locale, ticket);

							Logging.logInfo("Starting new client from: " + location.toString(), LOGGER);
							// This client shuts down only if the new document was shown; otherwise
							// it logs an error and keeps running without a connection.
							final boolean success = _basicService.showDocument(location);
							if (success) {
								_clientEnvironment.shutdown(0);
							}
							else {
								Logging.logError("Unable to open JNLP file " + location, LOGGER, false);
							}
						} catch (final RuntimeException | IOException e) {
							Logging.logError("Error occurred on exit & reopen - " + e, e, LOGGER, false);
						}
					}

					@Override
					public void onFailure(final Throwable caught) {
						Logging.logError("Error occurred on exit & reopen!", caught, LOGGER);
					}
				};
				return Handle.handle(restart, ApplicationEvents.saveBeforeExit(), ProjectEvents.close(), ApplicationEvents.cleanUpBeforeExit());
			}

			// Without JNLP support the restart happens inside this JVM.
			Logging.logDebug("Preparing conventional restart.", LOGGER);

			final HandleResult<Nothing> restart = new HandleResult<Nothing>() {
				@Override
				public void onSuccess(final Nothing result) {
					// The restart runs on its own "Client Restart" thread and calls tearDown, then
					// startup with the chosen project's id set in "projectId".
					final Runnable shutdownCleanupAndRestart = () -> shutdownCleanupAndRestart(selectedProject);
					new Thread(shutdownCleanupAndRestart, "Client Restart").start();
				}

				@Override
				public void onFailure(final Throwable caught) {
					Logging.logError("Error occurred on exit & reopen!", caught, LOGGER);
				}
			};

			return Handle.handle(restart, ApplicationEvents.saveBeforeExit(), ProjectEvents.close(), ApplicationEvents.cleanUpBeforeExit());
		} else if (event.getType() == ApplicationEvents.EXIT) {
			// Starts as true; the confirmation dialog sets it to false for any answer other than
			// YES.
			final AtomicBoolean result = new AtomicBoolean(true);
			// WAIT mode makes proxy.run() block until the dialog on the event dispatch thread is
			// answered, so result is final when read. The message changes when the frame has
			// locked nodes.
			final Runnable proxy = RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
				@Override
				@RunsInEDT(RunsInEDT.ExecutionMode.WAIT)
				public void run() {
					int opt = CMSDialog.showYesNoDialog(_fsClientFrame,
						getResourceBundle().getString("global_Quit"),
						JavaClient.this.hasLockedNodes() ?
								getResourceBundle().getString("de.galbevo.firstspirit.client_QuitConfirm2Msg") :
								getResourceBundle().getString("global_QuitConfirm"));

					if (opt != CMSDialog.YES) {
						result.set(false);
					}
				}
			});

			proxy.run();
			// Only a confirmed exit sends the error report and chains save, cleanup and quit; a
			// declined exit returns Handle.done().
			if (result.get()) {
				de.galbevo.firstspirit.client.gui.util.GuiUtil.sendFsErrorReport(getConnection(), null, false);
				return Handle.handle(
						HandleResult.IGNORE,
						ApplicationEvents.saveBeforeExit(),
						ApplicationEvents.cleanUpBeforeExit(),
						ApplicationEvents.quit());
			}
		} else if (event.getType() == ApplicationEvents.EXIT_MAINTENANCE) {
			// Tracking and the error report happen whatever data the event carries, but the quit
			// chain starts only for MaintenanceInfo data.
			TrackingUtil.trackFeatureSwitches(getSpecialistsBroker(), HitCategory.SA);
			de.galbevo.firstspirit.client.gui.util.GuiUtil.sendFsErrorReport(getConnection(), null, false);
			Object data = event.getData();
			if (data instanceof MaintenanceInfo) {
				return Handle.handle(
						HandleResult.IGNORE,
						ApplicationEvents.saveBeforeExit(),
						ApplicationEvents.cleanUpBeforeExit(),
						ApplicationEvents.maintenanceQuit((MaintenanceInfo) data));
			}
		}
		else if (event.getType() == ApplicationEvents.EXIT_SAVE) {
			if (_saveFrameBounds) {
				// The frame's bounds string and maximized flag are saved as "jc.frame.bounds" and
				// "jc.frame.maximized".
				final Pair<String, String> bounds2Maximized = de.galbevo.firstspirit.client.gui.util.GuiUtil.getFrameUserSettings(_fsClientFrame);
				final Map<String, String> settings = new HashMap<>();
				settings.put("jc.frame.bounds", bounds2Maximized.getKey());
				settings.put("jc.frame.maximized", bounds2Maximized.getValue());
				// wait a moment after the settings have been changed
				final HandleResult<Nothing> waitAWhile = new HandleResult<Nothing>() {
					// Called once the settings change has been handled; it sleeps 500 ms and
					// restores the interrupt flag if interrupted.
					@Override
					public void onSuccess(final Nothing result) {
						try {
							Thread.sleep(500);
						} catch (final InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}

					@Override
					public void onFailure(final Throwable caught) {
						Logging.logError("Error occurred on exit!", caught, LOGGER);
					}
				};
				// The frame is hidden on the event dispatch thread before the settings change is
				// handed on.
				final Runnable proxy = RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
					@Override
					@RunsInEDT
					public void run() {
						_fsClientFrame.setVisible(false);
					}
				});
				proxy.run();
				return Handle.handle(waitAWhile, UserSettingsHandler.changeUserSettings(settings));
			}
		} else if (event.getType() == ApplicationEvents.EXIT_CLEANUP) {
			// Unregisters every component recorded by registerAtActionProcessor; the list is kept
			// so tearDown can clear it.
			final ActionProcessor processor = getActionProcessor();
			for (final ActionProcessingComponent entry : _registeredHandler) {
				processor.unregister(entry);
			}
		} else if (event.getType() == ApplicationEvents.EXIT_QUIT) {
			// When still connected, the session runtime is reported and the connection is closed;
			// any failure there is ignored, and shutdown(0) runs in both cases.
			if (_connection != null && _connection.isConnected()) {
				try {
					final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(this);
					TrackingUtil.trackFeatureSwitches(broker, HitCategory.SA);
					Session session = getManager(SessionManager.class).getSession(getSessionID());
					long sessionRuntime = 0L;
					if (session != null) {
						// Runtime = current server time minus the session's creation millis, e.g.
						// 1,600,000 - 1,000,000 gives "600000"; with no session it stays 0.
						sessionRuntime = getManager(ServerManager.class).getCurrentServerTime() - session.getCreateTime().toInstant().toEpochMilli();
					}
					TrackingUtil.track(broker, TRACK_CLOSE_APPLICATION,
							UUID.nameUUIDFromBytes(TRACK_CLOSE_APPLICATION.getBytes()).toString(),
							HitCategory.SA,
							String.valueOf(sessionRuntime)
					);
					TrackingUtil.flush(broker);
					_connection.setExceptionHandler(null);
					_connection.disconnect();
				}
				catch (Exception ignored) {
				}
			}
			// With the environment from main this is System.exit(0).
			_clientEnvironment.shutdown(0);
		} else if (event.getType() == ProjectEvents.ABORT_CHOOSE_PROJECT) {
			// Cancelling the project choice quits only while no project has been chosen in this
			// session; later cancels are ignored.
			if (!_projectInitialChoosed) {
				Logging.logInfo("initial project choose cancelled", LOGGER);
				getActionProcessor().process(ApplicationEvents.quit());
			}
		} else if (event.getType() == ProjectEvents.BOOT_PROJECT) {
			// Stores the booted project before loading, so getProject already returns it while the
			// load runs.
			_project = (Project) event.getData();
			if (shouldDetectRemoteCallBursts()) {
				final IoStatistic ioStatistic = ((ConnectionImpl) getConnection()).getIoStatistic();
				// Scheduled with a delay of 30000. The setting is checked again when the task
				// runs, and the toggle fires only if the detector is inactive, because toggling
				// flips its state.
				de.galbevo.firstspirit.client.gui.util.GuiUtil.execute(() -> {
					if (shouldDetectRemoteCallBursts() && !IoStatisticUtil.isRemoteCallBurstDetectorActive(ioStatistic)) {
						IoStatisticUtil.toggleRemoteCallBurstDetector(ioStatistic);
					}
				}, 30000);
			}
			return Handle.handle(HandleResult.IGNORE, ProjectEvents.load(_project));
		} else if (event.getType() == ApplicationEvents.SHOW_MESSAGE_OF_THE_DAY) {
			try {
				// The message of the day is fetched for the GUI locale's language and shown only
				// when the server marks it visible. Any exception is swallowed, so failures show
				// nothing.
				final ServerConfiguration serverConfiguration = getConnection().getServerConfiguration();
				final String motd = serverConfiguration.getMotD(getResourceBundle().getLocale().getLanguage());
				if (serverConfiguration.isMotDVisible()) {
					final JDialog dialog = new SelfDisposingDialog(getMasterFrame());
					dialog.getContentPane().setLayout(new BorderLayout());
					final JTextPane textPane = new JTextPane();
					textPane.setEditorKit(new HTMLEditorKit());
					textPane.setText(motd);
					dialog.setTitle(getResourceBundle().getString("fs.client.CMSExplorer_messageOfTheDay"));
					textPane.setEditable(false);
					dialog.setSize(400, 300);
					dialog.getContentPane().add(new JScrollPane(textPane), BorderLayout.CENTER);
					// The same closer hides the dialog on any key press or mouse press in the text
					// pane.
					DialogCloser closer = new DialogCloser(dialog);
					textPane.addKeyListener(closer);
					textPane.addMouseListener(closer);
					de.galbevo.firstspirit.client.gui.util.GuiUtil.centerWindowOnScreen(dialog);
					dialog.setModal(true);
					dialog.setVisible(true);
				}
			} catch (final Exception ignored) {
			}
		} else if (event.getType() == ApplicationEvents.EXIT_MAINTENANCE_QUIT) {
			// Disconnects with the exception handler removed and sets _connection to null, so
			// later code sees no connection.
			if (_connection != null && _connection.isConnected()) {
				try {
					_connection.setExceptionHandler(null);
					_connection.disconnect();
				}
				catch (Exception ignored) {
					
				}
				_connection = null;
			}
			// The event must be a MaintenanceActionEvent; its message comes from the GUI resource
			// bundle, and the client shuts down with code 0 after the dialog.
			CMSDialog.showErrorDialog(((ApplicationEvents.MaintenanceActionEvent) event).getMessage(getResourceBundle()));
			_clientEnvironment.shutdown(0);
		}

		return Handle.done();
	}

	/**
	 * Needs a connected user, since getUser returns null without a connection. The binding matches
	 * "true" in any letter case; a missing binding gives false.
	 */
	private boolean shouldDetectRemoteCallBursts() {
		return "true".equalsIgnoreCase(getUser().getUserBindings().get("remoteCallBurstDetection"));
	}


	/**
	 * Looks for left over JNLP files from old sessions and cleans them. Then downloads the JNLP file for the new
	 * client into that directory and reports its location as a file URL.
	 */
	private static URL buildAndLocateJnlpForNewClient(
			final String projectName,
			final String baseUrl,
			final String jnlpServletPath,
			final String locale,
			final String ticket
	)
			throws IOException
	{
		// prepare target directory
		final File storageDir = IoUtil.getClientStorageDir("jnlp").toFile();

		// clean up old orphaned JNLPs
		final File[] files = storageDir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, and then no cleanup
		// happens. Matching files that cannot be deleted now are deleted when the JVM exits.
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(JNLP_FILE_PREFIX) && file.getName().endsWith(JNLP_FILE_SUFFIX)) {
					if (!file.delete()) {
						file.deleteOnExit();
					}
				}
			}
		}

		// build jnlp URL for new client
		final StringBuilder url = new StringBuilder(baseUrl);
		final int length = url.length();
		// A slash is added only when the base URL is empty or lacks a trailing one, e.g.
		// "srv/root" + "start/app.jnlp" gives "srv/root/start/app.jnlp".
		if (length < 1 || '/' != url.charAt(length - 1)) {
			url.append('/');
		}
		url.append(jnlpServletPath);
		// The project name is URL-encoded, e.g. "My Project" becomes "My+Project"; locale and
		// ticket are appended as they are.
		url.append('?').append("project").append('=').append(URLEncoder.encode(projectName, "UTF-8"));
		url.append('&').append("locale").append('=').append(locale);
		url.append('&').append("login.ticket").append('=').append(ticket);

		// The millis timestamp makes the file name unique per launch; the same name is passed to
		// the new client, which deletes the file on startup.
		final String jnlpFilename = JNLP_FILE_PREFIX + System.currentTimeMillis() + JNLP_FILE_SUFFIX;
		// The name=value pair is encoded as a whole, so '=' becomes %3D inside the "parameters"
		// value.
		url.append('&').append("parameters").append('=').append(URLEncoder.encode(FS_JNLP_FILENAME + '=' + jnlpFilename, "UTF-8"));

		// build cookies
		StringBuilder cookies = new StringBuilder();
		// Each system property "COOKIE_<name>" becomes one cookie; e.g. COOKIE_a=1 and COOKIE_b="x
		// y" give "a=1; b=x+y". Their order follows the iteration order of the property keys.
		for (final Object o : System.getProperties().keySet()) {
			String propertyName = o.toString();

			if (propertyName.startsWith("COOKIE_")) {
				final String cookieName = propertyName.substring("COOKIE_".length());
				final String value = System.getProperty(propertyName);
				if (cookies.length() > 0) {
					cookies.append(SET_COOKIE_SEPARATOR);
				}
				cookies.append(URLEncoder.encode(cookieName, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		}

		// The Cookie header is set only when at least one COOKIE_ property exists.
		URL location = new URL(url.toString());
		URLConnection connection = location.openConnection();
		if (cookies.length() > 0) {
			connection.setRequestProperty(COOKIE, cookies.toString());
		}
		// the login ticket is masked in the log
		Logging.logInfo("Loading JNLP: " + location.toString().replaceAll("login\\.ticket=[^&]*", "login.ticket=***"), LOGGER);

		// -> Copy JNLP file to use in the new client <-
		Path jnlpFile = storageDir.toPath().resolve(jnlpFilename);
		// The response body is copied into the storage directory under the generated name.
		InputStream jnlpStream = connection.getInputStream();
		IoUtil.copyStream(jnlpStream, Files.newOutputStream(jnlpFile), true);
		// Returns a file URL of the local copy, which the caller hands to
		// BasicService.showDocument.
		return jnlpFile.toUri().toURL();
	}

	/**
	 * Builds a new dispatcher on every call and enrolls one receiver per model type; this must run
	 * before onModelChange, which uses the dispatcher created here.
	 */
	@Override
	public Collection<ModelType> getModelTypes() {
		_modelChangeDispatcher = new ModelChangeDispatcher();
		ProjectHandler.enrolForDispatch(_modelChangeDispatcher, (process, model) -> {
			// A null model clears the current project; the rest of the receiver runs only when a
			// project is present.
			_project = model == null ? null : model.getCurrentProject();
			if (_project != null) {
				// The clipboard agent is bound to the frame, and the project counts as chosen, so
				// later cancels of the project choice no longer quit.
				ClipboardAgentImpl.INSTANCE.initialize(getSpecialistsBroker(), _fsClientFrame);
				_projectInitialChoosed = true;
				// The GUI language is picked only once user settings have arrived.
				if (_userSettings != null) {
					_inlinePreviewActive = _userSettings.isInlineContentsPreviewActive(_project);

					Language lang = null;
					final String userSettingLanguage = _userSettings.getGuiLanguage(_project);
					if (userSettingLanguage != null) {
						// The user's stored language is matched against the project's editorial
						// languages by abbreviation, e.g. "EN" selects the language whose
						// abbreviation is "EN".
						lang = _project.getEditorialLanguages().stream()
								.filter(language -> language.getAbbreviation().equals(userSettingLanguage))
								.findFirst()
								.orElse(null);
					}
					// Otherwise the locale resolver maps a locale to the first editorial language
					// with the same language code, e.g. de_DE to the first "de" language. The
					// first editorial language's locale is the default argument, so at least one
					// editorial language must exist.
					if (lang == null) {
						lang = LocaleSpecificContentProviders.determineLocaleSpecificContent(
								(locale) -> {
									for (Language lang1 : _project.getEditorialLanguages()) {
										if (lang1.getLocale().getLanguage()
												.equals(locale.getLanguage()))
										{
											return lang1;
										}
									}
									return null;
								},
								_project.getEditorialLanguages().get(0).getLocale()
						);
					}
					// Writes the language into the GUI properties and sends a property change
					// event.
					setGuiLanguage(lang);
				}
				updateServerInfoCookie();
			}
		});
		// Each connected connection gets the reconnect handler, updated server feature switches,
		// feature-switch tracking and a server-info cookie update.
		ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, (process, con) -> {
			_connection = con;
			if (_connection != null && _connection.isConnected()) {
				_connection.setExceptionHandler(_reconnectHandler);
				// update Server Feature Switches
				ServerFeatureSwitches.updateFeatureSwitches((ManagerProvider) _connection);
				TrackingUtil.trackFeatureSwitches(getSpecialistsBroker(), HitCategory.SA);
				updateServerInfoCookie();
			}
		});
		// Replaces the property map and, when a GUI language is set, stores its abbreviation as
		// user setting "jc.guiLanguage".
		GuiPropertiesHandler.enrolForDispatch(_modelChangeDispatcher, (process, model) -> {
			_guiProperties = model;
			Language guiLanguage = getGuiLanguage();
			if (guiLanguage != null) {
				getActionProcessor().process(UserSettingsHandler.changeUserSetting(Pair.create("jc.guiLanguage", guiLanguage.getAbbreviation()), true));
			}
		});
		EditorialTabsHandler.enrolForDispatch(_modelChangeDispatcher, (process, tabSelectionModel) -> {
			TabContext selectedTab = tabSelectionModel == null ? null : tabSelectionModel.getSelectedTab();
			// Only element tabs give an active element; no selection or any other tab kind clears
			// it.
			if (selectedTab != null && selectedTab.getConfig() instanceof ElementTabConfiguration) {
				ElementTabConfiguration selected = (ElementTabConfiguration) selectedTab.getConfig();
				if (selected != null) {
					_activeTabGuiElement = selected.getGuiStoreElement();
				}
			}
			else {
				_activeTabGuiElement = null;
			}
		});
		// Null settings are ignored and leave every derived flag as it was.
		UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher, new ModelChangeReceiver<UserSettingsModel>() {
			@Override
			public void onModelChange(final ActionProcess process, final UserSettingsModel userSettings) {
				if (userSettings != null) {
					_userSettings = userSettings;
					// Form content uses the GUI language in GUI tests or when "jc.useLocalForForm"
					// is "yes".
					_useGuiLanguage =
							GuiUtil.isGuiTest()
							|| "yes".equals(userSettings.get("jc.useLocalForForm"));
					final boolean showUidAsTreeLabel = "yes".equals(userSettings.get("jc.tree.showUidAsLabel"));
					// A change of the UID-label flag triggers the global REFRESH_ACTION when a
					// project is open; the first settings always count as a change.
					if (_showUidAsTreeLabel == null || _showUidAsTreeLabel != showUidAsTreeLabel) {
						_showUidAsTreeLabel = showUidAsTreeLabel;
						if (getProject() != null) { // refresh tree
							getActionManager().getAction(ActionManager.ActionScope.GLOBAL, "REFRESH_ACTION").actionPerformed(new java.awt.event.ActionEvent(this, userSettings.hashCode(), ""));
						}
					}
					_saveFrameBounds = userSettings.saveAndReuseFrameBounds();
					// Saved frame bounds are applied once per session, later on the event dispatch
					// thread; tearDown re-arms this.
					if (_saveFrameBounds && !_frameBoundsReused) {
						final String boundsString = userSettings.get("jc.frame.bounds");
						EventDispatchThreadHelper.invokeLater(() -> de.galbevo.firstspirit.client.gui.util.GuiUtil.reuseFrameBounds(userSettings.isJavaClientFrameMaximized(), boundsString, _fsClientFrame));
						_frameBoundsReused = true;
					}
					// Uses getProject, which is still null before a project is chosen.
					_inlinePreviewActive = userSettings.isInlineContentsPreviewActive(getProject());
				}
			}
		});
		return _modelChangeDispatcher.getModelTypes();
	}

	/**
	 * Runs only with feature switch TS_183377 enabled and a connection present; an IOException is
	 * ignored.
	 */
	private void updateServerInfoCookie() {
		if (!TsFeatures.TS_183377.isEnabled()) {
			return;
		}
		if (_connection == null) {
			return;
		}
		try {
			DiscoveryManager discoveryManager = getManager(DiscoveryManager.class);
			Path clientHomeDir = IoUtil.getClientStorageDir("cookies");
			ServerInformation serverInformation = discoveryManager.getOwnServerInformation();
			// Writes the server information for the current project into a file under the
			// "cookies" storage directory, then registers every server listed there with the
			// discovery manager by URL and license id.
			ServerInfoCookie cookie = ServerInfoCookie.updateFile(clientHomeDir, serverInformation, _project);
			for(ServerInfoCookie.ServerInfoEntry entry : cookie.getServers()) {
				discoveryManager.addServerURL(entry.getUrl(), entry.getLicenseId());
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Forwards to the dispatcher created in getModelTypes.
	 */
	@Override
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
		_modelChangeDispatcher.onModelChange(process, event);
	}

	@Override
	public Language getGuiLanguage() {
		return _guiProperties != null ? (Language) _guiProperties.get("GuiLanguage") : null;
	}

	/**
	 * Does nothing before the GUI property model has arrived, since there is no map to write to.
	 */
	protected void setGuiLanguage(Language guiLanguage) {
		if (_guiProperties != null) {
			_guiProperties.put("GuiLanguage", guiLanguage);
			getActionProcessor().process(GuiPropertiesHandler.changeGuiProperty(Pair.create("GuiLanguage", guiLanguage)));
		}
	}

	/**
	 * A null flag, meaning no settings yet, counts as false.
	 */
	@Override
	public boolean showUidAsTreeLabel() {
		return _showUidAsTreeLabel != null ? _showUidAsTreeLabel : false;
	}

	/**
	 * Navigates only when the node is not the same object as the active tab's element; it always
	 * reports success.
	 */
	@Override
	public boolean gotoNode(final GuiStoreElement node) {
		if (getCurrentGuiStoreElement() != node) {
			ClientUtil.show(node).execute();
		}
		return true;
	}

	@Override
	public JMenu getWorkflowPopupMenu(final Workflowable workflowable, final IDProvider storeElement) {
    Logging.logError("getWorkflowPopupMenu - ", new Exception("todo [Feature #54549]"), LOGGER);
		return null;
	}

	/**
	 * Counts pending waits: each WAITING increments and each DEFAULT decrements.
	 */
	private final AtomicInteger numWaiting = new AtomicInteger(0);

	/**
	 * E.g. two WAITING then one DEFAULT leave 1, so the wait cursor stays; a second DEFAULT gives
	 * 0 and the default cursor. A surplus DEFAULT gives -1, which is reset to 0. Other status
	 * values change nothing.
	 */
	@Override
	public void setStatus(final int status) {
		int actWaiting;

		switch (status) {
			case GuiHost.STATUS_DEFAULT:
				actWaiting = numWaiting.decrementAndGet();
				break;
			case GuiHost.STATUS_WAITING:
				actWaiting = numWaiting.incrementAndGet();
				break;
			default:
				// do nothing
				return;
		}

		if (actWaiting > 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else if (actWaiting == 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else {
			numWaiting.set(0);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Off the event dispatch thread it re-posts itself there. The cursor goes to the master frame
	 * and its directly owned windows; without a frame nothing changes.
	 */
	private void setCursor(final Cursor cursor) {
		if (SwingUtilities.isEventDispatchThread()) {
			final Window window = this.getMasterFrame();
			if (window != null) {
				window.setCursor(cursor);
				Window[] ownedWindows = window.getOwnedWindows();
				for (final Window ownedWindow : ownedWindows) {
					ownedWindow.setCursor(cursor);
				}
			}
		} else {
			SwingUtilities.invokeLater(() -> setCursor(cursor));
		}
	}

	@Override
	public void setStatusText(String value) {
	}

	@Override
	public String generateFsUrl(final int mode, final StoreElement storeElement) throws IOException {
		return AccessImplUtil.generateFsUrl((ServerConnection) getConnection(), getProject(), mode, storeElement);
	}

	@Override
	public GuiStoreElement getCurrentGuiStoreElement() {
		return _activeTabGuiElement;
	}

	@Override
	public StoreElement getCurrentStoreElement() {
		return _activeTabGuiElement != null ? _activeTabGuiElement.getStoreElement() : null;
	}

	/**
	 * Delegates to the two-argument form with expand = true.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean gotoTreeNode(final long id) {
		return gotoTreeNode(id, true);
	}

	/**
	 * Searches the stores in Store.Type declaration order, and the first store holding the id
	 * wins; the expand flag is not used.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean gotoTreeNode(final long id, boolean expand) {
		for (final Store.Type type : Store.Type.values()) {
			final IDProvider element = getUserService().getStore(type, false).getStoreElement(id);
			if (element != null) {
				gotoTreeNode(element);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only IDProvider elements can be shown; null or other elements log a warning and return
	 * false.
	 */
	@Override
	public boolean gotoTreeNode(final StoreElement storeElement) {
		if (!(storeElement instanceof IDProvider)) {
			Logging.logWarning("element '" + (storeElement != null ? storeElement.getReferenceName() : "null") + "' is no idprovider", LOGGER);
			return false;
		}
		final IDProvider idProvider = (IDProvider) storeElement;
		ClientUtil.show(idProvider).openInForeground(true).execute();
		return true;
	}



	@Override
	public void showHomePage() {
		if (_fsClientFrame != null) {
			_fsClientFrame.gotoProjectRoot();
		}
	}

	/**
	 * Null until a project is set, so the store-root getters below and getSessionID need a current
	 * project.
	 */
	@Override
	public UserService getUserService() {
		return _project != null ? _project.getUserService() : null;
	}

	@Override
	public Project getProject() {
		return _project;
	}

	@Override
	public Connection getConnection() {
		return _connection;
	}

	/**
	 * Resolves the help URL for the key through the server manager and shows it inline or in the
	 * OS browser.
	 */
	@Override
	public void showHelpURL(final String urlKey) {
		displayHelpURL(getHelpUrl(getManager(ServerManager.class), urlKey));
	}

	/**
	 * The search text is wrapped in asterisks when missing, e.g. "term" and "*term" both become
	 * "*term*". The path is taken from the locale-specific property, with "ODFS_SEARCH_PATH" as
	 * fallback.
	 */
	@Override
	public void searchOdfs(String searchText) {
		final ServerManager serverManager = getManager(ServerManager.class);
    final String baseUrl = AccessImplUtil.getTrimmedBaseUrl(serverManager);
		final WebServerManager webServerManager = getManager(WebServerManager.class);
		final String urlPrefix = webServerManager.getUrlPrefix(WebAppType.FS5ROOT, baseUrl);
		try {
			searchText = searchText.startsWith("*") ? searchText : "*" + searchText;
			searchText = searchText.endsWith("*") ? searchText : (searchText + "*");
			final String propOdfsPath = "ODFS_SEARCH_PATH." + Locale.getDefault().getLanguage();
			// URL = web-app prefix + search path + encoded text + "&login.ticket=" + a new ticket;
			// an encoding failure is logged and nothing is shown.
			displayHelpURL(urlPrefix + serverManager.getProperty(propOdfsPath, serverManager.getProperty("ODFS_SEARCH_PATH"))
				+ URLEncoder.encode(searchText, "UTF-8") + "&login.ticket=" + getConnection().createTicket(true));
		} catch (UnsupportedEncodingException e) {
      Logging.logError(" could not encode help url parameter - " + e, e, LOGGER);
		}
	}

	/**
	 * With inline preview on, the help opens in a browser application tab; otherwise, or when no
	 * tab could be opened, the OS agent opens the URL.
	 */
	private void displayHelpURL(final String url) {
		if (_inlinePreviewActive) {
			// A new tab is opened only when none exists or the previous one was closed;
			// drag-and-drop support is installed on each new tab.
			if (_helpTabApplication == null || _helpTabApplication.isClosed()) {
				try {
					final ApplicationService appService = getConnection().getService(ApplicationService.class);
					final BrowserApplicationConfiguration configuration =
							BrowserApplicationConfiguration.GENERATOR.invoke()
									.title(getResourceBundle().getString("de.galbevo.firstspirit.client_HelpMenu"))
									.icon(IconLibrary.rootIcon);
					_helpTabApplication = appService.openApplication(BrowserApplication.TYPE, configuration);
					OdfsDragnDropSupport.install(_helpTabApplication.getApplication());
				} catch (ServiceNotFoundException e) {
					// Without an application service the tab stays null, and the URL falls through
					// to the OS browser.
					Logging.logError("application service not found - can not open help url inline", LOGGER);
				}
			}

			if (_helpTabApplication != null) {
				if (Logging.isTraceEnabled(LOGGER)) {
					// the login ticket is masked in the log
					Logging.logTrace("show help url in odfs application tab -> " + String.valueOf(url).replaceAll("login\\.ticket=[^&]*", "login.ticket=***"), LOGGER);
				}
				_helpTabApplication.getApplication().openUrl(url);
				_helpTabApplication.setSelected();
        // Selects the tab and makes the application service visible, then returns so the OS
        // browser is not used as well.
        getConnection().getService(ApplicationService.class).setVisible(true);
				return;
			}
		}

		final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(this);
		broker.requireSpecialist(OSAgent.TYPE).openUrl(url);
	}

	@Override
	public GuiStoreElement getGuiStoreElement(final StoreElement storeElement) {
		return getGuiStoreElementCache().getGuiStoreElement(storeElement);
	}

	/**
	 * compareAndSet keeps exactly one cache when two threads create one at the same time; the
	 * losing instance is dropped. tearDown sets it to null, so the next call builds a new cache.
	 */
	@Override
	public GuiStoreElementCache getGuiStoreElementCache() {
		if(_guiStoreElementCache.get() == null) {
			_guiStoreElementCache.compareAndSet(null, new GuiStoreElementCache(this));
		}
		return _guiStoreElementCache.get();
	}

	@Override
	public Frame getMasterFrame() {
		return _fsClientFrame;
	}

	@Override
	public Long getSessionID() {
		// Reads the session id from the connection of the current project's user service.
		return ((ServerConnection) getUserService().getConnection()).getSessionId();
	}

	@Override
	public User getUser() {
		final Connection con = getConnection();
		return con != null ? con.getUser() : null;
	}

	@Override
	public SiteStoreRoot getSiteStoreRoot() {
		return  (SiteStoreRoot) getUserService().getStore(Store.Type.SITESTORE, false);
	}

	@Override
	public PageStoreRoot getPageStoreRoot() {
		return (PageStoreRoot) getUserService().getStore(Store.Type.PAGESTORE, false);
	}

	@Override
	public ContentStoreRoot getContentStoreRoot() {
		return (ContentStoreRoot) getUserService().getStore(Store.Type.CONTENTSTORE, false);
	}

	@Override
	public TemplateStoreRoot getTemplateStoreRoot() {
		return (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, false);
	}

	@Override
	public MediaStoreRoot getMediaStoreRoot() {
		return (MediaStoreRoot) getUserService().getStore(Store.Type.MEDIASTORE, false);
	}

	@Override
	public GlobalStoreRoot getGlobalStoreRoot() {
		return (GlobalStoreRoot) getUserService().getStore(Store.Type.GLOBALSTORE, false);
	}

	/**
	 * Searches in a fixed order (site, page, media, template, global, content), which differs from
	 * Store.Type order, and returns the first hit.
	 */
	@Override
	public IDProvider getStoreElement(final long id) {
		final Store.Type[] storeTypes = new Store.Type[] {Store.Type.SITESTORE, Store.Type.PAGESTORE, Store.Type.MEDIASTORE, Store.Type.TEMPLATESTORE, Store.Type.GLOBALSTORE, Store.Type.CONTENTSTORE};
		for (final Store.Type storeType : storeTypes) {
			final IDProvider element = getStoreElement(storeType, id);
			if (element != null) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Returns null without a current project; the store root must be a DefaultStoreRoot.
	 */
	@Override
	public IDProvider getStoreElement(final Store.Type storeType, final long id) {
		final UserService us = getUserService();
		if (us != null) {
			final DefaultStoreRoot storeRoot = (DefaultStoreRoot) us.getStore(storeType, false);
			return (IDProvider) storeRoot.getStoreElement(id);
		}
		return null;
	}

	@Override
	public boolean useGUILanguage() {
		return _useGuiLanguage;
	}

	@Override
	public void registerWindow(final ClosableWindow closeable) {
		// not implemented
	}

	@Override
	public ReferenceInputDialog getReferenceInputDialog(boolean sitestore, boolean mediastore) {
		return null;
	}

	@Override
	public ReferenceInputDialog getReferenceInputDialog(
			final boolean sitestore,
			final boolean mediastore,
			final String ref) {
		return null;
	}

	@Override
	public boolean display(final String url) {
		throw new UnsupportedOperationException("Use "+ OSAgent.class.getName());
	}

	@Override
	public boolean display(final String url, final String type) {
		throw new UnsupportedOperationException("Use "+OSAgent.class.getName());
	}

	@Override
	public MessageManager getMessageManager() {
		return getManager(MessageManager.class);
	}

	@Override
	public Object getAttribute(final String name) {
		return _attributes.get(name);
	}

	@Override
	public boolean hasAttribute(String name) {
		return _attributes.containsKey(name);
	}

	@Override
	public void setAttribute(final String name, final Object value) {
		_attributes.put(name, value);
	}

	@Override
	public void removeAttribute(final String name) {
		_attributes.remove(name);
	}

	/**
	 * Returns the map's live key set, so it reflects later changes and the clear in tearDown.
	 */
	@Override
	public Collection<String> getAttributeNames() {
		return _attributes.keySet();
	}

	@Override
	public ActionManagerImpl getActionManager() {
		return ActionManagerImpl.getInstance();
	}

	/**
	 * See {@link #getService(Class)}
	 */
	@Override
	public Object getService(String serviceName) {
		return null;
	}

	/**
	 * Not supported by this client; always returns {@code null}.
	 */
	@Override
	public <T> T getService(Class<T> serviceClass) {
		return null;
	}

	private boolean hasLockedNodes() {
		return _fsClientFrame.hasLockedNodes();
	}

	/**
	 * Ends the client through the environment; with the environment from main this calls
	 * System.exit.
	 */
	void shutdown(final int shutdownCode) {
		_clientEnvironment.shutdown(shutdownCode);
	}

	/**
	 * Logs in on a daemon thread so startup and the event dispatch thread are not blocked, and so
	 * this thread does not keep the JVM alive.
	 */
	private void connect() {
		// The project id is captured before the thread starts; -1 means no current project, so the
		// project chooser runs.
		final long projectId = _project != null ? _project.getId() : -1;
		final Thread thread = new Thread(() -> {
			final ServerConnection connection = new Login().login(_fsClientFrame, getActionProcessor());
			_connection = connection;
			// A failed login throws ConnectError with the caller stack in GUI tests and otherwise
			// shuts down with code 0.
			if (_connection == null || !_connection.isConnected()) {
				Logging.logError("login failed", LOGGER);
				if(GuiUtil.isGuiTest()) {
					IllegalStateException e = new IllegalStateException("login failed");
					CallerStack caller = new CallerStack();
					Util.initCallerStack(e, caller);
					throw new ConnectError("No connection!", e);
				}
				_clientEnvironment.shutdown(0);
			}
			VersionInfo.INSTANCE.start(connection.getManager(ServerManager.class).getLicenseId());
			_connection.setExceptionHandler(_reconnectHandler);
			// The user-settings handler is registered once per session; tearDown nulls it so the
			// next startup registers a fresh one.
			if (_userSettingsHandler == null) {
				_userSettingsHandler = new UserSettingsHandler();
				registerAtActionProcessor(_userSettingsHandler);
			}

			final GuiHostDelegatingSpecialistsBroker specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(this);
			// The open is reported without a project name here and once more with the name when a
			// project id is known.
			TrackingUtil.track(specialistsBroker, TRACK_OPEN_APPLICATION,
					UUID.nameUUIDFromBytes(TRACK_OPEN_APPLICATION.getBytes()).toString(),
					HitCategory.SA
			);
			if (projectId == -1) {
				getActionProcessor().process(ProjectEvents.choose());
			} else {
				// A missing or inactive project shows an error and shuts down with -1, except in
				// GUI tests; the boot event is still sent with whatever getProjectById returned.
				Project project = _connection.getProjectById(projectId);
				if (project == null || !project.isActive()) {
					CMSDialog.showErrorDialog(getResourceBundle().getString("fs-resource.fs.client.ProjectGoneError"));
					if (!GuiUtil.isGuiTest()) {
						_clientEnvironment.shutdown(-1);
					}
				}
				if (project != null) {
					TrackingUtil.track(specialistsBroker, TRACK_OPEN_APPLICATION,
							UUID.nameUUIDFromBytes(TRACK_OPEN_APPLICATION.getBytes()).toString(),
							HitCategory.SA,
							project.getName()
					);
				}
				getActionProcessor().process(ProjectEvents.boot(project));
			}
			// The MIME type agent is required only after the project choice or boot has been
			// started.
			specialistsBroker.requireSpecialist(MimeTypeAgent.TYPE);
		}, "SA-ReconnectHandler");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Hides its dialog on the first key press or mouse press; key release and key typed do
	 * nothing.
	 */
	@findbugs.SuppressWarnings("RI_REDUNDANT_INTERFACES")
	private static class DialogCloser extends MouseAdapter implements KeyListener, MouseListener {

		private final JDialog _toClose;

		private DialogCloser(final JDialog dialog) {
			_toClose = dialog;
		}

		@Override
    public void mousePressed(MouseEvent e) {
      _toClose.setVisible(false);
    }

		@Override
    public void keyPressed(KeyEvent ke) {
			_toClose.setVisible(false);
		}

		@Override
		public void keyReleased(final KeyEvent ke) {
			// do nothing
		}

		@Override
		public void keyTyped(final KeyEvent ke) {
			// do nothing
		}
	}
}
