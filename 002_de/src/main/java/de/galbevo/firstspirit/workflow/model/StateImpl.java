/*
 * Concrete state that keeps its position, a color as separate red, green and blue ints, duration,
 * release and lock flags, editor mode and responsible users and groups. Start, end and error
 * checks ask the owning workflow, so workflow must be set first. setProperty applies two rules:
 * release can be true only on an end state, and editor mode can be set only on the start state.
 */
package de.galbevo.firstspirit.workflow.model;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StateImpl extends AbstractWorkflowElement implements State, Cloneable {
    static final long serialVersionUID = 0L;
    private static boolean SERIALIZE_SUPER_CLASS = true;

    private int x;

    private int y;

    /**
     * Color components default to 0, so a new state's color is black until PROPERTY_COLOR is set.
     */
    private int r;

    private int g;

    private int b;

    private long duration;

    private boolean release = false;


    private int editorMode = PROPERTY_VALUE_AUTOMATIC_EDITOR;

    private List<String> groups = new ArrayList<String>();

    private List<String> user = new ArrayList<String>();

    private boolean lockStoreElement = false;


    /**
     * Sets state type 1 directly; the workflow stays null and the id -1.
     */
    public StateImpl() {
        type = 1;
    }


    protected StateImpl(WorkflowImpl workflow, long id) {
        super(workflow, 1, id);
    }



    /**
     * Takes a new name only when given a String, and returns the previous name either way.
     */
    public Object valueChanged(Object o) {
        Object old = this.name;
        if (o instanceof String)
            this.name = (String) o;

        return old;
    }



    /**
     * Relies on Object.clone for every field except the name and the two lists, which are copied.
     * The workflow, the per-language maps and the id stay shared, so the copy compares equal to
     * the original.
     */
    @Override
    public StateImpl clone() {
        try {
            StateImpl s = (StateImpl) super.clone();
            s.name = this.name + " " + CMSResourceBundle.getResourceBundle().getString(
                "de.galbevo.firstspirit.workflow.control.actions.CopyName");
            s.groups = new ArrayList<String>(this.groups);
            s.user = new ArrayList<String>(this.user);
            return s;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public List<? extends Transition> getSourceTransitions() {
        return Collections.unmodifiableList(workflow.getTransitions(this, false));
    }


    @Override
    public List<? extends Transition> getTargetTransitions() {
        return Collections.unmodifiableList(workflow.getTransitions(this, true));
    }


    /**
     * Builds a new opaque Color from the stored components on each call.
     */
    @Override
    public Color getColor() {
        return new Color(r, g, b);
    }


    @Override
    public long getDuration() {
        return duration;
    }


    @Override
    public List<String> getResponsibleUser() {
        return Collections.unmodifiableList(user);
    }


    @Override
    public List<String> getResponsibleGroups() {
        return Collections.unmodifiableList(groups);
    }


    @Override
    public boolean isStartState() {
        // Compares by identity, so a clone with the same id is not taken for the start state.
        return this.workflow.getStartState() == this;
    }


    @Override
    public boolean isErrorState() {
        return this.workflow.getErrorState() == this;
    }


    @Override
    public boolean isEndState() {
        return this.workflow.isEndState(this);
    }


    @Override
    public boolean releaseStoreElement() {
        return release;
    }


    @Override
    public int getEditorMode() {
        return editorMode;
    }


    @Override
    public boolean getStoreElementLock() {
        return lockStoreElement;
    }


    /**
     * A value of the wrong type falls through to the base class and is ignored. For example, a
     * duration given as an Integer rather than a Long leaves the duration unchanged. Color keeps
     * only red, green and blue.
     */
    @Override
    protected void setProperty(String key, Object value) {
        if (key.equals(PROPERTY_COLOR) && value instanceof Color) {
            r = ((Color) value).getRed();
            g = ((Color) value).getGreen();
            b = ((Color) value).getBlue();
        } else if (key.equals(PROPERTY_DURATION) && value instanceof Long) {
            duration = (Long) value;
        } else if (key.equals(PROPERTY_USER) && value instanceof Collection<?>) {
            user = new ArrayList<String>((Collection<String>) value);
        } else if (key.equals(PROPERTY_GROUPS) && value instanceof Collection<?>) {
            groups = new ArrayList<String>((Collection<String>) value);
        } else if (key.equals(PROPERTY_RELEASE) && value instanceof Boolean) {
            // Only an end state can have release set to true. The check runs once, when the value
            // is set, and is not repeated if end states change later.
            release = this.workflow.isEndState(this) && ((Boolean) value);
        } else if (key.equals(PROPERTY_LOCATION) && value instanceof Point2D) {
            Point2D p = (Point2D) value;

            x = (int) p.getX();
            y = (int) p.getY();
        } else if (key.equals(PROPERTY_EDITOR_MODE) && this.isStartState() && value instanceof Integer) {
            editorMode = (Integer) value;
        } else if (key.equals(PROPERTY_LOCK_STOREELEMENT) && value instanceof Boolean) {
            lockStoreElement = (Boolean) value;
        } else
            super.setProperty(key, value);
    }


    /**
     * User and group lists are returned live; color and location are new objects on each call.
     */
    @Override
    public Object getProperty(String key) {
        if (key.equals(PROPERTY_COLOR))
            return new Color(r, g, b);
        else if (key.equals(PROPERTY_DURATION))
            return duration;
        else if (key.equals(PROPERTY_USER))
            return user;
        else if (key.equals(PROPERTY_RELEASE))
            return release;
        else if (key.equals(PROPERTY_GROUPS))
            return groups;
        else if (key.equals(PROPERTY_LOCATION))
            return new Point(x, y);
        else if (key.equals(PROPERTY_LOCK_STOREELEMENT))
            return lockStoreElement;
        else if (key.equals(PROPERTY_EDITOR_MODE))
            return editorMode;
        else
            return super.getProperty(key);

    }
}
