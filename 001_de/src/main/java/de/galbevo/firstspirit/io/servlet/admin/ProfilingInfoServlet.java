/*
 * Renders the profiling page for project admins who have a web connection. The "type" parameter
 * picks a sort mode for the method statistics. Two marker entries, named "@X START_TIME_SERVER"
 * and "@X START_TIME_MANAGER", are taken out of the list and turned into start-time dates. The
 * remaining statistics are sorted with MethodStatisticComparator, and the list and both dates go
 * to the template.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.server.statistic.MethodStatistic;
import de.galbevo.firstspirit.server.statistic.MethodStatisticComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin profiling info page.
 */
public class ProfilingInfoServlet extends AdminServlet {

  private static final long serialVersionUID = 6506358952830522261L;

  protected static final String METHOD_STATISTICS_CONTEXT = "methodStatistics";
  protected static final String START_TIME_SERVER_CONTEXT = "startTimeServer";
  protected static final String START_TIME_MANAGER_CONTEXT = "startTimeManager";
  protected static final String PROFILING_INFO_TEMPLATE = "ProfilingInfoServlet";

  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    if (isProjectAdmin(req, res)) {
      final WebConnection connection = getConnection(req);
      // Without a connection the request gets no output at all.
      if (connection != null) {
        final String type = getParameter(req, "type");
        log("ProfilingInfo was called");
        initHtmlResponse(res);
        final PrintWriter out = res.getWriter();
        Date startTimeManager = null;
        Date startTimeServer = null;
        // The sort mode starts at 8 and stays there for "reset", for a missing type and for any
        // value not matched below; "name", "request", "averageTime", "maxTime" and "minTime" map
        // to 1, 2, 4, 16 and 32.
        int compareType = 8;
        if (!"reset".equals(type)) {
          if ("name".equals(type)) {
            compareType = 1;
          } else if ("request".equals(type)) {
            compareType = 2;
          } else if ("averageTime".equals(type)) {
            compareType = 4;
          } else if ("maxTime".equals(type)) {
            compareType = 16;
          } else if ("minTime".equals(type)) {
            compareType = 32;
          }
        }
        // no statistics source is wired in, so the list is always empty
        final List tempList = Collections.emptyList();
        // With the empty list this logs "Found 0 infos", the loop below never runs, both start
        // dates stay null and an empty list is rendered.
        log("Found " + tempList.size() + " infos");
        final List<MethodStatistic> methodStatistics = new ArrayList<MethodStatistic>(tempList.size());
        for (final Object item : tempList) {
          final MethodStatistic statistic = (MethodStatistic) item;
          // The two marker entries store a point in time in their total duration, read as epoch
          // milliseconds by Date, and are never added to the sorted list.
          if ("@X START_TIME_SERVER".equals(statistic.getName())) {
            startTimeServer = new Date(statistic.getTotalDuration());
          } else if ("@X START_TIME_MANAGER".equals(statistic.getName())) {
            startTimeManager = new Date(statistic.getTotalDuration());
          } else {
            methodStatistics.add(statistic);
          }
        }
        // The sort runs only on the remaining statistics, so the markers do not affect the order.
        Collections.sort(methodStatistics, new MethodStatisticComparator(compareType));
        final Map<String, Object> context = new HashMap<String, Object>();
        context.put(METHOD_STATISTICS_CONTEXT, methodStatistics);
        // A start time is null in the context when its marker entry was not found.
        context.put(START_TIME_SERVER_CONTEXT, startTimeServer);
        context.put(START_TIME_MANAGER_CONTEXT, startTimeManager);
        render(out, PROFILING_INFO_TEMPLATE, context, getResourceBundle(req), req);
        out.flush();
      }
    }
  }


}
