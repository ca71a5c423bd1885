/*
 * Sets up the server's logging when a web application starts and installs a Log4j appender and a
 * JDK root handler that pass the app's log records on, while also serving them as ManagerProvider.
 * Startup stops early for contexts that are not connectable and for the two Jetty context classes.
 * Otherwise it runs a pluggable LoggingSetup, then builds the appender before the handler, since
 * the handler delegates to it. Manager lookups go to an explicitly set provider, else to the one
 * bound to the servlet context.
 */
package de.galbevo.firstspirit.io.servlet.logging;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.LoggingSetup;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.servlet.FSServlet;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * {@link ServletContextListener}, der beim Starten einer Webapp das FirstSpirit-Logging initialisiert und
 * Log-Meldungen der Webapp (java.util.logging und Apache Log4j) an den Server weiterleitet.
 */
public class RemoteLoggingDispatcher implements ManagerProvider, ServletContextListener
{
  /**
   * Class passed as logger argument when this listener logs through Logging.
   */
  private static final Class<?> LOGGER = RemoteLoggingDispatcher.class;

  private static final String DEFAULT_LOGGING_SETUP_CLASS = "de.galbevo.common.bootstrap.CommonsLoggingSetup";
  private static final String INTERNAL_JETTY_CLASS_NAME = "de.galbevo.firstspirit.server.jetty.JettyManagerImpl";
  private static final String JETTY_MODULE_CLASS_NAME = "de.galbevo.firstspirit.modules.jetty.CustomWebAppContext";

  /**
   * Context init parameter naming the LoggingSetup class; when absent the commons setup class is
   * used.
   */
  static final String LOGGING_SETUP = "firstspirit.logging.setup";
  private WebAppJdkLogHandler _webAppJdkLogHandler;
  private WebAppLog4JAppender _webAppLog4jAppender;
  private ServletContext _context;
  private ManagerProvider _managerProvider;

  public void contextInitialized(ServletContextEvent event)
  {
    // Stored before any early return, so getServletContext and getManager work even when no
    // logging is installed.
    _context = event.getServletContext();

    if (!FSServlet.isConnectable(_context)) {
      return;
    }

    // Context prüfen
    final String contextClassName = _context.getClass().getCanonicalName();

    // Der interne jetty-manager ist ein Spezialfall
    if(contextClassName.startsWith(INTERNAL_JETTY_CLASS_NAME)){
      return;
    }

    // Sonderfall-Jetty-Container des jetty-modules:
    if(contextClassName.startsWith(JETTY_MODULE_CLASS_NAME)) {
        // For this container only, and only with the feature switch on, the global logging is
        // wrapped so messages also reach registered listeners; no appender or handler is
        // installed.
        if (TsFeatures.CORE_11175.isEnabled()) {
          final Logger parentLogger = Logging.getLogger();
          Logging.init(new LogListenerAdapter(parentLogger));
        }
      return;
    }

    final String serverInfo = _context.getServerInfo();
    final String servletContextName = _context.getServletContextName();

    // Any failure, including a missing ServerManager in a constructor, goes to the container's own
    // log and leaves unset whatever was not yet built.
    try
    {
      initFirstSpiritLogging();

      _webAppLog4jAppender = new WebAppLog4JAppender(this);
      _webAppJdkLogHandler = new WebAppJdkLogHandler(this, _webAppLog4jAppender);

      Logging.logInfo("FS-RemoteLoggingDispatcher initialized. context=" + servletContextName + ", serverinfo=" + serverInfo, LOGGER);
    } catch(Throwable t){
      _context.log("Failed to initialize FS-RemoteLoggingDispatcher. context=" + servletContextName + ", serverinfo=" + serverInfo, t);
    }
  }

  private void initFirstSpiritLogging()
  {
    try {
      String loggingSetup = NullSafe.nvl(_context.getInitParameter(LOGGING_SETUP), DEFAULT_LOGGING_SETUP_CLASS);
      // Loaded by name, so the class needs a public no-argument constructor and must implement
      // LoggingSetup; otherwise the exception is only logged.
      final LoggingSetup setup = (LoggingSetup) Class.forName(loggingSetup).newInstance(); // NOSONAR Instantiation does not depend on user input
      setup.setupLogging();
      _context.log("Successfully initialized FirstSpirit logging: " + loggingSetup);
    }
    catch (Exception e) {
      _context.log("Failed setting up FirstSpirit logging: " + e, e);
    }
  }

  public void contextDestroyed(ServletContextEvent event)
  {
    // Null checks cover contexts where initialization returned early or failed; resetting to null
    // makes a second call do nothing.
    if (_webAppLog4jAppender != null) {
      _webAppLog4jAppender.close();
      _webAppLog4jAppender = null;
    }

    if (_webAppJdkLogHandler != null) {
      _webAppJdkLogHandler.close();
      _webAppJdkLogHandler = null;
    }
  }

  /**
   * Gibt das ServletContext der FS-Servlets zurück.
   *
   * @return Servlet Context
   */
  public ServletContext getServletContext()
  {
    return _context;
  }

  public Object getManager(final String managerClassName) throws ManagerNotFoundException
  {
    return getManagerProvider().getManager(managerClassName);
  }

  public <T> T getManager(final Class<T> managerClass) throws ManagerNotFoundException
  {
    return getManagerProvider().getManager(managerClass);
  }

  void setManagerProvider(ManagerProvider managerProvider)
  {
    this._managerProvider = managerProvider;
  }

  private ManagerProvider getManagerProvider()
  {
    // explizit gesetzer Provider hat Vorrang!
    if (_managerProvider != null) {
      return _managerProvider;
    }
    // Without an explicit provider, lookup goes to the provider WebAuthentication finds for the
    // stored context, so getManager needs contextInitialized to have run first.
    return WebAuthentication.getManagerProvider(_context);
  }
}
