package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.ui.actions.AbstractActionGroup;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.PresentableItem;
import de.galbevo.firstspirit.ui.actions.aspects.LazyLoading;

import javax.swing.Icon;

/**
 * Default action group implementation.
 */
class DefaultActionGroup extends AbstractActionGroup {

    public interface Initializer {

        /**
         * Initializes the given action group.
         *
         * @param actionGroup the action group to initialize
         */
        void initialize(DefaultActionGroup actionGroup);

    }

    private final Requirements _requirements;

    DefaultActionGroup(ActionContext context, boolean inline, Requirements requirements) {
        super(context, inline);
        _requirements = requirements;
    }

    static DefaultActionGroup create(ActionContext context, Icon smallIcon, String text, String description, Requirements requirements, boolean inline, boolean lazy, final Initializer initializer) {

        // The presentation properties are set before the initializer runs, so they are in place
        // even for a lazy group.
        final DefaultActionGroup group = new DefaultActionGroup(context, inline, requirements);
        group.setSmallIcon(smallIcon);
        group.setText(text);
        group.setDescription(description);

        if (lazy) {
            group.addAspect(LazyLoading.TYPE, new LazyLoading() {
                @Override
                public void load() {
                    // Each load first clears the items, so that repeated loads do not add the
                    // children twice.
                    group.clear();
                    initializer.initialize(group);

                    // in order to ensure correct visibility and enablement of the group
                    // we have to update the group right here after initialization
                    group.update();
                }
            });
        } else {
            // An eager group is filled with its children immediately, while it is still being
            // constructed.
            initializer.initialize(group);
        }
        return group;
    }

    @Override
    protected void updateImpl() {
        update(true);
    }

    /**
     * Recomputes the group state from the children's current values without updating each child
     * again. It is triggered by change events from the children.
     */
    void notifyItemChanged() {
        update(false);
    }

    private void update(boolean recursive) {
        // the following calculation is not done lazily

        boolean hasEnabledChildren = false;
        Action primaryAction = null;

        for (Item item : getItems()) {
            if (item instanceof PresentableItem) {
                PresentableItem presentableItem = (PresentableItem) item;
                if (recursive) presentableItem.update();
                hasEnabledChildren |= presentableItem.isVisible() && presentableItem.isEnabled();
            }
            // The first Action found in document order becomes the primary action. It may be null
            // if the group holds only groups or separators.
            if (primaryAction == null && item instanceof Action) {
                primaryAction = (Action) item;
            }
        }

        setPrimaryAction(primaryAction);
        // The group is enabled only if at least one child is both visible and enabled.
        setEnabled(hasEnabledChildren);
        // Visibility depends only on the requirements. A group with null requirements is always
        // visible, even when it has no children.
        setVisible(_requirements == null || _requirements.areMet(getContext()));
    }

}
