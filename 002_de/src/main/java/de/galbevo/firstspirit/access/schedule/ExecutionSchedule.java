package de.galbevo.firstspirit.access.schedule;

import java.util.Date;

/**
 * Grundlegendes Interface fuer die Zeitplaenung von Aufgaben
 */
public interface ExecutionSchedule
{

	/**
	 * Der Grundlegende Typ f\u00fcr viele Unter-Arten
	 */
	int DAILY = 1;

	/**
	 * Ausführung zu einem festen Zeitpunkt
	 */
	int FIXED = 2;

	/**
	 * Ausführung im Intervall
	 */
	int INTERVAL = 3;

	/**
	 * Ausführung zu einem bestimmten Zeitpunkt monatlich
	 */
	int MONTHLY = 4;


	/**
	 * Gibt den Zeitpunkt der nächsten Ausführung zurück.
	 *
	 * @return the <code>Date</code> of the next execution
	 */
	Date getNextExecutionTime();


	/**
	 * Setzt den Zeitpunkt der nächsten Ausführung.
	 *
	 * @param time
	 *          the <code>Date</code> for the next execution
	 */
	void setNextExecutionTime( Date time );


	/**
	 * <p>getType.</p>
	 *
	 * @return a int.
	 */
	int getType();
}
