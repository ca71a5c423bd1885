/*
 * Registers processing components, processes action events and notifies process listeners; the
 * overloads that take a DoneCallback report completion or failure of the registration or the
 * processing.
 */
package de.galbevo.common.base.control;

public interface ActionProcessor {

    void register(ActionProcessingComponent component);

    void register(ActionProcessingComponent component, DoneCallback callback);

    void unregister(ActionProcessingComponent component);

    void process(ActionEvent event);

    void process(ActionEvent event, DoneCallback callback);

    void addProcessListener(ProcessListener listener);

    void removeProcessListener(ProcessListener listener);

    void tearDown();
}
