/*
 * Exports a snapshot of the project repository, as it stood at the backup end revision, into the
 * tgz stream. transfer hands the work to SnapshotCreator, which goes through every store type and
 * writes store files, element files (current and release), task files and finally revision metas,
 * recording the revision id of each file it writes. The counts and revision ids go into a
 * SnapshotRevisions object that is kept as an exporter attribute. The revisions list, the tags,
 * the stats, the backup or export tag and snapshot.txt are not written during transfer but by a
 * Closeable registered with the exporter. Both stages stage each entry in one shared
 * FileBufferedOutputStream.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.StringUtil;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.export.BackupTag;
import de.galbevo.firstspirit.server.export.ExportTag;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.storemanagement.ElementRevisionInfo;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * ExportHandler exporting a complete snapshot of the project at the given backup/export stop revision of the parameters.
 **/
public class SnapshotRepositoryHandler implements ExportHandler
{
  /**
   * Name of the key=value info entry, which writeSnapshotInfo places under "repository/".
   */
  public static final String SNAPSHOT_FILE = "snapshot.txt";

  /**
   * Exporter attribute key under which the single SnapshotRevisions instance for an export is
   * stored.
   */
  public static final String SNAPSHOT_ATTRIBUTE_NAME = "snapshotRevisions";

  /**
   * Writes the snapshot file entries now and registers a RevisionAndTagExporter for the trailing
   * entries; both use the same buffer and the same SnapshotRevisions.
   */
  public void transfer(ProjectExporter exporter, TgzOutputStream out) throws IOException
  {
    final ServerRepositoryManager repositoryManager = exporter.getManager(ServerRepositoryManager.class);

    // write repository files to a buffer
    final FileBufferedOutputStream buffer = new FileBufferedOutputStream();

    // revision at cut time of export
    final Revision revision = exporter.getExportParameters().getBackupEndRevision();
    // A missing end revision stops the export before any status is set or any entry is written.
    if (revision == null)
      throw new NullPointerException("Revision null!");
    exporter.setStatus("Exporting repository snapshot", true);

    // snapshot config (referenced revisions etc.)
    final SnapshotRevisions revisions = getSnapshotRevisions(exporter);
    // The snapshot revision must be set before the Closeable runs, because close() reads its id
    // and time from here.
    revisions.setSnapshotRevision(revision);

    // export snapshot files
    final SnapshotCreator creator = new SnapshotCreator(exporter, out, repositoryManager, buffer, revision);
    // Writes every repository file entry straight to out and fills the creator's revision set and
    // counters.
    creator.doSnapshotExport();
    // TreeSet.addAll drops ids that are already present, so adding ids that are already in the set
    // changes nothing.
    revisions.addRevisions(creator.getRevisions());
    revisions.setByteCount(creator.getByteCount());
    revisions.setFileCount(creator.getFileCount());

    // write the config file etc at end of export
    exporter.log("Repository exported, " + creator.getByteCount() + " bytes in " + creator.getFileCount() + " files");

    // close() on this object writes revisions.txt, tags.txt, stats, the tag and snapshot.txt;
    // nothing in transfer calls it, so those entries depend on the exporter closing its registered
    // closeables.
    final RevisionAndTagExporter tagExporter = new RevisionAndTagExporter(exporter, out, repositoryManager, buffer, revisions);
    exporter.addCloseable(tagExporter);
  }

  /**
   * Looks the attribute up and creates and stores a new instance only when it is absent, so every
   * call for the same exporter returns the same object; an attribute of another type fails the
   * cast.
   */
  public static SnapshotRevisions getSnapshotRevisions(final ProjectExporter exporter)
  {
    SnapshotRevisions data = (SnapshotRevisions) exporter.getAttribute(SNAPSHOT_ATTRIBUTE_NAME);
    if (null == data)
    {
      data = new SnapshotRevisions();
      exporter.setAttribute(SNAPSHOT_ATTRIBUTE_NAME, data);
    }
    return data;
  }

  /**
   * Keeps only references and reads the SnapshotRevisions values when close() runs, so revisions
   * added to that object after transfer are still included.
   */
  private static class RevisionAndTagExporter implements Closeable
  {
    private final ProjectExporter _exporter;
    private final TgzOutputStream _out;
    private final ServerRepositoryManager _repositoryManager;
    private final FileBufferedOutputStream _buffer;
    private final SnapshotRevisions _snapshotRevisions;

    RevisionAndTagExporter(final ProjectExporter exporter, final TgzOutputStream out, final ServerRepositoryManager repositoryManager, final FileBufferedOutputStream buffer, final SnapshotRevisions snapshotRevisions)
    {
      _exporter = exporter;
      _out = out;
      _repositoryManager = repositoryManager;
      _buffer = buffer;
      _snapshotRevisions = snapshotRevisions;
    }

    /**
     * Each list is first produced into the shared buffer so its length is known for putNextEntry,
     * then copied into the archive; the entry order is revisions.txt, tags.txt, stats, tag,
     * snapshot.txt.
     */
    public void close() throws IOException
    {
      // gather tags and revisions to export
      final Revision revision = _snapshotRevisions.getSnapshotRevision();
      // This is the live TreeSet, so first() gives the smallest collected revision id; an empty
      // set makes first() throw NoSuchElementException here and in writeSnapshotInfo.
      final TreeSet<Long> revisions = _snapshotRevisions.getRevisions();
      final long fileCount = _snapshotRevisions.getFileCount();
      final long byteCount = _snapshotRevisions.getByteCount();
      // write the revisions and tags list file(s)
      _exporter.setStatus("Exporting revisons", true);
      ExportProgressListener progress = new ExportProgressListener(_exporter, "Exporting revision file ");
      // exportRevisions fills _buffer, and the progress listener counts the files it reports for
      // the status line after the entry is written.
      _repositoryManager.exportRevisions(_exporter.getProject().getID(), revisions, _buffer, progress);
      // A tar entry header needs its size up front, which is why the data goes through the buffer
      // rather than straight to out.
      _out.putNextEntry("repository/revisions.txt", _buffer.getLength());
      _buffer.writeBack(_out);
      _out.closeEntry();
      _exporter.setStatus("Revisions exported, " + progress.getCount() + " files", true);

      _exporter.setStatus("Exporting tags", true);
      progress = new ExportProgressListener(_exporter, "Exporting tag file ");
      // Tags are exported for the same revision id set as the revision list above.
      _repositoryManager.exportTags(_exporter.getProject().getID(), revisions, _buffer, progress);
      _out.putNextEntry("repository/tags.txt", _buffer.getLength());
      _buffer.writeBack(_out);
      _out.closeEntry();
      _exporter.setStatus("Tags exported, " + progress.getCount() + " files", true);

      RepositoryHandler.writeStatsFile(_out, fileCount, byteCount);

      // A backup always gets a BackupTag; otherwise an ExportTag is created only when a tag name
      // was given, and with neither no tag is made. In both cases the tag sits on the snapshot
      // revision and carries the smallest collected revision id.
      if (_exporter.getExportParameters().isBackup())
      {
        final BackupTag tag = new BackupTag(_exporter.getExportParameters().getFileName(), BackupType.SNAPSHOT, byteCount, fileCount, revisions, revisions.first().longValue(), revision.getId());
        _exporter.createTag(revision.getId(), tag.getTagname(), tag.toString());
      }
      else if (_exporter.getExportParameters().geTagName() != null)
      {
        final ExportTag tag = new ExportTag(_exporter.getExportParameters().geTagName(), _exporter.getExportParameters().getFileName(), BackupType.SNAPSHOT,
                byteCount, fileCount, revisions, revisions.first().longValue(), _snapshotRevisions.getSnapshotRevision().getId());
        _exporter.createTag(revision.getId(), tag.getTagname(), tag.toString());
      }

      // snapshot.txt is the last entry this Closeable writes.
      writeSnapshotInfo(_exporter, _out, revision, revisions);
    }
  }

  /**
   * Builds newline-separated key=value lines; for example collected revisions {5, 12, 40} produce
   * Revisions=3, MinRevision=5 and MaxRevision=40. RevisionTime shows milliseconds followed by the
   * Date text in parentheses.
   */
  public static void writeSnapshotInfo(final ProjectExporter exporter, final TgzOutputStream out, final Revision revision, final TreeSet<Long> revisions) throws IOException
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("RevisionId=").append(revision.getId()).append('\n');
    sb.append("RevisionTime=").append(revision.getCommitOrCreationTime()).append(" (").append(new Date(revision.getCommitOrCreationTime())).append(')').append('\n');
    sb.append("ProjectId=").append(exporter.getProject().getID()).append('\n');
    sb.append("ProjectName=").append(exporter.getProject().getName()).append('\n');
    sb.append("Server=").append(exporter.getManager(ServerManager.class).getProperty("HOST")).append('\n');
    sb.append("Revisions=").append(revisions.size()).append('\n');
    sb.append("MinRevision=").append(revisions.first()).append('\n');
    sb.append("MaxRevision=").append(revisions.last()).append('\n');
    sb.append("Filename=").append(exporter.getExportParameters().getFileName()).append('\n');
    final long minRevisionTime = exporter.getExportParameters().getMinRevisionTime();
    // -1 means no minimum revision time, and then the MinRevisionTime line is left out entirely.
    if (minRevisionTime != -1L)
    {
      sb.append("MinRevisionTime=").append(minRevisionTime).append('\n');
    }
    ExportUtil.writeExportEntry(out, "repository/" + SNAPSHOT_FILE, sb.toString());
  }

  // remember files, revisions and snapshot revision for later use
  protected static class SnapshotRevisions
  {
    /**
     * Sorted and duplicate-free, so first() and last() give the minimum and maximum revision ids.
     */
    private final TreeSet<Long> _revisions;
    private Revision _snapshotRevision;
    private long _fileCount;
    private long _byteCount;

    SnapshotRevisions()
    {
      _revisions = new TreeSet<Long>();
    }

    /**
     * Returns the live set rather than a copy; changes made by callers change the shared state.
     */
    public TreeSet<Long> getRevisions()
    {
      return _revisions;
    }

    public void addRevisions(final Collection<Long> revisionIds)
    {
      _revisions.addAll(revisionIds);
    }

    public Revision getSnapshotRevision()
    {
      return _snapshotRevision;
    }

    public void setSnapshotRevision(final Revision snapshotRevision)
    {
      _snapshotRevision = snapshotRevision;
    }

    public long getFileCount()
    {
      return _fileCount;
    }

    public void setFileCount(final long fileCount)
    {
      _fileCount = fileCount;
    }

    public long getByteCount()
    {
      return _byteCount;
    }

    public void setByteCount(final long byteCount)
    {
      _byteCount = byteCount;
    }

  }

  // creates the snapshot export
  protected static class SnapshotCreator
  {
    /**
     * Collaborators are passed in or looked up once; _buffer is shared with the later tag
     * exporter.
     */
    private final ProjectExporter _exporter;
    private final TgzOutputStream _out;
    private final ServerRepositoryManager _repositoryManager;
    private final ServerStoreManager _storeManager;
    private final FileBufferedOutputStream _buffer;

    private final long _projectId;
    /**
     * Each revision id of a written store, element or task file; exportRevisionMetas later reads
     * it, and transfer copies it into SnapshotRevisions.
     */
    private final TreeSet<Long> _revisions;
    private final Revision _revision;
    /**
     * Start of this creator's work, used only for the files-per-second figure.
     */
    private final long _startTime;

    /**
     * Counted in writeFile: files only after they pass the exclude filter, bytes as they are read
     * from content streams.
     */
    private long _fileCount;
    private long _byteCount;

    protected SnapshotCreator(final ProjectExporter exporter, final TgzOutputStream out, final ServerRepositoryManager repositoryManager, final FileBufferedOutputStream buffer, final Revision revision)
    {
      _exporter = exporter;
      _out = out;
      _buffer = buffer;
      _repositoryManager = repositoryManager;
      _revision = revision;

      _storeManager = exporter.getManager(ServerStoreManager.class);

      _projectId = _exporter.getProject().getID();
      _revisions = new TreeSet<Long>();
      _startTime = System.currentTimeMillis();
      _fileCount = 0L;
      _byteCount = 0L;
    }

    public long getFileCount()
    {
      return _fileCount;
    }

    public long getByteCount()
    {
      return _byteCount;
    }

    public SortedSet<Long> getRevisions()
    {
      return _revisions;
    }

    /**
     * For each store type, writes the store-level files first, then the union of current and
     * release used ids, then each element's files and task files. Revision metas are written last
     * for every collected revision; writeFile never adds to _revisions, so iterating that set
     * while writing is allowed.
     */
    public void doSnapshotExport() throws IOException
    {
      // log
      _exporter.log("Mapped export start time to revision " + _revision.getId() + ", time=" + StringUtil.getDateString(_revision.getCreationTime()));

      // loop over store types
      for (final Store.Type type : StoreManager.ALL_STORES)
      {
        _exporter.setStatus("Exporting " + type.getName() + " elements", false);

        // export store files
        exportStoreFiles(type);

        // get used ids (current and release) at the snapshot revision
        final TreeSet<Long> ids = new TreeSet<Long>();
        // If the release lookup fails after the current lookup succeeded, the current ids are kept
        // and still exported.
        try
        {
          ids.addAll(_storeManager.getUsedIds(_projectId, type.getName(), _revision, false));
          ids.addAll(_storeManager.getUsedIds(_projectId, type.getName(), _revision, true));
        }
        catch (final ElementNotFoundException e)
        {
          // no element ids could be loaded - no element files of this store are exported
          _exporter.log("Error loading ids for store '" + type.getName() + "' - " + e, e);
        }

        // export element files
        float size = ids.size();
        // count starts at 1, so 4 ids report progress 0.25, 0.5, 0.75, 1.0; an empty set skips the
        // loop, so there is no division by zero.
        float count = 1.0f;
        for (final Long id : ids)
        {
          final ElementRevisionInfo info;
          try
          {
            // An unknown element is logged and skipped and the loop moves on. An IOException is
            // logged and rethrown, which ends the whole export.
            info = _storeManager.getElementRevisonInfo(_projectId, type, _repositoryManager, _revision, id);
            _exporter.setOperationProgress(count / size);
            exportIdFiles("Exporting " + type.getName() + " element " + (int) count + " / " + ids.size(), type, id, info);
            exportTaskFiles(info);
          }
          catch (final ElementNotFoundException e)
          {
            _exporter.log("Error loading element " + id + " info - " + e, e);
          }
          catch (final IOException e)
          {
            _exporter.log("Error exporting " + type.getName() + " element " + id + " - " + e);
            throw e;
          }
          ++count;
        }
        // -1 is outside the 0..1 range of the fractions reported above and is passed once the
        // store's loop is done.
        _exporter.setOperationProgress(-1.0f);
        _exporter.setStatus("Exported " + ids.size() + ' ' + type.getName() + " elements", true);
      }

      // export related revision metas
      exportRevisionMetas(_revisions);
    }

    /**
     * Store-level files of the root node and version types, at element id 0, that are nearest to
     * the snapshot revision. The TreeSet removes duplicates, and each file is written with the
     * generic status message.
     */
    void exportStoreFiles(final Store.Type type) throws IOException
    {
      final TreeSet<File> exportFiles = new TreeSet<File>();
      final EnumMap<StoreUtil.StoreTypes, de.galbevo.storage.Type> storeTypes = StoreUtil.getStoreTypes(type.getName());

      exportFiles.addAll(_repositoryManager.listNearestFiles(_projectId, _revision.getId(), 0L, storeTypes.get(StoreUtil.StoreTypes.ROOT_NODE)));
      exportFiles.addAll(_repositoryManager.listNearestFiles(_projectId, _revision.getId(), 0L, storeTypes.get(StoreUtil.StoreTypes.VERSION)));

      // write files
      for (final File file : exportFiles)
      {
        _revisions.add(file.getRevisionId());
        writeFile(null, file.getType(), file.getId(), file.getRevisionId(), _repositoryManager.getLength(_projectId, file));
      }
    }

    /**
     * For each type that applies to the element's node tag, takes the exact revision from the
     * current or release type map when it has one, and otherwise the nearest files at that
     * version's element revision. Files of referenced revisions are added as well. The TreeSet
     * collapses files that are reached more than once, as judged by FileHandle ordering.
     */
    void exportIdFiles(final String statusMessage, final Store.Type store, final long id, final ElementRevisionInfo info) throws IOException
    {
      // collect types
      // get the max revison of each type for this element
      final TreeSet<FileHandle> exportFiles = new TreeSet<FileHandle>();
      // The type list comes from the current element's node tag, which is also read when the
      // current version is deleted.
      for (final de.galbevo.storage.Type type : Types.getTypes(Types.Use.STORE_ELEMENT, store, info.getCurrentElement().getNode().getTag()))
      {
        // check if element not currently deleted, both current (WIP) and release version have individual revision ids for that type
        // if not resort to nearest file
        if (!info.isCurrentDeleted())
        {
          // A deleted current version contributes no files at all.
          if (info.getCurrentTypes().containsKey(type))
          {
            final File file = _repositoryManager.getFile(_projectId, info.getCurrentTypes().get(type), type, id);
            exportFiles.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));
          }
          else
          {
            final List<File> files = _repositoryManager.listNearestFiles(_projectId, info.getCurrentElementRevisonId(), id, type);
            for (final File file : files)
            {
              exportFiles.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));
            }
          }
        }
        // Release files are checked on their own, so an element whose current version is deleted
        // still exports its release version.
        if (info.hasReleaseVersion())
        {
          if (info.getReleaseTypes().containsKey(type))
          {
            final File file = _repositoryManager.getFile(_projectId, info.getReleaseTypes().get(type), type, id);
            exportFiles.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));
          }
          else
          {
            final List<File> files = _repositoryManager.listNearestFiles(_projectId, info.getReleaseElementRevisonId(), id, type);
            for (final File file : files)
            {
              exportFiles.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));
            }
          }
        }
      }

      // add version dependencies
      for (final Map.Entry<de.galbevo.storage.Type, Long> entry : StoreUtil.getReferencedRevisions(info).entrySet())
      {
        // Each dependency yields the files nearest to the revision it refers to, at the same
        // element id.
        final List<File> files = _repositoryManager.listNearestFiles(_projectId, entry.getValue(), id, entry.getKey());
        for (final File file : files)
        {
          exportFiles.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));
        }
      }

      // write files
      for (final FileHandle file : exportFiles)
      {
        // The size recorded in the FileHandle is passed on only so writeFile can compare it with
        // the bytes actually read.
        _revisions.add(file.getRevisionId());
        writeFile(statusMessage, file.getType(), id, file.getRevisionId(), file.getSize());
      }
    }

    /**
     * Takes the "tasks" attribute from the current node (when not deleted) and from the release
     * node. new Long throws NumberFormatException on a non-numeric value, and a task id shared by
     * both nodes is exported once.
     */
    void exportTaskFiles(final ElementRevisionInfo info) throws IOException
    {
      final TreeSet<Long> taskIds = new TreeSet<Long>();
      if (!info.isCurrentDeleted() && info.getCurrentElement().getNode().hasAttribute("tasks"))
      {
        taskIds.add(new Long(info.getCurrentElement().getNode().getAttribute("tasks")));
      }
      if (info.hasReleaseVersion() && info.getReleaseElement().getNode().hasAttribute("tasks"))
      {
        taskIds.add(new Long(info.getReleaseElement().getNode().getAttribute("tasks")));
      }
      exportTaskFiles(taskIds);
    }

    /**
     * All task files nearest to the snapshot revision are written first, then all open-task files,
     * which are fetched with revision 1L and id 1L; files that come back null are skipped.
     */
    protected void exportTaskFiles(final Collection<Long> taskIds) throws IOException
    {
      if (!taskIds.isEmpty())
      {
        for (final Long taskId : taskIds)
        {
          final File file = _repositoryManager.getNearestFile(_projectId, _revision.getId(), Type.createType(Types.WORKFLOW_TASK, taskId.longValue()), 1L);
          if (file != null)
          {
            _revisions.add(file.getRevisionId());
            writeFile(null, file.getType(), file.getId(), file.getRevisionId(), _repositoryManager.getLength(_projectId, file));
          }
        }

        for (final Long taskId : taskIds)
        {
          final File file = _repositoryManager.getFile(_projectId, 1L, Type.createType(Types.WORKFLOW_OPEN_TASK, taskId.longValue()), 1L);
          if (file != null)
          {
            _revisions.add(file.getRevisionId());
            writeFile(null, file.getType(), file.getId(), file.getRevisionId(), 0L);
          }
        }
      }
    }

    /**
     * Fetches the meta file of each revision at id 1L and writes it only when it exists; these
     * writes do not add to the revision set.
     */
    protected void exportRevisionMetas(final Collection<Long> revisions) throws IOException
    {
      for (final Long revision : revisions)
      {
        final File file = _repositoryManager.getFile(_projectId, revision, Types.REVISION_META, 1L);
        if (file != null)
        {
          writeFile(null, Types.REVISION_META, 1L, revision, _repositoryManager.getLength(_projectId, file));
        }
      }
    }

    /**
     * Resets the shared buffer, skips the file when the exclude filter accepts its type, then
     * copies the content into the buffer in 4096-byte chunks and writes one archive entry sized
     * from the buffer. The buffer still holds this file's bytes after the method returns.
     */
    @SuppressWarnings({"PMD.UseStringBufferLength", "PMD.NullAssignment"}) void writeFile(final String statusMessage, final de.galbevo.storage.Type type, final long id, final long revisionId, final long size) throws IOException
    {
      _buffer.reset();

      // make sure not to export excluded files
      final Filter<de.galbevo.storage.Type> filter = _exporter.getExportParameters().getRepositoryExcludeFilter();
      // The filter names what to exclude, so a match returns before anything is counted or
      // written.
      if (null != filter && filter.accept(type))
        return;

      _fileCount++;

      if (statusMessage != null)
      {
        _exporter.setStatus(statusMessage + " - " + getWriteSpeed() + " fps", false);
      }
      else
      {
        _exporter.setStatus("Exporting repository file " + _fileCount + " - " + getWriteSpeed() + " fps", false);
      }

      final InputStream in = _repositoryManager.getContentStream(_projectId, revisionId, type, id);
      // With no stream the buffer stays empty after the reset and a zero-length entry is still
      // written.
      if (in != null)
      {
        try
        {
          final byte[] buffer = new byte[4096];
          int i;
          while ((i = in.read(buffer)) != -1)
          {
            _buffer.write(buffer, 0, i);
            _byteCount += i;
          }
        }
        finally
        {
          // The stream is closed even when reading or buffering fails.
          in.close();
        }
      }

      final String entryName = RepositoryHandler.createEntryName(type, id, revisionId);
      // The header uses the buffered length rather than size, so the entry matches its data; a
      // differing size is only logged.
      _out.putNextEntry(entryName, _buffer.getLength());
      if (size != _buffer.getLength())
      {
        _exporter.log("Warning: Size mismatch for file " + entryName + ", " + size + " != " + _buffer.getLength());
      }

      _buffer.writeBack(_out);
    }

    /**
     * Files per elapsed second to two decimals, for example 150 files after 60000 ms gives 2.5;
     * with no elapsed time, double division yields infinity or NaN instead of throwing.
     */
    String getWriteSpeed()
    {
      final double seconds = (System.currentTimeMillis() - _startTime) / 1000.0;
      final double files = _fileCount;
      return StringUtil.getFormattedNumber(files / seconds, 2);
    }
  }
}
