/*
 * Builds the server-side settings for one export run from either a plain export request or a
 * backup request. At construction it fixes the revision time window, the backup type and
 * revisions, the tag name, an optional repository exclude filter and the output file name. Both
 * constructors set the inherited flags first, because the base file name is derived from them
 * through isBackup, isSnapshot and isPartialExport. After construction the age setting can no
 * longer be read; callers use the minimum and maximum revision times instead.
 */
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
 * Implementation of ExportParameters that additionally contains server-side export
 * relevant data (for example, backup start and end revisions and revision time bounds). 
 */
public class ServerExportParameters extends ExportParameters {
    private static final long serialVersionUID = 1L;

    /**
     * Lower bound of the revision time window in milliseconds, or -1 when neither a positive age
     * nor a start revision was given.
     */
    private final long _minRevisionTime;
    private final long _maxRevisionTime;
    private final BackupType _backupType;
    private final Revision _backupStartRevision;
    private final Revision _backupEndRevision;
    private final String _baseFileName;
    private final String _tagName;
    /**
     * Types this filter accepts are to be left out of the repository; null means no type is
     * excluded.
     */
    private final Filter<Type> _repositoryExcludeFilter;

    /**
     * Copies the plain export settings. With no backup type, the file name takes the
     * timestamp-first form and the time window ends at the moment of construction.
     */
    ServerExportParameters(ExportParameters dto) {
        super(dto.getProjectId(), dto.getProjectName());

        setMaxRevisionCount(dto.getMaxRevisionCount());
        setMaxRevisionAge(dto.getMaxRevisionAge());
        setBackup(dto.isBackup());
        setExportDeletedElements(dto.getExportDeletedElements());
        setExportTableData(dto.getExportTableData());
        setExportCachedPictures(dto.getExportCachedPictures());

        _backupType = null;
        _backupStartRevision = null;
        _backupEndRevision = null;
        _baseFileName = createBaseFileName(null);
        _tagName = null;
        final long exportStartTime = System.currentTimeMillis();
        _maxRevisionTime = exportStartTime;
        // Example: a start of 100,000,000 ms with an age of 86,400,000 ms gives a lower bound of
        // 13,600,000 ms; an age of zero or less leaves the bound at -1.
        if (dto.getMaxRevisionAge() > 0) {
            _minRevisionTime = exportStartTime - dto.getMaxRevisionAge();
        } else {
            _minRevisionTime = -1;
        }

        if (getExportCachedPictures()) { 
            // If export of cached pictures is enabled, no filter is needed.
            _repositoryExcludeFilter = null;
        } else {
            // If export of cached pictures is disabled, cached pictures and
            // their meta data are filtered out of the repository.
            _repositoryExcludeFilter = new Filter<Type>() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean accept(Type type) {
                    // Matches on the base type, so a type is excluded when its base type is one of
                    // the two cached picture constants; returning true means exclude.
                    Type baseType = type.getBaseType();
                    return Types.MEDIA_STORE_CACHED_PICTURE.equals(baseType)
                        || Types.MEDIA_STORE_CACHED_PICTURE_META.equals(baseType);
                }
            };
        }
    }

    /**
     * Builds a backup export: revision count and age limits are off, deleted elements and cached
     * pictures are always included, and the given revisions bound the window.
     */
    ServerExportParameters(BackupParameters dto,
                           BackupType backupType,
                           Revision startRevision,
                           Revision endRevision) {
        super(dto.getProjectId(), dto.getProjectName());

        setMaxRevisionCount(-1);
        setMaxRevisionAge(-1);
        setBackup(dto.getIsBackup());
        setExportDeletedElements(true);
        setExportTableData(dto.getBackupTableData());
        setExportCachedPictures(true); // always overwrite the project setting for backup exports

        // These fields must be assigned before the file name is built, because createBaseFileName
        // chooses its form from the backup type.
        _backupType = backupType;
        _backupStartRevision = startRevision;
        _backupEndRevision = endRevision;
        _baseFileName = createBaseFileName(dto.getRevisionDate());
        _tagName = dto.getTagName();
        if (startRevision != null) {
            _minRevisionTime = startRevision.getCreationTime();
        } else {
            _minRevisionTime = -1;
        }
        if (endRevision != null) {
            _maxRevisionTime = endRevision.getCommitOrCreationTime();
        } else {
            // Without an end revision the window runs up to the moment of construction.
            _maxRevisionTime = System.currentTimeMillis();
        }

        // No repository filter for backup exports.
        _repositoryExcludeFilter = null;
    }

    /**
     * Partial exports get .dbk for differential or .ibk for incremental; every other case,
     * snapshots and plain exports included, ends in .tar.gz.
     */
    public String getFileName() {
        if (isPartialExport()) {
            if (BackupType.DIFFERENTIAL == _backupType) {
                return getBaseFileName() + ".dbk"; 
            } else if (BackupType.INCREMENTAL == _backupType) {
                return getBaseFileName() + ".ibk";
            }
        }

        return getBaseFileName() + ".tar.gz";
    }

    String getBaseFileName() {
        return _baseFileName;
    }

    public long getMinRevisionTime() {
        return _minRevisionTime;
    }

    public long getMaxRevisionTime() {
        return _maxRevisionTime;
    }

    /**
     * @deprecated Unavailable on server side
     */
    @Deprecated
    @Override
    public long getMaxRevisionAge() {
        // Always throws, because the age was turned into the minimum revision time at
        // construction.
        throw new UnsupportedOperationException(
            "getMaxRevisionAge() not allowed on server -> use getMinRevisionTime() instead"
        );
    }

    public boolean isSnapshot() {
        return (_backupType != null) && (_backupType == BackupType.SNAPSHOT);
    }

    public Filter<Type> getRepositoryExcludeFilter() {
        return _repositoryExcludeFilter;
    }

    public boolean isPartialExport() {
        // Only DIFFERENTIAL and INCREMENTAL count as partial; a null type or SNAPSHOT does not.
        return (_backupType != null) &&
            ((_backupType == BackupType.DIFFERENTIAL) ||
                (_backupType == BackupType.INCREMENTAL));
    }

    public BackupType getBackupType() {
        return _backupType;
    }

    public Revision getBackupStartRevision() {
        return _backupStartRevision;
    }

    public Revision getBackupEndRevision() {
        return _backupEndRevision;
    }

    public String geTagName() {
        return _tagName;
    }

    /**
     * Returns one of three forms: projectId_cleanName_timestamp_snap for a snapshot that is also a
     * backup, projectId_cleanName_timestamp for a partial export, and otherwise
     * timestamp_cleanName. The timestamp pattern is yyyyMMdd_HHmmss, and a null date is replaced
     * by the current time.
     */
    private String createBaseFileName(Date fileDate) {
        if (fileDate == null) fileDate = new Date();
        SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");

        if(isSnapshot() && isBackup()) {
            return String.valueOf(getProjectId()) + '_' +
                    FilenameCleaner.makeClean(getProjectName()) + '_' +
                    formater.format(fileDate) + "_snap";
        } else if (isPartialExport()) {
            return String.valueOf(getProjectId()) + '_' +
                    FilenameCleaner.makeClean(getProjectName()) + '_' +
                    formater.format(fileDate);
        }

        return formater.format(new Date()) + '_' +
                FilenameCleaner.makeClean(getProjectName());
    }

}
