/*
 * Renders project statistic pages: doGet checks project-admin rights and a connection, optionally
 * resets one project's statistics, then builds a sorted project list with one ProjectStatisticInfo
 * per project. The case-insensitive "mode" parameter picks the template: access, release or
 * resource, with any other or missing mode rendering the reset page. Release mode either gathers
 * the schedule entries of every listed project or, when "taskId" is given, hands over to the
 * inherited showScheduleEntryDetail. The reset runs before the statistics are gathered, so the
 * page rendered in the same request already shows the reset values.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.ProjectStatisticInfo;
import de.galbevo.firstspirit.io.servlet.admin.util.ScheduleEntryControlInfo;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.store.access.ProjectComparator;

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
 * * Overview of project statistics <br>
 * * can be reset for a single project <br>
 * * <br>
 * * tabular schedule entry
 *
 */
public class ProjectStatisticServlet extends ScheduleEntryDetailServlet {
    
    private static final long serialVersionUID = -7375886757259531381L;
    
    // input
    private static final String ACCESS = "access";
    private static final String RELEASE = "release";
    private static final String RESSOURCE = "ressource";
    
    // templates
    protected static final String PROJECT_RESET_STATISTIC_TEMPLATE = "ProjectStatisticServletResetStatistic";
    protected static final String PROJECT_STATISTIC_ACCESS_TEMPLATE = "ProjectStatisticServletAccess";
    protected static final String PROJECT_STATISTIC_RELEASE_TEMPLATE = "ProjectStatisticServletRelease";
    protected static final String PROJECT_STATISTIC_RESSOURCE_TEMPLATE = "ProjectStatisticServletRessource";
    
    // context variables
    protected static final String PROJECTS_CONTEXT = "projects";
    protected static final String PROJECT_STATISTICS_CONTEXT = "projectStatistics";
    protected static final String PROJECT_SCHEDULES_CONTEXT = "projectSchedules";
    protected static final String ONLY_ACTIVE_PROJECT_CONTEXT = "onlyActive";
    protected static final String ORDER_CONTEXT = "order";
    
    /**
     * * InputParameter
     * * <code>onlyActive</code>
     * * <code>project</code>
     * * <code>mode</code>
     * * <code>use</code>
     * * <code>order</code>
     * * <code>taskId</code>
     * *
     */
    public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException,
            IOException {
        if (isProjectAdmin(req, res)) {
            final WebConnection connection = getConnection(req);
            
            if (connection != null) {
                // Only the exact value "1" limits the list to active projects.
                final boolean active = "1".equals(req.getParameter(ONLY_ACTIVE_PROJECT_CONTEXT));
                final String idSt = getParameter(req, "project");
                final String use = getParameter(req, "use");
                final String orderSt = getParameter(req, ORDER_CONTEXT);
                
                initHtmlResponse(res);
                
                final PrintWriter out = res.getWriter();
                final AdminService adminService = connection.getService(AdminService.class);
                final ProjectStorage projectStorage = adminService.getProjectStorage();
                final ProjectManager projectManager = getManager(ProjectManager.class);
                final UserManager userManager = getManager(UserManager.class);
                
                // Resets the statistic of the project named by "project" and saves all project
                // statistics, only on a POST with use=reset. A missing or non-numeric ID makes new
                // Long throw, which ends up as a ServletException.
                if (use != null && "reset".equalsIgnoreCase(use) && isPostRequest(req)) {
                    try {
                        projectManager.getProjectStatistic(new Long(idSt)).resetStatisticInfo();
                        projectManager.saveProjectStatistics();
                    }
                    catch (final Exception ex) {
                        // Only the message of the failure is carried into the ServletException;
                        // the original exception is not passed as its cause.
                        throw new ServletException("Unable to reset statistic: " + ex.getMessage());
                    }
                }
                
                ProjectComparator.Order order = ProjectComparator.Order.NAME;
                
                // Unlike ProjectInfoServlet, an empty order value also reaches forName here; any
                // exception it throws leaves the NAME default.
                if (orderSt != null) {
                    try {
                        order = ProjectComparator.Order.forName(orderSt);
                    }
                    catch (final Exception ex) {
                        // unknown order name: sort by Order.NAME
                    }
                }
                
                final List<Project> projects;
                
                if (active) {
                    projects = getProjectList(req, Arrays.asList(projectStorage.getProjects(true)));
                }
                else {
                    projects = getProjectList(req, Arrays.asList(projectStorage.getProjects()));
                }
                
                // Sorting happens before the statistic infos are built, so projectStatistics
                // follows the same order as projects.
                Collections.sort(projects, new ProjectComparator(order));
                
                final Map<String, Object> context = new HashMap<String, Object>();
                context.put(PROJECTS_CONTEXT, projects);
                final List<ProjectStatisticInfo> projectStatistics = new ArrayList<ProjectStatisticInfo>();
                
                // One info per project, in sorted order, so the i-th statistic belongs to the i-th
                // project in the context.
                for (final Project project : projects) {
                    final ProjectStatisticInfo projectStatistic = new ProjectStatisticInfo(project, projectManager,
                            userManager);
                    projectStatistics.add(projectStatistic);
                }
                
                context.put(ORDER_CONTEXT, order);
                context.put(ONLY_ACTIVE_PROJECT_CONTEXT, active);
                context.put(PROJECT_STATISTICS_CONTEXT, projectStatistics);
                
                final String mode = getParameter(req, "mode");
                
                if (ACCESS.equalsIgnoreCase(mode)) {
                    // statistic data from all projects
                    render(out, PROJECT_STATISTIC_ACCESS_TEMPLATE, context, getResourceBundle(req), req);
                }
                else if (RELEASE.equalsIgnoreCase(mode)) {
                    final String taskId = getParameter(req, "taskId");
                    
                    // Without a task ID the release view lists schedules for every project; with
                    // one it shows a single entry's detail instead.
                    if (taskId == null) {
                        // schedule entrys from all projects
                        final List<List<ScheduleEntryControlInfo.ScheduleEntryInfo>> projectSchedules = new ArrayList<List<ScheduleEntryControlInfo.ScheduleEntryInfo>>();
                        
                        for (final Project project : projects) {
                            // Builds one info list per project, giving a list of lists parallel to
                            // projects; the schedule storage is fetched again for each project.
                            final List<ScheduleEntryControlInfo.ScheduleEntryInfo> list = ScheduleEntryControlInfo.ScheduleEntryInfo
                                    .getScheduleEntryInfos(adminService.getScheduleStorage()
                                            .getScheduleEntries(project), userManager);
                            
                            projectSchedules.add(list);
                        }
                        
                        context.put(PROJECT_SCHEDULES_CONTEXT, projectSchedules);
                        render(out, PROJECT_STATISTIC_RELEASE_TEMPLATE, context, getResourceBundle(req), req);
                    }
                    else {
                        // detail information of a single schedule entry
                        showScheduleEntryDetail(taskId, adminService, context, req, res, out);
                    }
                }
                else if (RESSOURCE.equalsIgnoreCase(mode)) {
                    // Resource view gets the same context as the access view, just a different
                    // template.
                    render(out, PROJECT_STATISTIC_RESSOURCE_TEMPLATE, context, getResourceBundle(req), req);
                }
                else {
                    // reset
                    render(out, PROJECT_RESET_STATISTIC_TEMPLATE, context, getResourceBundle(req), req);
                }
                
                // Flushed once here after whichever template or detail view was rendered.
                out.flush();
            }
        }
    }
}
