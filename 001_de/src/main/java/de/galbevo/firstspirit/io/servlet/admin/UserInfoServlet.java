/*
 * Shows user login statistics to project admins. With an "id" parameter it shows one user together
 * with all projects. Without one it lists users, filtered by an optional search pattern and sorted
 * by a chosen order, and cuts the list into pages of 25. The page number, previous and next pages,
 * and a "page / pages" index are computed from the "site" parameter and the size of the filtered
 * list. Each user shown gets a UserStatisticInfo built from it.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserComparator;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.UserStatisticInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A <code>UserInfoServlet</code> shows login statistics for all registered users.
 * If a user ID is passed via <code>id</code> parameter, a detail view of that user is shown.
 */
public class UserInfoServlet extends AdminServlet {

  private static final long serialVersionUID = 3923039580332550997L;
  private static final int DEF_SHOW_LINES = 25;

  // context
  protected static final String USERS_CONTEXT = "users";
  protected static final String USER_CONTEXT = "user";
  protected static final String USER_STATISTIC_CONTEXT = "userStatistic";
  protected static final String USER_STATISTICS_CONTEXT = "userStatistics";
  protected static final String PROJECTS_CONTEXT = "projects";
  protected static final String PREV_CONTEXT = "prevSite";
  protected static final String NEXT_CONTEXT = "nextSite";
  protected static final String SITEINDEX_CONTEXT = "siteIndex";
  protected static final String USER_INFO_TEMPLATE = "UserInfoServlet";
  protected static final String USER_DETAIL_TEMPLATE = "UserInfoServletDetail";

  @Override
  @SuppressWarnings("unchecked")
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    if (isProjectAdmin(req, res)) {
      final WebConnection connection = getConnection(req);
      // Without a connection nothing is written, not even the content type.
      if (connection != null) {
        res.setContentType("text/html; charset=UTF-8");
        setNoCacheHeader(res);

        final PrintWriter out = res.getWriter();
        final String id = getParameter(req, "id");

        if (id != null) {
          // detail view of an user
          doGetUser(req, out, connection, new Long(id));
        } else {
          // list all users
          doGetUsers(req, out, connection);
        }

        out.flush();
      }
    }
  }

  /**
   * Builds the paged user list from the request parameters "order", "site" and "pattern", then
   * renders it.
   */
  private void doGetUsers(final HttpServletRequest req, final PrintWriter out, final WebConnection connection) throws ServletException, IOException {
    final String orderSt            = getParameter(req, "order");
    UserComparator.Order order      = UserComparator.Order.NAME;
    if (orderSt != null) {
      try {
        // If forName fails with any exception, such as for an unknown name, the order stays NAME.
        order = UserComparator.Order.forName(orderSt);
      } catch (final Exception e) {
        // unknown order, keep the default
      }
    }

    // process browser-controls:
    // parse the current site (begins with 1. site = 0)
    final String pSite    = getParameter(req, "site");
    // Pages are zero-based: site=0 is the first page and appears as 1 in the page index.
    final int site        = pSite != null ? Integer.parseInt(pSite) : 0;
    // determine previous and next site
    final int prev        = site - 1;
    final int next        = site + 1;
    // get the filter / search pattern
    final String searchPattern      = getParameter(req, "pattern");
    final AdminImpl adminService    = (AdminImpl)connection.getService(AdminService.class);

    // get all users
    List<User> users = searchPattern != null ? (!"".equals(searchPattern) ? getUserList(req, adminService.findUsers(searchPattern)) : getUserList(req, adminService.getUsers())) : getUserList(req, adminService.getUsers());
    Collections.sort(users, new UserComparator(order));

    final Map<String,Object> context = new HashMap<String,Object>();
    // Page count rounded up: 60 users give ceil(60/25)=3 pages. 0 users give 0 pages, which the
    // index shows as 1.
    final int maxSites = (int)Math.ceil(users.size()*1. / DEF_SHOW_LINES);
    context.put(SITEINDEX_CONTEXT, (site + 1) + " / " + (maxSites > 0 ? maxSites : 1));
    // Previous and next hold false when there is no such page, otherwise the page number. With 3
    // pages, site=2 gives prev 1 and next false.
    context.put(PREV_CONTEXT, prev < 0 ? false : prev);
    context.put(NEXT_CONTEXT, next >= maxSites ? false : next);
    // cut-off process: build a sublist
    users = users.subList( (site * DEF_SHOW_LINES), (next * DEF_SHOW_LINES <= users.size() ? next * DEF_SHOW_LINES : users.size()) );

    final List<UserStatisticInfo> userStatisticInfos  = new ArrayList<UserStatisticInfo>();
    // One statistic entry per user on this page, in the same sorted order.
    for (final User user : users) {
      userStatisticInfos.add(new UserStatisticInfo(user));
    }

    List<Project> projects = new ArrayList<Project>();
    final ProjectStorage projectStorage = adminService.getProjectStorage();
    Collections.addAll(projects, projectStorage.getProjects());
    projects = getProjectList(req, projects);
    context.put(USERS_CONTEXT, users);
    context.put(USER_STATISTICS_CONTEXT, userStatisticInfos);
    render(out, USER_INFO_TEMPLATE, context, getResourceBundle(req), req);
  }

  /**
   * Detail view: loads the user by id and renders it with its statistics and every project in the
   * project storage.
   */
  private void doGetUser(final HttpServletRequest req, final PrintWriter out, final WebConnection connection, final long id) throws ServletException, IOException {
    final AdminService adminService   = connection.getService(AdminService.class);
    final UserStorage userStorage     = adminService.getUserStorage();
    final User user                   = userStorage.getUserByID(id);
    final Map<String,Object> context  = new HashMap<String,Object>();
    // Arrays.asList gives a fixed-size list view over the returned array.
    final List<Project> projects      = Arrays.asList(adminService.getProjectStorage().getProjects());
    context.put(USER_CONTEXT, user);
    context.put(USER_STATISTIC_CONTEXT, new UserStatisticInfo(user));
    context.put(PROJECTS_CONTEXT, projects);
    render(out, USER_DETAIL_TEMPLATE, context, getResourceBundle(req), req);
  }

}
