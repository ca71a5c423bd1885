package de.galbevo.firstspirit.access.export;

import java.util.Date;

/**
 * Diese Schnittstelle stellt den Zugriff auf Exportdateien bereit.
 */
public interface ExportFile {
	/**
	 * Epoch zero marks an unknown export date. getExportDate returns this value instead of null.
	 */
	Date UNKNOWN_EXPORT_DATE = new Date(0);
	/**
	 * getExportVersion returns this text instead of null when the version is not known.
	 */
	String UNKNOWN_EXPORT_VERSION = "unknown version";
	String SNAPSHOT_EXPORT_SUFFIX = "_snap";
	String INCREMENTAL_BACKUP_EXTENSION = ".ibk";
	String DIFFERENTIAL_BACKUP_EXTENSION = ".dbk";
	String TGZ_EXTENSION = ".tar.gz";
	/**
	 * Composed from two constants, e.g. "_snap" + ".tar.gz" gives "_snap.tar.gz".
	 */
	String SNAPSHOT_EXPORT_EXTENSION = SNAPSHOT_EXPORT_SUFFIX + TGZ_EXTENSION;


	/**
	 * Liefert die beim Export verwendete Version.
	 *
	 * @return Export-Version, bzw {@link #UNKNOWN_EXPORT_VERSION} falls Version unbekannt ist.
	 */
	String getExportVersion();

	/**
	 * Liefert das Export-Datum.
	 *
	 * @return Das Datum, an dem der Export erzeugt wurde, oder {@link #UNKNOWN_EXPORT_DATE}, falls nicht bekannt ist wann der Export entstand.
	 */
	Date getExportDate();

	/**
	 * Liefert den Projektnamen.
	 *
	 * @return Der Name des Projektes.
	 */
	String getProjectName();

	/**
	 * Liefert den Dateinamen.
	 *
	 * @return Der Dateiname.
	 */
	String getName();

	/**
	 * Liefert die Länge der Exportdatei in Bytes.
	 *
	 * @return Die Länge in Bytes.
	 */
	long getLength();

	/**
	 * Ist der Export in mehrere Einzeladateien aufgeteilt?
	 *
	 * @return true, wenn der Export in mehrere Einzeldateien aufgeteilt wurde, ansonsten false.
	 */
	boolean isParted();

	/**
	 * Liefert bei aufgeteilten Exporten die Anzahl der Einzeldateien.
	 *
	 * @return Anzahl der Einzeldateien.
	 */
	int getParts();

	/**
	 * Liefert den Typen des Exports.
	 *
	 * @return Typ des Exports.
	 */
	ExportType getType();

	boolean isBackup();

	/**
	 * Möglichkeiten an Export Typen:
	 */
	enum ExportType {
		/**
		 * ZIP Format
		 */
		ZIP,
		/**
		 * TGZ Format
		 */
		TGZ,
		/**
		 * Im Verzeichnis
		 */
		DIR,
		/**
		 * Inkrementelles Backup
		 */
		INCREMENTAL,
		/**
		 * Differentielles Backup
		 */
		DIFFERENTIAL
	}
}
