/*
 * Connects the action processor to the tab selection model of the search dialog's editorial tabs.
 * Tab widgets report selection requests through EditorialTabsTabModelContext, which sends them
 * back to the processor as SELECT_TAB events. getGrant can reject such an event before getHandle
 * applies it to the model. SHOW_IN_TAB replaces the selected tab on the Swing event thread and
 * focuses a datasets view. Store refreshes invalidate matching tabs, and view events trigger the
 * signal listener. The sub-tab handler's ViewSelectionModel reaches this class through the
 * dispatcher built in getModelTypes, so getModelTypes must run before onModelChange. New control
 * tabs are focused on the most recently used view.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.control.EditorialSubTabHandler;
import de.galbevo.firstspirit.client.control.EditorialTabsEvents;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.ControlTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tabbing.TabPropertyChangeEvent;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Tab handler for the editorial tabs of the search dialog.
 */
public class SearchEditorialTabsHandler implements ActionGrantor, ActionHandler, RegistrationListener, ModelChangeListener {

  /**
   * Passed to Logging as the log source when a Runnable run on the event thread throws.
   */
  private static final Class<?> LOGGER = SearchEditorialTabsHandler.class;
  public static final ModelType MODEL_TYPE = new ModelType("searchEditorialTabModel");

  private final TabSelectionModel _model;
  private final SpecialistsBroker _broker;
  private final EditorialTabsTabModelContext _tabModelContext;
  private final SignalListener _signalListener;
  /**
   * For elements that do not come from a remote project, decides whether SHOW_IN_TAB focuses the
   * release or the current datasets view.
   */
  private final boolean _useReleaseForLocalProject;
  /**
   * Stays null until the dispatcher delivers the first model change, and synchronizeViewSelection
   * allows for that.
   */
  private EditorialSubTabHandler.ViewSelectionModel _viewSelectionModel;
  /**
   * Created in getModelTypes; onModelChange forwards to it and needs it to be non-null.
   */
  private ModelChangeDispatcher _modelChangeDispatcher;

  /**
   * Tab listeners are attached before the model context is built. The registered
   * EditorialSubTabHandler later publishes the ViewSelectionModel that this handler receives
   * through model-change dispatch.
   */
  public SearchEditorialTabsHandler(final SpecialistsBroker broker,
                                    final ActionProcessor actionProcessor,
                                    final List<TabModelChangeListener> tabModelChangeListener,
                                    final SignalListener signalListener,
                                    final boolean useReleaseForLocalProject) {
    this._broker = broker;
    this._model = new TabSelectionModel();
    for (final TabModelChangeListener _tabModelChangeListener : tabModelChangeListener) {
      this._model.addTabModelListener(_tabModelChangeListener);
    }
    this._tabModelContext = new EditorialTabsTabModelContext(actionProcessor, this._model);
    this._signalListener = signalListener;
    this._useReleaseForLocalProject = useReleaseForLocalProject;
    actionProcessor.register(new EditorialSubTabHandler(broker));
  }

  /**
   * @return The selected tab.
   */
  public TabContext getSelectedTab() {
    return this._model.getSelectedTab();
  }

  /**
   * Each call builds a new dispatcher, replacing any earlier one. It enrols a receiver that stores
   * the latest ViewSelectionModel and returns the model types that receiver listens to.
   */
  @Override
  public Collection<ModelType> getModelTypes() {
    this._modelChangeDispatcher = new ModelChangeDispatcher();
    EditorialSubTabHandler.enrolForDispatch(this._modelChangeDispatcher, new ModelChangeReceiver<EditorialSubTabHandler.ViewSelectionModel>() {
      @Override
      public void onModelChange(final ActionProcess process, final EditorialSubTabHandler.ViewSelectionModel model) {
        SearchEditorialTabsHandler.this._viewSelectionModel = model;
      }
    });
    return this._modelChangeDispatcher.getModelTypes();
  }

  /**
   * The dispatcher sends the event to the receiver enrolled in getModelTypes, which updates
   * _viewSelectionModel.
   */
  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    this._modelChangeDispatcher.onModelChange(process, event);
  }

  @Override
  public Collection<ActionEventType> getGrantTypes() {
    return Arrays.asList(SearchEditorialTabsEvents.SELECT_TAB);
  }

  /**
   * A SELECT_TAB for the tab that is already selected is rejected, so selecting it again does
   * nothing. A null context and all other event types are granted.
   */
  @Override
  public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
    if (event.getType() == SearchEditorialTabsEvents.SELECT_TAB) {
      final TabContext context = (TabContext) event.getData();
      if (context != null && context.equals(this._model.getSelectedTab())) {
        return Grant.reject();
      }
    }
    return Grant.grant();
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Arrays.asList(
        SearchEditorialTabsEvents.SHOW_IN_TAB,
        SearchEditorialTabsEvents.SELECT_TAB,
        StoreElementEvents.STORE_ELEMENT_REFRESHED,
        ViewEvents.VIEW_SELECTED,
        ViewEvents.VIEW_SELECTION_CHANGED);
  }

  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
    if (event.getType() == SearchEditorialTabsEvents.SHOW_IN_TAB) {
      final SearchEditorialTabsEvents.Show showEvent = (SearchEditorialTabsEvents.Show) event;

      final TabConfiguration tabConfiguration = showEvent.getData();
      final Object model = tabConfiguration.getModel();

      // The model change, the signal and the view focus all run together on the Swing event
      // thread, and processInEdt waits until they finish.
      final Runnable runnable = new Runnable() {
        @Override
        public void run() {
          SearchEditorialTabsHandler.this._model.replaceSelectedTab(tabConfiguration);
          SearchEditorialTabsHandler.this._signalListener.onEvent();
          // Only a control tab whose model is a Content2 gets a view focus. Other tabs are
          // replaced and signalled but not focused.
          if (tabConfiguration instanceof ControlTabConfiguration && model instanceof Content2) {
            final EditorialViewControlAgent.UIControl control = ((ControlTabConfiguration) tabConfiguration).getControl();
            final UIViewAgent uiViewAgent = SearchEditorialTabsHandler.this._broker.requireSpecialist(UIViewAgent.TYPE);
            // For example, a remote element whose project configuration has release enabled gets
            // DATASETS_RELEASE. A local element follows _useReleaseForLocalProject.
            final UIViewAgent.Identity identity = SearchEditorialTabsHandler.this.useRelease((IDProvider) model) ? UIViewAgent.Identity.DATASETS_RELEASE :
                UIViewAgent.Identity.DATASETS_CURRENT;
            final ViewFocus viewFocus = uiViewAgent.createFocus(uiViewAgent.getIdentifier(identity), null);
            control.focusOn(viewFocus, null);
          }
        }
      };
      return processInEdt(runnable);

    }
    if (event.getType() == SearchEditorialTabsEvents.SELECT_TAB) {
      final TabContext context = (TabContext) event.getData();
      return handleSelect(context);
    }
    // Each element tab whose store element id matches the refreshed element is invalidated. The
    // evaluator returns true for every tab it visits, and a null element leaves all tabs as they
    // are.
    if (event.getType() == StoreElementEvents.STORE_ELEMENT_REFRESHED) {
      final IDProvider element = (IDProvider) event.getData();
      if (element != null) {
        this._model.traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>() {
          @Override
          public boolean evaluate(final TabContext context, final ElementTabConfiguration configuration) {
            if (configuration.getGuiStoreElement().getId() == element.getId()) {
              SearchEditorialTabsHandler.this._model.invalidateTab(context);
            }
            return true;
          }
        });
      }
      return Handle.done();
    }
    // Only view events that come from the editorial view control agent reach the signal listener.
    // Events from any other origin are acknowledged and ignored.
    if (event.getType() == ViewEvents.VIEW_SELECTED || event.getType() == ViewEvents.VIEW_SELECTION_CHANGED) {
      final ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent) event;
      if (viewEvent.getOrigin().equals(this._broker.requireSpecialist(EditorialViewControlAgent.TYPE))) {
        this._signalListener.onEvent();
      }
      return Handle.done();
    }
    // Reached only for event types that are not listed in getHandleTypes.
    throw new IllegalStateException("unsupported event type '" + event.getType() + '\'');
  }

  /**
   * For a remote element, the project agent's remote configurations are looked up by the element's
   * configuration name. A missing entry gives false, and so the current view. A local element uses
   * the constructor flag.
   */
  private boolean useRelease(final IDProvider element) {
    if (StoreElements.isRemote(element)) {
      String remoteProjectConfigurationName = StoreElements.getRemoteProjectConfigurationName(element);
      final Map<String, RemoteProjectConfiguration> configurations =
          this._broker.requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(null);
      final RemoteProjectConfiguration configuration = configurations.get(remoteProjectConfigurationName);
      return configuration != null && configuration.useRelease();
    } else {
      return this._useReleaseForLocalProject;
    }
  }

  /**
   * A null context returns done with no change. Otherwise the model selects the tab directly; the
   * grant step has already filtered out reselecting the current tab.
   */
  private Handle<?> handleSelect(final TabContext contextToSelect) {
    if (contextToSelect != null) {
      final AtomicReference<ActionEvent> handleRef = new AtomicReference<ActionEvent>();
      this._model.selectTab(contextToSelect);
      if (handleRef.get() != null) {
        return Handle.handle(HandleResult.IGNORE, handleRef.get());
      }
    }
    return Handle.done();
  }

  /**
   * Blocks until the runnable has finished on the event thread. SwingUtilities.invokeAndWait
   * throws an Error if it is called from the event thread itself, so callers must be on another
   * thread. An interrupt restores the thread's interrupt flag. An exception thrown by the runnable
   * is logged and not rethrown, so the result is always done.
   */
  protected Handle<?> processInEdt(final Runnable runnable) {
    try {
      SwingUtilities.invokeAndWait(runnable);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      final Throwable t = e.getTargetException();
      Logging.logError("TabHandler.getHandle() - " + t, t, LOGGER);
    }
    return Handle.done();
  }

  @Override
  public void registered(ActionProcessor processor) {
  }

  /**
   * The selected tab's configuration is torn down before that tab is closed in the model.
   */
  @Override
  public void unregistered(ActionProcessor processor) {
    if (_model != null) {
      TabContext selected = _model.getSelectedTab();
      if (selected != null) {
        TabConfiguration tabConfig = selected.getConfig();
        if (tabConfig != null) {
          tabConfig.tearDown();
        }
      }
      this._model.closeTab(selected);
    }
  }

  /**
   * Declared as an inner class so it can reach the handler's _tabModelContext, _viewSelectionModel
   * and _broker when it creates tab contexts.
   */
  public class TabSelectionModel extends AbstractTabSelectionModel {
    @Override
    protected TabContext createTabContext(final TabConfiguration tabConfiguration) {
      final TabContext context = new TabContext(tabConfiguration, _tabModelContext, this);
      if (tabConfiguration instanceof ControlTabConfiguration) {
        synchronizeViewSelection((ControlTabConfiguration) tabConfiguration);
      }
      return context;
    }

    /**
     * Returns early when no ViewSelectionModel has arrived yet or it holds no recent identifier.
     * Otherwise it asks the tab's control to focus on that identifier.
     */
    private void synchronizeViewSelection(final ControlTabConfiguration configuration) {
      final View.Identifier recentIdentifier;
      if (_viewSelectionModel != null) {
        recentIdentifier = _viewSelectionModel.getRecentIdentifier();
      } else {
        recentIdentifier = null;
      }
      if (recentIdentifier == null) {
        return;
      }
      final EditorialViewControlAgent.UIControl uiControl = configuration.getControl();
      final ViewFocus viewFocus =
          _broker.requireSpecialist(UIViewAgent.TYPE).createFocus(recentIdentifier, null);
      // If the focus fails and the recent view was not already a language view, a second attempt
      // uses the most recent LanguageIdentifier. That attempt passes no callback, so the chain
      // stops there.
      uiControl.focusOn(viewFocus, new OutcomeCallback() {
        @Override
        public void onDone(final boolean success) {
          // fall back to the recent language view if the recent view could not be focused
          if (!success && !(recentIdentifier instanceof LanguageIdentifier)) {
            final LanguageIdentifier recentLanguageIdentifier = _viewSelectionModel.getRecentIdentifier(LanguageIdentifier.class);
            if (recentLanguageIdentifier != null) {
              final ViewFocus viewFocus =
                  _broker.requireSpecialist(UIViewAgent.TYPE).createFocus(recentLanguageIdentifier, null);
              uiControl.focusOn(viewFocus, null);
            }
          }
        }
      });
    }
  }


  /**
   * Receives callbacks from the tabs. Closing, moving and next/previous selection are deliberately
   * no-ops. Selection goes through the action processor so that the grant rules apply.
   */
  private static class EditorialTabsTabModelContext implements TabModelContext {

    private final ActionProcessor _actionProcessor;
    private final TabSelectionModel _selectionModel;

    EditorialTabsTabModelContext(final ActionProcessor actionProcessor, final TabSelectionModel selectionModel) {
      this._actionProcessor = actionProcessor;
      this._selectionModel = selectionModel;
    }

    @Override
    public void closeTab(final TabContext context) {
      // closing tabs is not supported here
    }

    @Override
    public void moveTab(final TabContext context, final int index) {
      // rearranging tabs is not supported here
    }

    @Override
    public void selectTab(final TabContext context) {
      // Fires SELECT_TAB rather than selecting directly, so getGrant can reject a request for the
      // tab that is already selected.
      this._actionProcessor.process(SearchEditorialTabsEvents.selectTab(context));
    }

    @Override
    public void selectNextTab() {
      // we don't need this action here...
    }

    @Override
    public void selectPreviousTab() {
      // we don't need this action here...
    }

    /**
     * Property changes are reported straight to the selection model's listeners. Any other state
     * change is published as a tabContentChanged event.
     */
    @Override
    public void tabContentStateChanged(final TabContext context, final Object stateChange) {
      if (stateChange instanceof TabPropertyChangeEvent) {
        this._selectionModel.notifyTabPropertyChanged(context, ((TabPropertyChangeEvent) stateChange).getPropertyKey());
      } else {
        this._actionProcessor.process(EditorialTabsEvents.tabContentChanged(context, stateChange));
      }
    }

  }

}
