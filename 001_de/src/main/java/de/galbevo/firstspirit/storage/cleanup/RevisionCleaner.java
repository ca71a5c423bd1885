/*
 * Deletes repository files of old revisions for one project, optionally copying each file into a
 * tgz archive first. cleanUpRevision reads a revision's metadata and keeps only revisions whose
 * tags are all task tags and whose listed files are all internal. It then hands the file handles
 * to deleteRevisionFiles, which asks the static handler list which files to delete. Files are
 * deleted only when every file is accepted and every accepting handler returns a non-empty set.
 * Counters updated along the way are read live by a per-project JMX MBean, which registerMBean and
 * deregisterMBean add and remove under the same object name.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingService;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataPersistence;
import de.galbevo.firstspirit.storage.ServerArchiveManager;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.storage.Tag;
import de.galbevo.firstspirit.storage.TagNames;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * One instance serves one cleanup run: the counters start at zero and the start time is taken on
 * construction, so its statistics cover that run only.
 */
class RevisionCleaner {

  private static final Class<?> LOGGER = RevisionCleaner.class;

  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=RevisionCleaner"; //$NON-NLS-1$

  /**
   * Order matters: for each file only the first handler whose accept returns true is asked for
   * delete files, so later handlers never see that file.
   */
  private static final List<RevisionFileHandler> FILE_HANDLERS;
  static {
    List<RevisionFileHandler> handlers = new ArrayList<RevisionFileHandler>();
    handlers.add(new BasicFileHandler());
    handlers.add(new RejectFileHandler());
    handlers.add(new UiFileHandler());
    handlers.add(new SelfContainedFileHandler());
    FILE_HANDLERS = Collections.unmodifiableList(handlers);
  }

  /**
   * Supplies the cleanup parameters, the archive output stream and archive id, the manager
   * provider and the minimum revision shown by the MBean.
   */
  private final CleanUpContext _context;
  private final long _projectId;
  private final ServerRepositoryManager _repositoryManager;
  private final ServerArchiveManager _archiveManager;
  /**
   * Holds one file's content at a time so its exact length is known before the tgz entry header is
   * written; it is null exactly when _archiveOut is null.
   */
  private final FileBufferedOutputStream _buffer;
  private final TgzOutputStream _archiveOut;

  private final long _startTime;

  /**
   * These counters are written by the cleanup methods and read by the MBean getters while the run
   * is in progress.
   */
  private long _deletedFiles;
  private long _deletedBytes;
  private long _missingMetaFiles;
  private long _lastRevisionId;
  private long _revisionsProcessed;


  /**
   * @param context the clean up context
   */
  RevisionCleaner(CleanUpContext context) {
    _context = context;

    // Both archive fields are set only when an archive is requested, so archive() can test
    // _archiveOut alone.
    if (_context.getCleanUpParameters().createArchive()) {
      _archiveOut = _context.getArchiveOut();
      _buffer = new FileBufferedOutputStream();
    } else {
      _archiveOut = null;
      _buffer = null;
    }

    _projectId = context.getCleanUpParameters().getProjectId();
    _repositoryManager = context.getManagerProvider().getManager(ServerRepositoryManager.class);
    _archiveManager = context.getManagerProvider().getManager(ServerArchiveManager.class);

    _deletedFiles = 0;
    _deletedBytes = 0;
    _missingMetaFiles = 0;
    _lastRevisionId = 0;
    _revisionsProcessed = 0;

    // A missing tracking service or manager is only logged; construction still completes.
    try {
      TrackingService trackingService = context.getManagerProvider().getManager(ServiceManager.class).getServiceLocator().getService(TrackingService.class);
      TrackingUtil.track(trackingService, UsageTrackingPoint.INTERNAL_FILES_ARCHIVING, HitCategory.SRV);
    } catch (ServiceNotFoundException | ManagerNotFoundException e) {
      Logging.logWarning("could not find tracking service", e, LOGGER);
    }

    _startTime = System.currentTimeMillis();

  }



  /**
   * Register the JMX MBean
   */
  public void registerMBean() {
    try {
      // The project id in the name lets each project's cleaner register its own bean;
      // deregisterMBean builds the identical name to find it again.
      ObjectName name = new ObjectName(JMX_NAME + ",name=project_" + _projectId);
      Manager mbean = new Manager();
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      DocumentedMBean documentedMBean = new DocumentedMBean(mbean, ManagerMBean.class);
      server.registerMBean(documentedMBean, name);
    } catch (InstanceAlreadyExistsException e) {
      // If a bean with this name already exists, the existing one stays registered and only an
      // error is logged.
      Logging.logError("MBean already registerd: " + e.getMessage(), LOGGER);
    } catch (Exception e) {
      Logging.logError("Couldn't register MBean!", e, LOGGER);
    }
  }



  /**
   * Unregister the JMX MBean
   */
  void deregisterMBean() {
    try {
      ObjectName name = new ObjectName(JMX_NAME + ",name=project_" + _projectId);
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      server.unregisterMBean(name);
    } catch (Exception e) {
      Logging.logError("Couldn't unregister MBean!", e, LOGGER);
    }
  }



  /**
   * @return the number of deleted files
   */
  @SuppressWarnings("unused")
  public long getDeletedFiles() {
    return _deletedFiles;
  }



  /**
   * @return the number of deleted bytes
   */
  long getDeletedBytes() {
    return _deletedBytes;
  }



  /**
   * @return the number of missing meta files
   */
  long getMissingMetaFiles() {
    return _missingMetaFiles;
  }



  /**
   * Cleans up the files of the revision specified by the given revision id according to the clean up context given in the
   * constructor
   *
   * @param revisionId id of the revision to clean up
   * @throws IOException in case of an IO error while result file is created
   */
  void cleanUpRevision(Long revisionId) throws IOException {
    // A null stream means the revision has no metadata file; that case is counted in the else
    // branch instead of being processed.
    final InputStream metaFile = _repositoryManager.getContentStream(_projectId, revisionId, Types.REVISION_META, 1);
    if (metaFile != null) {
      // Becomes true just before deletion starts, so IOExceptions from archiving or deleting
      // propagate to the caller while earlier read errors are only logged.
      boolean deleting = false;
      try {
        final RevisionImpl revision = _repositoryManager.getRevision(_projectId, revisionId);
        // A revision carrying any tag that is not a task tag is left completely untouched.
        if (acceptRevisionForCleanUp(revision)) {
          final RevisionMetaDataImpl metaData = RevisionMetaDataPersistence.loadMetaData(metaFile, revision.getStorageRevision());
          if (metaData != null) {
            final Set<File> files = new HashSet<File>();
            for (File f : metaData.getFiles()) {
              // Each listed file is looked up again; entries that no longer exist in the
              // repository are ignored rather than blocking the revision.
              File file = _repositoryManager.getFile(_projectId, f.getRevisionId(), f.getType(), f.getId());
              if (file == null) {
                continue;
              }
              if (isInternalFile(file)) {
                files.add(file);
              } else {
                // One non-internal file empties the set, so nothing of this revision is deleted.
                files.clear();
                break;
              }
            }
            if (!files.isEmpty()) {
              final Set<FileHandle> revisionFiles = new HashSet<FileHandle>(files.size());
              for (File file : files) {
                try {
                  // The size is taken here and later added to _deletedBytes; a file whose length
                  // lookup fails is dropped, and if all are dropped deleteRevisionFiles receives
                  // an empty set and deletes nothing.
                  revisionFiles.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));
                } catch (FileNotFoundException e) {
                  // skip files that do not exist anymore
                }
              }
              deleting = true;
              deleteRevisionFiles(revisionId, revisionFiles);
            }
          }
        }
      } catch (IllegalArgumentException ex) {
        String message = "Error reading revision " + revisionId + " files - " + ex.getMessage();
        Logging.logWarning(message, LOGGER);
      } catch (Exception ex) {
        // An IOException raised before deletion began is treated like any other read failure and
        // logged, not thrown.
        if (deleting && ex instanceof IOException) {
          throw (IOException) ex;
        }
        String message = "Error reading revision " + revisionId + " files - " + ex;
        Logging.logError(message, ex, LOGGER);
      } finally {
        // Runs on every path, including the rethrow above, so the metadata stream is always
        // closed.
        IoUtil.safeClose(metaFile);
      }
    } else {
      // Only the first missing metadata file is logged to avoid flooding the log; every one is
      // still counted.
      if (_missingMetaFiles == 0) {
        String message = "Missing revision metadata file for revision " + revisionId;
        Logging.logInfo(message, LOGGER);
      }
      _missingMetaFiles++;
    }
  }



  /**
   * Deletes the files of each given revision, if every file is accepted by one of the revision file handlers.
   * If all files match one of the criteria, all files are deleted. If one of the files does not match any criterion,
   * no files are deleted at all.
   *
   * @param revisionFilesCollection a collection of revision files
   * @throws IOException in case of an IO error while result file is created
   */
  void deleteRevisionFiles(Map<Long, Set<FileHandle>> revisionFilesCollection) throws IOException {
    // Entries are handled one after another; an IOException from one revision stops the loop and
    // the remaining revisions are not processed.
    for (Map.Entry<Long, Set<FileHandle>> entry : revisionFilesCollection.entrySet()) {
      final long revisionId = entry.getKey();
      final Set<FileHandle> revisionFiles = entry.getValue();
      deleteRevisionFiles(revisionId, revisionFiles);
    }
  }



  /**
   * Decides all-or-nothing for one revision, then archives and deletes; it also records the
   * revision as the last one seen and counts it as processed in every outcome.
   */
  void deleteRevisionFiles(long revisionId, Set<FileHandle> revisionFiles) throws IOException {
    // Progress is logged only for ids divisible by 10, e.g. revision 120 is logged but 121 is not.
    if (revisionId % 10 == 0) {
      String message = "cleanup revision "  + revisionId + " files";
      Logging.logInfo(message, LOGGER);
    }
    _lastRevisionId = revisionId;
    final Set<FileHandle> deleteFiles = new HashSet<FileHandle>();
    // Starting false means an empty file set ends with nothing deleted.
    boolean allFilesAccepted = false;
    boolean hasUnhandledFile = false;

    outer:
    for (FileHandle file : revisionFiles) {
      for (RevisionFileHandler handler : FILE_HANDLERS) {
        if (handler.accept(file)) {
          Collection<FileHandle> files = handler.getDeleteFiles(_context, file);
          // A null or empty answer from the accepting handler vetoes the whole revision, even if
          // earlier files were already accepted.
          if (files == null || files.isEmpty()) {
            // no delete file returned - don't process any file of this revision
            allFilesAccepted = false;
            break outer;
          } else {
            allFilesAccepted = true;
            deleteFiles.addAll(files);
          }
          // The file is settled by its first accepting handler; skipping the fall-through keeps it
          // from being marked unhandled.
          continue outer;
        }
      }
      // no handler accepted the file - don't process any file of this revision
      hasUnhandledFile = true;
      allFilesAccepted = false;
      break;
    }

    // Every file is archived before any is deleted, so an archive IOException leaves the
    // repository files in place.
    if (allFilesAccepted) {
      if (_context.getCleanUpParameters().createArchive()) {
        for (FileHandle file : deleteFiles) {
          archive(file);
        }
      }

      for (FileHandle f : deleteFiles) {
        // The file is fetched again so a file already gone, for example listed by two handlers, is
        // neither deleted twice nor counted.
        de.galbevo.storage.File file = _repositoryManager.getFile(_projectId, f.getRevisionId(), f.getType(), f.getId());
        if (file != null) {
          _repositoryManager.deleteFile(_projectId, file);
          _deletedFiles++;
          // The byte count uses the size recorded in the handle, not a fresh measurement.
          _deletedBytes += f.getSize();
          // Logs every tenth deleted file, e.g. after files 10, 20 and 30.
          if (_deletedFiles % 10 == 0) {
            String message = "cleanup repository file " + _deletedFiles + " [type=" + file.getType().toDebugString() + ", id=" + file.getId() + ", revision=" + file.getRevisionId() + ']';
            Logging.logInfo(message, LOGGER);
          }
        }
      }
    } else {
      // The file listing is written only when a file matched no handler, not when a handler vetoed
      // the revision, and only if debug logging is on.
      if (hasUnhandledFile && Logging.isDebugEnabled(LOGGER)) {
        StringBuilder sb = new StringBuilder();
        sb.append("Unknown revision file pattern for revision ").append(revisionId).append('\n');
        for (FileHandle file : revisionFiles) {
          sb.append("    id=").append(file.getId()).append(", type=").append(file.getType().toDebugString()).append(", revision=").append(file.getRevisionId()).append('\n');
        }
        Logging.logDebug(sb.toString(), LOGGER);
      }
    }
    _revisionsProcessed++;
  }



  private void archive(FileHandle file) throws IOException {
    // Returns without effect when no archive was requested.
    if (_archiveOut == null) {
      return;
    }
    Type type = file.getType();

    // The buffer is reused for every file, so it must be reset before new content is copied in.
    _buffer.reset();
    final InputStream in = _repositoryManager.getContentStream(_projectId, file.getRevisionId(), type, file.getId());
    // A missing content stream yields an empty entry of length 0, which then triggers the size
    // warning if the recorded size was non-zero.
    if (in != null) {
      FileUtilities.copyStream(in, _buffer, true);
    }

    // Slashes in the type name are replaced so the type forms a single directory level, e.g. type
    // "a/b", id 7, revision 42 gives "repository/a$b/7_42".
    String entryName = "repository/" + type.toString().replace('/', '$') + '/' + file.getId() + '_' + file.getRevisionId();
    _archiveOut.putNextEntry(entryName, _buffer.getLength());
    // A mismatch only warns; the entry always uses the buffered length, so the header matches the
    // bytes actually written.
    if (file.getSize() != _buffer.getLength()) {
      Logging.logWarning("Size mismatch for file " + entryName + ", " + file.getSize() + " != " + _buffer.getLength(), LOGGER);
    }
    _buffer.writeBack(_archiveOut);
    _archiveOut.closeEntry();

    // For revision-type files the revision itself is also recorded with the archive manager under
    // the context's archive id.
    if (Type.REVISION_TYPE.equals(type)) { // is it a revision file?
      Revision revision = _repositoryManager.getRevision(_projectId, file.getRevisionId());
      _archiveManager.createRevisionEntry(_projectId, _context.getArchiveId(), revision);
    }
  }



  static boolean isInternalFile(de.galbevo.storage.File file) {
    // A file counts as internal if its type is internal or its id is one of the fixed ids,
    // whatever its type.
    return Types.isInternal(file.getType()) || de.galbevo.storage.File.ALL_FIXED_IDS.contains(file.getId());
  }



  /**
   * Returns true for a revision with no tags, and false as soon as one tag is not a task tag.
   */
  private static boolean acceptRevisionForCleanUp(RevisionImpl revision) throws IOException {
    List<Tag> tags = revision.getTags();
    for (Tag tag : tags) {
      if (!TagNames.isTaskTag(tag.getName())) {
        return false;
      }
    }
    return true;
  }



  /**
   * Internal interface to provide information of the running RevisionCleaner
   */
  public interface ManagerMBean {

    /**
     *
     * @return the projectId of the current project
     */
    @ApiDoc(comment = "The id of the current project", since = "4.1")
    public long getProjectId();

    /**
     *
     * @return the minimum revision of files not removed from the repository
     */
    @ApiDoc(comment = "The minimum revision of files not removed from the repository", since = "4.1")
    public long getMinRevision();

    /**
     * @return Number of deleted files
     */
    @ApiDoc(comment = "Number of deleted files", since = "4.1")
    public long getDeletedFiles();

    /**
     * @return Number of deleted bytes
     */
    @ApiDoc(comment = "Number of deleted bytes", since = "4.1")
    public long getDeletedBytes();

    /**
     * @return How old files need to be, to be deleted
     */
    @ApiDoc(comment = "Clean up age parameter", since = "4.1")
    public String getCleanUpAge();

    /**
     * @return Should a archive file be created
     */
    @ApiDoc(comment = "Should a archive file be created", since = "4.1")
    public boolean getCreateArchive();

    /**
     * @return the last revision checked
     */
    @ApiDoc(comment = "The last revision processed", since = "4.1")
    public long getLastRevision();


    /**
     * @return the number of missings revision metadata files
     */
    @ApiDoc(comment = "Number of missing revision metadata files", since = "4.1")
    public long getMissingMetaFiles();


    /**
     * @return the Date when this RevisionCleaner instance was created
     */
    @ApiDoc(comment = "The cleanup start time", since = "4.1")
    public String getStartTime();

    /**
     * @return the number of processed revisions
     */
    @ApiDoc(comment = "Number of revisions checked during cleanup process", since = "4.1")
    public long getProcessedRevisions();

    /**
     * @return the calculated average time, how much time was needed to process one revision
     */
    @ApiDoc(comment = "Average time spend checking a revision", since = "4.1")
    public String getAverageTimePerRevision();
  }



  /**
   * A simple JMX MBean providing information about the running RevisionCleaner
   */
  public class Manager implements ManagerMBean {

    /**
     * Manager is an inner class, so each getter reads the enclosing cleaner's current fields
     * rather than a snapshot.
     */
    @Override
    public long getProjectId() {
      return _projectId;
    }

    @Override
    public long getMinRevision() {
      // Reports the id of the minimum revision held by the context, not one computed by this
      // class.
      return _context.getMinRevision().getId();
    }

    @Override
    public long getDeletedFiles() {
      return _deletedFiles;
    }

    @Override
    public long getDeletedBytes() {
      return _deletedBytes;
    }

    @Override
    public String getCleanUpAge() {
      long cleanUpAgeSeconds = _context.getCleanUpParameters().getCleanUpAgeSeconds();
      // Any negative age is shown as "-1"; otherwise seconds become milliseconds for formatting,
      // e.g. 86400 seconds becomes 86400000 ms.
      if (cleanUpAgeSeconds > -1) {
        return StringUtil.getDurationString(_context.getCleanUpParameters().getCleanUpAgeSeconds() * 1000);
      } else {
        return "-1";
      }
    }

    @Override
    public boolean getCreateArchive() {
      return _context.getCleanUpParameters().createArchive();
    }

    @Override
    public long getLastRevision() {
      return _lastRevisionId;
    }

    @Override
    public long getMissingMetaFiles() {
      return _missingMetaFiles;
    }

    @Override
    public String getStartTime() {
      return new Date(_startTime).toString();
    }

    @Override
    public long getProcessedRevisions() {
      return _revisionsProcessed;
    }

    @Override
    public String getAverageTimePerRevision() {
      // no revision processed yet - no average available
      if (_revisionsProcessed == 0) {
        return "-1";
      }
      // Elapsed milliseconds divided by processed revisions, e.g. 5000 ms over 20 revisions gives
      // "250 ms"; 1200000 ms over 100 revisions gives 12000 ms, which is formatted as a duration.
      long time = (System.currentTimeMillis() - _startTime) / _revisionsProcessed;
      if (time < 1000) {
        return time + " ms";
      } else {
        return StringUtil.getDurationString(time);
      }
    }
  }
}
