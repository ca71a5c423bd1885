/*
 * Holds the id and inline flag shared by action-group descriptors, while subclasses supply create;
 * getType reports ActionGroup, and toString shows the concrete class name with the id.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.ui.actions.ActionGroup;

/**
 * Superclass for descriptors of action groups.
 */
public abstract class ActionGroupDescriptor implements Descriptor<ActionGroup> {

    private final String _id;
    private final boolean _inline;

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    ActionGroupDescriptor(final String id, final boolean inline) {
        _id = id;
        _inline = inline;
    }

    @Override
    public Class<ActionGroup> getType() {
        return ActionGroup.class;
    }

    @Override
    public String getId() {
        return _id;
    }

    public boolean isInline() {
        return _inline;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getId() + "}";
    }
}
