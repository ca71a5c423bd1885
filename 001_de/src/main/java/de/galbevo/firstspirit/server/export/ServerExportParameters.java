package de.galbevo.firstspirit.server.export;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.export.BackupParameters;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportParameters;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Enhanced variant of {@link ExportParameters} to be used on the server
 * side. It delivers additional features to set e.g. the minimal
 * revision time and computes some additional fields.
 */
public class ServerExportParameters extends ExportParameters {

	private static final long serialVersionUID = 1L;
	
	private final long _minRevisionTime;
	private final long _maxRevisionTime;
	
	private final BackupType _backupType;
	private final Revision _backupStartRevision;
	private final Revision _backupEndRevision;
	
	private final String _baseFileName;
	private final String _tagName;

	private final Filter<Type> _repositoryExcludeFilter;
	
	
	ServerExportParameters(final ExportParameters dto) {
		super(dto.getProjectId(), dto.getProjectName());
		setMaxRevisionCount(dto.getMaxRevisionCount());
		setMaxRevisionAge(dto.getMaxRevisionAge());
		setBackup(dto.isBackup());
		setExportDeletedElements(dto.getExportDeletedElements());
		setExportTableData(dto.getExportTableData());
		setExportCachedPictures(dto.getExportCachedPictures());
		
		// set server side values
		_backupType = null;
		_backupStartRevision = null;
		_backupEndRevision = null;
		// Backup type is still null here, so the name always takes the plain date and project name
		// form.
		_baseFileName = createBaseFileName(null);
		_tagName = null;
		
		// create minimal revision time
		final long exportStartTime = System.currentTimeMillis();
		_maxRevisionTime = exportStartTime;
		// A max age of zero or less means no lower limit, shown by -1; otherwise the lower limit
		// is the start time minus the age.
		if (dto.getMaxRevisionAge() > 0) { // has max age
			_minRevisionTime = exportStartTime - dto.getMaxRevisionAge();
		} else { // no max age restriction
			_minRevisionTime = -1;
		}
		
		_repositoryExcludeFilter = createRepositoryExcludeFilter();
	}

	ServerExportParameters(final BackupParameters dto, final BackupType backupType, final Revision startRevision, final Revision endRevision) {
		super(dto.getProjectId(), dto.getProjectName());
		// Backups ignore revision count and age limits and always include deleted elements.
		setMaxRevisionCount(-1);
		setMaxRevisionAge(-1);
		setBackup(dto.getIsBackup());
		setExportDeletedElements(true);
		setExportTableData(dto.getBackupTableData());
		setExportCachedPictures(dto.getBackupCachedPictures());
		
		// set server side values
		_backupType = backupType;
		_backupStartRevision = startRevision;
		_backupEndRevision = endRevision;
		_baseFileName = createBaseFileName(dto.getRevisionDate());
		_tagName = dto.getTagName();
		
		// create minimal revision time
		if (startRevision != null) {
			// The lower limit is the start revision creation time; -1 when no start revision is
			// given.
			_minRevisionTime = startRevision.getCreationTime();
		} else {
			_minRevisionTime = -1;
		}
		
		if (endRevision != null) {
			// Without an end revision the export reaches up to the moment of construction.
			_maxRevisionTime = endRevision.getCommitOrCreationTime();
		} else {
			_maxRevisionTime = System.currentTimeMillis();
		}

		_repositoryExcludeFilter = createRepositoryExcludeFilter();
	}
	
	/**
	 * Creates the name of the file(s) for this export.
	 *
	 * @return the filename of this export.
	 */
	public String getFileName() {
		// Only incremental and differential backups get their own extensions; full exports and
		// snapshots both end in .tar.gz.
		if (isPartialExport()) {
			if (BackupType.DIFFERENTIAL == _backupType) {
				return getBaseFileName() + ".dbk";
			} else if (BackupType.INCREMENTAL == _backupType) {
				return getBaseFileName() + ".ibk";
			}
		}
		
		return getBaseFileName() + ".tar.gz";
	}
	
	/**
	 * Returns the base filename without any extensions.
	 * 
	 * @return the filename without extension.
	 */
	String getBaseFileName() {
		return _baseFileName;
	}

	/**
	 * Returns the minimal revision time to export.
	 *  
	 * @return The minimal revision time of changes to export.
	 */
	public long getMinRevisionTime() {
		return _minRevisionTime;
	}

	/**
	 * Returns the maximal revision time to export.
	 * 
	 * @return The maximal revision time to export.
	 */
	public long getMaxRevisionTime() {
		return _maxRevisionTime;
	}
	
	/**
	 * Not supported on the server side, always throws an {@link UnsupportedOperationException}.
	 * 
	 * @deprecated use <code>getMinRevisionTime()</code> and
	 * <code>getMaxRevisionTime()</code> instead.
	 */
	@Override
	@Deprecated
	public long getMaxRevisionAge() {
		// Server code must use the computed minimum and maximum revision times instead of the age.
		throw new UnsupportedOperationException("getMaxRevisionAge() not allowed on server -> use getMinRevisionTime() instead");
	}
	
	/**
	 * Returns whether an snapshot is requested.
	 * 
	 * @return <code>true</code> if a snapshot is requested.
	 */
	public boolean isSnapshot() {
		return _backupType != null && _backupType == BackupType.SNAPSHOT;
	}
	
	/**
	 * Gets a filter to exclude objects of a certain type from
	 * being exported.
	 * 
	 * @return filter or <code>null</code> if no filter is set.
	 */
	public Filter<Type> getRepositoryExcludeFilter() {
		return _repositoryExcludeFilter;
	}
	
	/**
	 * Returns whether a partial export is requested.
	 * 
	 * @return <code>true</code> if a partial export is requested.
	 */
	public boolean isPartialExport() {
		// only incremental and differential backups are partial exports
		return _backupType != null && (_backupType == BackupType.DIFFERENTIAL || _backupType == BackupType.INCREMENTAL);
	}
	
	/**
	 * Returns the BackupType of this export.
	 * 
	 * @return the BackupType.
	 */
	public BackupType getBackupType() {
		return _backupType;
	}
	
	/**
	 * Returns the Revision where the export has started.
	 * The value is <code>null</code> for complete exports.
	 * 
	 * @see #getBackupEndRevision()
	 * @return the Revision where the export has started.
	 */
	public Revision getBackupStartRevision() {
		return _backupStartRevision;
	}
	
	/**
	 * Returns the Revision where the export has ended.
	 * The value is <code>null</code> for complete exports.
	 * 
	 * @see #getBackupStartRevision()
	 * @return the Revision where the export has ended.
	 */
	public Revision getBackupEndRevision() {
		return _backupEndRevision;
	}

	/**
	 * Returns the tag name for partial exports. If no tag name is specified
	 * the value is <code>null</code>
	 * 
	 * @return tag name or <code>null</code>.
	 */
	public String geTagName() {
		return _tagName;
	}

	private String createBaseFileName(Date fileDate) {
		if (fileDate == null) {
			fileDate = new Date();
		}
		final SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// For a project with id 12 named "Web", a snapshot backup yields a name like
		// 12_Web_20240101_120000_snap.
		if (isSnapshot() && isBackup()) {
			return String.valueOf(getProjectId()) + '_' + FilenameCleaner.makeClean(getProjectName()) + '_' + formater.format(fileDate) + "_snap";
		} else if (isPartialExport()) {
			return String.valueOf(getProjectId()) + '_' + FilenameCleaner.makeClean(getProjectName()) + '_' + formater.format(fileDate);
		} else {
			// This form puts the date first and uses the current time, not the given revision
			// date.
			return formater.format(new Date()) + '_' + FilenameCleaner.makeClean(getProjectName());
		}
	}
	
	private Filter<Type> createRepositoryExcludeFilter() {
		// Returning null means nothing is excluded.
		if (getExportCachedPictures()) {
			// don't exclude cached pictures
			return null;
		}
		return new Filter<Type>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean accept(final Type type) {
				final Type baseType = type.getBaseType();
				return Types.MEDIA_STORE_CACHED_PICTURE.equals(baseType) || Types.MEDIA_STORE_CACHED_PICTURE_META.equals(baseType);
			}
		};
	}

}
