/*
 * Declares the event types a component handles and returns a Handle for each such event.
 */
package de.galbevo.common.base.control;

import java.util.Collection;

public interface ActionHandler extends ActionProcessingComponent {

    Collection<ActionEventType> getHandleTypes();

    Handle<?> getHandle(ActionProcess process, ActionEvent event);
}
