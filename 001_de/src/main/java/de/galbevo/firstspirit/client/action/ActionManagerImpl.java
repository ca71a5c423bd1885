/*
 * Keeps Swing actions in one map per ActionScope and pushes the current store-element selection
 * into them so each ShortcutAction can recompute its enabled state. A single shared instance is
 * created lazily by getInstance and registers itself as an ActionHandler with the looked-up
 * ActionProcessor. getModelTypes builds a ModelChangeDispatcher and enrols three callbacks: tree
 * and context-menu selection, editorial tab, and editorial sub-tab. onModelChange forwards to that
 * dispatcher, so it depends on getModelTypes having run first. Lock-status, view-modified and
 * view-selection events arriving through getHandle re-evaluate every ShortcutAction in every
 * scope.
 */
package de.galbevo.firstspirit.client.action;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessingComponent;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionScope;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.control.EditorialSubTabHandler;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.Action;

/**
 * Default implementation of {@link ActionManager}
 * @see ActionManager
 *
 */
public class ActionManagerImpl implements ActionManager, ModelChangeListener, ActionHandler
{
    /**
     * Class used as the log source for the Logging calls below.
     */
    private static final Class<?> LOGGER = ActionManagerImpl.class;
    /**
     * Shared zero-length array meaning "nothing selected", so callers loop over no elements
     * instead of checking for null.
     */
    private static final GuiStoreElement[] EMPTY_SELECTION = new GuiStoreElement[0];
    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    private static ActionManagerImpl manager;

    /**
     * Inner maps are created lazily by addAction, so a scope to which no action was ever added has
     * no entry; getAction, getActions, removeAction and updateActions treat that as empty.
     */
    private final ConcurrentMap<ActionScope, ConcurrentMap<String, Action>> _scope2Actions = new ConcurrentHashMap<>();
    /**
     * Last known selection per scope, handed to a ShortcutAction when it is first added. Only the
     * selection-model path stores into it (CONTEXT and TREE); the tab callback pushes GLOBAL
     * elements to actions without storing them here.
     */
    private final EnumMap<ActionScope, GuiStoreElement[]> _selections = new EnumMap<>(ActionScope.class);
    /**
     * Created in getModelTypes and used by onModelChange.
     */
    private ModelChangeDispatcher _modelChangeDispatcher;

    private ActionManagerImpl()
    {
        // Pre-filling every scope means _selections.get never returns null in addAction.
        for(ActionScope scope : ActionScope.values())
        {
            _selections.put(scope, EMPTY_SELECTION);
        }

        // Without a processor the instance still works as a plain registry but receives no events
        // through getHandle.
        ActionProcessor actionProcessor = getActionProcessor();
        if(actionProcessor != null)
        {
            actionProcessor.register(this);
        }
    }

    private static ActionProcessor getActionProcessor()
    {
        return LookUp.get(ActionProcessor.class);
    }

    /**
     * Returns the <em>Singleton</em> instance of ActionManagerImpl
     * @param host gui host instance
     * @return ActionManagerImpl instance
     * @deprecated use {@link #getInstance()}
     */
    @Deprecated
    public static synchronized ActionManagerImpl getInstance(final GuiHost host)
    {
        return getInstance();
    }

    /**
     * Returns the <em>Singleton</em> instance of ActionManagerImpl
     *
     * @return ActionManagerImpl instance
     */
    public static synchronized ActionManagerImpl getInstance()
    {
        // Lazy creation under the class lock; after dropInstance the next call builds a fresh
        // instance with empty maps that registers with the processor again.
        if(manager == null)
        {
            manager = new ActionManagerImpl();
        }
        return manager;
    }

    /**
     * Clears the <em>Singleton</em> instance of ActionManagerImpl
     */
    public static synchronized void dropInstance()
    {
        manager = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Action getAction(final String action)
    {
        // Global lookups are the scoped lookup with GLOBAL, where the fallback branch is skipped.
        return getAction(ActionScope.GLOBAL, action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Action getAction(final ActionScope scope, final String actionType)
    {
        // The global fallback only runs when the requested scope already has a map; e.g.
        // getAction(TREE, SAVE_ACTION) before any TREE action was added returns null even if
        // GLOBAL holds SAVE_ACTION.
        final Map<String, Action> scopeActions = _scope2Actions.get(scope);
        if(scopeActions != null)
        {
            // here we know it's an action registered for this scope
            Action action = scopeActions.get(actionType);
            // nothing found in given scope, check global scope (if not already global)
            if(action == null && scope != ActionScope.GLOBAL)
            {
                Logging.logDebug("fall back to global scope. action=" + actionType + ", scope="+scope, LOGGER);
                final Map<String, Action> globalActions = _scope2Actions.get(ActionScope.GLOBAL);
                action = (globalActions != null) ? globalActions.get(actionType) : null;
            }
            return action;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addAction(final Action action, final String name)
    {
        addAction(ActionScope.GLOBAL, action, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAction(final ActionScope scope, final Action action, final String name)
    {
        // putIfAbsent makes concurrent first adds agree on one inner map: if another thread stored
        // a map between the get and putIfAbsent, that existing map is used and the new one is
        // dropped.
        ConcurrentMap<String, Action> scopeActions = _scope2Actions.get(scope);
        if(scopeActions == null)
        {
            final ConcurrentMap<String, Action> newActionScopeActions = new ConcurrentHashMap<>();
            final ConcurrentMap<String, Action> existing = _scope2Actions.putIfAbsent(scope, newActionScopeActions);
            scopeActions = existing != null ? existing : newActionScopeActions;
        }
        // The first action registered under a name wins; a later one with the same name is not
        // stored, gets no selection and is not registered with the processor.
        final Action existingAction = scopeActions.putIfAbsent(name, action);
        // A newly stored ShortcutAction immediately receives the scope's last stored selection,
        // which makes it recompute its enabled state.
        if(existingAction == null)
        {
            // first time added
            if(action instanceof ShortcutAction)
            {
                ((ShortcutAction)action).setStoreNodes(_selections.get(scope));
            }
            // Actions that also process events are registered with the processor only on their
            // first successful add, pairing with the unregister in removeAction.
            if(action instanceof ActionProcessingComponent)
            {
                final ActionProcessor actionProcessor = getActionProcessor();
                if(actionProcessor != null)
                {
                    actionProcessor.register((ActionProcessingComponent)action);
                }
            }
        }
        else
        {
            Logging.logWarning("action '" + name + "' registered twice", LOGGER);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeAction(final ActionScope scope, final String name)
    {
        // An unknown scope or name leaves everything unchanged.
        final Map<String, Action> scopeActions = _scope2Actions.get(scope);
        if(scopeActions != null)
        {
            final Action action = scopeActions.get(name);
            if(action != null)
            {
                scopeActions.remove(name);
                if(action instanceof ActionProcessingComponent)
                {
                    final ActionProcessor actionProcessor = getActionProcessor();
                    if(actionProcessor != null)
                    {
                        actionProcessor.unregister((ActionProcessingComponent)action);
                    }
                }
            }
        }
    }

    @Override
    public Iterable<Action> getActions(final ActionScope context)
    {
        final ConcurrentMap<String, Action> map = _scope2Actions.get(context);
        if(map == null)
        {
            // A scope that never had an action yields an empty iterable rather than null.
            return Collections.emptySet();
        }
        // Read-only view of the live map values, so later adds and removes show up when it is
        // iterated again.
        return Collections.unmodifiableCollection(map.values());
    }

    @Override
    public Collection<ActionEventType> getHandleTypes()
    {
        // These three event types are the ones getHandle reacts to.
        return Arrays.asList(StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED, ViewEvents.VIEW_MODIFIED, ViewEvents.VIEW_SELECTION_CHANGED);
    }

    @Override
    @RunsInEDT
    public Handle<?> getHandle(final ActionProcess process, final ActionEvent event)
    {
            // All three handled types trigger the same work: recompute the enabled state of every
            // ShortcutAction in every scope. Handle.done is returned whatever the event.
            if(event.getType() == StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED || event.getType() == ViewEvents.VIEW_MODIFIED || event.getType() == ViewEvents.VIEW_SELECTION_CHANGED)
            {
                for(final Map.Entry<ActionScope, ConcurrentMap<String, Action>> scopeActions : _scope2Actions.entrySet())
                {
                    for(Action action : scopeActions.getValue().values())
                    {
                        if(action instanceof ShortcutAction)
                        {
                            final ShortcutAction<?> updateableAction = (ShortcutAction<?>)action;
                            updateableAction.updateEnabledState();
                        }
                    }
                }
            }
        return Handle.done();
    }

    @Override
    public Collection<ModelType> getModelTypes()
    {
        // A new dispatcher replaces any earlier one on each call, and the three enrolments below
        // are made on it.
        _modelChangeDispatcher = new ModelChangeDispatcher();

        // dependant enrolment
        SelectionHandler.enrolForDispatch(_modelChangeDispatcher, (process, selectionModel) -> {
                if(selectionModel != null)
                {
                    // The context-menu selection feeds CONTEXT actions and the tree store
                    // selection feeds TREE actions, each through the same helper.
                    updateActions(selectionModel, GuiStoreElementSelection.CONTEXT_MENU, ActionScope.CONTEXT);
                    updateActions(selectionModel, GuiStoreElementSelection.STORES, ActionScope.TREE);
                }
            });
        EditorialTabsHandler.enrolForDispatch(_modelChangeDispatcher, (process, tabSelectionModel) -> {
                final GuiStoreElement[] guiElements;
                // Only a selected tab whose config is an ElementTabConfiguration yields an
                // element; no model, no tab or any other tab pushes the empty selection to GLOBAL
                // actions.
                if(tabSelectionModel != null && tabSelectionModel.getSelectedTab() != null && tabSelectionModel.getSelectedTab().getConfig() instanceof ElementTabConfiguration)
                {
                    final ElementTabConfiguration selected = (ElementTabConfiguration)tabSelectionModel.getSelectedTab().getConfig();
                    guiElements = new GuiStoreElement[]{selected.getGuiStoreElement()};
                }
                else
                {
                    guiElements = EMPTY_SELECTION;
                }
                updateActions(ActionScope.GLOBAL, guiElements);
            });
        EditorialSubTabHandler.enrolForDispatch(_modelChangeDispatcher, (process, model) -> {
                // Nothing to update if no GLOBAL action was ever added.
                final ConcurrentMap<String, Action> scopeActions = _scope2Actions.get(ActionScope.GLOBAL);
                if(scopeActions == null)
                {
                    return;
                }
                // A sub-tab change leaves the elements as they are and only re-evaluates enabled
                // state, since that may depend on more than the selection.
                for(Action action : scopeActions.values())
                {
                    if(action instanceof ShortcutAction)
                    {
                        final ShortcutAction<?> updateableAction = (ShortcutAction<?>)action;
                        updateableAction.updateEnabledState();
                    }
                }
            });

        // The model types collected from the three enrolments decide which model changes reach
        // onModelChange.
        return _modelChangeDispatcher.getModelTypes();
    }

    @Override
    public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
    {
        // _modelChangeDispatcher is only set in getModelTypes, so this call expects that method to
        // have run first.
        _modelChangeDispatcher.onModelChange(process, event);
    }

    private void updateActions(final SelectionModel selectionModel, final SelectionScope selectionActionScope,
                               final ActionScope scope)
    {
        // When no store is selected for this selection scope, or its selection is not a
        // GuiStoreElementSelection, both the actions and the stored selection stay unchanged.
        final SelectionStore<?> contextStore = selectionModel.getSelectedStore(selectionActionScope);
        if(contextStore != null)
        {
            final Selection<?> selection = selectionModel.getSelection(contextStore);
            if(selection instanceof GuiStoreElementSelection)
            {
                final GuiStoreElementSelection.MultiGuiStoreElementSelection elementSelection = ((GuiStoreElementSelection)selection).getElement();
                final GuiStoreElement[] guiElements;
                if(elementSelection != null)
                {
                    final List<GuiStoreElement> elements = elementSelection.getGuiElements();
                    // The element list is copied into a new array, so the value pushed to actions
                    // and stored is a separate array from the list.
                    guiElements = elements.toArray(new GuiStoreElement[0]);
                }
                else
                {
                    guiElements = EMPTY_SELECTION;
                }
                // Push first, then store; the stored array is what addAction hands to
                // ShortcutActions added later for this scope.
                updateActions(scope, guiElements);
                _selections.put(scope, guiElements);
            }
        }
    }

    private void updateActions(final ActionScope scope, final GuiStoreElement[] elements)
    {
        // A scope without actions has nothing to update; nothing is stored here, as storing is
        // left to the caller.
        final ConcurrentMap<String, Action> scopeActions = _scope2Actions.get(scope);
        if(scopeActions == null)
        {
            return;
        }
        // The loop over the concurrent map's values runs inside GuiUtil.execute, and each action
        // gets the same array instance, which recomputes its enabled state.
        GuiUtil.execute(() -> {
                for(Action action : scopeActions.values())
                {
                    if(action instanceof ShortcutAction)
                    {
                        ((ShortcutAction)action).setStoreNodes(elements);
                    }
                }
            });
    }
}
