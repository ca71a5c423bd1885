/*
 * Orders execution schedules in one of two ways, chosen by the mode given to the constructor: by a
 * fixed priority per schedule type, or by next execution time.
 */
package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.WeekDay;

import java.util.Date;

/**
 * Sortiert Aufgaben von kurz zeitig bis lang zukünftigen Ausführungen und nach Arten.
 */
public class ExecutionScheduleComparator extends AbstractComparator<ExecutionSchedule>
{

	public static final int TYPE = 1;
	public static final int NEXT_EXECUTION = 2;

	private int _mode;


	public ExecutionScheduleComparator( final int mode )
	{
		_mode = mode;
	}


	@Override
	protected int doCompare( final ExecutionSchedule esl, final ExecutionSchedule esr )
	{
		// Any mode other than TYPE, including unknown values, falls through to ordering by time.
		switch( _mode )
		{
		case TYPE:
			return getPriority( esl ) - getPriority( esr );
		default:
			Date esLeft = esl.getNextExecutionTime();
			Date esRight = esr.getNextExecutionTime();
			// A schedule with no next execution time sorts before any schedule that has one, and
			// two such schedules compare as equal.
			if( esLeft == null )
			{
				return esRight == null ? 0 : -1;
			}
			else if( esRight == null )
			{
				return 1;
			}
			return esLeft.compareTo( esRight );
		}
	}


	/**
	 * Lower numbers sort first: FIXED 1, daily on every weekday 10, other daily 20, MONTHLY 30,
	 * INTERVAL 40, unknown types 50.
	 */
	private int getPriority( final ExecutionSchedule schedule )
	{
		switch( schedule.getType() )
		{
		case ExecutionSchedule.DAILY:
			if( schedule instanceof DailyExecutionSchedule &&
					((DailyExecutionSchedule) schedule).getWeekDays().size() == WeekDay.values().length )
			{
				return 10;
			}
			else
			{
				return 20;
			}
		case ExecutionSchedule.FIXED:
			return 1;
		case ExecutionSchedule.INTERVAL:
			return 40;
		case ExecutionSchedule.MONTHLY:
			return 30;
		default:
			return 50;
		}
	}

}
