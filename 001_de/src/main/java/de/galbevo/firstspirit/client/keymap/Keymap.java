package de.galbevo.firstspirit.client.keymap;

import de.galbevo.firstspirit.client.action.ActionManager;

import java.awt.AWTKeyStroke;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Registry mapping action ids to actions and their keyboard or mouse shortcuts. A lookup that
 * finds nothing returns an empty result rather than null.
 */
public interface Keymap {

    /**
     * Gets an current action identifier for a given keystroke.
     *
     * @param keyStroke keyStroke for which the action identifier is requested
     * @return {@link List<String>} -  a {@link List<String>} for the given keystroke, empty list if nothing has been found
     * @see Action#getId()
     */
    @Deprecated
    List<String> getActionIds(KeyStroke keyStroke);

    /**
     * Matches shortcuts by equality across every action scope.
     */
    List<String> getActionIds(Shortcut shortcut);

    /**
     * Returns all actions currently held by the keymap.
     */
    List<Action> getActions();

    /**
     * Get the action identifiers list for the current keymap.
     *
     * @return {@link List<String>} -  a {@link List<String>} for the given action, empty list if nothing has been found
     * @see Action#getId()
     */
    List<String> getActionIds();

    /**
     * Gets the current shortcuts for an action.
     *
     * @param actionId the id of the {@link Action}.
     * @return {@link List<Shortcut>} -  a shortcut for the given action, empty list if nothing has been found
     */
    List<Shortcut> getShortcuts(String actionId);

    /**
     * Binds the shortcut to an existing action. Throws when the shortcut conflicts with another
     * action, or when the id has no action.
     */
    void bindShortcut(final String actionId, final Shortcut shortcut) throws DuplicateShortcutException;

    /**
     * Binds by the action's id, so it acts on the action stored under that id.
     */
    void bindShortcut(final Action action, final Shortcut shortcut) throws DuplicateShortcutException;

    /**
     * Removes the shortcut from the action with this id. An unknown id acts on the empty action.
     */
    void unbindShortcut(final String actionId, final Shortcut shortcut);

    /**
     * Unbinds by the action's id.
     */
    void unbindShortcut(final Action action, final Shortcut shortcut);

    /**
     * Add the a given action to the current keymap and binds the given shortcut to it.
     *
     * @param action   to be added
     * @param shortcut to be added
     * @throws DuplicateShortcutException if the given shortcut already exists
     * @throws DuplicateActionException   if the given action already exists
     */
    void bindActionToShortcut(Action action, Shortcut shortcut) throws DuplicateShortcutException, DuplicateActionException;

     /**
     * Add the a given action to the current keymap and binds the given keystroke to it.
     *
     * @param action   to be added
     * @param keystroke to be added
     * @throws DuplicateShortcutException if the given shortcut already exists
     * @throws DuplicateActionException if the given action already exists
     */
    void bindActionToKeystroke(Action action, KeyStroke keystroke) throws DuplicateShortcutException, DuplicateActionException;

    /**
     * Adds an custom action to keymap and defines the shortcut to use.
     * The shortcut is bound at the same time. The action handles the action for the given actionScopes.
     * If actionScopes is empty, {@link de.galbevo.firstspirit.client.action.ActionManager.ActionScope#GLOBAL} is assumed.
     * The name of the given actionClass is used for the class descriptor of the action.
     *
     *
     * @param actionId    to be added
     * @param actionClass class implementing the action
     * @param shortcut the shortcut to be added
     * @param actionScopes action scopes, one or all of {@link de.galbevo.firstspirit.client.action.ActionManager.ActionScope}
     * @throws DuplicateShortcutException if the given shortcut already exists
     * @throws DuplicateActionException if the given action already exists
     */
    void createAndBindAction(String actionId, Class<?> actionClass, Shortcut shortcut, String... actionScopes) throws DuplicateShortcutException, DuplicateActionException;

    /**
     * Adds an custom action to keymap and defines the shortcut to use.
     * The shortcut is bound at the same time. The action handles the action for the given actionScopes.
     * If actionScopes is empty, {@link de.galbevo.firstspirit.client.action.ActionManager.ActionScope#GLOBAL} is assumed.
     * The name of the given actionClass is used for the class descriptor of the action.
     *
     *
     * @param actionId    to be added
     * @param actionClass class implementing the action
     * @param keyStroke the keystroke to be added
     * @param actionScopes action scopes, one or all of {@link de.galbevo.firstspirit.client.action.ActionManager.ActionScope}
     * @throws DuplicateShortcutException if the given shortcut already exists
     * @throws DuplicateActionException if the given action already exists
     */
    void createAndBindAction(String actionId, Class<?> actionClass, KeyStroke keyStroke, String... actionScopes) throws DuplicateShortcutException, DuplicateActionException;

    /**
     * Add the a given action to the current keymap.
     *
     * @param action the action to be added
     * @throws DuplicateActionException if the given action already exists
     */
    void addAction(Action action) throws DuplicateActionException;

    /**
     * Remove an action from keymap.
     *
     * @param actionId the id of action to remove
     */
    void removeAction(String actionId);

    /**
     * Remove a given action from keymap.
     * {@link #removeAction(String)}
     *
     * @param action to remove
     */
    void removeAction(Action action);

    /**
     * Gets the current action for a given id.
     *
     * @param actionId the action id
     * @return {@link Action} the action for the given id(keystroke), {@link Action#emptyAction()} if nothing has been found
     */
    Action getAction(String actionId);

    /**
     * Gets an current primary keystroke for a given action.
     *
     * @param actionId the action id
     * @return keyStroke the keyStroke for the given action, empty keyStroke if nothing has been found
     * @see #getPrimaryShortcut(String)
     */
    AWTKeyStroke getPrimaryKeyStroke(String actionId);


    /**
     * Gets an current primary shortcut for a given action.
     *
     * @param actionId the action id
     * @return {@link Shortcut} the shortcut for the given actionId, empty shortcut if nothing has been found
     */
    Shortcut getPrimaryShortcut(String actionId);

    /**
     * Gets an current primary shortcut for a given action.
     *
     * @param actionId the action id
     * @return {@link Shortcut} the shortcut for the given actionId, empty shortcut if nothing has been found
     */
    <T extends Shortcut> T getPrimaryShortcut(String actionId, Class<T> type);

    <T extends Shortcut> T getShortcut(String actionId, T shortcut, Class<T> type);

    /**
     * Converts a given keyStroke to the currently set keymap.
     *
     * @param keyStroke the keyStroke
     * @return {@link AWTKeyStroke} the keyStroke for the current keymap
     */
    AWTKeyStroke convertKeystroke(AWTKeyStroke keyStroke);

    /**
     * Converts a given keyStroke to the currently set keymap.
     *
     * @param keyStroke the keyStroke to convert
     * @return {@link KeyStroke} the keyStroke for the current keymap
     */
    KeyStroke convertKeystroke(KeyStroke keyStroke);

    /**
     * Returns all conflicts for the action and shortcut.
     * Please note, if an action has a multiple shortcuts set and a conflict exists.
     * All shortcuts of this action are returned with the return map.
     *
     * @param action to test
     * @param shortcut to test
     * @return <String, List<Shortcut>> actionId and the associated shortcuts
     */
    Map<String, List<Shortcut>> getConflicts(Action action, Shortcut shortcut);

    /**
     * Returns all conflicts for the actionId and shortcut.
     * Please note, if an action has a multiple shortcuts set and a conflict exists.
     * All shortcuts of this action are returned with the return map.
     *
     * @param actionId to test
     * @param shortcut to test
     * @return <String, List<Shortcut>> actionId and the associated shortcuts
     */
    Map<String, List<Shortcut>> getConflicts(String actionId, Shortcut shortcut);

    /**
     * Returns all conflicts for the given shortcut.
     * Please note, if an action has a multiple shortcuts set and a conflict exists.
     * All shortcuts of this action are returned with the return map.
     *
     * @param shortcut to test
     * @return <String, List<Shortcut>> actionId and the associated shortcuts
     */
    Map<String, List<Shortcut>> getConflicts(Shortcut shortcut);

    /**
     * Returns all conflicts for the given shortcut.
     * Please note, if an action has a multiple shortcuts set and a conflict exists.
     * All shortcuts of this action are returned with the return map.
     * @param keyStroke to test
     * @return <String, List<Shortcut>> actionId and the associated shortcuts
     */
    Map<String, List<Shortcut>> getConflicts(AWTKeyStroke keyStroke);

    /**
     * Gets all action identifiers for a given shortcut and a list of action scopes.
     *
     * @param shortcut the shortcut for which the action identifier is requested
     * @param aScopes actionScopes
     * @return {@link List<String>} -  a {@link List<String>} for the given shortcut, empty list if nothing has been found
     * @see de.galbevo.firstspirit.client.action.ActionManager.ActionScope
     * @see Shortcut
     */
    List<String> getActionIds(Shortcut shortcut, ActionManager.ActionScope... aScopes);
}
