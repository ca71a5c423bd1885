/*
 * Declares the specialist that registers action processing components and passes action events to
 * them, with optional done callbacks.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionProcessingComponent;
import de.galbevo.common.base.control.DoneCallback;

/**
 * An ActionEventsAgent registers action processing components and processes action events.
 */
public interface ActionEventsAgent {
	SpecialistType<ActionEventsAgent> TYPE = new SpecialistType<ActionEventsAgent>(null){};

	/**
	 * The callback is passed on with the component; ActionAgentImpl passes null.
	 */
	void register(ActionProcessingComponent component, DoneCallback callback);

	void unregister(ActionProcessingComponent component);

    void process(ActionEvent event, DoneCallback callback);
}
