/*
 * Reads and replaces the preview viewports of one project, recording an API usage tracking hit on
 * each call. get wraps the project's current viewports. set records how many viewports it was
 * given, then refreshes and locks the project, replaces all its viewports and saves before
 * releasing the lock.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.mpp.MPPViewport;
import de.galbevo.firstspirit.access.project.mpp.MPPViewports;
import de.galbevo.firstspirit.access.project.mpp.MPPViewportsImpl;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link MPPViewportAgent} based on a {@link Project}.
 */
class MPPViewportAgentImpl implements MPPViewportAgent {

  private final Project _project;

  MPPViewportAgentImpl(Project project) {
    this._project = project;
  }

  @Override
  public MPPViewports get() {
    TrackingUtil.track(
        UserServiceDelegatingSpecialistsBroker.from(_project.getUserService()),
        UsageTrackingPoint.MPP_VIEWPORT_AGENT_GET, HitCategory.API);
    return new MPPViewportsImpl(_project.getPreviewViewports());
  }

  @Override
  public void set(MPPViewports viewports) throws LockException {
    final Map<String, String> values = new HashMap<>();
    values.put("mpp_viewcount", String.valueOf(getViewportCount(viewports)));
    TrackingUtil.track(UserServiceDelegatingSpecialistsBroker.from(_project.getUserService()),
        UsageTrackingPoint.MPP_VIEWPORT_AGENT_SET, HitCategory.API, values);

    // Refreshing before locking makes the replacement start from the project's current state. If
    // the project cannot be locked, lock throws LockException before anything is changed.
    _project.refresh();
    _project.lock();
    try {
      // All existing viewports are removed first, so the project ends up with exactly the given
      // ones, added in their iteration order.
      for (final PreviewViewport previewViewport : _project.getPreviewViewports()) {
        _project.removePreviewViewport(previewViewport);
      }
      for (final MPPViewport mppViewport : viewports) {
        final PreviewViewport newPreviewViewport = _project.createPreviewViewport();
        newPreviewViewport.setWidth(mppViewport.getWidth());
        newPreviewViewport.setHeight(mppViewport.getHeight());
        newPreviewViewport.setScaling(mppViewport.getScaling());
        newPreviewViewport.setTemplateSet(mppViewport.getTemplateSet());
        // The icon is mapped by enum constant name. A null icon type stays null, and a name that
        // ViewportIcon lacks makes valueOf throw.
        newPreviewViewport.setIcon(mppViewport.getIconType() != null
            ? PreviewViewport.ViewportIcon.valueOf(mppViewport.getIconType().name()) : null);
        _project.addPreviewViewport(newPreviewViewport);
      }
      _project.save();
    } finally {
      // Runs even when copying or saving fails, so this method does not leave the project locked.
      _project.unlock();
    }
  }

  private int getViewportCount(MPPViewports viewports) {
    // Counts by iterating, since MPPViewports is used only as an Iterable here; three viewports
    // give "3" for mpp_viewcount.
    int result = 0;
    for (MPPViewport viewport : viewports) {
      result++;
    }
    return result;
  }


}
