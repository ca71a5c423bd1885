/*
 * Exposes ActionDispatcher as an ActionHandler: the registered types become the handle types, and
 * an event with no unit gets Handle.done() unless unhandled types are signalled.
 */
package de.galbevo.common.base.control;

import java.util.Collection;

public class ActionHandleDispatcher extends ActionDispatcher<Handle<?>> implements ActionHandler {

    public Collection<ActionEventType> getHandleTypes() {

        return getActionTypes();
    }

    public Handle<?> getHandle(ActionProcess process, ActionEvent event) {

        return onAction(process, event, Handle.done());
    }
}
