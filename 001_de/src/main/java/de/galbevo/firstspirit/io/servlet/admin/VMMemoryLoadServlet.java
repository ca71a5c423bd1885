/*
 * Reports the JVM memory pools to project admins. It asks the ServerManager for the pool MBean
 * names, then reads each pool's type and usage through the admin service into a MemoryPoolInfo. At
 * the same time it sums max, used, init and committed over all pools, and these sums form a last
 * "Total" row. The rows, the bean names and a timestamp are rendered either as a table or, when
 * showImages is true, as images.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.MemoryPoolInfo;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VMMemoryLoadServlet extends AdminServlet {

  private static final long serialVersionUID = 1L;

  // additional request parameter
  protected static final String PARAM_SHOW_IMAGES = "showImages";

  // templates
  protected static final String TEMPLATE_TABLE = "VMMemoryLoadServletTable";
  protected static final String TEMPLATE_IMAGES = "VMMemoryLoadServletImages";

  // context
  protected static final String TIMESTAMP_CONTEXT = "timestamp";
  protected static final String MEMORY_POOLS_CONTEXT = "memoryPools";
  protected static final String MEMORY_POOL_BEAN_NAMES_CONTEXT = "memoryPoolBeanNames";

  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    if (isProjectAdmin(req, res)) {
      final WebConnection connection        = getConnection(req);
      final AdminService adminServer        = connection.getService(AdminService.class);
      final ExtendedResourceBundle bundle   = getResourceBundle(req);
      final Map<String, Object> context = new HashMap<String, Object>();

      initHtmlResponse(res);

      final PrintWriter out = res.getWriter();

      // memory stuff
      long totalMax = 0, totalUsed = 0, totalInit = 0, totalCommitted = 0;
      final List<MemoryPoolInfo> memoryPools = new ArrayList<MemoryPoolInfo>();
      final List<String> beanNames = getManager(ServerManager.class).getMemoryPoolMXBeanNames();
      for (final String mBeanName : beanNames) {
        final MemoryPoolInfo memoryPoolInfo = new MemoryPoolInfo();
        // The pool name is the text after the last '='; for example, "type=MemoryPool,name=X"
        // gives "X". A name without '=' is kept whole, since lastIndexOf returns -1.
        memoryPoolInfo.setName(mBeanName.substring(mBeanName.lastIndexOf("=") + 1));
        final String type = (String) adminServer.getServerInfo(mBeanName, "Type", true);
        memoryPoolInfo.setType(type);

        // Usage comes back as CompositeData. Each of its four fields is unboxed from Long, added
        // to its running total and stored on the row.
        final CompositeData compositeData = (CompositeData) adminServer.getServerInfo(mBeanName, "Usage", true);

        final long max = (Long) compositeData.get("max");
        totalMax += max;
        memoryPoolInfo.setMax(max);

        final long used = (Long) compositeData.get("used");
        totalUsed += used;
        memoryPoolInfo.setUsed(used);

        final long init = (Long) compositeData.get("init");
        totalInit += init;
        memoryPoolInfo.setInit(init);

        final long committed = (Long) compositeData.get("committed");
        totalCommitted += committed;
        memoryPoolInfo.setCommitted(committed);

        memoryPools.add(memoryPoolInfo);
      }
      // Adds a name for the totals row so that beanNames and memoryPools have one entry per row
      // each, with the last entries belonging together.
      beanNames.add("java.lang:type=MemoryPool,total");

      // add row with totals
      final MemoryPoolInfo memoryPoolInfo = new MemoryPoolInfo();
      memoryPoolInfo.setName("Total");
      memoryPoolInfo.setType("TOTAL");
      memoryPoolInfo.setMax(totalMax);
      memoryPoolInfo.setUsed(totalUsed);
      memoryPoolInfo.setInit(totalInit);
      memoryPoolInfo.setCommitted(totalCommitted);
      memoryPools.add(memoryPoolInfo);

      // The timestamp is taken after all pools are read, just before rendering.
      context.put(TIMESTAMP_CONTEXT, System.currentTimeMillis());
      context.put(MEMORY_POOLS_CONTEXT, memoryPools);
      context.put(MEMORY_POOL_BEAN_NAMES_CONTEXT, beanNames);

      // Boolean.valueOf is true only for "true" in any case; a missing or other value gives false
      // and the table view.
      if (Boolean.valueOf(req.getParameter(PARAM_SHOW_IMAGES))) {
        render(out, TEMPLATE_IMAGES, context, bundle, req);
      } else {
        render(out, TEMPLATE_TABLE, context, bundle, req);
      }

      out.flush();
    }
  }

}
