package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.forms.PreconditionFailedException;

/**
 * The listener interface for receiving certain store events that will be initiated by the operation agent.
 * The operation agent observes the following store actions and sends the corresponding notification to all attached listeners of the matching gadget,
 * which pipes the call upwards to its parent gadget and so on:
 * <ul>
 * <li>a store operation has been initiated by the user -> the agent notifies {@link #onBeforeStore()}</li>
 * <li>the operation completed successfully and the user secured the data for instance by confirming a dialog by clicking a button -> the agent executes the operation and emits {@link #onAfterStore()} event</li>
 * <li>the operation failed for some reason, the user might get notified about this circumstance by a corresponding notice -> the operation has to revert the state of ui elements and the agent does not fire the {@link #onAfterStore()} event</li>
 * </ul>
 * </p>
 *
 * <p>
 * The call of this trait will be completed synchronously. Corresponding calls will be performed on the 'Swing-Thread'.
 * </p>
 *
 * @see StoreAware
 *
 */
public interface StoreEventListening {
	/**
	 * The aspect type under which store listeners are found on gadgets.
	 */
	AspectType<StoreEventListening> TYPE = new AspectType<StoreEventListening>() {};

	/**
	 * This method is called prior to the execution of the store operation.
	 * At this point the gadget tree is in its initial state and has not been changed yet.
	 */
	void onBeforeStore() throws PreconditionFailedException;

	/**
	 * This method is called after the execution of the store operation.
	 */
	void onAfterStore();

	/**
	 * The adapter class for receiving store events.
	 * The methods in this class are empty.
	 */
	static class Adapter implements StoreEventListening {

		/**
		 * The empty methods let subclasses override only the callback they need. onBeforeStore
		 * never throws by default, so storing is never blocked.
		 */
		@Override
		public void onBeforeStore() throws PreconditionFailedException {
		}

		@Override
		public void onAfterStore() {
		}
	}
}
