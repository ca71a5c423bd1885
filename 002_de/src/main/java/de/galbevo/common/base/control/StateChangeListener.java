/*
 * Component tied to one action type that is told when it is enabled or disabled.
 */
package de.galbevo.common.base.control;

public interface StateChangeListener extends ActionProcessingComponent {

    ActionEventType getActionType();

    void onEnable();

    void onDisable();
}
