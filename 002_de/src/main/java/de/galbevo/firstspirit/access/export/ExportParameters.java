package de.galbevo.firstspirit.access.export;

import java.io.Serializable;

/**
 * Die Klasse ExportParameters ist ein Datencontainer, welcher die Parameter für einen
 * Export des Projekts aufnimmt.
 * <p>
 * Die verfügbaren Optionen entsprechen dabei je nach Art des Exports denen des
 * entsprechenden Export-Dialogs im FirstSpirit-Client.
 * </p>
 */
public class ExportParameters implements Serializable {
	private static final long serialVersionUID = -8445418805972895150L;

	private final long _projectId;
	private final String _projectName;
	private long _maxRevisionCount;
	private long _maxRevisionAge;
	private boolean _backup;

	private boolean _exportDeletedElements;
	private boolean _exportTableData;
	private boolean _exportCachedPictures;

	/**
	 * Neue ExportParameters-Instanz.
	 *
	 * @param projectId   Projekt ID
	 * @param projectName Projektname
	 */
	public ExportParameters(long projectId, String projectName) {
		_projectId = projectId;
		_projectName = projectName;

		// With -1 on both limits, every revision is exported regardless of count or age.
		_maxRevisionCount = -1;
		_maxRevisionAge = -1;
		// Export starts as a plain export. BackupParameters, by contrast, defaults its backup flag
		// to true.
		_backup = false;

		// All three content options start enabled, which is what the "true" on their getters
		// refers to.
		_exportDeletedElements = true;
		_exportTableData = true;
		_exportCachedPictures = true;
	}

	/**
	 * Liefert die Projekt ID
	 *
	 * @return Projekt ID
	 */
	public long getProjectId() {
		return _projectId;
	}

	/**
	 * Liefert den Projektnamen
	 *
	 * @return Projektname
	 */
	public String getProjectName() {
		return _projectName;
	}

	/**
	 * Limitiert die Anzahl der exportierten Revisionen eines Projektes. (-1 für alle)
	 *
	 * @return Anzahl der Revisionen; -1 für alle
	 */
	public long getMaxRevisionCount() {
		return _maxRevisionCount;
	}

	/**
	 * Stellt das Limit der Anzahl der exportierten Revisionen eines Projektes dar. (-1 für alle)
	 *
	 * @param count Anzahl der Revisionen; -1 für alle
	 */
	public void setMaxRevisionCount(long count) {
		// Any value is stored as given, with no range check. Only -1 has the defined meaning
		// "all".
		_maxRevisionCount = count;
	}

	/**
	 * Limitiert das Alter der exportierten Revisionen eines Projektes (-1 für alle)
	 *
	 * @return das limitierte Alter
	 */
	public long getMaxRevisionAge() {
		return _maxRevisionAge;
	}

	/**
	 * Stellt das Limit des Alters der exportierten Revisionen eines Projektes dar. (-1 für alle).
	 *
	 * @param age Alter der Revisionen (-1 für alle)
	 */
	public void setMaxRevisionAge(long age) {
		// Stored without checking. As with the count, -1 is the only value with a defined meaning
		// here.
		_maxRevisionAge = age;
	}

	/**
	 * Entspricht der Option &quot;Backup für die Wiederherstellung&quot;/&quot;Backup
	 * statt Export&quot;.
	 *
	 * @return Flag für Backups
	 */
	@SuppressWarnings("UnusedDeclaration")
	public boolean isBackup() {
		return _backup;
	}

	/**
	 * Entspricht der Option &quot;Backup für die Wiederherstellung&quot;/&quot;Backup
	 * statt Export&quot;.
	 *
	 * @param backup Flag für Backups
	 */
	public void setBackup(boolean backup) {
		_backup = backup;
	}

	/**
	 * Enspricht der Option &quot;gelöschte Elemente einbeziehen&quot;.
	 *
	 * @return true
	 */
	public boolean getExportDeletedElements() {
		return _exportDeletedElements;
	}

	/**
	 * Enspricht der Option &quot;gelöschte Elemente einbeziehen&quot;.
	 *
	 * @param exportDeletedElements true
	 */
	public void setExportDeletedElements(boolean exportDeletedElements) {
		_exportDeletedElements = exportDeletedElements;
	}

	/**
	 * Entspricht der Option &quot;Tabellendaten einbeziehen&quot;.
	 *
	 * @return true
	 */
	public boolean getExportTableData() {
		return _exportTableData;
	}

	/**
	 * Entspricht der Option &quot;Tabellendaten einbeziehen&quot;.
	 *
	 * @param exportTableData true
	 */
	public void setExportTableData(boolean exportTableData) {
		_exportTableData = exportTableData;
	}

	/**
	 * Entspricht der Option &quot;Im Cache enthaltene Bilder einbeziehen&quot;, aka
	 * &quot;Cached Images&quot;.
	 *
	 * @return true
	 */
	public boolean getExportCachedPictures() {
		return _exportCachedPictures;
	}

	/**
	 * Entspricht der Option &quot;Im Cache enthaltene Bilder einbeziehen&quot;, aka
	 * &quot;Cached Images&quot;.
	 *
	 * @param exportCachedPictures true
	 */
	public void setExportCachedPictures(boolean exportCachedPictures) {
		_exportCachedPictures = exportCachedPictures;
	}
}
