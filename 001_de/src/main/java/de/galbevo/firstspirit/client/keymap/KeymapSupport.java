package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.client.action.ActionManager;

import java.awt.AWTKeyStroke;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * The <code>KeymapSupport</code> class handles the keymap actions for each component.
 */
public final class KeymapSupport {

    private final static Class<?> LOGGER = KeymapSupport.class;

    private final Keymap _activeKeymap;
    private final Set<String> _actionIds;
    private final WeakReference<JComponent> _reference;
    private final Map<String, Shortcut> _shortcuts = new ConcurrentHashMap<String, Shortcut>();

    /**
     * Creates a new instance of KeymapSupport.<br>
     * On construction a new ancestorListener will be registered to the constructor parameter component.<br>
     *
     * @param component {@link JComponent} for KeymapSupport
     */
    KeymapSupport(final JComponent component) {
        // With no registered KeymapManager, the component gets a private, initially empty
        // KeymapImpl.
        final KeymapManager keymapManager = LookUp.get(KeymapManager.class);
        _actionIds = new ConcurrentHashSet<String>();
        // Held weakly, so this support object does not keep the component alive.
        _reference = new WeakReference<JComponent>(component);
        _activeKeymap = keymapManager != null ? keymapManager.getKeymap() : new KeymapImpl();
        final AncestorListener listener = new AncestorListener() {

            @Override
            public void ancestorAdded(final AncestorEvent event) {

                // When the component gains an ancestor, it re-registers the swing actions stored
                // on the component.
                rebindActionIds();

            }

            @Override
            public void ancestorMoved(final AncestorEvent event) {

            }

            @Override
            public void ancestorRemoved(final AncestorEvent event) {
                // When the component loses an ancestor, its actions are removed from the keymap
                // but stay in the component's client property for a later rebind.
                unbindActions();
            }
        };
        component.addAncestorListener(listener);
    }

    private void unbindActions() {
        for (final String actionId : _actionIds) {
            // Removing also drops a shared action with the same id, unless that action is absent,
            // in which case the exception is caught and logged.
            unregisterClientAction(actionId);
            Logging.logTrace("unbind Keymap actionId=" + actionId + " component=" + _reference.get(), LOGGER);
        }
    }

    /**
     * Clean up.<br>
     */
    void tearDown() {
        unbindActions();
        // Clears the id set after unbinding, so later ancestor removals do nothing.
        _actionIds.clear();
    }

    private void rebindActionIds() {
        final Map<Action, javax.swing.Action> map = getActionsMap();
        for (Map.Entry<Action, javax.swing.Action> actionActionEntry : map.entrySet()) {
            final Action actionId = actionActionEntry.getKey();
            final Action action = _activeKeymap.getAction(actionId.getId());
            // If the action is absent from the keymap, it was removed earlier and is recreated. If
            // it is the same action, its swing action is registered again. A different action
            // under the same id is left alone.
            if (action.isEmpty()) {
                final javax.swing.Action swingAction = actionActionEntry.getValue();
                final Shortcut shortcut = _shortcuts.get(actionId.getId());
                if (shortcut != null) {
                    registerClientAction(actionId.getId(), swingAction, shortcut);
                } else {
                    registerClientAction(actionId.getId(), swingAction);
                }
                Logging.logTrace("rebind Keymap actionId=" + actionId + " component=" + _reference.get(), LOGGER);
            } else if (actionActionEntry.getKey().equals(action)) {
                javax.swing.Action swingAction = actionActionEntry.getValue();
                registerClientAction(actionId.getId(), swingAction);
                Logging.logTrace("rebind Keymap actionId=" + actionId + " component=" + _reference.get(), LOGGER);
            }
        }
    }

    /**
     * Returns the keymap actions stored as client property of the component, creating the map if missing.
     *
     * @return actions
     */
    private Map<Action, javax.swing.Action> getActionsMap() {
        final JComponent jComponent = _reference.get();
        if (jComponent == null) {
            // Once the component has been collected, there is nothing to rebind.
            return Collections.emptyMap();
        }
        @SuppressWarnings({"unchecked"})
        Map<Action, javax.swing.Action> map = (Map<Action, javax.swing.Action>) jComponent.getClientProperty("Action.KEYMAP_ACTIONS");
        if (map == null) {
            // The map is created here and read back from the property so that callers share one
            // instance per component.
            jComponent.putClientProperty("Action.KEYMAP_ACTIONS", new ConcurrentHashMap<Action, javax.swing.Action>());
        }
        return (Map<Action, javax.swing.Action>) jComponent.getClientProperty("Action.KEYMAP_ACTIONS");
    }

    /**
     * Binds a given action implementation to the JComponent.
     * The given action id is used to identify this action.
     * The AcceleratorKey of the action is used as its shortcut.
     *
     * @param actionId the id
     * @param swingAction the action
     */
    public void registerClientAction(final String actionId, final javax.swing.Action swingAction) {
        // Uses the action's accelerator. With none set, the shortcut is empty and is not bound.
        final Shortcut keyboardShortcut = new KeyboardShortcut((AWTKeyStroke) swingAction.getValue(javax.swing.Action.ACCELERATOR_KEY));
        registerClientAction(actionId, swingAction, keyboardShortcut);
    }

    /*
     Stores the swing action for the keymap action in the component's action map.
     */
    private void _registerClientAction(final String actionId, final javax.swing.Action swingAction) {
        final Map<Action, javax.swing.Action> map = getActionsMap();
        final Action action = _activeKeymap.getAction(actionId);
        if (!action.isEmpty()) {
            // Keyed by the keymap's Action object, so a later rebind compares it by equality.
            map.put(action, swingAction);
        } else {
            Logging.logWarning("Keymap actionId=" + actionId + " not found. JComponent not registered for action." + this.toString(), LOGGER);
        }
    }

    /**
     * Binds a given action implementation to the JComponent.
     * The given action id is used to identify this action.
     * If the keymap has no action with this id yet, one is created with the given shortcut
     * and the action scope {@link ActionManager.ActionScope#COMPONENT}.
     *
     * @param actionId the id
     * @param swingAction the action
     */
    public void registerClientAction(final String actionId, final javax.swing.Action swingAction, final Shortcut shortcut) {
        try {
            final Action action = _activeKeymap.getAction(actionId);
            if (action.isEmpty()) {
                // Only ids unknown to the keymap are created and tracked for unbinding. Existing
                // actions are reused as they are.
                _activeKeymap.createAndBindAction(actionId, swingAction.getClass(), shortcut, ActionManager.ActionScope.COMPONENT.name());
                _actionIds.add(actionId);
                if (shortcut != null) {
                    _shortcuts.put(actionId, shortcut);
                }
            }
        } catch (DuplicateShortcutException e) {
            Logging.logWarning("Component keymap support - Binding shortcut failed for component '" + _reference.get() + '\'', e, LOGGER);
        } catch (DuplicateActionException e) {
            Logging.logWarning("Component keymap support - Adding action failed for component '" + _reference.get() + '\'', e, LOGGER);
        }
        // Runs even when creation failed, so the swing action is still stored if the keymap holds
        // the id.
        _registerClientAction(actionId, swingAction);
    }

    /**
     * Binds a given action implementation to the JComponent.
     * The given action id is used to identify this action.
     * The action scope of the action is set to {@link ActionManager.ActionScope#COMPONENT}
     *
     * @param actionId the id
     * @param swingAction the action
     */
    public void registerClientAction(final String actionId, final javax.swing.Action swingAction, final KeyStroke keyStroke) {
        final Shortcut keyboardShortcut = new KeyboardShortcut(keyStroke);
        registerClientAction(actionId, swingAction, keyboardShortcut);
    }

    /**
     * Removes an action from keymap.
     *
     * @param actionId the actionId to remove
     */
    public void unregisterClientAction(final String actionId) {
        try {
            _activeKeymap.removeAction(actionId);
        } catch (IllegalStateException e) {
            // An action that was never registered or was already removed is expected here.
            Logging.logTrace(e.getMessage() + " - no problem - was never registered before", LOGGER);
        }
    }

    public Keymap getActiveKeymap() {
        return _activeKeymap;
    }

    @Override
    public String toString() {
        final JComponent component = _reference.get();
        return "KeymapSupport{" +
                "_component=" + (component != null ? component.getName() : null) +
                ", _activeKeymap=" + _activeKeymap +
                '}';
    }
}
