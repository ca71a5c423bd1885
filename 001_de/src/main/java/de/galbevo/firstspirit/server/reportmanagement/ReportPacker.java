/*
 * Bundles the report files referenced by the compaction storage into zip archives with the .frb
 * extension in the reporting directory, then deletes the packed originals. run opens a first
 * bundle, walks every storage entry's file references and appends each file once. When the byte
 * count has already passed 10 MB before a file is added, the current bundle is finished and a
 * fresh one is opened. Every bundle starts with copies of the storage's information and storage
 * files, and each finished bundle's path is registered with the storage. The fields _bundleBytes,
 * _bundlePath and _bundleStream hold the state of the open bundle.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.report.ReportFile;
import de.galbevo.firstspirit.report.ReportFileImpl;
import de.galbevo.firstspirit.report.ReportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipOutputStream;

class ReportPacker implements CompactionStage {
    private static final Class<?> LOGGER = ReportPacker.class;
    public static final String NAME = "pack";
    private static final int MB = 1024 * 1024;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; since it is checked before a file is added, a bundle
     * can exceed it by up to the size of its last file.
     */
    private static final long MAX_FILE_SIZE = 10 * MB;
    private final CompactionStorage _compactionStorage;
    private final ReportingManager _reportingManager;
    /**
     * Holds every path handled in this run, whether it was appended, missing or failed; it
     * prevents repeats and is also the list of files to delete.
     */
    private final Set<Path> _packedReports;
    private long _bundleBytes;
    private Path _bundlePath;
    private ZipOutputStream _bundleStream;

    ReportPacker(ReportingManager reportingManager, CompactionStorage compactionStorage) {
        _compactionStorage = compactionStorage;
        _reportingManager = reportingManager;
        _packedReports = new HashSet<>();
    }

    @Override
    public void run() {
        final long startTime = System.currentTimeMillis();
        Logging.logDebug("Creating report bundle.", LOGGER);
        try {
            openBundle();
            for (Map.Entry<Long, CompactionStorage.StorageEntry> entry : _compactionStorage.getEntries().entrySet()) {
                long crc = entry.getKey();
                for (final String reference : entry.getValue().getReportFileReferences()) {
                    packReportFile(crc, reference);
                }
            }

            // Deletion is reached only when the loop completes; if opening a bundle throws,
            // control jumps to the catch and no report file is deleted.
            cleanupPackedReports();
            Logging.logDebug("finished: creating report bundle()s. Took ~"
                    + (System.currentTimeMillis() - startTime) + "ms", LOGGER);
        } catch (RuntimeException | IOException e) {
            Logging.logDebug("Packing all reports failed - " + e, e, LOGGER);
        } finally {
            // Finishing in finally registers and closes the last bundle even after a failure; it
            // does nothing when no bundle path is set.
            finishBundle();
        }
    }

    private void packReportFile(long crc, String reference) {
        final Path reportPath = Paths.get(_reportingManager.getReportingDir()).resolve(reference);
        // A reference shared by several CRC entries resolves to the same path, so the file is
        // appended only once.
        if (_packedReports.contains(reportPath)) {
            return;
        }

        try {
            final ReportFile reportFile = new ReportFileImpl(reportPath.toFile());
            final File file = reportFile.getFile();
            // A missing file is skipped, but the finally block still records its path.
            if (!file.exists()) {
                return;
            }

            // The limit is compared with the bytes counted before this file; for example, with
            // 10.4 MB counted the file starts a new bundle, while with 9.9 MB a 5 MB file is still
            // added to the current one.
            if (_bundleBytes > MAX_FILE_SIZE) {
                Logging.logDebug("=> max report bundle size ("
                        + MAX_FILE_SIZE + ") exceeded. Size=" + _bundleBytes, LOGGER);
                finishBundle();
                openBundle();
            }
            // Counts the file's uncompressed length, not the size of the zip output.
            _bundleBytes += file.length();

            ReportUtil.appendZipEntry(Objects.requireNonNull(_bundleStream),
                    new FileInputStream(file), reportFile.getSimpleName());
            Logging.logDebug("=> add to bundle: crc=" + crc + " ref=" + reference, LOGGER);
        } catch (RuntimeException | ParseException | IOException e) {
            Logging.logError("Parsing a report reference failed - " + e, e, LOGGER);
        } finally {
            // Recording the path in finally means a reference that failed to pack is neither
            // retried nor kept: cleanupPackedReports deletes it along with the packed ones.
            _packedReports.add(reportPath);
        }
    }

    private Path getNextBundlePath() {
        // The bundle name is built from the current time, formatted with REPORT_FILE_DATE_FORMAT,
        // inside the reporting directory.
        return Paths.get(_reportingManager.getReportingDir())
                .resolve("fs_report_" + ReportingManager.REPORT_FILE_DATE_FORMAT.format(
                        System.currentTimeMillis()) + ".frb");
    }

    private void openBundle() throws IOException {
        // The byte count restarts at zero, so the two storage files appended below do not count
        // toward the size limit.
        _bundleBytes = 0;
        _bundlePath = getNextBundlePath();
        _bundleStream = new ZipOutputStream(Files.newOutputStream(_bundlePath));
        ReportUtil.appendZipEntry(_bundleStream, new FileInputStream(_compactionStorage.getInfoPath()),
                "compaction_information.xml");
        ReportUtil.appendZipEntry(_bundleStream, new FileInputStream(_compactionStorage.getPath()),
                "compaction_storage.xml");
    }

    private void finishBundle() {
        if (_bundlePath != null) {
            // The bundle path is handed to the storage before the stream is closed.
            _compactionStorage.addReportBundleReference(_bundlePath.toString());
            IoUtil.safeClose(_bundleStream);
            _bundleBytes = 0;
            // Clearing the path turns any further call into a no-op until openBundle runs again.
            _bundlePath = null;
            _bundleStream = null;
        }
    }

    private void cleanupPackedReports() {
        _packedReports.forEach(ReportPacker::safeDelete);
        _packedReports.clear();
    }

    private static void safeDelete(final Path path) {
        try {
            // A file that is already gone raises no error, and any other failure is only logged,
            // so cleanup continues with the remaining paths.
            Files.deleteIfExists(path);
        } catch (RuntimeException | IOException e) {
            Logging.logDebug("Unable to delete file '" + path + "' - " + e, e, LOGGER);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
