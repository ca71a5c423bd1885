/*
 * Singleton event filter for the PROJECT event type that accepts every project event except those
 * for loading and unloading a project. readResolve keeps deserialized copies pointing to the same
 * instance.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.ProjectEvent;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Class to filter <code>ProjectEvent</code>.
 * 
 */
public final class ProjectChangeEventFilter implements EventFilter<ProjectEvent>, Serializable {
	/**
	 * complementOf holds every Operation constant except PROJECT_LOADED and PROJECT_UNLOADED, so
	 * any other operation is accepted.
	 */
	private static final EnumSet<ProjectEvent.Operation> OPS = EnumSet.complementOf(EnumSet.of(ProjectEvent.Operation.PROJECT_LOADED, ProjectEvent.Operation.PROJECT_UNLOADED));
	private static final ProjectChangeEventFilter INSTANCE = new ProjectChangeEventFilter();


	public static EventFilter<ProjectEvent> getInstance() {
		return INSTANCE;
	}


	private ProjectChangeEventFilter() { }


	@Override
	public Event.EventType getType() {
		return Event.EventType.PROJECT;
	}


	@Override
	public boolean acceptEvent( final ProjectEvent event ) {
		// The operation must be one of OPS; loading and unloading events are rejected.
		return OPS.contains( event.getOperation() );
	}


	/**
	 * Deserialization yields the shared INSTANCE instead of a second copy.
	 */
	final Object readResolve() {
		return INSTANCE;
	}
}
