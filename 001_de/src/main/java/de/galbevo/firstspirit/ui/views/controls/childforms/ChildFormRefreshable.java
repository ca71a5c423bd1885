/*
 * Adapts a ChildFormModel to the Refreshable aspect: refresh ignores the revalidate flag and calls
 * the model's refresh, and isRefreshable always answers true.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.ui.views.aspects.Refreshable;

public class ChildFormRefreshable implements Refreshable {

    private final ChildFormModel _childFormModel;

    public ChildFormRefreshable(final ChildFormModel childForm) {
        _childFormModel = childForm;
    }

    @Override
    public void refresh(final boolean revalidate) {
        _childFormModel.refresh();
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }
}
