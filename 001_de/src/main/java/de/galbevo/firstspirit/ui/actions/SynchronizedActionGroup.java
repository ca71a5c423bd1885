/*
 * Wraps an action group so that each group query and each listener call forwards to the delegate.
 * The update call inherits the base class lock on this wrapper.
 */
package de.galbevo.firstspirit.ui.actions;

import de.galbevo.firstspirit.ui.actions.aspects.ActionGroupAspectType;

import java.util.Collection;

public class SynchronizedActionGroup extends SynchronizedPresentableItem<ActionGroup> implements ActionGroup {

    public SynchronizedActionGroup(final ActionGroup delegate) {
        super(delegate);
    }

    @Override
    public <A> A getAspect(final ActionGroupAspectType<A> aspectType) {
        return getDelegate().getAspect(aspectType);
    }

    @Override
    public boolean isInline() {
        return getDelegate().isInline();
    }

    @Override
    public Collection<Item> getItems() {
        // The delegate's collection is returned directly, without wrapping each item here.
        return getDelegate().getItems();
    }

    @Override
    public boolean isEmpty() {
        // Actions.hasVisibleItems reads emptiness through this call, so an empty delegate makes it
        // fall back to the group's text.
        return getDelegate().isEmpty();
    }

    @Override
    public Action getPrimaryAction() {
        return getDelegate().getPrimaryAction();
    }

    @Override
    public boolean isPrimaryAction(final Action action) {
        return getDelegate().isPrimaryAction(action);
    }

    @Override
    public void addChangeListener(final GroupChangeListener changeListener) {
        getDelegate().addChangeListener(changeListener);
    }

    /**
     * Removal goes to the same delegate that add registered with.
     */
    @Override
    public void removeChangeListener(final GroupChangeListener changeListener) {
        getDelegate().removeChangeListener(changeListener);
    }
}
