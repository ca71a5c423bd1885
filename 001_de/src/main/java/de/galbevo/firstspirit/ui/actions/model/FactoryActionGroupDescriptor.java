/*
 * Builds groups through an ActionGroupFactory class named in the definition. The factory is
 * instantiated on the first create call and then reused for every later context. Each call passes
 * the inline flag, rejects a null group and updates the group before returning it.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.ActionGroupFactory;

/**
 * Factory action group
 */
public class FactoryActionGroupDescriptor extends ActionGroupDescriptor {

    private final Class<ActionGroupFactory> _clazz;
    private ActionGroupFactory _factory;

    public FactoryActionGroupDescriptor(String id, Class<ActionGroupFactory> clazz, boolean inline) {
        super(id, inline);
        _clazz = clazz;
    }

    @Override
    public ActionGroup create(ActionContext context, ItemGenerator generator) throws CreationFailedException {
        if (_factory == null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; instantiation or
                // access failures become CreationFailedException.
                _factory = _clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new CreationFailedException("Action group instantiation failed: " + e.getMessage());
            }
        }
        ActionGroup actionGroup = _factory.create(context, isInline());
        if (actionGroup == null) {
            throw new CreationFailedException("Action group factory " + _clazz.getName() + " created no action group");
        }
        actionGroup.update();
        return actionGroup;
    }

}
