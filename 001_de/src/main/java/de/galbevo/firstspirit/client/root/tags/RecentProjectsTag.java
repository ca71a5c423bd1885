/*
 * Collects the current user's recent-project entries whose project can still be loaded, is active
 * and admits the user. Each entry is paired with its loaded project, and the pairs are handed to
 * the tag body one at a time as the page attributes "recentProject" and "project", in the order
 * the recent-project list returns them. doStartTag builds and stores the iterator and sets up the
 * first pair, doAfterBody advances it, and doEndTag flushes buffered body output.
 */
package de.galbevo.firstspirit.client.root.tags;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.usermanagement.RecentProject;
import de.galbevo.firstspirit.server.usermanagement.RecentProjectList;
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
 * Tag that enumerates recent projects for the current user.
 * The current user has to be a member of the recent project.
 */
public class RecentProjectsTag extends BodyTagSupport {

  private static final long serialVersionUID = 1L;

  private static final String RECENT_PROJECT = "recentProject";
  private static final String PROJECT = "project";

  private transient Iterator<Pair<RecentProject, Project>> _iterator;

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
    // Without an authenticated connection the tag fails with an exception rather than rendering
    // nothing.
    if (connection == null) throw new JspException("Not connected");
    final UserImpl user = connection.getUser();
    final List<Pair<RecentProject, Project>> recentProjects = new ArrayList<Pair<RecentProject, Project>>();
    final AdminService admin = connection.getService(AdminService.class);
    final RecentProjectList projectList = RecentProjectList.create(connection);
    final List<RecentProject> entries = projectList.getEntries();
    for (final RecentProject recentProject : entries) {
      final long recentProjectId = recentProject.getProjectId();
      // An entry stores only a project id, so the project is looked up through the admin service's
      // project storage; a null result or an inactive project drops the entry.
      final ProjectImpl project = (ProjectImpl)admin.getProjectStorage().getProject(recentProjectId);
      if (project != null && project.isActive()) {
        // Same filter as the quickstart tag: membership is required, and the login name "Admin" is
        // excluded from projects whose barAdmin() returns true.
        final boolean include = project.isMember(user, false)
          && !("Admin".equals(user.getLoginName()) && project.barAdmin());
        // The project is widened to Project so that the pair matches the iterator's element type.
        if (include) recentProjects.add(Pair.create(recentProject, (Project)project));
      }
    }
    _iterator = recentProjects.iterator();
    // Sets up the first pair before the body runs; if nothing passed the filter, the body is
    // skipped.
    return hasNext() ? EVAL_BODY_INCLUDE : SKIP_BODY;
  }

  /**
   * Switches to the next recent project.
   * @return true - when a next recent project was found, otherwise false
   */
  private boolean hasNext() {
    if (_iterator.hasNext()) {
      final Pair<RecentProject, Project> value = _iterator.next();
      // Both attributes are replaced together on each step, so the entry and its project always
      // refer to the same pair.
      pageContext.setAttribute(RECENT_PROJECT, value.getKey());
      pageContext.setAttribute(PROJECT, value.getValue());
      return true;
    }
    return false;
  }

  @Override
  public int doAfterBody() throws JspException {
    return hasNext() ? EVAL_BODY_AGAIN : SKIP_BODY;
  }
}
