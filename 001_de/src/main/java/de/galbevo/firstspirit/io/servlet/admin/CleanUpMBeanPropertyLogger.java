/*
 * Releases the MBeanPropertyLogger kept as a servlet context attribute under its class name when
 * the context shuts down; startup does nothing.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.server.statistic.MBeanPropertyLogger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Context listener that cancels the MBeanPropertyLogger, put to servlet context under its class name.
 */
public class CleanUpMBeanPropertyLogger implements ServletContextListener
{
  public void contextInitialized(ServletContextEvent servletContextEvent)
  {
    // not used
  }

  public void contextDestroyed(ServletContextEvent servletContextEvent)
  {
    ServletContext servletContext = servletContextEvent.getServletContext();
    MBeanPropertyLogger mBeanPropertyLogger = (MBeanPropertyLogger) servletContext.getAttribute(MBeanPropertyLogger.class.getName());

    // The attribute may be absent, so cancel and removal run only when a logger was stored, and
    // removal stops the context from handing out a cancelled logger.
    if (mBeanPropertyLogger != null)
    {
      mBeanPropertyLogger.cancel();
      servletContext.removeAttribute(MBeanPropertyLogger.class.getName());
    }
  }
}
