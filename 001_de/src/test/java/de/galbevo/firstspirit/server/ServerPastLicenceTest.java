package de.galbevo.firstspirit.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.AppEnvironment;
import de.galbevo.common.bootstrap.Bootstrap;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.authentication.MapCallbackHandler;
import de.galbevo.firstspirit.server.bootstrap.StandaloneApplication;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server behind its licence check: in a root that a {@link Bootstrap} run prepared (and that
 * ended at the licence refusal), the managers of StandaloneApplication.conf that come after the
 * SetupManager are started through the server's own manager host, in a JVM of their own; then
 * the first start's admin connects over the socket and lists the projects.
 */
public class ServerPastLicenceTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void managersAfterTheLicenceCheckStartAndServeTheAdmin() throws Exception {
    final File root = bootstrappedRoot(_tmp);
    final String output = run(root, ServerPastLicenceTest.class.getName(), root.getPath());
    final Matcher notStarted = Pattern.compile("(?m)^MANAGER \\w+ not started$|Cannot start manager \\w+").matcher(output);
    assertFalse(output, notStarted.find());
    assertTrue(output, output.contains("MANAGER BackupManager started"));
    assertTrue(output, output.contains("LOGIN Admin true, PROJECTS 0"));
    assertTrue(output, output.contains("TASK FACTORIES 14"));
    // an error logged with an exception: the server goes on, and its own log holds the error
    assertTrue(output, output.contains("PROJECTS 2") && output.contains("EXCERPT true"));
    assertTrue(new File(root, "conf/server/DefaultMailText.txt").isFile());
    // the resources the started managers and services read ship with the server
    assertFalse(output, output.contains("cannot read /service.ini") || output.contains("classmapping.ini not found") || output.contains("Transformation failed"));
    // The socket client is refused at its certificate authorization: the trusted keystore
    // (e-spirit.jks) that the handshake and the signature checks rest on is not shipped.
    assertTrue(output, output.contains("REFUSED") && output.contains("Unable to load keystore!"));
  }

  /** A server root prepared by a {@link Bootstrap} run, which ends at the licence refusal. */
  static File bootstrappedRoot(final TemporaryFolder tmp) throws Exception {
    final File root = tmp.newFolder("cmsroot");
    final File initFile = new File(root, "server/" + InstallUtil.INIT_FILE_NAME);
    assertTrue(initFile.getParentFile().mkdirs() && initFile.createNewFile());
    Files.write(new File(root, "all.policy").toPath(), "grant { permission java.security.AllPermission; };".getBytes(StandardCharsets.UTF_8));
    final String bootstrap = run(root, Bootstrap.class.getName());
    assertTrue(bootstrap, bootstrap.contains("License Error"));
    return root;
  }

  /** Runs a main class in a JVM of its own in the server root; returns what it printed. */
  static String run(final File root, final String... mainAndArgs) throws Exception {
    final File policy = new File(root, "all.policy");
    final List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add("-Djava.awt.headless=true");
    command.add("-Djava.security.policy=" + policy);
    command.add("-Dcmsroot=" + root);
    for (final String arg : mainAndArgs) {
      command.add(arg);
    }
    final File log = new File(root, mainAndArgs[0] + ".log");
    final Process process = new ProcessBuilder(command).directory(root).redirectErrorStream(true).redirectOutput(log).start();
    if (!process.waitFor(5, TimeUnit.MINUTES)) {
      process.destroyForcibly();
    }
    return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * The server's manager host with the managers of StandaloneApplication.conf after SetupManager
   * added (to {@code managers} as well), behind the check of API callers' signatures: this build's
   * classes are unsigned, and like the licence check that check (ContextSecurityManager, switched
   * by TS_209075) stays in force, so the test begins behind it.
   */
  static FirstSpiritServer pastLicenceCheck(final String root, final List<CMSManager> managers) throws Exception {
    TsFeatures.TS_209075.setEnabled(false);
    final FirstSpiritServer server = new FirstSpiritServer(new AppEnvironment() {
      @Override
      public FactoryRegistry getFactoryRegistry() {
        return FactoryRegistry.create();
      }

      @Override
      public void shutdown(final int exitCode) {
        System.out.println("SHUTDOWN " + exitCode);
      }

      @Override
      public void restart() {
      }
    }, root, ManagerHost.ServerType.STANDALONE);
    for (final CMSManager manager : managers) {
      server.addManagerToHost(manager);
    }
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        StandaloneApplication.class.getResourceAsStream("StandaloneApplication.conf"), StandardCharsets.UTF_8))) {
      boolean afterSetup = false;
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (afterSetup && !line.isEmpty() && !line.startsWith("#")) {
          final CMSManager manager = (CMSManager) Class.forName(line).getDeclaredConstructor().newInstance();
          managers.add(manager);
          server.addManagerToHost(manager);
        }
        afterSetup |= line.endsWith(".SetupManager");
      }
    }
    return server;
  }

  /**
   * Child JVM: starts the managers after SetupManager through the server's manager host, prints
   * each one's state, then connects as Admin over the socket and prints the number of projects.
   */
  public static void main(final String[] args) throws Exception {
    final List<CMSManager> managers = new ArrayList<>();
    final FirstSpiritServer server = pastLicenceCheck(args[0], managers);
    server.startManagerHost();
    for (final CMSManager manager : managers) {
      System.out.println("MANAGER " + manager.getName() + (manager.isStarted() ? " started" : " not started"));
    }

    // the first start's admin logs in through the server's login configuration (fs-jaas.conf)
    final long session = server.getManager(SessionManager.class).login("Admin", ConnectionManager.createLoginParams("Admin", "Admin"));
    System.out.println("LOGIN Admin " + (session > 0) + ", PROJECTS " + server.getManager(ProjectManager.class).getProjects().size());
    // the admin console's schedule management takes its task factories from the modules (fs-module.xml)
    System.out.println("TASK FACTORIES " + server.getManager(ModuleManager.class).getPublicClasses(ScheduleTaskFactory.class).size());

    // errors logged with an exception (by creating the first project and by this code) are
    // reported with their stack trace's checksum; the server goes on and creates a second project
    final ProjectManager projectManager = server.getManager(ProjectManager.class);
    projectManager.createProject("First", "");
    final Date errorTime = new Date();
    Logging.logError("PAST LICENCE ERROR", new IllegalStateException("logged on purpose"), ServerPastLicenceTest.class);
    projectManager.createProject("Second", "");
    System.out.println("PROJECTS " + projectManager.getProjects().size());
    // the server's own log (log/fs-server.<date>.log) gives an excerpt around the error
    String excerpt = "";
    for (int i = 0; i < 50 && !excerpt.contains("logged on purpose"); i++) {
      Thread.sleep(200);
      excerpt = server.getManager(LoggingManager.class).excerpt(errorTime, 2, 2, null).toString();
    }
    System.out.println("EXCERPT " + excerpt.contains("PAST LICENCE ERROR") + " " + excerpt);

    final int port = server.getManager(ServerManager.class).getIntProperty("SOCKET_PORT");
    // ConnectionManager.getConnection as its DefaultConnectionFactory does, less the security manager
    // that only signed client classes may create (ContextSecurityManager stays in force)
    final Connection connection = new ConnectionImpl("localhost", port, ConnectionManager.SOCKET_MODE, null,
        ConnectionManager.AUTH_DEFAULT, new MapCallbackHandler(ConnectionManager.createLoginParams("Admin", "Admin")));
    try {
      connection.connect();
      final Project[] projects = connection.getProjects();
      System.out.println("CLIENT PROJECTS " + projects.length);
    } catch (final Exception e) {
      System.out.println("REFUSED " + e);
      e.printStackTrace(System.out);
    } finally {
      connection.close();
      server.shutdownManagerHost();
    }
    System.exit(0);
  }
}
