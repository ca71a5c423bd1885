package de.galbevo.firstspirit.server;

import static org.junit.Assert.assertTrue;

import de.galbevo.common.bootstrap.Bootstrap;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.authentication.MapCallbackHandler;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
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
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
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
    // the root's pages: Jetty's JSP engine serves the login form with the parameters WebAuthentication reads ...
    assertTrue(output, output.contains("GET /login.jsp?loginTargetId=42 200") && output.contains("<form method=\"post\" action=\"index.jsp\">")
        && output.contains("name=\"loginTargetId\" value=\"42\"") && output.contains("name=\"login.user\"") && output.contains("name=\"login.password\""));
    // ... and compiles the start page on the tags of client.root.tags; the start page and the Web Start
    // file need the user, so WebAuthentication, which ends at the certificate authorization, answers
    assertTrue(output, output.contains("GET /pages/index.jsp?jsp_precompile 200"));
    assertTrue(output, output.contains("initialization of filter 'WebAuthentication' failed")
        && output.contains("GET / 503") && output.contains("GET /start/FIRSTspirit.jnlp?app=client 503"));
    // jump is mapped: JumpToServlet starts and ends there too
    assertTrue(output, output.contains("GET /jump?url=/fs5webmon/index.jsp 500") && output.contains("JumpToServlet.init"));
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
        // SetupManager.createJettyClassLoader: server/jetty/lib, server/jetty/jsp and the server's classes
        final List<URL> urls = new ArrayList<>();
        for (final String dir : new String[]{"lib", "jsp"}) {
          for (final File jar : new File(getHost().getBaseDir(), "server/jetty/" + dir).listFiles()) {
            urls.add(jar.toURI().toURL());
          }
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

  /** The entries below each web-resource folder of the component go to the web app's root, as createWar puts them. */
  private static void extractPages(final ZipFile zip, final WebAppDescriptor component, final File dir) throws Exception {
    for (final AbstractDescriptor.ResourceDescriptor resource : component.getWebResources()) {
      for (final ZipEntry entry : Collections.list(zip.entries())) {
        if (!entry.isDirectory() && entry.getName().startsWith(resource.getResource())) {
          final File file = new File(dir, entry.getName().substring(resource.getResource().length()));
          file.getParentFile().mkdirs();
          Files.copy(zip.getInputStream(entry), file.toPath());
        }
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
        final WebAppDescriptor component = module.getComponentByName(WebAppDescriptor.class, app[1] + "WebComponent");
        final File webInf = new File(serverManager.getProperty(type.getPathPropertyKey()), "WEB-INF");
        webInf.mkdirs();
        Files.write(new File(webInf, "web.xml").toPath(), WebApplicationXmlMerge.replaceHostAndPort(
            new String(zip.getInputStream(zip.getEntry(component.getWebXml())).readAllBytes(), StandardCharsets.UTF_8), serverManager).getBytes(StandardCharsets.UTF_8));
        extractPages(zip, component, webInf.getParentFile());
        server.getManager(JettyManager.class).addWebApplication(serverManager.getProperty(type.getContextPathPropertyKey()), webInf.getParent());
      }
      // the root's pages once more, without its filter, in a context of their own: JSP precompiles the start page
      final File pages = new File(root, "work/pages");
      extractPages(zip, module.getComponentByName(WebAppDescriptor.class, "RootWebComponent"), pages);
      server.getManager(JettyManager.class).addWebApplication("/pages", pages.getPath());
    }

    final String base = "http://localhost:" + serverManager.getIntProperty("HTTP_PORT");
    for (final String path : new String[]{"/jnlp/nokey/clientjar/fs-client.jar", "/fs5webmon/do.InfoServlet", "/login.jsp?loginTargetId=42", "/",
        "/start/FIRSTspirit.jnlp?app=client", "/jump?url=/fs5webmon/index.jsp", "/pages/index.jsp?jsp_precompile"}) {
      final HttpURLConnection get = (HttpURLConnection) new URL(base + path).openConnection();
      System.out.println("GET " + path + ' ' + get.getResponseCode());
      if (get.getResponseCode() == 200) {
        System.out.println(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      }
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
