/*
 * Records a report file's CRC entries into the shared compaction storage, treating a CRC that is
 * already stored as a duplicate. For a duplicate, the report file drops that CRC and the existing
 * storage entry gains a reference to this file. A report with no CRC mapping is stored once, under
 * a CRC of its filename and with its report date. On either path, the elapsed time is added to the
 * storage's running total, and the storage's last compacted time, last processed report and
 * processed-report count are then updated.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.report.ReportFile;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Performs compaction and sets necessary information.
 */
final class ReportCompactor implements CompactionStage {

    public static final String NAME = "compact";

    private final ReportFile _reportFile;
    private final CompactionStorage _storage;

    ReportCompactor(final ReportFile reportFile, final CompactionStorage storage) {
        _reportFile = reportFile;
        _storage = storage;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        final String fileReference = _reportFile.getSimpleName();
        final Map<Long, Long> crcTimestampMapping = _reportFile.getCrcTimestampMapping();

        // An empty mapping means no CRCs were tracked for this report, so a CRC of the filename's
        // UTF-8 bytes is used as the key for a single storage entry.
        if (crcTimestampMapping.isEmpty()) {
            try {
                final CRC32 crc32 = new CRC32();
                crc32.update(_reportFile.getFilename().getBytes("UTF-8"));
                final CompactionStorage.StorageEntry storageEntry = new CompactionStorage.StorageEntry(crc32.getValue(),
                        _reportFile.getReportDate(), fileReference);
                _storage.put(storageEntry);
            } catch (final UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                Logging.logDebug("CRC calculation failed. Got Report file without any exceptions but tracking hit!",
                                 ReportCompactor.class);
            }
        } else {
            for (final Map.Entry<Long, Long> entry : crcTimestampMapping.entrySet()) {
                final Long crc = entry.getKey();
                final Long timeStamp = entry.getValue();

                // The storage is keyed by CRC, so a hit means an earlier report already holds this
                // CRC.
                final CompactionStorage.StorageEntry existingEntry = _storage.get(crc);
                if (existingEntry == null) {
                    final CompactionStorage.StorageEntry storageEntry = new CompactionStorage.StorageEntry(crc,
                            timeStamp, fileReference);
                    _storage.put(storageEntry);
                } else {
                    // A duplicate CRC is removed from this report file, and the earlier entry
                    // records this file and its timestamp as another reference instead of a second
                    // entry being stored.
                    _reportFile.compactDuplicate(crc);
                    _storage.updateReportReferences(existingEntry, timeStamp, fileReference);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        String reportName = _reportFile.getSimpleName();
        long compactTime = endTime - startTime;
        CompactionStorage.CompactionInformation compactionInformation = _storage.getCompactionInformation();
        // This run's duration is added to the stored total rather than replacing it; for example,
        // a 40 ms run after a 1200 ms total stores 1240.
        compactionInformation.setTotalCompactionTime(compactTime + compactionInformation.getTotalCompactionTime());

        // The end time, not the start time, is stored as the point compaction has reached.
        _storage.setLastCompactedUntil(endTime);
        _storage.setLastProcessReport(_reportFile);
        _storage.getCompactionInformation().addToOverallProcessedReports(1);
        Logging.logInfo("  -> report compaction done for report="
                + reportName + ", took ~(" + compactTime + ") ms.",
                ReportingManager.class);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CompactionWorker");
        sb.append("{_reportFile=").append(_reportFile);
        sb.append(", _storage=").append(_storage);
        sb.append('}');
        return sb.toString();
    }

}
