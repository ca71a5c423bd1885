package de.galbevo.firstspirit.io.servlet.admin;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Context listener to initialize the {@link TemplateReader} for the
 * admin servlets once the context is initialized.
 *
 * @see TemplateReader
 * @see FileTemplateReader
 */
public class WEBMonitorContextListener implements ServletContextListener {

  private static final String PARAM_TEMPLATE_ENCODING = "templateEncoding";
  /**
   * Servlets look up the shared reader under this context attribute key, so both names must stay
   * the same.
   */
  public static final String TEMPLATE_READER_NAME = ".templateReader";

  public void contextInitialized(final ServletContextEvent context) {
    final ServletContext sContext = context.getServletContext();
    final String encoding = sContext.getInitParameter(PARAM_TEMPLATE_ENCODING);
    final TemplateReader templateReader;

    // Without the "templateEncoding" init parameter the reader's own default encoding is used.
    if (encoding == null) {
      templateReader = new FileTemplateReader();
    } else {
      templateReader = new FileTemplateReader(encoding);
    }

    // make the template reader available to all servlets of the context
    sContext.setAttribute(TEMPLATE_READER_NAME, templateReader);

    sContext.log("WEBmonitor was initialized");
  }

  public void contextDestroyed(final ServletContextEvent context) {
    final ServletContext sContext = context.getServletContext();

    // remove the template reader
    sContext.removeAttribute(TEMPLATE_READER_NAME);

    sContext.log("WEBmonitor was destroyed");
  }
}
