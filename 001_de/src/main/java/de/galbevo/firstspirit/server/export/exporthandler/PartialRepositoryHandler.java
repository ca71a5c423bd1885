/*
 * Writes the repository part of an export for a range of revisions. The output is a list of
 * earlier backups this one depends on, each file referenced in the range, the revision and tag
 * tables, and a backup.txt summary. The range and backup type come from the export parameters and
 * must all be set. BackupExportCreator walks the range and collects the revision ids it touches.
 * That set and its file and byte counts later feed the backup or export tag and the summary, so
 * the creator runs first.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.StringUtil;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.export.BackupTag;
import de.galbevo.firstspirit.server.export.ExportTag;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataPersistence;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Tag;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Export handler for exporting a project repository.
 */
public class PartialRepositoryHandler implements ExportHandler {

    /**
     * Entry name, under repository/, of the key=value summary written last.
     */
    public static final String BACKUP_FILE = "backup.txt";
    /**
     * Entry name, under repository/, of the list of earlier backup files, one line per backup
     * revision, oldest first.
     */
    public static final String DEPENDENCIES_FILE = "dependencies.txt";

    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
        final ServerRepositoryManager repositoryManager = exporter.getManager(ServerRepositoryManager.class);

        // obtain revision range
        final FileBufferedOutputStream buffer = new FileBufferedOutputStream();

        // A missing range bound or backup type fails with an exception before any entry is
        // written.
        final Revision startRevision = exporter.getExportParameters().getBackupStartRevision();
        if (startRevision == null) {
            throw new NullPointerException("Start revision null!");
        }
        final Revision endRevision = exporter.getExportParameters().getBackupEndRevision();
        if (endRevision == null) {
            throw new NullPointerException("End revision null!");
        }

        final BackupType backupType = exporter.getExportParameters().getBackupType();
        if (backupType == null) {
            throw new NullPointerException("Backup type null!");
        }

        exporter.setStatus("Exporting repository contents from revision "
                        + startRevision.getId()
                        + " to "
                        + endRevision.getId(),
                true
        );

        // export bootstrap dependency information
        ExportUtil.writeExportEntry(out, "repository/" + DEPENDENCIES_FILE,
                getBackupDependencies(repositoryManager, exporter.getProject().getID(), backupType));

        // write incrementally
        final BackupExportCreator creator = new BackupExportCreator(exporter, out, repositoryManager, buffer, startRevision, endRevision);
        // Writes every non-internal file named in each revision's metadata, then the open task
        // files, the revision metadata and the stats entry.
        creator.doIncrementalExport();

        exporter.log("Repository exported, " + creator.getByteCount() + " bytes in " + creator.getFileCount() + " files");

        // do export for revisions table
        exporter.setStatus("Exporting revisions", true);

        ExportProgressListener progress = new ExportProgressListener(exporter, "Exporting revision file ");
        // The revision table for the range goes into the buffer and is then copied as one entry
        // whose length is the buffer's.
        repositoryManager.exportRevisions(exporter.getProject().getID(), startRevision.getId(), endRevision.getId(), buffer, progress);
        out.putNextEntry("repository/revisions.txt", buffer.getLength());
        buffer.writeBack(out);
        out.closeEntry();

        exporter.setStatus("Revisions exported, " + progress.getCount() + " files", true);

        // do export for tags table
        exporter.setStatus("Exporting tags", true);

        // A fresh progress listener keeps the tag file count separate from the revision count.
        progress = new ExportProgressListener(exporter, "Exporting tag file ");
        repositoryManager.exportTags(exporter.getProject().getID(), startRevision.getId(), endRevision.getId(), buffer, progress);
        out.putNextEntry("repository/tags.txt", buffer.getLength());
        buffer.writeBack(out);
        out.closeEntry();

        exporter.setStatus("Tags exported, " + progress.getCount() + " files", true);

        // For a backup, a BackupTag is created. Otherwise a tag is created only when a tag name is
        // given, and then it is always typed SNAPSHOT. Either tag is placed on the end revision
        // and carries the counts and revisions gathered by the creator.
        if (exporter.getExportParameters().isBackup()) {
            final BackupTag tag = new BackupTag(
                    exporter.getExportParameters().getFileName(),
                    backupType,
                    creator.getByteCount(),
                    creator.getFileCount(),
                    creator.getRevisions(),
                    startRevision.getId(),
                    endRevision.getId());
            exporter.createTag(endRevision.getId(), tag.getTagname(), tag.toString());
        } else if (exporter.getExportParameters().geTagName() != null) {
            final ExportTag tag = new ExportTag(
                    exporter.getExportParameters().geTagName(),
                    exporter.getExportParameters().getFileName(),
                    BackupType.SNAPSHOT,
                    creator.getByteCount(),
                    creator.getFileCount(),
                    creator.getRevisions(),
                    startRevision.getId(),
                    endRevision.getId());
            exporter.createTag(endRevision.getId(), tag.getTagname(), tag.toString());
        }

        // create backup info entry in export
        final StringBuilder sb = new StringBuilder();
        // Each line is key=value. Times are epoch milliseconds followed by their Date string; the
        // start uses the creation time, while the end uses the commit-or-creation time.
        sb.append("BackupType=").append(backupType.toString()).append('\n');
        sb.append("StartRevisionId=").append(startRevision.getId()).append('\n');
        sb.append("StartRevisionTime=")
                .append(startRevision.getCreationTime())
                .append(" (").append(new Date(startRevision.getCreationTime())).append(")")
                .append('\n');
        sb.append("EndRevisionId=").append(endRevision.getId()).append('\n');
        sb.append("EndRevisionTime=")
                .append(endRevision.getCommitOrCreationTime())
                .append(" (").append(new Date(endRevision.getCommitOrCreationTime())).append(")")
                .append('\n');
        sb.append("ProjectId=").append(exporter.getProject().getID()).append('\n');
        sb.append("ProjectName=").append(exporter.getProject().getName()).append('\n');
        // The server name comes from the server manager's HOST property.
        sb.append("Server=").append(exporter.getManager(ServerManager.class).getProperty("HOST")).append('\n');
        sb.append("Revisions=").append(creator.getRevisions().size()).append('\n');
        // first() and last() throw on an empty TreeSet, so the min and max lines appear only when
        // some revision was collected.
        if (!creator.getRevisions().isEmpty()) {
            sb.append("MinRevision=").append(creator.getRevisions().first()).append('\n');
            sb.append("MaxRevision=").append(creator.getRevisions().last()).append('\n');
        }
        sb.append("Filename=").append(exporter.getExportParameters().getFileName()).append('\n');

        ExportUtil.writeExportEntry(out, "repository/" + BACKUP_FILE, sb.toString());
    }

    /**
     * Lists the file names of the backups that lead from the newest backup tags back to the
     * nearest snapshot, one line per revision, oldest first. Example, in INCREMENTAL mode with
     * backup revisions from newest to oldest: incremental c, differential b, incremental a2,
     * snapshot a. Here c is added. Then b is added and the mode turns to DIFFERENTIAL, so a2 is
     * skipped. Finally a is added and the method returns "a\nb\nc". With no snapshot at all,
     * whatever was collected is returned.
     */
    private static String getBackupDependencies(ServerRepositoryManager repositoryManager, long projectId, BackupType cbt) throws IOException {
        final StringBuilder sb = new StringBuilder();
        BackupType mode = cbt;
        // Pages through tags from the highest id downward, 1024 at a time, until a page comes back
        // empty, the id reaches zero or a snapshot returns early.
        for (long tagId = Long.MAX_VALUE; tagId > 0; ) {
            final List<Tag> tags = repositoryManager.getTags(projectId, tagId, 1024);
            if (tags.isEmpty()) {
                break;
            } else {
                // Groups come newest revision first, so older backups are prepended and the result
                // reads oldest first.
                for (List<Tag> tagList : getRevisionBackupTags(tags)) {
                    boolean isSnapshot = false;

                    for (Tag tag : tagList) {
                        // isSnapshot holds the result for the tag checked last, which after the
                        // break below is the snapshot found in this group.
                        isSnapshot = "SnapshotBackup".equals(tag.getName());
                        boolean isDifferential = "DifferentialBackup".equals(tag.getName());
                        boolean isIncremental = "IncrementalBackup".equals(tag.getName());

                        // Snapshots are always listed; differential and incremental backups are
                        // listed only while the mode is still INCREMENTAL. The file names of the
                        // whole group are prepended, with a newline between groups.
                        if (isSnapshot || (BackupType.INCREMENTAL.equals(mode) && (isDifferential || isIncremental))) {
                            if (sb.length() > 0) {
                                sb.insert(0, '\n');
                            }
                            sb.insert(0, getBackupFilenames(tagList));
                        }

                        // After a differential backup, further incremental and differential ones
                        // are skipped, and only the next snapshot is added.
                        if (BackupType.INCREMENTAL.equals(mode) && isDifferential) {
                            mode = BackupType.DIFFERENTIAL;
                        }

                        if (isSnapshot) {
                            // case already handled above
                            break;
                        }
                    }

                    if (isSnapshot) {
                        // snapshot backup found, nothing more to do
                        return sb.toString();
                    }
                }

                // The next page starts one below the id of the last tag in this page.
                tagId = tags.get(tags.size() - 1).getId() - 1;
            }
        }
        return sb.toString();
    }

    /**
     * Keeps only snapshot, differential and incremental backup tags, grouped by revision id. The
     * reverse-ordered map returns the groups from the highest revision down, and each group keeps
     * the tags in input order.
     */
    private static Collection<List<Tag>> getRevisionBackupTags(List<Tag> tags) {
        final TreeMap<Long, List<Tag>> revisionTags = new TreeMap<>(Collections.reverseOrder());
        for (Tag tag : tags) {
            if (!("SnapshotBackup".equals(tag.getName()) || "DifferentialBackup".equals(tag.getName()) || "IncrementalBackup".equals(tag.getName()))) {
                continue;
            }
            final Long revisionId = tag.getRevision().getId();
            List<Tag> list = revisionTags.get(revisionId);
            if (list == null) {
                list = new ArrayList<>();
                revisionTags.put(revisionId, list);
            }
            list.add(tag);
        }
        return revisionTags.values();
    }

    /**
     * Joins the file names of the given backup tags with commas, skipping tags whose BackupTag
     * yields no file name. An empty list gives an empty string.
     */
    private static String getBackupFilenames(List<Tag> tags) {
        final StringBuilder sb = new StringBuilder();
        for (Tag tag : tags) {
            final String filename = new BackupTag(tag).getFilename();
            if (filename != null) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(filename);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the content files of the revision range to the archive. It keeps the file and byte
     * counts and the revision set that the handler reads after doIncrementalExport returns.
     */
    private static class BackupExportCreator {

        private final ProjectExporter _exporter;
        private final TgzOutputStream _out;
        private final ServerRepositoryManager _repositoryManager;
        private final FileBufferedOutputStream _buffer;
        private final long _projectId;
        /**
         * Sorted ids of each revision whose files or metadata go into the export, seeded from
         * ContentHandler. The order lets exportRevisionMetas run in ascending ids and lets the
         * summary read the minimum and maximum.
         */
        private final TreeSet<Long> _revisions;
        /**
         * First type extension of each workflow task file seen, used to find the open task files.
         */
        private final TreeSet<Long> _taskIds;
        private final Revision _startRevision;
        private final Revision _endRevision;
        /**
         * Reference time for the files-per-second rate.
         */
        private final long _startTime;
        private long _fileCount;
        private long _byteCount;

        private BackupExportCreator(ProjectExporter exporter,
                                    TgzOutputStream out,
                                    ServerRepositoryManager repositoryManager,
                                    FileBufferedOutputStream buffer,
                                    Revision startRevision,
                                    Revision endRevision) {
            _exporter = exporter;
            _out = out;
            _buffer = buffer;
            _repositoryManager = repositoryManager;
            _startRevision = startRevision;
            _endRevision = endRevision;
            _projectId = _exporter.getProject().getID();
            _revisions = new TreeSet<>();
            _revisions.addAll(ContentHandler.getContentRevisions(exporter));
            _taskIds = new TreeSet<>();
            _startTime = System.currentTimeMillis();
            _fileCount = 0;
            _byteCount = 0;
        }

        public long getFileCount() {
            return _fileCount;
        }

        public long getByteCount() {
            return _byteCount;
        }

        public TreeSet<Long> getRevisions() {
            return _revisions;
        }

        public void doIncrementalExport() throws IOException {
            // Progress is count divided by the id span. With start 10 and end 14 the span is 4,
            // and the first revision reports 0.25.
            final float size = _endRevision.getId() - _startRevision.getId();
            float count = 1;

            for (long revisionId = _startRevision.getId(); revisionId <= _endRevision.getId(); revisionId++) {
                _exporter.setOperationProgress(count / size);

                // Each revision lists its files in a metadata file of type REVISION_META with id
                // 1. A revision without one is skipped with the warning below.
                final InputStream metaFile = _repositoryManager.getContentStream(_projectId, revisionId, Types.REVISION_META, 1);
                RevisionMetaDataImpl metaData = null;
                if (metaFile != null) {
                    try {
                        // Any failure while reading the metadata is logged and ends the export
                        // with an IOException.
                        final RevisionImpl revision = _repositoryManager.getRevision(_projectId, revisionId);
                        // The metadata is parsed against the revision's storage revision.
                        metaData = RevisionMetaDataPersistence.loadMetaData(metaFile, revision.getStorageRevision());
                    } catch (Exception ex) {
                        _exporter.log("Error reading revision " + revisionId + " files - " + ex, ex);
                        throw new IOException("Error reading revision " + revisionId + " files", ex);
                    } finally {
                        IoUtil.safeClose(metaFile);
                    }
                }

                if (metaData != null) {
                    _exporter.setStatus("Exporting revision " + revisionId + " files", false);
                    for (de.galbevo.storage.File f : metaData.getFiles()) {
                        // Each listed file is fetched again by its own revision, type and id.
                        // Files not found and internal types are left out.
                        final de.galbevo.storage.File file = _repositoryManager.getFile(_projectId, f.getRevisionId(), f.getType(), f.getId());
                        if (file != null && !Types.isInternal(file.getType())) {
                            // The file's own revision id is recorded so that revision's metadata
                            // is exported later.
                            _revisions.add(file.getRevisionId());
                            writeFile(null, file.getType(), file.getId(), file.getRevisionId(), _repositoryManager.getLength(_projectId, file));
                            if (Types.WORKFLOW_TASK.equals(file.getType().getBaseType()) && file.getType().hasExtensions()) {
                                // The first extension of a task type is taken as the task id.
                                _taskIds.add(file.getType().getExtensions()[0]);
                            }
                        }
                    }
                } else {
                    _exporter.log("Warning: No metadata found for revision " + revisionId);
                }

                count++;
            }

            // The revision metas go last, because the loop and the open task files add revisions
            // to the set.
            exportOpenTaskFiles();
            exportRevisionMetas();

            _exporter.setOperationProgress(-1);
            _exporter.setStatus("Exported " + _revisions.size() + " revisions and " + _fileCount + " files", true);

            // The stats entry uses the totals over all files written, including those from the two
            // calls above.
            RepositoryHandler.writeStatsFile(_out, _fileCount, _byteCount);
        }

        /**
         * Writes the metadata file of each collected revision in ascending id order, skipping
         * revisions that have none.
         */
        void exportRevisionMetas() throws IOException {
            for (Long revision : _revisions) {
                final de.galbevo.storage.File file = _repositoryManager.getFile(_projectId, revision, Types.REVISION_META, 1);
                if (file != null) {
                    writeFile(null, Types.REVISION_META, 1, revision, _repositoryManager.getLength(_projectId, file));
                }
            }
        }

        /**
         * For each collected task id, looks up the open task file at revision 1 using the
         * open-task type extended by that id. It writes the files found and adds their revisions
         * for exportRevisionMetas.
         */
        void exportOpenTaskFiles() throws IOException {
            if (_taskIds.isEmpty()) {
                return;
            }

            for (Long taskId : _taskIds) {
                final de.galbevo.storage.File file = _repositoryManager.getFile(_projectId, 1,
                        Type.createType(Types.WORKFLOW_OPEN_TASK, taskId), 1);
                if (file != null) {
                    _revisions.add(file.getRevisionId());
                    writeFile(null, file.getType(), file.getId(), file.getRevisionId(), 0L);
                }
            }
        }

        /**
         * Reads one repository file into the shared buffer and writes it as an archive entry named
         * by RepositoryHandler.createEntryName. The buffer is reset before the filter check, and a
         * type the exclude filter accepts is skipped without being counted. A missing content
         * stream gives an entry of length zero. The entry length is the buffered length; size is
         * only compared with it to log a warning.
         */
        void writeFile(String statusMessage, Type type, long id, long revisionId, long size) throws IOException {
            _buffer.reset();
            final Filter<Type> filter = _exporter.getExportParameters().getRepositoryExcludeFilter();
            if (filter != null && filter.accept(type)) {
                return;
            }

            _fileCount++;
            if (statusMessage != null) {
                _exporter.setStatus(statusMessage + " - " + getWriteSpeed() + " fps", false);
            } else {
                // Every caller in this class passes a null message, so this generic line is the
                // one shown.
                _exporter.setStatus("Exporting repository file " + _fileCount + " - " + getWriteSpeed() + " fps", false);
            }

            final InputStream in = _repositoryManager.getContentStream(_projectId, revisionId, type, id);
            if (in != null) {
                try {
                    final byte[] buffer = new byte[4096];
                    int i;
                    while ((i = in.read(buffer)) != -1) {
                        _buffer.write(buffer, 0, i);
                        // Counts the bytes actually read, not the expected size.
                        _byteCount += i;
                    }
                } finally {
                    in.close();
                }
            }

            final String entryName = RepositoryHandler.createEntryName(type, id, revisionId);
            _out.putNextEntry(entryName, _buffer.getLength());
            if (size != _buffer.getLength()) {
                _exporter.log("Warning: Size mismatch for file " + entryName + ", " + size + " != " + _buffer.getLength());
            }

            _buffer.writeBack(_out);
        }

        /**
         * Files written per second since the creator was built, formatted with two decimals. For
         * example, 50 files after 20 seconds gives 2.5.
         */
        String getWriteSpeed() {
            final double seconds = (System.currentTimeMillis() - _startTime) / 1000d;
            final double files = _fileCount;
            return StringUtil.getFormattedNumber(files / seconds, 2);
        }

    }
}
