/*
 * Exposes one child form's lock through LockMediator by looking up the gadget's ChildFormLocking
 * aspect on each call. Without that aspect the form counts as unlocked and setLock does nothing.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormLocking;

public class ChildFormsLockMediator implements LockMediator {
    private final ChildFormModel _model;

    public ChildFormsLockMediator(final ChildFormModel model) {
        _model = model;
    }

    @Override
    public boolean isLocked() {
        final ChildFormLocking locking = _model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
        return locking != null && locking.isLocked(_model.getChildForm().getIdentifier());
    }

    @Override
    public void setLock(final boolean lock) throws LockException {
        final ChildFormLocking locking = _model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
        if (locking != null) {
            try {
                locking.setLock(_model.getChildForm().getIdentifier(), lock);
            } catch (ChildFormLocking.ChildLockException e) {
                // Only the cause is passed on, so callers see a LockException instead of the
                // child-form exception type.
                throw new LockException(e.getCause());
            }
        }
    }
}
