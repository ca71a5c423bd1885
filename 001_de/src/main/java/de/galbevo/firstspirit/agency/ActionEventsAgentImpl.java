/*
 * Forwards each agent call unchanged to the ActionProcessor given at construction, so
 * registration, unregistration and event processing all follow that processor's behaviour.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionProcessingComponent;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DoneCallback;

/**
 * Implementation of an ActionEventsAgent delegating to an {@link ActionProcessor}.
 */
public class ActionEventsAgentImpl implements ActionEventsAgent {

	/**
	 * Fixed at construction; the agent keeps no other state.
	 */
	private final ActionProcessor _actionProcessor;

	public ActionEventsAgentImpl(ActionProcessor actionProcessor) {
		_actionProcessor = actionProcessor;
	}
	
	@Override
    public void register(ActionProcessingComponent component, DoneCallback callback) {
		_actionProcessor.register(component, callback);
	}

	@Override
	public void unregister(ActionProcessingComponent component) {
		_actionProcessor.unregister(component);
	}

	@Override
    public void process(ActionEvent event, DoneCallback callback) {
		_actionProcessor.process(event, callback);
	}
}
