package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectStatistic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class contains some information about a projectstatistic, designed for usage in the webinterface.
 */
@findbugs.SuppressWarnings("EI_EXPOSE_REP")
public class ProjectStatisticDataInfo implements Serializable {

  private static final long serialVersionUID = 1685349684709635426L;

  private long _projectID;
  private Date _lastModified;
  private Date _lastAccessed;
  private Date _lastReleased;
  private Date _created;
  private Date _statisticStartTime;
  private List<Long> _lastUsers;
  private long _maxSessions;
  private long _hddBytes;

  public long getProjectID() {
    return _projectID;
  }

  public Date getLastModified() {
    return _lastModified;
  }

  public Date getLastAccessed() {
    return _lastAccessed;
  }

  public Date getLastReleased() {
    // Same value as getCreated; both names read the one field.
    return _lastReleased;
  }

  public Date getCreationDate() {
    return _created;
  }

  public Date getStatisticStartTime() {
    return _statisticStartTime;
  }

  public List<Long> getLastUsers() {
    return _lastUsers;
  }

  public long getMaxSessions() {
    return _maxSessions;
  }

  public long getHDDBytes() {
    return _hddBytes;
  }

  /**
   * Gathers the projectstatisticdata from a given list of projects.
   *
   * @param projects a list of projects
   * @return a list of projectStatisticInfo objects, based on the given list of projects
   */
  public static List<ProjectStatisticDataInfo> getProjectStatisticDataInfos(final List<Project> projects, final ProjectManager projectManager) {
    List<ProjectStatisticDataInfo> projectStatisticDataInfo = new ArrayList<ProjectStatisticDataInfo>();
    for (Project project : projects) {
      // One entry per project, in list order, with no filtering.
      projectStatisticDataInfo.add(getProjectStatisticDataInfo(((ProjectImpl) project).getStatistic()));
    }
    return projectStatisticDataInfo;
  }

  /**
   * Gathers the projectstatisticdata from a given list of project statistics.
   *
   * @param projectStatistics a list of projectStatistics
   * @return a list of ProjectStatisticDataInfo objects, based on the given list of ProjectStatistics
   */
  public static List<ProjectStatisticDataInfo> getProjectStatisticDataInfos(final List<ProjectStatistic> projectStatistics) {
    List<ProjectStatisticDataInfo> projectStatisticDataInfo = new ArrayList<ProjectStatisticDataInfo>();
    for (ProjectStatistic projectStatistic : projectStatistics) {
      projectStatisticDataInfo.add(getProjectStatisticDataInfo(projectStatistic));
    }
    return projectStatisticDataInfo;
  }

  /**
   * Gathers the projectstatisticdata from a given projectstatistic to later display it in the admin interface.
   *
   * @param projectStatistic a {@link de.galbevo.firstspirit.server.projectmanagement.ProjectStatistic} object
   * @return This class contains some information about a projectstatistic, designed for usage in the webinterface
   */
  public static ProjectStatisticDataInfo getProjectStatisticDataInfo(final ProjectStatistic projectStatistic) {
    ProjectStatisticDataInfo info = new ProjectStatisticDataInfo();
    info.setCreated(projectStatistic.getCreationDate());
    info.setHDDBytes(projectStatistic.getHDDBytes());
    info.setLastAccessed(projectStatistic.getLastAccessed());
    info.setLastModified(projectStatistic.getLastModified());
    info.setLastReleased(projectStatistic.getLastReleased());
    info.setLastUsers(projectStatistic.getLastUsers());
    info.setMaxSessions(projectStatistic.getMaxSessions());
    // The project id comes from the statistic itself, not from a Project.
    info.setProjectID(projectStatistic.getProjectId());
    info.setStatisticStartTime(projectStatistic.getStatisticStartTime());
    return info;
  }


  public void setProjectID(final long projectID) {
    this._projectID = projectID;
  }

  public void setLastModified(final Date lastModified) {
    this._lastModified = lastModified;
  }

  public void setLastAccessed(final Date lastAccessed) {
    this._lastAccessed = lastAccessed;
  }

  public void setLastReleased(final Date lastReleased) {
    this._lastReleased = lastReleased;
  }

  public Date getCreated() {
    return _created;
  }

  public void setCreated(final Date created) {
    this._created = created;
  }

  public void setStatisticStartTime(final Date statisticStartTime) {
    this._statisticStartTime = statisticStartTime;
  }

  public void setLastUsers(final List<Long> lastUsers) {
    this._lastUsers = lastUsers;
  }

  public void setMaxSessions(final long maxSessions) {
    this._maxSessions = maxSessions;
  }

  public void setHDDBytes(final long hddBytes) {
    this._hddBytes = hddBytes;
  }
}
