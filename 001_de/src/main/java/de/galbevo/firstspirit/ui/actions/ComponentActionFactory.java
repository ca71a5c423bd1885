/*
 * Builds a new action bound to the given context on each call; both its perform step and its
 * update step do nothing.
 */
package de.galbevo.firstspirit.ui.actions;

public class ComponentActionFactory implements ActionFactory {

    @Override
    public Action create(final ActionContext context) {
        // A fresh instance per call, so no action is shared between contexts.
        return new ComponentAction(context);
    }

    private static class ComponentAction extends AbstractAction {

        ComponentAction(final ActionContext context) {
            super(context);
        }

        @Override
        public void perform(final Event event) {
            // Do nothing...
        }

        @Override
        protected void updateImpl() {
            // Do nothing...
        }
    }
}
