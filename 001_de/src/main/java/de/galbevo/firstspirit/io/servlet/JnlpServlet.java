package de.galbevo.firstspirit.io.servlet;

import de.galbevo.firstspirit.server.jnlp.JnlpGenerator;
import de.galbevo.firstspirit.server.jnlp.JnlpSetup;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the Web Start file of the root web app ({@code start/FIRSTspirit.jnlp}, server property
 * {@code JNLP_SERVLET_ROOT_PATH}) for the logged in user: the application named by the request
 * parameter {@code app} (see {@link JnlpSetup}), written by {@link JnlpGenerator}. Runs behind
 * {@link WebAuthentication}, which gives the request its connection.
 */
public class JnlpServlet extends FSServlet {

  private static final long serialVersionUID = 1L;

  private static final String JNLP_MIME_TYPE = "application/x-java-jnlp-file";

  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final JnlpSetup setup = JnlpSetup.create(request, response);
    final String jnlp = new JnlpGenerator(request, setup).generate();
    // This MIME type makes the browser hand the file to Java Web Start rather than display it.
    response.setContentType(JNLP_MIME_TYPE);
    // Must be set before getWriter, or the writer would not encode as UTF-8.
    response.setCharacterEncoding("UTF-8");
    response.getWriter().write(jnlp);
  }
}
