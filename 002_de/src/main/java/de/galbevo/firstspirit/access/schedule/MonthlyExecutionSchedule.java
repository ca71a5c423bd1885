package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.util.WeekDay;

/**
 * Schedule interface for schedules running once a month at a given time on a selected week day in a selected week of the month.
 *
 */
public interface MonthlyExecutionSchedule extends ExecutionSchedule {


	/**
	 * Defines the position of the week within a month
	 *
	 */
	public static enum WeekOfMonth {
		/**
		 * Selects the first week of the month (standard)
		 */
		FIRST,

		/**
		 * Selects the second week of the month (standard)
		 */
		SECOND,


		/**
		 * Selects the third week of the month (standard)
		 */
		THIRD,

		/**
		 * Selects the fourth week of the month (standard)
		 */
		FOURTH,

		/**
		 * Selects the first week of the month (from behind)
		 */
		LAST;

	}

	/**
	 * returns the week of month that is used for generating the
	 * next execution calendar
	 *
	 * @return current week of month setting
	 */
	public WeekOfMonth getWeekOfMonth();


	/**
	 * sets the week of month that is used for generating the next
	 * execution calendar
	 *
	 * @param _value week of month setting
	 */
	public void setWeekOfMonth(WeekOfMonth _value);



	/**
	 * returns the week day that is used for generating the
	 * next execution calendar
	 *
	 * @return current week day setting
	 */
	public WeekDay getWeekDay();


	/**
	 * sets the week day that is used for generating the next
	 * execution calendar
	 *
	 * @param _value week day setting
	 */
	public void setWeekDay(WeekDay _value);

}
