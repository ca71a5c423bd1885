package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.report.Report;
import de.galbevo.firstspirit.report.ReportFile;
import org.apache.commons.lang.time.FastDateFormat;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This manager is responsible for storing server reports and provides access to local reports.
 * <p>
 * There is a default name schema for report files {@link #REPORT_FILE_BASE} delivered with the
 * {@link #REPORT_FILE_EXTENSION} suffix.
 * </p>
 */
@PublicManager
public interface ReportingManager {

    /**
     * Name of this manager.
     */
    String NAME = "ReportingManager";

    /**
     * Prefix of any report file name.
     */
    String REPORT_FILE_BASE = "fs_report_";
    /**
     * File extension of report files.
     */
    String REPORT_FILE_EXTENSION = ".fsr";
    /**
     * File extension of report bundle files.
     */
    String REPORT_BUNDLE_FILE_EXTENSION = ".frb";
    /**
     * The default reporting directory name.
     */
    String REPORT_DIR_NAME = "report";
    /**
     * Date format used to get clear names and filter.
     */
    FastDateFormat REPORT_FILE_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd_HHmmssSSS", Locale.ENGLISH);
    /**
     * The default compaction storage file name.
     */
    String CRC_STORAGE_FILENAME = "compaction_storage.xml";
    /**
     * The default compaction information file name.
     */
    String STORAGE_INFORMATION_FILENAME = "compaction_information.xml";
    /**
     * The maximum report age before compaction, in millis (four weeks).
     */
    long MAX_CRC_AGE = (long) 1209600 * 1000 * 2;
    /**
     * The maximum report age of a report bundle, in millis (eight weeks).
     */
    long MAX_REPORT_BUNDLE_AGE = (long) 1209600 * 1000 * 4;

    /**
     * Writes a already prepared report into the report store.
     *
     * @param plugin  The plugin marker.
     * @param content The report content.
     * @return The report file just written.
     */
    ReportFile writeReport(String plugin, String content);

    /**
     * Writes a file to the report store.
     *
     * @param file   File to write
     * @param plugin The plugin marker.
     * @return The report file just written.
     */
    ReportFile writeReport(File file, String plugin);

    /**
     * Writes a input stream to the report store.
     *
     * @param input  Input stream
     * @param plugin The plugin marker.
     * @return If writing was successful
     */
    boolean writeReport(InputStream input, String plugin);

    /**
     * Get all reports from the ReportManager
     *
     * @return List of report files.
     */
    List<ReportFile> getAllReports();

    /**
     * Get all reports stored in the manager for a specified plugin and from and to date.
     *
     * @param reportType One of SERVER, CLIENT, BOTH.
     * @param from       start date for filtering. Null if no filter should be applied.
     * @param to         end date for filtering. Null if no filter should be applied.
     * @return List of report files.
     */
    List<ReportFile> getReports(ReportType reportType, Date from, Date to);

    /**
     * Get all reports stored in the manager for a specified plugin and from and to date.
     *
     * @param reportType One of SERVER, CLIENT, BOTH.
     * @param from       start date for filtering.
     * @param to         end date for filtering.
     * @return List of report files.
     */
    List<ReportFile> getReports(ReportType reportType, long from, long to);

    /**
     * Returns the report file matching the given name or null, if no such report exists.
     *
     * @param name Name of the searched report file.
     * @return The reports file or null.
     */
    ReportFile getReportByName(String name);

    /**
     * Delete all reports stored in the manager for a specified plugin and from and to date.
     *
     * @param from Id to delete from
     * @param to   Id to delete to
     */
    void clearReports(ReportType reportType, long from, long to);

    /**
     * Delete all reports.
     */
    void clearAllReports();

    /**
     * Returns the file for the given report.
     *
     * @param reportName The name of the report.
     * @return Returns the file for the given report.
     */
    File getReportFile(String reportName);

    /**
     * Creates a report of the server.
     */
    Report createServerReport();

    /**
     * Collect data for a report.
     *
     * @param category - the category has to match a category specified with a {@link ReportAggregator}.
     * @param time     - current time stamp. Allows interval based data collection.
     * @param key      - the key has to match a key specified with a {@link ReportAggregator}.
     * @param path     - the xml path relative to the report category.
     */
    void collect(String category, long time, String key, String path);

    /**
     * Generates a report.
     */
    ReportFile generateReport(boolean withGcLog);

    /**
     * Generates a report in the background.
     */
    void nonBlockingGenerateReport(boolean force);

    /**
     * State machine signals for compaction management
     */
    enum CompactionState {

        /**
         * Compaction is done
         */
        DONE,
        /**
         * Compaction failed
         */
        FAILURE,
        /**
         * if there is nothing to compact in the storing schema.
         */
        NOTHING_TO_COMPACT,
        /**
         * if the compaction is running
         */
        RUNNING,
        /**
         * if the compaction could not finish in time.
         */
        MAX_RUNTIME_REACHED,
        /**
         * if reporting is disabled.
         */
        REPORTING_DISABLED
    }

    /**
     * Reporting types
     */
    enum ReportType {
        /**
         * Only server side reports
         */
        SERVER,
        /**
         * Only client side reports
         */
        CLIENT,
        /**
         * Client and server side reports
         */
        BOTH
    }

    /**
     * Start the compaction without limitation in time from the last position in the queue.
     * Callers should check the reporting enabled state.
     *
     * @return the state machine signals for compaction management
     */
    CompactionState executeCompaction();

    /**
     * Start the compaction for maxRuntime (in millis, 0 means no timelimit) from the last position in the queue.
     * Callers should check the reporting enabled state.
     *
     * @param maxRunTime the maximum runtime for the compation in millis
     * @return the state machine signals for compaction management
     */
    CompactionState executeCompaction(long maxRunTime);

    /**
     * Compaction information storage for recovery mechanism and storing restart points
     */
    CompactionStorage getCompactionStorage();

    /**
     * Fetches path to the report directory.
     *
     * @return The absolute report directory path
     */
    String getReportingDir();

    /**
     * Fetches if report storing is enabled.
     *
     * @return if report storing is enabled
     */
    boolean isReportingEnabled();
}
