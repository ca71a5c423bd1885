package de.galbevo.firstspirit.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.manager.ServerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerManagerImplTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** A value with non-ASCII characters reads back unchanged once it was saved and the configuration reloaded. */
  @Test
  public void nonAsciiValueSurvivesSaveAndReload() throws Exception {
    final File root = _tmp.newFolder("cmsroot");
    assertTrue(new File(root, "conf").mkdirs());
    Files.write(new File(root, "conf/fs-server.conf").toPath(), "HOST=localhost\n".getBytes(StandardCharsets.UTF_8));
    final FirstSpiritServer server = new FirstSpiritServer(null, root.getPath(), ManagerHost.ServerType.STANDALONE);
    server.addManagerToHost(new ServerManagerImpl());
    try {
      final ServerManager serverManager = server.getManager(ServerManager.class);
      serverManager.setProperty("mail.sender", "Jürgen Müller");
      serverManager.reloadIniFile();
      assertEquals("Jürgen Müller", serverManager.getProperty("mail.sender"));
    } finally {
      server.shutdownManagerHost();
    }
  }
}
