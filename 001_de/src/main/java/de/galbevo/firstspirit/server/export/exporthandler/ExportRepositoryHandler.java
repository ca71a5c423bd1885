/*
 * Writes a project's repository into a tgz export: first the revision and tag lists as two text
 * entries, then every repository file up to the revision mapped from the export's maximum time,
 * followed by a stats entry. transfer uses the plain ExportFileListener when neither a minimum
 * time nor a revision count limits the export, and LimitedExportFileListener otherwise. The
 * repository manager hands each file to the listener's nextFile, which filters it and passes it
 * through _nextFile to writeFile. writeFile buffers the content so its length is known before the
 * entry header goes out. The limited listener collects each file's versions, trims them, adds
 * dependent files in the resulting revision range and records every written revision for the
 * snapshot info.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.export.ExportAbortedException;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.RevisionRange;
import de.galbevo.firstspirit.storage.RevisionRangeListener;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ExportRepositoryHandler implements ExportHandler
{

  /**
   * Writes each accepted repository file as its own entry and counts files and bytes;
   * LimitedExportFileListener refines it through _nextFile, writeFile and finish.
   */
  private static class ExportFileListener implements FileListener
  {

    private final TgzOutputStream _out;
    private final Revision _maxRevision;
    /**
     * Ids of elements to leave out; null when deleted elements are to be exported, which turns
     * this filter off in nextFile.
     */
    private final Set<Long> _deletedIds;
    /**
     * Reused for every file: reset before each write, filled with the whole content, then written
     * back after the entry header.
     */
    private final FileBufferedOutputStream _buffer;
    private final long _startTime;
    final ProjectExporter _exporter;
    final ServerRepositoryManager _repositoryManager;
    long _fileCount;
    long _byteCount;

    /**
     * The deleted set is the deleted ids of every store, minus the ids still in use, minus the
     * fixed ids. A store whose load fails is only logged. A failed deleted-id load lets those
     * elements through, while a failed used-id load leaves their ids in the set, so their files
     * are skipped.
     */
    private ExportFileListener(ProjectExporter exporter, Revision maxRevision, final TgzOutputStream out)
    {
      super();
      _exporter       = exporter;
      _out            = out;
      _repositoryManager = (ServerRepositoryManager) exporter.getManager("RepositoryManager");
      _maxRevision    = maxRevision;
      _exporter.log("Mapped export start time to revision "+_maxRevision.getId()
          +", time="+StringUtil.getDateString(_maxRevision.getCreationTime()));
      _buffer = new FileBufferedOutputStream();
      _startTime = System.currentTimeMillis();
      if (exporter.getExportParameters().getExportDeletedElements())
      {
        _deletedIds = null;
      }
      else
      {
        ServerStoreManager storeManager = (ServerStoreManager)exporter.getManager("StoreManager");
        _deletedIds = new HashSet<>();
        for (Store.Type type : ServerStoreManager.ALL_STORES)
        {
          try
          {
            _exporter.setStatus("Loading deleted "+type.getName()+" ids", false);
            _deletedIds.addAll(storeManager.getDeletedIds(_exporter.getExportParameters().getProjectId(), type.getName()));
          }
          catch (Exception e)
          {
            _exporter.log("Error loading deleted "+type.getName()+" ids - "+e, e);
          }
        }
        for (Store.Type type : ServerStoreManager.ALL_STORES)
        {
          try
          {
            _exporter.setStatus("Loading used "+type.getName()+" ids", false);
            _deletedIds.removeAll(storeManager.getUsedIds(_exporter.getExportParameters().getProjectId(), type.getName(), true));
          }
          catch (Exception e)
          {
            _exporter.log("Error loading used "+type.getName()+" ids - "+e, e);
          }
        }
        _deletedIds.removeAll(File.ALL_FIXED_IDS);
      }
    }

    /**
     * Maps a time to the project's revision at that time; an IOException becomes an
     * IllegalStateException naming the time.
     */
    public RevisionImpl getRevision(long time)
    {
      try
      {
        return _repositoryManager.getRevision(_exporter.getExportParameters().getProjectId(), new Date(time));
      }
      catch (IOException e)
      {
        throw new IllegalStateException("error mapping time (" + StringUtil.getDateString(time) + ") to a revision", e);
      }
    }

    public long getFileCount()
    {
      return _fileCount;
    }

    public long getByteCount()
    {
      return _byteCount;
    }

    public Revision getMaxRevision()
    {
      return _maxRevision;
    }

    @Override
    public final boolean nextFile(File file) throws IOException
    {
      // A set interrupt flag aborts the whole export at the next file. Revision and tag files are
      // skipped because transfer already wrote them as text entries, and files newer than the max
      // revision are outside the export.
      if (Thread.currentThread().isInterrupted())
      {
        throw new ExportAbortedException("Repository file export interrupted");
      }
      // skip revision and tag files
      if (file.getType() != Type.REVISION_TYPE && file.getType() != Type.TAG_TYPE
              && file.getRevisionId() <= _maxRevision.getId())
      {
        // With filtering on, files whose id is in the deleted set and files of the deleted-node
        // type are dropped.
        if (_deletedIds != null && (_deletedIds.contains(file.getId()) || Types.DELETED_NODE.equals(file.getType())))
        {
          // skip file
        }
        else
        {
          _nextFile(file);
        }
      }
      // true for every file, skipped or written.
      return true;
    }

    public void _nextFile(File file) throws IOException
    {
      // The stored repository length is passed as the expected size, which writeFile only compares
      // with the bytes actually read.
      writeFile(file.getType(), file.getId(), file.getRevisionId(), _repositoryManager.getLength(_exporter.getExportParameters().getProjectId(), file));
    }

    void writeFile(Type type, long id, long revisionId, long size) throws IOException
    {
      // The entry name is derived from type, id and revision; the limited listener relies on it to
      // skip entries it has already written.
      writeFile(type, id, revisionId, size, RepositoryHandler.createEntryName(type, id, revisionId));
    }

    void writeFile(Type type, long id, long revisionId, long size, String entryName) throws IOException
    {
      _buffer.reset();
      final Filter<Type> filter = _exporter.getExportParameters().getRepositoryExcludeFilter();
      // A filter that accepts a type excludes it: such files are neither counted nor written.
      if (filter != null && filter.accept(type))
      {
        return;
      }
      _fileCount++;
      _exporter.setStatus("Exporting repository file " + _fileCount + " - " + getWriteSpeed() + " fps", false);
      // Content is read fully into the buffer because putNextEntry needs the entry length up
      // front; a null stream yields an empty entry.
      InputStream in = _repositoryManager.getContentStream(_exporter.getProject().getID(), revisionId, type, id);
      if (in != null)
      {
        try
        {
          final byte[] buffer = new byte[4096];
          int i;
          while ((i = in.read(buffer)) != -1)
          {
            _buffer.write(buffer, 0, i);
            // Counts bytes read from the repository, so excluded files add nothing.
            _byteCount += i;
          }
        }
        finally
        {
          in.close();
        }
      }
      _out.putNextEntry(entryName, _buffer.getLength());
      // On a mismatch the buffered length wins: the entry is still written and only a warning is
      // logged.
      if (size != _buffer.getLength())
      {
        _exporter.log("Warning: Size mismatch for file " + entryName + ", " + size + " != " + _buffer.getLength());
      }
      _buffer.writeBack(_out);
    }

    String getWriteSpeed()
    {
      // Average files per second since the listener was created; for example, 500 files after 20 s
      // gives 25.
      double seconds = (System.currentTimeMillis() - _startTime) / 1000.0;
      double files = _fileCount;
      return StringUtil.getFormattedNumber(files / seconds, 2);
    }

    public void finish(final TgzOutputStream out) throws IOException
    {
      // Only the stats entry with the final counts, since the plain listener holds nothing back.
      RepositoryHandler.writeStatsFile(out, _fileCount, _byteCount);
    }
  }


  /**
   * Exports a limited version history. For each file it keeps only versions at or after the
   * minimum revision, and at most the newest maxRevisionCount of them. It then adds files of the
   * same id whose revisions fall in the range these versions span or reference. Versions are
   * collected until a file with another id or type arrives, so a file's versions must come in one
   * consecutive run.
   */
  private static class LimitedExportFileListener extends ExportFileListener
  {

    private final int _maxRevisionCount;
    /**
     * Every revision written in the export, sorted; transfer merges it into the snapshot info.
     */
    private final TreeSet<Long> _revisions;
    /**
     * Entry names already written for the current id; cleared when the id changes, so dependent
     * files are not written twice while several types of one id pass by.
     */
    private Set<String> _writtenEntries;
    /**
     * Null when there is no age limit, so every version passes the minimum check.
     */
    private Revision _minRevision;
    private File _lastFile;
    /**
     * Revision range for which dependent files of the current id were last computed; null until
     * the first computation and after each reset.
     */
    private RevisionRange _revisionRange;
    /**
     * Versions of the current file waiting to be written, oldest first as the trimming in
     * _nextFile assumes.
     */
    private LinkedList<FileHandle> _fileHistory;

    private LimitedExportFileListener(ProjectExporter exporter, Revision maxRevision, final TgzOutputStream out, long minTime, int maxRevisionCount)
    {
      super(exporter, maxRevision, out);
      // At least one limit must be set, as transfer only builds this listener then.
      assert minTime > 0 || maxRevisionCount > 0 : "export not limited";
      _revisionRange = null;
      _writtenEntries = new HashSet<String>();

      if (minTime > 0)
      {
        _minRevision = getRevision(minTime);
        _exporter.log("Mapped max age constraint to revision " + _minRevision.getId()
            + ", time=" + StringUtil.getDateString(_minRevision.getCreationTime()));
      }
      else
      {
        _minRevision = null;
      }
      _fileHistory = new LinkedList<FileHandle>();
      _maxRevisionCount = maxRevisionCount;
      _revisions = new TreeSet<Long>();
      if (maxRevisionCount > 0)
      {
        _exporter.log("limit number of revisions to " + maxRevisionCount);
      }
    }

    @Override
    public void _nextFile(File file) throws IOException
    {
      boolean clearCaches;
      // These files bypass the version history and reset the per-id caches afterwards.
      if (File.ALL_FIXED_IDS.contains(file.getId())
              || file.getType().equals(Types.REFS_INCOMING_BY_ID))
      {
        // fixed ids and incoming id references are written directly
        writeFile(file.getType(), file.getId(), file.getRevisionId(), _repositoryManager.getLength(_exporter.getExportParameters().getProjectId(), file));
        clearCaches = true;
      }
      else
      {
        // A change of id or type ends the previous file's run, so its collected history is flushed
        // first.
        if (_lastFile != null && !isSameFile(file))
        {
          writeFileHistory();
        }
        // Trimming example: with a limit of 3 and versions at revisions 4, 8, 9 and 12 arriving in
        // that order, 4 is dropped when 12 arrives, leaving 8, 9 and 12.
        if (_minRevision == null || (file.getRevisionId() >= _minRevision.getId()))
        {
          _fileHistory.addLast(new FileHandle(file, _repositoryManager.getLength(_exporter.getExportParameters().getProjectId(), file)));
        }
        // Only the newest maxRevisionCount versions are kept by dropping the oldest. A count of 0
        // or below leaves the number of versions unlimited.
        if (_maxRevisionCount > 0 && _fileHistory.size() > _maxRevisionCount)
        {
          _fileHistory.removeFirst();
        }
        // Caches are cleared only when the id changes, not the type, so dedupe and the revision
        // range carry over between types of the same id.
        clearCaches = _lastFile != null && _lastFile.getId() != file.getId();
      }
      if (clearCaches)
      {
        _writtenEntries = new HashSet<String>();
        _revisionRange = null;
      }
      _lastFile = file;
    }

    private void writeFileHistory() throws IOException
    {
      // If every version was older than the minimum revision, the last seen version is written
      // anyway so the file still appears once.
      if (_fileHistory.isEmpty())
      {
        // empty revision range
        _fileHistory.addLast(new FileHandle(_lastFile, _repositoryManager.getLength(_exporter.getExportParameters().getProjectId(), _lastFile)));
      }
      for (FileHandle file : _fileHistory)
      {
        writeFile(file.getType(),
                file.getId(),
                file.getRevisionId(),
                file.getSize());
      }
      // The range starts as the first to the last kept revision.
      long minRevision = _fileHistory.getFirst().getRevisionId();
      long maxRevision = _fileHistory.getLast().getRevisionId();
      Type type = _fileHistory.getFirst().getType();
      // For XML node types, revisions referenced inside each kept version's XML widen the range;
      // for example, kept revisions 10, 12 and 15 with XML naming 7 and 20 give the range 7 to 20.
      if (StoreUtil.XML_NODE_TYPES.contains(type))
      {
        for (FileHandle file : _fileHistory)
        {
          String xml = _repositoryManager.getContentString(_exporter.getProject().getID(), file.getRevisionId(), file.getType(), file.getId());
          for (long revisionId : (List<Long>) (List) StoreUtil.getReferencedRevisions(xml))
          {
            minRevision = Math.min(minRevision, revisionId);
            maxRevision = Math.max(maxRevision, revisionId);
          }
        }
      }

      long latestClosedRevId = _repositoryManager.getLatestClosedRevision(_exporter.getProject().getID()).getId();
      // A referenced revision above the latest closed one is capped to it with a warning; in the
      // example above, a latest closed revision of 18 turns the range into 7 to 18.
      if (maxRevision > latestClosedRevId)
      {
        Logging.logWarning("max referenced revision ("
                + maxRevision + ") > latest closed revision (" + latestClosedRevId + ")"
                + " => probably wrong release revision in xml", RepositoryHandler.class);
        maxRevision = latestClosedRevId;
      }

      // Uses _lastFile's id, which still belongs to the file whose history is flushed, because
      // _nextFile updates _lastFile only afterwards.
      writeDependentFiles(_lastFile.getId(), minRevision, maxRevision);
      _fileHistory.clear();
    }

    /**
     * For one id, writes files of every type except revision and tag whose revisions fall in the
     * range, plus incoming references as of maxRevision. If a range was already handled for this
     * id, it recomputes only when widen returns true; entries already written are then dropped by
     * writeFile.
     */
    private void writeDependentFiles(long id, long minRevision, long maxRevision) throws IOException
    {
      boolean calc = true;
      if (_revisionRange != null)
      {
        calc = _revisionRange.widen(minRevision, maxRevision);
      }
      if (calc)
      {
        for (Type type : Types.getAllTypes())
        {
          if (type != Type.REVISION_TYPE && type != Type.TAG_TYPE)
          {
            long projectId = _exporter.getExportParameters().getProjectId();
            if (Types.REFS_INCOMING_BY_ID == type)
            {
              // Incoming references by id are stored under one type per release flag and id type,
              // so each combination is exported separately.
              for (boolean release : new boolean[]{false, true})
              {
                for (IdRefDTO.IdType idType : IdRefDTO.IdType.values())
                {
                  writeIncomingReferences(id, maxRevision, IdRefDTO.createIncomingType(release, idType));
                }
              }
            }
            else if (Types.REFS_INCOMING_BY_NAME == type)
            {
              writeIncomingReferences(id, maxRevision, type);
            }
            else
            {
              RevisionRangeListener listener = new RevisionRangeListener(_repositoryManager, _exporter.getProject().getID(), minRevision, maxRevision);
              _repositoryManager.iterateFiles(projectId, id, type, listener);
              for (FileHandle file : listener.getFiles())
              {
                writeFile(file.getType(), file.getId(), file.getRevisionId(), file.getSize());
              }
            }
          }
        }
        // Only the first computed range is stored; later ranges are passed through widen.
        if (_revisionRange == null)
        {
          _revisionRange = new RevisionRange(minRevision, maxRevision);
        }
      }
    }


    /**
     * Starts from the version of the reference file nearest to maxRevision and writes its contents
     * one by one.
     */
    private void writeIncomingReferences(long id, long maxRevision, Type type) throws IOException
    {
      long pId = _exporter.getExportParameters().getProjectId();
      File nearest = _repositoryManager.getNearestFile(pId, maxRevision, type, id);
      if (nearest != null)
      {
        _repositoryManager.iterateFileContents(pId, nearest, new FileContentListener()
        {
          @Override
          public boolean nextFileContent(FileContent fileContent) throws IOException
          {
            File file = fileContent.getFile();
            writeFile(file.getType(), file.getId(), file.getRevisionId(), fileContent.getLength());
            // The value handed back to iterateFileContents is whether the loaded references are
            // marked as a delta.
            return ReferenceUtil.loadReferences(fileContent.getInputStream(), type, id, file.getRevisionId()).isDelta();
          }
        });
      }
    }

    @Override
    void writeFile(Type type, long id, long revisionId, long size) throws IOException
    {
      // Records the revision even when the five-argument writeFile, reached through super, finds
      // the entry already written.
      _revisions.add(revisionId);
      super.writeFile(type, id, revisionId, size);
    }

    @Override
    void writeFile(Type type, long id, long revisionId, long size, String entryName) throws IOException
    {
      // Set.add returns false for a name already written, so each entry appears at most once while
      // the cache lives.
      if (_writtenEntries.add(entryName))
      {
        _revisions.add(revisionId);
        super.writeFile(type, id, revisionId, size, entryName);
      }
    }

    TreeSet<Long> getRevisions()
    {
      return _revisions;
    }

    @Override
    public void finish(final TgzOutputStream out) throws IOException
    {
      // Flushes the history of the last file, because no later change of file triggers it.
      writeFileHistory();
      RepositoryHandler.writeStatsFile(out, _fileCount, _byteCount);
    }

    private boolean isSameFile(File file)
    {
      // Same file means same id and same type.
      return file.getId() == _lastFile.getId() && file.getType().equals(_lastFile.getType());
    }
  }

  @Override
  public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException
  {
    ServerRepositoryManager repositoryManager = (ServerRepositoryManager) exporter.getManager("RepositoryManager");
    FileBufferedOutputStream buffer = new FileBufferedOutputStream();

    // The revisions and tags entries both cover revisions 1 up to this mapped revision, and both
    // are written through the shared buffer.
    Revision maxRevision = repositoryManager.getRevision(exporter.getExportParameters().getProjectId(), new Date(exporter.getExportParameters().getMaxRevisionTime()));

    exporter.setStatus("Exporting revisions", true);
    ExportProgressListener progress = new ExportProgressListener(exporter, "Exporting revision file ");

    repositoryManager.exportRevisions(exporter.getProject().getID(), 1, maxRevision.getId(), buffer, progress);
    out.putNextEntry("repository/revisions.txt", buffer.getLength());
    buffer.writeBack(out);
    out.closeEntry();

    exporter.setStatus("Revisions exported, "+progress.getCount()+" files", true);
    exporter.setStatus("Exporting tags", true);

    progress = new ExportProgressListener(exporter, "Exporting tag file ");
    repositoryManager.exportTags(exporter.getProject().getID(), 1, maxRevision.getId(), buffer, progress);
    out.putNextEntry("repository/tags.txt", buffer.getLength());
    buffer.writeBack(out);
    out.closeEntry();

    exporter.setStatus("Tags exported, "+progress.getCount()+" files", true);
    exporter.setStatus("Exporting repository", true);
    exporter.setOperationProgress(-1);

    ExportFileListener listener;
    long minRevisionTime = exporter.getExportParameters().getMinRevisionTime();
    long maxRevisionCount = exporter.getExportParameters().getMaxRevisionCount();
    // Zero or negative values disable a limit; the plain listener is used only when both limits
    // are off.
    if (minRevisionTime <= 0 && maxRevisionCount <= 0)
    {
      listener = new ExportFileListener(exporter, maxRevision, out);
    }
    else
    {
      // The count parameter is a long but the listener takes an int, so values above
      // Integer.MAX_VALUE are rejected instead of truncated.
      if (maxRevisionCount > Integer.MAX_VALUE)
      {
        throw new IllegalStateException("overflow " + maxRevisionCount + " > " + Integer.MAX_VALUE);
      }
      listener = new LimitedExportFileListener(exporter, maxRevision, out, minRevisionTime, (int) maxRevisionCount);
    }
    repositoryManager.iterateAllFiles(exporter.getProject().getID(), null, listener);
    // Must follow the iteration so the limited listener can flush its last pending history before
    // the stats entry.
    listener.finish(out);

    // Only a limited export adds its written revisions to the snapshot revisions before the
    // snapshot info is written.
    if (listener instanceof LimitedExportFileListener)
    {
      LimitedExportFileListener limitedListener = (LimitedExportFileListener) listener;
      SnapshotRepositoryHandler.SnapshotRevisions revisions = SnapshotRepositoryHandler.getSnapshotRevisions(exporter);
      revisions.addRevisions(limitedListener.getRevisions());
      SnapshotRepositoryHandler.writeSnapshotInfo(exporter, out, maxRevision, revisions.getRevisions());
    }

    exporter.log("Repository exported, "+listener.getByteCount()+" bytes in "+listener.getFileCount()+" files");
  }
}
