/*
 * Runs one report compaction pass, driven by invoke(), over the reports in the reporting directory
 * and the entries of the compaction storage. invoke() first derives a time window from the stored
 * compaction information. It then gathers the reports inside that window plus any fs_report_*.fsr
 * files not yet listed, and prunes aged report references and pending bundles. Next it runs the
 * compactor, cleaner and packer stages on the execution manager's DEFAULT queue, waiting for each,
 * and finally uploads pending bundle files oldest first through the server manager. invoke() and
 * checkMaxRuntime() share _untilTime and _maxRuntimeReached, so _untilTime must be set before the
 * compaction stage starts measuring runtime.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.manager.ReportingManager.CompactionState;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.report.ReportFile;
import de.galbevo.firstspirit.report.ReportFileImpl;
import de.galbevo.firstspirit.report.ReportUtil;
import de.galbevo.firstspirit.server.ManagerHost;
import org.apache.commons.lang.time.FastDateFormat;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import static de.galbevo.firstspirit.manager.ExecutionManager.Queue.DEFAULT;
import static de.galbevo.firstspirit.manager.ReportingManager.CompactionState.DONE;
import static de.galbevo.firstspirit.manager.ReportingManager.CompactionState.MAX_RUNTIME_REACHED;
import static de.galbevo.firstspirit.manager.ReportingManager.CompactionState.NOTHING_TO_COMPACT;
import static de.galbevo.firstspirit.manager.ReportingManager.CompactionState.RUNNING;
import static de.galbevo.firstspirit.manager.ReportingManager.ReportType.BOTH;

/**
 * Class doing the compaction of reports.
 */
@findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
class Compaction {

  /**
   * Log messages are filed under ReportingManager rather than this class, so they appear alongside
   * the manager's own output.
   */
  private static final Class<?> LOGGER = ReportingManager.class;
  /**
   * Accepts names such as "fs_report_x.fsr" but rejects "fs_report_x.fsr.bak" or "x.fsr";
   * addMissingReportBundles uses it to find report files on disk.
   */
  private static final FileFilter FSR_FILE_FILTER = new FileFilter() {
    @Override
    public boolean accept(File file) {
      final String name = file.getName();
      return name.startsWith("fs_report_") && name.endsWith(".fsr");
    }
  };
  /**
   * The constructor sets DONE; invoke sets RUNNING while it works and returns whatever value is
   * held when it finishes.
   */
  private final AtomicReference<CompactionState> _state = new AtomicReference<CompactionState>();
  private final ReportingManager _reportingManager;
  private final CompactionStorage _compactionStorage;
  private final ManagerHost _host;
  /**
   * A value of zero or less disables the runtime limit in checkMaxRuntime.
   */
  private final long _maxRuntimeMillis;
  /**
   * Wall-clock time taken at the start of invoke; it is the upper end of the report window and the
   * baseline for runtime checks.
   */
  private long _untilTime;
  private static final long MINUTE_MILLIS = 60000L;
  /**
   * Written by checkMaxRuntime during the compaction stage and read at the end of invoke to pick
   * the final state.
   */
  private volatile boolean _maxRuntimeReached;
  private final static FileLastModifiedComparator FILE_LAST_MODIFIED_COMPARATOR = new FileLastModifiedComparator();

  /**
   * The compaction storage is fetched from the reporting manager once here; some later steps in
   * invoke fetch it again through _reportingManager.
   */
  Compaction(CompactionParam compactionParam) {
    this._host = compactionParam.getHost();
    this._reportingManager = compactionParam.getReportingManager();
    this._compactionStorage = _reportingManager.getCompactionStorage();
    this._state.set(CompactionState.DONE);
    this._maxRuntimeMillis = compactionParam.getMaxRuntime();
  }

  /**
   * Runs one pass: collect reports, drop aged references and bundles, compact, clean up, pack a
   * bundle, then upload pending bundles. Any exception is logged and a RUNNING state is reset to
   * DONE, so later calls can start again.
   */
  CompactionState invoke() {
    // A call made while a pass is running returns RUNNING without doing any work.
    if (_state.get() == RUNNING) {
      Logging.logInfo("Report compaction already running.", LOGGER);
      return _state.get();
    }
    _state.set(RUNNING);
    Logging.logInfo("max execution time set to: " + (_maxRuntimeMillis / MINUTE_MILLIS) + " minutes", LOGGER);
    try {
      // Must be set before runCompactionStage, because checkMaxRuntime measures elapsed time from
      // this value.
      _untilTime = System.currentTimeMillis();
      final long startTime = computeCompactionStartTimestamp();
      final FastDateFormat dateTimeInstance = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM);
      Logging.logInfo("Report compaction processing started... [startTime=" + dateTimeInstance.format(startTime) + " untilTime=" +
          dateTimeInstance.format(_untilTime) + ']', LOGGER);

      // until time plus half an hour
      final List<ReportFile> reports = _reportingManager.getReports(BOTH, startTime, _untilTime + 1800000L);
      // May append files from outside the time window, and deletes directory files that fail to
      // parse.
      addMissingReportBundles(reports);

      // lastupdate compaction info
      final CompactionStorage.CompactionInformation compactionInformation = _compactionStorage.getCompactionInformation();
      // This only changes the in-memory information; it is written to disk by a later save().
      compactionInformation.setLastCompactionTimeStamp(_untilTime);

      // reports older than four weeks
      final List<ReportFile> maxAgeReachedReports = _reportingManager.getReports(BOTH, _untilTime - 2419200000L, startTime - 1);

      // compactionstorage report reference cleanup.
      CompactionStorage.StorageEntry removedEntry = null;
      // For each storage entry, any aged report named in its references is deleted and the entry
      // is removed by CRC; removedEntry only records that at least one removal happened.
      for (final Map.Entry<Long, CompactionStorage.StorageEntry> entry : _compactionStorage.getEntries().entrySet()) {
        final CompactionStorage.StorageEntry storageEntry = entry.getValue();
        final List<String> reportFileReferences = storageEntry.getReportFileReferences();
        for (final ReportFile maxAgeReachedReport : maxAgeReachedReports) {
          if (reportFileReferences.contains(maxAgeReachedReport.getSimpleName())) {
            maxAgeReachedReport.delete();
            removedEntry = _compactionStorage.remove(entry.getKey());
            Logging.logDebug("Removed CRC=" + entry.getKey() + " from compaction storage. Max life time reached.", LOGGER);
          }
        }
      }

      // Missing bundle files are skipped, and the remaining bundles lose their pending reference
      // once they pass the age limit.
      final Collection<String> pendingReportBundles = _compactionStorage.getCompactionInformation().getPendingReportBundles();
      for (final String pendingReportBundle : pendingReportBundles) {
        final File bundleFile = new File(pendingReportBundle);
        if (!bundleFile.exists()) {
          continue;
        }
        final long dateTime = ReportUtil.parseBundleDate(bundleFile);
        // The limit is 4838400000 ms, which is 56 days and twice the four-week window above; a
        // bundle dated 57 days before startTime is dropped, while one dated 55 days before is
        // kept.
        if (dateTime < startTime - 4838400000L) {
          Logging.logInfo(
              "Removed max aged(4838400000 '2Month') report bundle=" + bundleFile + ", with date=" + dateTimeInstance.format(dateTime), LOGGER);
          _compactionStorage.removeReportBundleReference(pendingReportBundle);
        }
      }

      // Removing bundle references alone does not set removedEntry, so those removals are written
      // by the save after compaction or the save after a successful upload.
      if (removedEntry != null) {
        // save only if changes
        _compactionStorage.save();
      }

      // run compaction stage
      runCompactionStage(reports);

      // run cleanup stage
      runCleanupStage();

      if (!reports.isEmpty()) {
        // The elapsed time is counted from _untilTime, so it includes the pruning and cleanup work
        // as well as compaction.
        final long compactionTime = System.currentTimeMillis() - _untilTime;
        _compactionStorage.save();
        Logging.logInfo("=> Compacted " + reports.size() + " reports in ~" + compactionTime + " ms.", LOGGER);
      } else {
        // no reports compacted
        _state.set(NOTHING_TO_COMPACT);
        Logging.logInfo("=> Nothing to compact for startTime=" + dateTimeInstance.format(startTime) + " untilTime=" + dateTimeInstance.format(_untilTime), LOGGER);
      }

      // createReportBundle also returns early when the storage has no entries.
      if (!reports.isEmpty()) {
        // create report bundle
        createReportBundle();
      }
      // Reads the pending list again after the pruning above, so bundles whose reference was
      // dropped for age are not uploaded.
      final CompactionStorage.CompactionInformation information = _reportingManager.getCompactionStorage().getCompactionInformation();
      final Collection<String> notSubmittedReportBundles = information.getPendingReportBundles();
      if (!notSubmittedReportBundles.isEmpty()) {
        final List<File> reportFiles = new ArrayList<File>(notSubmittedReportBundles.size());
        for (final String reportBundleName : notSubmittedReportBundles) {
          final File reportFile = new File(reportBundleName);
          if (reportFile.exists()) {
            reportFiles.add(reportFile);
          } else {
            Logging.logDebug("Report bundle file not found '" + reportBundleName + '\'', LOGGER);
          }
        }
        // Sorted by last-modified time, oldest first, before being handed to the upload.
        Collections.sort(reportFiles, FILE_LAST_MODIFIED_COMPARATOR);

        final ServerManager serverManager = _host.getManager(ServerManager.class);
        // Only the returned set is passed to updatePendingReportBundles; bundles that were not
        // uploaded stay pending.
        final Set<File> uploadedFiles = serverManager.uploadReports(reportFiles);

        // An empty result leaves the pending list unchanged, so the same bundles are tried again
        // on the next pass.
        if (!uploadedFiles.isEmpty()) {
          information.updatePendingReportBundles(uploadedFiles);
          // update submit timestamp
          _reportingManager.getCompactionStorage().getCompactionInformation().setLastSubmit(System.currentTimeMillis());
          _reportingManager.getCompactionStorage().save();
          // clear delivered reports
          _reportingManager.clearAllReports();
        } else {
          Logging.logError("Report bundle uploading failed. No login credentials?", LOGGER, false);
        }
      }

      // This overwrites any state set earlier in the pass, including NOTHING_TO_COMPACT.
      if (_maxRuntimeReached) {
        _state.set(MAX_RUNTIME_REACHED);
      } else {
        _state.set(DONE);
      }
    } catch (Exception e) {
      Logging.logError("Error while compacting.", e, LOGGER);
      // compareAndSet leaves any state other than RUNNING in place, for example NOTHING_TO_COMPACT
      // if the failure happened after it was set.
      _state.compareAndSet(RUNNING, DONE);
      return _state.get();
    }
    return _state.get();
  }

  /**
   * Walks the list from its end, submitting one ReportCompactor per report, so files appended by
   * addMissingReportBundles are submitted first. It then waits for every submitted future in
   * submission order. An interrupt or a failed task ends the wait early; it is logged at debug
   * level and not rethrown.
   */
  private void runCompactionStage(List<ReportFile> reports) {
    final ExecutionManager executionManager = _host.getManager(ExecutionManager.class);
    final Collection<Future<?>> reportCompactors = new ArrayList<Future<?>>();
    try {
      final ListIterator<ReportFile> iterator = reports.listIterator(reports.size());
      // Used only for the progress log, counting from 1 up to reports.size().
      int count = 1;
      while (iterator.hasPrevious()) {
        final ReportFile reportFile = iterator.previous();
        Logging.logInfo("...compacting report " + count++ + '/' + reports.size() + " report=" + reportFile.getSimpleName() + " date=" + reportFile.getReportDate(), ReportingManager.class);
        final Future<?> compactor = executionManager.execute(new ReportCompactor(reportFile, _compactionStorage), "Reporting.doCompaction.Stage1 (compact)", DEFAULT);
        reportCompactors.add(compactor);

        // The check runs after each submission, so at least one report is always submitted; work
        // already queued still runs and is awaited below.
        if (checkMaxRuntime()) {
          break;
        }
      }

      // The first ExecutionException leaves this loop, so the futures after it are not awaited.
      for (final Future<?> reportCompactor : reportCompactors) {
        reportCompactor.get();
      }
    } catch (InterruptedException e) {
      Logging.logDebug("CompactionWorker interrupted.", e, LOGGER);
    } catch (ExecutionException e) {
      Logging.logDebug("Retrieving the compaction result failed.", e.getCause(), LOGGER);
    }
  }

  /**
   * Runs ReportCleaner and blocks until it finishes; interrupts and failures are logged at debug
   * level and swallowed, so invoke carries on.
   */
  private void runCleanupStage() {
    try {
      final ExecutionManager executionManager = _host.getManager(ExecutionManager.class);
      final Future<?> reportCleaner = executionManager.execute(new ReportCleaner(_reportingManager, _compactionStorage), "Reporting.doCompaction.Stage2 (cleanup)", DEFAULT);
      reportCleaner.get();
    } catch (InterruptedException e) {
      Logging.logDebug("ReportCleaner interrupted.", e, LOGGER);
    } catch (ExecutionException e) {
      Logging.logDebug("Retrieving the ReportCleaner result failed.", e.getCause(), LOGGER);
    }
  }

  /**
   * Runs ReportPacker and blocks until it finishes, unless the storage has no entries to pack;
   * failures are swallowed as in the other stages.
   */
  private void createReportBundle() {
    final Map<Long, CompactionStorage.StorageEntry> entries = _compactionStorage.getEntries();
    if (entries.isEmpty()) {
      Logging.logDebug("No compaction storage entries to bundle.", LOGGER);
      return;
    }
    try {
      Future<?> reportPacker;
      final ExecutionManager executionManager = _host.getManager(ExecutionManager.class);
      reportPacker = executionManager.execute(new ReportPacker(_reportingManager, _compactionStorage), "Reporting.doCompaction.Stage3 (pack)", DEFAULT);
      reportPacker.get();
    } catch (InterruptedException e) {
      Logging.logDebug("ReportPacker interrupted.", e, LOGGER);
    } catch (ExecutionException e) {
      Logging.logDebug("Retrieving the ReportPacker result failed.", e.getCause(), LOGGER);
    }
  }

  /**
   * The comparison is strict: with a limit of 600000, an elapsed time of 600001 ms returns true
   * but exactly 600000 returns false.
   */
  private boolean checkMaxRuntime() {
    if (_maxRuntimeMillis > 0 && System.currentTimeMillis() - _untilTime > _maxRuntimeMillis) {
      _maxRuntimeReached = true;
      Logging.logInfo("Aborting task 'compact', max runtime time exceeded", LOGGER);
      return true;
    }
    return false;
  }

  /**
   * With no stored compacted-until time (0), starts half an hour before now. Otherwise it starts
   * at that time, unless the last processed report still exists and is dated earlier. For example,
   * compacted-until 1000 with a report dated 900 gives 901, while a report dated 1100 leaves the
   * start at 1000.
   */
  long computeCompactionStartTimestamp() {
    final long lastCompactionTime = _compactionStorage.getCompactionInformation().getLastCompactedUntil();
    final String lastProcessedReportName = _compactionStorage.getCompactionInformation().getLastProcessedReportName();
    final ReportFile lastProcessedReport = _reportingManager.getReportByName(lastProcessedReportName);

    long startTimeStamp = lastCompactionTime == 0 ? System.currentTimeMillis() - 1800000L : lastCompactionTime;

    // last processed report is the last item of the previous compaction, so start right after its report date.
    if (lastProcessedReport != null && lastProcessedReport.getReportDate() < lastCompactionTime) {
      startTimeStamp = lastProcessedReport.getReportDate() + 1;
    }
    return startTimeStamp;
  }

  /**
   * Adds all report files of the reporting directory that are not yet contained to the given reports.
   *
   * @param reports Collection of all reports
   */
  private void addMissingReportBundles(Collection<ReportFile> reports) {
    // listFiles returns null when this path is not a readable directory.
    File storageInfoFile = new File(_reportingManager.getReportingDir() + File.separatorChar);
    File[] files = storageInfoFile.listFiles(FSR_FILE_FILTER);
    if (files == null) {
      return; //If files is null, something probably went wrong with reading the directory.
    }

    for (File file : files) {
      try {
        // parse report file
        ReportFile reportFile = new ReportFileImpl(file);

        // List.contains uses equals, so the ReportFile implementations' equals decides what counts
        // as a duplicate.
        if (!reports.contains(reportFile)) {
          reports.add(reportFile);
        }
      } catch (ParseException e) {
        // unparsable report file, delete it
        if (file != null && !file.delete()) {
          // A failed delete is only logged; the file is listed, fails to parse and is tried again
          // on the next pass.
          Logging.logDebug("Could not delete file.", LOGGER);
        }
      }
    }
  }

  @Override
  public String toString() {
    return "Compaction{" +
        "_state=" + _state +
        ", _reportingManager=" + _reportingManager +
        ", _compactionStorage=" + _compactionStorage +
        ", _host=" + _host +
        ", _maxRuntimeMillis=" + _maxRuntimeMillis +
        ", _untilTime=" + _untilTime +
        ", _maxRuntimeReached=" + _maxRuntimeReached +
        '}';
  }

  /**
   * Parameters for a compaction run.
   */

  public static class CompactionParam {
    private final ReportingManager _reportingManager;
    private final ManagerHost _host;
    /**
     * Passed to Compaction as _maxRuntimeMillis, in milliseconds; a value of zero or less means no
     * limit.
     */
    private final long _maxRuntime;

    CompactionParam(ReportingManager reportingManager, ManagerHost host, long maxRuntime) {
      _reportingManager = reportingManager;
      _host = host;
      _maxRuntime = maxRuntime;
    }

    public ReportingManager getReportingManager() {
      return _reportingManager;
    }

    public ManagerHost getHost() {
      return _host;
    }

    long getMaxRuntime() {
      return _maxRuntime;
    }

    @Override
    public String toString() {
      return "CompactionParam{" +
          "_reportingManager=" + _reportingManager +
          ", _host=" + _host +
          ", _maxRuntime=" + _maxRuntime +
          '}';
    }
  }

  // Comparator to sort report bundle files for upload
  private static class FileLastModifiedComparator implements Comparator<File> {
    /**
     * Null arguments are rejected. lastModified returns 0 for a missing file, which would sort it
     * first, but invoke only sorts files that exist.
     */
    @Override
    public int compare(File o1, File o2) {
      if (o1 == null) {
        throw new IllegalArgumentException("Argument 'o1' is null");
      }
      if (o2 == null) {
        throw new IllegalArgumentException("Argument 'o2' is null");
      }
      return Long.compare(o1.lastModified(), o2.lastModified());
    }
  }
}
