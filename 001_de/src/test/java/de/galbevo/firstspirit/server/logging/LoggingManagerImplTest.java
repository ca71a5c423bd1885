package de.galbevo.firstspirit.server.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.server.FirstSpiritServer;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingManagerImplTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** The web app log cleanup deletes the old web app logs and leaves the export logs alone. */
  @Test
  public void cleanUpWebAppLogsDeletesWebAppLogsOnly() throws Exception {
    final File root = _tmp.newFolder("cmsroot");
    final File webAppLog = new File(root, "log/fs-webapp-localhost-8000.log");
    // The export log lies in a subfolder of log, next to the web app log.
    final File exportLog = new File(root, "log/export/fs-export.log");
    assertTrue(exportLog.getParentFile().mkdirs() && webAppLog.createNewFile() && exportLog.createNewFile());
    // Ten days in milliseconds, 864,000,000; both logs get the same age, so only name and place
    // decide what goes.
    final long old = System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000;
    assertTrue(webAppLog.setLastModified(old) && exportLog.setLastModified(old));

    final FirstSpiritServer server = new FirstSpiritServer(null, root.getPath(), ManagerHost.ServerType.STANDALONE);
    final LoggingManagerImpl loggingManager = new LoggingManagerImpl();
    server.addManagerToHost(loggingManager);
    loggingManager.cleanUpWebAppLogs(1, true);

    assertFalse(webAppLog.exists());
    assertTrue(exportLog.exists());
  }
}
