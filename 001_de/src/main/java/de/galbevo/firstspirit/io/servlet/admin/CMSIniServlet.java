package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet reads and sets the server's cms.ini configuration.<br/>
 * Session attributes:
 * "lastRequestedDataType" ({@link #LREQ_TYPE_ID})
 * "lastRequestedDataValue" (content of cms.ini file)
 */
public class CMSIniServlet extends AdminServlet {

  private static final long serialVersionUID = -4526272662961506501L;

  /**
   * The id of the request data type.
   */
  private static final String LREQ_TYPE_ID = "serverConf";

  /**
   * The edit template.
   */
  protected static final String EDIT_TEMPLATE = "CMSIniServlet";

  /**
   * The success template.
   */
  protected static final String SUCCESS_TEMPLATE = "CMSIniServletSuccess";

  /**
   * The error template.
   */
  protected static final String ERROR_TEMPLATE = "CMSIniServletError";

  /**
   * The key for the configuration context variable.
   */
  protected static final String CONFIG_CONTEXT = "configContent";

  /**
   * The key for the reloading context variable.
   */
  protected static final String RELOADING_CONTEXT = "reloading";

  /**
   * The key for the restarting context variable.
   */
  protected static final String RESTARTING_CONTEXT = "restarting";

  /**
   * Only server admins get past this check; the check itself is what writes the refusal response,
   * so nothing else is written here when it fails.
   */
  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    if (isServerAdmin(req, res)) {
      final WebConnection connection = getConnection(req);
      doReadConf(req, res, connection);
    }
  }

  /**
   * Reads the cms.ini and shows it.
   *
   * @param req        The servlet request.
   * @param res        The servlet response.
   * @param connection The web connection to use.
   * @throws ServletException Whenever a servlet exception occurs.
   * @throws IOException      Whenever an IO error occurs.
   */
  public void doReadConf(final HttpServletRequest req, final HttpServletResponse res,
                         final ServerConnection connection) throws ServletException, IOException {
    final ExtendedResourceBundle bundle = getResourceBundle(req);
    final Map<String, Object> context = new HashMap<String, Object>();
    initHtmlResponse(res);
    final PrintWriter out = res.getWriter();

    try {
      final String serverConf;
      // Both branches make the same call, so the type of the connection does not change the
      // result.
      if (connection instanceof WebConnection) {
        serverConf = connection.getServerConnection().getCMSIni();
      } else {
        serverConf = connection.getServerConnection().getCMSIni();
      }

      // The type and value are stored together so that the session always holds a matching pair of
      // the last requested data.
      req.getSession().setAttribute("lastRequestedDataType", LREQ_TYPE_ID);
      req.getSession().setAttribute("lastRequestedDataValue", serverConf);

      context.put(CONFIG_CONTEXT, serverConf);
    } catch (final Exception e) {
      // A failed read still renders the edit template, with the exception text in place of the
      // configuration content.
      context.put("stackTrace", e.toString());
    }

    render(out, EDIT_TEMPLATE, context, bundle, req);
    out.flush();
  }

  /**
   * A POST without a "cmsini" parameter behaves exactly like a GET and shows the current
   * configuration.
   */
  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    if (isServerAdmin(req, res)) {
      final WebConnection connection = getConnection(req);

      if (getParameter(req, "cmsini") != null) {
        doWriteConf(req, res, connection);
      } else {
        doGet(req, res);
      }
    }
  }

  /**
   * Writes the cms.ini back to the server and shows the result.
   *
   * @param req        The servlet request.
   * @param res        The servlet response.
   * @param connection The web connection to use.
   * @throws ServletException Whenever a servlet exception occurs.
   * @throws IOException      Whenever an IO error occurs.
   */
  public void doWriteConf(final HttpServletRequest req, final HttpServletResponse res, final WebConnection connection) throws ServletException, IOException {
    final ExtendedResourceBundle bundle = getResourceBundle(req);
    final Map<String, Object> context = new HashMap<String, Object>();
    initHtmlResponse(res);
    final PrintWriter out = res.getWriter();

    // The user is checked again here because this method is public and can be called without going
    // through doPost.
    if (connection.getUser().isAdmin()) {
      // Line endings are normalised to LF before storing; a null or empty parameter means nothing
      // is written and no template is rendered.
      final String ini = StringUtil.replaceEOLWithLF(getParameter(req, "cmsini"));
      final String restart = getParameter(req, "restart");

      if (ini != null && !ini.isEmpty()) {
        try {
          connection.getServerConnection().setCMSIni(ini);
          // The file must be stored before the reload, otherwise the server would reload the old
          // content.
          getManager(ServerManager.class).reloadIniFile();
          context.put(RELOADING_CONTEXT, true);

          // Reading the file back shows what the server actually stored rather than what was
          // submitted.
          context.put(CONFIG_CONTEXT, connection.getServerConnection().getCMSIni());

          // A restart happens only when "restart" is exactly "1", and only after the write and
          // reload have both succeeded.
          if (restart != null && "1".equals(restart)) {
            connection.getService(AdminService.class).restartServer();
            context.put(RESTARTING_CONTEXT, true);
          }

          render(out, SUCCESS_TEMPLATE, context, bundle, req);
        } catch (final Exception ex) {
          context.put("stackTrace", ex.toString());
          render(out, ERROR_TEMPLATE, context, bundle, req);
        }
      }
    } else {
      doShowNoPermission(out, context, bundle, req);
    }

    out.flush();
  }
}
