package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.LayerInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for displaying database layers.
 */
public class DatabaseLayerInfoServlet extends AdminServlet {

  private static final long serialVersionUID = -2824853773352546955L;

  /**
   * The template name.
   */
  protected static final String LAYER_TEMPLATE = "DatabaseLayerInfoServlet";

  /**
   * The template name if a parameter is set to status.
   */
  protected static final String STATUS_TEMPLATE = "DatabaseLayerInfoServletStatus";

  /**
   * The context entry for database configurations.
   */
  protected static final String DATABASE_CONF_CONTEXT = "databaseLayers";

  /**
   * The context entry for projects.
   */
  protected static final String PROJECTS_CONTEXT = "projects";

  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    if (isProjectAdmin(req, res)) {
      final WebConnection connection = getConnection(req);
      doShowList(req, res, connection);
    }
  }

  /**
   * Shows the database layer info page.
   *
   * @param req        The servlet request.
   * @param res        The servlet response.
   * @param connection The web connection to use.
   * @throws ServletException Whenever a servlet exception occurs.
   * @throws IOException      Whenever an IO error occurs.
   */
  public void doShowList(final HttpServletRequest req, final HttpServletResponse res, final ServerConnection connection)
      throws ServletException, IOException {
    // Shows the layers of the projects this request selects; full layer details depend on whether
    // the user is a server admin.
    final AdminService adminService = connection.getService(AdminService.class);
    final ExtendedResourceBundle bundle = getResourceBundle(req);
    final Map<String, Object> context = new HashMap<String, Object>();
    // The writer is taken after initHtmlResponse, so it writes in the charset set there.
    initHtmlResponse(res);

    final PrintWriter out = res.getWriter();

    // The project list is narrowed by the request's selection, and only the layers of those
    // projects are collected.
    final List<Project> projectList = getProjectList(req, Arrays.asList(adminService.getProjectStorage().getProjects()));
    final List<Layer> layerList = getLayerList(req, projectList);

    // The admin flag is passed through so that LayerInfo can decide which details to show.
    final List<LayerInfo> contextLayerInfos = LayerInfo.getLayerInfos(layerList, connection.getUser().isAdmin());
    context.put(DATABASE_CONF_CONTEXT, contextLayerInfos);

    // if the parameter mode is set to "status" this servlet displays the status
    // template, which also gets the selected projects
    final String mode = getParameter(req, "mode");
    // Any mode other than "status", including a missing one, falls back to the plain layer
    // template.
    if ("status".equals(mode)) {
      context.put(PROJECTS_CONTEXT, projectList);
      render(out, STATUS_TEMPLATE, context, bundle, req);
    } else {
      render(out, LAYER_TEMPLATE, context, bundle, req);
    }

    out.flush();
  }
}
