/*
 * Creates, caches and drives the editing controls that display models, mostly store elements, in
 * editorial views, and keeps them in step with store, view, settings and highlight events.
 * Controls come from a type-based factory registry through a Guava cache keyed by the model;
 * IDProvider models are wrapped so that release state, revision, table template and read-only
 * store all take part in the key. Locked controls also sit in a sticky set, which keeps them
 * cached and protects their unsaved edits. Each UIControlImpl bundles a Control, its ControlView,
 * auxiliary controls, saved view states and a child-form helper that slides nested navigation
 * panels in and out.
 */
package de.galbevo.firstspirit.agency;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.control.ControlEvents;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.client.gui.UiSettingsAware;
import de.galbevo.firstspirit.client.gui.tree.MatchesHighlighting;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.LayeredPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.views.AuxiliaryControl;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ControlFactory;
import de.galbevo.firstspirit.ui.views.ControlView;
import de.galbevo.firstspirit.ui.views.ControlViewFactory;
import de.galbevo.firstspirit.ui.views.NotificationHost;
import de.galbevo.firstspirit.ui.views.UiSettings;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.ChildFormViewAware;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;
import de.galbevo.firstspirit.ui.views.aspects.Focusable;
import de.galbevo.firstspirit.ui.views.aspects.LanguageAware;
import de.galbevo.firstspirit.ui.views.aspects.ModificationStateAware;
import de.galbevo.firstspirit.ui.views.aspects.NavigationContextAware;
import de.galbevo.firstspirit.ui.views.aspects.NavigationSynchronizationAware;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StateAware;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.controls.ErrorControl;
import de.galbevo.firstspirit.ui.views.controls.TypeBasedControlFactoryRegistry;
import de.galbevo.firstspirit.ui.views.controls.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormControl;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormDialog;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModel;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormsMediator;
import de.galbevo.firstspirit.ui.views.controls.contentstore.ReleaseStateProviding;
import de.galbevo.firstspirit.ui.views.controls.templatestore.BasicIdentifier;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;
import de.galbevo.firstspirit.ui.views.swing.ExternalEditableView;
import de.galbevo.firstspirit.ui.views.swing.SubTabbedControlViewFactory;
import de.galbevo.or.Session;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Default implementation for {@link EditorialViewControlAgent}.
 */
public class EditorialViewControlAgentImpl implements EditorialViewControlAgent, ModelChangeListener, ActionHandler {
  /**
   * Gives access to the action events, view and highlight pattern specialists; each new control
   * receives this broker, or a broker its factory derives from it.
   */
  private final SpecialistsBroker _broker;
  /**
   * The agent itself. It is stamped as origin on every view event its controls fire, and incoming
   * view events are compared against it so that only this agent's own views are handled.
   */
  private final Object _origin;
  private final TypeBasedControlFactoryRegistry _controlFactoryRegistry;
  private final SubTabbedControlViewFactory _controlViewFactory;
  /**
   * Maps a model, or its IDProviderModel wrapper, to its control. With weakValues an entry may be
   * collected once nothing else strongly references the control; misses are filled by
   * createControl through the loader below.
   */
  private final LoadingCache<Object, UIControlImpl> _controlCache;
  /**
   * Controls whose element is currently locked. The strong reference here keeps them in the weakly
   * valued cache, and membership tells refresh and invalidation not to throw away their data.
   */
  private final Set<UIControlImpl> _stickyControls;
  /** User and gui settings, are required for {@link ControlContext}. */
  private final UiSettingsImpl _uiSettings;
  /**
   * Held for the agent's lifetime; on every pattern change it reapplies highlighting to each
   * control currently in the cache.
   */
  private final HighlightPatternAgent.Listener _highlightListener;
  /** If {@link #setReadOnlyMode()} has been called, all controls will indicate them for which use case they are used. */
  private boolean _readOnly;
  /** The language that was selected last time in a multi language view. Used to store and set the correct language in views on tree selection change. */
  private Language _lastSelectedLanguage;

  /**
   * Used to process model change events.
   */
  private ModelChangeDispatcher _modelChangeDispatcher;
  /** Reflects the flag within the user settings. */
  private Boolean _useUidForLabels;
  /** Reflects the flag within the user settings. */
  private Boolean _useLocalForForm;
  /** Used for {@link #_uiSettings}. */
  private Language _displayLanguage;

  public EditorialViewControlAgentImpl(SpecialistsBroker broker) {
    _broker = broker;
    _origin = this;
    _controlFactoryRegistry = new TypeBasedControlFactoryRegistry();
    _controlViewFactory = new SubTabbedControlViewFactory(broker);
    // The loader unwraps IDProviderModel keys so that factories always receive the IDProvider
    // itself, never the wrapper.
    _controlCache = CacheBuilder.newBuilder()
        .weakValues()
        .build(new CacheLoader<Object, UIControlImpl>() {
          @Override
          public UIControlImpl load(final Object model) {
            if (model instanceof IDProviderModel) {
              return createControl(((IDProviderModel) model).getModel());
            } else {
              return createControl(model);
            }
          }
        });
    _stickyControls = new HashSet<UIControlImpl>();
    _uiSettings = new UiSettingsImpl();
    final ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
    // Registered through a weak proxy; afterwards the action events agent dispatches the event
    // types listed by getHandleTypes to getHandle.
    actionEventsAgent.register(WeakActionProcessingComponentProxy.create((ActionHandler) this), null);

    _highlightListener = new HighlightPatternAgent.Listener() {
      @Override
      public void patternChanged(String pattern) {
        // Walks a live view of the cache values, so controls that were already collected are
        // simply skipped.
        for (UIControlImpl uiControl : _controlCache.asMap().values()) {
          updateHighlighting(uiControl);
        }
      }
    };
    final HighlightPatternAgent highlightPatternAgent = _broker.requireSpecialist(HighlightPatternAgent.TYPE);
    highlightPatternAgent.addChangeListener(_highlightListener);
  }

  /** Marks the client as launched in read only mode. */
  void setReadOnlyMode() {
    // Read in createControl, so it only affects controls created after this call; it also makes
    // UIControlImpl.setEnabled a no-op for those controls.
    _readOnly = true;
  }

  @Override
  public UIControlImpl requireControl(Object model) {
    // Loads through the cache when no control exists yet; a missing factory surfaces as the
    // unchecked exception Guava wraps around the IllegalArgumentException thrown by createControl.
    return getControl(model, true);
  }

  @Override
  public UIControlImpl requestControl(Object model) {
    // Never creates anything: returns null when the model has no cached control.
    return getControl(model, false);
  }

  @Override
  public void discardControl(Object model) {
    // The same wrapping as in getControl, so an IDProvider finds the entry it was stored under.
    final Object wrapper = wrap(model);
    UIControlImpl control = _controlCache.getIfPresent(wrapper);
    if (control != null) {
      // The sticky reference is dropped first; otherwise a locked control would remain strongly
      // reachable after its cache entry is gone.
      _stickyControls.remove(control);
    }
    _controlCache.invalidate(wrapper);
  }

  @Override
  public void refreshControl(Object model) {
    // force=true bypasses both shortcuts in updateControlState, so lock handling and a reload
    // always happen.
    updateControlState(model, true);
  }

  @Override
  public void invalidateControl(Object model) {
    UIControlImpl uiControl = getControl(model, false);
    if (uiControl != null) {
      // Locked controls are never invalidated, which protects their pending edits; for the others,
      // clearing the valid flag makes the next reload rebuild the whole control.
      if (!_stickyControls.contains(uiControl)) {
        uiControl.invalidate();
      }
    }
  }

  @Override
  public void refreshViews(Object model) {
    final UIControl uiControl = getControl(model, false);
    if (uiControl != null) {
      // Only acts on an existing control: child form views are invalidated, then the data
      // processing aspect is invalidated and immediately revalidated.
      final ChildFormViewAware aware = uiControl.getAspect(ChildFormViewAware.TYPE);
      if (aware != null) {
        aware.invalidateAll();
      }
      final DataProcessing processing = uiControl.getAspect(DataProcessing.TYPE);
      if (processing != null) {
        processing.invalidate();
        processing.revalidate();
      }
    }
  }

  private UIControlImpl getControl(final Object model, final boolean createIfAbsent) {
    final Object wrapper = wrap(model);
    // requireControl and the lock path pass true to create on demand; every other caller only
    // looks up an existing entry.
    return createIfAbsent ? _controlCache.getUnchecked(wrapper) : _controlCache.getIfPresent(wrapper);
  }

  private static Object wrap(final Object model) {
    Object wrapper = model;
    // IDProviders are replaced by a wrapper whose equality also compares release state, revision
    // and read-only flag, so the same element in different states gets separate controls.
    if (model instanceof IDProvider) {
      wrapper = IDProviderModel.from((IDProvider) model);
    }
    return wrapper;
  }

  private <M> UIControlImpl createControl(final M model) {
    // The registry selects the factory by the model's type; the generic parameter ties the factory
    // to the model it will receive.
    final ControlFactory<M> controlFactory = _controlFactoryRegistry.getFactory(model);
    if (controlFactory == null) {
      throw new IllegalArgumentException("No control factory registered for model of type '" + model.getClass().getName() + '\'');
    }
    // Each control gets its own notification host, so modification tracking is kept per model.
    final NotificationHost notificationHost = new ControlNotificationHost(_broker, _origin, model);
    final LockMediator lockMediator = controlFactory.createLockMediator(model, _broker);
    final SpecialistsBroker broker = controlFactory.determineSpecialistsBroker(model, _broker);
    // The shared _uiSettings instance goes into every context, so a display language change
    // reaches all controls without recreating them.
    final ControlContext context = ControlContext.from(broker, _origin, model, notificationHost, lockMediator, _uiSettings, _readOnly);
    final UIControlImpl uiControl = new UIControlImpl(context, model, controlFactory, _controlViewFactory, _readOnly);
    // Applies the initial lock state: a control for an already locked element joins the sticky set
    // and is enabled, while an unlocked one is explicitly disabled.
    handleLock(uiControl, lockMediator != null && lockMediator.isLocked());

    return uiControl;
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    // Exactly these seven event types are routed to getHandle; any other branch there would never
    // fire.
    return Arrays.asList(
        StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED,
        StoreElementEvents.STORE_ELEMENT_CHANGED,
        StoreElementEvents.STORE_ELEMENT_REFRESHED,
        StoreElementEvents.STORE_ELEMENT_DELETED,
        ViewEvents.VIEW_SELECTED,
        ViewEvents.VIEW_READY,
        ViewEvents.VIEW_SELECTION_CHANGED
    );
  }

  @Override
  public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
    if (event instanceof StoreElementEvents.LockStatusChanged) {
      final StoreElementEvents.LockStatusChanged lockStatusChanged = (StoreElementEvents.LockStatusChanged) event;
      final IDProvider element = lockStatusChanged.getData();
      if (element != null) {
        // Lock changes are not forced, so updateControlState can return early when the sticky
        // state already matches the lock.
        updateControlState(element, false);
      }

    } else if (StoreElementEvents.STORE_ELEMENT_CHANGED.equals(event.getType())
        || StoreElementEvents.STORE_ELEMENT_REFRESHED.equals(event.getType())) {
      final IDProvider element = (IDProvider) event.getData();
      if (element != null) {
        // Changed or refreshed elements only reload a control that already exists; none is created
        // here.
        handleRefresh(element);
      }

    } else if (StoreElementEvents.STORE_ELEMENT_DELETED.equals(event.getType())) {
      final IDProvider element = (IDProvider) event.getData();
      if (element != null) {
        // A deleted element loses its control entirely, including a sticky one.
        discardControl(element);
      }

    } else if (ViewEvents.VIEW_SELECTED.equals(event.getType())) {
      final ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent) event;
      // View events from other agents carry a different origin and are ignored in this branch and
      // in the two below.
      if (viewEvent.getOrigin().equals(_origin)) {
        final Object model = viewEvent.getData();
        final UIControlImpl control = requestControl(model);
        if (control != null) {
          final View.Identifier identifier = viewEvent.getIdentifier();
          // A language tab selection is remembered; any other identifier instead pushes the
          // remembered language onto the control, so switching elements keeps the language the
          // user chose last.
          if (identifier instanceof LanguageIdentifier) {
            _lastSelectedLanguage = ((LanguageIdentifier) identifier).getLanguage();
          } else {
            final LanguageAware languageAware = control.getAspect(LanguageAware.TYPE);
            if (languageAware != null && _lastSelectedLanguage != null) {
              languageAware.setLanguage(_lastSelectedLanguage);
            }
          }
          // Restores the saved state (for example scroll or selection) of the view being selected,
          // but only once that view has been marked available.
          control.restoreViewState(identifier);
          updateHighlighting(control);
        }
      }

    } else if (ViewEvents.VIEW_READY.equals(event.getType())) {
      final ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent) event;
      if (viewEvent.getOrigin().equals(_origin)) {
        final Object model = viewEvent.getData();
        final UIControlImpl control = requestControl(model);
        if (control != null) {
          final LanguageAware languageAware = control.getAspect(LanguageAware.TYPE);
          if (languageAware != null) {
            if (_lastSelectedLanguage != null) {
              languageAware.setLanguage(_lastSelectedLanguage);
            }
            // When the user switches language inside the control, a VIEW_SELECTED event with the
            // matching LanguageIdentifier is fired; it returns to this handler and updates
            // _lastSelectedLanguage.
            languageAware.addSelectionListener(new SignalListener() {
              public void onEvent() {
                final Language language = languageAware.getLanguage();
                if (language != null) {
                  final UIViewAgent viewAgent = _broker.requireSpecialist(UIViewAgent.TYPE);
                  final LanguageIdentifier languageIdentifier = viewAgent.getIdentifier(language);
                  final ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
                  actionEventsAgent.process(ViewEvents.viewSelected(_origin, model, languageIdentifier), null);
                }
              }
            });
          }

          // Marking the view available allows its state to be stored later, and also triggers a
          // restore of any state saved before.
          control.markAvailable(viewEvent.getIdentifier());
          updateHighlighting(control);
        }
      }

    } else if (ViewEvents.VIEW_SELECTION_CHANGED.equals(event.getType())) {
      final ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent) event;
      if (viewEvent.getOrigin().equals(_origin)) {
        final Object model = viewEvent.getData();
        final UIControlImpl control = requestControl(model);
        if (control != null) {
          updateHighlighting(control);
        }
      }
    }

    // Every branch completes synchronously, so an already finished handle is returned in all
    // cases.
    return Handle.done();
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // initializing the event handling
    _modelChangeDispatcher = new ModelChangeDispatcher();
    UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher, new ModelChangeReceiver<UserSettingsModel>() {
      @Override
      public void onModelChange(ActionProcess process, UserSettingsModel model) {
        handleUserSettings(model);
      }
    });
    GuiPropertiesHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Map<String, Object>>() {
      @Override
      public void onModelChange(ActionProcess process, Map<String, Object> model) {
        handleProperties(model);
      }
    });

    // Only the model types enrolled above (user settings and GUI properties) are reported for
    // change notification.
    return _modelChangeDispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(ActionProcess process, ModelChangeEvent event) {
    // Forwards to the receivers enrolled in getModelTypes, which end in handleUserSettings or
    // handleProperties.
    _modelChangeDispatcher.onModelChange(process, event);
  }

  /**
   * Updates the internal cache for several user settings.
   *
   * @param userSettings The {@link UserSettingsModel settings} from the {@link ModelChangeReceiver}.
   */
  private void handleUserSettings(final UserSettingsModel userSettings) {
    if (userSettings != null) {
      // notification for changed settings
      boolean notifyAboutChange = false;

      // show uids in tree
      final boolean useUidForLabels = "yes".equals(userSettings.get("jc.tree.showUidAsLabel"));
      // A null cached value means the setting was never seen, so the first call always counts as a
      // change; for example the first "no" still stores false and notifies.
      if (_useUidForLabels == null || _useUidForLabels.booleanValue() != useUidForLabels) {
        _useUidForLabels = useUidForLabels;
        notifyAboutChange = true;
      }

      // show display language in forms
      final boolean useLocalForForm = "yes".equals(userSettings.get("jc.useLocalForForm"));
      if (_useLocalForForm == null || _useLocalForForm.booleanValue() != useLocalForForm) {
        _useLocalForForm = useLocalForForm;
        notifyAboutChange = true;
      }

      // notifying the listeners about the update
      if (notifyAboutChange) {
        // Even though only the form flag affects the language, a change to either flag triggers
        // the display language update.
        onDisplayLanguageChanged();
      }
    }
  }

  /**
   * Handles the "GuiLanguage" property of the {@link GuiPropertiesHandler}.
   *
   * @param model The {@link Map} containing the properties.
   */
  private void handleProperties(final Map<String, Object> model) {
    if (model != null) {
      // The property is cast to Language; a missing key yields null.
      final Language displayLanguage = (Language) model.get("GuiLanguage");
      // While nothing is cached, any value, including null, is taken and notifies; after that only
      // a value that is not equal to the cached one does.
      if (_displayLanguage == null || !_displayLanguage.equals(displayLanguage)) {
        _displayLanguage = displayLanguage;
        onDisplayLanguageChanged();
      }
    }
  }

  /**
   * Notifies all controls about a change of the display language.
   */
  private void onDisplayLanguageChanged() {
    // getting the language
    final Language language = Boolean.TRUE.equals(_useLocalForForm) ? _displayLanguage : null;
    _uiSettings.setDisplayLanguage(language);

    // notifying all controls
    for (UIControlImpl control : _controlCache.asMap().values()) {
      control.onDisplayLanguageChanged();
    }
  }

  /**
   * Without force, a control lacking the Modifiable aspect cannot be locked, so it is only
   * refreshed. Otherwise the lock state is compared with sticky membership: if sticky equals
   * locked, nothing has changed and the method returns.
   */
  private void updateControlState(Object model, boolean force) {
    final UIControlImpl control = getControl(model, false);
    if (!force && control != null && control.getAspect(Modifiable.TYPE) == null) {
      handleRefresh(model);
    } else {
      boolean isLocked = control != null && isLocked(control);
      // Example: a locked control that is already sticky returns here, while a locked control that
      // is not yet sticky continues and gets locked.
      if (!force && control != null && _stickyControls.contains(control) == isLocked) {
        return;
      }
      // When locking, the refresh runs while the control is still non-sticky, so fresh data is
      // loaded before editing is enabled.
      if (isLocked) {
        handleRefresh(model);
        handleLock(model, true);
      } else {
        // When unlocking, the control leaves the sticky set first, so the following refresh is
        // allowed to reload data and discard unsaved edits.
        handleLock(model, false);
        handleRefresh(model);
      }
    }
  }

  private boolean isLocked(final UIControlImpl control) {
    final Modifiable modifiable = control.getAspect(Modifiable.TYPE);
    // A missing Modifiable aspect counts as unlocked.
    return modifiable != null && modifiable.isLocked();
  }

  private void handleLock(final Object model, final boolean locked) {
    // Locking creates the control if needed, since a locked element must keep its control;
    // unlocking only touches an existing one.
    final UIControlImpl control = getControl(model, locked);
    handleLock(control, locked);
  }

  private void handleLock(final UIControlImpl control, final boolean locked) {
    if (locked) {
      // Joining the sticky set also keeps the control strongly referenced while its element is
      // locked.
      _stickyControls.add(control);
    } else if (control != null) {
      _stickyControls.remove(control);
    }
    if (control != null) {
      // Editing is enabled exactly while the element is locked.
      control.setEnabled(locked);
    }
  }

  private void handleRefresh(final Object model) {
    final UIControlImpl uiControl = getControl(model, false);
    if (uiControl != null) {
      // Sticky (locked) controls reload only their view state and keep their data; others may also
      // reload data.
      uiControl.reload(!_stickyControls.contains(uiControl));
    }
  }

  private void updateHighlighting(UIControlImpl uiControl) {
    // Only the selected view is highlighted, and only when it supports MatchesHighlighting.
    final View selectedView = uiControl.getSelectedView();
    if (selectedView != null) {
      final MatchesHighlighting highlightable = selectedView.getAspect(MatchesHighlighting.TYPE);
      if (highlightable != null) {
        // The highlighting runs in the control view's response to a request for the selected
        // view's identifier.
        uiControl.getView().fileRequest(selectedView.getIdentifier(), new ControlView.Request() {
          @Override
          public void respond(final View view) {
            final HighlightPatternAgent highlightPatternAgent = _broker.requireSpecialist(HighlightPatternAgent.TYPE);
            String expression = highlightPatternAgent.getPattern();
            // A null pattern clears earlier highlights.
            if (expression == null) {
              highlightable.clearHighlights();
            } else {
              Pattern compiledPattern;
              try {
                // An invalid expression falls back to literal matching; for example "a(b" throws a
                // PatternSyntaxException, a RuntimeException, and is then searched as the plain
                // text "a(b".
                compiledPattern = Pattern.compile(expression);
              } catch (RuntimeException e) {
                compiledPattern = Pattern.compile(Pattern.quote(expression));
              }
              highlightable.highlight(compiledPattern);
            }
          }
        });
      }
    }
  }

  /**
   * Stateful class to propagate changes to views.
   */
  private static class ControlNotificationHost implements NotificationHost {
    private final SpecialistsBroker _broker;
    private final Object _origin;
    private final Object _model;
    /**
     * Identifiers of the views currently reported as modified, shared between callers under its
     * own lock.
     */
    private final Set<View.Identifier> _changeSet;

    <M> ControlNotificationHost(SpecialistsBroker broker, Object origin, M model) {
      _broker = broker;
      _origin = origin;
      _model = model;
      _changeSet = new HashSet<View.Identifier>();
    }

    @Override
    public void onModification(MultiSourceModificationAware source, View.Identifier identifier) {
      // The state is read outside the lock; only the set update and the comparison are
      // synchronized.
      final boolean modified = source.isModified(identifier);

      boolean modificationStatusHasChanged = false;

      synchronized (_changeSet) {
        final boolean wasModified = _changeSet.contains(identifier);

        if (modified) {
          _changeSet.add(identifier);
        } else {
          _changeSet.remove(identifier);
        }

        // Example: the first true report adds the identifier and sets the flag, a repeated true
        // report leaves it unchanged, and a later false report sets it again.
        modificationStatusHasChanged = (wasModified != modified);
      }

      if (modificationStatusHasChanged) {
        final ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
        // Only transitions are broadcast, so listeners receive one event per change of the
        // modified state.
        actionEventsAgent.process(ViewEvents.viewModified(_origin, _model, identifier, modified), null);
      }
    }

    @Override
    public void onValidation(MultiSourceValidationAware source, View.Identifier identifier) {
      final ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
      // Unlike modification, validation is forwarded on every call without de-duplication.
      actionEventsAgent.process(ViewEvents.viewVerified(_origin, _model, identifier, source.getValidationState(identifier)), null);
    }

    @Override
    public void onSelection(final View.Identifier identifier) {
      final ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
      actionEventsAgent.process(ViewEvents.viewSelectionChanged(_origin, _model, identifier), null);
    }

    @Override
    public void onInvalidation(final View.Identifier identifier) {
      final ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
      actionEventsAgent.process(ViewEvents.viewInvalidated(_origin, _model, identifier), null);
    }

  }

  /**
   * Implementation for {@link EditorialViewControlAgent.UIControl}
   */
  private static class UIControlImpl implements EditorialViewControlAgent.UIControl {
    private final ControlContext _context;
    private final Object _model;
    private final ControlFactory<Object> _controlFactory;
    /**
     * A concurrent queue lets auxiliary controls register or cancel while another thread iterates
     * over the collection, without a ConcurrentModificationException.
     */
    private final Collection<AuxiliaryControl> _auxiliaryControls;
    private final AspectMap _aspects;
    /** Aspect based on {@link ChildFormViewAware}. */
    private final UIControlChildFormViewAware _childFormViewAware;
    private final ControlViewFactory _viewFactory;
    private final boolean _readOnly;
    /**
     * Aspect types for which the child view and the selected view are asked before the control's
     * own aspects.
     */
    private final Set<AspectType<?>> _viewDelegatingAspects;
    /**
     * Saves view states across data reloads and control recreation.
     */
    private final ControlViewStates _viewStates;

    /**
     * Replaced together with _view whenever updateControl rebuilds the control.
     */
    private Control _control;
    /**
     * Cleared by invalidate; reload then rebuilds the control instead of just reloading it.
     */
    private boolean _valid;
    /** The view that is currently installed as mediator of views. */
    private ControlView _view;
    /** A sub view of {@link #_view}, or <code>null</code> if {@link #_view} itself is installed. */
    private ControlView _childView;
    /**
     * Built on the first getComponent call; later view swaps only replace its content.
     */
    private JPanel _component;

    UIControlImpl(final ControlContext context, final Object model, final ControlFactory controlFactory, final ControlViewFactory viewFactory,
                  final boolean readOnly) {
      _context = context;
      _model = model;
      _valid = true;
      _auxiliaryControls = new ConcurrentLinkedQueue<AuxiliaryControl>();
      _aspects = new AspectMap();
      _controlFactory = controlFactory;
      // Order matters: the factory must be set before createControl, and _control and _viewFactory
      // must exist before createControlView uses them.
      _control = createControl();
      _viewFactory = viewFactory;
      _view = createControlView();
      _readOnly = readOnly;
      // lets the control decide which views are able to handle these aspects
      _viewDelegatingAspects = CollectionUtil.createThreadSafeSet();
      _viewDelegatingAspects.add(SelectionAware.TYPE);
      _viewDelegatingAspects.add(SwingGadgetRequestHandler.TYPE);
      _viewDelegatingAspects.add(PreviewableView.TYPE);
      _viewDelegatingAspects.add(Focusable.TYPE);
      _viewDelegatingAspects.add(ReleaseStateProviding.TYPE);
      _viewDelegatingAspects.add(LanguageAware.TYPE);
      // state persistency for the views
      _viewStates = new ControlViewStates(_control);
      // Created last, because its constructor reads _context and _control and calls getAspect,
      // which needs _viewDelegatingAspects and _aspects.
      _childFormViewAware = new UIControlChildFormViewAware(this);
      // view events as aspect
      _aspects.put(ChildFormViewAware.TYPE, _childFormViewAware);
    }

    @Override
    public Object getModel() {
      return _model;
    }

    private Control createControl() {
      try {
        // Any exception from the factory is caught, so construction and updateControl always end
        // up with some control.
        return _controlFactory.create(_model, _context);
      } catch (final Exception e) {
        // The failure is shown through an ErrorControl instead of being propagated.
        return new ErrorControl(_model, _controlFactory, _context, e);
      }
    }

    private ControlView createControlView() {
      return _viewFactory.create(_context.getOrigin(), _model, _control);
    }

    void onDisplayLanguageChanged() {
      // views
      for (View view : _control.getViews()) {
        final UiSettingsAware uiSettingsAware = view.getAspect(UiSettingsAware.TYPE);
        if (uiSettingsAware != null) {
          uiSettingsAware.onDisplayLanguageChange();
        }
      }

      // control
      final NavigationContextAware navigationContextAware = _control.getAspect(NavigationContextAware.TYPE);
      if (navigationContextAware != null) {
        navigationContextAware.onDisplayLanguageChange();
      }
    }

    @Override
    public void focusOn(ViewFocus viewFocus, OutcomeCallback callback) {
      // An open child form view takes precedence over the main view as the target for focusing.
      final ControlView currentView = NullSafe.nvl(_childView, getView());
      currentView.fileRequest(viewFocus.getViewIdentifier(), new FocusRequest(viewFocus, callback));
    }

    @Override
    public <T> T getAspect(final AspectType<T> aspect) {
      T aspectInstance = null;

      // searching for partial views which implement the aspect
      if (_viewDelegatingAspects.contains(aspect)) {

        // are there sub views provided from the user, which implement the given aspect?
        if (_childView != null) {
          // Lookup order for delegating aspects: the child form view first, then the selected
          // view; after that _aspects and finally the control are asked for any aspect.
          aspectInstance = _childView.getAspect(aspect);
          if (aspectInstance != null) {
            return aspectInstance;
          }
        }

        // maybe the view implements the aspect
        final View view = getSelectedView();
        if (view != null) {
          aspectInstance = view.getAspect(aspect);
          if (aspectInstance != null) {
            return aspectInstance;
          }
        }

      }

      // checking the control specific aspect map
      aspectInstance = _aspects.get(aspect);
      // Local entries such as ChildFormViewAware and the temporary NavigationContextAware override
      // the control's own aspects.
      if (aspectInstance != null) {
        return aspectInstance;
      }

      // query for the aspect from the control
      return _control.getAspect(aspect);
    }

    /**
     * Returns the currently selected view, otherwise it returns just the first view provided of {@link Control#getViews()}.
     *
     * @return The {@link View} instance.
     */
    private View getSelectedView() {
      // Example: with no selected identifier the first view is returned; with identifier X it is
      // the view whose identifier equals X, and null if none matches or there are no views.
      final View.Identifier identifier = getView().getSelectedView();
      for (View view : _control.getViews()) {
        if (identifier == null || view.getIdentifier().equals(identifier)) {
          return view;
        }
      }
      return null;
    }

    @Override
    public Icon getIcon() {
      return _control.getIcon();
    }

    @Override
    public String getDisplayName() {
      return _control.getDisplayName();
    }

    @Override
    public JComponent getComponent() {
      // Created once; later control views are swapped inside this panel by setControlView, so
      // callers may keep the reference.
      if (_component == null) {
        // the actual rendering, including partial views, scrolling, ...
        _component = new JPanel(new BorderLayout(0, 0));
        _component.add(getView().getComponent(), BorderLayout.CENTER);
      }

      return _component;
    }

    private ControlView getView() {
      return _view;
    }

    @Override
    public void setEnabled(final boolean enabled) {
      // In read-only mode editing is never toggled, whatever the lock state.
      if (!_readOnly) {
        final DataProcessing dataProcessing = _control.getAspect(DataProcessing.TYPE);
        if (dataProcessing != null) {
          dataProcessing.setEnabled(enabled);
        }

        // Auxiliary controls are enabled or disabled together with the main control.
        for (AuxiliaryControl auxiliaryControl : _auxiliaryControls) {
          final DataProcessing dataProcessingExternal = auxiliaryControl.getAspect(DataProcessing.TYPE);
          if (dataProcessingExternal != null) {
            dataProcessingExternal.setEnabled(enabled);
          }
        }
      }
    }

    @Override
    public void onFinishEditing() {
      // Auxiliary controls are handled before the main control here and in the three store phases
      // below.
      for (AuxiliaryControl auxiliaryControl : _auxiliaryControls) {
        final DataProcessing dataProcessingExternal = auxiliaryControl.getAspect(DataProcessing.TYPE);
        if (dataProcessingExternal != null) {
          dataProcessingExternal.onFinishEditing();
        }
      }

      final DataProcessing dataProcessing = _control.getAspect(DataProcessing.TYPE);
      if (dataProcessing != null) {
        dataProcessing.onFinishEditing();
      }
    }

    @Override
    public void onBeforeStore() throws Veto {
      // A Veto thrown by an auxiliary control stops the loop before later auxiliaries and the main
      // control are asked.
      for (AuxiliaryControl auxiliaryControl : _auxiliaryControls) {
        final DataProcessing dataProcessingExternal = auxiliaryControl.getAspect(DataProcessing.TYPE);
        if (dataProcessingExternal != null) {
          dataProcessingExternal.onBeforeStore();
        }
      }

      final DataProcessing dataProcessing = _control.getAspect(DataProcessing.TYPE);
      if (dataProcessing != null) {
        dataProcessing.onBeforeStore();
      }
    }

    @Override
    public void store() {
      // Auxiliary data is stored before the main control's.
      for (AuxiliaryControl auxiliaryControl : _auxiliaryControls) {
        final DataProcessing dataProcessingExternal = auxiliaryControl.getAspect(DataProcessing.TYPE);
        if (dataProcessingExternal != null) {
          dataProcessingExternal.store();
        }
      }

      final DataProcessing dataProcessing = _control.getAspect(DataProcessing.TYPE);
      if (dataProcessing != null) {
        dataProcessing.store();
      }
    }

    @Override
    public void onAfterStore() {
      // Post-store callbacks follow the same order: auxiliaries first, then the main control.
      for (AuxiliaryControl auxiliaryControl : _auxiliaryControls) {
        final DataProcessing dataProcessingExternal = auxiliaryControl.getAspect(DataProcessing.TYPE);
        if (dataProcessingExternal != null) {
          dataProcessingExternal.onAfterStore();
        }
      }

      final DataProcessing dataProcessing = _control.getAspect(DataProcessing.TYPE);
      if (dataProcessing != null) {
        dataProcessing.onAfterStore();
      }
    }

    @Override
    public void onBeforeLockRemoval() {
      // Only the main control is told that the lock is about to be removed.
      final DataProcessing dataProcessing = _control.getAspect(DataProcessing.TYPE);
      if (dataProcessing != null) {
        dataProcessing.onBeforeLockRemoval();
      }
    }

    @Override
    public void onAfterLockRemoval() {
      // After the lock is gone the data may be reloaded, discarding local edits.
      reload(true);
    }

    @Override
    public boolean isModified() {
      /*
       * first of all, we can inquire the ModificationStateAware aspect if it has been defined by the user
       * otherwise we have to perform a deep search in all views and their modifiable aspect
       */
      boolean modified = false;

      // the top control aspect takes all
      final ModificationStateAware modificationStateAware = _control.getAspect(ModificationStateAware.TYPE);
      if (modificationStateAware != null) {
        // If the control defines ModificationStateAware, its answer replaces the view scan; a
        // false answer still falls through to the auxiliary controls.
        modified = modificationStateAware.isModified();
        if (modified) {
          return true; // early cancel
        }
      } else {
        // it is required to gather the modification state for each partial view
        for (View view : _control.getViews()) {
          // Without ModificationStateAware each view's Modifiable is asked, and the first view
          // reporting a change ends the search.
          final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiable = view.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
          if (modifiable != null) {
            modified = modifiable.isModified();
            if (modified) {
              return true; // early cancel
            }
          }
        }
      }

      // auxiliary control
      for (AuxiliaryControl auxiliaryControl : _auxiliaryControls) {
        // Auxiliary controls can report modification on their own, even when every view is clean.
        final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiableExternal = auxiliaryControl.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
        if (modifiableExternal != null) {
          modified = modifiableExternal.isModified();
          if (modified) {
            return true; // early cancel
          }
        }
      }

      return false;
    }

    @Override
    public void revertChanges() {
      // Both steps are queued on the event dispatch thread, so the view states are refreshed
      // before the data is reloaded.
      updateControlStates();
      reloadData();
    }

    void reload(final boolean mayReloadData) {
      // defining what to reload
      final Control control = _control;
      final ControlUpdating controlUpdating = control.getAspect(ControlUpdating.TYPE);
      // A rebuild happens when the control was invalidated or its ControlUpdating aspect asks for
      // one; the valid flag is set again right away.
      if (!_valid || (controlUpdating != null && controlUpdating.requiresUpdate())) {
        // Child forms are reset and closed before rebuilding, since they belong to the control
        // that is about to be replaced.
        _valid = true;

        // child forms
        _childFormViewAware.reset();

        // control and views
        if (mayReloadData) {
          // With data reload allowed the whole control is recreated; for a sticky control only the
          // view states are refreshed, so the existing control and its edits are kept.
          updateControl();
        } else {
          updateControlStates();
        }

      } else {
        // The normal path: view states are always refreshed, and data is reloaded only when
        // allowed (for sticky controls it is not).
        updateControlStates();

        if (mayReloadData) {
          reloadData();
        }
      }
    }

    private void updateControlStates() {
      // Runs later on the event dispatch thread.
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          _view.reload();
        }
      });
    }

    private void reloadData() {
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          // States are captured before the reload so that they can be put back into the reloaded
          // view afterwards.
          _viewStates.store();
          try {
            DataProcessing dataProcessing = _control.getAspect(DataProcessing.TYPE);
            if (dataProcessing != null) {
              // The main control reloads first, then each auxiliary control.
              dataProcessing.reload();
            }
            for (AuxiliaryControl auxiliaryControl : _auxiliaryControls) {
              final DataProcessing dataProcessingExternal = auxiliaryControl.getAspect(DataProcessing.TYPE);
              if (dataProcessingExternal != null) {
                dataProcessingExternal.reload();
              }
            }
            // Only the selected view's state is restored right away; the others are restored when
            // they are selected.
            final View view = getSelectedView();
            if (view != null) {
              _viewStates.restore(view.getIdentifier());
            }
            // propagating concerning controls
            _childFormViewAware.reloadNavigationContext();
          } catch (Exception e) {
            // If any reload step throws, the control is rebuilt from scratch via GuiUtil.execute.
            GuiUtil.execute(new Runnable() {
              public void run() {
                updateControl();
              }
            });
          }
        }
      });
    }

    private void updateControl() {
      // current view
      final View view = getSelectedView();

      // control and its view
      _control = createControl();
      // The previously selected view was captured first; the new view is built from the new
      // control, and the state store switches to it, saving the old views' states first.
      _view = createControlView();
      _viewStates.setControl(_control);

      // focus on the tab
      if (view != null) {
        final UIViewAgent viewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
        final ViewFocus viewFocus = viewAgent.createFocus(view.getIdentifier(), null);
        // Refocusing the former tab on the new view may fail; no callback is passed, so a failure
        // is ignored.
        focusOn(viewFocus, null); // focus might fail
      }

      // replacing the control view | sets invisible view/component
      setControlView(getView());
    }

    @Override
    public List<ExternalEditingAgent.Editable> getExternalEditables() {
      // Identifier of the last view added, used to detect where one identifier type ends.
      View.Identifier recentIdentifier = null;

      final List<ExternalEditingAgent.Editable> editables = new ArrayList<ExternalEditingAgent.Editable>();
      for (View view : _control.getViews()) {
        final ExternalEditable externalEditable = view.getAspect(ExternalEditable.TYPE);
        if (externalEditable != null) {
          // separate different identifier types
          final View.Identifier identifier = view.getIdentifier();
          // A null entry separates groups of identifier types; example: two language views and
          // then one view of another identifier class give [e1, e2, null, e3].
          if (recentIdentifier != null && recentIdentifier.getClass() != identifier.getClass()) {
            editables.add(null);
          }
          // wrapping into ExternalEditable
          final ExternalEditableView externalEditableView = new ExternalEditableView(_context, this, _model, view, externalEditable);
          editables.add(externalEditableView);
          recentIdentifier = identifier;
        }
      }
      return editables;
    }

    @Override
    public ControlRegistration registerAuxiliaryControl(final AuxiliaryControl control) {
      // The registration subscribes itself for modification events of the auxiliary control when
      // it is constructed; cancel undoes both the subscription and the registration.
      final ControlRegistrationImpl registration = new ControlRegistrationImpl(this, control);
      _auxiliaryControls.add(control);
      return registration;
    }

    private void unregisterAuxiliaryControl(final AuxiliaryControl control) {
      // Called only by ControlRegistrationImpl.cancel.
      _auxiliaryControls.remove(control);
    }

    /**
     * Sets a controlView to be displayed in the component area.
     *
     * @param controlView The {@link ControlView} instance to be installed. (regardless what actual view instance is currently installed)
     */
    private void setControlView(final ControlView controlView) {
      // restore the original view instance, if the code provides the current one
      _childView = controlView.equals(_view) ? null : controlView;

      // The component swap happens on the event dispatch thread; if getComponent was never called
      // there is nothing to swap, and the next getComponent uses the current view.
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (_component != null) {
            _component.removeAll();
            _component.add(controlView.getComponent(), BorderLayout.CENTER);
            _component.revalidate();
            _component.repaint();
          }
        }
      });
    }

    void invalidate() {
      // Takes effect on the next reload, which then recreates the control.
      _valid = false;
    }

    private void markAvailable(final View.Identifier identifier) {
      // Called on VIEW_READY: the view can now be stored and restored.
      _viewStates.markAvailable(identifier);
    }

    private void restoreViewState(final View.Identifier identifier) {
      // Called on VIEW_SELECTED; it does nothing unless the view has been marked available.
      _viewStates.restore(identifier);
    }
  }


  /**
   * A view request as used by {@link EditorialViewControlAgent.UIControl#focusOn}.
   */
  private static class FocusRequest implements ControlView.Request {
    private final ViewFocus _viewFocus;
    private final OutcomeCallback _callback;

    FocusRequest(ViewFocus viewFocus, OutcomeCallback callback) {
      _viewFocus = viewFocus;
      _callback = callback;
    }

    @Override
    public void respond(View view) {
      // The outcome goes to the optional callback; focusOn from updateControl passes none.
      final boolean focusable = focus(view);
      if (_callback != null) {
        _callback.onDone(focusable);
      }
    }

    /**
     * Tries to set the focus on a {@link View} that is identified by the {@link View#getIdentifier()} method.
     *
     * @param view The {@link View} that might have the targeted element.
     * @return <code>true</code>, if the focus has been set; otherwise <code>false</code>.
     */
    private boolean focus(final View view) {
      if (view == null) {
        // A null view means the requested view was not found, which counts as failure.
        return false;
      }
      final Object focus = _viewFocus.getFocus();
      if (focus == null) {
        // A null focus target only asks for the view itself, so reaching it is success.
        return true;  // focusing undefined is because we already arrived at view identified by "viewIdentifier"
      }

      final Focusable aspect = view.getAspect(Focusable.TYPE);
      if (aspect != null) {
        try {
          // The view decides whether the focus target applies; a rejected target is logged at
          // debug level and reported as false.
          return aspect.setFocus(focus);
        } catch (final IllegalArgumentException e) {
          Logging.logDebug("Unhandled focus request on '" + _viewFocus.getViewIdentifier() + "'. " + e.getMessage(), EditorialViewControlAgentImpl.class);
          return false;
        }
      }
      return false;
    }
  }

  /**
   * Model wrapper for {@link IDProvider} instances, used as cache key.
   */
  private static class IDProviderModel {
    /**
     * The wrapped element; the cache loader hands it back to the factory.
     */
    private final IDProvider _element;

    private IDProviderModel(final IDProvider element) {
      _element = element;
    }

    static IDProviderModel from(final IDProvider element) {
      return new IDProviderModel(element);
    }

    public Object getModel() {
      return _element;
    }

    @Override
    public int hashCode() {
      int revisionHash = 0;
      // Revision data only enters the hash for read-only stores, matching equals, which compares
      // the read-only flag and revision ids.
      final boolean readOnly = _element.getStore().isReadOnly();
      if (readOnly) {
        final Revision revision = _element.getRevision();
        // A null revision uses a fixed constant instead of a revision hash.
        revisionHash = revision != null ? (revision.hashCode() * 7) : -1575439223;
      }
      // Release elements get a fixed offset added, so release and non-release wrappers of the same
      // element usually hash differently.
      return (_element.hashCode() + revisionHash) * 13 + (isRelease(_element) ? 496843117 : 0);
    }

    @Override
    public boolean equals(final Object obj) {
      return obj == this || (obj instanceof IDProviderModel && equals((IDProviderModel) obj));
    }

    private boolean equals(final IDProviderModel opposite) {
      final IDProvider oppositeElement = opposite._element;
      // Identical element instances are equal at once, without further checks.
      if (_element == oppositeElement) {
        return true;
      }

      // datasets of different table templates are never equal
      TableTemplate tableTemplate = _element instanceof Dataset ? ((Dataset) _element).getTableTemplate() : null;
      TableTemplate oppositeTableTemplate = oppositeElement instanceof Dataset ? ((Dataset) oppositeElement).getTableTemplate() : null;
      // For datasets the table template must match (both null for non-datasets); a dataset and a
      // non-dataset never match.
      if (!NullSafe.equal(tableTemplate, oppositeTableTemplate)) {
        return false;
      }

      // Beyond element equality, the release flag, revision id and read-only flag must also agree;
      // example: the same page in the release store and in the current store gives two different
      // keys.
      return _element.equals(oppositeElement)
          && isRelease(_element) == isRelease(oppositeElement)
          && getRevisionId(_element) == getRevisionId(oppositeElement)
          && _element.getStore().isReadOnly() == oppositeElement.getStore().isReadOnly();
    }

    private static long getRevisionId(final IDProvider element) {
      if (element instanceof DefaultStoreElement) {
        // DefaultStoreElement exposes the revision id directly; other elements go through
        // getRevision, and -1 means no revision.
        return ((DefaultStoreElement) element).getRevisionId();
      } else {
        final Revision revision = element.getRevision();
        return revision != null ? revision.getId() : -1;
      }
    }

    private static boolean isRelease(final IDProvider element) {
      if (element instanceof Dataset) {
        // A dataset's release state comes from its entity's session rather than its store.
        final Session session = ((Dataset) element).getEntity().getSession();
        return session.isRelease();
      } else {
        return element.getStore().isRelease();
      }
    }

    public String toString() {
      // Elements with a uid show uid and uid type; others show their name and store type.
      if (_element.hasUid()) {
        return _element.getUid() + "[uidType=" + _element.getUidType().name() + ";readOnly=" + _element.getStore().isReadOnly() + ";revision=" + _element
            .getRevision().getId() + "]";
      } else {
        return _element.getName() + "[storeType=" + _element.getStore().getType().getName() + ";readOnly=" + _element.getStore()
            .isReadOnly() + ";revision=" + _element.getRevision().getId() + "]";
      }
    }

  }

  /**
   * Implementation {@link EditorialViewControlAgent.ControlRegistration},
   * providing management methods for the auxiliary control.
   */
  private static class ControlRegistrationImpl implements EditorialViewControlAgent.ControlRegistration, MultiSourceModificationAware, SignalListener {
    private final UIControlImpl _uiControl;
    private final AuxiliaryControl _auxiliaryControl;
    /**
     * A fresh identifier per registration; it only equals itself, so isModified(sourceId) answers
     * for this registration alone.
     */
    private final VirtualIdentifier _identifier;

    ControlRegistrationImpl(final UIControlImpl uiControl, final AuxiliaryControl auxiliaryControl) {
      _uiControl = uiControl;
      _auxiliaryControl = auxiliaryControl;
      // registering for modification events
      final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiable = _auxiliaryControl.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
      // Auxiliary controls without a Modifiable aspect never report modification.
      if (modifiable != null) {
        modifiable.addModificationListener(this);
      }
      _identifier = new VirtualIdentifier();
    }

    @Override
    public void cancel() {
      // unregistering for modification events
      final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiable = _auxiliaryControl.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
      if (modifiable != null) {
        // Mirrors the subscription made in the constructor.
        modifiable.removeModificationListener(this);
      }
      // Removes the auxiliary control from the store, reload and modification loops of the owning
      // control.
      _uiControl.unregisterAuxiliaryControl(_auxiliaryControl);
    }

    @Override
    public boolean isModified() {
      final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiable = _auxiliaryControl.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
      // Used both by the notification host, via isModified(sourceId), and directly.
      return modifiable != null && modifiable.isModified();
    }

    @Override
    public boolean isModified(final Object sourceId) {
      // Any other identifier is reported as unmodified.
      return _identifier.equals(sourceId) && isModified();
    }

    @Override
    public void onEvent() { // modification change
      // The notification host turns each change into at most one viewModified event for this
      // registration's identifier.
      _uiControl._context.getNotificationHost().onModification(this, _identifier);
    }

  }

  /**
   * Internal class that provides a virtual identifier.
   */
  private static class VirtualIdentifier extends BasicIdentifier {
  }

  /**
   * Simple glue code to transport the {@link NavigationContextAware} from the {@link ChildFormsMediator} to this agent.
   */
  private static class UIControlNavigationContextAware implements NavigationContextAware {
    private final ChildFormsMediator _mediator;
    private final Store.Type _storeType;
    private final ControlContext _context;
    private final Object _model;
    /**
     * Stack of navigation panels; index 0 is the top and most recently added panel.
     */
    private final LayeredPane _component;
    /**
     * Null until the first show or hide; set before the event is processed and put back if
     * processing fails.
     */
    private Boolean _showing;

    UIControlNavigationContextAware(final ChildFormsMediator mediator, final Store.Type type, final ControlContext context, final Object model) {
      _mediator = mediator;
      _storeType = type;
      _context = context;
      _model = model;
      _component = new LayeredPane();
    }

    @Override
    public Store.Type getStoreType() {
      return _storeType;
    }

    @Override
    public LayeredPane getComponent() {
      return _component;
    }

    @Override
    public void onDisplayLanguageChange() {
      _mediator.onDisplayLanguageChange();
    }

    @Override
    public void show(boolean force) {
      // The state is set before the event is processed; onFailure reverts it.
      _showing = true;
      final ActionEventsAgent actionEventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);
      actionEventsAgent.process(ControlEvents.showControlContext(_context.getOrigin(), _model, force), new DoneCallback.Adapter() {
        @Override
        public void onFailure(Throwable cause) {
          // The revert runs only when processing of the show event fails.
          _showing = false;
        }
      });
    }

    @Override
    public void hide() {
      // The same optimistic pattern as show, in reverse.
      _showing = false;
      final ActionEventsAgent actionEventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);
      actionEventsAgent.process(ControlEvents.hideControlContext(_context.getOrigin(), _model), new DoneCallback.Adapter() {
        @Override
        public void onFailure(Throwable cause) {
          _showing = true;
        }
      });
    }

    @Override
    public boolean isShowing() {
      return _showing;
    }

    public void open(final ChildFormControl control) {
      final List<JComponent> toShow = new ArrayList<JComponent>();
      Control parentControl = control;
      // Walks from the opened child form up through parent child forms; each navigation component
      // is prepended, so the list ends up ordered from outermost to innermost.
      while (parentControl instanceof ChildFormControl) {
        final ChildFormControl childFormControl = (ChildFormControl) parentControl;
        final NavigationContextAware navigationContextAware = childFormControl.getAspect(NavigationContextAware.TYPE);
        if (navigationContextAware != null) {
          toShow.add(0, navigationContextAware.getComponent());
        }
        parentControl = childFormControl.getParentControl();
      }

      // Only the difference to the current stack is animated.
      showComponents(toShow);

      // trigger synchronization
      if (!Boolean.FALSE.equals(_showing)) {
        // A context that was never shown or hidden (null) or is showing is shown again; one hidden
        // on purpose stays hidden.
        show(false);
      }
    }

    private void showComponents(List<JComponent> components) {
      final ArrayList<JComponent> current = new ArrayList<JComponent>();
      for (Component component : _component.getComponents()) {
        if (component instanceof JComponent) {
          // getComponents lists the top panel first, so prepending gives bottom-first order, the
          // same order as the target list.
          current.add(0, (JComponent) component);
        }
      }

      // remove common entries from both lists (arraylist.remove might be sub optimal but allows the diff of the lists)
      Iterator<JComponent> currentIterator = current.iterator();
      Iterator<JComponent> componentsIterator = components.iterator();
      // Drops the common prefix from both lists; example: current [A, B, C] and target [A, B, D]
      // leave [C] to remove and [D] to add. The first mismatching pair is read but not removed.
      while (currentIterator.hasNext() && componentsIterator.hasNext() && currentIterator.next().equals(componentsIterator.next())) {
        currentIterator.remove();
        componentsIterator.remove();
      }

      // Reversing puts the top panel first, so panels are removed from the top down.
      Collections.reverse(current);
      remove(current, new UnaryProcedure<Boolean>() {
        @Override
        public void invoke(Boolean parameter) {
          // Adding starts only after the last removal has reported back.
          add(components, null);
        }
      });
    }

    private void add(final List<JComponent> components, final UnaryProcedure<Boolean> callback) {
      final Iterator<JComponent> iterator = components.iterator();
      // Takes the next panel off the list and animates it on the event dispatch thread; its
      // callback then recurses for the rest, so the panels slide in one after another.
      if (iterator.hasNext()) {
        final JComponent toRemove = iterator.next();
        iterator.remove();
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            add(toRemove, new UnaryProcedure<Boolean>() {
              @Override
              public void invoke(Boolean parameter) {
                add(components, callback);
              }
            });
          }
        });
      } else if (callback != null) {
        callback.invoke(true);
      }
    }

    private void add(final JComponent component, final UnaryProcedure<Boolean> callback) {
      // The new panel goes to index 0 and to the front; the panel beneath stays visible during the
      // slide.
      _component.add(component, 0);
      _component.moveToFront(component);
      updateVisibility(1);
      // A lone panel is shown without animation; otherwise it slides in from the right edge.
      if (_component.getComponentCount() > 1) {
        final Border originalBorder = component.getBorder();
        // A temporary one-pixel left edge marks the sliding panel, and the original border is
        // restored afterwards.
        component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UIManager.getColor("activeCaptionBorder")), originalBorder));
        _component.move(component, _component.getWidth(), 0, new UnaryProcedure<Boolean>() {
          @Override
          public void invoke(Boolean success) {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
              @Override
              public void run() {
                component.setBorder(originalBorder);
                // After the slide only the top panel remains visible.
                updateVisibility(0);
              }
            });
            callback.invoke(success);
          }
        });
      } else {
        // Without animation the callback runs at once.
        callback.invoke(true);
      }
    }

    private void remove(final List<JComponent> components, final UnaryProcedure<Boolean> callback) {
      final Iterator<JComponent> iterator = components.iterator();
      if (iterator.hasNext()) {
        final JComponent toRemove = iterator.next();
        iterator.remove();
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            remove(toRemove, new UnaryProcedure<Boolean>() {
              @Override
              public void invoke(Boolean parameter) {
                remove(components, callback);
              }
            });
          }
        });
      } else {
        // An empty list calls the callback at once; showComponents always passes one.
        callback.invoke(true);
      }
    }

    private void remove(final JComponent component, final UnaryProcedure<Boolean> callback) {
      // Makes the panel below visible so it shows as the top one slides away.
      updateVisibility(1);
      if (_component.getComponentCount() > 1) {
        _component.moveToFront(component);
        final Border originalBorder = component.getBorder();
        component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UIManager.getColor("activeCaptionBorder")), originalBorder));
        // Slides the panel from x=0 out to the right edge, then removes it on the event dispatch
        // thread.
        _component.move(component, 0, _component.getWidth(), new UnaryProcedure<Boolean>() {
          @Override
          public void invoke(final Boolean success) {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
              @Override
              public void run() {
                component.setBorder(originalBorder);
                _component.remove(component);
                _component.repaint();
                updateVisibility(0);
              }
            });
            callback.invoke(success);
          }
        });
      } else {
        // The last remaining panel is removed at once, without a slide.
        _component.remove(component);
        _component.repaint();
        callback.invoke(true);
      }
    }

    private void updateVisibility(final int visibleToIndex) {
      final Component[] components = _component.getComponents();
      for (int i = 0, componentsLength = components.length; i < componentsLength; i++) {
        // Example: with three panels and visibleToIndex 1, indexes 0 and 1 are shown and index 2
        // is hidden.
        components[i].setVisible(i <= visibleToIndex);
      }
    }

  }

  /**
   * Simple glue code to transport the {@link ChildFormViewAware} from the {@link ChildFormsMediator} to this agent.
   */
  private static class UIControlChildFormViewAware implements ChildFormViewAware, ActionHandler {
    /**
     * Used when a view only has to be selected and nothing needs to happen in response.
     */
    private static final ControlView.Request EMPTY_REQUEST = new ControlView.Request() {
      @Override
      public void respond(final View view) {
        // do nothing
      }
    };

    private final UIControlImpl _uiControl;
    private final ChildFormsMediator _mediator;
    /**
     * One control view per child form control, created on the first open; weak keys let closed
     * child forms be collected.
     */
    private final WeakHashMap<ChildFormControl, ControlView> _controlViews;
    private final UIControlNavigationContextAware _navigationContextAware;
    /**
     * Updated by this helper's own VIEW_SELECTED handler for its control's origin.
     */
    private Language _lastSelectedLanguage;
    /** required to hide the view */
    private ChildFormControl _currentControl;

    UIControlChildFormViewAware(final UIControlImpl uiControl) {
      _uiControl = uiControl;
      _mediator = new ChildFormsMediator(uiControl, uiControl._context, uiControl._control, new ChildFormsMediator.ViewHandler() {
        @Override
        public void open(final ChildFormControl control, View.Identifier viewIdentifier) {
          // dialog support
          if (control.getModel().getContext().isInDialog()) {
            final Language lastSelectedLanguage = _lastSelectedLanguage;
            // Child forms shown in a dialog open there with the last selected language when no
            // view was given, and never reach the navigation stack.
            if (viewIdentifier == null && lastSelectedLanguage != null) {
              final UIViewAgent viewAgent = _uiControl._context.requireSpecialist(UIViewAgent.TYPE);
              viewIdentifier = viewAgent.getIdentifier(lastSelectedLanguage);
            }
            ChildFormDialog.open(_uiControl._context, control, viewIdentifier);
            return;
          }

          // Otherwise the child form is shown in place, inside this control's component.
          UIControlChildFormViewAware.this.open(control, viewIdentifier);
        }

        @Override
        public void close(ChildFormControl control) {
          UIControlChildFormViewAware.this.close(control);
        }

        @Override
        public void closeAll() {
          UIControlChildFormViewAware.this.closeAll();
        }
      });
      _controlViews = new WeakHashMap<ChildFormControl, ControlView>();

      final StoreAware storeAware = _uiControl.getAspect(StoreAware.TYPE);
      // Without a StoreAware aspect the navigation context reports GLOBALSTORE.
      _navigationContextAware = new UIControlNavigationContextAware(_mediator, storeAware != null ? storeAware.getStoreType() : Store.Type.GLOBALSTORE, uiControl._context, _uiControl.getModel());

      final ActionEventsAgent actionEventsAgent = uiControl._context.requireSpecialist(ActionEventsAgent.TYPE);
      // Registered weakly so that getHandle receives VIEW_SELECTED and can track the selected
      // language.
      actionEventsAgent.register(WeakActionProcessingComponentProxy.create((ActionHandler) this), null);
    }

    private void open(final ChildFormControl control, View.Identifier viewIdentifier) {
      // navigation context aware
      if (_uiControl._aspects.get(NavigationContextAware.TYPE) == null) {
        // The navigation context becomes an aspect of the control only while a child form is open;
        // closeAll removes it.
        _uiControl._aspects.put(NavigationContextAware.TYPE, _navigationContextAware);
      }

      // hide the previous panel
      final Aspectable previous = _currentControl != null ? _currentControl : _uiControl._control;
      // The previous panel is either the last child form or the main control; callbacks run in the
      // order before-hide, before-show, switch, after-hide, after-show.
      showingAware(previous).onBeforeHide();
      // show the child form control view
      showingAware(control).onBeforeShow(null);
      _currentControl = control;
      // Slides the navigation panels for the child form's parent chain into place.
      _navigationContextAware.open(control);

      // select pertinent ControlView
      ControlView controlView = _controlViews.get(control);
      // The control view is reused when the same child form opens again.
      if (controlView == null) {
        controlView = _uiControl._viewFactory.create(_uiControl._context.getOrigin(), control.getModel(), control);
        _controlViews.put(control, controlView);
      }

      final Language lastSelectedLanguage = _lastSelectedLanguage;
      // Language choice when no view is given: the last selected language first, otherwise the
      // child form model's context language.
      if (viewIdentifier == null) {
        Language languageToSelect;
        if (lastSelectedLanguage != null) {
          languageToSelect = lastSelectedLanguage;
        } else {
          languageToSelect = control.getModel().getContext().getLanguage();
        }
        final UIViewAgent viewAgent = _uiControl._context.requireSpecialist(UIViewAgent.TYPE);
        viewIdentifier = viewAgent.getIdentifier(languageToSelect);
      }

      // Selects the view and installs it as the visible child view of the control.
      setView(controlView, viewIdentifier);

      // ready callbacks
      showingAware(previous).onAfterHide();
      showingAware(control).onAfterShow();
    }

    private ShowingAware showingAware(final Aspectable control) {
      if (control != null) {
        final ShowingAware showingAware = control.getAspect(ShowingAware.TYPE);
        if (showingAware != null) {
          return showingAware;
        }
      }
      // A no-op adapter spares callers from null checks.
      return new ShowingAware.Adapter();
    }

    private void close(ChildFormControl control) {
      final ControlView controlView = _controlViews.get(control);
      if (controlView != null) {
        final JComponent component = controlView.getComponent();
        // Closing matters only when this child form is on screen: its parent child form is
        // reopened, or, at the top level, the main view returns.
        if (component.isShowing()) {
          final Control parent = control.getParentControl();
          if (parent instanceof ChildFormControl) {
            open((ChildFormControl) parent, null);
          } else {
            closeAll();
          }
        }
      }
    }

    @Override
    public void openChildFormView(ChildFormContext context, ChildForm childForm) {
      // The mediator is pointed at the current control, which updateControl may have replaced
      // since construction.
      _mediator.setHostControl(_uiControl._control);
      final ChildFormModel model = new ChildFormModel(null, context, childForm);
      _mediator.open(model);
    }

    @Override
    public void closeChildFormView(final ChildFormContext context) {
      _mediator.close(context);
    }

    @Override
    public void discardChildFormView(ChildFormContext context, ChildForm childForm) {
      _mediator.setHostControl(_uiControl._control);
      final ChildFormModel model = new ChildFormModel(null, context, childForm);
      _mediator.discard(model);
      // Discarding revalidates all remaining child forms.
      validateAll();
    }

    public void reloadNavigationContext() {
      // After a data reload the navigation panels for the open child form are rebuilt.
      if (_currentControl != null) {
        _navigationContextAware.open(_currentControl);
      }
    }

    @Override
    public void closeAll() {
      // hiding child form view
      final Aspectable previous = _currentControl;
      // _currentControl may be null here; showingAware then returns a no-op adapter.
      showingAware(previous).onBeforeHide();

      // removing navigation context aware
      _currentControl = null;
      // Removing the aspect makes getAspect fall back to the control's own navigation context.
      _uiControl._aspects.remove(NavigationContextAware.TYPE);

      // install default top control view, maybe there was a tab, e.g. main form tab.
      final Language lastSelectedLanguage = _lastSelectedLanguage;
      LanguageIdentifier languageIdentifier = null;
      if (lastSelectedLanguage != null) {
        final UIViewAgent viewAgent = _uiControl._context.requireSpecialist(UIViewAgent.TYPE);
        languageIdentifier = viewAgent.getIdentifier(lastSelectedLanguage);
      }
      // Reinstalls the main control view and selects the last chosen language tab, if there is
      // one.
      setView(_uiControl.getView(), languageIdentifier);

      // hiding child form view
      showingAware(previous).onAfterHide();

      // root form will also hide, therefore the synchronizing the navigation has to be disabled
      final NavigationSynchronizationAware navigationSynchronizationAware = _uiControl.getAspect(NavigationSynchronizationAware.TYPE);
      if (navigationSynchronizationAware != null) {
        // Because the root form hides as well, navigation synchronization is switched off.
        navigationSynchronizationAware.synchronizeNavigation(false);
      }
    }

    @Override
    public void invalidateAll() {
      _mediator.invalidateAll();
    }

    @Override
    public void validateAll() {
      _mediator.validate();
    }

    @Override
    public void storeChanges() {
      _mediator.storeChanges();
    }

    /**
     * Selects the partial view by the given identifier, if any, and installs the control view.
     *
     * @param controlView The {@link ControlView} to be displayed.
     * @param identifier The {@link View.Identifier} of the partial view within the control view, may be <code>null</code>.
     */
    private void setView(final ControlView controlView, final View.Identifier identifier) {
      if (identifier != null) {
        controlView.fileRequest(identifier, EMPTY_REQUEST);
      }

      _uiControl.setControlView(controlView);
    }

    /**
     * Shows the top level control including the views (child forms get removed).
     * Called when the whole control is being (re)initialized.
     */
    public void reset() {
      // The mediator is reset first, then everything is closed and the main view reinstalled.
      _mediator.reset();
      closeAll();
    }

    @Override
    public Collection<ActionEventType> getHandleTypes() {
      // Only view selection is needed, to track the language.
      return Collections.singletonList(ViewEvents.VIEW_SELECTED);
    }

    @Override
    public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
      if (ViewEvents.VIEW_SELECTED.equals(event.getType())) {
        final ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent) event;
        // The origin check keeps language changes from other agents' views out of this control.
        if (viewEvent.getOrigin().equals(_uiControl._context.getOrigin())) {
          final View.Identifier identifier = viewEvent.getIdentifier();
          if (identifier instanceof LanguageIdentifier) {
            _lastSelectedLanguage = ((LanguageIdentifier) identifier).getLanguage();
          }
        }
      }
      return Handle.done();
    }

  }

  /**
   * Default implementation for {@link UiSettings}. Mostly for convenience.
   */
  private static class UiSettingsImpl implements UiSettings {
    /**
     * Null while local form display is off; every control reads it through its ControlContext.
     */
    private Language _displayLanguage;

    @Override
    public Language getDisplayLanguage() {
      return _displayLanguage;
    }

    void setDisplayLanguage(final Language displayLanguage) {
      _displayLanguage = displayLanguage;
    }

  }

  /**
   * Controls the current {@link Control}, {@link View} mapping and their statuses.
   */
  private static class ControlViewStates {
    /**
     * Saved view states by identifier; they survive control recreation, so views of a rebuilt
     * control get their old state back.
     */
    private final Map<View.Identifier, Object> _states = new HashMap<View.Identifier, Object>();
    /**
     * Views reported ready for the current control; only these are stored or restored.
     */
    private final HashSet<View.Identifier> _available = new HashSet<View.Identifier>();
    /**
     * Views whose saved state has been applied; only their state may be overwritten by store.
     */
    private final HashSet<View.Identifier> _restored = new HashSet<View.Identifier>();
    private Control _control;

    ControlViewStates(Control control) {
      _control = control;
    }

    public void setControl(Control control) {
      // storing the state of the views for the current control
      store();

      _available.clear(); // reset control type indicates that views need to be recreated
      _restored.clear(); // indicator for restore states are obsolete

      _control = control;
    }

    /**
     * Marks the view as available and restores its state.
     */
    void markAvailable(final View.Identifier identifier) {
      // Marking comes before restore, because restore checks availability when it runs.
      _available.add(identifier);
      restore(identifier);
    }

    /**
     * Stores the states of all available views that have no state yet or whose state has been restored.
     */
    public void store() {
      for (View view : _control.getViews()) {
        final View.Identifier identifier = view.getIdentifier();
        if (_available.contains(identifier)) {
          // A state that has not been restored yet is left alone, so a view that never received it
          // cannot overwrite it; example: after a rebuild, a stored tab that is never reopened
          // keeps its older state.
          if (!_states.containsKey(identifier) || _restored.contains(identifier)) {
            final StateAware stateAware = view.getAspect(StateAware.TYPE);
            // Views without StateAware, or returning a null state, leave the stored entry
            // unchanged.
            final Object state = stateAware != null ? stateAware.getState() : null;
            if (state != null) {
              _states.put(identifier, state);
            }
          }
        }
      }
    }

    /**
     * Tries to restore the state of the view defined by the <code>identifier</code>.
     */
    public void restore(final View.Identifier identifier) {
      // Deferred to the event dispatch thread; the availability check and view lookup happen when
      // it runs, not when it was requested.
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (_available.contains(identifier)) {
            // The identifier locates the view among the current control's views.
            final View view = identifier.identify(_control.getViews());
            if (view != null) {
              final StateAware stateAware = view.getAspect(StateAware.TYPE);
              if (stateAware != null && _states.containsKey(identifier)) {
                final Object state = _states.get(identifier);
                try {
                  final boolean restored = stateAware.restoreState(state);
                  if (restored) {
                    // Only a restore the view accepts marks the identifier restored, which allows
                    // store to overwrite it later.
                    _restored.add(identifier);
                  }
                } catch (final IllegalArgumentException e) {
                  // A state the view rejects with IllegalArgumentException is logged at debug
                  // level and stays stored.
                  Logging.logDebug("Unhandled state restore request on '" + identifier + "'. " + e.getMessage(), EditorialViewControlAgentImpl.class);
                }
              }
            }
          }
        }
      });
    }

  }
}
