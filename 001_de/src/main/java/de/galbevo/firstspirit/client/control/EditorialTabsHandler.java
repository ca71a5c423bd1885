/*
 * Routes the editorial client's tab events to one shared tab model. Show requests reuse, replace
 * or add a tab. Select, close, move and content-change events update the model, and store-element
 * events invalidate, refresh or close the tabs that show the affected element. Grant checks run
 * before handling and can veto a request, or require a tree-selection or tab-closed event first,
 * for example when a locked control has to be unlocked. Settings, tree selection, editor focus and
 * view selection arrive as model changes through a dispatcher that getModelTypes builds, so
 * getModelTypes must run before onModelChange. An editor focus request is kept as a pending
 * runnable and runs once the requested element's tab reports its content installed.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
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
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionEvent;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.FocusUtil;
import de.galbevo.firstspirit.client.ViewStateActionEvent;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.CloseTabPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.ControlTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.HistoricalElementTabPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.PinTabPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.RestoreClosedTabPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.SyncTabPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContentStateChange;
import de.galbevo.firstspirit.client.gui.tabbing.TabContentView;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tabbing.TabPersistenceModel;
import de.galbevo.firstspirit.client.gui.tabbing.TabPropertyChangeEvent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiDataset;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.pagestore.PageChildElement;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.LanguageAware;
import de.galbevo.firstspirit.ui.views.controls.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModel;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;
import de.galbevo.firstspirit.ui.views.swing.FormViewFocus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Central handler for all Show In Tab events.
 * Manages special plugin configurations for {@link ElementTabConfiguration}
 * and {@link ControlTabConfiguration}s. Handles processing of
 * {@link EditorialTabsEvents#SHOW_IN_TAB} events by either re-using an
 * existing tab or creating a new one in the {@link TabModelReader}.
 * Also provides the model type {@link #EDITORIAL_TABS_MODEL} that can be used
 * to dispatch {@link ModelChangeEvent}s to registered receivers.
 */
public final class EditorialTabsHandler implements ActionHandler, ActionGrantor, ModelChangeListener, ModelOwner
{
	/** this logger's logging 'tag' */
	private static final Class<?> LOGGER = EditorialTabsHandler.class;

	/**
	 * Model type under which this handler publishes its tab model; enrolForDispatch compares
	 * incoming event types with this instance by identity, so receivers only match events carrying
	 * this exact object.
	 */
	public static final ModelType EDITORIAL_TABS_MODEL = new ModelType("editorialTabModel");

	/** Model containing all open tabs. */
	private final EditorialTabsHandler.TabSelectionModel _model;

	/** Setting that indicates whether tabs are by default opened in background */
	private boolean _openTabsInBackground;

	/** Setting that indicates whether always only one tab per element should be used. */
	private boolean _reUseExistingTabs;

	/** Setting that indicates whether new tabs are by default synced. */
	private boolean _initialSyncNewTabs;

	/** Setting that determines whether the currently open tabs should be persisted. */
	private boolean _saveTabsOnExit;

	/** Inner tab model context that is added into the {@link TabSelectionModel} */
	private EditorialTabsTabModelContext _tabModelContext;

	/** Most recent view selection model, used to synchronize the views of new tabs. */
	private EditorialSubTabHandler.ViewSelectionModel _viewSelectionModel;

	/** {@link ModelChangeDispatcher} to dispatch {@link ModelChangeEvent}s of the model types this handler listens to. */
	private ModelChangeDispatcher _modelChangeDispatcher;

	/** collection of all gui elements that are selected via the tree. */
	private List<GuiStoreElement> _treeGuiElements;

	/** 'Plugin' for 'Restore closed tab' support. The instance is added to each Tab. */
	private RestoreClosedTabPlugin _restoreClosedTabsPlugin;

	/**
	 * Deep-select work queued by handleEditorFocus. It runs either at once, when the requested
	 * element is already active, or from handleTabContentChange when the selected element tab
	 * reports CONTENT_INSTALLED. processDeepSelect resets it to null as its first step, and while
	 * it is non-null handleEditorFocus ignores new focus requests.
	 */
	private Runnable _pendingAction;

	/**
	 * Last seen value of the tree UID-label setting, or null before the first settings update;
	 * because null never equals a Boolean, the first update always counts as a change and posts a
	 * UI settings event.
	 */
	private Boolean _showUidAsTreeLabel;

	/**
	 * Set only while a queued deep select is actually running; hasPendingDeepSelect combines it
	 * with _pendingAction, so the model reports a pending deep select from queueing until
	 * processing finishes.
	 */
	private AtomicBoolean _processingDeepSelect = new AtomicBoolean();

	/**
	 * Used to post follow-up events back into processing (focus responses, UI settings updates,
	 * inaccessible-control notices, forwarded tab content events) without waiting for a grant.
	 */
	private final ActionEventsAgent _actionEventsAgent;
	/**
	 * Supplies the localized title, answers and message of the unlock question asked by
	 * unlockElement.
	 */
	private final LocalizationAgent _localizationAgent;

	/**
	 * Main broker, used whenever a request does not name a specific revision or GUI host.
	 */
	private final SpecialistsBroker _broker;

	/** Source of the last show request that opened a new tab and the index of that tab; further tabs from the same source are opened after it. */
	private Object _lastSource;
	/**
	 * Index of the tab most recently added for _lastSource; -1 means no chain, and openInNewTab
	 * resets it whenever a request comes from a different source.
	 */
	private int _lastTabIndex = -1;

	/** interface for read access to the editorial tabs model */
	public interface EditorialTabsModel extends TabModelReader
	{
		/**
		 * Returns {@code true} iff a Deep Select is currently in progress.
		 */
		boolean hasPendingDeepSelect();
	}

	/**
	 * Creates a new {@link EditorialTabsHandler} for the given {@link TabModelChangeListener} and for the given {@link SpecialistsBroker}.
	 *
	 *
	 * @param broker the {@link SpecialistsBroker} for this {@link EditorialTabsHandler}.
	 * @param tabModelChangeListener the {@link TabModelChangeListener} for this {@link EditorialTabsHandler}.
	 */
	public EditorialTabsHandler(SpecialistsBroker broker, TabModelChangeListener tabModelChangeListener)
	{
		// The broker is kept first because the TabSelectionModel created next copies it for its
		// plugins and view agent lookups.
		_broker = broker;
		_model = new TabSelectionModel(broker);
		_model.addTabModelListener(tabModelChangeListener);
		// The context and restore plugin are assigned after the model exists; this is enough
		// because createTabContext reads them only when the first tab is created, not during
		// construction.
		_tabModelContext = new EditorialTabsTabModelContext();
		_restoreClosedTabsPlugin = new RestoreClosedTabPlugin();
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
		_actionEventsAgent = broker.requireSpecialist(ActionEventsAgent.TYPE);

		// Sibling handlers are registered with the shared event agent as part of construction, so
		// creating this handler also installs sub-tab, language and service handling.
		_actionEventsAgent.register(new EditorialSubTabHandler(broker), null);
		_actionEventsAgent.register(new EditorialLanguageHandler(), null);
		_actionEventsAgent.register(new EditorialTabsService(), null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ActionEventType> getHandleTypes()
	{
		// Must list exactly the types getHandle branches on; any type listed here without a branch
		// reaches the IllegalStateException at the end of getHandle.
		return Arrays.<ActionEventType>asList(EditorialTabsEvents.SHOW_IN_TAB, EditorialTabsEvents.SELECT_TAB, EditorialTabsEvents.SELECT_NEXT_TAB, EditorialTabsEvents.SELECT_PREVIOUS_TAB, EditorialTabsEvents.CLOSE_TAB, EditorialTabsEvents.CLOSE_ACTIVE_TAB, EditorialTabsEvents.CLOSE_TABS,
			EditorialTabsEvents.MOVE_TAB, EditorialTabsEvents.UPDATE_UI_SETTINGS, EditorialTabsEvents.TAB_CONTENT_CHANGED, StoreElementEvents.STORE_ELEMENT_DELETED, StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED,
			StoreElementEvents.STORE_ELEMENT_REFRESHED, StoreElementEvents.STORE_ELEMENT_CHANGED, GuiControlEvents.ControlRequestEvent.TYPE, ControlEvents.CONTROL_LOCK_STATUS_CHANGED, ApplicationEvents.EXIT_SAVE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Handle<?> getHandle(ActionProcess process, ActionEvent event)
	{
		// Types are compared by identity, so each event must carry the shared constant from
		// EditorialTabsEvents, StoreElementEvents and so on; the casts below assume the data type
		// belonging to each event.
		if (event.getType() == EditorialTabsEvents.SHOW_IN_TAB)
		{
			return handleShow(process, (EditorialTabsEvents.Show) event);
		}
		else if (event.getType() == EditorialTabsEvents.SELECT_TAB)
		{
			return handleSelect(process, (TabContext) event.getData());
		}
		else if (event.getType() == EditorialTabsEvents.SELECT_NEXT_TAB)
		{
			return handleChangeActiveTab(process, true);
		}
		else if (event.getType() == EditorialTabsEvents.SELECT_PREVIOUS_TAB)
		{
			return handleChangeActiveTab(process, false);
		}
		else if (event.getType() == EditorialTabsEvents.CLOSE_TAB)
		{
			return handleCloseTab(process, (TabContext) event.getData());
		}
		else if (event.getType() == EditorialTabsEvents.CLOSE_ACTIVE_TAB)
		{
			// Targets whatever tab is selected at handling time; when no tab is selected
			// handleCloseTab receives null and simply returns done.
			return handleCloseTab(process, _model.getSelectedTab());
		}
		else if (event.getType() == EditorialTabsEvents.CLOSE_TABS)
		{
			return handleCloseTabs(process, (Filter.TypedFilter<? extends TabConfiguration>) event.getData());
		}
		else if (event.getType() == EditorialTabsEvents.MOVE_TAB)
		{
			return handleMoveTab(process, (EditorialTabsEvents.Move) event);
		}
		else if (event.getType() == EditorialTabsEvents.UPDATE_UI_SETTINGS)
		{
			// The event data must be a UiSettings array; null data fails fast here through
			// requireNonNull instead of later inside the handler.
			return handleUpdateUiSettings(Arrays.asList((EditorialTabsEvents.UiSettings[]) Objects.requireNonNull(event.getData())));
		}
		else if (event.getType() == EditorialTabsEvents.TAB_CONTENT_CHANGED)
		{
			return handleTabContentChange((TabContentStateChange) event.getData());
		}
		else if (event.getType() == StoreElementEvents.STORE_ELEMENT_DELETED)
		{
			return handleStoreElementDeleted((StoreElementEvents.ElementDeletedEvent) event);
		}
		else if (event.getType() == StoreElementEvents.STORE_ELEMENT_CHANGED)
		{
			// Content changes and lock-status changes get the same treatment: matching element
			// tabs are told their GUI element changed and their structure is refreshed.
			return handleIdProviderChanged(event);
		}
		else if (event.getType() == StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED)
		{
			return handleIdProviderChanged(event);
		}
		else if (event.getType() == StoreElementEvents.STORE_ELEMENT_REFRESHED)
		{
			return handleStoreElementRefreshed((IDProvider) event.getData());
		}
		else if (event.getType() == GuiControlEvents.ControlRequestEvent.TYPE)
		{
			return handleGuiControl(event);
		}
		else if (event.getType() == ControlEvents.CONTROL_LOCK_STATUS_CHANGED)
		{
			return handleControlLockStatusChanged((ControlEvents.ControlEvent) event);
		}
		else if (event.getType() == ApplicationEvents.EXIT_SAVE)
		{
			return handleExitSave();
		}
		// keep in sync with getHandleTypes()
		throw new IllegalStateException("unsupported event type '" + event.getType() + '\'');
	}

	/**
	 * Invalidates all {@link TabContext TabContexts} for a refreshed {@link IDProvider}.
	 * @param element the element that was refreshed.
	 * @return {@link Handle#done()}.
	 */
	private Handle<?> handleStoreElementRefreshed(final IDProvider element)
	{
		// invalidate all existing tab contexts for the refreshed element
		if (element != null)
		{
			// Every tab whose model equals the refreshed element is invalidated, not just the
			// selected one; a null element leaves all tabs untouched.
			for (TabContext context : getTabContexts(element))
			{
				_model.invalidateTab(context);
			}
		}
		return Handle.done();
	}

	/**
	 * Closes a tab that contains an element that has been deleted.
	 * If there are other tabs for the deleted elements parent, no new tabs are shown.
	 * Otherwise an element tab is opened for the parent of the deleted element.
	 *
	 * @param deletedEvent the store element deleted event
	 * @return {@link Handle#done()}.
	 */
	private Handle<?> handleStoreElementDeleted(StoreElementEvents.ElementDeletedEvent deletedEvent)
	{
		// Tabs are matched by equality between the deleted element and each element tab's model;
		// deletions without element data change nothing.
		final StoreElement deletedElement = deletedEvent.getData();
		if (deletedElement != null)
		{
			final IDProvider parent = deletedEvent.getParent();
			// The selected tab is read once before traversal, so closing other tabs during the
			// walk does not change which tab counts as the active one.
			final TabContext selectedTab = _model.getSelectedTab();
			_model.traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>()
			{
				@Override
				public boolean evaluate(TabContext currentTabContext, ElementTabConfiguration configuration)
				{
					Object model = configuration.getModel();
					if (deletedElement.equals(model))
					{
						// this tab is out of sync
						if (selectedTab == null || !selectedTab.equals(currentTabContext) || parent == null || StoreElements.isDeleted(parent))
						{
							currentTabContext.invalidate();
							currentTabContext.close();
						}
						// if element was in the active tab, show parent element in new tab
						else
						{
							// check open tabs for deleted elements parent
							List<TabContext> parentTabContexts = getTabContexts(parent);
							// If some tab already shows the parent, the active tab is just closed;
							// otherwise the parent is shown, which lets handleShow replace the
							// active tab.
							if (parentTabContexts.isEmpty())
							{
								// show new parent tab
								boolean wasPinned = isTabPinned(currentTabContext);
								// The pin is cleared first because handleShow opens a new tab
								// rather than replacing a pinned one; clearing it lets the parent
								// take over this tab's place.
								if (wasPinned)
								{
									// remove pin property to allow tab replacement
									currentTabContext.setProperty("PIN_PROPERTY", false);
								}
								ClientUtil.ShowCommand showCommand = ClientUtil.show(parent);
								// The pin is carried over only when a page child element was
								// deleted and its parent is a body or page; in every other case
								// the parent's tab ends up unpinned.
								if (wasPinned && (deletedElement instanceof PageChildElement && (parent instanceof Body || parent instanceof Page)))
								{
									// pin the tab of the parent page once it is shown
									showCommand.callBack(new DoneCallback.Adapter()
									{
										@Override
										public void onDone()
										{
											// The callback pins whichever tab is selected when the
											// show completes, which is expected to be the tab that
											// now shows the parent page.
											TabContext tab = _model.getSelectedTab();
											if (tab != null)
											{
												// restore pin property
												tab.setProperty("PIN_PROPERTY", true);
											}
										}
									});
									// ... without waiting for the content to load
									showCommand.waitForLoad(false);
								}

								// execute the show request with the callback or parameters
								showCommand.execute();
							}
							else
							{
								// parent element is already shown in a tab
								currentTabContext.invalidate();
								currentTabContext.close();
							}
						}
					}
					// Returning true keeps the traversal going, so every tab showing the deleted
					// element is handled, not just the first one.
					return true;
				}
			});
		}
		return Handle.done();
	}

	/**
	 * Handles {@link TabContentStateChange} events. Propagates {@link ActionEvent}s
	 * from the {@link TabContentView} into the global {@link ActionEventsAgent}.
	 * Also invalidates the active tab if its content became invalid.
	 * @param changeEvent the tab content state change event
	 * @return {@link Handle#done()}.
	 */
	private Handle<?> handleTabContentChange(TabContentStateChange changeEvent)
	{
		if (changeEvent != null)
		{
			// Only changes that arrive while some tab is selected are handled; with no selection
			// the whole change is dropped.
			final Object data = changeEvent.getData();
			final TabContext selectedTab = getTabModel().getSelectedTab();
			if (selectedTab != null)
			{
				final TabContext requestedTab = changeEvent.getTabContext();
				// Identity comparison: sameTab holds only when the change comes from the exact
				// selected TabContext object.
				final boolean sameTab = selectedTab == requestedTab;
				if (data instanceof ActionEvent)
				{
					// propagate if same tab OR different tabs but with same lock scope
					if (sameTab || (requestedTab != null && isLockScopeEqual(selectedTab.getConfig(), requestedTab.getConfig())))
					{
						_actionEventsAgent.process((ActionEvent) data, null);
					}
					// otherwise only propagate focus requests, no longer treated as internal
					else if (data instanceof ViewStateActionEvent)
					{
						// From any other tab only focus requests get through; their TREAT_INTERNAL
						// qualifier is removed before forwarding, and all other action events are
						// dropped.
						final Object o = ((ViewStateActionEvent) data).getData();
						if (o instanceof FocusEvents.Request)
						{
							final FocusEvents.Request request = (FocusEvents.Request) o;
							request.getQualifiers().remove(FocusEvents.Qualifier.TREAT_INTERNAL);
							_actionEventsAgent.process((ActionEvent) data, null);
						}
					}
				}
				else if (sameTab)
				{
					// Non-action state changes count only for the selected tab; CONTENT_INVALID
					// invalidates it.
					if (data == TabContentView.CONTENT_INVALID)
					{
						getTabModel().invalidateTab(selectedTab);
					}
					else
					{
						if (selectedTab.getConfig() instanceof ElementTabConfiguration)
						{
							final GuiStoreElement guiStoreElement = ((ElementTabConfiguration) selectedTab.getConfig()).getGuiStoreElement();
							// Installed content of an element tab with a store type is the moment
							// a queued deep select can run, since the focus target now exists in
							// the selected tab.
							if (data == TabContentView.CONTENT_INSTALLED && guiStoreElement.getStoreType() != null)
							{
								if (_pendingAction != null)
								{
									// processDeepSelect clears _pendingAction when it starts, so
									// the queued action runs at most once.
									_pendingAction.run();
								}
							}
						}
					}
				}
			}
		}
		return Handle.done();
	}

	/**
	 * Moves a {@link TabContext} to a given position.
	 * @param process the Action process.
	 * @param move the tab move event.
	 * @return {@link Handle#done()}
	 */
	private Handle<?> handleMoveTab(final ActionProcess process, final EditorialTabsEvents.Move move)
	{
		final TabContext context = move.getData();
		if (context != null)
		{
			final int targetIndex = move.getTargetIndex();
			// Moving a tab changes the model and marks this handler's model changed within the
			// same process, so model receivers see the new order.
			final Runnable runnable = new Runnable()
			{
				public void run()
				{
					_model.moveTab(context, targetIndex);
					process.markChanged(EditorialTabsHandler.this);
				}
			};
			// No handle reference is passed, so moving never produces a follow-up event and always
			// ends with done.
			return processInEdt(null, runnable);
		}
		return Handle.done();
	}

	/**
	 * Lists all {@link TabContext TabContexts} that contain the given element.
	 * @param element the element.
	 * @return an ordered list of {@link TabContext tabContexts}.
	 */
	private List<TabContext> getTabContexts(final IDProvider element)
	{
		// Collects matches in traversal order; comparison is NullSafe.equal, so a null element
		// matches tabs whose model is null, and an element without tabs yields an empty list.
		final List<TabContext> result = new ArrayList<TabContext>();
		_model.traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>()
		{
			@Override
			public boolean evaluate(TabContext context, ElementTabConfiguration configuration)
			{
				Object model = configuration.getModel();
				if (NullSafe.equal(element, model))
				{
					result.add(context);
				}
				return true;
			}
		});return result;
	}

	/**
	 * Notifies all tab listeners about changed element tabs if the element language setting changed.
	 * @return {@link Handle#done()}.
	 */
	private Handle<?> handleUpdateUiSettings(final List<EditorialTabsEvents.UiSettings> changedSettings)
	{
		// Only the ELEMENT_LANGUAGE setting has an effect; it is raised by handleUserSettings when
		// the tree UID-label setting flips.
		if (changedSettings.contains(EditorialTabsEvents.UiSettings.ELEMENT_LANGUAGE))
		{
			_model.traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>()
			{
				@Override
				public boolean evaluate(TabContext context, ElementTabConfiguration configuration)
				{
					// Every element tab is notified with the "guiElementChanged" property so tab
					// listeners can refresh how the element is presented.
					_model.notifyTabPropertyChanged(context, "guiElementChanged");
					return true;
				}
			});
		}
		return Handle.done();
	}

	/**
	 * Selects the given {@link TabContext} and optionally syncs the tree.
	 *
	 * @param process  the action process.
	 * @param contextToSelect the tab context to select.
	 * @return {@link Handle#done()}
	 */
	private Handle<?> handleSelect(final ActionProcess process, final TabContext contextToSelect)
	{
		if (contextToSelect != null)
		{
			// The tree sync event is captured instead of fired, and returned as a follow-up
			// handle, so it runs after this selection within the action process.
			final AtomicReference<ActionEvent> handleRef = new AtomicReference<ActionEvent>();
			_selectTab(handleRef, contextToSelect);
			process.markChanged(EditorialTabsHandler.this);

			if (handleRef.get() != null)
			{
				return Handle.handle(HandleResult.IGNORE, handleRef.get());
			}
		}

		return Handle.done();
	}

	/**
	 * Select the next or previous tab and {@link SyncTabPlugin updates the tree}.
	 *
	 * @param process  the action process.
	 * @param selectNext iff truthy, the next tab is selected, otherwise the previous tab is selected.
	 * @return {@link Handle#done()}.
	 */
	private Handle<?> handleChangeActiveTab(ActionProcess process, boolean selectNext)
	{
		// Only an existing neighbour is selected; at either end nothing happens and the result is
		// done.
		TabContext toSelect = getTabToSelect(selectNext);

		if (toSelect != null)
		{
			return handleSelect(process, toSelect);
		}

		return Handle.done();
	}

	/**
	 * Returns the next (or previous iff {@code selectNext==false}) tab
	 * given the supplied event or {@code null} if there is no tab
	 * to select.
	 * @param selectNext iff truthy select next otherwise select previous tab.
	 * @return the next (or previous) tab or {@code null}.
	 */
	private TabContext getTabToSelect(final boolean selectNext)
	{
		TabContext toSelect = null;
		TabContext selected = _model.getSelectedTab();

		if (selected != null)
		{
			// Navigation stays within the selected tab's siblings and does not wrap around.
			// Example with siblings [A, B, C] and C selected: next finds C is last and returns
			// null, while previous returns B at index 1.
			List<TabContext> siblings = selected.getSiblingTabs();
			// A single tab has no neighbour, so both directions return null.
			if (siblings.size() > 1)
			{
				int selectedIndex = siblings.indexOf(selected);

				if (selectNext)
				{
					if (!selected.isLast())
					{
						toSelect = siblings.get(selectedIndex + 1);
					}
				}
				else
				{
					if (!selected.isFirst())
					{
						toSelect = siblings.get(selectedIndex - 1);
					}
				}
			}
		}
		return toSelect;
	}


	/**
	 * Closes the given tab.
	 *
	 * @param process  the action process.
	 * @param closing the tab context to be closed.
	 * @return {@link Handle#done()}
	 */
	private Handle<?> handleCloseTab(ActionProcess process, TabContext closing)
	{
		if (closing != null)
		{
			// The tab is closed first; the tree is then synced to whatever tab the model selects
			// afterwards, and that new selection is what handleSyncSelect checks.
			_model.closeTab(closing);

			AtomicReference<ActionEvent> handleRef = new AtomicReference<ActionEvent>();
			handleSyncSelect(handleRef, _model.getSelectedTab());
			process.markChanged(this);

			if (handleRef.get() != null)
			{
				// The tabClosed notification is always returned as a follow-up, with the tree-sync
				// select event added only when the newly selected tab asked for one.
				return Handle.handle(HandleResult.IGNORE, EditorialTabsEvents.tabClosed(closing), handleRef.get());
			}
			return Handle.handle(HandleResult.IGNORE, EditorialTabsEvents.tabClosed(closing));
		}
		return Handle.done();
	}

	/**
	 * Closes every tab whose configuration has the filter's type and passes its accept check;
	 * traversal is limited to that type before the filter is consulted.
	 */
	private <T extends TabConfiguration> Handle<?> handleCloseTabs(ActionProcess process, final Filter.TypedFilter<T> filter)
	{
		final AtomicBoolean closed = new AtomicBoolean();
		_model.traverse(filter.getType(), new TabModelReader.TabContextEvaluator<T>()
		{
			public boolean evaluate(TabContext context, T configuration)
			{
				if (filter.accept(configuration))
				{
					// Each matching tab is invalidated before it is closed, the same order used
					// for deleted elements.
					context.invalidate();
					context.close();
					closed.set(true);
				}
				return true;
			}
		});if (closed.get())
		{
			process.markChanged(this);
		}
		return Handle.done();
	}

	/**
	 * Handles an action event that wants to focus on a control and execute a GUI request on it.
	 * @param event event to handle.
	 * @return {@link Handle}.
	 */
	private Handle<Serializable> handleGuiControl(ActionEvent event)
	{
		// The event supplies the element, the language whose view should get focus, and an id used
		// to report failures.
		final GuiControlEvents.ControlRequestEvent ce = (GuiControlEvents.ControlRequestEvent) event;
		final IDProvider element = ce.getElement();
		final Language language = ce.getLanguage();

		final EditorialViewControlAgent viewControlAgent = _broker.requireSpecialist(EditorialViewControlAgent.TYPE);

		final EditorialViewControlAgent.UIControl uiControl = viewControlAgent.requestControl(element);
		// With no control for the element, an Inaccessible event carrying the request id is posted
		// instead of a focus attempt.
		if (uiControl == null)
		{
			_actionEventsAgent.process(new GuiControlEvents.Inaccessible(ce.getId()), null);
		}
		else
		{
			final UIViewAgent uiViewAgent = _broker.requireSpecialist(UIViewAgent.TYPE);
			final ViewFocus viewFocus = uiViewAgent.createFocus(uiViewAgent.getIdentifier(language), null);
			// Focus is asynchronous; this method returns done before the callback runs, so the
			// gadget request completes later.
			uiControl.focusOn(viewFocus, new OutcomeCallback()
			{
				@Override
				public void onDone(final boolean success)
				{
					// The callback ignores the success flag; it only needs the control's gadget
					// request handler, and without one the request is reported inaccessible.
					SwingGadgetRequestHandler gadgetRequestHandler = uiControl.getAspect(SwingGadgetRequestHandler.TYPE);
					if (gadgetRequestHandler == null)
					{
						_actionEventsAgent.process(new GuiControlEvents.Inaccessible(ce.getId()), null);
					}
					else
					{
						// The event visits the handler, and the resulting event is posted as a
						// separate action.
						_actionEventsAgent.process(ce.visit(gadgetRequestHandler), null);
					}
				}
			});
		}

		return Handle.done();
	}

	/**
	 * Handles the notification of changed lock status for an element control.
	 * All control tabs whose model matches the changed control are touched.
	 * @param event the control event that contains the information of the changed lock state.
	 * @return {@link Handle}
	 */
	private Handle<?> handleControlLockStatusChanged(final ControlEvents.ControlEvent event)
	{
		// Each control tab whose model equals the event data is touched so its display picks up
		// the new lock state; traversal continues past the first match.
		_model.traverse(ControlTabConfiguration.class, new TabModelReader.TabContextEvaluator<ControlTabConfiguration>()
		{
			@Override
			public boolean evaluate(final TabContext context, final ControlTabConfiguration configuration)
			{
				if (configuration.getModel().equals(event.getData()))
				{
					configuration.touch();
				}
				return true;
			}
		});return Handle.done();
	}

	/**
	 * Serializes the current tab model and adds it as a user setting for restoration after
	 * the client restarts.
	 * @return {@link Handle}
	 */
	private Handle<?> handleExitSave()
	{
		// Tabs are only written when the save-on-exit setting is on; getGrant requires a user
		// setting change for EXIT_SAVE under the same condition.
		if (_saveTabsOnExit)
		{
			final TabPersistenceModel tabModel = TabPersistenceModel.create(_model);

			final String savedTabs = tabModel.serialize();
			// The serialized tab model is returned as a follow-up user setting change under
			// "jc.savedTabs".
			return Handle.handle(HandleResult.IGNORE, UserSettingsHandler.changeUserSetting(Pair.create("jc.savedTabs", savedTabs), true));
		}
		return Handle.done();
	}

	/**
	 * Notifies all tab listeners about each TabContext whose {@link GuiStoreElement} matches the
	 * {@link IDProvider} of the given event and marks its structure as changed.
	 *
	 * @param event that changed a store element
	 */
	private Handle<?> handleIdProviderChanged(final ActionEvent event)
	{
		// Element tabs match by id rather than equality; tabs whose GUI element has no store type
		// are skipped, and a null element matches nothing.
		final IDProvider element = (IDProvider) event.getData();
		_model.traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>()
		{
			@Override
			public boolean evaluate(TabContext context, ElementTabConfiguration configuration)
			{
				final GuiStoreElement guiStoreElement = configuration.getGuiStoreElement();
				if (element != null && guiStoreElement.getStoreType() != null && guiStoreElement.getId() == element.getId())
				{
					// Listeners are told the GUI element changed, and AbstractGuiStoreElement
					// instances additionally get structureChanged so their children are rebuilt
					// from the store.
					_model.notifyTabPropertyChanged(context, "guiElementChanged");
					if (guiStoreElement instanceof AbstractGuiStoreElement)
					{
						((AbstractGuiStoreElement) guiStoreElement).structureChanged();
					}
				}
				return true;
			}
		});return Handle.done();
	}

	/**
	 * Selects the given tab context inside the model and creates the
	 * special {@link SelectionEvent} used to sync the navigation tree.
	 *
	 * @param handleRef   reference to a handle to which the sync select event will be published.
	 * @param contextToSelect the tab to select.
	 */
	private void _selectTab(final AtomicReference<ActionEvent> handleRef, final TabContext contextToSelect)
	{
		// Order matters: handleSyncSelect only syncs a context equal to the model's selected tab,
		// so the selection must happen first.
		_model.selectTab(contextToSelect);
		handleSyncSelect(handleRef, contextToSelect);
	}

	/**
	 * Handle a select event for the given {@link TabContext}. Will publish the {@link SelectionEvent} directly
	 * iff {@code handleRef == null}.
	 *  @param handleRef the reference to the handle to which the sync select event will be published, or null if published via agent
	 * @param context the tab context to select
	 */
	private void handleSyncSelect(final AtomicReference<ActionEvent> handleRef, final TabContext context)
	{
		// Only synced element tabs that are currently selected drive the tree, and only when the
		// tree selection does not already contain their element, so an element the tree already
		// shows is not selected again.
		if (context != null && isSynced(context))
		{
			if (context.getConfig() instanceof ElementTabConfiguration)
			{
				final GuiStoreElement guiElement = ((ElementTabConfiguration) context.getConfig()).getGuiStoreElement();
				// sync selected element
				if (context.equals(_model.getSelectedTab()) && (this._treeGuiElements == null || !this._treeGuiElements.contains(guiElement)))
				{
					// With a handle reference the select event is handed back to the caller as a
					// follow-up; without one the tree selection is changed immediately.
					if (handleRef != null)
					{
						// returns the select event for a specific navigation tree gui element to be fired later
						handleRef.set(createSelectEvent(guiElement));
					}
					else
					{
						ClientUtil.selectOnly(((ElementTabConfiguration) context.getConfig()).getGuiStoreElement());
					}
				}
			}
		}
	}

	/**
	 * Creates a {@link SelectionEvent} for a {@link GuiStoreElement} that can be either fired directly
	 * or itself be used as a handle for deferred processing.
	 *
	 * @param guiElement the gui element in the navigation tree
	 * @return the select event for a specific navigation tree gui element
	 */
	private SelectionEvent<GuiStoreElementSelection.MultiGuiStoreElementSelection> createSelectEvent(final GuiStoreElement guiElement)
	{
		// Builds a selection over the tree stores holding only this element, with the element as
		// focus, and wraps it as a select event that callers can fire or require as a grant.
		final GuiStoreElementSelection event = new GuiStoreElementSelection(GuiStoreElementSelection.STORES, Collections.<GuiStoreElement>singleton(guiElement), guiElement, true);
		return SelectionEvents.select(event);
	}


	/**
	 * Processes a {@link EditorialTabsEvents#SHOW_IN_TAB} event. Will fetch the desired {@link TabConfiguration}
	 * from the event and check whether there is an open tab with the same control. If so, that tab is selected,
	 * otherwise the selected tab is replaced or a new tab is opened. If the currently selected tab is locked
	 * or pinned, a new tab is opened instead of replacing it.
	 *
	 *
	 * @param process  the action process.
	 * @param showEvent the show event.
	 * @return {@link Handle#done()}
	 */
	private Handle<?> handleShow(final ActionProcess process, final EditorialTabsEvents.Show showEvent)
	{
		// The whole decision runs inside the runnable given to processInEdt, and any tree-sync
		// event collected in handleRef is returned as a follow-up.
		final TabConfiguration tabConfiguration = showEvent.getData();
		final EditorialTabsHandler.TabSelectionModel selectionModel = getTabModel();
		final AtomicReference<ActionEvent> handleRef = new AtomicReference<ActionEvent>();
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				boolean markChanged = true;
				// A forced new tab is used only when allowed: content elements and autonomous
				// child forms must not end up with two tabs of the same lock scope, so a forbidden
				// force falls back to the normal reuse and replace rules.
				if (forcesNewTab(showEvent) && forceNewTabAllowed(tabConfiguration, selectionModel))
				{
					openInNewTab(showEvent, selectionModel, tabConfiguration, handleRef);
				}
				else
				{
					TabContext existingContext = null;
					// Reuse applies when the setting is on or the element is locked;
					// getExistingTabContext only matches control configurations, so other
					// configurations never find an existing tab here.
					if (reUseExistingTab(tabConfiguration))
					{
						existingContext = getExistingTabContext(tabConfiguration, selectionModel);
					}

					if (existingContext != null)
					{
						// activate existing tab and sync it
						final boolean wasHistorical = isHistorical(existingContext);
						// An existing tab is selected and synced; if it showed a historical state,
						// the requested configuration then replaces it in place.
						_selectTab(handleRef, existingContext);
						if (wasHistorical)
						{
							selectionModel.replaceSelectedTab(tabConfiguration);
						}
					}
					else
					{
						final TabContext selected = selectionModel.getSelectedTab();
						// A selected tab with the same lock scope is replaced in place unless
						// pinned, keeping one tab per lock scope.
						if (selected != null && isLockScopeEqual(selected.getConfig(), tabConfiguration))
						{
							// a pinned tab must not be replaced
							if (isTabPinned(selected))
							{
								openInNewTab(showEvent, selectionModel, tabConfiguration, handleRef);
							}
							else
							{
								// replacedSelected returns false when nothing was replaced
								// (invalid tab, same control, or a cancelled unlock), and then no
								// model change is marked.
								markChanged = replacedSelected(selected, tabConfiguration, selectionModel, handleRef);
							}
						}
						else
						{
							// Otherwise another tab sharing the lock scope is looked for; when
							// found and not pinned, it is replaced in its own position and then
							// selected.
							final TabContext tabWithSameLockScope = getExistingTabWithSameLockScope(tabConfiguration, selectionModel);
							if (tabWithSameLockScope != null)
							{
								// a pinned tab must not be replaced
								if (isTabPinned(tabWithSameLockScope))
								{
									openInNewTab(showEvent, selectionModel, tabConfiguration, handleRef);
								}
								else
								{
									final TabContext tabContext = selectionModel.createTabContext(tabConfiguration);
									selectionModel.replaceContext(tabContext, tabWithSameLockScope);
									_selectTab(handleRef, tabContext);
								}
							}
							else
							{
								// With no lock-scope match, an unlocked, unpinned selected tab is
								// replaced; a locked or pinned one, or no selection at all, leads
								// to a new tab.
								if (selected != null && !isLocked(selected) && !isTabPinned(selected))
								{
									markChanged = replacedSelected(selected, tabConfiguration, selectionModel, handleRef);
								}
								else
								{
									openInNewTab(showEvent, selectionModel, tabConfiguration, handleRef);
								}
							}
						}
					}
				}
				if (markChanged)
				{
					process.markChanged(EditorialTabsHandler.this);
				}
			}
		};
		// The runnable runs before this returns, so handleRef is filled by the time processInEdt
		// reads it.
		return processInEdt(handleRef, runnable);
	}

	/**
	 * A new tab is forced either by the event's explicit flag, or when an autonomous child form is
	 * requested from the tab whose model is that form's host.
	 */
	private boolean forcesNewTab(final EditorialTabsEvents.Show showEvent)
	{
		if (showEvent.isForceNew())
		{
			return true;    // explicitly requested => always forced
		}

		final TabConfiguration data = showEvent.getData();
		final Object model = data != null ? data.getModel() : null;
		final TabContext selectedTab = this.getTabModel().getSelectedTab();
		// autonomous child form coming from its host's tab
		if (selectedTab != null && model instanceof ChildFormModel && ((ChildFormModel) model).getChildForm().isAutonomous())
		{
			final TabConfiguration selectedTabConfig = selectedTab.getConfig();
			final Object selectedTabModel = selectedTabConfig.getModel();
			final ChildFormContext childFormContext = ((ChildFormModel) model).getContext();
			if (NullSafe.equal(selectedTabModel, childFormContext.getHost()))
			{
				return true;    // autonomous => always forced
			}
		}

		return false;
	}

	/**
	 * Consecutive requests from one source open tabs one after another. Example: the selected tab
	 * is at index 2 and source S opens a tab at 3, so _lastTabIndex becomes 3; the next tab from S
	 * goes to 4, not 3. A request from another source, or with a null source, restarts after the
	 * selected tab.
	 */
	private void openInNewTab(EditorialTabsEvents.Show showEvent, EditorialTabsHandler.TabSelectionModel selectionModel, TabConfiguration tabConfiguration, AtomicReference<ActionEvent> handleRef)
	{
		final boolean selectTab = openInForeground(showEvent);
		Object source = showEvent.source();
		int afterIndex;
		if (source != null && source.equals(_lastSource) && _lastTabIndex > -1)
		{
			afterIndex = _lastTabIndex;
		}
		else
		{
			_lastTabIndex = -1;
			TabContext selectedTab = selectionModel.getSelectedTab();
			// With no tab selected, afterIndex is -1 and the new tab is inserted at position 0.
			afterIndex = selectedTab != null ? selectionModel.getTabs().indexOf(selectedTab) : -1;
		}
		TabContext context = selectionModel.addTab(tabConfiguration, selectTab, afterIndex + 1);
		// Tab properties from the event are applied after the tab exists, which is after addTab
		// may already have set SYNC_PROPERTY.
		context.setProperties(showEvent.getTabContextProperties());
		_lastSource = source;
		// The index is read back from the model so the next request from this source inserts after
		// the real position.
		_lastTabIndex = selectionModel.getTabs().indexOf(context);
		// Only foreground tabs sync the tree; background tabs leave the tree selection alone.
		if (selectTab)
		{
			handleSyncSelect(handleRef, context);
		}
	}

	private boolean replacedSelected(TabContext selected, TabConfiguration tabConfiguration, EditorialTabsHandler.TabSelectionModel selectionModel, AtomicReference<ActionEvent> handleRef)
	{
		// An invalid selected tab is not replaced; the caller then skips marking the model
		// changed.
		if (selected != null && selected.isInvalid())
		{
			return false;
		}

		if (selected != null && selected.getConfig() instanceof ControlTabConfiguration && tabConfiguration instanceof ControlTabConfiguration)
		{
			EditorialViewControlAgent.UIControl current = ((ControlTabConfiguration) selected.getConfig()).getControl();
			EditorialViewControlAgent.UIControl control = ((ControlTabConfiguration) tabConfiguration).getControl();
			// Replacing a control tab with the same control would change nothing, so it is
			// skipped.
			if (NullSafe.equal(control, current))
			{
				return false;
			}
		}

		final boolean sameLockScope = selected != null && isLockScopeEqual(selected.getConfig(), tabConfiguration);
		boolean lock = false;
		// For child forms in the same lock scope, a locked control must be unlocked before
		// replacement, and the lock is then moved to the new control.
		if (sameLockScope && selected.getConfig().getModel() instanceof ChildFormModel)
		{
			final TabConfiguration selectedConfig = selected.getConfig();
			if (selectedConfig instanceof ControlTabConfiguration)
			{
				EditorialViewControlAgent.UIControl control = ((ControlTabConfiguration) selectedConfig).getControl();
				Modifiable modifiable = control.getAspect(Modifiable.TYPE);
				if (modifiable != null && modifiable.isLocked())
				{
					lock = true;
					if (!unlockElement((ControlTabConfiguration) selectedConfig))
					{
						// abort if user didn't release control
						handleRef.set(EditorialTabsEvents.showInTab(selectedConfig.getModel(), false, false, false, false));
						return false;
					}
				}
			}
		}
		selectionModel.replaceSelectedTab(tabConfiguration);
		// The pin carries over only within the same lock scope; the selected context still holds
		// its properties here, because replacement installed a new context.
		if (sameLockScope)
		{
			final TabContext newSelected = selectionModel.getSelectedTab();
			if (newSelected != null)
			{
				// transfer pin property of replaced tab to new tab
				newSelected.setProperty("PIN_PROPERTY", selected.getProperty("PIN_PROPERTY"));
			}
		}

		// lock is set only when a locked child-form control was released above, so the new control
		// is locked in its place.
		if (lock && tabConfiguration instanceof ControlTabConfiguration)
		{
			EditorialViewControlAgent.UIControl control = ((ControlTabConfiguration) tabConfiguration).getControl();
			Modifiable modifiable = control.getAspect(Modifiable.TYPE);
			if (modifiable != null)
			{
				// adopt lock after replace
				modifiable.setLock(true);
			}
		}
		return true;
	}

	private boolean isTabPinned(TabContext selected)
	{
		// Only Boolean.TRUE counts as pinned; a missing or non-Boolean property means not pinned.
		return Boolean.TRUE.equals(selected.getProperty("PIN_PROPERTY"));
	}

	/**
	 * Finds the first control tab with an equal control and stops traversal there; any other
	 * configuration type yields null.
	 */
	private TabContext getExistingTabContext(final TabConfiguration tabConfiguration, EditorialTabsHandler.TabSelectionModel selectionModel)
	{
		final AtomicReference<TabContext> existingContext = new AtomicReference<TabContext>();

		if (tabConfiguration instanceof ControlTabConfiguration)
		{
			selectionModel.traverse(ControlTabConfiguration.class, new TabModelReader.TabContextEvaluator<ControlTabConfiguration>()
			{
				public boolean evaluate(TabContext context, ControlTabConfiguration configuration)
				{
					if (NullSafe.equal(((ControlTabConfiguration) tabConfiguration).getControl(), configuration.getControl()))
					{
						existingContext.set(context);
						return false;
					}
					return true;
				}
			});
		}
		return existingContext.get();
	}

	/**
	 * Finds the first control tab sharing the lock scope and stops there; the match may be the
	 * selected tab itself.
	 */
	private TabContext getExistingTabWithSameLockScope(final  TabConfiguration tabConfiguration, EditorialTabsHandler.TabSelectionModel selectionModel)
	{
		final AtomicReference<TabContext> existingContext = new AtomicReference<TabContext>();

		if (tabConfiguration instanceof ControlTabConfiguration)
		{
			final ControlTabConfiguration controlTabConfiguration = (ControlTabConfiguration) tabConfiguration;
			selectionModel.traverse(ControlTabConfiguration.class, new TabModelReader.TabContextEvaluator<ControlTabConfiguration>()
			{
				public boolean evaluate(TabContext context, ControlTabConfiguration configuration)
				{
					if (isLockScopeEqual(configuration, controlTabConfiguration))
					{
						existingContext.set(context);
						return false;
					}
					return true;
				}
			});
		}
		return existingContext.get();
	}

	private boolean reUseExistingTab(final TabConfiguration tabConfiguration)
	{
		// The setting is forced true by handleUserSettings, so this is true whenever settings have
		// been applied.
		return _reUseExistingTabs || (tabConfiguration instanceof ElementTabConfiguration && ((ElementTabConfiguration) tabConfiguration).getGuiStoreElement().isLocked());
	}

	private boolean forceNewTabAllowed(final TabConfiguration tabConfiguration, EditorialTabsHandler.TabSelectionModel selectionModel)
	{
		// a content element with an existing tab would result in two tabs with same lock scope
		if (tabConfiguration instanceof ElementTabConfiguration &&((ElementTabConfiguration)tabConfiguration).getGuiStoreElement() instanceof GuiContent)
		{
			TabContext existingContext = getExistingTabContext(tabConfiguration, selectionModel);
			return existingContext == null;
		}
		// autonomous form would result in two tabs with same lock scope
		if (tabConfiguration.getModel() instanceof ChildFormModel && ((ChildFormModel)tabConfiguration.getModel()).getChildForm().isAutonomous())
		{
			TabContext existingContext = getExistingTabWithSameLockScope(tabConfiguration, selectionModel);
			return existingContext == null;
		}
		return true;
	}

	/**
	 * A control with a Modifiable aspect reports that aspect's lock; otherwise only an element
	 * configuration with a locked GUI element counts as locked.
	 */
	private boolean isLocked(final TabConfiguration tabConfiguration)
	{
		if (tabConfiguration instanceof ControlTabConfiguration)
		{
			EditorialViewControlAgent.UIControl control = ((ControlTabConfiguration) tabConfiguration).getControl();
			Modifiable modifiable = control.getAspect(Modifiable.TYPE);
			if (modifiable != null)
			{
				return modifiable.isLocked();
			}
		}
		return tabConfiguration instanceof ElementTabConfiguration && ((ElementTabConfiguration) tabConfiguration).getGuiStoreElement().isLocked();
	}

	private boolean isLocked(final TabContext selected)
	{
		return isLocked(selected.getConfig());
	}

	/**
	 * Element tabs share a scope when their chief elements (or the elements themselves, when there
	 * is no chief) are the same object. Child-form models share one when host and gadget name
	 * match, and every other pairing, including mixed kinds, differs.
	 */
	private static boolean isLockScopeEqual(final TabConfiguration config1, final TabConfiguration config2)
	{
		if (config1 instanceof ElementTabConfiguration && config2 instanceof ElementTabConfiguration)
		{
			final GuiStoreElement element1 = ((ElementTabConfiguration) config1).getGuiStoreElement();
			final GuiStoreElement element2 = ((ElementTabConfiguration) config2).getGuiStoreElement();
			return getLockScope(element1) == getLockScope(element2);
		}
		final Object model  = config1.getModel();
		final Object otherModel = config2.getModel();
		if (model instanceof ChildFormModel && otherModel instanceof ChildFormModel)
		{
			final ChildFormModel childFormModel = (ChildFormModel) model;
			final ChildFormModel otherChildFormModel = (ChildFormModel) otherModel;
			final ChildFormContext context = childFormModel.getContext();
			final ChildFormContext otherContext = otherChildFormModel.getContext();
			return NullSafe.equal(context.getHost(), otherContext.getHost())
			&& context.getGadgetIdentifier().getName().equals(otherContext.getGadgetIdentifier().getName());
		}
		return false;
	}

	/**
	 * An element without a chief element is its own lock scope.
	 */
	private static GuiStoreElement getLockScope(final GuiStoreElement element)
	{
		final GuiStoreElement chiefElement = element.getChiefElement();
		return chiefElement != null ? chiefElement : element;
	}

	/**
	 * Explicit background beats explicit foreground; otherwise the default applies, inverted on
	 * request. Example: with _openTabsInBackground true, a plain request opens in the background,
	 * while an inverted one returns true and opens in front.
	 */
	private boolean openInForeground(final EditorialTabsEvents.Show showEvent)
	{
		if (showEvent.openInBackground())
		{
			return false;
		}
		if (showEvent.openInForeground())
		{
			return true;
		}
		if (showEvent.invertOpenInBackground())
		{
			return _openTabsInBackground;
		}
		else
		{
			return !_openTabsInBackground;
		}
	}

	/**
	 * Returns the central tab selection model.
	 * @return the tab selection model
	 */
	private TabSelectionModel getTabModel()
	{
		return _model;
	}

	/**
	 * Runs the runnable at once on the calling thread, then returns the collected follow-up event,
	 * if any, with IGNORE, otherwise done.
	 */
	protected Handle<?> processInEdt(final AtomicReference<ActionEvent> handleRef, final Runnable runnable)
	{
		runnable.run();
		if (handleRef != null && handleRef.get() != null)
		{
			return Handle.handle(HandleResult.IGNORE, handleRef.get());
		}
		return Handle.done();
	}

	@Override
	public ModelType getModelType()
	{
		return EDITORIAL_TABS_MODEL;
	}

	@Override
	public EditorialTabsModel getModel()
	{
		// Returns the live model rather than a snapshot, so receivers see later changes.
		return getTabModel();
	}

	/**
	 * Registers a {@link ModelChangeDispatcher.ModelUnit} for {@link #EDITORIAL_TABS_MODEL} on the given {@link ModelChangeDispatcher}.
	 * The receiver will be called back with the {@link ActionProcess} and the {@link EditorialTabsModel} if the event has a matching {@link ModelType}.
	 * @param dispatcher the model change dispatcher
	 * @param receiver the model change receiver
	 */
	public static void enrolForDispatch(ModelChangeDispatcher dispatcher, final ModelChangeReceiver<EditorialTabsModel> receiver)
	{
		// Wraps the receiver so it only sees events of this model type, with the model cast to the
		// read interface.
		final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit()
		{
			@Override
			public void onModelChange(ActionProcess process, ModelChangeEvent event)
			{
				if (event.getType() == EDITORIAL_TABS_MODEL)
				{
					final EditorialTabsModel model = (EditorialTabsModel) event.getModel();
					receiver.onModelChange(process, model);
				}
			}
		};
		dispatcher.register(EDITORIAL_TABS_MODEL, unit);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ActionEventType> getGrantTypes()
	{
		// Listed events consult getGrant before handling; any listed type without a branch there
		// is granted.
		return Arrays.<ActionEventType>asList(EditorialTabsEvents.CLOSE_TAB, EditorialTabsEvents.SELECT_TAB, EditorialTabsEvents.SHOW_IN_TAB,
			EditorialTabsEvents.SELECT_NEXT_TAB, EditorialTabsEvents.SELECT_PREVIOUS_TAB, EditorialTabsEvents.CLOSE_ACTIVE_TAB, ApplicationEvents.EXIT_SAVE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Grant<?> getGrant(ActionProcess process, ActionEvent event)
	{
		if (event.getType() == EditorialTabsEvents.CLOSE_TAB)
		{
			// Closing is checked in the handle-grant phase, where a locked control may need
			// unlocking first.
			return grantCloseTab(process.isHandleGrant(), (TabContext) event.getData());
		}
		if (event.getType() == EditorialTabsEvents.CLOSE_ACTIVE_TAB)
		{
			return grantCloseTab(process.isHandleGrant(), _model.getSelectedTab());
		}
		else if (event.getType() == EditorialTabsEvents.SELECT_TAB)
		{
			TabContext context = (TabContext) event.getData();
			// Selecting the tab that is already selected is rejected, so no handle runs.
			if (context != null && context.equals(_model.getSelectedTab()))
			{
				return Grant.reject();
			}

			// Synced element tabs require the tree selection event first, keeping tree and tab in
			// step.
			if (context != null && context.getConfig() instanceof ElementTabConfiguration && isSynced(context))
			{
				return getSyncGrant(((ElementTabConfiguration) context.getConfig()).getGuiStoreElement());
			}
		}
		else if (event.getType() == EditorialTabsEvents.SELECT_NEXT_TAB)
		{
			return grantChangeActiveTab(true);
		}
		else if (event.getType() == EditorialTabsEvents.SELECT_PREVIOUS_TAB)
		{
			return grantChangeActiveTab(false);
		}
		else if (event.getType() == EditorialTabsEvents.SHOW_IN_TAB)
		{
			if (event instanceof EditorialTabsEvents.Show)
			{
				EditorialTabsEvents.Show show = (EditorialTabsEvents.Show) event;
				TabConfiguration config = show.getData();
				if (config instanceof ElementTabConfiguration)
				{
					GuiStoreElement guiElement = ((ElementTabConfiguration) config).getGuiStoreElement();
					StoreElement storeElement = guiElement.getStoreElement();
					// Show requests for elements without a store element, or without see
					// permission, are rejected.
					if (storeElement != null && storeElement.getPermission().canSee())
					{
						TabContext selectedTab = _model.getSelectedTab();
						// Handle-grant phase, not forced new, selected element tab: leaving a
						// locked dataset for another dataset of the same content needs the old one
						// unlocked first.
						if (guiElement instanceof GuiDataset && process.isHandleGrant() && !show.isForceNew() && selectedTab != null && selectedTab.getConfig() instanceof ElementTabConfiguration)
						{
							GuiStoreElement currentGuiElement = ((ElementTabConfiguration) selectedTab.getConfig()).getGuiStoreElement();
							// if the currently selected gui element is a locked dataset
							if (currentGuiElement instanceof GuiDataset && currentGuiElement.isLocked())
							{
								// The unlock question is asked only if no tab already exists for
								// the target and the target differs from the current dataset; a
								// refusal rejects the show.
								if (getExistingTabContext(config, _model) == null && !guiElement.equals(currentGuiElement) && NullSafe.equal(((GuiDataset) guiElement).getGuiContent(),
									((GuiDataset) currentGuiElement).getGuiContent()) && !unlockElement((ElementTabConfiguration) selectedTab.getConfig()))
								{
									return Grant.reject();
								}
							}
						}
						// Visible elements require the tree select event as the grant's
						// precondition; a show with non-element data falls through to a plain
						// grant.
						return getSyncGrant(guiElement);
					}
					return Grant.reject();
				}
			}
		}
		else if (event.getType() == ApplicationEvents.EXIT_SAVE)
		{
			if (_saveTabsOnExit)
			{
				// Requires a user settings change before the tab state is saved.
				return Grant.require(UserSettingsHandler.changeUserSetting(null));
			}
		}

		return Grant.grant();
	}

	private Grant<?> grantChangeActiveTab(boolean selectNextTab)
	{
		// Reject when there is no neighbour in the chosen direction, so the navigation events are
		// not handled at the ends of the tab row.
		TabContext toSelect = getTabToSelect(selectNextTab);
		if (toSelect != null)
		{
			if (toSelect.getConfig() instanceof ElementTabConfiguration && isSynced(toSelect))
			{
				return getSyncGrant(((ElementTabConfiguration) toSelect.getConfig()).getGuiStoreElement());
			}
			return Grant.grant();
		}
		return Grant.reject();
	}

	/**
	 * A null element needs no tree sync and is granted outright.
	 */
	private Grant<?> getSyncGrant(GuiStoreElement guiElement)
	{
		if (guiElement != null)
		{
			return Grant.require(createSelectEvent(guiElement));
		}
		return Grant.grant();
	}

	private Grant<?> grantCloseTab(boolean isHandleGrant, final TabContext tabToClose)
	{
		// A null tab or a model without a tab list cannot be closed.
		if (tabToClose == null || _model.getTabs() == null)
		{
			return Grant.reject();
		}

		// Locked control tabs are unlocked in the handle-grant phase only; a refused unlock keeps
		// the tab open.
		if (isHandleGrant && tabToClose.getConfig() instanceof ControlTabConfiguration)
		{
			final ControlTabConfiguration tabConfiguration = (ControlTabConfiguration) tabToClose.getConfig();
			if (isLocked(tabConfiguration))
			{
				if (!unlockElement(tabConfiguration))
				{
					return Grant.reject();
				}
			}
		}

		// Closing requires the tabClosed notification and a select event with a null selection to
		// run first.
		return Grant.require(EditorialTabsEvents.tabClosed(tabToClose), SelectionEvents.select((Selection)null));
	}

	/**
	 * Returns true when the control can go: no Modifiable aspect, unmodified (lock removed), or a
	 * modified control whose user chose to adopt or discard changes. Only cancel returns false.
	 */
	private boolean unlockElement(ControlTabConfiguration tabConfiguration)
	{
		final EditorialViewControlAgent.UIControl control = tabConfiguration.getControl();
		Modifiable modifiable = control.getAspect(Modifiable.TYPE);
		if (modifiable != null)
		{
			if (modifiable.isModified())
			{
				final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
				RequestOperation operation = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
				operation.setKind(RequestOperation.Kind.QUESTION);
				operation.setTitle(_localizationAgent.getMessage("fs-resource.fs.client.control.EditorialTabsHandler_CloseLockedTabTitle"));
				final RequestOperation.Answer adoptChanges = operation.addAnswer(_localizationAgent.getMessage("fs-resource.fs.client.control.EditorialTabsHandler_CloseLockedTabAdoptChanges"));
				final RequestOperation.Answer discardChanges = operation.addAnswer(_localizationAgent.getMessage("fs-resource.fs.client.control.EditorialTabsHandler_CloseLockedTabDiscardChanges"));
				operation.addCancel();
				// Adopting changes is the preselected answer; it releases the lock through
				// setLock(false), while discarding calls removeLock.
				operation.setInitialAnswer(adoptChanges);
				final RequestOperation.Answer answer1 = operation.perform(_localizationAgent.getMessage("fs-resource.fs.client.control.EditorialTabsHandler_CloseLockedTabMessage", tabConfiguration.getTabText()));
				if (adoptChanges.equals(answer1))
				{
					// adopt the changes and release the lock
					modifiable.setLock(false);
				}
				else if (discardChanges.equals(answer1))
				{
					modifiable.removeLock();
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Unmodified controls lose their lock without asking.
				modifiable.removeLock();
			}
		}
		return true;
	}
	
	/**
	 * Enrols the supported model types for model dispatching.
	 * Supported types are:
	 * <ul>
	 * <li>SelectionModel</li>
	 * <li>UserSettingsModel</li>
	 * <li>ProjectHandler.Model</li>
	 * <li>FocusCoordinator.Model</li>
	 * <li>GuiPropertiesHandler properties (Map)</li>
	 * <li>EditorialSubTabHandler.ViewSelectionModel</li>
	 * </ul>
	 * @return the model types
	 */
	@Override
	public Collection<ModelType> getModelTypes()
	{
		// A new dispatcher is built on each call, replacing earlier registrations; onModelChange
		// uses it without a null check, so this must run first.
		_modelChangeDispatcher = new ModelChangeDispatcher();
		SelectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<SelectionModel>()
		{
			@Override
			public void onModelChange(ActionProcess process, SelectionModel model)
			{
				handleSelection(model);
			}
		});
		UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher, new ModelChangeReceiver<UserSettingsModel>()
		{
			@Override
			public void onModelChange(ActionProcess process, UserSettingsModel model)
			{
				handleUserSettings(model);
			}
		});
		ProjectHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ProjectHandler.Model>()
		{
			@Override
			public void onModelChange(final ActionProcess process, final ProjectHandler.Model model)
			{
				handleProject();
			}
		});
		FocusCoordinator.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<FocusCoordinator.Model>()
		{
			@Override
			@RunsInEDT
			public void onModelChange(final ActionProcess process, final FocusCoordinator.Model model)
			{
				// Focus changes are handled on the event dispatch thread, and a null model is
				// ignored.
				if (model != null)
				{
					handleEditorFocus(model);
				}
			}
		});
		GuiPropertiesHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Map<String, Object>>()
		{
			@Override
			public void onModelChange(final ActionProcess process, final Map<String, Object> model)
			{
				handleProperties(model);
			}
		});

		EditorialSubTabHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<EditorialSubTabHandler.ViewSelectionModel>()
		{
			@Override
			public void onModelChange(ActionProcess process, EditorialSubTabHandler.ViewSelectionModel model)
			{
				// Stores the latest view selection so that new control tabs can open the same
				// views.
				_viewSelectionModel = model;
			}
		});
		return _modelChangeDispatcher.getModelTypes();
	}

	/**
	 * The map's contents are not read; any GUI property change notifies every element tab.
	 */
	private void handleProperties(final Map<String, Object> model)
	{
		_model.traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>()
		{
			@Override
			public boolean evaluate(TabContext context, ElementTabConfiguration configuration)
			{
				_model.notifyTabPropertyChanged(context, "guiElementChanged");
				return true;
			}
		});
	}

	private void handleSelection(final SelectionModel model)
	{
		// A missing model, tree store or tree selection leaves the recorded tree elements as they
		// were.
		if (model == null)
		{
			return;
		}
		final SelectionStore<?> store = model.getSelectedStore(GuiStoreElementSelection.STORES);
		if (store == null)
		{
			return;
		}
		final Selection<?> selection = model.getSelection(store);
		if (selection instanceof GuiStoreElementSelection)
		{
			final GuiStoreElementSelection treeSelection = (GuiStoreElementSelection) selection;
			final GuiStoreElementSelection.MultiGuiStoreElementSelection multiSelection = treeSelection.getElement();
			if (multiSelection != null)
			{
				// The recorded elements let handleSyncSelect skip tree syncing for elements the
				// tree already shows.
				this._treeGuiElements = multiSelection.getGuiElements();
				// Only a single-element selection that is not select-only opens a tab;
				// multi-selections just update the record.
				if (this._treeGuiElements.size() == 1 && !treeSelection.isSelectOnly())
				{
					final GuiStoreElement focusElement = multiSelection.getFocusGuiElement();
					final TabContext selected = getModel().getSelectedTab();

					boolean fireShow = true;

					if (selected != null && selected.getConfig() instanceof ElementTabConfiguration)
					{
						GuiStoreElement activeGuiElement = ((ElementTabConfiguration) selected.getConfig()).getGuiStoreElement();
						// Compared by identity: the element is shown only when it is not the
						// active tab's GUI element object.
						fireShow = activeGuiElement != focusElement;
					}

					if (fireShow)
					{
						ClientUtil.show(focusElement).execute();
					}
				}
			}
		}
	}

	private void handleUserSettings(final UserSettingsModel userSettings)
	{
		if (userSettings != null)
		{
			_openTabsInBackground = userSettings.openTabsInBackground();
			// Reuse is turned on unconditionally, whatever the settings hold.
			_reUseExistingTabs = true;
			// Initial sync stays on unless the setting is exactly "no", including when it is
			// unset.
			_initialSyncNewTabs = !"no".equals(userSettings.get("jc.initialSyncNewTabs"));
			_saveTabsOnExit = userSettings.saveTabsOnExit();

			final ArrayList<EditorialTabsEvents.UiSettings> changedSettings = new ArrayList<EditorialTabsEvents.UiSettings>();
			final boolean showUidAsTreeLabel = "yes".equals(userSettings.get("jc.tree.showUidAsLabel"));
			// Example: the first call sees null, stores the setting and posts ELEMENT_LANGUAGE;
			// later calls post it only when the value flips.
			if (_showUidAsTreeLabel == null || _showUidAsTreeLabel != showUidAsTreeLabel)
			{
				_showUidAsTreeLabel = showUidAsTreeLabel;
				changedSettings.add(EditorialTabsEvents.UiSettings.ELEMENT_LANGUAGE);
			}

			if (!changedSettings.isEmpty())
			{
				_actionEventsAgent.process(EditorialTabsEvents.updateUiSettings(changedSettings.toArray(new EditorialTabsEvents.UiSettings[changedSettings.size()])), null);
			}
		}
	}

	private void handleProject()
	{
		// A project change closes every element tab; tabs of other configuration types stay open.
		getTabModel().traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>()
		{
			@Override
			public boolean evaluate(TabContext context, ElementTabConfiguration configuration)
			{
				getTabModel().closeTab(context);
				return true;
			}
		});
	}

	private synchronized void handleEditorFocus(final FocusCoordinator.Model model)
	{
		// Preview-only focus requests never move tabs.
		if (model.contains(FocusEvents.Qualifier.PREVIEW_ONLY))
		{
			return;
		}
		// TODO: the pending action should be either canceled or processed to make the logic more cohesive
		if (_pendingAction != null)
		{
			return;     // TODO: feels iffy...if we do open a new tab while one is already pending, we will never show it...
		}

		final EditorIdentifier focusedEditor = model.getFocus();
		final boolean signedByDisplay = model.isSignedBy(FocusEvents.Source.PREVIEW);
		final boolean signedByNavigation = model.isSignedBy(FocusEvents.Source.EDITOR);
		final boolean doMarkup = model.isFocusable();
		final boolean isNewTab = model.isNewTab();

		// Without an editor, or when signed by the editor side alone, the request is answered at
		// once and nothing is selected.
		if (focusedEditor == null || (!signedByDisplay && signedByNavigation))
		{
			_actionEventsAgent.process(FocusEvents.respond(focusedEditor, signedByNavigation, FocusEvents.Source.EDITOR), null);
			return;
		}

		final GuiStoreElement requestedGuiStoreElement = determineTargetElement(focusedEditor);
		// An unresolvable target is also answered at once.
		if (requestedGuiStoreElement == null)
		{
			_actionEventsAgent.process(FocusEvents.respond(focusedEditor, signedByNavigation, FocusEvents.Source.EDITOR), null);
			return;
		}

		// Locking is requested only when the model asks for it and the element supports locks.
		final boolean doLock = model.requestsLock() && requestedGuiStoreElement.isLockSupported();
		_pendingAction = new Runnable()
		{
			@Override
			public void run()
			{
				// The flag covers the whole deep select, and finally clears it even if processing
				// throws.
				_processingDeepSelect.set(true);
				try
				{
					processDeepSelect(focusedEditor, requestedGuiStoreElement, signedByDisplay, signedByNavigation, doMarkup, doLock);
				}
				finally
				{
					_processingDeepSelect.set(false);
				}
			}
		};

		final GuiStoreElement currentGuiStoreElement = getCurrentGuiStoreElement();
		// If the element is already active, the deep select runs now; otherwise a show request is
		// posted, and the action runs once that tab reports CONTENT_INSTALLED.
		if (currentGuiStoreElement != null && NullSafe.equal(requestedGuiStoreElement, currentGuiStoreElement))
		{
			// run any pending action directly iff the same element is already selected/active
			_pendingAction.run();
		}
		else
		{
			if (Logging.isTraceEnabled(LOGGER))
			{
				Logging.logTrace("initiating tab selection for focus (" + focusedEditor.toDebugString() + ')', LOGGER);
			}
			_actionEventsAgent.process(EditorialTabsEvents.showInTab(requestedGuiStoreElement, isNewTab, false, false, true), null);
		}
	}

	private synchronized void processDeepSelect(final EditorIdentifier focusedEditor, final GuiStoreElement requestedGuiStoreElement, final boolean signedByDisplay, final boolean signedByNavigation, final boolean doMarkup, final boolean doLock)
	{
		// Cleared first, so the early returns below still free the handler for the next focus
		// request.
		_pendingAction = null;

		if (Logging.isTraceEnabled(LOGGER))
		{
			Logging.logTrace("requesting focus on store element (" + focusedEditor.toDebugString() + ')', LOGGER);
		}

		final GuiHost guiHost = requestedGuiStoreElement.getHost();
		// Agents come from the element's own GUI host, which may differ from the main broker.
		final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(guiHost);
		final EditorialViewControlAgent controlAgent = broker.requireSpecialist(EditorialViewControlAgent.TYPE);
		final IDProvider storeElement = requestedGuiStoreElement.getStoreElement();
		if (storeElement == null)
		{
			Logging.logDebug("UI element with no FS element: " + requestedGuiStoreElement.getId(), EditorialTabsHandler.class);
			return;
		}

		final EditorialViewControlAgent.UIControl uiControl = controlAgent.requestControl(storeElement);
		if (uiControl == null)
		{
			return;
		}
		// Without a language abbreviation on the editor id the request ends, logged with the
		// caller stack when trace logging is on.
		String abbreviation = EditorIdentifier.Attachments.LANGUAGE_ABBREVIATION.get(focusedEditor);
		if (abbreviation == null)
		{
			if (Logging.isTraceEnabled(EditorialTabsHandler.class))
			{
				Logging.logTrace("Requested editor focus without language (" + focusedEditor.toDebugString() + ").", focusedEditor.getCallerStack(), LOGGER);
			}
			else
			{
				Logging.logDebug("Requested editor focus without language (" + focusedEditor.toDebugString() + ").", LOGGER);
			}
			return;
		}

		final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
		// this should catch logical metalanguages as well
		final Language language;
		// The meta language is checked first, and anything else is looked up among project
		// languages.
		if (languageAgent.getMetaLanguage().getAbbreviation().equals(abbreviation))
		{
			language = languageAgent.getMetaLanguage();
		}
		else
		{
			language = languageAgent.getProjectLanguages(false).get(abbreviation);
		}
		if (language == null)
		{
			Logging.logDebug("Requested editor focus with non-project language (" + focusedEditor.toDebugString() + ").", LOGGER);
			return;
		}

		final UIViewAgent uiViewAgent = broker.requireSpecialist(UIViewAgent.TYPE);
		final View.Identifier viewIdentifier = uiViewAgent.getIdentifier(language);
		// Markup is requested only when the request is signed by both display and navigation and
		// the editor is focusable.
		final boolean z = signedByDisplay && signedByNavigation && doMarkup;
		final ViewFocus focus = uiViewAgent.createFocus(viewIdentifier, new FormViewFocus(focusedEditor, z, signedByDisplay));
		uiControl.focusOn(focus, new OutcomeCallback()
		{
			@Override
			public void onDone(final boolean focusable)
			{
				// Locking is deferred to the event dispatch thread and only attempted when focus
				// succeeded and a lock was requested.
				if (focusable && doLock)
				{
					EventDispatchThreadHelper.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							// An element that is already locked is left as it is.
							if (requestedGuiStoreElement.isLocked())
							{
								// already locked
								return;
							}

							try
							{
								requestedGuiStoreElement.setLock(true, requestedGuiStoreElement.isEditLockRecursive());
							}
							catch (LockException e)
							{
								// Lock and deletion failures are only logged; a permission failure
								// also shows a delayed dialog.
								Logging.logDebug("failed acquiring lock: " + e.getMessage(), LOGGER);
							}
							catch (ElementDeletedException e)
							{
								Logging.logDebug(e.getMessage(), LOGGER);
							}
							catch (AccessSecurityException e)
							{
								String message = broker.requireSpecialist(LocalizationAgent.TYPE).getLocalizedMessage(e);
								Logging.logDebug(message, e, LOGGER);
								reportLater(broker, "fs-resource.fs.client.control.EditorialTabsHandler_CannotEditTitle", "fs-resource.fs.client.control.EditorialTabsHandler_CannotEditNoPermissionsMessage");
							}
						}
					});
				}

				// Every deep select that reaches focusOn answers the focus request with whether
				// the editor could be focused.
				_actionEventsAgent.process(FocusEvents.respond(focusedEditor, focusable, FocusEvents.Source.EDITOR), null);
			}
		});
	}

	/**
	 * Holds the scheduled error dialog; volatile because it is cleared from the runnable itself.
	 */
	private volatile Runnable _delayedErrorReporter;

	/**
	 * Coalesces reports: while a dialog is scheduled, further calls are dropped, and the runnable
	 * clears the field once the dialog is shown, which enables the next report.
	 */
	private synchronized void reportLater(final GuiHostDelegatingSpecialistsBroker broker, final String titleKey, final String messageKey)
	{
		if (_delayedErrorReporter == null)
		{
			final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
			_delayedErrorReporter = new Runnable()
			{
				public void run()
				{
					final String title = localizationAgent.getMessage(titleKey);
					final String message = localizationAgent.getMessage(messageKey);
					CMSDialog.showInfoDialog(broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow(), title, message);
					_delayedErrorReporter = null;
				}
			};
			// The dialog is scheduled with a delay of 200 instead of being shown immediately.
			GuiUtil.execute(_delayedErrorReporter, 200);
		}
	}

	/**
	 * Returns the active element tab's GUI element, or null for no selection or a non-element tab.
	 */
	private GuiStoreElement getCurrentGuiStoreElement()
	{
		final TabContext selectedTab = getTabModel().getSelectedTab();
		if (selectedTab != null && selectedTab.getConfig() instanceof ElementTabConfiguration)
		{
			return ((ElementTabConfiguration) selectedTab.getConfig()).getGuiStoreElement();
		}
		return null;
	}

	private GuiStoreElement determineTargetElement(final EditorIdentifier focusedEditor)
	{
		SpecialistsBroker broker = null;

		final Long revision = EditorIdentifier.Attachments.REVISION.get(focusedEditor);
		// A non-negative revision attachment selects a broker for that revision; without one, or
		// if none is returned, the main broker is used.
		if (revision != null && revision > -1)
		{
			broker = _broker.requireSpecialist(BrokerAgent.TYPE).getBroker(revision);
		}
		if (broker == null)
		{
			broker = _broker;
		}

		try
		{
			IDProvider requestedElement = FocusUtil.retrieveNode(broker, focusedEditor);
			if (requestedElement != null)
			{
				GuiStoreElement currentGuiStoreElement = getCurrentGuiStoreElement();
				StoreElement currentStoreElement = currentGuiStoreElement == null ? null : currentGuiStoreElement.getStoreElement();
				if (currentStoreElement != null)
				{
					Store store = currentStoreElement.getStore();
					if (store != null)
					{
						Store.Type currentStoreType = store.getType();
						// if the page store is active, a requested page reference is resolved to its page
						if (Store.Type.PAGESTORE.equals(currentStoreType) && requestedElement instanceof PageRef)
						{
							requestedElement = ((PageRef) requestedElement).getPage();
						}
					}
					// A page reference that is the previewable of the current element keeps focus
					// on the current tab.
					if (requestedElement instanceof PageRef && currentStoreElement instanceof PreviewableProvider && requestedElement
						.equals(((PreviewableProvider) currentStoreElement).getPreviewable()))
					{
						return currentGuiStoreElement;
					}
				}
			}
			if (requestedElement == null)
			{
				return null;
			}
			return broker.requireSpecialist(UIStoreAgent.TYPE).getUiElement(requestedElement);
		}
		catch (AccessSecurityException e)
		{
			// Elements the user may not access resolve to null, so the caller answers the request
			// without showing anything.
			return null;
		}
	}

	@Override
	public void onModelChange(ActionProcess process, ModelChangeEvent event)
	{
		// Forwards to the dispatcher built by getModelTypes, which routes each event to the
		// matching receiver.
		_modelChangeDispatcher.onModelChange(process, event);
	}


	private boolean isSynced(TabContext context)
	{
		// Synced only when SYNC_PROPERTY is Boolean.TRUE; a null context is never synced.
		return context != null && Boolean.TRUE.equals(context.getProperty("SYNC_PROPERTY"));
	}

	private boolean isHistorical(TabContext context)
	{
		// Historical only when HISTORICAL_PLUGIN_PROPERTY is Boolean.TRUE.
		return context != null && Boolean.TRUE.equals(context.getProperty("HISTORICAL_PLUGIN_PROPERTY"));
	}

	/**
	 * A specific {@link TabModelReader} with publication specific
	 * knowledge about {@link GuiStoreElement}s.
	 */
	public class TabSelectionModel extends AbstractTabSelectionModel implements EditorialTabsModel
	{
		/**
		 * Shadows the outer broker field; plugins and view agents of this model use the broker
		 * given at construction.
		 */
		private final SpecialistsBroker _broker;

		public TabSelectionModel(final SpecialistsBroker broker)
		{
			_broker = broker;

			// Closing a tab invalidates other tabs of the same element; selecting a control tab
			// checks for duplicate controls.
			addTabModelListener(new TabModelChangeListener.Adapter()
			{
				@Override
				public void tabClosed(TabContext closedTab)
				{
					invalidateTabContents(closedTab);
				}

				@Override
				public void tabSelected(TabContext selectedTab)
				{
					syncTabContents(selectedTab);
				}
			});
		}

		@Override
		protected TabContext createTabContext(final TabConfiguration tabConfiguration)
		{
			// Every context shares this handler's model context, so its UI actions travel back as
			// events.
			final TabContext context = new TabContext(tabConfiguration, _tabModelContext, this);
			if (tabConfiguration instanceof AbstractTabConfiguration)
			{
				final AbstractTabConfiguration abstractConfig = (AbstractTabConfiguration) tabConfiguration;
				// Pin, historical, sync and close plugins are created per tab, while the restore
				// plugin is one shared instance added to every tab.
				final PinTabPlugin pinPlugin = new PinTabPlugin(context, this);
				abstractConfig.addMenuPlugin(pinPlugin);
				abstractConfig.addButtonPlugin(pinPlugin);
				final HistoricalElementTabPlugin historicalPlugin = new HistoricalElementTabPlugin(_broker, context);
				abstractConfig.addButtonPlugin(historicalPlugin);
				abstractConfig.addMenuPlugin(historicalPlugin);
				final SyncTabPlugin syncPlugin = new SyncTabPlugin(context, this);
				abstractConfig.addMenuPlugin(syncPlugin);
				abstractConfig.addButtonPlugin(syncPlugin);

				final CloseTabPlugin closeTabPlugin = new CloseTabPlugin(context, this, true);
				abstractConfig.addButtonPlugin(closeTabPlugin);
				abstractConfig.addMenuPlugin(closeTabPlugin);

				abstractConfig.addMenuPlugin(_restoreClosedTabsPlugin);
			}
			if (tabConfiguration instanceof ElementTabConfiguration)
			{
				// Element tabs open the most recently used views and language.
				synchronizeViewSelection((ElementTabConfiguration) tabConfiguration);
			}

			return context;
		}

		@Override
		protected void addTab(TabContext tabContext, boolean select, int position)
		{
			super.addTab(tabContext, select, position);
			// Set after super.addTab, so the new tab starts synced whenever initial sync is on.
			if (_initialSyncNewTabs)
			{
				tabContext.setProperty("SYNC_PROPERTY", true);
			}
		}

		@Override
		protected void replaceContext(TabContext tabContext, TabContext oldTabContext)
		{
			// Read before replacement, because the old context loses its role once
			// super.replaceContext runs.
			final boolean wasSynced = isSynced(oldTabContext);
			super.replaceContext(tabContext, oldTabContext);
			// Invalidates every tab that still shows the replaced element.
			invalidateDuplicates(oldTabContext);
			if (wasSynced)
			{
				// A synced old tab passes its sync on and syncs the tree directly, since no handle
				// reference is available here.
				tabContext.setProperty("SYNC_PROPERTY", true);
				handleSyncSelect(null, tabContext);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasPendingDeepSelect()
		{
			// True from queueing a deep select until its processing ends.
			return _pendingAction != null || _processingDeepSelect.get();
		}

		private void invalidateTabContents(final TabContext contextToClose)
		{
			if (contextToClose.getConfig() instanceof ElementTabConfiguration)
			{
				final ElementTabConfiguration configuration = (ElementTabConfiguration) contextToClose.getConfig();
				traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>()
				{
					@Override
					public boolean evaluate(TabContext currentContext, ElementTabConfiguration currentConfig)
					{
						// The closing tab itself is skipped; other tabs showing the same GUI
						// element are invalidated.
						if (currentContext != contextToClose && NullSafe.equal(currentConfig.getGuiStoreElement(), configuration.getGuiStoreElement()))
						{
							invalidateTab(currentContext);
						}
						return true;
					}
				});
			}
		}

		private void invalidateDuplicates(final TabContext contextToGo)
		{
			if (contextToGo.getConfig() instanceof ElementTabConfiguration)
			{
				final ElementTabConfiguration configuration = (ElementTabConfiguration) contextToGo.getConfig();
				traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>()
				{
					@Override
					public boolean evaluate(TabContext iContext, ElementTabConfiguration iConfiguration)
					{
						// Unlike invalidateTabContents, this excludes no tab, so the old context
						// is invalidated as well if it is still listed.
						if (NullSafe.equal(iConfiguration.getGuiStoreElement(), configuration.getGuiStoreElement()))
						{
							invalidateTab(iContext);
						}
						return true;
					}
				});
			}
		}

		private void syncTabContents(final TabContext contextToSelect)
		{
			if (contextToSelect.getConfig() instanceof ControlTabConfiguration)
			{
				ControlTabConfiguration configuration = (ControlTabConfiguration) contextToSelect.getConfig();
				synchronizeViewSelection(configuration);

				// invalidate the selected tab if its control model is shown in more than one tab
				traverse(ControlTabConfiguration.class, new TabModelReader.TabContextEvaluator<ControlTabConfiguration>()
				{
					// Counts every control tab with an equal model, including the selected one.
					// Example: selected A and B share model M, so the count reaches 2 at the
					// second match, A is invalidated and traversal stops.
					private int _duplicates = 0;

					@Override
					public boolean evaluate(TabContext currentContext, ControlTabConfiguration currentConfig)
					{
						if (NullSafe.equal(currentConfig.getControl().getModel(), configuration.getControl().getModel()))
						{
							_duplicates++;
							if (_duplicates > 1)
							{
								invalidateTab(contextToSelect);
								return false;
							}
							else
							{
								return true;
							}
						}
						return true;
					}
				});
			}
		}

		private void synchronizeViewSelection(final ControlTabConfiguration configuration)
		{
			final Collection<View.Identifier> recentIdentifiers = _viewSelectionModel != null ? _viewSelectionModel.getRecentIdentifiers() : null;
			// Without recent view identifiers nothing is synced, not even the language.
			if (recentIdentifiers == null || recentIdentifiers.isEmpty())
			{
				return;
			}

			final EditorialViewControlAgent.UIControl uiControl = configuration.getControl();
			final UIViewAgent uiViewAgent = _broker.requireSpecialist(UIViewAgent.TYPE);
			synchronizeViewSelection(uiControl, uiViewAgent, recentIdentifiers.iterator());

			LanguageIdentifier languageIdentifier = _viewSelectionModel.getRecentIdentifier(LanguageIdentifier.class);
			if (languageIdentifier != null)
			{
				// The language is applied only when the recent selection contains a language
				// identifier and the control supports language changes.
				synchronizeLanguageSelection(uiControl, languageIdentifier.getLanguage());
			}
		}

		private void synchronizeLanguageSelection(EditorialViewControlAgent.UIControl uiControl, Language language)
		{
			LanguageAware languageAware = uiControl.getAspect(LanguageAware.TYPE);
			if (languageAware != null)
			{
				languageAware.setLanguage(language);
			}
		}

		/**
		 * Tries the recent identifiers in order; each failed focus moves to the next from its
		 * callback, and the first success stops the chain.
		 */
		private void synchronizeViewSelection(final EditorialViewControlAgent.UIControl uiControl, final UIViewAgent uiViewAgent, final Iterator<View.Identifier> identifierIterator)
		{
			if (!identifierIterator.hasNext())
			{
				return;
			}
			final ViewFocus viewFocus = uiViewAgent.createFocus(identifierIterator.next(), null);
			uiControl.focusOn(viewFocus, new OutcomeCallback()
			{
				@Override
				public void onDone(final boolean success)
				{
					if (!success)
					{
						synchronizeViewSelection(uiControl, uiViewAgent, identifierIterator);
					}
				}
			});
		}
	}

	private class EditorialTabsTabModelContext implements TabModelContext
	{
		/**
		 * The action processor is looked up once, when this context is created.
		 */
		private ActionProcessor _actionProcessor = LookUp.getNotNull(ActionProcessor.class);

		public EditorialTabsTabModelContext()
		{
		}

		@Override
		public void closeTab(TabContext context)
		{
			// UI tab actions become events, so grants and handlers run for them.
			_actionProcessor.process(EditorialTabsEvents.closeTab(context));
		}

		@Override
		public void moveTab(final TabContext context, int index)
		{
			_actionProcessor.process(EditorialTabsEvents.moveTab(context, index));
		}

		@Override
		public void selectTab(TabContext context)
		{
			_actionProcessor.process(EditorialTabsEvents.selectTab(context));
		}

		@Override
		public void selectNextTab()
		{
			_actionProcessor.process(EditorialTabsEvents.selectNextTab());
		}

		@Override
		public void selectPreviousTab()
		{
			_actionProcessor.process(EditorialTabsEvents.selectPreviousTab());
		}

		@Override
		public void tabContentStateChanged(TabContext context, Object stateChange)
		{
			if (stateChange instanceof TabPropertyChangeEvent)
			{
				// Toggling SYNC_PROPERTY syncs the tree at once; every property change is also
				// passed to tab model listeners.
				if (((TabPropertyChangeEvent) stateChange).getPropertyKey().equals("SYNC_PROPERTY"))
				{
					handleSyncSelect(null, context);
				}
				getTabModel().notifyTabPropertyChanged(context, ((TabPropertyChangeEvent) stateChange).getPropertyKey());
			}
			else
			{
				// Other state changes are wrapped as tab content events and reach
				// handleTabContentChange through the processor.
				_actionProcessor.process(EditorialTabsEvents.tabContentChanged(context, stateChange));
			}
		}
	}
}
