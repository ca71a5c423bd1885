package de.galbevo.firstspirit.server;

import static org.junit.Assert.assertTrue;

import de.galbevo.common.bootstrap.Bootstrap;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.authentication.MapCallbackHandler;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.jetty.JettyClassLoader;
import de.galbevo.firstspirit.server.jetty.JettyManager;
import de.galbevo.firstspirit.server.jetty.JettyWrapper;
import de.galbevo.firstspirit.server.module.BatchModuleUpdater;
import de.galbevo.firstspirit.server.module.ServerModuleManager;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.setup.SetupManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's web side behind its licence check: in a root that a {@link Bootstrap} run prepared
 * (jetty.zip unpacked, fs-webapp.xml in conf/), the test's own manager does what SetupManager does
 * after the check (the Jetty manager, the core modules, the web dir) ahead of the managers after
 * SetupManager; then the modules' web apps are deployed as DownstreamManager does, and Jetty serves
 * the web apps of the core module FirstSpirit Webapps.
 */
public class WebSideTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void webAppsOfTheCoreModuleAreServedByTheInternalJetty() throws Exception {
    final File root = ServerPastLicenceTest.bootstrappedRoot(_tmp);
    final String output = ServerPastLicenceTest.run(root, WebSideTest.class.getName(), root.getPath());
    assertTrue(output, output.contains("CORE MODULES [FirstSpirit Webapps]"));
    assertTrue(output, output.contains("Jetty listeners: org.eclipse.jetty.server.ServerConnector:"));
    // the server's own deploy of the module's web apps stops at the check of its classes' signatures
    assertTrue(output, output.contains("error deploying web-app 'global_fs5root'")
        && output.contains("Access denied to de.galbevo.firstspirit.server.io.AbstractServerConnection"));
    // behind it, Jetty serves the module's web apps at their context paths
    for (final String context : new String[]{"{root,/,", "{preview,/fs5preview,", "{staging,/fs5staging,"}) {
      assertTrue(output, output.contains(context) && output.contains("Started d.g.f.s.j.FailSafeWebAppContext"));
    }
    // The web apps reach the server over its socket and, like a socket client, end at the
    // certificate authorization (the trusted keystore is not shipped): the root web app answers
    // through JnlpResourcesServlet with an error, the web monitoring stays unavailable, and the
    // client in HTTP mode reaches ClientIOServlet, which cannot connect.
    assertTrue(output, output.contains("GET /jnlp/nokey/clientjar/fs-client.jar 500") && output.contains("JnlpResourcesServlet.doGet"));
    assertTrue(output, output.contains("GET /fs5webmon/do.InfoServlet 503"));
    assertTrue(output, output.contains("REFUSED") && output.contains("ClientIOServlet.init") && output.contains("Unable to load keystore!"));
  }

  /** What SetupManager.startManager does after FSLicenseLoader.checkLicense. */
  public static final class PastLicenceCheck extends AbstractManager {
    static List<String> _coreModules;
    static List<String> _modules;
    static List<WebAppType> _rootWebApps;

    @Override
    public String getName() {
      return getClass().getSimpleName();
    }

    @Override
    public Class<?> getManagerInterface() {
      return null;
    }

    @Override
    public void startManager() {
      super.startManager();
      try {
        // SetupManager.createJettyClassLoader: server/jetty/lib and the server's classes
        final List<URL> urls = new ArrayList<>();
        for (final File jar : new File(getHost().getBaseDir(), "server/jetty/lib").listFiles()) {
          urls.add(jar.toURI().toURL());
        }
        urls.add(SetupManager.class.getProtectionDomain().getCodeSource().getLocation());
        getHost().addManager(JettyWrapper.create(new JettyClassLoader(urls.toArray(new URL[0]), SetupManager.class.getClassLoader())));
        _coreModules = InstallUtil.updateCoreModules(getHost());
        _modules = BatchModuleUpdater.updateModules(getHost());
        _rootWebApps = InstallUtil.setupWebDir(getHost());
      } catch (final Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** Child JVM: starts the server behind its licence check and asks its web side. */
  public static void main(final String[] args) throws Exception {
    try {
      webSide(args[0]);
    } finally {
      System.exit(0);
    }
  }

  private static void webSide(final String root) throws Exception {
    final FirstSpiritServer server = ServerPastLicenceTest.pastLicenceCheck(root, new ArrayList<>(List.of(new PastLicenceCheck())));
    server.startManagerHost();
    System.out.println("CORE MODULES " + PastLicenceCheck._coreModules);
    // DownstreamManager: the web apps of the modules go onto the internal web server
    final ServerModuleManager modules = server.getManager(ServerModuleManager.class);
    modules.batchUpdate(PastLicenceCheck._modules, PastLicenceCheck._rootWebApps, PastLicenceCheck._coreModules);

    // The server's own deploy (createWar, InternalWebServer) stops at the check of its classes'
    // signatures (AbstractServerConnection.getManager). The test begins behind it: each web app's
    // web.xml from the module, host and port filled in as createWar does, goes into the web app's
    // folder and onto the Jetty manager, as InternalWebServer.deploy does.
    final ServerManager serverManager = server.getManager(ServerManager.class);
    final ModuleDescriptor module = modules.getModule("FirstSpirit Webapps");
    try (ZipFile zip = modules.getModuleZip("FirstSpirit Webapps")) {
      for (final String[] app : new String[][]{{"fs5root", "Root"}, {"fs5webmon", "Webmon"}, {"fs5preview", "Preview"}, {"fs5staging", "Staging"}}) {
        final WebAppType type = WebAppType.valueOf(app[0]);
        final String webXml = module.getComponentByName(WebAppDescriptor.class, app[1] + "WebComponent").getWebXml();
        final File webInf = new File(serverManager.getProperty(type.getPathPropertyKey()), "WEB-INF");
        webInf.mkdirs();
        Files.write(new File(webInf, "web.xml").toPath(), WebApplicationXmlMerge.replaceHostAndPort(
            new String(zip.getInputStream(zip.getEntry(webXml)).readAllBytes(), StandardCharsets.UTF_8), serverManager).getBytes(StandardCharsets.UTF_8));
        server.getManager(JettyManager.class).addWebApplication(serverManager.getProperty(type.getContextPathPropertyKey()), webInf.getParent());
      }
    }

    final String base = "http://localhost:" + serverManager.getIntProperty("HTTP_PORT");
    for (final String path : new String[]{"/jnlp/nokey/clientjar/fs-client.jar", "/fs5webmon/do.InfoServlet"}) {
      System.out.println("GET " + path + ' ' + ((HttpURLConnection) new URL(base + path).openConnection()).getResponseCode());
    }

    final Connection connection = new ConnectionImpl("localhost", serverManager.getIntProperty("HTTP_PORT"), ConnectionManager.HTTP_MODE, "/",
        ConnectionManager.AUTH_DEFAULT, new MapCallbackHandler(ConnectionManager.createLoginParams("Admin", "Admin")));
    try {
      connection.connect();
      System.out.println("CONNECTED");
    } catch (final Exception e) {
      System.out.println("REFUSED " + e);
      e.printStackTrace(System.out);
    } finally {
      connection.close();
      server.shutdownManagerHost();
    }
  }
}
