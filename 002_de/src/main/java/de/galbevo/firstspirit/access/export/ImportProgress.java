package de.galbevo.firstspirit.access.export;

import de.galbevo.firstspirit.access.ActionProgress;

/**
 * Diese Schnittstelle stellt einen Fortschritt eines laufenden Imports bereit.
 *
 */
public interface ImportProgress extends ActionProgress {
	/**
	 * Liefert die Fortschrittsrate der importierten Elemente.
	 *
	 * @return Die Fortschrittsrate der importierten Elemente.
	 */
	float getOperationProgress();

	/**
	 * Liefert den Grund eines Importfehlers.
	 *
	 * @return Throwable, welches den Fehler verursacht hat, ansonsten <code>null</code>.
	 */
	Throwable getThrowable();

	/**
	 * Liefert die ProjektID des importierten Projektes.
	 *
	 * @return ProjektID
	 */
	long getProjectId();

	/**
	 * Liefert die Anzahl der Fehler, die beim Import aufgetreten sind.
	 *
	 * @return Anzahl der Fehler
	 */
	int getErrorCount();
}
