/*
 * Builds one "ServerLogs" report section whose subsections attach the wrapper log, the server log,
 * the GC log, hs_err files from the working directory and each fs-webapp-*.log from the log
 * directory. Files are looked up again each time get() runs, so the report reflects the files
 * present at that moment. Each call of get() adds one more section to _sections.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.logging.GcLogTailer;
import de.galbevo.firstspirit.server.logging.LoggingUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ServerLogData extends Data {

  public static final Class<?> LOGGER = ServerLogData.class;

  /**
   * Identifiers given to the attached-log sections in the report.
   */
  public static final String WRAPPER_LOG_ID = "fswrapperlog";

  public static final String SERVER_LOG_ID = "fsserverlog";

  public static final String GC_LOG_ID = "fsgclog";

  public static final String SERVER_LOGS_ID = "serverlogs";

  /**
   * File name prefix of HotSpot fatal error logs.
   */
  public static final String HS_ERR_LOG_PREFIX = "hs_err";

  private final ManagerHost _managerHost;

  public ServerLogData(final ManagerHost managerHost) {
    super(null);
    _managerHost = managerHost;
  }

  /**
   * Returns null when fs-wrapper.log does not exist; the path is joined by plain concatenation, so
   * the log directory string must end with a separator.
   */
  private File getWrapperLog() {
    String logFile = LoggingUtil.getLogDir(_managerHost) + "fs-wrapper.log";
    try {
      File file = new File(logFile);
      if (!file.exists()) {
        return null;
      }
      return file;
    } catch (Exception e) {
      // Any exception while checking the file, for example a SecurityException, yields null.
      Logging.logDebug("Wrapper log reading failed.", e, LOGGER);
      return null;
    }
  }

  /**
   * Same lookup as getWrapperLog, for fs-server.log.
   */
  private File getServerLog() {
    String logFile = LoggingUtil.getLogDir(_managerHost) + "fs-server.log";
    try {
      File file = new File(logFile);
      if (!file.exists()) {
        return null;
      }
      return file;
    } catch (final Exception e) {
      Logging.logDebug("Server log reading failed.", e, LOGGER);
      return null;
    }
  }

  private static File[] getHsErrLogs() {
    // The property user.dir is the JVM's working directory, so hs_err files are looked for there.
    final String javaHome = System.getProperty("user.dir");
    File home = new File(javaHome);
    return home.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(final File dir, final String name) {
        // Accepts a name only if the listed directory's absolute path equals the property value
        // and the name starts with the hs_err prefix.
        return dir.getAbsolutePath().equals(javaHome) && name.startsWith(HS_ERR_LOG_PREFIX);
      }
    });
  }

  @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
  private File[] getWebAppLogs() {
    String logDir = LoggingUtil.getLogDir(_managerHost);
    final File dir = new File(logDir);
    return dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, final String name) {
        // Matches names starting with "fs-webapp-" and ending with ".log"; the result is null when
        // the log directory cannot be listed.
        return name.startsWith("fs-webapp-") && name.endsWith(".log");
      }
    });
  }

  private void createData() {
    List<ReportSection> subSections = new ArrayList<ReportSection>();

    ReportSection wrapperSection = new DefaultXmlReportSection("fs-wrapper.log (attached)", "SUBSECTION", true, "logs");
    subSections.add(wrapperSection);
    // A missing wrapper log passes null as the file.
    wrapperSection.addSubSection(new DefaultXmlReportSection(null, "SUBSECTION", getWrapperLog(), true, WRAPPER_LOG_ID, true));

    ReportSection serverSection = new DefaultXmlReportSection("fs-server.log (attached)", "SUBSECTION", true, "logs");
    subSections.add(serverSection);
    serverSection.addSubSection(new DefaultXmlReportSection(null, "SUBSECTION", getServerLog(), true, SERVER_LOG_ID, true));


    ReportSection gcSection = new DefaultXmlReportSection("fs-gc.log (attached)", "SUBSECTION", true, "logs");
    subSections.add(gcSection);
    gcSection.addSubSection(new DefaultXmlReportSection(null, "SUBSECTION", GcLogTailer.getGcLog(), true, GC_LOG_ID, true));


    ReportSection hserrlogSection = new DefaultXmlReportSection("hs_err_pid (attached)", "SUBSECTION", true, "logs");
    subSections.add(hserrlogSection);
    File[] hsErrLogs = getHsErrLogs();
    for (int i = 0, hsErrLogsLength = hsErrLogs.length; i < hsErrLogsLength; i++) {
      File file = hsErrLogs[i];
      // Section ids are numbered in listing order: hserrlog0, hserrlog1, and so on.
      hserrlogSection.addSubSection(new DefaultXmlReportSection(null, "SUBSECTION", file, true, "hserrlog" + i, true));
    }

    ReportSection webAppLogSection = new DefaultXmlReportSection("fs-webapp.<name>.log (attached)", "SUBSECTION", true, "logs");
    subSections.add(webAppLogSection);
    File[] fsWebAppLogs = getWebAppLogs();
    // A null listing counts as zero web-app logs.
    for (int i = 0, fsWebAppLogsLength = fsWebAppLogs == null ? 0 : fsWebAppLogs.length; i < fsWebAppLogsLength; i++) {
      File file = fsWebAppLogs[i];
      webAppLogSection.addSubSection(new DefaultXmlReportSection(null, "SUBSECTION", file, true, "fswebapplog" + i, true));
    }

    // Wraps all five subsections in one section with id "serverlogs".
    ReportSection section = new DefaultXmlReportSection("ServerLogs", subSections, "SECTION", true, SERVER_LOGS_ID);
    _sections.add(section);
  }

  @Override
  public List<ReportSection> get() {
    createData();
    return _sections;
  }
}
