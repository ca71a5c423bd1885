/*
 * Maintenance-mode change event that pairs an operation with a MaintenanceInfo and answers every
 * query from that info. It does not extend EventImpl, so it reports its MAINTENANCE type itself
 * through both getType and getEventType.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;

import java.util.List;

/**
 * Event für Wartungsmodus-Änderungen.
 * 
 */
public class MaintenanceEventImpl implements MaintenanceEvent
{
	private static final long serialVersionUID = 1L;

	private final Operation _operation;
	private final MaintenanceInfo _info;

	/**
	 * Maintenance-Event.
	 *
	 * @param operation Verwendung
	 * @param info Info-Objekt
	 */
	public MaintenanceEventImpl( final Operation operation, final MaintenanceInfo info )
	{
		_operation = operation;
		_info = info;
	}

	@Override
	public MaintenanceInfo getInfo()
	{
		return _info;
	}

	@Override
	public List<Long> getProjectIds()
	{
		return _info.getProjectIds();
	}

	@Override
	public boolean isServerMaintenance()
	{
		// An empty project list means the whole server is in maintenance rather than single
		// projects.
		return _info.getProjectIds().isEmpty();
	}

	@Override
	public Operation getOperation()
	{
		return _operation;
	}

	public Event.EventType getEventType()
	{
		return EventType.MAINTENANCE;
	}

	@Override
	public EventType getType()
	{
		return EventType.MAINTENANCE;
	}
}
