package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.LoadInfo;
import de.galbevo.firstspirit.io.servlet.admin.util.ProjectStatisticDataInfo;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;
import de.galbevo.firstspirit.store.access.ProjectComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for analyzing the load of the server on a memory and disk level.
 * <p>
 * With the 'use' parameter set to the project table value, memory statistics
 * of the projects are shown instead, sorted by the optional 'order' parameter.
 */
public class MemoryStatusServlet extends AdminServlet {

  /**
   * the serial version uid
   */
  private static final long serialVersionUID = 6295521077286668462L;

  /**
   * parameter 'use' value for open project table
   */
  private static final String PROJECT_TABLE = "projectsTable";

  /**
   * the HTMl template for the project table
   */
  protected static final String MEMORY_PROJECT_STATUS_TEMPLATE = "MemoryStatusServletProject";

  /**
   * the HTMl template for the server
   */
  protected static final String MEMORY_STATUS_TEMPLATE = "MemoryStatusServlet";

  /**
   * the name of the template context 'projects'
   */
  protected static final String PROJECTS_CONTEXT = "Projects";

  /**
   * the name of the template context 'project statistics'
   */
  protected static final String PROJECT_STATISTICS_CONTEXT = "ProjectStatistics";

  /**
   * the name of the template context 'load info'
   */
  protected static final String LOAD_INFO_CONTEXT = "loadInfo";


  /**
   * @see AdminServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException  {
    // Returns without writing anything here when the caller is not a project admin.
    if (!isProjectAdmin(req, res)) {
      return;
    }

    final WebConnection con = this.getConnection(req);
    if (con != null) {
      res.setContentType("text/html; charset=UTF-8");
      setNoCacheHeader(res);
      PrintWriter out = res.getWriter();
      String use = this.getParameter(req, "use");
      final ExtendedResourceBundle bundle = this.getResourceBundle(req);
      try {
        // Any other value of use, including none, shows the server-wide memory and disk overview.
        if (use != null && PROJECT_TABLE.equals(use)) {
          String orderSt = this.getParameter(req, "order");
          ProjectComparator.Order order;
          if (orderSt != null) {
            order = ProjectComparator.Order.forName(orderSt);
          } else {
            // Without an order parameter, projects are sorted by used memory.
            order = ProjectComparator.Order.USEDMEMORY;
          }
          List<Project> l = new ArrayList<Project>();
          Collections.addAll(l, con.getService(AdminService.class).getProjectStorage().getProjects());
          l = getProjectList(req, l);
          final ProjectManager pm = this.getManager(ProjectManager.class);
          Map<String, Object> context = new HashMap<String, Object>();
          // Sorting happens after getProjectList, so the table and the statistics use the same
          // filtered list in the same order.
          Collections.sort(l, new ProjectComparator(order));
          context.put(PROJECTS_CONTEXT, l);
          context.put(PROJECT_STATISTICS_CONTEXT,
                ProjectStatisticDataInfo.getProjectStatisticDataInfos(l, pm));
          render(out, MEMORY_PROJECT_STATUS_TEMPLATE, context, bundle, req);
        } else {
          final ServerManager sm = this.getManager(ServerManager.class);
          final ServerStatisticLogger sl = this.getManager(ServerStatisticLogger.class);
          final LoadInfo li = new LoadInfo();
          // Index 0 is the allocated memory and index 1 the free part of it. e.g. 512 MB allocated
          // with 200 MB free gives 312 MB used.
          final long[] memInfo = sl.getMemoryStatus();
          li.setUsedMem(memInfo[0] - memInfo[1]);
          li.setAllocMem(memInfo[0]);
          li.setFreeHD(sm.getFreeHDSpace());
          li.setUsedHD(sl.getUsedHddSpace());
          li.setExportDirSize(sl.getUsedExportDirBytes());
          li.setBackupDirSize(sl.getUsedBackupDirBytes());
          Map<String, Object> context = new HashMap<String, Object>();
          context.put(LOAD_INFO_CONTEXT, li);
          render(out, MEMORY_STATUS_TEMPLATE, context, bundle, req);
        }
      } catch (RuntimeException ex) {
        // Runtime failures are rethrown as ServletException, so no flush happens on that path.
        throw new ServletException("Error getting memory status: " + ex.getMessage(), ex);
      }
      out.flush();
    }
  }
}
