/*
 * Shows a preview of the store element that has editor focus, in a set of sub-tabs built for that
 * element: a form tab, a snippet tab, one browser tab per active template set and a
 * multi-perspective tab. Model changes arrive through a ModelChangeDispatcher registered with the
 * action events agent. Focus models become FocusRequest objects. processFocusRequest resolves each
 * request, fills in missing values from the last previewed request, rebuilds the tabs through
 * TabSelectionModel.updateFor and then selects the requested tab. Selecting a tab, or installing
 * content in the selected tab, calls triggerRequestProcessingOn. That method either highlights the
 * focus in the existing preview or makes a fresh preview, and then answers the waiting tab with a
 * focus response. Requests that arrive while the application is hidden or the outer tab is not
 * selected are parked and replayed when the application becomes visible.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.base.FsHtmlBorder;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.FocusUtil;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.control.UserSettingsProviderImpl;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.mpp.MPPTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.FsSubTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContentView;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tabbing.TabPropertyChangeEvent;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.client.gui.tabbing.TabbedView;
import de.galbevo.firstspirit.common.UrlProducerComparator;
import de.galbevo.firstspirit.logging.ClientLogging;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ChannelIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * <p>
 * This application view provides client-side preview functionality.
 * </p>
 */
public class StoreElementPreviewView implements TabView {

  /**
   * The class object itself serves as the logging category for every Logging call below.
   */
  private static final Class<StoreElementPreviewView> LOGGER = StoreElementPreviewView.class;

  static {
    // Runs once when the class is loaded and sets the client log level for this class to FINEST.
    ClientLogging.setClassLevel(Level.FINEST, LOGGER);
  }

  private final SpecialistsBroker _broker;
  private final BrowserFactory _engine;
  private final StoreElementPreviewTabConfiguration _configuration;
  private final TabbedView _view;
  /**
   * Holds the preview sub-tabs and a validity flag per tab; a tab that is not valid gets a new
   * preview instead of a highlight.
   */
  private final TabSelectionModel _tabModel;
  /**
   * Given to every TabContext the tab model creates, so content state changes of the sub-tabs are
   * routed back into this view.
   */
  private final PreviewTabModelContext _tabModelContext;
  /**
   * Carries the focus, visibility, user settings and application tab receivers; it is registered
   * at the end of the constructor and unregistered in tearDown.
   */
  private final ModelChangeDispatcher _modelChangeDispatcher;
  /**
   * Optional one-shot action run when the selected tab finishes loading, in place of the focus
   * echo to the editor; getAndSet(null) makes it run at most once.
   */
  private final AtomicReference<Runnable> _revisionMarkup = new AtomicReference<Runnable>();
  /**
   * Outer tab this view lives in; it stays null until setContext, so each use copies it to a local
   * and checks for null first.
   */
  private TabContext _context;
  /**
   * Latest request accepted for preview; triggerRequestProcessingOn works on it whenever a tab is
   * selected or installs content.
   */
  private FocusRequest _currentRequest;
  /**
   * Request whose preview was last made; missing values of new requests are taken from it, and it
   * is the base for deciding whether a reselection is needed.
   */
  private FocusRequest _previewedRequest;
  /**
   * Tab that still owes a focus response for the current request; handlePendingRespond answers it
   * once and then clears it.
   */
  private TabContext _pendingRespondOnTab;
  private final UserSettingsProviderImpl _userSettingsProvider;
  private final GuiPropertiesHandler.GuiPropertyHandler _guiPropertyHandler;
  /**
   * Latest visibility reported; requests are processed at once only while this is true.
   */
  private boolean _applicationVisible;
  /**
   * Request received while hidden or while the outer tab was not selected; only the most recent
   * one is kept.
   */
  private FocusRequest _pendingRequest;
  /**
   * Swing component cached on first call of getViewComponent.
   */
  private JComponent _component;
  /**
   * Set from the user settings; when true, a finished page load sends the focus back to the
   * editor.
   */
  private boolean _followsInlinePreview = false;
  private final ActionEventsAgent _actionEventsAgent;

  /**
   * Connects the tab model to the tabbed view and to tab selection, then enrols four receivers on
   * the dispatcher. No model change can reach this view before the final register call, because
   * the dispatcher is not registered until then.
   */
  public StoreElementPreviewView(final SpecialistsBroker broker, final BrowserFactory engine, final StoreElementPreviewTabConfiguration configuration) {
    _broker = broker;
    _actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
    _engine = engine;
    _configuration = configuration;
    _view = new TabbedView(new FsSubTabStyle(), false);
    _tabModelContext = new PreviewTabModelContext();
    _tabModel = new TabSelectionModel();
    _tabModel.addTabModelListener(_view);
    // Every tab selection, whether by the user or by processFocusRequest, runs the current request
    // against the newly selected tab.
    _tabModel.addTabModelListener(new TabModelChangeListener.Adapter() {
      @Override
      public void tabSelected(final TabContext selectedTab) {
        triggerRequestProcessingOn(selectedTab);
      }
    });
    _userSettingsProvider = new UserSettingsProviderImpl(_actionEventsAgent);
    _guiPropertyHandler = new GuiPropertiesHandler.GuiPropertyHandlerImpl(_actionEventsAgent);
    _modelChangeDispatcher = new ModelChangeDispatcher();
    FocusCoordinator.enrolForDispatch(_modelChangeDispatcher,
                                      new ModelChangeReceiver<FocusCoordinator.Model>() {
                                        @Override
                                        public void onModelChange(final ActionProcess originator, final FocusCoordinator.Model model) {
                                          StoreElementPreviewView.this.handleEditorFocus(model);
                                        }
                                      });
    ApplicationVisibilityObserver.enrolForDispatch(_modelChangeDispatcher,
                                                   new ModelChangeReceiver<ApplicationVisibilityObserver.Model>() {
                                                     @Override
                                                     public void onModelChange(final ActionProcess originator, final ApplicationVisibilityObserver.Model model) {
                                                       StoreElementPreviewView.this.handleApplicationVisibility(model);
                                                     }
                                                   });
    UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher,
                                              new ModelChangeReceiver<UserSettingsModel>() {
                                                @Override
                                                public void onModelChange(final ActionProcess originator, final UserSettingsModel model) {
                                                  // A null settings model leaves the previous
                                                  // follow-inline-preview setting in place.
                                                  if (model != null) {
                                                    _followsInlinePreview = model.clientFollowsInlinePreview(getProject());
                                                  }
                                                }
                                              });
    // Reacts to selection in the outer application tabs: when this preview's own tab becomes
    // selected, the current focus is requested again with PREVIEW as the source.
    ApplicationTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ApplicationTabsHandler.TabSelectionModel>() {
      @Override
      public void onModelChange(final ActionProcess originator, final ApplicationTabsHandler.TabSelectionModel model) {
        final FocusRequest currentRequest1 = _currentRequest;
        if (currentRequest1 == null || currentRequest1.focus == null || model == null) {
          // do nothing
        }
        else {
          final TabContext context = model.getSelectedTab();
          if (context != null) {
            // Only a selected outer tab whose configuration equals this view's configuration
            // counts. Selecting any other application tab does nothing here.
            if (_configuration.equals(context.getConfig())) {
              final EditorIdentifier editorIdentifier = currentRequest1.focus;
              if (editorIdentifier != null) {
                // in case of preview process PREVIEW sign focus edge
                FocusEvents.RequestBuilder builder = FocusEvents.requestOn(editorIdentifier, FocusEvents.Source.PREVIEW).doNotDiscard();
                _actionEventsAgent.process(builder.toEvent(), null);
              }
            }
          }
        }
      }
    });

    // Registration comes last, so every field the receivers use is already set when the first
    // model change arrives.
    _actionEventsAgent.register(_modelChangeDispatcher, null);
  }

  /**
   * Synchronized so the reader sees the value written in the synchronized block of
   * processFocusRequest.
   */
  private synchronized FocusRequest getCurrentRequest() {
    return _currentRequest;
  }

  /**
   * Synchronized for the same reason as getCurrentRequest.
   */
  private synchronized FocusRequest getPreviewedRequest() {
    return _previewedRequest;
  }

  /**
   * Does nothing while updateFor is rearranging tabs, when there is no current request, or when
   * the tab's configuration is not a HighlightProcessor. A valid tab first tries focusOn.
   * Otherwise the processor is asked for a preview producer, which gets !isValid and the request
   * modes plus FULL_QUALIFIED and SINGLE_SIGN_ON. Each branch that reaches the processor answers
   * the waiting tab through handlePendingRespond.
   */
  private synchronized void triggerRequestProcessingOn(final TabContext tab) {
    final FocusRequest currentRequest = getCurrentRequest();
    if (tab != null && currentRequest != null && !_tabModel.isAdjusting()) {
      final Object config = tab.getConfig();
      if (config instanceof HighlightProcessor) {
        final boolean isValid = _tabModel.isValid(tab);
        // Because of the short circuit, a tab that is not valid never tries to highlight and
        // always goes on to build a preview.
        final boolean focusable = isValid && focusOn(currentRequest, tab);
        if (!focusable) {
          // Works on a copy, so the two extra modes are not added to the request's own mode set.
          EnumSet<FocusEvents.PreviewMode> modes = EnumSet.copyOf(currentRequest.modes);
          modes.add(FocusEvents.PreviewMode.FULL_QUALIFIED);
          modes.add(FocusEvents.PreviewMode.SINGLE_SIGN_ON);
          HighlightProcessor processor = (HighlightProcessor) config;
          HighlightProcessor.PreviewProducer previewProducer = processor.getPreviewProducer(currentRequest.previewNode,
                                                                 currentRequest.subNode, currentRequest.language,
                                                                 currentRequest.revision, currentRequest.isRelease,
                                                                 currentRequest.refreshPreview,
                                                                 !isValid, modes,
                                                                 currentRequest.urlQueryString);
          // No producer means this tab cannot preview the node; the waiting tab gets a negative
          // answer, and the code below still marks the tab valid and records the request as
          // previewed.
          if (previewProducer == null) {
            handlePendingRespond(false);
          }
          else {
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("triggering preview on " + currentRequest, LOGGER);
            }
            // The flags are cleared before make(), so selecting the tab again later does not force
            // another rebuild for the same request.
            currentRequest.triggerPreview = false;
            currentRequest.refreshPreview = false;
            currentRequest.demandElement = false;
            // If make fails, the method returns before the tab is marked valid and before
            // _previewedRequest is replaced.
            if (!previewProducer.make()) {
              if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("failed to make preview on " + currentRequest, LOGGER);
              }
              handlePendingRespond(false);
              return;
            }
            // The tab title is updated only after a successful make, and the positive answer is
            // sent only then.
            updateStatus(currentRequest);
            handlePendingRespond(true);
          }
          // A valid tab lets the next selection use focusOn instead of building the preview again.
          _tabModel.setValidity(tab, true);
          _previewedRequest = currentRequest;
        }
        else {
          handlePendingRespond(focusable);
        }
      }
    }
  }

  /**
   * Sends one focus response, carrying the current focus, to the tab stored by processFocusRequest
   * and clears the reference, so a later selection does not answer twice. It does nothing when no
   * tab is waiting or no request is current.
   */
  private synchronized void handlePendingRespond(final boolean found) {
    final FocusRequest currentRequest = _currentRequest;
    if (_pendingRespondOnTab != null && currentRequest != null) {
      final ActionEvent response = FocusEvents.respond(currentRequest.focus, found, FocusEvents.Source.PREVIEW);
      _pendingRespondOnTab.contentStateChanged(response);
      _pendingRespondOnTab = null;
    }
  }

  /**
   * Returns true when the request is handled without a new preview, and expects the tab's
   * configuration to be a HighlightProcessor. First it asks the processor to highlight the focus;
   * a null focus passes an empty map. A non-empty result means success. After that it compares the
   * request with the last previewed request for cases that can be accepted without any
   * highlighting.
   */
  private boolean focusOn(final FocusRequest request, final TabContext tab) {
    final EditorIdentifier newFocus = request.focus;
    if (tab != null) {
      final HighlightProcessor processor = (HighlightProcessor) tab.getConfig();
      final Map<EditorIdentifier, FsHtmlBorder> highlights;
      if (newFocus == null) {
        highlights = Collections.emptyMap();
      }
      else {
        highlights = Collections.singletonMap(newFocus, FsHtmlBorder.PREVIEW);
      }

      // request.mark is passed through to the processor together with the map of focus to border.
      if (!processor.highlight(highlights, request.mark).isEmpty()) {

        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("processed focus request: " + request, LOGGER);
        }
        return true;
      }
    }

    final FocusRequest previewedRequest = getPreviewedRequest();
    if (previewedRequest != null) {
      final EditorIdentifier oldFocus = previewedRequest.focus;
      if (newFocus != null && oldFocus != null) {
        // The same-focus and same-scope shortcuts below apply only when the focus names no editor.
        if (newFocus.getEditorName() == null) { // react on same focus only for non-editor requests!
          // An identical focus gets a positive response sent to the tab at once, but the method
          // then goes on to the entity check and may still return false.
          if (newFocus.equals(oldFocus)) {
            // allow response
            if (tab != null) {
              final ActionEvent response = FocusEvents.respond(newFocus, true, FocusEvents.Source.PREVIEW);
              tab.contentStateChanged(response);
            }
          }
          else {
            // ignore request
            if (alikePreviewNodes(request.previewNode, previewedRequest.previewNode)
              && alikePreviewNodes(request.subNode, previewedRequest.subNode)) {
              if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("ignored request for same lock scope: " + request, LOGGER);
              }
              return true;
            }
          }
        }
        // allow response
        final Long newEntityId = newFocus.getEntityId();
        final Long oldEntityId = oldFocus.getEntityId();
        if (newEntityId != -1 && newEntityId.equals(oldEntityId) && previewedRequest.previewNode instanceof PageRef) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Sets the outer tab text to the localized preview label, ": " and the display name of the
   * preview node. It also stores the UI element of that node in the configuration and pushes the
   * configuration and a historical flag into the outer tab context. Without a context set, nothing
   * happens.
   */
  private void updateStatus(final FocusRequest request) {
    final TabContext context = _context;
    if (context != null) {
      final StringBuilder builder = new StringBuilder();
      final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
      builder.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.template.globalTab_Preview"));
      builder.append(": ");
      UIAgent uiAgent = _broker.requireSpecialist(de.galbevo.firstspirit.agency.UIAgent.TYPE);
      builder.append(uiAgent.getDisplayName(request.previewNode));
      _configuration.setTabText(builder.toString());
      UIStoreAgent storeAgent = _broker.requireSpecialist(UIStoreAgent.TYPE);
      _configuration.setGuiStoreElement(storeAgent.getUiElement(request.previewNode));
      context.setProperty(TabConfiguration.class, _configuration);
      // Revision -1 is the default and means no historical revision, so only revisions 0 and above
      // set the flag to true.
      context.setProperty("HISTORICAL_PLUGIN_PROPERTY", request.revision > -1);
    }
  }

  /**
   * Refreshes only the selected sub-tab, and only while the application is visible.
   */
  public void refresh() {
    final TabContext selectedTab = getTabModel().getSelectedTab();
    if (selectedTab != null && _applicationVisible) {
      selectedTab.refresh();
    }
  }

  private BrowserFactory getBrowserEngine() {
    return _engine;
  }

  /**
   * Looked up through the broker on every call; the project is not cached.
   */
  private Project getProject() {
    return _broker.requireSpecialist(LegacyAgent.TYPE).getUserService().getProject();
  }

  /**
   * Acts only when the visibility really changes. On becoming visible, the parked request is taken
   * and cleared before it is processed, so processing can park a new request without that one
   * being lost.
   */
  protected void handleApplicationVisibility(final ApplicationVisibilityObserver.Model model) {
    if (model != null) {
      if (_applicationVisible != model.isVisible()) {
        _applicationVisible = model.isVisible();
        if (_applicationVisible && _pendingRequest != null) {
          final FocusRequest pendingRequest = _pendingRequest;
          _pendingRequest = null;
          processFocusRequest(pendingRequest);
        }
      }
    }
  }

  /**
   * Handles three cases. An INVALIDATE model can invalidate the tabs. SHOW_EXTERNAL and
   * EDITOR_ONLY models are ignored. Every other model becomes a FocusRequest, which is either
   * processed now or parked.
   */
  protected void handleEditorFocus(final FocusCoordinator.Model model) {
    if (model != null) {
      // Tabs are invalidated only when the focus points at the previewed element: same element id,
      // same store type and, if a sub node was previewed, same entity id. Example: previewed node
      // 100 in some store with sub node 7; focus element 100 in that store with entity 7
      // invalidates, entity 8 does not. A null focus changes nothing.
      boolean invalidate = model.contains(FocusEvents.Qualifier.INVALIDATE);
      if (invalidate) {
        FocusRequest previewedRequest = getPreviewedRequest();
        if (previewedRequest != null) {
          if (previewedRequest.previewNode != null) {
            long previewedNodeId = previewedRequest.previewNode.getId();
            Store.Type previewedType = previewedRequest.previewNode.getStore().getType();
            EditorIdentifier focus = model.getFocus();
            if (focus != null) {
              long focussedElementId = focus.getElementId();
              invalidate = previewedNodeId == focussedElementId; // the focused element is the previewed element
              invalidate = invalidate && previewedType == focus.getStoreType();
              if (previewedRequest.subNode != null) {
                invalidate = invalidate && previewedRequest.subNode.getId() == focus.getEntityId(); // the focused entity is the previewed sub node
              }
              if (invalidate) {
                _tabModel.invalidate();
              }
            }
          }
        }
      }
      else {
        // Focus changes meant for external display or for the editor alone are not previewed here.
        boolean showExternal = model.contains(FocusEvents.Qualifier.SHOW_EXTERNAL);
        if (!showExternal) {
          boolean editorOnly = model.contains(FocusEvents.Qualifier.EDITOR_ONLY);
          if (!editorOnly) {
            final FocusRequest request = new FocusRequest(model);
            // Processed now when visible and either no outer tab is known, the outer tab is
            // selected, or a refresh or trigger of the preview was asked for. Otherwise the
            // request is parked and the outer tab gets a negative answer at once.
            if (_applicationVisible && (_context == null || _context.isSelected() ||
              model.contains(FocusEvents.Qualifier.REFRESH_PREVIEW) ||
              model.contains(FocusEvents.Qualifier.TRIGGER_PREVIEW))) {
              processFocusRequest(request);
            }
            else {
              _pendingRequest = request;
              final TabContext context = _context;
              if (context != null) {
                final ActionEvent response = FocusEvents.respond(request.focus, false, FocusEvents.Source.PREVIEW);
                context.contentStateChanged(response);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Main pipeline. A focus that resolves to no node gets at most a highlight or a replay of the
   * current request. A resolved focus decides on reselection, rebuilds the tabs, picks the tab and
   * either highlights the focus or stores the request and selects the tab so a preview is built.
   */
  private void processFocusRequest(final FocusRequest request) {

    final IDProvider focusNode = FocusUtil.resolveFocusNode(_broker, request.focus);
    // Unresolved focus: a null focus only tries a highlight on the selected tab. A focus with
    // element id -1 replays the current request with triggerPreview set. The outer tab is always
    // answered, and gotFocus is true only after a successful null-focus highlight.
    if (focusNode == null) {
      boolean gotFocus = false;
      final TabContext selectedTab = _tabModel.getSelectedTab();
      if (selectedTab != null) {
        if (request.focus == null) {
          if (selectedTab.getConfig() instanceof HighlightProcessor) {
            if (focusOn(request, selectedTab)) {
              gotFocus = true;
            }
          }
        }
        else {
          final FocusRequest currentRequest = getCurrentRequest();
          if (currentRequest != null) {
            if (request.focus.getElementId() == -1) {
              // no element id -> trigger the preview of the current request again
              currentRequest.triggerPreview = true;
              processFocusRequest(currentRequest);
            }
            else {
              Logging.logWarning("requested not existing node " + currentRequest.focus.toDebugString(), LOGGER);
            }
          }
        }
      }
      final TabContext context = _context;
      if (context != null) {
        final ActionEvent response = FocusEvents.respond(request.focus, gotFocus, FocusEvents.Source.PREVIEW);
        context.contentStateChanged(response);
      }
    }
    else {
      // Before anything has been previewed, an empty request stands in as the base, so the
      // comparisons below see nulls and revision -1.
      final FocusRequest previewedRequest;
      synchronized (this) {
        if (_previewedRequest == null) {
          previewedRequest = new FocusRequest();
        }
        else {
          previewedRequest = _previewedRequest;
        }
      }
      final TabContext context = _context;

      // The preview node is derived from the resolved node, and the sub node is resolved against
      // the focus.
      request.previewNode = FocusUtil.determinePreviewNode(focusNode);
      request.subNode = FocusUtil.resolveSubNode(focusNode, request.focus);
      // a demanded element needs an update if preview node or sub node differ from the previewed ones
      boolean selectElement = request.demandElement &&
                              (!Objects.equal(request.previewNode, previewedRequest.previewNode) ||
                               !Objects.equal(request.subNode, previewedRequest.subNode)
                              );
      // Template set, language and release flag work the same way: a missing value is taken from
      // the previewed request, and a given value forces reselection if it differs. Example: a
      // request without a language reuses the previewed language; a request whose language differs
      // sets selectElement.
      if (request.templateSet == null) {
        request.templateSet = previewedRequest.templateSet;
      }
      else {
        selectElement = selectElement || !request.templateSet.equals(previewedRequest.templateSet);
      }
      if (request.language == null) {
        request.language = previewedRequest.language;
      }
      else {
        selectElement = selectElement || !request.language.equals(previewedRequest.language);
      }
      if (request.isRelease == null) {
        request.isRelease = previewedRequest.isRelease;
      }
      else {
        selectElement = selectElement || !request.isRelease.equals(previewedRequest.isRelease);
      }
      // Revision -1 means no historical revision. A retained revision is taken over from the
      // previewed request and never by itself triggers a reselection; otherwise any difference
      // from the previewed revision forces the element to be selected again.
      if (request.retainRevision) {
        request.revision = previewedRequest.revision;
      }
      else {
        selectElement = selectElement || request.revision != previewedRequest.revision;
      }

      //now select the right tab ...

      TabContext selectedTab = _tabModel.getSelectedTab();

      // NONE occurs only when the node yields no tab configurations. The tabs are then left as
      // they are, and the outer tab gets the focusOn result for the old selected tab.
      final TabUpdate tabUpdate = _tabModel.updateFor(request.previewNode, getTabConfigurations(focusNode));
      if (TabUpdate.NONE.equals(tabUpdate)) {
        if (context != null) {
          final ActionEvent response = FocusEvents.respond(request.focus, focusOn(request, selectedTab),
                                                              FocusEvents.Source.PREVIEW);
          context.contentStateChanged(response);
        }
        return;
      }

      //... in case something has changed

      if (selectElement || TabUpdate.CHANGED.equals(tabUpdate)) {
        updateStatus(request);
        if (selectedTab != null) {
          selectedTab = _tabModel.findTab(selectedTab.getConfig().getModel());
        }
        if (selectedTab == null) {
          selectedTab = _tabModel.getTabs().get(0);
        }
      }


      // Without an explicit tab key, a template set id selects the browser tab whose
      // ChannelIdentifier belongs to that template set. This is skipped while the
      // multi-perspective tab is selected, and the traversal stops at the first match.
      if (request.tabKey == null && request.templateSet != null && (selectedTab == null || !(selectedTab.getConfig() instanceof MPPTabConfiguration))) {
        _tabModel.traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
          @Override
          public boolean evaluate(final TabContext context1, final TabConfiguration configuration) {
            final Object key = configuration.getModel();
            if (key instanceof ChannelIdentifier && ((ChannelIdentifier) key).getTemplateSet().getId() == request.templateSet) {
              request.tabKey = key;
              return false;
            }
            return true;
          }
        });
      }

      // An explicit tab key that matches no tab falls back to the selected tab.
      TabContext requestedTab = null;
      if (request.tabKey != null) {
        requestedTab = _tabModel.findTab(request.tabKey);
      }
      if (requestedTab == null) {
        requestedTab = selectedTab;
      }
      // The tab key is set to the chosen tab's model; tabChange is true when that differs from the
      // selected tab's model.
      request.tabKey = requestedTab.getConfig().getModel();
      final boolean tabChange = !request.tabKey.equals(selectedTab.getConfig().getModel());


      // Fast path: no trigger, no reselection, no tab change and a valid tab. A successful
      // highlight answers positively and returns without touching the shared request state; a
      // failed one falls through to a full update.
      if (!request.triggerPreview && !selectElement && !tabChange && _tabModel.isValid(selectedTab)) {
        if (focusOn(request, selectedTab)) {
          if (context != null) {
            final ActionEvent response = FocusEvents.respond(request.focus, true, FocusEvents.Source.PREVIEW);
            context.contentStateChanged(response);
          }
          return;
        }
      }
      //As there is nothing to focus on, do a update
      // these members must be coherent

      synchronized (this) {
        _currentRequest = request;
        _pendingRespondOnTab = requestedTab;
        _previewedRequest = previewedRequest;
      }

      // Brings the outer preview tab to the front before the sub-tab is selected.
      if (_context != null && !_context.isSelected()) {
        ApplicationTabsEvents.selectTab(_context);
      }

      // Clearing all validity makes the coming selection build a new preview rather than only
      // highlight.
      if (request.triggerPreview || selectElement) {
        _tabModel.invalidate();
      }

      // Selecting fires tabSelected and then triggerRequestProcessingOn, which makes the preview
      // and answers _pendingRespondOnTab.
      _tabModelContext.selectTab(requestedTab);
    }
  }

  /**
   * False if either node is null or deleted, true if they are equal. Otherwise true only for a
   * PageRef and a Page where the page referenced by the PageRef has the same id. Example: a
   * reference to page 55 compared with page 55 gives true.
   */
  private boolean alikePreviewNodes(final IDProvider first, final IDProvider second) {
    if (first == null || first.isDeleted() || second == null || second.isDeleted()) {
      return false;
    }
    if (Objects.equal(first, second)) {
      return true;
    }

    final PageRef pageRef;
    final IDProvider other;

    if (first instanceof PageRef) {
      pageRef = (PageRef)first;
      other = second;
    }
    else if (second instanceof PageRef) {
      pageRef = (PageRef)second;
      other = first;
    }
    else {
      return false;
    }

    final Page page = pageRef.getPage();
    return page != null && other instanceof Page && page.getId() == other.getId();
  }

  /**
   * Insertion order becomes tab order, because updateFor moves each tab to its key's index. A
   * GomSourceProvider adds a form tab and a SnippetContainer adds a snippet tab. A previewable
   * node outside the global store adds one browser tab per active template set, then one
   * multi-perspective tab. A node matching none of these gives an empty map, which updateFor
   * reports as NONE.
   */
  private OrderedMap<Object, TabConfiguration> getTabConfigurations(final IDProvider node) {
    final OrderedMap<Object, TabConfiguration> configurationMap = new OrderDecoratingMap<Object, TabConfiguration>();

    if (node instanceof GomSourceProvider) {
      FormTabConfiguration formTabConfiguration = new FormTabConfiguration(_broker);
      configurationMap.put(formTabConfiguration.getModel(), formTabConfiguration);
    }

    if (node instanceof SnippetContainer) {
      final SnippetTabConfiguration snippetTabConfiguration = new SnippetTabConfiguration(_broker);
      configurationMap.put(snippetTabConfiguration.getModel(), snippetTabConfiguration);
    }
    final BrowserFactory browserEngine = getBrowserEngine();
    // One comparator is shared by all browser tabs and the multi-perspective tab created in this
    // call.
    final UrlProducerComparator comparator = new UrlProducerComparator(_broker);
    if ((node instanceof Previewable || node instanceof PreviewableProvider) && !Store.Type.GLOBALSTORE.equals(node.getStore().getType())) {
      for (final TemplateSet templateSet : _broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets()) {
        if (templateSet.isActive()) {
          final ChannelIdentifier identifier = _broker.requireSpecialist(UIViewAgent.TYPE).getIdentifier(templateSet);
          final BrowserTabConfiguration browserTabConfiguration = new BrowserTabConfiguration(browserEngine, identifier, comparator, _userSettingsProvider, _guiPropertyHandler, _broker);
          configurationMap.put(browserTabConfiguration.getModel(), browserTabConfiguration);
        }
      }
      MPPTabConfiguration mppconf = new MPPTabConfiguration(browserEngine, comparator, _guiPropertyHandler, _broker);
      configurationMap.put(mppconf.getModel(), mppconf);
    }
    return configurationMap;
  }

  @Override
  public JComponent getViewComponent() {
    // The tabbed view's component is fetched once and then reused.
    if (_component == null) {
      _component = _view.getComponent();
    }
    return _component;
  }

  @Override
  public JComponent getStatusComponent() {
    return null;
  }

  /**
   * Until this is called, responses and status updates for the outer tab are skipped.
   */
  @Override
  public void setContext(final TabContext context) {
    _context = context;
  }

  @Override
  @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
  public void tearDown() {
    _userSettingsProvider.tearDown();
    _actionEventsAgent.unregister(_modelChangeDispatcher);
    getTabModel().traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
      @Override
      public boolean evaluate(final TabContext context, final TabConfiguration configuration) {
        configuration.getView().tearDown();
        return true;
      }
    });
  }

  /**
   * Mutable snapshot of a focus model plus the derived preview node and sub node.
   * processFocusRequest fills in or overwrites its fields, and triggerRequestProcessingOn clears
   * its trigger flags. It is an inner class so equals can use alikePreviewNodes.
   */
  private class FocusRequest {

    private EditorIdentifier focus;
    private Language language;
    private Boolean isRelease;
    private Long templateSet;
    private EnumSet<FocusEvents.PreviewMode> modes;
    private boolean triggerPreview;
    private boolean refreshPreview;
    private boolean demandElement;
    private boolean sign;
    private boolean mark;
    private Object tabKey;
    private IDProvider previewNode;
    private IDProvider subNode;
    /**
     * -1 means no historical revision.
     */
    private long revision = -1L;
    private boolean retainRevision;
    private boolean previewOnly;
    private String urlQueryString;

    protected FocusRequest() {
    }

    /**
     * Attachments are read only when a focus exists; without one, template set, language and
     * release flag stay null and are later taken from the previewed request.
     */
    protected FocusRequest(final FocusCoordinator.Model model) {
      focus = model.getFocus();
      if (focus != null) {
        templateSet = EditorIdentifier.Attachments.CHANNEL.get(focus);
        language = EditorIdentifier.Attachments.LANGUAGE.get(focus);
        isRelease = EditorIdentifier.Attachments.RELEASE.get(focus);
        final Long rev = EditorIdentifier.Attachments.REVISION.get(focus);
        // A missing revision attachment becomes -1.
        revision = rev != null ? rev : -1;
        urlQueryString = EditorIdentifier.Attachments.URL_QUERY_STRING.get(focus);
      }
      modes = model.getModes();
      tabKey = model.getTabKey();
      refreshPreview = model.contains(FocusEvents.Qualifier.REFRESH_PREVIEW);
      // A refresh always also counts as a trigger.
      triggerPreview = model.contains(FocusEvents.Qualifier.TRIGGER_PREVIEW) || refreshPreview;
      demandElement = model.demandsElement();
      previewOnly = model.getQualifiers().contains(FocusEvents.Qualifier.PREVIEW_ONLY);
      // && binds before ||: mark is true for a focusable model signed by the editor, or for any
      // preview-only request. Example: a preview-only model that is not focusable still gets mark
      // true.
      mark = model.isFocusable() && model.isSignedBy(FocusEvents.Source.EDITOR) || previewOnly;
      // sign is false only when the model was already signed by the preview.
      sign = !model.isSignedBy(FocusEvents.Source.PREVIEW);
      retainRevision = model.shouldRetainRevision();
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof FocusRequest) {
        final FocusRequest other = (FocusRequest) obj;
        if (focus != null && other.focus != null &&
            mark == other.mark &&
            sign == other.sign &&
            language == other.language &&
            isRelease == other.isRelease &&
            tabKey == other.tabKey) {
          if (focus.equals(other.focus)) {
            return true;
          }
          else {
            return focus.getEditorName() == null && focus.getEntityId() <= -1
                   && alikePreviewNodes(previewNode, other.previewNode)
                   && Objects.equal(subNode, other.subNode);
          }
        }
      }
      return false;
    }

    @Override
    public int hashCode() {
      // The hash depends on the focus alone.
      return 17 + 37 * (focus == null ? 0 : focus.hashCode());
    }

    @Override
    public String toString() {
      // Prints only the fields useful in trace output.
      final StringBuilder builder = new StringBuilder("SEPV.FR{");
      builder.append("focus=").append(focus == null ? null : focus.toDebugString());
      builder.append("; mark=").append(mark);
      builder.append("; sign=").append(sign);
      builder.append("; trigger=").append(triggerPreview);
      builder.append("; force=").append(refreshPreview);
      builder.append("; demand=").append(demandElement);
      builder.append("; modes=").append(modes);
      builder.append("; tab=").append(tabKey);
      builder.append('}');
      return builder.toString();
    }

  }

  /**
   * NONE: no tabs for the node and the tabs are left untouched; SAME: the tab set is unchanged;
   * CHANGED: at least one tab was added or closed.
   */
  private enum TabUpdate {
    NONE, SAME, CHANGED
  }

  /**
   * Tab model that keeps a validity flag per tab. New or replaced tabs start invalid, and tabs
   * without an entry read as invalid. While updateFor rearranges the tabs, isAdjusting is true,
   * and triggerRequestProcessingOn ignores the selection events this causes.
   */
  public class TabSelectionModel extends AbstractTabSelectionModel {

    /**
     * An absent entry means the same as false.
     */
    private HashMap<TabContext, Boolean> _tabValidStates = new HashMap<TabContext, Boolean>();
    /**
     * Volatile, so isAdjusting reads the latest flag value.
     */
    private volatile boolean _adjusting = false;

    public boolean isAdjusting() {
      return _adjusting;
    }

    public boolean isEmpty() {
      return getSize() == 0;
    }

    @Override
    protected TabContext createTabContext(final TabConfiguration tabConfiguration) {
      // Each tab context gets the shared PreviewTabModelContext, so the tab's state changes come
      // back to this view.
      return new TabContext(tabConfiguration, getTabModelContext(), this);
    }

    @Override
    public void closeTab(final TabContext context) {
      // Dropping the entry keeps the map from holding closed tabs.
      _tabValidStates.remove(context);
      super.closeTab(context);
    }

    @Override
    public TabContext addTab(final TabConfiguration tabConfiguration, final boolean select, final int position) {
      final TabContext tabContext = super.addTab(tabConfiguration, select, position);
      _tabValidStates.put(tabContext, false);
      return tabContext;
    }

    @Override
    public TabContext addTab(final TabConfiguration tabConfiguration, final boolean select) {
      final TabContext tabContext = super.addTab(tabConfiguration, select);
      _tabValidStates.put(tabContext, false);
      return tabContext;
    }

    @Override
    public void replaceSelectedTab(final TabConfiguration newContent) {
      // The old selected tab's entry is removed, and the tab that replaces it starts invalid.
      _tabValidStates.remove(getSelectedTab());
      super.replaceSelectedTab(newContent);
      _tabValidStates.put(getSelectedTab(), false);
    }

    /**
     * Walks all tabs and stops at the first whose configuration model equals the key; returns null
     * if none matches. The AtomicReference is only a holder the anonymous evaluator can write to.
     */
    public TabContext findTab(final Object key) {
      final AtomicReference<TabContext> tabContextRef = new AtomicReference<TabContext>(null);
      _tabModel.traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
        @Override
        public boolean evaluate(final TabContext context, final TabConfiguration configuration) {
          final Object tabKey = configuration.getModel();
          if (tabKey.equals(key)) {
            tabContextRef.set(context);
            return false;
          }
          else {
            return true;
          }
        }
      });
      return tabContextRef.get();
    }

    public void setValidity(final TabContext context, final boolean valid) {
      _tabValidStates.put(context, valid);
    }

    public void invalidate() {
      // After clearing, every tab reads invalid until setValidity marks it again.
      _tabValidStates.clear();
    }

    public boolean isValid(final TabContext tab) {
      return Boolean.TRUE.equals(_tabValidStates.get(tab));
    }

    /**
     * Collects all tabs and sorts them so the selected tab comes last; the sort is stable, so the
     * rest keep traversal order. Tabs whose key is not in the new map are closed, missing ones are
     * added unselected, and each tab is moved to its key's index. Example: tabs Form and Browser
     * A; new map Form, Browser B, MPP gives A closed, B and MPP added, CHANGED.
     */
    private TabUpdate updateFor(final IDProvider node, final OrderedMap<Object, TabConfiguration> tabConfigurations) {
      // An empty configuration map leaves the current tabs as they are.
      if (tabConfigurations.isEmpty()) {
        return TabUpdate.NONE;
      }
      // Set before closing or adding tabs, so selection events raised by those calls do not
      // process the current request.
      _adjusting = true;
      final AtomicReference<TabUpdate> update = new AtomicReference<TabUpdate>(TabUpdate.SAME);
      final List<Pair<TabContext, TabConfiguration>> tmp = new ArrayList<Pair<TabContext, TabConfiguration>>();
      traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
          @Override
          public boolean evaluate(final TabContext context, final TabConfiguration configuration) {
              tmp.add(Pair.create(context, configuration));
              return true;
          }
      });
      Collections.sort(tmp, new Comparator<Pair<TabContext, TabConfiguration>>() {
        @Override
        public int compare(final Pair<TabContext, TabConfiguration> left, final Pair<TabContext, TabConfiguration> right) {
          // false sorts before true, so the selected tab ends up last.
          return Boolean.valueOf(left.getKey().isSelected()).compareTo(right.getKey().isSelected());
        }
      }); // selected tab last
      final Map<Object, TabContext> matchingTabs = new HashMap<Object, TabContext>();
      for (final Pair<TabContext, TabConfiguration> pair : tmp) {
        final TabContext context = pair.getKey();
        final TabConfiguration configuration = pair.getValue();
        if (tabConfigurations.containsKey(configuration.getModel())) {
          matchingTabs.put(configuration.getModel(), context);
        }
        else {
          update.set(TabUpdate.CHANGED);
          closeTab(context);
        }
      }

      for (final TabConfiguration configuration : tabConfigurations.values()) {
        TabContext tabContext = matchingTabs.get(configuration.getModel());
        if (tabContext == null) {
          update.set(TabUpdate.CHANGED);
          tabContext = addTab(configuration, false);
        }
        // indexOf in the ordered map gives each tab its target position, so the final order
        // follows the map's insertion order.
        moveTab(tabContext, tabConfigurations.indexOf(configuration.getModel()));
      }

      _adjusting = false;

      return update.get();
    }

  }

  private TabSelectionModel getTabModel() {
    return _tabModel;
  }

  private PreviewTabModelContext getTabModelContext() {
    return _tabModelContext;
  }

  /**
   * Receives callbacks from the sub-tab contexts. Close, move, next and previous have no effect
   * here; selection is forwarded to the tab model; content state changes drive validity, loading
   * follow-up and forwarding to the outer tab.
   */
  private final class PreviewTabModelContext implements TabModelContext {

    @Override
    public void closeTab(final TabContext context) {
    }

    @Override
    public void moveTab(final TabContext context, final int index) {
    }

    @Override
    public void selectNextTab() {
    }

    @Override
    public void selectPreviousTab() {
    }

    @Override
    public void selectTab(final TabContext context) {
      // Goes through the tab model, so tab listeners fire, including the one that calls
      // triggerRequestProcessingOn.
      getTabModel().selectTab(context);
    }

    @Override
    public void tabContentStateChanged(final TabContext tabContext, final Object contentState) {
      // A "location" state, compared by reference and matching the interned literal, marks the tab
      // invalid so its next selection builds a new preview.
      if ("location" == contentState) {
        _tabModel.setValidity(tabContext, false);
      }
      else {
        final TabContext context = _context;
        if (contentState instanceof TabPropertyChangeEvent) {
          final TabPropertyChangeEvent change = (TabPropertyChangeEvent) contentState;
          final Object key = change.getPropertyKey();
          final Object value = change.getPropertyValue();
          // Property changes are reflected in the sub-tab header and copied to the outer tab's
          // properties.
          _view.tabPropertyChanged(tabContext, key);
          if (_context != null) {
            _context.setProperty(key, value);
            synchronized (this) {
              final FocusRequest currentRequest = _currentRequest;
              // A "loading" property with a null value marks the end of loading and is acted on
              // only when a request is current.
              if ("loading".equals(key) && value == null && currentRequest != null) {
                final Runnable runnable = _revisionMarkup.getAndSet(null);
                if (runnable == null) {
                  final EditorIdentifier focus = currentRequest.focus;
                  // The focus is echoed to the editor only when the user follows the inline
                  // preview, the focus can be highlighted in the selected tab and the request is
                  // not preview-only.
                  if (focus != null && _followsInlinePreview && focusOn(currentRequest, _tabModel.getSelectedTab()) && !currentRequest.previewOnly) {
                    FocusEvents.RequestBuilder builder = FocusEvents.requestOn(focus, FocusEvents.Source.EDITOR).focus(true);
                    _actionEventsAgent.process(builder.toEvent(), null);
                  }
                }
                else {
                  runnable.run();
                }
              }
            }
          }
        }
        else if (TabContentView.CONTENT_INSTALLED == contentState) {
          // Only content installed in the selected tab starts request processing; other tabs wait
          // until they are selected.
          if (tabContext == _tabModel.getSelectedTab()) {
            triggerRequestProcessingOn(tabContext);
          }
        }
        else if (context != null) {
          if (contentState instanceof ActionEvent) {
            final ActionEvent actionEvent = (ActionEvent) contentState;
            if (FocusEvents.FOCUS_REQUEST.equals(actionEvent.getType())) {
              FocusEvents.Request request = (FocusEvents.Request) actionEvent.getData();
              // Focus requests whose editor id carries the META attachment stop here and never
              // reach the outer tab.
              if (request != null)
                if (Boolean.TRUE.equals(EditorIdentifier.Attachments.META.get(request.getEditorId()))) {
                  return;
                }
            }
          }
          // All other states, including other action events, are passed on to the outer tab
          // unchanged.
          context.contentStateChanged(contentState);
        }
      }
    }

  }

}
