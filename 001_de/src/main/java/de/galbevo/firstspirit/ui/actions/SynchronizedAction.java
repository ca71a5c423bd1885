/*
 * Wraps an action so callers see a full Action whose members all forward to one delegate; the only
 * serialized call is update, which is locked on this wrapper by the base class.
 */
package de.galbevo.firstspirit.ui.actions;

import de.galbevo.firstspirit.ui.actions.aspects.ActionAspectType;

import javax.swing.Icon;

public class SynchronizedAction extends SynchronizedPresentableItem<Action> implements Action {

    public SynchronizedAction(final Action delegate) {
        super(delegate);
    }

    @Override
    public <A> A getAspect(final ActionAspectType<A> aspectType) {
        // Aspects come from the delegate, so Actions.track sees the wrapped action's untracked
        // marker and names the delegate's class.
        return getDelegate().getAspect(aspectType);
    }

    @Override
    public Icon getIcon() {
        return getDelegate().getIcon();
    }

    @Override
    public Icon getRolloverIcon() {
        return getDelegate().getRolloverIcon();
    }

    @Override
    public Icon getPressedIcon() {
        return getDelegate().getPressedIcon();
    }

    @Override
    public void perform(final Event event) {
        getDelegate().perform(event);
    }

    @Override
    public void addChangeListener(final ChangeListener changeListener) {
        // Listeners are kept by the delegate, not by this wrapper.
        getDelegate().addChangeListener(changeListener);
    }

    @Override
    public void removeChangeListener(final ChangeListener changeListener) {
        getDelegate().removeChangeListener(changeListener);
    }
}
