/*
 * Writes the server name into the page. The name is the server manager's SYMBOLIC_HOSTNAME
 * property when that holds any non-whitespace text, otherwise the host name of the current
 * request. In both cases the text passes through XmlUtilities.normalizeText before output. All the
 * work happens in doEndTag.
 */
package de.galbevo.firstspirit.client.root.tags;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag for embedding the server name.
 * The server name is either the symbolic host name
 * or the host name of the http-request.
 */
public class ServerNameTag extends TagSupport {
  @Override
  public int doStartTag() throws JspException {
    // The tag has no body to evaluate.
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspTagException {
    try {
      final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

      final ManagerProvider managerProvider = WebAuthentication.getManagerProvider(request.getSession().getServletContext());
      final ServerManager serverManager = managerProvider.getManager(ServerManager.class);
      final String symbolicHostName = serverManager.getProperty("SYMBOLIC_HOSTNAME");

      final JspWriter out = pageContext.getOut();
      // A property made only of spaces counts as unset: for example "  " trims to empty, so the
      // request's host name is written instead.
      if (!symbolicHostName.trim().isEmpty()) {
        out.write(XmlUtilities.normalizeText(symbolicHostName));
      }
      else {
        out.write(XmlUtilities.normalizeText(request.getServerName()));
      }
    }
    catch (IOException e) {
      // Write failures are rethrown as a JspTagException that carries only the message.
      throw new JspTagException("IO Error: " + e.getMessage());
    }

    return EVAL_PAGE;
  }
}
