package de.galbevo.firstspirit.access.schedule;

/**
 * Eine Aufgabe wird in einem bestimmten zeitlichen Intervall periodisch wiederholt ausgeführt.
 */
public interface IntervalExecutionSchedule extends ExecutionSchedule
{

	/**
	 * Gibt das Ausführungsintervall zurück.
	 *
	 * @return interval des Intervalls
	 */
	long getInterval();


	/**
	 * Setzt das Ausführungsintervall.
	 *
	 * @param interval
	 *          Angabe in Millisekunden
	 */
	void setInterval( long interval );
}
