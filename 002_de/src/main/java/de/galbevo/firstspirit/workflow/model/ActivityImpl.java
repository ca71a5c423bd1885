/*
 * Concrete activity that keeps its diagram position, script, automatic flag and email settings.
 * The email options are kept as one bit mask of Activity flags plus lists of user and group names.
 * setProperty and getProperty handle the Activity keys and pass everything else to the base class.
 * Transition lookups are delegated to the owning workflow, and clone makes a renamed copy.
 */
package de.galbevo.firstspirit.workflow.model;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ActivityImpl extends AbstractWorkflowElement implements Activity, Cloneable {
    static final long serialVersionUID = 0L;
    private static boolean SERIALIZE_SUPER_CLASS = true;

    private int x;

    private int y;

    private String script;

    private boolean automatic = false;

    /**
     * Bit mask of the Activity EMAIL_ flags; all bits start cleared.
     */
    private int email_props;

    private String email_title;

    private String email_text;


    private List<String> email_user = new ArrayList<String>();

    private List<String> email_groups = new ArrayList<String>();

    /**
     * Sets the type directly; the workflow stays null and the id -1 until they are set some other
     * way.
     */
    public ActivityImpl() {
        super();
        this.type = 0;
    }


    /**
     * Activity type 0 is passed to the base constructor together with the owner and id.
     */
    protected ActivityImpl(WorkflowImpl workflow, long id) {
        super(workflow, 0, id);
    }




    /**
     * Takes a new name only when given a String, and always returns the name held before the call.
     */
    public Object valueChanged(Object o) {
        Object old = this.name;
        if (o instanceof String)
            this.name = (String) o;

        return old;
    }




    /**
     * Object.clone copies every field, then the user and group lists are replaced with copies so
     * that editing them leaves the original alone. The per-language name and description maps stay
     * shared, and the id is kept, so the copy compares equal to the original.
     */
    @Override
    public ActivityImpl clone() {
        try {
            ActivityImpl a = (ActivityImpl) super.clone();
            a.type = this.type;
            a.workflow = this.workflow;
            a.x = this.x;
            a.y = this.y;
            // The copy's name is the original name, a space and the localized "CopyName" text from
            // the resource bundle.
            a.name = this.name + " " + CMSResourceBundle.getResourceBundle().getString(
                "de.galbevo.firstspirit.workflow.control.actions.CopyName");
            a.automatic = this.automatic;
            a.script = this.script;
            a.email_user = new ArrayList<String>(this.email_user);
            a.email_groups = new ArrayList<String>(this.email_groups);
            a.email_props = this.email_props;
            a.email_text = this.email_text;
            a.email_title = this.email_title;
            return a;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Needs a non-null workflow; the result is a read-only view of what the workflow returns.
     */
    @Override
    public List<? extends Transition> getSourceTransitions() {
        return Collections.unmodifiableList(workflow.getTransitions(this, false));
    }


    @Override
    public List<? extends Transition> getTargetTransitions() {
        return Collections.unmodifiableList(workflow.getTransitions(this, true));
    }


    @Override
    public String getScript() {
        return script;
    }


    @Override
    public boolean isAutomatic() {
        return automatic;
    }


    @Override
    public boolean getEmailProperty(int property) {
        // With email_props 9, asking for 8 gives 8 > 0, which is true, and asking for 2 gives 0,
        // which is false. A combined mask is true if any of its bits is set.
        return (email_props & property) > 0;
    }


    @Override
    public String getEmailSubject() {
        return email_title;
    }


    @Override
    public String getEmailBody() {
        return email_text;
    }


    @Override
    public List<String> getEmailUser() {
        return Collections.unmodifiableList(email_user);
    }


    @Override
    public List<String> getEmailGroups() {
        return Collections.unmodifiableList(email_groups);
    }


    /**
     * A key is used only when its value has the expected type. Otherwise the key falls through to
     * the base class, which ignores it.
     */
    @Override
    protected void setProperty(String key, Object value) {

        if (key.equals(PROPERTY_SCRIPT)) {
            // Unlike the other keys, there is no type check here: null clears the script and a
            // non-String value throws ClassCastException.
            script = (String) value;
        } else if (key.equals(PROPERTY_LOCATION) && value instanceof Point2D) {
            // Coordinates are truncated to ints, so (12.7, 3.2) becomes x = 12 and y = 3.
            x = (int) ((Point2D) value).getX();
            y = (int) ((Point2D) value).getY();
        } else if (key.equals(PROPERTY_AUTOMATIC) && value instanceof Boolean) {
            automatic = (Boolean) value;
        } else if (key.equals(PROPERTY_EMAIL_SEND) && value instanceof Boolean) {
            // true ORs the flag in and false masks it out; with email_props 3, setting false gives
            // 3 & ~1 = 2.
            email_props = ((Boolean) value) ? email_props | EMAIL_SEND : email_props & ~EMAIL_SEND;
        } else if (key.equals(PROPERTY_EMAIL_RESPONSIBLE) && value instanceof Boolean) {
            email_props = ((Boolean) value) ? email_props | EMAIL_RESPONSIBLE : email_props & ~EMAIL_RESPONSIBLE;
        } else if (key.equals(PROPERTY_EMAIL_TASK_CREATOR) && value instanceof Boolean) {
            email_props = ((Boolean) value) ? email_props | EMAIL_TASK_CREATOR : email_props & ~EMAIL_TASK_CREATOR;
        } else if (key.equals(PROPERTY_EMAIL_LAST_AGENT) && value instanceof Boolean) {
            email_props = ((Boolean) value) ? email_props | EMAIL_LAST_AGENT : email_props & ~EMAIL_LAST_AGENT;
        } else if (key.equals(PROPERTY_EMAIL_EDITORS) && value instanceof Boolean) {
            email_props = ((Boolean) value) ? email_props | EMAIL_EDITORS : email_props & ~EMAIL_EDITORS;
        } else if (key.equals(PROPERTY_EMAIL_LIST) && value instanceof Boolean) {
            email_props = ((Boolean) value) ? email_props | EMAIL_LIST : email_props & ~EMAIL_LIST;
        } else if (key.equals(PROPERTY_EMAIL_SUBJECT) && value instanceof String) {
            email_title = (String) value;
        } else if (key.equals(PROPERTY_EMAIL_BODY) && value instanceof String) {
            email_text = (String) value;
        } else if (key.equals(PROPERTY_EMAIL_USER) && value instanceof Collection<?>) {
            // Copies the collection without checking that its elements are Strings.
            email_user = new ArrayList<String>((Collection<String>) value);
        } else if (key.equals(PROPERTY_EMAIL_GROUPS) && value instanceof Collection<?>) {
            email_groups = new ArrayList<String>((Collection<String>) value);
        } else
            super.setProperty(key, value);
    }


    /**
     * Location comes back as a new Point each time, and each email key comes back as a Boolean
     * derived from its bit.
     */
    @Override
    public Object getProperty(String key) {
        if (key.equals(PROPERTY_SCRIPT)) {
            return script;
        } else if (key.equals(PROPERTY_AUTOMATIC)) {
            return automatic;
        } else if (key.equals(PROPERTY_LOCATION)) {
            return new Point(x, y);
        } else if (key.equals(PROPERTY_EMAIL_SEND)) {
            return ((email_props & EMAIL_SEND) > 0) ? true : false;
        } else if (key.equals(PROPERTY_EMAIL_RESPONSIBLE)) {
            return ((email_props & EMAIL_RESPONSIBLE) > 0) ? true : false;
        } else if (key.equals(PROPERTY_EMAIL_TASK_CREATOR)) {
            return ((email_props & EMAIL_TASK_CREATOR) > 0) ? true : false;
        } else if (key.equals(PROPERTY_EMAIL_EDITORS)) {
            return ((email_props & EMAIL_EDITORS) > 0) ? true : false;
        } else if (key.equals(PROPERTY_EMAIL_LAST_AGENT)) {
            return ((email_props & EMAIL_LAST_AGENT) > 0) ? true : false;
        } else if (key.equals(PROPERTY_EMAIL_LIST)) {
            return ((email_props & EMAIL_LIST) > 0) ? true : false;
        } else if (key.equals(PROPERTY_EMAIL_SUBJECT)) {
            return email_title;
        } else if (key.equals(PROPERTY_EMAIL_BODY)) {
            return email_text;
        } else if (key.equals(PROPERTY_EMAIL_USER)) {
            // Returns the live list, unlike getEmailUser, which wraps it read-only.
            return email_user;

        } else if (key.equals(PROPERTY_EMAIL_GROUPS)) {
            return email_groups;

        } else
            return super.getProperty(key);
    }


}
