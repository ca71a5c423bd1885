/*
 * Builds a snapshot of a project's statistic for the web interface, including access and
 * modification dates, maximum sessions, disk bytes, and recent users resolved to login names.
 * Values are copied only when the project is a ProjectImpl; otherwise the dates stay null, the
 * numbers stay 0 and the user list stays empty.
 */
package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectStatistic;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class contains some information about a projectstatistic, designed for usage in the webinterface.
 */
public class ProjectStatisticInfo implements Serializable {
  
  private static final long serialVersionUID = 2462445408688442610L;
  private Date _lastAccessed, _lastModified;
  private long _maxSessions;
  private List<String> _lastUsers;
  private long _hddBytes;

  /**
   * Constructor, generates a {@link ProjectStatisticInfo}.
   * @param project
   * @param userManager
   */
  public ProjectStatisticInfo(final Project project, final ProjectManager projectManager, final UserManager userManager) {
    List<Long> users;
    // For any other Project implementation, only the empty user list below is filled.
    if (project instanceof ProjectImpl) {
      ProjectStatistic ps = ((ProjectImpl) project).getStatistic();
      users = ps.getLastUsers();
      _lastAccessed = ps.getLastAccessed();
      _lastModified = ps.getLastModified();
      _maxSessions = ps.getMaxSessions();
      _hddBytes = ps.getHDDBytes();
    } else {
      users = new ArrayList<Long>();
    }
    _lastUsers = new ArrayList<String>();
    // Order is preserved, ids of 0 or below are skipped, and any exception during lookup silently
    // drops that id. For example, ids [5, 0, 7] where looking up 7 throws give one name, for user
    // 5.
    for (Long userId : users) {
      try {
        if (userId > 0) {
          UserDTO user = userManager.getUserByID(userId);
          _lastUsers.add(user.getLoginName());
        }
      } catch (final Exception e) {
      }
    }
  }

  public Date getLastAccessed() {
    return _lastAccessed;
  }

  public Date getLastModified() {
    return _lastModified;
  }

  public List<String> getLastUsers() {
    return _lastUsers;
  }

  public long getMaxSessions() {
    return _maxSessions;
  }

  public long getHDDBytes() {
    return _hddBytes;
  }

  /**
   * Renders the byte count using the dynamic size unit from StringUtil.getHumanReadableSize.
   */
  public String getHDDBytesFormatted() {
    return StringUtil.getHumanReadableSize(getHDDBytes(), StringUtil.SizeUnit.DYNAMIC, true);
  }

}
