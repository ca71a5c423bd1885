/*
 * Shows the web app XML configuration, read from the ServerManager, to project admins. A POST that
 * carries the "webappXML" parameter stores new content, but only for server admins. The stored
 * text is then rendered back with a success flag. A POST without that parameter is answered like a
 * GET.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the current web app XML configuration and provides a form to change it.
 *
 */
public class WebappConfigurationServlet extends AdminServlet {

  private static final long serialVersionUID = 2221191932446470713L;

  // context
  protected static final String WEBAPP_CONF_TEMPLATE = "WebappConfigurationServlet";
  protected static final String WRAPPER_PROPERTIES_CONTEXT = "webappXML";
  protected static final String RESULT_MESSAGE_CONTEXT = "resultMessage";

  @Override
  public void doGet(final javax.servlet.http.HttpServletRequest req, final javax.servlet.http.HttpServletResponse res) throws javax.servlet.ServletException, IOException {
    // project admins are allowed to view...
    if (isProjectAdmin(req, res)) {
      final String webappXML = getManager(ServerManager.class).getWebappXML();
      final ExtendedResourceBundle bundle = getResourceBundle(req);
      final Map<String, Object> context = new HashMap<String, Object>();

      // some conf. stuff
      initHtmlResponse(res);
      final PrintWriter out = res.getWriter();

      context.put(WRAPPER_PROPERTIES_CONTEXT, webappXML);
      // A null result message marks a plain view; after saving, it is set to true.
      context.put(RESULT_MESSAGE_CONTEXT, null);
      render(out, WEBAPP_CONF_TEMPLATE, context, bundle, req);

      out.flush();
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Without the webappXML parameter the POST is handled exactly like a GET, with the project
    // admin check.
    if (getParameter(req, WRAPPER_PROPERTIES_CONTEXT) != null) {
      // ...but only server admins are allowed to change!
      if (isServerAdmin(req, res)) {
        final ExtendedResourceBundle bundle = getResourceBundle(req);
        final Map<String, Object> context = new HashMap<String, Object>();

        initHtmlResponse(res);
        final PrintWriter out = res.getWriter();
        // replace line endings with unix line endings
        final String confContent = StringUtil.replaceEOLWithLF(getParameter(req, WRAPPER_PROPERTIES_CONTEXT));

        getManager(ServerManager.class).setWebappXML(confContent);

        // The page shows the text as stored after conversion, not the raw submitted text.
        context.put(WRAPPER_PROPERTIES_CONTEXT, confContent);
        context.put(RESULT_MESSAGE_CONTEXT, true);
        render(out, WEBAPP_CONF_TEMPLATE, context, bundle, req);

        out.flush();
      }
    } else {
      doGet(req, res);
    }
  }

}
