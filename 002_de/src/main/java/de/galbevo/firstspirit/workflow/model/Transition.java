/*
 * Contract for a transition between two workflow elements. It covers who may take it: fixed users
 * and groups, store-element rights, or task rights based on the creator, the last user or the last
 * action user. It also holds diagram geometry keys, with ports as -1 for none and 0 to 3 for the
 * sides, and email settings as bit flags.
 */
package de.galbevo.firstspirit.workflow.model;

import java.util.List;

public interface Transition extends de.galbevo.firstspirit.workflow.model.WorkflowElement {
    /**
     * Task right codes 0 to 2; TASK_RIGHTS lists all three in code order.
     */
    int TASK_RIGHT_CREATOR = 0;

    int TASK_RIGHT_LAST_USER = 1;

    int TASK_RIGHT_LAST_ACTION_USER = 2;

    int[] TASK_RIGHTS = new int[] { TASK_RIGHT_CREATOR, TASK_RIGHT_LAST_USER, TASK_RIGHT_LAST_ACTION_USER };

    String PROPERTY_FIXED_RIGHTS = "transition.useFixedRights";

    String PROPERTY_STOREELEMENT_RIGHTS = "transition.useStoreElementRights";

    String PROPERTY_TASK_RIGHTS = "transition.useTaskRights";

    String PROPERTY_USED_STOREELEMENT_RIGHT = "transition.storeElementRights";

    String PROPERTY_USED_TASK_RIGHTS = "transition.taskRights";

    String PROPERTY_USER = "transition.user";
    String PROPERTY_GROUPS = "transition.groups";
    String PROPERTY_NO_EDITOR_GROUPS = "transition.no_editor_groups";
    String PROPERTY_POINTS = "transition.points";
    String PROPERTY_LABEL_POS = "transition.labelPos";
    String PROPERTY_PORT_SOURCE = "transition.port.source";
    String PROPERTY_PORT_TARGET = "transition.port.target";
    /**
     * Port values: -1 for no port, then west, east, north and south as 0 to 3.
     */
    int PROPERTY_VALUE_NO_PORT = -1;
    int PROPERTY_VALUE_WEST_PORT = 0;
    int PROPERTY_VALUE_EAST_PORT = 1;
    int PROPERTY_VALUE_NORTH_PORT = 2;
    int PROPERTY_VALUE_SOUTH_PORT = 3;

    String PROPERTY_EMAIL_SEND = "transition.send";
    String PROPERTY_EMAIL_BENEFICIARY = "transition.beneficiary";
    String PROPERTY_EMAIL_TASK_CREATOR = "transition.task_creator";
    String PROPERTY_EMAIL_EDITORS = "transition.editors";
    String PROPERTY_EMAIL_LAST_AGENT = "transition.last_agent";
    String PROPERTY_EMAIL_LIST = "transition.list";
    String PROPERTY_EMAIL_SUBJECT = "transition.email_title";
    String PROPERTY_EMAIL_BODY = "transition.email_text";
    String PROPERTY_EMAIL_USER = "transition.email_user";
    String PROPERTY_EMAIL_GROUPS = "transition.email_groups";

    /**
     * Bit values match Activity's, except that bit 2 is named EMAIL_ALLOWED here where Activity
     * has EMAIL_RESPONSIBLE.
     */
    int EMAIL_SEND = 1;
    int EMAIL_ALLOWED = 1 << 1;
    int EMAIL_TASK_CREATOR = 1 << 2;
    int EMAIL_LAST_AGENT = 1 << 3;
    int EMAIL_LIST = 1 << 4;
    int EMAIL_EDITORS = 1 << 5;

    /**
     * Either end can be any WorkflowElement, activity or state; WorkflowScriptContextHelper allows
     * for a null target.
     */
    WorkflowElement getSource();


    WorkflowElement getTarget();


    List<String> getAllowedUsers();


    List<String> getAllowedGroups();

    List<String> getNoEditorGroups();


    /**
     * Takes one of the EMAIL_ flags above.
     */
    boolean getEmailProperty( int property );


    String getEmailSubject();


    String getEmailBody();


    List<String> getEmailUser();


    List<String> getEmailGroups();


    boolean useFixedRights();


    boolean useStoreElementRights();


    int getUsedStoreElementRights();


    boolean useTaskRights();


    int getUsedTaskRights();
}
