package de.galbevo.firstspirit.access.export;

import java.io.Serializable;
import java.util.Date;

/**
 * Die Klasse BackupParameters ist ein Datencontainer, welcher die Parameter für ein
 * Backup des Projekts aufnimmt.
 *
 * <p>Revision, Revisionsdatum und Tagname legen fest, für welchen Stand das Backup
 * erstellt werden soll; zusätzlich ist konfigurierbar, ob Tabellendaten einbezogen werden.</p>
 */
public class BackupParameters implements Serializable {
	/**
	 * The serialized form is tied to this value. Changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 0;

	private final long _projectId;

	private final String _projectName;

	private boolean _isBackup;
	private boolean _backupTableData;
	private boolean _backupCachedPictures;
	private long _revisionId;
	private Date _revisionDate;
	private String _tagName;

	/**
	 * Neue BackupParameters-Instanz.
	 *
	 * @param projectId   Projekt ID
	 * @param projectName Projektname
	 */
	public BackupParameters(long projectId, String projectName) {
		_projectId = projectId;
		_projectName = projectName;

		// Defaults are backup on and table data included. Revision -1 and null date and tag select
		// the current revision.
		_isBackup = true;
		_backupTableData = true;
		_revisionId = -1;
		_revisionDate = null;
		_tagName = null;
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
	 * Liefert das Backup-Flag.<br>
	 * (Standard: true)
	 *
	 * @return Backup-Flag
	 */
	public boolean getIsBackup() {
		return _isBackup;
	}

	/**
	 * Setzt das Backup-Flag.
	 *
	 * @param backup Backup-Flag
	 */
	public void setIsBackup(boolean backup) {
		_isBackup = backup;
	}

	/**
	 * Über diesen Parameter ist konfigurierbar, ob die Tabelldaten in das Backup
	 * einbezogen oder exkludiert werden sollen.<br>
	 * (Standard: true)
	 *
	 * @return true, wenn Tabellendaten einbezogen werden
	 */
	public boolean getBackupTableData() {
		return _backupTableData;
	}

	/**
	 * Über diesen Parameter ist konfigurierbar, ob die Tabelldaten in das Backup
	 * einbezogen oder exkludiert werden sollen.<br>
	 * (Standard: true)
	 *
	 * @param backupTableData true, wenn Tabellendaten einbezogen werden sollen
	 */
	public void setBackupTableData(boolean backupTableData) {
		_backupTableData = backupTableData;
	}

	/**
	 * Über diesen Parameter ist konfigurierbar, ob die zwischengespeicherten Bildauflösungen in das
	 * Backup einbezogen werden sollen.<br>
	 * (Standard: false)
	 *
	 * @return true, wenn zwischengespeicherte Bilder einbezogen werden
	 */
	public boolean getBackupCachedPictures() {
		return _backupCachedPictures;
	}

	/**
	 * @param backupCachedPictures true, wenn zwischengespeicherte Bilder einbezogen werden sollen
	 * @see #getBackupCachedPictures()
	 */
	public void setBackupCachedPictures(boolean backupCachedPictures) {
		_backupCachedPictures = backupCachedPictures;
	}

	/**
	 * Liefert die Revision für die das Backup erstellt werden soll.
	 *
	 * @return Revision-Nummer, -1 steht für die aktuelle Revision
	 */
	public long getRevisionId() {
		return _revisionId;
	}

	/**
	 * Setzt die Revision für die das Backup erstellt werden soll. Ein gesetztes
	 * Revisionsdatum wird dabei zurückgesetzt.
	 *
	 * @param revisionId Revision-Nummer, -1 steht für die aktuelle Revision
	 */
	public void setRevisionId(long revisionId) {
		// Revision number and date exclude each other. Setting the number clears the date, and
		// setRevisionDate resets the number to -1. The tag name is touched by neither setter.
		_revisionId = revisionId;
		_revisionDate = null;
	}

	/**
	 * Liefert das Datum der Revision für die das Backup erstellt werden soll.
	 *
	 * @return Revisionsdatum, null für die aktuelle Revision
	 */
	public Date getRevisionDate() {
		if (null == _revisionDate) {
			return null;
		}

		// Returns a copy, so changing the returned Date does not change the stored one.
		return new Date(_revisionDate.getTime());
	}

	/**
	 * Setzt das Datum für die Revision auf die das Backup erstellt werden soll. Die
	 * Revision-Nummer wird dabei auf -1 zurückgesetzt.
	 *
	 * @param revisionDate Revisionsdatum, null für die aktuelle Revision
	 */
	public void setRevisionDate(Date revisionDate) {
		if (null == revisionDate) {
			_revisionDate = null;
		}
		else {
			// Stores a copy, so later changes to the caller's Date do not reach these parameters.
			_revisionDate = new Date(revisionDate.getTime());
		}
		// This also runs for a null date, so a null date always ends with revision -1, the current
		// revision.
		_revisionId = -1;
	}

	/**
	 * Liefert den Tagnamen über dessen Revision das Backup erstellt werden soll.
	 *
	 * @return Tagname, null wenn kein Tag verwendet wird
	 */
	public String getTagName() {
		return _tagName;
	}

	/**
	 * Setzt den Tagnamen über dessen Revision das Backup erstellt werden soll.
	 *
	 * @param tagName Tagname, null wenn kein Tag verwendet wird
	 */
	public void setTagName(String tagName) {
		_tagName = tagName;
	}
}
