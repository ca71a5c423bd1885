package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;

/**
 * Default implementation for {@link SearchIndexAgent}.
 *
 * <p>Implementation notes for {@code getPathLengthToFollow}:</p>
 * <ul>
 * <li>First resolves project-specific property of a project.</li>
 * <li>Global property is used as fallback, with {@link #DEFAULT_SERVER_CONFIG_VALUE} as its default.</li>
 * </ul>
 */
class SearchIndexAgentImpl implements SearchIndexAgent
{
  /**
   * Default value for {@link #RELATIONSHIP_PATH_LENGTH_TO_FOLLOW}. Please note that is also (yet) default value
   * if property is not set at all.
   */
  final static int DEFAULT_SERVER_CONFIG_VALUE = 1;


  private final ProjectImpl _project;

  SearchIndexAgentImpl(final Project project)
  {
    // Any Project that is not a ProjectImpl fails here with a ClassCastException. The search index
    // accessors below are called on ProjectImpl.
    _project = (ProjectImpl)project;
  }


  @Override
  public void resetPathLengthToFollow() throws LockException
  {
    _trackUsage(UsageTrackingPoint.SEARCH_INDEX_AGENT_RESET_PATH_LENGTH);
    // Passing null clears the project value, so getPathLengthToFollow falls back to the global
    // server property again.
    _setPathLengthToFollow(null);
  }

  @Override
  public int getPathLengthToFollow()
  {
    _trackUsage(UsageTrackingPoint.SEARCH_INDEX_AGENT_GET_PATH_LENGTH);

    Integer pathLengthToFollow = _project.getSearchIndexPathLengthToFollow();
    // If the project has no value, the global property is read. When that property is unset too,
    // the result is DEFAULT_SERVER_CONFIG_VALUE, which is 1.
    if (pathLengthToFollow == null) {
      ServerConnection connection = ((ServerConnection)_project.getUserService().getConnection());
      return connection.getManager(ServerManager.class).getIntProperty(RELATIONSHIP_PATH_LENGTH_TO_FOLLOW,
               DEFAULT_SERVER_CONFIG_VALUE);
    }
    return pathLengthToFollow;
  }

  @Override
  public void setPathLengthToFollow(final int pathLengthToFollow) throws LockException
  {
    _trackUsage(UsageTrackingPoint.SEARCH_INDEX_AGENT_SET_PATH_LENGTH);
    _setPathLengthToFollow(pathLengthToFollow);
  }

  /**
   * Private helper to track usage statistics through a session's tracker.
   *
   * @param trackingPoint The tracking point to hit.
   */
  private void _trackUsage(final UsageTrackingPoint trackingPoint)
  {
    // Only a NullPointerException from tracking is swallowed. Any other exception reaches the
    // caller of the public method.
    try {
      TrackingUtil.track(UserServiceDelegatingSpecialistsBroker.from(_project.getUserService()), trackingPoint,
          HitCategory.API);
    } catch (NullPointerException e) {
      // tracking failures are ignored
    }
  }

  /**
   * Sets custom value for {@link #RELATIONSHIP_PATH_LENGTH_TO_FOLLOW} property.
   *
   * @param pathLengthToFollow the path length to follow while creating/updating project index, must be non-negative
   *                           or <code>null</code> for resetting property.
   */
  private void _setPathLengthToFollow(Integer pathLengthToFollow) throws LockException
  {
    try {
      // The order is refresh, lock, set, then save, so the new value is written while the project
      // is locked.
      _project.refresh();
      _project.lock();

      _project.setSearchIndexPathLengthToFollow(pathLengthToFollow);

      _project.save();
    } finally {
      // This also runs when refresh or lock throws, including a LockException raised before the
      // lock was obtained.
      _project.unlock();
    }
  }

}
