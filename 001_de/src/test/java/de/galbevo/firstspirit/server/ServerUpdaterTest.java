package de.galbevo.firstspirit.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerUpdaterTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** UpdateServer copies the files of server/update into the server root and stops with the restart code 23. */
  @Test
  public void updateCopiesFilesIntoTheServerRootAndKeepsABackup() throws Exception {
    final File root = _tmp.newFolder("cmsroot");
    final File installed = new File(root, "lib/fs-test.jar");
    final File update = new File(root, "server/update/lib/fs-test.jar");
    assertTrue(installed.getParentFile().mkdirs() && update.getParentFile().mkdirs());
    Files.write(installed.toPath(), "old".getBytes(StandardCharsets.UTF_8));
    Files.write(update.toPath(), "new".getBytes(StandardCharsets.UTF_8));

    final File log = new File(root, "update.log");
    final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Dcmsroot=" + root, UpdateServer.class.getName())
        .directory(root).redirectErrorStream(true).redirectOutput(log).start();
    if (!process.waitFor(1, TimeUnit.MINUTES)) {
      process.destroyForcibly();
    }
    final String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);

    assertEquals(output, 23, process.exitValue());
    assertEquals("new", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));
    final String[] backups = installed.getParentFile().list((dir, name) -> name.startsWith("fs-test_jar_") && name.endsWith(".old"));
    assertEquals(output, 1, backups.length);
  }
}
