/*
 * Serves the admin views of the server's threads and picks one by the "use" parameter. It can show
 * one thread in detail, take a full thread dump (only on POST), show the list controls, or, by
 * default, list all threads. For a dump, the text comes from the ServerManager MBean through the
 * admin service. It is parsed and analysed, then rendered with three groupers the templates can
 * use. The raw dump text is kept in the session under "lastRequestedDataValue". Ajax requests
 * append to that list, and a full-page dump request starts it over.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.ThreadInfo;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.tda.Analyzer;
import de.galbevo.tda.DefaultAnalyzerImpl;
import de.galbevo.tda.LockGrouper;
import de.galbevo.tda.ThreadDump;
import de.galbevo.tda.ThreadDumpParser;
import de.galbevo.tda.TopLineGrouper;
import de.galbevo.tda.TraceGrouper;

import java.io.ByteArrayInputStream;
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
 * Dumps the currently active FirstSpirit threads.
 */
@SuppressWarnings({"unchecked", "ThrowableResultOfMethodCallIgnored"})
public class ThreadsServlet extends AdminServlet {

  private static final long serialVersionUID = 4789029639661652250L;
  private static final String LREQ_TYPE_ID = "threadDumps";
  // Passed as the only constructor argument of the TopLineGrouper created for a dump.
  private static final int GROUPER_TOP_LINES = 2;

  // context
  protected static final String THREADS_TEMPLATE_DUMP = "ThreadsServletDump";
  protected static final String THREADS_TEMPLATE_LIST_CONTROL = "ThreadsServletListControl";
  protected static final String THREADS_TEMPLATE_LIST_DATA = "ThreadsServletListData";
  protected static final String THREADS_TEMPLATE_DETAIL = "ThreadsServletDetail";
  protected static final String SINGLE_THREAD_TEMPLATE = "ThreadsServletSingle";
  protected static final String THREAD_INFOS_CONTEXT = "threadInfos";
  protected static final String THREAD_INFO_CONTEXT = "threadInfo";
  protected static final String THREAD_DUMP_CONTEXT = "threadDump";
  protected static final String THREAD_DUMP_LIST_CONTEXT = "threadDumpList";
  protected static final String DUMP_COUNT_CONTEXT = "dumpCount";
  protected static final String DUMP_INTERVAL_CONTEXT = "dumpInterval";
  protected static final String TRACE_GROUPER_CONTEXT = "traceGrouper";
  protected static final String TOPLINE_GROUPER_CONTEXT = "topLineGrouper";
  protected static final String LOCK_GROUPER_CONTEXT = "lockGrouper";
  protected static final String TAB_INDEX_CONTEXT = "tabIndex";

  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    // Everything below, including the final flush, runs only when isProjectAdmin returns true.
    if (isProjectAdmin(req, res)) {
      final ExtendedResourceBundle bundle = getResourceBundle(req);
      final Map<String, Object> context = new HashMap<String, Object>();
      initHtmlResponse(res);
      final PrintWriter out = res.getWriter();

      final String pUse = getParameter(req, "use");

      if ("detail".equals(pUse)) {
        final String pThreadId = getParameter(req, "id");
        // A missing or non-numeric id makes parseLong throw NumberFormatException before the
        // manager is asked.
        final long threadId = Long.parseLong(pThreadId);
        final ThreadInfo threadInfo = getManager(ServerManager.class).getThread(threadId);
        // An unknown thread id renders the error view instead and returns before the flush at the
        // end.
        if (threadInfo == null) {
          doShowError(req, res);
          return;
        }
        context.put(THREAD_INFO_CONTEXT, threadInfo);
        render(out, THREADS_TEMPLATE_DETAIL, context, bundle, req);
      } else if ("dump".equals(pUse) && isPostRequest(req)) {
        // The reply of the "dumpThreads" call is cast to String, so the whole dump arrives as one
        // text.
        final String threadDump = (String) getConnection(req).getService(AdminService.class).getServerInfo("de.galbevo.firstspirit.manager:type=ServerManager", "dumpThreads", true);
        // remember the type of the requested data in the session
        req.getSession().setAttribute("lastRequestedDataType", LREQ_TYPE_ID);

        // initialize grouper
        context.put(TRACE_GROUPER_CONTEXT, new TraceGrouper());
        context.put(TOPLINE_GROUPER_CONTEXT, new TopLineGrouper(GROUPER_TOP_LINES));
        context.put(LOCK_GROUPER_CONTEXT, new LockGrouper());

        // getBytes uses the platform default charset, and the parser reads those bytes back as a
        // stream of dumps.
        final List<ThreadDump> threadDumps = ThreadDumpParser.parse(new ByteArrayInputStream(threadDump.getBytes()));
        final Analyzer analyzer = new DefaultAnalyzerImpl(threadDumps);
        // The templates get both this analysed list and the raw dump text.
        final List<ThreadDump> threadDumpList = analyzer.getThreadDumps();

        final String pResponse = getParameter(req, "response");

        if ("ajax".equals(pResponse)) {
          // set tab index
          final String pTab = getParameter(req, "tab");
          // The tab index defaults to 1 when no tab parameter is sent; a non-numeric value throws
          // NumberFormatException.
          final int tabIndex = pTab != null ? Integer.parseInt(pTab) : 1;
          // we have to get the values from the session and append the current dump
          final List<String> threadDumpListForSession = getLastRequestDataValue(req, LREQ_TYPE_ID, List.class, new ArrayList());
          threadDumpListForSession.add(threadDump);
          req.getSession().setAttribute("lastRequestedDataValue", threadDumpListForSession);

          context.put(TAB_INDEX_CONTEXT, tabIndex);
          context.put(THREAD_DUMP_LIST_CONTEXT, threadDumpList);
          context.put(THREAD_DUMP_CONTEXT, threadDump);
          context.put(THREAD_INFOS_CONTEXT, null);
          context.put(THREAD_INFO_CONTEXT, null);
          render(out, SINGLE_THREAD_TEMPLATE, context, bundle, req);
        } else {
          // just create a new list containing the current dump
          final List<String> threadDumpListForSession = new ArrayList<String>();
          threadDumpListForSession.add(threadDump);
          req.getSession().setAttribute("lastRequestedDataValue", threadDumpListForSession);

          // set dump count and interval
          final String pCount = getParameter(req, "count");
          final String pInterval = getParameter(req, "interval");
          // Count and interval are used only when both are sent; otherwise one dump with interval
          // 0 is assumed. For example, count=5 without an interval still gives 1 and 0.
          if (pCount != null && pInterval != null) {
            final Integer count = Integer.parseInt(pCount);
            final Integer interval = Integer.parseInt(pInterval);
            context.put(DUMP_COUNT_CONTEXT, count);
            context.put(DUMP_INTERVAL_CONTEXT, interval);
          } else {
            context.put(DUMP_COUNT_CONTEXT, 1);
            context.put(DUMP_INTERVAL_CONTEXT, 0);
          }
          context.put(THREAD_DUMP_LIST_CONTEXT, threadDumpList);
          context.put(THREAD_DUMP_CONTEXT, threadDump);
          // The full dump view always opens on tab 0, unlike the ajax path.
          context.put(TAB_INDEX_CONTEXT, 0);
          context.put(THREAD_INFOS_CONTEXT, null);
          context.put(THREAD_INFO_CONTEXT, null);
          render(out, THREADS_TEMPLATE_DUMP, context, bundle, req);
        }
      } else if ("listcontrol".equals(pUse)) {
        render(out, THREADS_TEMPLATE_LIST_CONTROL, context, bundle, req);
      } else {
        final List<ThreadInfo> threadInfos = getManager(ServerManager.class).getThreads();
        // Collections.reverse works in place, so the list the template gets is in the opposite
        // order to the one getThreads returned.
        Collections.reverse(threadInfos);
        context.put(THREAD_INFOS_CONTEXT, threadInfos);
        context.put(THREAD_INFO_CONTEXT, null);
        context.put(THREAD_DUMP_CONTEXT, null);
        render(out, THREADS_TEMPLATE_LIST_DATA, context, bundle, req);
      }

      out.flush();
    }
  }
}
