/*
 * Component that declares which event types it grants and returns a Grant that decides each such
 * event.
 */
package de.galbevo.common.base.control;

import java.util.Collection;

public interface ActionGrantor extends ActionProcessingComponent {

    Collection<ActionEventType> getGrantTypes();

    Grant<?> getGrant(ActionProcess process, ActionEvent event);
}
