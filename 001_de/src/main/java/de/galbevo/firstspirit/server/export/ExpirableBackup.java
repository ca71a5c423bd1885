/*
 * Wraps either a group of backup files or a single export file as one unit with a date, a file
 * list, a total size in bytes and a project id, and orders such units by date.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.ExportFile;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

class ExpirableBackup implements Comparable<ExpirableBackup> {

	private final LocalDateTime _backupDate;

	private final Collection<ExportFile> _exportFiles;

	private final long _projectId;

	private final long _size;

	/**
	 * The group's youngest backup date is used as the date, and the size adds up getLength of
	 * every file; files of 100 and 250 bytes give 350.
	 */
	ExpirableBackup(final BackupFileGroup backupFileGroup) {
		_backupDate = backupFileGroup.getYoungestBackupDate();
		_exportFiles = new ArrayList<>(backupFileGroup.getBackups().size());

		long totalSize = 0;
		for (BackupFileInfo backupFileInfo : backupFileGroup.getBackups()) {
			final ExportFile exportFile = backupFileInfo.getExportFile();
			_exportFiles.add(exportFile);
			totalSize += exportFile.getLength();
		}
		_size = totalSize;
		_projectId = backupFileGroup.getProjectId();
	}

	/**
	 * The export date is converted with the system default time zone, and the project id -1 marks
	 * that no project is known.
	 */
	ExpirableBackup(final ExportFile exportFile) {
		_backupDate = LocalDateTime.ofInstant(exportFile.getExportDate().toInstant(), ZoneId.systemDefault());
		_exportFiles = Collections.singletonList(exportFile);
		_size = exportFile.getLength();
		_projectId = -1;
	}

	long getProjectId() {
		return _projectId;
	}

	LocalDateTime getBackupDate() {
		return _backupDate;
	}

	Collection<ExportFile> getFiles() {
		return Collections.unmodifiableCollection(_exportFiles);
	}

	long getSize() {
		return _size;
	}

	/**
	 * Orders by backup date, oldest first. Two backups with the same date compare as 0 even when
	 * their files differ.
	 */
	@Override
	public int compareTo(final ExpirableBackup o) {
		return _backupDate.compareTo(o._backupDate);
	}
}
