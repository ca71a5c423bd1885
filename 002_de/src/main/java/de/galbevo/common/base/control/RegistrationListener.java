/*
 * Component that is told which processor registered or unregistered it.
 */
package de.galbevo.common.base.control;

public interface RegistrationListener extends ActionProcessingComponent {

    void registered(ActionProcessor source);

    void unregistered(ActionProcessor source);
}
