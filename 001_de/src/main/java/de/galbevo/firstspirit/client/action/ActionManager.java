package de.galbevo.firstspirit.client.action;

import javax.swing.Action;

/**
 * Manager for central action management.<br>
 */
public interface ActionManager
{
    /**
     * Action scope for identifying the action's context activity scope.
     */
    public enum ActionScope {
        /**
         * Scopes are keys of the per-scope action maps. Every value gets its own selection slot
         * when the manager is built, so adding a constant gives it an empty selection without
         * further wiring.
         */
        CONTEXT, GLOBAL, TREE, MODAL, COMPONENT
    }

    /**
     * Property key for the boolean "visible" property of an action.
     */
    public static final String VISIBLE_PROPERTY = "Visible";

    /**
     * Property key for the icon of a selected action, accessible by {@link Action#getValue(java.lang.String)}
     * and {@link Action#putValue(java.lang.String, java.lang.Object)}.
     */
    public static final String SELECTED_SMALL_ICON = "SELECTED_SMALL_ICON";

    /** Constant for identifying the REFRESH_ACTION in ActionManager **/
    public final static String REFRESH_ACTION = "REFRESH_ACTION";

    /** Constant for identifying the DELETE_ACTION in ActionManager **/
    public final static String DELETE_ACTION = "DELETE_ACTION";

    /** Constant for identifying the SAVE_ACTION in ActionManager */
    public final static String SAVE_ACTION = "SAVE_ACTION";

    /** Constant for identifying the PREVIEW_ACTION in ActionManager */
    public final static String PREVIEW_ACTION = "PREVIEW_ACTION";

    /** Constant for identifying the NEW_LEAF_ACTION in ActionManager */
    public final static String NEW_LEAF_ACTION = "NEW_LEAF_ACTION";

     /** Constant for identifying the PREVIOUS_ACTION in ActionManager */
    public final static String PREVIOUS_ACTION = "PREVIOUS_ACTION";

    /** Constant for identifying the NEXT_ACTION in ActionManager */
    public final static String NEXT_ACTION = "NEXT_ACTION";

    /** Constant for identifying the TOGGLE_EDIT_ACTION in ActionManager */
    public final static String TOGGLE_EDIT_ACTION = "TOGGLE_EDIT_ACTION";

    /** Constant for identifying the HOME_ACTION in ActionManager */
    public final static String HOME_ACTION = "HOME_ACTION";

    /** Constant for identifying the TOGGLE_CLIBBOARD_ACTION in ActionManager */
    public final static String TOGGLE_CLIBBOARD_ACTION = "TOGGLE_CLIBBOARD_ACTION";
    /**
     * Getter for global actions. This method returns actions by type. Possible types are defined as constants.
     * Only the {@link ActionScope#GLOBAL} scope is observed.
     * @see de.galbevo.firstspirit.client.action.ShortcutAction
     * @see #addAction(Action, String)
     * @param actionType any predefined type, see constants
     * @return action for given type
     */
    public Action getAction(String actionType);

    /**
     * Getter for actions. This method returns actions by scope and type. Possible types are defined as constants.
     * It first asks the scope specific actions and falls back to {@link ActionScope#GLOBAL} when nothing is found.
     * @see de.galbevo.firstspirit.client.action.ShortcutAction
     * @see #addAction(de.galbevo.firstspirit.client.action.ActionManager.ActionScope, Action, String)
     * @param actionType any predefined type, see constants
     * @param scope {@link ActionScope}
     * @return action for given scope and type
     */
    public Action getAction(ActionScope scope, String actionType);

    /**
     * Adds a global scope action to the ActionManager. If there is already an Action for this type,
     * the given Action isn't added.
     * @see de.galbevo.firstspirit.client.action.ShortcutAction
     * @see #addAction(de.galbevo.firstspirit.client.action.ActionManager.ActionScope, Action, String)
     * @param action action
     * @param type any predefined type, see constants
     */
    public void addAction(Action action, String type);

    /**
     * Adds a scope specific action to the ActionManager. If there is already an Action for this type and scope, the given Action isn't added.
     *
     * @see de.galbevo.firstspirit.client.action.ShortcutAction
     * @param  action the action to add
     * @param type the name of this action. Possible types are defined as constants.
     * @param scope  {@link ActionScope}
     */
    public void addAction(ActionScope scope, Action action, String type);

    /**
     * Removes a scope specific action from the ActionManager.
     * @see de.galbevo.firstspirit.client.action.ShortcutAction
     * @see #addAction(ActionScope, Action, String)
     *
     * @param scope  {@link ActionManager.ActionScope}
     * @param type any predefined type, see constants
     */
    public void removeAction(ActionScope scope,  String type);

    /**
     * Returns all actions for a given scope. Modyfying is not supported
     * @param scope {@link ActionScope}
     * @return all registered actions
     */
    public Iterable<Action> getActions(ActionScope scope);
}
