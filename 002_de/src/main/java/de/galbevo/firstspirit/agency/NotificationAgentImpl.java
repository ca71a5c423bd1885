package de.galbevo.firstspirit.agency;

import de.galbevo.common.event.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationAgentImpl implements NotificationAgent {

	/**
	 * Weak set: participants that are no longer referenced are dropped even if quit() was never
	 * called. Access is guarded by synchronizing on the set.
	 */
	private final Set<ParticipantImpl> _participants = Collections.newSetFromMap(new WeakHashMap<ParticipantImpl, Boolean>());

	@Override
	public NotificationAgent.Participant participate() {
		final ParticipantImpl participant = new ParticipantImpl();
		synchronized (_participants) {
			_participants.add(participant);
		}
		return participant;
	}

	private void remove(final ParticipantImpl participant) {
		synchronized (_participants) {
			_participants.remove(participant);
		}
	}

	private void sendNotification(final Object notification, final ParticipantImpl sender) {
		// Iterates a snapshot of the shared weak set, so participate() or quit() calls during
		// delivery do not break iteration.
		final List<ParticipantImpl> snapshot;
		synchronized (_participants) {
			snapshot = new ArrayList<ParticipantImpl>(_participants);
		}
		for (ParticipantImpl participant : snapshot) {
			// The sender is identity-skipped and never receives its own notification.
			if (participant != sender) {
				participant.onEvent(notification);
			}
		}
	}

	private class ParticipantImpl implements NotificationAgent.Participant {

		/**
		 * One observer per notification key; a second observe() call replaces the first.
		 */
		private final ConcurrentHashMap<Object, Observer> _observers = new ConcurrentHashMap<Object, Observer>();

		@Override
		public void observe(final Object notification, final Observer observer) {
			_observers.put(notification, observer);
		}

		@Override
		public void cancel(final Object notification) {
			_observers.remove(notification);
		}

		@Override
		public void publish(final Object notification) {
			sendNotification(notification, this);
		}

		@Override
		public void quit() {
			remove(this);
		}

		void onEvent(final Object notification) {
			// Notifications are matched by equals and hashCode of the key object.
			final Observer observer = _observers.get(notification);
			if (observer != null) {
				observer.onEvent();
			}
		}
	}
}
