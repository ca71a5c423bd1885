/*
 * Named running process that can be started and told which event types are dirty or which model
 * owner changed.
 */
package de.galbevo.common.base.control;

import java.util.Collection;

public interface ActionProcess extends ProcessInfo {

    void start();

    void markDirty(ActionEventType... events);

    void markDirty(Collection<ActionEventType> events);

    void markChanged(ModelOwner owner);

    boolean isHandleGrant();
}
