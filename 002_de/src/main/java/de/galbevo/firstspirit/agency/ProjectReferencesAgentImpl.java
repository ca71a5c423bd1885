/*
 * Answers reference queries for one project through the server's ReferenceManager and starts full
 * rebuilds by running the project's "Repair references" schedule entry. Each call reaches the
 * server connection through the project's user service via getConnection. The queries use the user
 * service's revision, or Long.MAX_VALUE when it has none, and turn each returned RefDTO into a
 * ReferenceEntry.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProjectReferencesAgentImpl implements ProjectReferencesAgent {

  private final Project _project;

  public ProjectReferencesAgentImpl(Project project) {
    _project = project;
  }

  @Override
  public void rebuildReferences(final IDProvider element) {
    // With the feature enabled, the rebuild uses the user service's revision, else the latest
    // closed revision, and the element's own revision only if that lookup fails; without it,
    // rebuildReferencesWrongRevision always uses the element's revision.
    if (TsFeatures.TS_202603.isEnabled()) {
      ReferenceManager refMgr = getConnection().getManager(ReferenceManager.class);
      Revision revision = element.getProject().getUserService().getRevision();
      if (revision == null) {
        try {
          revision = getConnection().getManager(RepositoryManager.class).getLatestClosedRevision(element.getProject().getId());
        } catch (IOException e) {
          revision = element.getRevision();
        }
      }
      // Datasets are addressed by schema id and entity identifier, other elements by store type
      // and element id; both calls pass whether the element's store is the release store.
      if (element instanceof Dataset) {
        final Dataset dataset = (Dataset) element;
        refMgr.rebuildReferences(element.getProject().getId(), revision.getId(), dataset.getTableTemplate().getSchema().getId(), dataset.getEntity().getIdentifier(), element.getStore().isRelease());
      } else {
        refMgr.rebuildReferences(element.getProject().getId(), element.getStore().getType(), revision.getId(), element.getId(), element.getStore().isRelease());
      }
    } else {
      rebuildReferencesWrongRevision(element);
    }
  }

  private void rebuildReferencesWrongRevision(final IDProvider element) {
    ReferenceManager refMgr = getConnection().getManager(ReferenceManager.class);
    if (element instanceof Dataset) {
      final Dataset dataset = (Dataset) element;
      refMgr.rebuildReferences(dataset.getProject().getId(), dataset.getRevision().getId(), dataset.getTableTemplate().getSchema().getId(), dataset.getEntity().getIdentifier(), element.getStore().isRelease());
    } else {
      refMgr.rebuildReferences(element.getProject().getId(), element.getStore().getType(), element.getRevision().getId(), element.getId(), element.getStore().isRelease());
    }
  }

  @Override
  public void rebuildReferences() {
    // The schedule entry is looked up by its fixed name; if the project has none, an
    // IllegalStateException naming the project and its id is thrown.
    ScheduleEntry scheduleEntry = getConnection().getService(AdminService.class).getScheduleStorage().getScheduleEntry(_project, "Repair references");
    if (scheduleEntry == null) {
      throw new IllegalStateException("task 'Repair references' not found in project '" + _project.getName() + "' (" + _project.getId() + ')');
    }
    try {
      // A run that is already in progress is not an error; it is only logged at info level.
      scheduleEntry.execute();
    } catch (ScheduleEntryRunningException e) {
      // ignore, task already in execution
      Logging.logInfo("schedule entry 'Repair references' for project '" + _project.getName() + "' (id=" + _project.getId() + ") already running", ProjectReferencesAgentImpl.class);
    }
  }

  @Override
  public List<ReferenceEntry> getBrokenReferences(final boolean release) {
    final ReferenceManager refMgr = getConnection().getManager(ReferenceManager.class);
    final Revision rev = _project.getUserService().getRevision();
    // Without a user service revision, Long.MAX_VALUE is passed as the revision id.
    final Set<RefDTO> refDTOs = refMgr.getBrokenReferences(_project.getId(), rev != null ? rev.getId() : Long.MAX_VALUE, release);
    final List<ReferenceEntry> refs = new ArrayList<ReferenceEntry>(refDTOs.size());
    for (RefDTO dto : refDTOs) {
      final ReferenceEntry ref = ReferenceUtil.createReferenceEntry(_project.getUserService(), release, dto);
      // Each entry is checked again after conversion, so only entries that are broken as seen
      // through the user service are returned.
      if (ref.isBroken()) {
        refs.add(ref);
      }
    }
    return refs;
  }

  @Override
  public List<ReferenceEntry> getExternalReferences(final String category, final boolean release) {
    final ReferenceManager refMgr = getConnection().getManager(ReferenceManager.class);
    Revision rev = _project.getUserService().getRevision();
    long revId = rev != null ? rev.getId() : Long.MAX_VALUE;
    // A null category queries all categories.
    Set<RefDTO> refDTOs = category != null ?
        refMgr.getExternalReferences(_project.getId(), revId, category, release) :
        refMgr.getExternalReferences(_project.getId(), revId, release);
    final List<ReferenceEntry> refs = new ArrayList<ReferenceEntry>(refDTOs.size());
    for (RefDTO dto : refDTOs) {
      refs.add(ReferenceUtil.createReferenceEntry(_project.getUserService(), release, dto));
    }
    return refs;
  }

  @Override
  public boolean isRebuildingReferences() {
    final ReferenceManager.State state = getConnection().getManager(ReferenceManager.class).getState(_project.getId());
    // Both the initial and the update calculation count as a running rebuild; every other state
    // returns false.
    return state == ReferenceManager.State.INITIAL_CALCULATING || state == ReferenceManager.State.UPDATE_CALCULATING;
  }

  private ServerConnection getConnection() {
    return (ServerConnection) _project.getUserService().getConnection();
  }

}
