package de.galbevo.firstspirit.access.schedule;

import java.util.Date;

/**
 * Eine Aufgabe wird nur einmal zu einem fixen Zeitpunkt ausgeführt.
 */
public interface FixedExecutionSchedule extends ExecutionSchedule
{
	
	/**
	 * Zeigt an, ob nach der Ausfuehrung ein erneuter Start nur durch den Benutzer passieren darf
	 *
	 * @return ob es sich manuel nochmal ausgeuehrt werden darf.
	 */
	boolean isManual();


	/**
	 * Bestimmt ob nochmal manuell ausgeuehrt werden darf
	 *
	 * @param manual Wenn true wird sie vom Schedule abgemeldet
	 */
	void setManual( boolean manual );


	/**
	 * Gibt den Zeitpunkt der naechsten Ausfuehrung zurueck.
	 *
	 * @return the {@link Date} of the next execution
	 */
	@Override
	Date getNextExecutionTime();

}
