package de.galbevo.firstspirit.webserver;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.ServerEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalWebServerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void deployStateQueriesCloseTheDirectory() throws Exception {
    final Path webApps = _tmp.getRoot().toPath();
    Files.createFile(webApps.resolve("site.war"));
    final String config = "server.webapp.path=" + webApps + "\nserver.deployment.mode=COPY\n";
    // Environment, configuration directory and context.ini in one proxy that holds the configuration.
    final InvocationHandler conf = (proxy, method, args) -> {
      // One handler serves three interfaces. Any method not named here returns the proxy itself,
      // so a call that fetches a directory or file comes back to this same proxy.
      switch (method.getName()) {
        case "exists":
        case "isFile":
          return true;
        // A new stream on each call, so every read of the configuration starts at the beginning.
        case "load":
          return new ByteArrayInputStream(config.getBytes(StandardCharsets.ISO_8859_1));
        default:
          return proxy;
      }
    };
    final ExternalWebServer server = new ExternalWebServer();
    server.init(null, (ServerEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ServerEnvironment.class, FileSystem.class, FileHandle.class}, conf));
    // The cast only works on a JVM whose bean is the Unix variant; elsewhere it throws
    // ClassCastException.
    final UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    final long before = os.getOpenFileDescriptorCount();
    for (int i = 0; i < 200; i++) {
      server.isDeployed("site", "/site", "/site");
    }
    // 200 queries that each left one descriptor open would raise the count by 200, well over the
    // limit of 100.
    assertTrue(os.getOpenFileDescriptorCount() - before < 100);
  }
}
