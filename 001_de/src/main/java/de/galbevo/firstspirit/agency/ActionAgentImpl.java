/*
 * ActionAgentImpl creates actions and action groups from a loaded actions model and wires them
 * into the GUI. Calling load stores the model, then registers each action descriptor with the
 * keymap and the GUI action manager, once per scope. createAction and createActionGroup build
 * items from descriptors, wrap them in synchronized wrappers and attach a context listener that
 * calls update on the item when its context signals. Created items are recorded against their
 * descriptor id, which getIdentifier and the shortcut lookup read. load must run before any create
 * call, and ActionContexts keeps one context per scope, refreshed from selection, tab and
 * store-element events.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.control.ControlEvents;
import de.galbevo.firstspirit.client.control.EditorialSubTabHandler;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeyboardShortcut;
import de.galbevo.firstspirit.client.keymap.Keymap;
import de.galbevo.firstspirit.client.keymap.KeymapManager;
import de.galbevo.firstspirit.client.keymap.Shortcut;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.ui.actions.AbstractActionContext;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.PresentableItem;
import de.galbevo.firstspirit.ui.actions.Scope;
import de.galbevo.firstspirit.ui.actions.SynchronizedAction;
import de.galbevo.firstspirit.ui.actions.SynchronizedActionGroup;
import de.galbevo.firstspirit.ui.actions.SynchronizedPresentableItem;
import de.galbevo.firstspirit.ui.actions.model.ActionDescriptor;
import de.galbevo.firstspirit.ui.actions.model.ActionsModel;
import de.galbevo.firstspirit.ui.actions.model.Descriptor;
import de.galbevo.firstspirit.ui.actions.swing.SwingAction;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The single enum constant makes the model, the item maps and the scope contexts shared by every
 * caller of the agent.
 */
public enum ActionAgentImpl implements ActionAgent {
    INSTANCE;

    /**
     * Stays null until load runs; while null, every create call fails with IllegalStateException.
     */
    private ActionsModel _model;
    /**
     * Keys are the unwrapped items returned by descriptors, not the synchronized wrappers, so
     * getIdentifier has to unwrap before looking up. Weak keys let an item be collected without
     * this map keeping it alive.
     */
    private final WeakHashMap<Item, String> _itemIds = new WeakHashMap<Item, String>();
    /**
     * The key is the wrapper passed to installContextListener. The listener reaches the item only
     * through a WeakReference, so this value never keeps its own weak key alive.
     */
    private final WeakHashMap<Item, SignalListener> _contextListeners = new WeakHashMap<Item, SignalListener>();
    /**
     * Replaced by a fresh ActionContexts on each load, so contexts from an earlier load no longer
     * get scope lookups.
     */
    private ActionContexts _actionContexts;

    @Override
	public void load(ActionsModel model, SpecialistsBroker broker) {
        // The model must be set before registerShortcuts, which reads its action descriptors.
        _model = model;
        registerShortcuts(broker);
    }

    @Override
	public ActionGroup createActionGroup(String actionGroupId, ActionContext contextProvider) {
		// The two-argument form always schedules updates through GuiUtil instead of running them
		// in the listener.
		return createActionGroup(actionGroupId, contextProvider, false);
	}

	@Override
	public ActionGroup createActionGroup(final String actionGroupId, final ActionContext contextProvider,
			final boolean updateSynchronous) {
		// The inner create throws NoSuchElementException for an unknown id before any wrapper or
		// listener is set up.
		final SynchronizedActionGroup items = new SynchronizedActionGroup(
				create(actionGroupId, contextProvider, ActionGroup.class));
		installContextListener(items, contextProvider, updateSynchronous);
		return items;
    }

    @Override
	public Action createAction(String identifier, ActionContext contextProvider) throws NoSuchElementException {
        // Actions made here always get deferred updates, because the flag passed is false.
        final SynchronizedAction action = new SynchronizedAction(create(identifier, contextProvider, Action.class));
		installContextListener(action, contextProvider, false);
        return action;
    }

	/**
	 * Looks up the descriptor by id and item class. A missing descriptor gives
	 * NoSuchElementException, and a failed creation gives IllegalStateException carrying the
	 * cause, so callers see only unchecked exceptions.
	 */
	private <A extends PresentableItem> A create(String identifier, ActionContext contextProvider, Class<A> type) {
        // Reading the field once means the null check and the lookup use the same model.
        final ActionsModel model = _model;
		if (model == null) {
            throw new IllegalStateException("No actions model loaded");
        }
		final Descriptor<A> descriptor = model.getDescriptor(identifier, type);
		if (descriptor != null) {
			try {
				return create(descriptor, contextProvider);
			} catch (final Descriptor.CreationFailedException e) {
				throw new IllegalStateException(type.getSimpleName() + " '" + identifier + "' could not be created", e);
            }
        } else {
            throw new NoSuchElementException(type.getSimpleName() + " '" + identifier + "' not defined");
        }
    }

    /**
     * Creates an {@link Item} from {@code descriptor} using {@code contextProvider} as a context.
     * <p>
     * Nested items are created through this method as well, so every created item's identifier is remembered.
     *
     * @param descriptor the item's descriptor
     * @param contextProvider the item's context
     * @return the constructed item
     * @throws Descriptor.CreationFailedException if descriptor wasn't able to create the item
     */
	private <A extends Item> A create(Descriptor<A> descriptor, ActionContext contextProvider)
			throws Descriptor.CreationFailedException {
        // The generator sends nested descriptors back through this same method, so child items are
        // created with their own contexts and get their ids recorded too.
        final A item = descriptor.create(contextProvider, new Descriptor.ItemGenerator() {
            @Override
            public <T extends Item> T generate(Descriptor<T> d, ActionContext cp) throws Descriptor.CreationFailedException {
                return ActionAgentImpl.this.create(d, cp);
            }
        });
		_itemIds.put(item, descriptor.getId());
		return item;
    }

    @Override
	public String getIdentifier(Item item) {
        // Only one level of wrapping is removed, matching how the create methods wrap each item
        // once.
        if (item instanceof SynchronizedPresentableItem) {
            item = ((SynchronizedPresentableItem) item).getDelegate();
        }
		return _itemIds.get(item);
    }

    /**
     * Returns an unmodifiable view of the keymap's shortcuts for the action's id. It returns an
     * empty list when the action has no recorded id, no KeymapManager is found or the keymap has
     * no entry for that id.
     */
    private Collection<Shortcut> getShortcuts(Action action) {
		String id = getIdentifier(action);
		if (id != null) {
			@SuppressWarnings("unchecked")
			final KeymapManager keymapManager = LookUp.get(KeymapManager.class);
			if (keymapManager != null) {
				final Keymap keymap = keymapManager.getKeymap();
				final Collection<Shortcut> shortcuts = keymap.getShortcuts(id);
				if (shortcuts != null) {
					return Collections.unmodifiableCollection(shortcuts);
				}
			} else {
				Logging.logInfo("Unable to determine shortcuts for action '" + id
						+ "' since there is no KeymapManager registered", getClass());
			}
		}
		return Collections.emptyList();
    }

    @Override
	public KeyboardShortcut getPrimaryKeyboardShortcut(Action action) {
		final Collection<Shortcut> shortcuts = getShortcuts(action);
        // The first KeyboardShortcut in the keymap's order wins, and other shortcut kinds are
        // skipped; an empty collection gives null.
        for (Shortcut shortcut : shortcuts) {
            if (shortcut instanceof KeyboardShortcut) {
                return (KeyboardShortcut) shortcut;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void registerShortcuts(final SpecialistsBroker specialistsBroker) {
		// The contexts must exist before actions are added below, since addAction takes each
		// action's context from them.
		_actionContexts = new ActionContexts(specialistsBroker, this);

		final ActionEventsAgent actionEventAgent = specialistsBroker.requestSpecialist(ActionEventsAgent.TYPE);
        // Without an ActionEventsAgent the contexts are never registered for events, so
        // store-element and view events do not touch them.
        if (actionEventAgent != null) {
            actionEventAgent.register(WeakActionProcessingComponentProxy.create(_actionContexts), null);
        }

        // Unlike getShortcuts, a KeymapManager is required here.
        final KeymapManager keymapManager = LookUp.getNotNull(KeymapManager.class);
        final Keymap keymap = keymapManager.getKeymap();

		final Collection<ActionDescriptor> actionDescriptors = _model.getDescriptors(ActionDescriptor.class);
		for (final ActionDescriptor descriptor : actionDescriptors) {
            final EnumSet<Scope> scopes = descriptor.getScopes();
            // Context-scoped actions are also registered in the tree scope; for example, scopes
            // {CONTEXT} become {CONTEXT, TREE}, and the action is then added once in each scope
            // below.
            if (scopes.contains(Scope.CONTEXT) && !scopes.contains(Scope.TREE)) {
                scopes.add(Scope.TREE);
            }

            // The keymap identifies scopes by their enum names.
            final Set<String> scopeNames = new HashSet<String>();
            for (final Scope scope : scopes) {
                scopeNames.add(scope.name());
            }

			final de.galbevo.firstspirit.client.keymap.Action action = new de.galbevo.firstspirit.client.keymap.Action(
					descriptor.getId());
			action.addClassDescriptor(new de.galbevo.firstspirit.client.keymap.Action.ActionClass("", scopeNames));
            keymap.addAction(action);

			// Each shortcut declared by the descriptor is bound to the action id that was just
			// added.
			for (final Shortcut shortcut : descriptor.getShortcuts()) {
                keymap.bindShortcut(descriptor.getId(), shortcut);
            }
			// Each scope gets its own action instance with that scope's shared context.
			for (final Scope scope : scopes) {
                addAction(_actionContexts, descriptor, scope);
            }
        }
    }

	private void addAction(ActionContexts actionContexts, ActionDescriptor descriptor, Scope scope) {
        try {
            // ActionContexts.get creates a context on first use, so all actions of one scope share
            // a single context.
            final ActionContextImpl contextProvider = actionContexts.get(scope);
			// The descriptor is used directly instead of the model lookup, and the created item's
			// id is still recorded.
			final SynchronizedAction action = new SynchronizedAction(create(descriptor, contextProvider));
			installContextListener(action, contextProvider, false);
			final SwingAction action1 = SwingAction.create(contextProvider, action);

            action1.putValue(javax.swing.Action.ACTION_COMMAND_KEY, descriptor.getId());

            final ActionManager actionManager = contextProvider.getGuiHost().getActionManager();
            // The scope is mapped to an ActionManager scope by name. valueOf throws
            // IllegalArgumentException if no constant has that name, and only
            // CreationFailedException is caught below.
            actionManager.addAction(ActionManager.ActionScope.valueOf(scope.name()), action1, descriptor.getId());
        } catch (Descriptor.CreationFailedException e) {
			// A failed creation is only logged, so the remaining scopes and descriptors are still
			// registered.
			Logging.logWarning("Failure creating action: " + e.getMessage(), ActionAgentImpl.class);
		}
	}

	/**
	 * Installs a context listener on the given {@code item}. When the {@code item}
	 * is notified due to a context update, it will be updated. If the
	 * {@code updateSynchronous} flag is set, the update is done directly in the
	 * listener. Else it is handed over to {@link GuiUtil#execute(Runnable)}.
	 *
	 * @param item
	 *            The item for which a context listener will be installed
	 * @param context
	 *            The ActionContext for which the listener will be installed
	 * @param updateSynchronous
	 *            If <code>true</code>, the item is updated immediately.
	 *            If <code>false</code>, the update is scheduled via {@link GuiUtil}.
	 */
	private void installContextListener(final PresentableItem item, final ActionContext context,
			final boolean updateSynchronous) {
        // Holding the item weakly lets it be collected even though the listener is stored in the
        // item map and registered with the context.
        final WeakReference<PresentableItem> itemRef = new WeakReference<PresentableItem>(item);
        SignalListener listener = new SignalListener() {
            @Override
            public void onEvent() {
                final PresentableItem target = itemRef.get();
                // Once the item has been collected, signals are ignored.
                if (target == null) {
                    return;
                }
                if (updateSynchronous) {
					target.update();
				} else {
					// In the deferred case, the Runnable holds the item strongly until it runs.
					GuiUtil.execute(new Runnable() {
						@Override
						public void run() {
							target.update();
						}
					});
				}
			}
		};
		// the context only holds the listener weakly, so keep it reachable as long as the item lives
		_contextListeners.put(item, listener);
        context.addWeakListener(listener);
    }

    /**
     * ActionContexts listens for selection and editorial-tab model changes and handles
     * store-element and view events. It turns each change into new models or a touch on the
     * matching scope context.
     */
    private static class ActionContexts implements ModelChangeListener, ActionHandler {

        private final SpecialistsBroker _broker;
        private final ActionAgent _actionAgent;
        /**
         * Holds only contexts that were requested; scopes that were never used have no entry.
         */
        private final EnumMap<Scope, ActionContextImpl> _scope2Context;
        /**
         * Assigned only in getModelTypes, so onModelChange depends on getModelTypes having been
         * called first.
         */
        private ModelChangeDispatcher _modelChangeDispatcher;

		ActionContexts(final SpecialistsBroker broker, final ActionAgent actionAgent) {
            _broker = broker;
			_actionAgent = actionAgent;
            _scope2Context = new EnumMap<Scope, ActionContextImpl>(Scope.class);
        }

        public ActionContextImpl get(Scope scope) {
            ActionContextImpl actionContext = _scope2Context.get(scope);
            if (actionContext == null) {
                actionContext = new ActionContextImpl(_broker, scope, _actionAgent);
                _scope2Context.put(scope, actionContext);
            }
            return actionContext;
        }

        @Override
        public Collection<ModelType> getModelTypes() {
            // Each call builds a new dispatcher and enrols the three receivers again, replacing
            // the earlier dispatcher.
            _modelChangeDispatcher = new ModelChangeDispatcher();
            SelectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<SelectionModel>() {
                @Override
                public void onModelChange(ActionProcess actionProcess, SelectionModel selectionModel) {
                    if (selectionModel != null) {

                        // Only a selection of GuiStoreElementSelection type in the selected store
                        // updates the tree context; other selections leave it unchanged.
                        final SelectionStore<?> contextStore = selectionModel.getSelectedStore(GuiStoreElementSelection.STORES);
                        if (contextStore != null) {
                            final Selection<?> selection = selectionModel.getSelection(contextStore);
                            if (selection instanceof GuiStoreElementSelection) {
                                final GuiStoreElementSelection.MultiGuiStoreElementSelection elements = ((GuiStoreElementSelection) selection).getElement();
								final List<Object> models = new ArrayList<Object>();
                                if (elements != null) {
                                    // For example, three selected GUI elements with one lacking a
                                    // store element give a tree context with two models.
                                    for (GuiStoreElement guiElement : elements.getGuiElements()) {
                                        final IDProvider se = guiElement.getStoreElement();
                                        // gui elements without a store element are ignored
                                        if (se != null) {
                                            models.add(se);
                                        }
									}
								}
								// An empty selection empties the models, which still counts as a context change.
                                ActionContexts.this.get(Scope.TREE).setModels(models);
                            }
                        }
                    }
                }
            });
            // The global context's models become the selected tab's config model, or an empty
            // list.
            EditorialTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<EditorialTabsHandler.EditorialTabsModel>() {
                @Override
				public void onModelChange(ActionProcess actionProcess, EditorialTabsHandler.EditorialTabsModel model) {
					final List<Object> models = new ArrayList<Object>();
                    if (model != null) {
                        final TabContext selectedTab = model.getSelectedTab();
                        if (selectedTab != null) {
                            final TabConfiguration config = selectedTab.getConfig();
                            models.add(config.getModel());
						}
                    }
					// Without a selected tab the models are emptied, which still counts as a context change.
                    ActionContexts.this.get(Scope.GLOBAL).setModels(models);
                }
            });
            EditorialSubTabHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<EditorialSubTabHandler.ViewSelectionModel>() {
                @Override
				public void onModelChange(ActionProcess actionProcess, EditorialSubTabHandler.ViewSelectionModel models) {
                    // A sub-tab change keeps the global models and only makes the context signal
                    // its listeners.
                    ActionContexts.this.get(Scope.GLOBAL).touch();
                }
            });
            return _modelChangeDispatcher.getModelTypes();
        }

        @Override
        public void onModelChange(ActionProcess actionProcess, ModelChangeEvent modelChangeEvent) {
            _modelChangeDispatcher.onModelChange(actionProcess, modelChangeEvent);
        }

        @Override
        public Collection<ActionEventType> getHandleTypes() {
            // These six event types are the ones getHandle is called for.
            return Arrays.asList(StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED,
                                 StoreElementEvents.STORE_ELEMENT_CHANGED,
                                 StoreElementEvents.STORE_ELEMENT_REFRESHED,
                                 ControlEvents.CONTROL_LOCK_STATUS_CHANGED,
                                 ViewEvents.VIEW_MODIFIED,
                                 ViewEvents.VIEW_SELECTION_CHANGED);
        }

        @Override
        public Handle<?> getHandle(ActionProcess actionProcess, ActionEvent actionEvent) {
            // Every context created so far is touched for any of these events, whatever its scope.
            for (ActionContextImpl context : _scope2Context.values()) {
                context.touch();
            }
            // The event is handled synchronously, so the handle is already done when returned.
            return Handle.done();
        }
    }

    /**
     * Serves one scope and answers requests for ActionAgent locally with the agent it was created
     * for.
     */
    private static class ActionContextImpl extends AbstractActionContext {

        private final ActionAgent _actionAgent;

        ActionContextImpl(final SpecialistsBroker broker, final Scope scope, final ActionAgent actionAgent) {
            super(broker, null, scope);
            _actionAgent = actionAgent;
        }

        /**
         * Only ActionAgent.TYPE is answered here; any other type gives null from this method.
         */
        public <S> S requestLocalSpecialist(final SpecialistType<S> type) {
            if (ActionAgent.TYPE.equals(type)) {
                return type.cast(_actionAgent);
            }
            return null;
        }
    }
}
