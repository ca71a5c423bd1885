package de.galbevo.firstspirit.ui.actions;

import de.galbevo.firstspirit.ui.actions.aspects.ActionGroupAspectType;

import java.util.Collection;

/**
 * A presentable group of {@link Item}s (actions, groups and separators).
 */
public interface ActionGroup extends PresentableItem {

    /**
     * Returns the aspect of the given type, if this group supports it.
     *
     * @param aspectType the aspect type
     * @param <A>        the aspect type
     * @return the aspect or {@code null}
     */
    <A> A getAspect(ActionGroupAspectType<A> aspectType);

    /**
     * Returns whether the items of this group are shown in place of the group (instead of a sub menu).
     *
     * @return {@code true} if the group is inline
     */
    boolean isInline();

    /**
     * Returns the items of this group.
     *
     * @return the items, never {@code null}
     */
    Collection<Item> getItems();

    /**
     * Returns whether this group has no items.
     *
     * @return {@code true} if the group holds no items
     */
    boolean isEmpty();

    /**
     * Returns the action that stands for the group (e.g. the button part of a split button).
     *
     * @return the primary action or {@code null}
     */
    Action getPrimaryAction();

    /**
     * Returns whether the given action is the primary action of this group.
     *
     * @param action the action to test
     * @return {@code true} if {@code action} is the primary action
     */
    boolean isPrimaryAction(Action action);

    /**
     * Registers a listener for changes of this group; groups take a GroupChangeListener, not the
     * ChangeListener of an action.
     */
    void addChangeListener(GroupChangeListener changeListener);

    /**
     * Removes a listener added through addChangeListener(GroupChangeListener); pass the same
     * instance.
     */
    void removeChangeListener(GroupChangeListener changeListener);
}
