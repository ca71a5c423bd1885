package de.galbevo.firstspirit.agency;

import de.galbevo.common.event.Observer;

/**
 * The NotificationAgent allows components and services to communicate via weak event channels.
 */
public interface NotificationAgent {

	/**
	 * Type token used to request this agent from a broker.
	 */
	public static final SpecialistType<NotificationAgent> TYPE = new SpecialistType<NotificationAgent>() {
	};

	/**
	 * The Participant interface allows to inform registered participants on specific events or to
	 * register an Observer to be notified.
	 */
	interface Participant {

		/**
		 * Register observer on an specific notification received by another participant.
		 * Notice that this method will override the current observer.
		 *
		 * @param notification which will be observed.
		 * @param observer the observer to be notified.
		 */
		void observe(final Object notification, final Observer observer);

		/**
		 * Removes the observer for the specified notification.
		 *
		 * @param notification for which observers will be removed.
		 */
		void cancel(final Object notification);

		/**
		 * Send a notification to all other registered participants.
		 *
		 * @param notification to be sent to all registered Participants.
		 */
		void publish(final Object notification);

		/**
		 * Quit participation and unregister from the notification network.
		 */
		void quit();
	}

	/**
	 * Creates a new Participant and joins the notification network.
	 */
	Participant participate();

}
