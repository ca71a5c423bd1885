package de.galbevo.firstspirit.server.reportmanagement;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerLogDataTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** A server root without a log directory still gets its log section. */
  @Test
  public void reportIsBuiltWithoutLogDirectory() throws Exception {
    final File root = _tmp.newFolder("cmsroot");
    // The host answers only getBaseDir and getServerType; every other call returns null, and the
    // root has no log directory.
    final ManagerHost host = (ManagerHost) Proxy.newProxyInstance(ManagerHost.class.getClassLoader(), new Class<?>[] {ManagerHost.class},
        (proxy, method, args) -> "getBaseDir".equals(method.getName()) ? root
            : "getServerType".equals(method.getName()) ? ManagerHost.ServerType.STANDALONE : null);

    final List<ReportSection> sections = new ServerLogData(host).get();

    // Even without a log directory exactly one section is built.
    assertEquals(1, sections.size());
  }
}
