package de.galbevo.firstspirit.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.galbevo.common.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerStartTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** First start of a standalone server without a licence: it sets up its root, then refuses to run. */
  @Test
  public void startWithoutLicenceEndsInTheLicenceRefusal() throws Exception {
    final File root = _tmp.newFolder("cmsroot");
    final File initFile = new File(root, "server/" + InstallUtil.INIT_FILE_NAME);
    assertTrue(initFile.getParentFile().mkdirs() && initFile.createNewFile());
    // the start checks its permissions against the policy the JVM is given
    final File policy = new File(root, "all.policy");
    Files.write(policy.toPath(), "grant { permission java.security.AllPermission; };".getBytes(StandardCharsets.UTF_8));

    final File log = new File(root, "start.log");
    final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Djava.security.policy=" + policy, "-Dcmsroot=" + root,
        Bootstrap.class.getName())
        .directory(root).redirectErrorStream(true).redirectOutput(log).start();
    if (!process.waitFor(3, TimeUnit.MINUTES)) {
      process.destroyForcibly();
    }
    final String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);

    assertTrue(output, output.contains("License Error"));
    assertNotEquals(output, 0, process.exitValue());
    final Properties conf = new Properties();
    try (InputStream in = new FileInputStream(new File(root, "conf/fs-server.conf"))) {
      conf.load(in);
    }
    assertEquals("localhost", conf.getProperty("HOST"));
  }
}
