package de.galbevo.firstspirit.io.servlet.admin;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.LayerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/** The database layer page is sent in the UTF-8 its content type names, served by Jetty. */
public class DatabaseLayerInfoServletTest {

  private static final String LAYER_NAME = "Schicht Übersicht €";

  @Test
  public void layerNamesArriveInUtf8() throws Exception {
    final Server server = new Server();
    final ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    final ServletContextHandler handler = new ServletContextHandler();
    handler.addServlet(new ServletHolder(new LayerPage()), "/layers");
    server.setHandler(handler);
    server.start();
    try {
      final HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/layers").openConnection();
      try (InputStream in = http.getInputStream()) {
        final String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(http.getContentType() + ": " + page, page.contains(LAYER_NAME));
      }
    } finally {
      server.stop();
    }
  }

  /** Shows one layer to a user without admin rights and prints the names of the layers it is given. */
  private static final class LayerPage extends DatabaseLayerInfoServlet {
    @Override
    public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
      doShowList(req, res, stub(ServerConnection.class));
    }

    @Override
    protected ExtendedResourceBundle getResourceBundle(final HttpServletRequest request) {
      return null;
    }

    @Override
    protected List<Project> getProjectList(final HttpServletRequest req, final List<Project> fullProjectList) {
      return fullProjectList;
    }

    @Override
    protected List<Layer> getLayerList(final HttpServletRequest req, final List<Project> projects) {
      return Collections.singletonList(stub(Layer.class));
    }

    @Override
    protected void render(final Writer out, final String template, final Map<String, Object> context, final ExtendedResourceBundle bundle, final HttpServletRequest req) throws IOException {
      for (final Object layer : (List<?>) context.get(DATABASE_CONF_CONTEXT)) {
        out.write(((LayerInfo) layer).getName());
      }
    }
  }

  private static <T> T stub(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getService": return stub(AdminService.class);
        case "getProjectStorage": return stub(ProjectStorage.class);
        case "getProjects": return new Project[0];
        case "getUser": return stub(User.class);
        case "isAdmin": return false;
        case "getName": return LAYER_NAME;
        case "getParameterNames": return Collections.emptyList();
        default: return null;
      }
    }));
  }
}
