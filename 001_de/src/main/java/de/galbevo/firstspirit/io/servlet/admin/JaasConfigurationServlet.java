package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.AuthenticationManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet used to manage the configuration of FirstSpirit JAAS security layer.
 */
public class JaasConfigurationServlet extends AdminServlet {

  private static final long serialVersionUID = -4401088222002389628L;

  private static final String LREQ_TYPE_ID = "jaasConf";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the servlet is doing a
   * edit request.
   */
  protected static final String EDIT_TEMPLATE = "JaasConfigurationServlet";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the configuration is saved.
   */
  protected static final String SUCCESS_TEMPLATE = "JaasConfigurationServletSuccess";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the configuration is saved
   * and errors occured.
   */
  protected static final String ERROR_TEMPLATE = "JaasConfigurationServletError";

  protected static final String CONFIG_CONTEXT = "configContent";

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // Only server admins get a response. Everyone else receives nothing from this servlet.
    if (isServerAdmin(req, res)) {
      WebConnection connection = getConnection(req);
      ExtendedResourceBundle bundle = getResourceBundle(req);
      Map<String, Object> context = new HashMap<String, Object>();
      initHtmlResponse(res);
      PrintWriter out = res.getWriter();
      // Any failure while reading the configuration is reported through "stackTrace". The edit
      // page is still rendered, just without content.
      try {
        AuthenticationManager authenticationManager = connection.getManager(AuthenticationManager.class);
        InputStream inputStream = authenticationManager.getConfiguration();
        String jaasConf = FileUtilities.inputStreamToString(inputStream);
        // The stream is closed only on success, so if reading throws, it is left open.
        inputStream.close();

        //save last requested data
        req.getSession().setAttribute("lastRequestedDataType", LREQ_TYPE_ID);
        // The raw configuration text is stored as the last requested value for this session.
        req.getSession().setAttribute("lastRequestedDataValue", jaasConf);
        context.put(CONFIG_CONTEXT, jaasConf);
      } catch (Exception e) {
        context.put("stackTrace", e.toString());
      }

      render(out, EDIT_TEMPLATE, context, bundle, req);
      out.flush();
    }
  }

  // saves the JAAS configuration
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    if (isServerAdmin(req, res)) {
      // Line endings are normalized to LF before saving. A missing parameter falls through to
      // doGet and shows the editor.
      String jaasConf = StringUtil.replaceEOLWithLF(getParameter(req, "jaasconf"));

      if (jaasConf != null) {
        WebConnection connection = getConnection(req);
        ExtendedResourceBundle bundle = getResourceBundle(req);
        Map<String, Object> context = new HashMap<String, Object>();
        initHtmlResponse(res);
        PrintWriter out = res.getWriter();

        // An empty configuration is never saved, and no response is rendered for it.
        if (!"".equals(jaasConf)) {
          try {
            AuthenticationManager authenticationManager = connection.getManager(AuthenticationManager.class);
            // getBytes() uses the platform default charset, so non-ASCII text depends on the
            // server's encoding.
            authenticationManager.saveConfiguration(new ByteArrayInputStream(jaasConf.getBytes()));

            context.put(CONFIG_CONTEXT, jaasConf);
            render(out, SUCCESS_TEMPLATE, context, bundle, req);
          } catch (Exception ex) {
            // Save errors render the error template containing only the exception's toString.
            context.put("stackTrace", ex.toString());

            render(out, ERROR_TEMPLATE, context, bundle, req);
            out.flush();
          }
        }
      } else {
        doGet(req, res);
      }
    }
  }

}
