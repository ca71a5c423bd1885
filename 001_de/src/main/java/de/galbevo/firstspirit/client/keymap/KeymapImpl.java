/*
 * Keeps a keymap's actions in a concurrent map keyed by action id and binds shortcuts to them
 * after checking for conflicts. A static block also builds a table from key code to key-constant
 * name by reflecting over KeyEvent. Binding runs bindShortcut, then getConflicts(actionId,
 * shortcut), then getActionIds(shortcut) over five scopes, then getDuplicateShortcuts for each
 * other action holding the shortcut. getAction returns Action.emptyAction() for unknown ids
 * instead of null. Because of this, an action must be added with addAction before its shortcut is
 * bound, or bindShortcut throws DuplicateShortcutException.
 */
package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.action.ActionManager;

import java.awt.AWTKeyStroke;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.KeyStroke;

public class KeymapImpl implements Keymap {

    private static final Class<?> LOGGER = KeymapImpl.class;

    private static final String VIRTUAL_KEY_PREFIX = "VK_";

    /**
     * Maps a key code to its KeyEvent constant name without the "VK_" prefix; for example,
     * KeyEvent.VK_ENTER is stored under its code as "ENTER". When two constants share a code, the
     * one reflected later overwrites the earlier one.
     */
    private static final HashMap<Integer, String> _namesForKeycodes = new HashMap<Integer, String>();

    static {
        // Collect the names of all keycodes.

        try {
            final Field[] fields = KeyEvent.class.getDeclaredFields();

            for (final Field field : fields) {
                final String fieldName = field.getName();

                // All keycodes have the prefix "VK_"...
                if (fieldName.startsWith(VIRTUAL_KEY_PREFIX)) {
                    // The object passed to getInt is ignored for static fields, so passing the
                    // class object works here.
                    final int keyCode = field.getInt(KeyEvent.class);
                    //noinspection MagicNumber
                    _namesForKeycodes.put(keyCode, fieldName.substring(3));
                }
            }
        } catch (final SecurityException e) {
            // On failure the error is only logged, so class loading continues with a partly filled
            // or empty table.
            Logging.logError("Keycodes 'VK_*' init failed.", e, LOGGER);
        } catch (final IllegalAccessException e) {
            Logging.logError("Keycodes 'VK_*' init failed.", e, LOGGER);
        }
    }

    /**
     * The constructor only ever sets this to false, so the trace messages guarded by it are not
     * logged.
     */
    private final boolean _debug;

    /**
     * Keyed by Action.getId(); a ConcurrentHashMap rejects null keys and values, so actions with a
     * null id cannot be stored.
     */
    protected final Map<String, Action> _actions;

    KeymapImpl() {
        _debug = false;
        _actions = new ConcurrentHashMap<String, Action>();
    }

    @Override
    public AWTKeyStroke getPrimaryKeyStroke(final String actionId) {
        // Never null here, because getPrimaryShortcut falls back to an empty KeyboardShortcut.
        final Shortcut shortcut = getPrimaryShortcut(actionId);
        if (shortcut.isKeyboardShortcut()) {
            return getPrimaryKeyStroke((KeyboardShortcut)shortcut);
        }
        // The no-argument KeyboardShortcut has key code 0, so its keystroke is null; callers get
        // null when the primary shortcut is a mouse shortcut or when none exists.
        return new KeyboardShortcut().getKeystroke();
    }

    public static AWTKeyStroke getPrimaryKeyStroke(final KeyboardShortcut keyboardShortcut) {
        return keyboardShortcut.getKeystroke();
    }

    @Override
    public Shortcut getPrimaryShortcut(final String actionId) {
        final Action action = getAction(actionId);
        final ShortcutSet<Shortcut> shortcutSet = action.getShortcutSet();
        final Shortcut first = shortcutSet.getFirst();
        // The first entry of the action's shortcut set is treated as primary; an empty set yields
        // an empty KeyboardShortcut whose isEmpty() is true.
        return first == null ? new KeyboardShortcut() : first;
    }

    @Override
    public <T extends Shortcut> T getPrimaryShortcut(final String actionId, Class<T> type) {
        final Action action = getAction(actionId);
        final ShortcutSet<Shortcut> shortcutSet = action.getShortcutSet();
        // Iteration order of the shortcut set decides which match counts as primary, and the first
        // match wins.
        for (final Shortcut shortcut : shortcutSet) {
            // Matches a shortcut that is an instance of type, including instances of its subclasses.
            if (type.isInstance(shortcut)) {
                if (_debug && Logging.isTraceEnabled(LOGGER)) {
                    Logging.logTrace("Found primary shortcut '" + shortcut + "' for actionId '" + actionId + "'.", LOGGER);
                }
                //noinspection unchecked
                return (T) shortcut;
            }
        }
        if (_debug && Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("No primary shortcut found for actionId '" + actionId + "'. Returning empty shortcut.", LOGGER);
        }
        //noinspection unchecked
        return KeyboardShortcut.class.isAssignableFrom(type) ? (T)new KeyboardShortcut() : (T)new MouseShortcut();
    }

    @Override
    public <T extends Shortcut> T getShortcut(final String actionId, final T shortcut, final Class<T> type) {
        final Action action = getAction(actionId);
        // Unlike getPrimaryShortcut, a miss here returns null rather than an empty shortcut, so
        // callers must check for null.
        final T foundShortcut = action.getShortcut(shortcut, type);
        if (foundShortcut != null) {
            if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("Found shortcut '" + foundShortcut + "' for actionId '" + actionId + "'.", LOGGER);
            }
            return foundShortcut;
        }
        if (_debug && Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("No shortcut found for actionId '" + actionId + "'. Returning empty shortcut.", LOGGER);
        }
        return null;
    }

    @Override
    public AWTKeyStroke convertKeystroke(final AWTKeyStroke keyStroke) {
        // Identity conversion: the keystroke is returned unchanged, and so is the KeyStroke
        // overload below.
        return keyStroke;
    }

    @Override
    public KeyStroke convertKeystroke(final KeyStroke keyStroke) {
        return keyStroke;
    }

    @Override
    public List<String> getActionIds(final Shortcut shortcut, final ActionManager.ActionScope... scopes) {
        final List<String> result = new ArrayList<String>();
        for (final Action action : getActions()) {
            for (final Shortcut actionShortcut : action.getShortcutSet()) {
                if (actionShortcut != null) {
                    // Equality is called on the stored shortcut, so a null argument matches
                    // nothing instead of throwing.
                    if (actionShortcut.equals(shortcut)
                            && action.hasActionScope(scopes)) {
                        result.add(action.getId());
                        if (_debug && Logging.isTraceEnabled(LOGGER)) {
                            Logging.logTrace("Found actionId '" + result + "' for shortcut '" + shortcut + "'.", LOGGER);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<String> getActionIds(final Shortcut shortcut) {
        // Searches with GLOBAL, CONTEXT, TREE, MODAL and COMPONENT, so the conflict checks built
        // on this see actions of each of those scopes.
        return getActionIds(shortcut, ActionManager.ActionScope.GLOBAL,
                ActionManager.ActionScope.CONTEXT,
                ActionManager.ActionScope.TREE,
                ActionManager.ActionScope.MODAL,
                ActionManager.ActionScope.COMPONENT);
    }

    @Override
    public List<String> getActionIds() {
        // Returns a snapshot copy; ConcurrentHashMap gives no defined key order.
        return new ArrayList<String>(_actions.keySet());
    }

    @Override
    public List<String> getActionIds(final KeyStroke keystroke) {
        // The deprecated lookup compares display text case-insensitively instead of using equals,
        // and it applies no scope filter.
        final List<String> result = new ArrayList<String>(1);
        final String keystrokeText = KeymapUtil.getKeystrokeText(keystroke);
        for (final Action action : getActions()) {
            for (final Shortcut shortcut : action.getShortcutSet()) {
                if (KeymapUtil.getShortcutText(shortcut).equalsIgnoreCase(keystrokeText)) {
                    result.add(action.getId());
                }
            }
        }
        return result;
    }

    @Override
    public List<Shortcut> getShortcuts(String actionId) {
        // Copies the set so that changes to the returned list do not alter the action's shortcuts.
        return new ArrayList<Shortcut>(getAction(actionId).getShortcutSet());
    }

    @Override
    public void bindShortcut(final Action action, final Shortcut shortcut) throws DuplicateShortcutException {
        bindShortcut(action.getId(), shortcut);
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public void bindShortcut(final String actionId, final Shortcut shortcut) throws DuplicateShortcutException {
        // A keyboard shortcut without a keystroke, or a mouse shortcut with neither modifiers nor
        // a button, is skipped with a debug log instead of an exception; this is what happens to a
        // shortcut built from key code 0 or a null keystroke. Any shortcut that is not a keyboard
        // shortcut is cast to MouseShortcut.
        if ((shortcut.isKeyboardShortcut() && ((KeyboardShortcut)shortcut).getKeystroke() == null) ||
                (!shortcut.isKeyboardShortcut() && shortcut.getModifiers() == 0 && ((MouseShortcut)shortcut).getButton() == 0)) {
            Logging.logDebug("Shortcut '" + shortcut + "' for actionId ' " + actionId + "' not bound. Keystroke or mouse event modifier's are null.", LOGGER);
            return;
        }

        final Action action = getAction(actionId);

        // COMPONENT-scoped actions get the shortcut without a conflict check, so several component
        // actions can share one shortcut.
        if (action.getScopes().contains(ActionManager.ActionScope.COMPONENT)) {
            action.addShortcut(shortcut);
            return;
        }

        final Map<String, List<Shortcut>> conflicts = getConflicts(actionId, shortcut);
        // An unregistered id yields the empty action, so this branch throws
        // DuplicateShortcutException even when the conflict map is empty.
        if (!action.isEmpty() && conflicts.isEmpty()) {
            action.addShortcut(shortcut);

            if (_debug && Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("Bound shortcut '" + shortcut + "' to action '" + action.getId() + "'.", LOGGER);
            }
        } else {
            final String conflictsMessage = KeymapUtil.getConflictsMessage(shortcut, conflicts);
            throw new DuplicateShortcutException(conflictsMessage, action, shortcut);
        }
    }

    @Override
    public void unbindShortcut(Action action, Shortcut shortcut) {
        unbindShortcut(action.getId(), shortcut);
    }

    @Override
    public void unbindShortcut(String actionId, Shortcut shortcut) {
        final Action action = getAction(actionId);
        action.removeShortcut(shortcut);
    }

    @Override
    public void addAction(final Action action) throws DuplicateActionException {
        // A duplicate is an equal action already stored or an id taken by a non-COMPONENT action.
        // For example, if id "x" is held by a COMPONENT action, a different action "x" replaces
        // it.
        if (!_actions.containsValue(action) && !hasActionId(action.getId())) {
            _actions.put(action.getId(), action);
        } else {
            throw new DuplicateActionException(action);
        }
    }

    @Override
    public void bindActionToShortcut(Action action, Shortcut shortcut) throws DuplicateShortcutException, DuplicateActionException {
        // Adding comes first so that bindShortcut finds the action. If binding then throws, the
        // action stays registered without that shortcut.
        addAction(action);
        bindShortcut(action, shortcut);
    }

    @Override
    public void bindActionToKeystroke(Action action, KeyStroke keystroke) throws DuplicateShortcutException, DuplicateActionException {
        // A null keystroke gives an empty KeyboardShortcut, so the action is added but
        // bindShortcut silently binds nothing.
        final Shortcut keyboardShortcut = new KeyboardShortcut(keystroke);
        bindActionToShortcut(action, keyboardShortcut);
    }

    @Override
    public void createAndBindAction(final String actionId, Class<?> actionClass, final KeyStroke keystroke, final String... actionScopes) throws DuplicateShortcutException, DuplicateActionException {
        final Shortcut keyboardShortcut = new KeyboardShortcut(keystroke);
        createAndBindAction(actionId, actionClass, keyboardShortcut, actionScopes);
    }

    @Override
    public void createAndBindAction(final String actionId, Class<?> actionClass, final Shortcut shortcut, final String... aActionScopes) throws DuplicateShortcutException, DuplicateActionException {
        String[] actionScopes = aActionScopes;
        // No scopes given means the action is registered for GLOBAL only.
        if (actionScopes.length == 0) {
            actionScopes = new String[]{ActionManager.ActionScope.GLOBAL.name()};
        }
        final Action action = new Action(actionId);
        // Only the class name is stored in the descriptor, together with the scope names.
        action.addClassDescriptor(new Action.ActionClass(actionClass.getName(), actionScopes));
        bindActionToShortcut(action, shortcut);
    }

    @Override
    public void removeAction(String actionId) {
        final Action action = getAction(actionId);
        removeAction(action);
    }

    @Override
    public void removeAction(final Action action) {
        // Map.remove returns null for an id that is not stored, and this is turned into an
        // IllegalStateException.
        if (_actions.remove(action.getId()) == null) {
            throw new IllegalStateException("Failed - removing action with id '" + action.getId() + "'.");
        }
        Logging.logDebug("Removed action with id '" + action.getId() + "'.", LOGGER);
    }

    @Override
    public Action getAction(String actionId) {
        final Action action = _actions.get(actionId);
        if (action != null) {
            return action;
        }
        // Callers receive the shared empty action instead of null and can test it with isEmpty().
        return Action.emptyAction();
    }

    @Override
    public List<Action> getActions() {
        return new ArrayList<Action>(_actions.values());
    }

    private boolean hasActionId(final String actionId) {
        final Action action = _actions.get(actionId);
        // Ids held by COMPONENT-scoped actions do not count as taken, which lets addAction
        // overwrite them.
        return action != null && !action.hasActionScope(ActionManager.ActionScope.COMPONENT);
    }

    @Override
    public Map<String, List<Shortcut>> getConflicts(final Shortcut shortcut) {
        // Unlike the id-based variant, this one excludes no action and counts only holders with
        // CONTEXT, GLOBAL or TREE scope. Each hit maps the holder's id to a copy of its whole
        // shortcut set.
        final Map<String, List<Shortcut>> result = new HashMap<String, List<Shortcut>>(0);
        final List<String> actionIds = getActionIds(shortcut);
        for (final String myActionId : actionIds) {
            final Action myAction = getAction(myActionId);
            final ShortcutSet<Shortcut> shortcutSet = myAction.getShortcutSet();
            final Set<ActionManager.ActionScope> scopes = myAction.getScopes();
            if (scopes.contains(ActionManager.ActionScope.CONTEXT) || scopes.contains(ActionManager.ActionScope.GLOBAL) || scopes.contains(ActionManager.ActionScope.TREE)) {
                for (final Shortcut myShortcut : shortcutSet) {
                    if (myShortcut.equals(shortcut)) {
                        result.put(myActionId, new ArrayList<Shortcut>(shortcutSet));
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Map<String, List<Shortcut>> getConflicts(final AWTKeyStroke keyStroke) {
        if (keyStroke == null) {
            // A null keystroke yields an immutable empty map.
            return Collections.emptyMap();
        }

        Map<String, List<Shortcut>> conflicts = getConflicts(new KeyboardShortcut(keyStroke));
        if (conflicts.isEmpty()) {
            // also check opposite event type
            int eventType = keyStroke.getKeyEventType();
            // A keystroke without conflicts is retried with the other event type. Pressed becomes
            // released, and released or KEY_TYPED become pressed. For example, a Ctrl+S press that
            // is free is checked again as a Ctrl+S release.
            conflicts = getConflicts(new KeyboardShortcut(keyStroke.getKeyCode(), keyStroke.getModifiers(), eventType == KeyEvent.KEY_PRESSED ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED));
        }
        return conflicts;
    }

    @Override
    public Map<String, List<Shortcut>> getConflicts(final Action action, final Shortcut shortcut) {
        return getConflicts(action.getId(), shortcut);
    }

    @Override
    public Map<String, List<Shortcut>> getConflicts(final String actionIdToTest, final Shortcut shortcut) {
        final Map<String, List<Shortcut>> result = new HashMap<String, List<Shortcut>>(0);

        final Action actionToTest = getAction(actionIdToTest);
        final List<String> actionIds = getActionIds(shortcut);

        // Because the test action itself is skipped, binding a shortcut that the same action
        // already holds produces no conflict.
        for (final String myActionId : actionIds) {
            final Action myAction = getAction(myActionId);
            // The duplicate list comes from myAction. A result appears when another action
            // already holds the shortcut.
            if (!myAction.equals(actionToTest)) {
                final List<Shortcut> duplicateShortcuts = getDuplicateShortcuts(shortcut, myAction);
                if (!duplicateShortcuts.isEmpty()) {
                    result.put(myActionId, duplicateShortcuts);
                }
            }
        }

        return result;
    }

    private static List<Shortcut> getDuplicateShortcuts(final Shortcut shortcut, final Action actionToTest) {
        final List<Shortcut> result = new ArrayList<Shortcut>(0);
        final ShortcutSet<Shortcut> shortcutSet = actionToTest.getShortcutSet();
        for (final Shortcut myShortcut : shortcutSet) {
            // COMPONENT-scoped actions never produce duplicates. A match adds the action's whole
            // set; for example, an action holding {Ctrl+S, F2} that matches Ctrl+S yields [Ctrl+S,
            // F2].
            if (myShortcut.equals(shortcut) && !actionToTest.getScopes().contains(ActionManager.ActionScope.COMPONENT)) {
                result.addAll(shortcutSet);
            }
        }
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeymapImpl)) {
            return false;
        }

        final KeymapImpl keymap = (KeymapImpl)o;

        // Two keymaps are equal when their action maps are equal; _debug plays no part, which
        // keeps hashCode consistent.
        if (!_actions.equals(keymap._actions)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 31 * _actions.hashCode();
    }
}
