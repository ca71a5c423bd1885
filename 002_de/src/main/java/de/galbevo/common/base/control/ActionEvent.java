/*
 * Describes an event by its type, which dispatchers route on, plus payload data of any kind.
 */
package de.galbevo.common.base.control;

public interface ActionEvent {

    ActionEventType getType();

    Object getData();
}
