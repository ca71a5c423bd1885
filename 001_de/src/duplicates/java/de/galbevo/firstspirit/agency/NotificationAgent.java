package de.galbevo.firstspirit.agency;

import de.galbevo.common.event.Observer;

/**
 * The notification agent is used for setting up custom {@link Observer observers} for events, publishing events, and managing
 * the observation of events.
 */
public interface NotificationAgent {

    /**
     * Type information for notification actions.
     */
    SpecialistType<NotificationAgent> TYPE = new SpecialistType<NotificationAgent>(null) { };

    /**
     * Returns a new participant instance which can be used for setting up additional observers and the events themselves.
     *
     * @return a new participant instance which can be customized
     */
    Participant participate();

    /**
     * A participant is used for managing a set of {@link Observer observers}, publishing events to the subscribed {@link Observer
     * observers}, and cleaning up.
     */
    public interface Participant {

        /**
         * Adds an observer to the participant's set.
         *
         * @param eventType type of the events to observe
         * @param observer  observer to register for the given event type
         */
        void observe(Object eventType, Observer observer);

        /**
         * Removes an observer from the participant's set. This method has no effect if the observer is not already registered.
         *
         * @param observer observer to remove from the participant's set
         */
        void cancel(Object observer);

        /**
         * Publishes an event to the set of all observers. The type of the events has to be a valid event type which was previously announced to
         * the participant.
         *
         * @param event event to publish
         */
        void publish(Object event);

        /**
         * Quits the participation and removes any internal resources and registered observers.
         */
        void quit();
    }
}
