/*
 * Adapts a ScheduleContext to VariableStorage; every method forwards its call unchanged to the
 * wrapped context, so variable names, values and removal behave exactly as the schedule context
 * defines them.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.access.schedule.ScheduleContext;

import java.io.Serializable;
import java.util.Set;

/**
 * Variable storage based on a {@link ScheduleContext}.
 */
public class ScheduleContextStorage implements VariableStorage
{
	private final ScheduleContext _scheduleContext;


	/**
	 * Constructor
	 * 
	 * @param scheduleContext the schedule context
	 */
	public ScheduleContextStorage(final ScheduleContext scheduleContext)
	{
		_scheduleContext = scheduleContext;
	}

	@Override
	public Set<String> getVariableNames()
	{
		return _scheduleContext.getVariableNames();
	}

	@Override
	public Object getVariable(final String name)
	{
		return _scheduleContext.getVariable(name);
	}

	@Override
	public void setVariable(final String name, final Serializable value)
	{
		// Values must be Serializable, as the VariableStorage signature requires, before they are
		// handed to the schedule context.
		_scheduleContext.setVariable(name, value);
	}

	@Override
	public void removeVariable(final String name)
	{
		_scheduleContext.removeVariable(name);
	}

}
