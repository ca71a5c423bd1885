package de.galbevo.firstspirit.client;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;

/**
 * Action event that is also a view state change event.
 */
public interface ViewStateActionEvent extends ViewStateChangeEvent, ActionEvent {

	/**
	 * Default implementation of {@link ViewStateActionEvent}.
	 */
	public class Default extends DefaultActionEvent implements ViewStateActionEvent {
		public Default(final ActionEventType type, final Object data) {
			super(type, data);
		}

		public Default(final ActionEventType type) {
			super(type);
		}
	}
}
