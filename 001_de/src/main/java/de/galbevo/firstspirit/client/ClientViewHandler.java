/*
 * Lays out the client's main split pane: the editorial tab view goes in slot 1, and an application
 * tab area is created in slot 2, moved into its own frame, or removed, depending on user settings
 * and the current project. Project, connection, user-settings and application-tab models arrive
 * through a private dispatcher set up in getModelTypes and update shared fields. handleSettings
 * then schedules view changes on the Swing thread. As action handler and grantor, the class reacts
 * to startup, exit-save, browser-engine and split-view events. It caches loaded browser engines
 * per factory class name and keeps their factories in ClientViewModel, whose startup flag gates
 * content preview updates.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessingComponent;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.RunsInEDTProxyFactory;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.HomepageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.control.FocusEffectingModelsHandler;
import de.galbevo.firstspirit.client.control.HomepageAgentImpl;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.control.UserSettingsProvider;
import de.galbevo.firstspirit.client.control.UserSettingsProviderImpl;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.AppTabConfig;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabsEvents;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabsHandler;
import de.galbevo.firstspirit.client.gui.applications.ApplicationVisibilityObserver;
import de.galbevo.firstspirit.client.gui.applications.Browser;
import de.galbevo.firstspirit.client.gui.applications.BrowserEngine;
import de.galbevo.firstspirit.client.gui.applications.BrowserFactory;
import de.galbevo.firstspirit.client.gui.applications.Engine;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.applications.FsBrowserHost;
import de.galbevo.firstspirit.client.gui.applications.StoreElementPreviewTabConfiguration;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;
import de.galbevo.firstspirit.client.gui.media.MediaApplicationHandler;
import de.galbevo.firstspirit.client.gui.tabbing.FsMainTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tabbing.TabbedView;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.toolbar.ClientToolbarHandler;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.clientapp.EngineFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Coordinates the view on the application.
 */
public class ClientViewHandler implements ModelChangeListener, ActionHandler, ActionGrantor, ModelOwner {
  //------------------------------------------------------------------------------------------------------------------
  // object state
  //------------------------------------------------------------------------------------------------------------------
  /**
   * The type for this model.
   */
  public static final ModelType MODELTYPE = new de.galbevo.common.base.control.ModelType("ClientView");

  /**
   * Fired when all models are set up.
   */
  public static final ActionEventType STARTUP_FINISHED = new ActionEventType("startUpFinished");

  /**
   * Keeps the type of the preview store element tab for the client application center
   */
  public static final String CONTENT_INLINE_PREVIEW = "CONTENT_INLINE_PREVIEW";

  /**
   * Supplies the resource bundle, master frame, connection, user service and store element lookup
   * used throughout.
   */
  private final GuiHost _host;
  /**
   * Slot 1 holds the editorial panel and slot APPLICATION_SLOT holds the application area while it
   * is docked.
   */
  private final FsMultiSplitPane _mainClientSplitPane;
  /**
   * Keyed by public factory class name; a concurrent map because loadEngine is reached both from
   * the runnable passed to GuiUtil.execute and from event handling.
   */
  private final Map<String, Engine> _engineCache;

  /**
   * Same index as the literal 2 checked in the constructor's divider listener.
   */
  private static final int APPLICATION_SLOT = 2;
  /**
   * Null until handleSettings first runs with both a settings model and a project, so the first
   * evaluation always counts as a change.
   */
  private Boolean _needPreviewApps;

  /**
   * Also read by the focus receiver, which only treats an explicit FALSE as "inline preview off";
   * null does not count.
   */
  private Boolean _showInlineContentsPreview;
  /**
   * Null means not yet evaluated; toggleAppCenterArea reads null as false.
   */
  private Boolean _showApplicationsInFrame;

  /**
   * Engine type last applied; handleSettings compares it with BrowserEngineType.getDefault on
   * every pass, and initBrowserTab and STARTUP_FINISHED dereference it.
   */
  private UserSettingsModel.BrowserEngineType _browserEngineType;
  private ApplicationTabsHandler _applicationTabHandler;
  /**
   * Built lazily by getCallbackPreviewHandler and registered with the action processor in the
   * constructor, so focus model changes reach it.
   */
  private ModelChangeDispatcher _callbackPreviewHandler;

  /**
   * Created in getModelTypes, not in the constructor; onModelChange forwards to it, so
   * getModelTypes must have run before model changes are delivered.
   */
  private ModelChangeDispatcher _modelChangeDispatcher;

  /**
   * Non-null only while the application area is shown in a separate frame.
   */
  private JFrame _previewFrame;

  /**
   * Refreshed on each settings pass; decides whether EXIT_SAVE stores frame bounds and whether
   * stored bounds are reapplied when the frame opens.
   */
  private boolean _saveFrameBounds;
  private final UserSettingsProvider _userSettingsProvider;

  // model state
  private ClientViewModel _model;
  /**
   * Receives visibility changes of the application area from the divider listener, from
   * toggleAppCenterArea and from frame mode.
   */
  private ApplicationVisibilityObserver _applicationVisibilityObserver;
  private UserSettingsModel _userSettingsModel;
  private Project _project;
  /**
   * A class object used as the logging category, not a logger instance.
   */
  private static final Class<ClientViewHandler> LOGGER = ClientViewHandler.class;
  private Connection _connection;
  /**
   * Exists only while _appCenterExisting is true; the same panel moves between the split pane and
   * the frame.
   */
  private TabbedViewWrapper _previewPanel;
  private SpecialistsBroker _broker;
  private final ClientToolbarHandler _toolbarHandler;

  /**
   * Recomputed on each application tab model change; true when some tab is not an inline media or
   * content preview, which keeps the area open.
   */
  private boolean _nonPreviewAppTabsExisting = false;
  /**
   * Lets toggleAppCenterArea return early when the area is already in the requested state.
   */
  private boolean _appCenterExisting = false;
  /**
   * Given to ApplicationTabsHandler once; only its delegate is swapped as the application panel is
   * created or dropped.
   */
  private AppTabModelChangeListener _appTabModelChangeListener;

  //------------------------------------------------------------------------------------------------------------------
  // constructors
  //------------------------------------------------------------------------------------------------------------------

  public ClientViewHandler(final GuiHost host, final FsMultiSplitPane mainClientSplitPane,
                           final ClientToolbarHandler toolbarHandler) {
    // Builds the editorial side at once; the application side is created later, when settings or
    // events ask for it.
    _host = host;
    _broker = GuiHostDelegatingSpecialistsBroker.from(host);
    _mainClientSplitPane = mainClientSplitPane;
    _toolbarHandler = toolbarHandler;
    // Fetched from the global LookUp; every handler registered below takes part in action
    // processing from then on.
    ActionProcessor actionProcessor = getActionProcessor();

    // The cast is needed because createTabbedView is called on the implementation type.
    HomepageAgentImpl homepageAgent = (HomepageAgentImpl)_broker.requireSpecialist(HomepageAgent.TYPE);
    final TabbedView tabbedView = homepageAgent.createTabbedView();
    GuiUtil.setGuiTestName(tabbedView.getComponent(), TabbedView.TEST_NAME_TABBED_VIEW + "#editorial");
    // The editorial panel places the editorial toolbar above the tab view.
    final TabbedViewWrapper editorialPanel = new TabbedViewWrapper(tabbedView, _toolbarHandler.getEditorialToolbar());

    final EditorialTabsHandler tabHandler = new EditorialTabsHandler(_broker, editorialPanel);
    actionProcessor.register(tabHandler);
    actionProcessor.register(new FocusCoordinator());
    actionProcessor.register(new FocusEffectingModelsHandler());
    // Registering this dispatcher is what lets focus changes trigger external previews.
    actionProcessor.register(getCallbackPreviewHandler());
    actionProcessor.register(new MediaApplicationHandler(host, actionProcessor));

    _applicationVisibilityObserver = new ApplicationVisibilityObserver();
    // Slot 2 is the application slot, so dragging a divider that shows or hides it updates the
    // observer.
    _mainClientSplitPane.addDividerListener(new FsMultiSplitPane.DividerAdapter() {
      @Override
      public void onSlotVisibilityChange(final int slotIndex, final boolean visible) {
        if (2 == slotIndex) {
          ClientViewHandler.this._applicationVisibilityObserver.visibilityChanged(visible);
        }
      }
    });
    actionProcessor.register(_applicationVisibilityObserver);

    final JComponent editorialComponent = editorialPanel.getComponent();
    // Keeps the editorial view at least 425 pixels wide while keeping its own minimum height.
    editorialComponent.setMinimumSize(new Dimension(425, editorialComponent.getMinimumSize().height));
    _mainClientSplitPane.setComponentAt(1, editorialComponent, 0D);

    // Created before any engine load can happen, since engines load only after settings or events
    // arrive.
    _engineCache = new ConcurrentHashMap<String, Engine>();
    _userSettingsProvider = new UserSettingsProviderImpl(_broker.requireSpecialist(ActionEventsAgent.TYPE));
    _appTabModelChangeListener = new AppTabModelChangeListener();

    // initial set up of preview tabs
    _applicationTabHandler = new ApplicationTabsHandler(_broker, _appTabModelChangeListener);
  }

  private ActionProcessor getActionProcessor() {
    // Looked up on each call rather than stored, so callbacks always use the processor currently
    // registered.
    return LookUp.getNotNull(ActionProcessor.class);
  }


  //------------------------------------------------------------------------------------------------------------------
  // implementation methods of modelowner interface
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public Collection<ModelType> getModelTypes() {
    // Each call builds a new dispatcher and replaces the previous one, dropping the receivers
    // enrolled before.
    _modelChangeDispatcher = new ModelChangeDispatcher();
    ProjectHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
      @Override
      public void onModelChange(final ActionProcess process, final ProjectHandler.Model model) {
        // A null project model is ignored; otherwise the new project triggers both a settings
        // re-evaluation and a title refresh.
        if (model != null) {
          _project = model.getCurrentProject();
          handleSettings();
          updatePreviewFrameTitle();
        }
      }
    });

    ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Connection>() {
      @Override
      public void onModelChange(final ActionProcess process, final Connection model) {
        // May be null; the preview frame title then shows no user and the server name "unknown".
        _connection = model;
        updatePreviewFrameTitle();
      }
    });


    UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher, new ModelChangeReceiver<UserSettingsModel>() {
      @Override
      public void onModelChange(final ActionProcess process, final UserSettingsModel model) {
        // Stored even when null, in which case handleSettings only logs.
        _userSettingsModel = model;
        handleSettings();
      }
    });
    ApplicationTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ApplicationTabsHandler.TabSelectionModel>() {
      @Override
      public void onModelChange(final ActionProcess process, final ApplicationTabsHandler.TabSelectionModel model) {
        // Reset before each evaluation so the flag reflects only the current set of tabs.
        _nonPreviewAppTabsExisting = false;
        if (model != null) {
          int size = model.getSize();
          // An empty tab set closes the area only once settings say previews are not needed; while
          // _needPreviewApps is still null nothing is closed.
          if (size == 0 && (_needPreviewApps != null && _needPreviewApps == false)) {
            toggleAppCenterArea(false);
          } else {
            // The evaluator returns false as soon as a tab that is not an inline preview is found
            // and true to go on.
            model.traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
              @Override
              public boolean evaluate(final TabContext context, final TabConfiguration configuration) {
                // Application tabs count as previews only when their identifier starts with
                // MEDIA_INLINE_PREVIEW. Other tabs count only when their registration status
                // carries CONTENT_INLINE_PREVIEW, and a missing status counts as a non-preview
                // tab.
                if (configuration instanceof AppTabConfig) {
                  if (!configuration.getIdentifier().startsWith("MEDIA_INLINE_PREVIEW")) {
                    _nonPreviewAppTabsExisting = true;
                    return false;
                  }
                } else {
                  final ClientApplicationManager.AppTabRegisterStatus status = model.getStatus(context);
                  if (status == null || !CONTENT_INLINE_PREVIEW.equals(status.getIdentifier())) {
                    _nonPreviewAppTabsExisting = true;
                    return false;
                  }
                }
                return true;
              }
            });
          }
        }
      }
    });
    // Returns the model types the dispatcher now listens for, so the caller delivers exactly those
    // changes to onModelChange.
    return _modelChangeDispatcher.getModelTypes();
  }

  /**
   * Lets other components receive this handler's model: the unit casts the event's model to
   * ClientViewModel, and the type check skips events of other model types.
   */
  public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<ClientViewModel> receiver) {
    ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
      @Override
      public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
        if (event.getType() == MODELTYPE) {
          ClientViewModel model = (ClientViewModel)event.getModel();
          receiver.onModelChange(process, model);
        }
      }
    };
    dispatcher.register(MODELTYPE, unit);
  }


  /**
   * Does nothing but log until both user settings and a project are known. It derives the wanted
   * state, notes which parts differ from the last pass, and stores the new values before
   * scheduling view work. Example: on the first pass with contents preview on and media preview
   * off, needPreviewApps is true. Since _needPreviewApps was null, needPreviewAppsChanged is true
   * and the Swing task calls updateNeedApplications.
   */
  private void handleSettings() {
    if (_userSettingsModel != null && _project != null) {
      final boolean showInlineContentsPreview = _userSettingsModel.isInlineContentsPreviewActive(_project);
      final boolean showInlineMediaPreview = _userSettingsModel.isInlineMediaPreviewActive(_project);
      final boolean needPreviewApps = showInlineContentsPreview || showInlineMediaPreview;
      // Preview applications are needed when either the contents or the media inline preview is
      // active for the project.
      final boolean needPreviewAppsChanged = _needPreviewApps == null || _needPreviewApps.booleanValue() != needPreviewApps;
      _needPreviewApps = needPreviewApps;

      // Only the exact value "yes" enables frame mode; a missing value or any other text means
      // docked.
      final boolean showApplicationsInFrame = "yes".equals(_userSettingsModel.get("inlinePreviewInAdditionalFrame"));
      final boolean showApplicationAsFrameChanged = _showApplicationsInFrame == null || _showApplicationsInFrame.booleanValue() != showApplicationsInFrame;
      _showApplicationsInFrame = showApplicationsInFrame;

      final boolean showInlinePreviewChanged = _showInlineContentsPreview == null || _showInlineContentsPreview.booleanValue() != showInlineContentsPreview;
      _showInlineContentsPreview = showInlineContentsPreview;

      _saveFrameBounds = _userSettingsModel.saveAndReuseFrameBounds();

      // The engine type comes from BrowserEngineType.getDefault, not from the settings model;
      // Objects.equal treats the first pass, with a null field, as a change.
      final UserSettingsModel.BrowserEngineType browserEngineType = UserSettingsModel.BrowserEngineType.getDefault();
      final boolean browserEngineChanged = !Objects.equal(browserEngineType, _browserEngineType);
      if (browserEngineChanged) {
        _browserEngineType = browserEngineType;
        // Stores the default in the view model so that lookups for EngineType.DEFAULT resolve to
        // this engine.
        _model.setDefaultEngineType(browserEngineType);
      }
      // Only the first matching change is acted on, in the order need-apps, engine, frame mode,
      // content preview. Example: if the preview need and frame mode change together, only
      // updateNeedApplications runs, and opening the area still honours frame mode because
      // toggleAppCenterArea reads the stored field.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (needPreviewAppsChanged) {
            updateNeedApplications(needPreviewApps, showApplicationsInFrame, showInlineContentsPreview);
          } else if (browserEngineChanged) {
            // A new engine is applied by closing the content preview tabs and then reopening them,
            // and only while the contents preview is shown.
            if (showInlineContentsPreview) {
              updateContentPreview(false);
              updateContentPreview(true);
            }
          } else if (showApplicationAsFrameChanged) {
            updateApplicationsInFrame(showApplicationsInFrame);
          } else if (showInlinePreviewChanged) {
            updateContentPreview(showInlineContentsPreview);
          }
        }
      });
    } else {
      Logging.logDebug("handleSettings (us=" + _userSettingsModel + ", p=" + _project + ")", LOGGER);
    }
  }

  /**
   * Closes the area only when no non-preview application tabs exist, so other applications stay
   * visible. It then updates the content preview, and its callback fires STARTUP_FINISHED. Before
   * startup has finished, updateContentPreview does nothing and this callback is not called.
   */
  private void updateNeedApplications(final boolean needApplications, final boolean showApplicationsInFrame, final boolean showInlineContentsPreview) {
    if (!needApplications) {
      // no special editor support has been found -> we can close the app area if there exist no other apps
      if (!_nonPreviewAppTabsExisting) {
        toggleAppCenterArea(false);
      }
    } else {
      toggleAppCenterArea(true);
    }
    updateContentPreview(showInlineContentsPreview, new DoneCallback() {
      @Override
      public void onDone() {
        // Both outcomes fire STARTUP_FINISHED, so startup handling runs whether or not the preview
        // tab opened.
        getActionProcessor().process(new DefaultActionEvent(STARTUP_FINISHED));
      }

      @Override
      public void onFailure(Throwable cause) {
        // A failed preview open is not reported further; the same event goes out as on success.
        getActionProcessor().process(new DefaultActionEvent(STARTUP_FINISHED));
      }
    });
  }

  /**
   * Returns at once when the area already matches the request, so repeated open or close calls
   * cause no rebuild.
   */
  private void toggleAppCenterArea(final boolean open) {
    if (open == _appCenterExisting) {
      return;
    }
    // The body runs through EventDispatchThreadHelper.invokeAndWait, so the Swing changes and the
    // flag updates happen before this method returns.
    EventDispatchThreadHelper.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        // A settings value not yet evaluated is read as docked.
        final boolean showApplicationsInFrame = _showApplicationsInFrame != null && _showApplicationsInFrame;
        if (open) {
          // Each opening builds a new tab view and panel with the application toolbar; setting it
          // as delegate makes tab model events reach the new view.
          _previewPanel = new TabbedViewWrapper(new TabbedView(new FsMainTabStyle(), false), _toolbarHandler.getApplicationToolbar());
          _appTabModelChangeListener.setViewDelegate(_previewPanel);
          _appCenterExisting = true;
          // Places the new panel either in its own frame or in the application slot.
          updateApplicationsInFrame(showApplicationsInFrame);
          _applicationVisibilityObserver.visibilityChanged(true);
        } else {
          // Closing removes the slot and any frame, and clears the delegate so that later tab
          // events are dropped.
          _mainClientSplitPane.removeComponentAt(APPLICATION_SLOT);
          if (_previewFrame != null) {
            _previewFrame.dispose();
            _previewFrame = null;
          }
          _previewPanel = null;
          _appTabModelChangeListener.setViewDelegate(null);
          _appCenterExisting = false;
          _applicationVisibilityObserver.visibilityChanged(false);
        }
      }
    });

  }

  /**
   * Does nothing while no application area exists. Otherwise it moves the existing panel into a
   * new frame or back into the application slot.
   */
  private void updateApplicationsInFrame(final boolean showApplicationsInFrame) {
    if (!_appCenterExisting) {
      return;
    }
    if (showApplicationsInFrame) {
      // The panel leaves the split pane before being added to the frame.
      _mainClientSplitPane.removeComponentAt(APPLICATION_SLOT);
      _previewFrame = new JFrame(getPreviewFrameTitle().toString());
      _previewFrame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(final WindowEvent e) {
          // Closing the frame only switches the setting to "no". That change comes back through
          // handleSettings as a frame-mode change and docks the panel again.
          final ActionEvent changeUserSetting = UserSettingsHandler.changeUserSetting(Pair.create("inlinePreviewInAdditionalFrame", "no"));
          getActionProcessor().process(changeUserSetting);
        }
      });
      _previewFrame.setIconImages(IconLibrary.getWindowIconImages());
      _previewFrame.add(_previewPanel.getComponent());
      _previewFrame.pack();
      // Starts at a fixed 1024 by 864 size after packing; stored bounds replace it only when
      // saving is enabled and a bounds string exists.
      _previewFrame.setSize(1024, 864);
      final String boundsString = _userSettingsModel.get("jc.previewframe.bounds");
      if (_saveFrameBounds && boundsString != null) {
        GuiUtil.reuseFrameBounds(_userSettingsModel.isPreviewFrameMaximized(), boundsString, _previewFrame);
      }
      _applicationVisibilityObserver.visibilityChanged(true);
      _previewFrame.setVisible(true);
    } else {
      // The panel is detached from its current parent, for example the frame, before it is added
      // to the slot.
      JComponent component = _previewPanel.getComponent();
      Container parent = component.getParent();
      if (parent != null) {
        parent.remove(component);
      }
      if (_previewFrame != null) {
        _previewFrame.dispose();
        _previewFrame = null;
      }
      _mainClientSplitPane.setComponentAt(APPLICATION_SLOT, _previewPanel.getComponent());
      GuiUtil.setGuiTestName(_previewPanel.getComponent(), TabbedView.TEST_NAME_TABBED_VIEW + "#Applications");
      // Divider positions are reused unless the setting is exactly "no", so a missing value means
      // reuse.
      final boolean reuseDividerLocations = !"no".equals(_userSettingsModel.get("jc.save_reuse_divider_locations"));
      final Map<Integer,Integer> dividerLocations = _userSettingsModel.getJcDividerLocations();
      // Only divider 1 is restored, and only when the map has more than one entry; for example a
      // map {0=300, 1=900} moves divider 1 to 900.
      if (reuseDividerLocations && dividerLocations.size() > 1) {
        final Integer location = dividerLocations.get(1);
        _mainClientSplitPane.setDividerLocation(1, location);
      }
    }
  }

  /**
   * Acts only after startup has finished. When the preview is wanted and activated for the
   * project, it opens a browser tab with no progress listener. Otherwise it closes every store
   * element preview tab and reports done. The callback may be null.
   */
  private void updateContentPreview(final boolean showInlineContentsPreview, final DoneCallback callback) {
    if (getModel().isStartUpFinished()) {
      if (showInlineContentsPreview && ClientUtil.isContentsInlinePreviewActivated(_project)) {
        initBrowserTab(null, callback);
      } else {
        final ApplicationTabsHandler.TabSelectionModel model = _applicationTabHandler.getModel();
        model.traverse(StoreElementPreviewTabConfiguration.class, new TabModelReader.TabContextEvaluator<StoreElementPreviewTabConfiguration>() {
          @Override
          public boolean evaluate(final TabContext context, final StoreElementPreviewTabConfiguration configuration) {
            // close preview tabs
            model.closeTab(context);
            // Returning true goes on with the traversal, so every preview tab is closed, not just
            // the first.
            return true;
          }
        });
        if (callback != null) {
          callback.onDone();
        }
      }
    }
  }

  private void updateContentPreview(final boolean showInlineContentsPreview) {
    // Used where no completion signal is needed.
    updateContentPreview(showInlineContentsPreview, null);
  }


  private void updatePreviewFrameTitle() {
    // The title only matters while the application area is shown as a frame.
    if (_previewFrame == null) {
      return;
    }
    _previewFrame.setTitle(getPreviewFrameTitle().toString());
  }

  /**
   * Built from the localized preview label followed by a bracketed part with the project name, the
   * user label and login name, and "@" plus the server host. Parts whose source is missing are
   * left out, except the server, which falls back to "unknown" when there is no connection.
   */
  private StringBuilder getPreviewFrameTitle() {
    final StringBuilder title = new StringBuilder(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Preview"));
    title.append(" - [");
    final User user = _connection != null ? _connection.getUser() : null;
    // The connection is cast to ServerConnection to reach the server host name.
    final String serverName = _connection != null ? ((ServerConnection)_connection).getServerConnection().getServerHostname() : "unknown";
    if (_project != null) {
      title.append(_project.getName());
    }
    if (user != null) {
      title.append(" (").append(_host.getResourceBundle().getString("global_User")).append(": ").append(user.getLoginName()).append(") - ");
    }
    if (serverName != null) {
      title.append(" @ ").append(serverName);
    }
    title.append(']');
    return title;
  }

  /**
   * Reads the current engine type, so handleSettings must have set it first. The engine loads
   * asynchronously; the preview tab is then opened with a CONTENT_INLINE_PREVIEW status, which is
   * what the tab model receiver recognises as a content preview.
   */
  private void initBrowserTab(final ProgressListener listener, final DoneCallback callBack) {
    final Browser.Type browserType = _browserEngineType.getBrowserType();
    final String factoryName = _browserEngineType.getFactoryName();
    final String title = _browserEngineType.getTitle();
    loadEngine(factoryName, title, listener, new UnaryProcedure<BrowserEngine>() {
      @Override
      public void invoke(final BrowserEngine browserEngine) {
        // Checked again after loading, since the setting may have changed meanwhile. A null
        // engine, from a failed load, or a disabled preview only reports done, without opening a
        // tab.
        if (browserEngine != null && _showInlineContentsPreview) {
          final BrowserFactory factory = new BrowserFactory(browserEngine, new FsBrowserHost(browserType, _broker));
          StoreElementPreviewTabConfiguration configuration = new StoreElementPreviewTabConfiguration(_broker, factory);
          ApplicationTabsEvents.openApplication(configuration,
              true, 0, new ClientApplicationManager.AppTabRegisterStatus(CONTENT_INLINE_PREVIEW, false, false, false), callBack);
        } else if (callBack != null) {
          callBack.onDone();
        }
      }
    });
  }


  /**
   * Runs the synchronous loader through GuiUtil.execute. Any exception is logged and the callback
   * receives null, so callers get an answer on failure as well.
   */
  private void loadEngine(final String publicClassName, final String engineTitle, final ProgressListener listener, final UnaryProcedure<BrowserEngine> callBack) {
    GuiUtil.execute(new Runnable() {
      @Override
      public void run() {
        try {
          final BrowserEngine engine = (BrowserEngine) loadEngine(publicClassName, engineTitle, listener);
          callBack.invoke(engine);
        } catch (Exception e) {
          Logging.logError(e.toString(), e, LOGGER);
          callBack.invoke(null);
        }
      }
    });

  }


  /**
   * A cache hit returns at once. On a miss, the factory class is fetched from the server's module
   * manager by its public class name, instantiated, asked to check or update its engine, and then
   * asked for the engine. Any exception is wrapped in an IllegalStateException naming the class.
   */
  private Engine loadEngine(final String publicClassName, final String engineTitle, final ProgressListener listener) {
    try {
      Engine engine = _engineCache.get(publicClassName);
      if (engine == null) {
        ProgressBarFrame progress = null;
        ProgressListener progressListener = listener;
        // Without a caller-supplied listener, a progress frame owned by the master frame shows the
        // update and is hidden in the finally block, even on failure.
        if (progressListener == null) {
          progress = new ProgressBarFrame(_host.getMasterFrame(),
              _host.getResourceBundle().getString("fs-resource.fs.client.ClientViewHandler.BrowserEngineUpdate", engineTitle), false, true, 1000);
          progress.setVisible(true);
          progressListener = progress;
        }
        try {
          ModuleManager moduleManager = ((ServerConnection)_host.getConnection()).getManager(ModuleManager.class);
          final Class<? extends EngineFactory> factoryClass = moduleManager.getPublicClass(publicClassName, EngineFactory.class);
          @SuppressWarnings("rawtypes")
          final EngineFactory<?> factory = factoryClass.newInstance();
          factory.checkUpdateEngine(_host, progressListener);
          engine = factory.getEngine();
          // A null engine is not cached, so the next call tries the factory again.
          if (engine != null) {
            _engineCache.put(publicClassName, engine);
          }
        } finally {
          if (progress != null) {
            progress.setVisible(false);
          }
        }
      }
      return engine;
    } catch (Exception e) {
      throw new IllegalStateException("Error loading engine '" + publicClassName + "' - " + e, e);
    }
  }


  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    // All model changes go through the dispatcher built in getModelTypes.
    _modelChangeDispatcher.onModelChange(process, event);
  }

  @Override
  public Collection<ActionEventType> getGrantTypes() {
    // STARTUP_FINISHED, EXIT_SAVE, INIT_BROWSER_ENGINE and LOAD_BROWSER_ENGINE are granted here;
    // OPEN_SPLITVIEW and OPEN_APPCENTER_AREA are only handled.
    return Arrays.asList(ApplicationEvents.EXIT_SAVE, ApplicationEvents.INIT_BROWSER_ENGINE,
        ApplicationEvents.LOAD_BROWSER_ENGINE, STARTUP_FINISHED);
  }

  @Override
  public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
    if (event.getType() == STARTUP_FINISHED) {
      return Grant.grant();
    } else if (event.getType() == ApplicationEvents.EXIT_SAVE) {
      // When frame bounds are saved, exit waits for a user settings change to be granted first.
      return _saveFrameBounds ? Grant.require(UserSettingsHandler.changeUserSettings(null)) : Grant.grant();
    } else if (event.getType() == ApplicationEvents.INIT_BROWSER_ENGINE) {
      return Grant.grant();
    } else if (event.getType() == ApplicationEvents.LOAD_BROWSER_ENGINE) {
      // Engine loading is refused when the content inline preview is not activated for the current
      // project.
      if (!ClientUtil.isContentsInlinePreviewActivated(_project)) {
        return Grant.reject();
      } else {
        return Grant.grant();
      }
    }
    // Reached only for a type missing from getGrantTypes.
    throw new IllegalArgumentException("unknown event type '" + event.getType() + '\'');
  }

  @Override
  public ModelType getModelType() {
    return MODELTYPE;
  }

  @Override
  public ClientViewModel getModel() {
    // Created on first use and then reused, so every caller sees the same startup flag and factory
    // map.
    if (_model == null) {
      _model = new ClientViewModel();
    }
    return _model;
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Arrays.asList(
        ApplicationEvents.EXIT_SAVE, ApplicationEvents.INIT_BROWSER_ENGINE, ApplicationEvents.OPEN_SPLITVIEW,
        ApplicationEvents.LOAD_BROWSER_ENGINE, ApplicationEvents.OPEN_APPCENTER_AREA, STARTUP_FINISHED
    );
  }

  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
    // Opens the area if absent, docked or framed according to the stored settings, and ignores the
    // request otherwise.
    if (event.getType() == ApplicationEvents.OPEN_APPCENTER_AREA) {
      if (!_appCenterExisting) {
        toggleAppCenterArea(true);
      }
      return Handle.done();
    } else if (event.getType() == ApplicationEvents.EXIT_SAVE) {
      // Acts only in frame mode with bound saving on: it reads bounds and the maximized flag,
      // hides the frame, and returns a settings change as follow-up. Otherwise nothing is stored.
      if (_saveFrameBounds && _previewFrame != null) {
        final Pair<String, String> bounds2Maximized = GuiUtil.getFrameUserSettings(_previewFrame);
        final Map<String, String> settings = new HashMap<String, String>();
        settings.put("jc.previewframe.bounds", bounds2Maximized.getKey());
        settings.put("jc.previewframe.maximized", bounds2Maximized.getValue());
        _previewFrame.setVisible(false);
        return Handle.handle(HandleResult.IGNORE, UserSettingsHandler.changeUserSettings(settings));
      }
      return Handle.done();
    } else if (event.getType() == ApplicationEvents.LOAD_BROWSER_ENGINE) {
      // Missing event data means DEFAULT, and DEFAULT maps to the engine type already applied when
      // there is one. Example: null data after handleSettings has run uses _browserEngineType.
      final EngineType data = (EngineType) event.getData();
      final EngineType type = data != null ? data : EngineType.DEFAULT;
      final UserSettingsModel.BrowserEngineType browserEngineType;
      if (type == EngineType.DEFAULT && _browserEngineType != null) {
        browserEngineType = _browserEngineType;
      } else {
        browserEngineType = UserSettingsModel.BrowserEngineType.getBrowserEngineTypeFor(type);
      }
      final BrowserFactory browserFactory = getModel().getBrowserFactory(browserEngineType.getEngineType());


      // An existing factory for that engine type means nothing needs to load.
      if (browserFactory != null) {
        return Handle.done();
      }
      // Loads synchronously and without catching; a load failure propagates as the
      // IllegalStateException from loadEngine.
      BrowserEngine engine = (BrowserEngine) loadEngine(browserEngineType.getFactoryName(), browserEngineType.getTitle(), null);
      getModel().setBrowserFactory(
          browserEngineType.getEngineType(),
          new BrowserFactory(engine, new FsBrowserHost(browserEngineType.getBrowserType(), _broker))
      );
      process.markChanged(this);
      return Handle.done();
    } else if (event.getType() == STARTUP_FINISHED) {
      // Sets the startup flag first, which lets later updateContentPreview calls act. An engine
      // load failure is only logged, so the default type and the change mark are still applied.
      getModel().setStartUpFinished(true);
      if (ClientUtil.isContentsInlinePreviewActivated(_project)) {
        try {
          BrowserEngine engine = (BrowserEngine) loadEngine(_browserEngineType.getFactoryName(), _browserEngineType.getTitle(), null);
          BrowserFactory factory = new BrowserFactory(engine, new FsBrowserHost(_browserEngineType.getBrowserType(), _broker));
          getModel().setBrowserFactory(_browserEngineType.getEngineType(), factory);
        } catch (Exception e) {
          Logging.logError(e.getMessage(), e, LOGGER);
        }
      }
      getModel().setDefaultEngineType(_browserEngineType);
      // Marks the model changed so receivers enrolled through enrolForDispatch see the new factory
      // and flag.
      process.markChanged(this);
      return Handle.done();
    } else if (event.getType() == ApplicationEvents.INIT_BROWSER_ENGINE) {
      if (ClientUtil.isContentsInlinePreviewActivated(_project)) {
        // Event data is used as a progress listener only when it is one. Unlike
        // updateContentPreview, this path does not wait for the startup flag.
        ProgressListener progressListener = (event.getData() instanceof ProgressListener) ? (ProgressListener)event.getData() : null;
        initBrowserTab(progressListener, new DoneCallback() {
          @Override
          public void onDone() {
            getActionProcessor().process(new DefaultActionEvent(STARTUP_FINISHED));
          }

          @Override
          public void onFailure(Throwable cause) {
            getActionProcessor().process(new DefaultActionEvent(STARTUP_FINISHED));
          }
        });
      } else {
        // Without an activated preview, startup is reported finished at once.
        getActionProcessor().process(new DefaultActionEvent(STARTUP_FINISHED));
      }
      return Handle.done();
    } else if (event.getType() == ApplicationEvents.OPEN_SPLITVIEW) {
      // Handling stops when there is no scope, or when the scope is APPLICATION and the pane has
      // at most two slots.
      final ApplicationEvents.VisibilityChange changeEvent = (ApplicationEvents.VisibilityChange) event;

      final ApplicationEvents.SplitViewScope scope = changeEvent.getScope();
      if (scope == null) {
        return Handle.done();
      }
      if (scope == ApplicationEvents.SplitViewScope.APPLICATION && _mainClientSplitPane.getSlotCount() <= 2) {
        return Handle.done();
      }
      final Boolean visible = changeEvent.getData();
      // Opens or closes the application area first when its state differs from the requested
      // visibility.
      if (!Objects.equal(_appCenterExisting, visible)) {
        // auto-show / auto hide preview center area
        toggleAppCenterArea(visible.booleanValue());
      }
      // change visibility
      _mainClientSplitPane.changeSlotVisibility(scope.ordinal(), visible);
      // The slot index is the scope's ordinal, so the scope constants must follow the slot order.
      return Handle.done();
    } else {
      throw new IllegalArgumentException("unknown event type '" + event.getType() + '\'');
    }
  }


  /**
   * Built once. It previews a focused element externally when the focus is PREVIEW_ONLY without
   * TREAT_INTERNAL, and either inline preview is explicitly off or SHOW_EXTERNAL is set. Only
   * store elements that are GuiPreviewable are handled.
   */
  private ActionProcessingComponent getCallbackPreviewHandler() {
    if (_callbackPreviewHandler == null) {
      _callbackPreviewHandler = new ModelChangeDispatcher();
      FocusCoordinator.enrolForDispatch(_callbackPreviewHandler, new ModelChangeReceiver<FocusCoordinator.Model>() {
        @Override
        public void onModelChange(final ActionProcess process, final FocusCoordinator.Model model) {
          if (model != null) {
            if (model.contains(FocusEvents.Qualifier.PREVIEW_ONLY) &&
                !model.contains(FocusEvents.Qualifier.TREAT_INTERNAL) &&
                (Boolean.FALSE.equals(_showInlineContentsPreview) || model.contains(FocusEvents.Qualifier.SHOW_EXTERNAL))) {
              // preview is handled externally
              IDProvider node = FocusUtil.retrieveNode(_host.getUserService(), model.getFocus());
              GuiStoreElement guiStoreElement = _host.getGuiStoreElement(node);
              if (guiStoreElement instanceof GuiPreviewable) {
                ((GuiPreviewable) guiStoreElement).previewExternally(model);
              }
            }
          }
        }
      });
    }
    return _callbackPreviewHandler;
  }

  //------------------------------------------------------------------------------------------------------------------
  // inner classes
  //------------------------------------------------------------------------------------------------------------------

  /**
   * The model of the <code>ClientViewHandler</code>
   */
  public static class ClientViewModel {
    /**
     * Set by STARTUP_FINISHED handling; updateContentPreview does nothing until it is true.
     */
    private boolean _startUpFinished;
    /**
     * A concurrent map, which does not accept null values, so setBrowserFactory removes the entry
     * instead of storing null.
     */
    private Map<EngineType, BrowserFactory> _type2Factories = new ConcurrentHashMap<EngineType, BrowserFactory>();
    /**
     * Only the engine type of the applied BrowserEngineType is kept, and it is used to resolve
     * DEFAULT lookups.
     */
    private EngineType _defaultEngineType;

    public boolean isStartUpFinished() {
      return _startUpFinished;
    }

    public void setStartUpFinished(final boolean startUpFinished) {
      _startUpFinished = startUpFinished;
    }

    public void setBrowserFactory(final EngineType type, final BrowserFactory factory) {
      if (factory == null) {
        _type2Factories.remove(type);
      } else {
        _type2Factories.put(type, factory);
      }
    }

    public void setDefaultEngineType(final UserSettingsModel.BrowserEngineType browserEngineType) {
      _defaultEngineType = browserEngineType.getEngineType();
    }

    /**
     * DEFAULT is replaced by the stored default type, and on macOS any type other than CHROME is
     * replaced by CHROME's engine type. Example: DEFAULT with stored default X on macOS ends up
     * looking up CHROME. The result is null when no factory was stored for the resolved type.
     */
    public BrowserFactory getBrowserFactory(final EngineType type) {
      EngineType engineType = type;
      if (engineType == EngineType.DEFAULT && _defaultEngineType != null) {
        engineType = _defaultEngineType;
      }
      if (OsUtil.isMacOSX() && engineType != EngineType.CHROME) {
        // only chrome is supported in a mac environment
        Logging.logInfo("The browser '" + engineType + "' is not supported in a mac environment, using chrome instead.", LOGGER);
        engineType = UserSettingsModel.BrowserEngineType.CHROME.getEngineType();
      }
      return _type2Factories.get(engineType);
    }
  }

  /**
   * Puts a toolbar above a tabbed view in one panel, and passes tab model events to the view
   * through a proxy made by RunsInEDTProxyFactory.
   */
  private static class TabbedViewWrapper implements TabModelChangeListener {

    private final TabbedView _tabbedView;
    private final JComponent _toolbar;
    private TabModelChangeListener _modelListener;
    private JPanel _component;

    public TabbedViewWrapper(final TabbedView tabbedView, final JComponent toolbar) {
      _tabbedView = tabbedView;
      _toolbar = toolbar;
      _modelListener = RunsInEDTProxyFactory.createRunsInEDTProxy(TabModelChangeListener.class, tabbedView);
    }

    public JComponent getComponent() {
      // Built once, so the panel moved between the split pane and the frame is always the same
      // instance.
      if (_component == null) {
        _component = new JPanel(new BorderLayout(0, 0));
        _component.add(_toolbar, BorderLayout.NORTH);
        _component.add(_tabbedView.getComponent(), BorderLayout.CENTER);
      }
      return _component;
    }

    // passing model changes to view
    @Override
    public void tabInserted(final TabContext insertedTabContext, final int index) {
      // Each tab event is passed on unchanged to the proxy around the tabbed view.
      _modelListener.tabInserted(insertedTabContext, index);
    }

    @Override
    public void tabReplaced(final TabContext newTab, final TabContext replacedTab) {
      _modelListener.tabReplaced(newTab, replacedTab);
    }

    @Override
    public void tabMoved(final TabContext movedTab, final int index) {
      _modelListener.tabMoved(movedTab, index);
    }

    @Override
    public void tabClosed(final TabContext closedTab) {
      _modelListener.tabClosed(closedTab);
    }

    @Override
    public void tabSelected(final TabContext selectedTab) {
      _modelListener.tabSelected(selectedTab);
    }

    @Override
    public void tabInvalidated(final TabContext invalidatedTab) {
      _modelListener.tabInvalidated(invalidatedTab);
    }

    @Override
    public void tabPropertyChanged(final TabContext tabContext, final Object propertyKey) {
      _modelListener.tabPropertyChanged(tabContext, propertyKey);
    }
  }

  /**
   * Forwards tab model changes to the current application view, if there is one.
   */
  private static class AppTabModelChangeListener implements TabModelChangeListener  {

    /**
     * Holds the current application panel, or null while no area exists; events arriving with a
     * null delegate are dropped.
     */
    private TabModelChangeListener _delegate;


    public void setViewDelegate(TabModelChangeListener delegate) {
      _delegate = delegate;
    }


    @Override
    public void tabInserted(final TabContext insertedTabContext, final int index) {
      // Each method reads the delegate once into a local, so the null check and the call see the
      // same value even if setViewDelegate runs in between.
      final TabModelChangeListener delegate = _delegate;
      if (delegate != null) {
        delegate.tabInserted(insertedTabContext, index);
      }
    }

    @Override
    public void tabReplaced(final TabContext newTab, final TabContext replacedTab) {
      final TabModelChangeListener delegate = _delegate;
      if (delegate != null) {
        delegate.tabReplaced(newTab, replacedTab);
      }

    }

    @Override
    public void tabMoved(final TabContext movedTab, final int index) {
      final TabModelChangeListener delegate = _delegate;
      if (delegate != null) {
        delegate.tabMoved(movedTab, index);
      }

    }

    @Override
    public void tabClosed(final TabContext closedTab) {
      final TabModelChangeListener delegate = _delegate;
      if (delegate != null) {
        delegate.tabClosed(closedTab);
      }

    }

    @Override
    public void tabSelected(final TabContext selectedTab) {
      final TabModelChangeListener delegate = _delegate;
      if (delegate != null) {
        delegate.tabSelected(selectedTab);
      }

    }

    @Override
    public void tabInvalidated(final TabContext invalidatedTab) {
      final TabModelChangeListener delegate = _delegate;
      if (delegate != null) {
        delegate.tabInvalidated(invalidatedTab);
      }

    }

    @Override
    public void tabPropertyChanged(final TabContext tabContext, final Object propertyKey) {
      final TabModelChangeListener delegate = _delegate;
      if (delegate != null) {
        delegate.tabPropertyChanged(tabContext, propertyKey);
      }

    }
  }

}
