package de.galbevo.firstspirit.access.export;

import de.galbevo.firstspirit.access.ActionProgress;

import java.util.List;

/**
 * Diese Schnittstelle stellt einen Fortschritt eines laufenden Exports bereit.
 *
 */
public interface ExportProgress extends ActionProgress {
	/**
	 * Liefert die Anzahl der exportierten Bytes.
	 *
	 * @return Die Anzahl der exportierten Bytes.
	 */
	long getExportedBytes();

	/**
	 * Liefert den aufgetretenen Fehler.
	 *
	 * @return Exception oder <code>null</code> falls kein Fehler aufgetreten ist.
	 */
	Exception getException();

	/**
	 * Liefert eine Liste der Exportdateien, welche während des Exports erzeugt wurden.
	 *
	 * @return Liste von Exportdateien.
	 */
	List<ExportFile> getExportFiles();
}
