package de.galbevo.firstspirit.client.io;

/**
 * <p>Sammelt Statistikdaten zu Methodenaufrufen bzw. interessanten Ereignissen mit Zeitangabe.</p>
 */
public interface CallStatistic
{
	/**
	 * Name des Ereignisses
	 *
	 * @return Name
	 */
	String getName();

	/**
	 * Anzahl der Ereignisse
	 *
	 * @return Anzahl
	 */
	int getCount();

	/**
	 * Summe der Daten
	 *
	 * @return Summe
	 */
	long getSum();

	/**
	 * kürzester Zeitraum eines Ereignisses
	 *
	 * @return min. Zeitraum
	 */
	long getMin();

	/**
	 * längster Zeitraum eines Ereignisses
	 *
	 * @return max. Zeitraum
	 */
	long getMax();

	/**
	 * durchschnittliche Dauer eines Ereignisses
	 *
	 * @return Durchschnitt
	 */
	double getAverage();

	/**
	 * Standardabweichung der Ereignisse
	 *
	 * @return Standardabweichung
	 */
	double getStandardDeviation();
}
