/*
 * Lists the MBean properties registered with the MBeanPropertyLogger kept in the servlet context,
 * for project administrators. The logger is looked up under its class name, the same key the
 * context listener clears on shutdown, so without it the page shows only a notice. Memory pool
 * entries are filtered out before the names reach the template.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.server.statistic.MBeanPropertyLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that shows the mbean properties registered at the MBeanPropertyLogger found in the servlet context.
 */
public class CustomStatisticsServlet extends AdminServlet
{
  private static final long serialVersionUID = 2093411106415264713L;

  /**
   * The custom statistics template.
   */
  protected static final String CUSTOM_STATISTICS_TEMPLATE = "CustomStatisticsServlet";

  protected static final String MBEAN_NAMES_CONTEXT = "mbeanNames";

  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException
  {
    if (isProjectAdmin(req, res))
    {
      final ExtendedResourceBundle bundle = getResourceBundle(req);
      final Map<String, Object> context = new HashMap<String, Object>();

      initHtmlResponse(res);
      final PrintWriter out = res.getWriter();
      final String loggerName = MBeanPropertyLogger.class.getName();
      // Without a stored logger, the same message goes to the servlet log and to the page, and no
      // template is rendered.
      final MBeanPropertyLogger logger = (MBeanPropertyLogger) getServletContext().getAttribute(loggerName);
      if (logger == null)
      {
        final String message = "no logger '" + loggerName + '\'';
        log(message);
        out.write(message);
      }
      else
      {
        final List<String> registeredMBeans = logger.getRegisteredMBeanProperties();

        // leave out the memory pool mbeans
        List<String> registeredMBeansNew = new ArrayList<String>();
        // Substring test: a name such as java.lang:type=MemoryPool,name=Eden Space is dropped, and
        // the rest keep their order.
        for (String mbean : registeredMBeans)
          if (!mbean.contains("java.lang:type=MemoryPool"))
            registeredMBeansNew.add(mbean);

        context.put(MBEAN_NAMES_CONTEXT, registeredMBeansNew);
        render(out, CUSTOM_STATISTICS_TEMPLATE, context, bundle, req);
      }
      out.flush();
    }
  }

}
