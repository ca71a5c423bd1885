/*
 * Builds the list of quickstart entries from the server configuration that the connected user may
 * see, then hands them to the tag body one at a time as the page attribute "quickstart".
 * doStartTag filters the entries, stores their iterator in _iterator and sets up the first entry.
 * doAfterBody moves to the next entry until none are left, and doEndTag copies any buffered body
 * output to the enclosing writer.
 */
package de.galbevo.firstspirit.client.root.tags;

import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag that enumerates accessible quickstart dtos.
 * The current user has to be a member of the quickstart project.
 * A quickstart is only included
 * when {@link Quickstart#getType()} returns {@link Quickstart.Type#JAVA_CLIENT}
 * or when ProjectImpl#useWebEdit() returns {@code true}
 */
public class QuickStartsTag extends BodyTagSupport {

  private static final long serialVersionUID = 1L;

  private static final String QUICKSTART = "quickstart";

  private transient Iterator<Quickstart> _iterator;

  @Override
  public int doEndTag() throws JspTagException {
    try {
      if (bodyContent != null) bodyContent.writeOut(bodyContent.getEnclosingWriter());
      return EVAL_PAGE;
    }
    catch (IOException e) {
      throw new JspTagException("IO Error: " + e.getMessage());
    }
  }

  @Override
  public int doStartTag() throws JspException {
    final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    final WebConnection connection = WebAuthentication.getConnection(request);
    // A request with no authenticated connection aborts the tag with an exception instead of
    // producing an empty list.
    if (connection == null) throw new JspException("Not connected");
    final UserImpl user = connection.getUser();
    final List<Quickstart> quickStarts = new ArrayList<Quickstart>();
    for (final Quickstart qs : connection.getServerConfiguration().getQuickstart()) {
      final ProjectImpl project = (ProjectImpl)qs.getProject();
      // Entries whose project resolves to null are skipped, so the cast result is never
      // dereferenced when it is null.
      if (project == null) continue;
      // An entry is kept only if the user is a member and it is a Java-client quickstart or the
      // project uses web editing; it is also dropped when the login name is exactly "Admin" and
      // barAdmin() returns true.
      final boolean include = project.isMember(user, false)
        && (qs.getType() == Quickstart.Type.JAVA_CLIENT || project.useWebEdit())
        && !("Admin".equals(user.getLoginName()) && project.barAdmin());
      if (include) quickStarts.add(qs);
    }
    _iterator = quickStarts.iterator();
    // Calling hasNext here sets the attribute for the first entry before the body runs; an empty
    // list skips the body entirely.
    return hasNext() ? EVAL_BODY_INCLUDE : SKIP_BODY;
  }

  /**
   * Switches to the next quickstart.
   * @return true - when a next quickstart was found, otherwise false
   */
  private boolean hasNext() {
    if (_iterator.hasNext()) {
      final Quickstart value = _iterator.next();
      // The same attribute is overwritten on every step, so the body only ever sees the current
      // entry.
      pageContext.setAttribute(QUICKSTART, value);
      return true;
    }
    return false;
  }

  @Override
  public int doAfterBody() throws JspException {
    return hasNext() ? EVAL_BODY_AGAIN : SKIP_BODY;
  }
}
