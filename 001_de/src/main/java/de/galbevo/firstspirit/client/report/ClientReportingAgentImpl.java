/*
 * Builds a client error report, uploads it to the server through the ReportingManager, and also
 * sets up deadlock detection and screenshots. The single enum instance holds the GuiHost, which
 * from() must set first, because every report path throws NullPointerException while the host is
 * null. The no-argument report methods take a snapshot of all live threads with full stacks and
 * delegate. generateErrorReport then asks the server for a full report, while sendErrorReport
 * instead triggers compaction. A registered deadlock listener feeds the detected threads into
 * sendErrorReport.
 */
package de.galbevo.firstspirit.client.report;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.ScreenShotTaker;
import de.galbevo.common.gui.ScreenShotTakerImpl;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ClientReportingAgent;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollector;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.LogEntry;
import de.galbevo.firstspirit.common.DeadLockDetector;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.report.Report;
import de.galbevo.firstspirit.report.XmlReportData;
import de.galbevo.firstspirit.report.XmlSystemReportImpl;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public enum ClientReportingAgentImpl implements ClientReportingAgent {
  INSTANCE;
  private static final Class<?> LOGGER = ClientReportingAgentImpl.class;

  /**
   * Shared by all callers of the singleton; from() replaces it, so the host set last wins.
   */
  private transient GuiHost _host;

  /**
   * Set once the listener is registered; a second install call while it is true throws.
   */
  private final AtomicBoolean _deadLockDetectionActive = new AtomicBoolean(false);
  /**
   * Created lazily on the first non-headless use and reused afterwards.
   */
  private transient ScreenShotTakerImpl _screenShotTaker;


  public void generateErrorReport() {
    final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    final long allThreadIds[] = threadMXBean.getAllThreadIds();
    // Integer.MAX_VALUE as the maximum depth requests the full stack of each thread.
    final ThreadInfo threadInfoArray[] = threadMXBean.getThreadInfo(allThreadIds, Integer
        .MAX_VALUE);
    // Passes every thread, not only deadlocked ones, so the dump covers the whole JVM.
    generateErrorReport(threadInfoArray);
  }

  public void generateErrorReport(ThreadInfo[] deadlockedThreads) {
    if (_host == null) throw new NullPointerException("Expected not null GuiHost");
    final Connection connection = _host.getConnection();
    // forceServerReport is true here, so the server is also asked to generate its own report.
    generateReport(connection, deadlockedThreads, true);
  }

  public void sendErrorReport() {
    final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    final long allThreadIds[] = threadMXBean.getAllThreadIds();
    final ThreadInfo threadInfoArray[] = threadMXBean.getThreadInfo(allThreadIds, Integer.MAX_VALUE);
    sendErrorReport(threadInfoArray);
  }

  public void sendErrorReport(ThreadInfo[] deadlockedThreads) {
    if (_host == null) throw new NullPointerException("Expected not null GuiHost");
    final Connection connection = _host.getConnection();
    sendErrorReport(connection, deadlockedThreads, false);
  }

  /**
   * A null or disconnected connection skips compaction. A connection that is not a
   * ServerConnection fails at the cast with ClassCastException.
   */
  public void sendErrorReport(final Connection connection, ThreadInfo[] deadlockedThreads, boolean forceServerReport) {
    generateReport(connection, deadlockedThreads, forceServerReport);
    final ServerConnection serverConnection = (ServerConnection) connection;
    if (serverConnection != null && serverConnection.isConnected()) {
      final ReportingManager reportingManager = serverConnection.getManager(ReportingManager.class);
      reportingManager.executeCompaction();
    }
  }

  /**
   * Sends nothing, only logs, unless the passed connection is a connected ServerConnection. Even
   * then it goes on only when forced, when the collector holds entries, or when a thread array is
   * given. The no-argument callers always pass an array, so for them this condition always holds.
   */
  private void generateReport(final Connection connection, ThreadInfo[] deadlockedThreads, boolean forceServerReport) {
    if (_host == null) throw new NullPointerException("Expected not null _host");
    final ClientExceptionCollector collector = LookUp.getNotNull(ClientExceptionCollector.class);
    final ServerConnection serverConnection = (ServerConnection) connection;
    if (serverConnection == null || !serverConnection.isConnected()) {
      Logging.logInfo("Submitting client report to server failed. Can not get a ServerConnection.", LOGGER);
      return;
    }
    final List<LogEntry> entries = collector.getEntries();
    if (forceServerReport || !entries.isEmpty() || deadlockedThreads != null) {
      // The host's own connection must also exist and be connected, otherwise the method returns
      // without logging. It can differ from the connection passed in.
      final Connection clientConnection = _host.getConnection();
      if (clientConnection == null) return;
      if (!clientConnection.isConnected()) return;
      final XmlReportData data = new ClientXmlReportDataImpl(_host, entries);
      final Report systemReport = new XmlSystemReportImpl(_host, data);
      final User user = connection.getUser();
      // The creator is "realname(login)": real name R and login r give "R(r)". Without a user it
      // is "(" plus the localized unknown text plus ")".
      final String creator = (user != null ? user.getRealname() : "") + "(" +
          (user != null ? user.getLoginName() : _host.getResourceBundle().getString("fs-resource.global_Unknown")) + ")";
      systemReport.setCreator(creator);
      systemReport.setTimeStamp(System.currentTimeMillis());
      final Project project = _host.getProject();
      systemReport.setComment("Project: " + (project != null ? project.getName() : "no project") +
                                  ", User: " + (user != null ? user.getLoginName() : "no user") +
                                  ", MXRuntimeName: " + ManagementFactory.getRuntimeMXBean().getName());
      // A null thread array is dumped as an empty one, so the report always gets a dump string.
      String dumpString = DeadLockDetector.DeadLockMonitor.dumpAll(deadlockedThreads != null ?
                                                                       deadlockedThreads : new ThreadInfo[0]);
      systemReport.setThreadDump(dumpString);
      final ReportingManager reportingManager = serverConnection.getManager(ReportingManager.class);
      File report = systemReport.toFile();
      // Only an existing regular file is uploaded; a null result or a missing file sends nothing.
      if (report != null && report.isFile()) {
        try {
          final FixedLengthInputStream reportStream = FixedLengthInputStream.create(report);
          try {
            // The upload uses the report's name, and the stream is closed in finally even when
            // writeReport throws.
            reportingManager.writeReport(reportStream, systemReport.getName());
          } finally {
            IoUtil.safeClose(reportStream);
          }
        } catch (IOException e) {
          // An IOException is logged and swallowed, so callers never see a failed upload and the
          // optional server report below still runs.
          Logging.logError("Failed to send error report: " + e, e, LOGGER);
        }
      }
      if (forceServerReport) {
        Logging.logInfo("Generating system report....", LOGGER);
        // Asks the server to generate its report without blocking this caller.
        reportingManager.nonBlockingGenerateReport(true);
      }
    }
  }


  @Override
  public void installDeadLockDetection() {
    if (_deadLockDetectionActive.get())
      throw new IllegalStateException("DeadLockDetection already active!");
    DeadLockDetector.FACTORY.getInstance().startEDTMonitor().addListener(
        new DeadLockDetector.Listener() {
          @Override
          public void deadlockDetected(ThreadInfo[] deadlockedThreads) {
            // Takes the non-forced path: upload with the detected threads, then compaction,
            // without asking for a server report.
            sendErrorReport(deadlockedThreads);
          }
        }
    );
    _deadLockDetectionActive.set(true);

  }


  @Override
  public BufferedImage takeBestScreenshot() {
    return getScreenshotTaker().takeBestScreenshot();
  }

  private ScreenShotTaker getScreenshotTaker() {
    // A headless environment gets a new dummy taker on every call, returning a blank image instead
    // of failing.
    if (GraphicsEnvironment.isHeadless()) {
      Logging.logDebug("Ups we're headless. Could not take a screenshot! ... JUnit ?", LOGGER);
      return new DummyScreenShotTaker();
    }
    if (_screenShotTaker == null) {
      _screenShotTaker = new ScreenShotTakerImpl(IoUtil.getTempDir().getPath());
    }
    return _screenShotTaker;
  }

  @SuppressWarnings("UnusedDeclaration")
  public static ClientReportingAgent from(GuiHost guiHost) {
    INSTANCE.setHost(guiHost);
    return INSTANCE;
  }

  private void setHost(GuiHost host) {
    _host = host;
  }

  /**
   * Returns the same 10x10 grey image from every screenshot method, so callers get a non-null
   * image without a display.
   */
  private static class DummyScreenShotTaker extends ScreenShotTakerImpl {
    private final BufferedImage EMPTY_IMAGE = new BufferedImage(10, 10, BufferedImage.TYPE_USHORT_GRAY);

    @Override
    public BufferedImage takeDesktopScreenshot() {
      return EMPTY_IMAGE;
    }

    @Override
    public BufferedImage takeBestScreenshot() {
      return EMPTY_IMAGE;
    }

    @Override
    public BufferedImage takeScreenshotOf(Component c) {
      return EMPTY_IMAGE;
    }
  }

}
