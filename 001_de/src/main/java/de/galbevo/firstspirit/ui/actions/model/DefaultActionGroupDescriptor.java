/*
 * Keeps a parsed group's icon and message keys, its requirements, its lazy flag and its ordered
 * child descriptors, and builds a new DefaultActionGroup for each context. create localizes the
 * text and description, then hands DefaultActionGroup an initializer. That initializer generates
 * each child through the ItemGenerator and attaches a listener that re-evaluates the group
 * whenever the child changes. With lazy set, the initializer runs on load instead of at creation.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.GroupChangeListener;
import de.galbevo.firstspirit.ui.actions.Item;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Default group descriptor
 */
public class DefaultActionGroupDescriptor extends ActionGroupDescriptor {

    private final String _smallIcon;
    private final String _text;
    private final String _description;
    private final Requirements _requirements;
    private final boolean _lazy;

    /**
     * Child descriptors in XML order; a null entry stands for a separator.
     */
    private final List<Descriptor<? extends Item>> _descriptors;

    DefaultActionGroupDescriptor(String id, String smallIcon, String text, String description, Requirements requirements, boolean inline, boolean lazy) {
        super(id, inline);
        _smallIcon = smallIcon;
        _text = text;
        _description = description;
        _requirements = requirements;
        _lazy = lazy;
        _descriptors = new ArrayList<Descriptor<? extends Item>>();
    }

    void add(Descriptor<? extends Item> descriptor) {
        _descriptors.add(descriptor);
    }

    void addSeparator() {
        _descriptors.add(null);
    }

    @Override
    public ActionGroup create(final ActionContext context, final ItemGenerator generator) throws CreationFailedException {

        Icon smallIcon = _smallIcon != null ? IconLibrary.getIcon(_smallIcon) : null;

        // _text and _description are message keys, resolved for each context at creation time.
        String text = _text != null? context.requireSpecialist(LocalizationAgent.TYPE).getMessage( _text ) : null;
        String description = _description != null? context.requireSpecialist(LocalizationAgent.TYPE).getMessage( _description ) : null;

        // For lazy groups this can run several times. DefaultActionGroup clears the group before
        // each run, and each run attaches a new updater to the newly generated children.
        DefaultActionGroup.Initializer initialzer = new DefaultActionGroup.Initializer() {
            @Override
            public void initialize(DefaultActionGroup actionGroup) {
                ActionGroupUpdater groupUpdater = new ActionGroupUpdater(actionGroup);
                for (Descriptor<? extends Item> descriptor : _descriptors) {
                    if (descriptor != null) {
                        try {
                            // A child that fails to build is logged and left out, so the rest of
                            // the group still appears.
                            Item item = generator.generate(descriptor, context);
                            actionGroup.add(item);

                            // Only groups and actions get the updater, so changes to other items
                            // do not re-evaluate the group.
                            if(item instanceof ActionGroup) {
                                ((ActionGroup)item).addChangeListener(groupUpdater);
                            } else if(item instanceof Action) {
                                ((Action)item).addChangeListener(groupUpdater);
                            }

                        } catch (CreationFailedException e) {
                            Logging.logWarning("Failure creating child action: " + e.getMessage(), DefaultActionGroupDescriptor.class);
                            continue;
                        }
                    } else {
                        actionGroup.addSeparator();
                    }
                }
            }
        };

        DefaultActionGroup actionGroup = DefaultActionGroup.create(context, smallIcon, text, description, _requirements, isInline(), _lazy, initialzer);
        actionGroup.update();
        return actionGroup;
    }

    /**
     * Calls notifyItemChanged, a non-recursive update. A child change therefore recomputes the
     * group's enabled state and primary action without updating every sibling again.
     */
    private static class ActionGroupUpdater extends GroupChangeListener.Adapter {

        private final DefaultActionGroup _group;

        ActionGroupUpdater(DefaultActionGroup group) {
            _group = group;
        }

        @Override
        public void onAppearanceChanged() {
            _group.notifyItemChanged();
        }

        @Override
        public void onEnabledStateChanged() {
            _group.notifyItemChanged();
        }
    }
}
