/*
 * Compaction stage that walks every compaction storage entry, keyed by CRC. For an entry
 * referenced by more than one report, it keeps the first reference and asks each further report to
 * compact away its duplicate of that CRC. A further report left with an empty, non-null
 * stack-trace map and no hits is deleted, and its reference is removed from the entry. Compaction
 * runs this stage after the compactor stage and waits for it to finish.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.report.ReportFile;

import java.util.List;
import java.util.Map;

/**
 * Cleanup duplicate references.
 */
public class ReportCleaner implements CompactionStage{

  /**
   * Per-report details are logged under this class, while the summary lines are logged under
   * ReportingManager.
   */
  private static final Class<?> LOGGER = ReportCleaner.class;

  /**
   * The stage name.
   */
  public static final String NAME = "cleanup";
  private final CompactionStorage _compactionStorage;
  private final ReportingManager _reportingManager;

  public ReportCleaner(ReportingManager reportingManager, final CompactionStorage storage) {
    _compactionStorage = storage;
    _reportingManager = reportingManager;
  }

  @Override
  public void run() {
    // Taken once before the loop, so each logged cleanup time is measured from the start of the
    // run, not from the start of that entry.
    final long startTime = System.currentTimeMillis();
    final Map<Long, CompactionStorage.StorageEntry> storageEntryMap = _compactionStorage.getEntries();
    for (final Map.Entry<Long, CompactionStorage.StorageEntry> entry : storageEntryMap.entrySet()) {
      final Long crc = entry.getKey();
      final CompactionStorage.StorageEntry storageEntry = entry.getValue();

      final List<String> reportFileReferences = storageEntry.getReportFileReferences();
      if (reportFileReferences.size() > 1) {
        // For example, references [a, b, c] give 2: a is kept, and b and c are processed below.
        final int reportsToCleanup = reportFileReferences.size() - 1;
        Logging.logDebug("...report cleaner found '" + reportsToCleanup + "' duplicate report crc reference.", ReportingManager.class);
        // getReportFileReferences() returns a copy, so a reference removed inside the loop does
        // not shift this list.
        final int reportFileReferencesSize = reportFileReferences.size();
        // Index 0 is skipped because the first reference is the one that keeps the CRC.
        for (int i = 1; i < reportFileReferencesSize; i++) {
          final String reportFileReference = reportFileReferences.get(i);
          // When no report matches the name, the lookup gives null; this is only logged and the
          // reference stays in the entry.
          final ReportFile reportFile = _reportingManager.getReportByName(reportFileReference);
          if (reportFile != null) {
            Logging.logDebug("...processing report=" + reportFile.getSimpleName() + "' duplicate report crc reference.", ReportingManager.class);
            reportFile.compactDuplicate(crc);

            final Map<Long, String> stackTraces = reportFile.getStackTraces();
            // A null stack-trace map prevents deletion, as does a report that still has hits.
            if (stackTraces != null && stackTraces.isEmpty() && !reportFile.hasHits()) {
              reportFile.delete();
              storageEntry.removeReportReference(reportFileReference);
              Logging.logDebug("No more StackTraces left in this report. Deleting report='" + reportFile.getFilename() + '\'' + "and removing report references to this report file.", LOGGER);
            }
          } else {
            Logging.logDebug("Report file reference not found. ref=" + reportFileReference, LOGGER);
          }
        }

        final long cleanupTime = System.currentTimeMillis() - startTime;
        Logging.logInfo("  -> report cleaner processed " + reportsToCleanup + " reports, took ~(" + cleanupTime + ") ms.", ReportingManager.class);
      }
    }
  }

  @Override
  public String toString() {
    return "ReportCleaner{" +
        "_compactionStorage=" + _compactionStorage +
        ", _reportingManager=" + _reportingManager +
        '}';
  }

  @Override
  public String getName() {
    return NAME;
  }
}
