package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.RepairReferencesProgressBean;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.or.schema.Identifier;

import java.util.Set;

/**
 * The <code>ReferenceManager</code> provides information about the references between stores.
 *
 */
@PublicManager
public interface ReferenceManager {

    /**
     * The name of this manager.
     */
    public static final String NAME = "ReferenceManager";

    /**
     * Use in the signature of the methods to get the latest revision from the reflist.
     */
    long LATEST_REVISION = Long.MAX_VALUE;

    /**
     * Get the set of {@link de.galbevo.firstspirit.server.reference.RefDTO}s describing the
     * references from external stores pointing to elements in the given store.
     *
     * @param projectId       ID of the project the store is assigned to.
     * @param revision        Revision ID of the revision to check for incoming references.
     * @param providedDTOs    References to calculate the incoming references for.
     * @param includeSinkUids If true {@link de.galbevo.firstspirit.server.reference.RefDTO}s representing
     *                        only sink uids are returned too
     * @return A set of {@link de.galbevo.firstspirit.server.reference.RefDTO}s describing the references
     * pointing to elements in the given store.
     */
    Set<RefDTO> getIncomingReferences(long projectId, long revision, RefDTO[] providedDTOs, boolean includeSinkUids);

    /**
     * Check if there are any incoming references from external stores for components (and optional sinkUids)
     * in the given store and revision.
     *
     * @param projectId       ID of the project the store is assigned to.
     * @param revision        Revision ID of the revision to check for incoming references.
     * @param providedDTOs    References to calculate the incoming references for.
     * @param includeSinkUids If true {@link de.galbevo.firstspirit.server.reference.RefDTO}s representing
     *                        only sink uids are returned too
     * @return False if there are no incoming references, else true
     */
    boolean hasIncomingReferences(long projectId, long revision, RefDTO[] providedDTOs, boolean includeSinkUids);

    /**
     * Get the outgoing references of the given reference.
     */
    Set<RefDTO> getOutgoingReferences(long projectId, long revision, RefDTO refDto, boolean includeSinkUids);

    /**
     * Get all broken references from any store in the reference list.
     *
     * @param projectId       Id of the project containing the reference list to be checked.
     * @param revision        Revision ID of the revision to check for broken refs.
     * @param includeSinkUids Broken sink references are treated as broken
     * @return A set of {@link de.galbevo.firstspirit.server.reference.RefDTO}s describing the references
     * pointing to elements that are not stored in that list any more.
     */
    Set<RefDTO> getBrokenReferences(long projectId, long revision, boolean includeSinkUids);

    /**
     * Get all references to and from uid-sinks in all stores handled by this
     * reference list .
     *
     * @param projectId Id of the project containing the reference list.
     * @param revision  Revision ID of the revision to get the uids.
     * @return A set of {@link de.galbevo.firstspirit.server.reference.RefDTO}s describing the references
     * to and from uids in external projects
     */
    Set<RefDTO> getExternalReferences(long projectId, long revision, boolean includeSinkUids);

    /**
     * Same as {@link #getExternalReferences(long, long, boolean)}, but restricted to uids including a given
     * string.
     *
     * @param projectId       Id of the project containing the reference list.
     * @param revision        Revision ID of the revision to get the uids.
     * @param includes        String that should be included in the found uids.
     * @param includeSinkUids If true {@link de.galbevo.firstspirit.server.reference.RefDTO}s representing
     *                        only sink uids are returned too
     * @return A set of {@link de.galbevo.firstspirit.server.reference.RefDTO}s describing the references
     * to and from uids in external projects, that include the given string
     */
    Set<RefDTO> getExternalReferences(long projectId, long revision, String includes, boolean includeSinkUids);

    /**
     * Recalculate the references for the given store.
     *
     * @param projectId  If of the project the store is assigned to.
     * @param type       Type of the store to be calculated.
     * @param id         Store id.
     * @param revision   Revision id.
     * @param incomplete If true the recalculation will not be complete.
     */
    void rebuildReferences(long projectId, Store.Type type, long id, long revision, boolean incomplete);

    /**
     * Same as {@link #rebuildReferences(long, de.galbevo.firstspirit.access.store.Store.Type, long, long,
     * boolean)}, but for the package with the {@link Identifier} <i>packageId</i>.
     */
    void rebuildReferences(long projectId, long revision, long storeId, Identifier packageId, boolean incomplete);

    /**
     * Rebuild the references for a whole changeset.
     *
     * @param projectId The id of the project the changeset belongs to.
     * @param revision  The closing revision.
     * @see #rebuildReferences(long, de.galbevo.firstspirit.access.store.Store.Type, long, long,
     * boolean)
     */
    void rebuildReferences(long projectId, Revision revision);

    /**
     * Same as {@link #rebuildReferences(long, de.galbevo.firstspirit.access.store.Store.Type,
     * long, long, boolean) rebuildReferences} for all closed revisions.
     *
     * @param projectId        if of the project to rebuild the reflist for
     * @param progress         if not null the progress of the rebuild will be set
     * @param recreateFromZero if true the refdb will be recreated from revision zero
     *                         else it will get a opening revision
     * @throws java.lang.InterruptedException while aborting during calculation
     */
    void rebuildReferences(long projectId, RepairReferencesProgressBean progress,
                           boolean recreateFromZero) throws InterruptedException;

    /**
     * This waits until an update is finished.
     *
     * @param projectId Id of the project.
     */
    void waitUntilFinished(long projectId);

    /**
     * Returns the current  state of the {@link de.galbevo.firstspirit.access.store.RefList} for
     * a given <code>projectId</code>.
     *
     * @param projectId the ID of the {@link de.galbevo.firstspirit.server.project.ProjectDO project}.
     * @return the current state of the {@link de.galbevo.firstspirit.access.store.RefList}.
     */
    State getState(long projectId);

    /**
     * Set the {@link State state} for a given <code>projectId</code>.
     *
     * @param projectId the ID of the {@link de.galbevo.firstspirit.server.project.ProjectDO project}.
     * @param state     the new state of the {@link de.galbevo.firstspirit.access.store.RefList}.
     */
    void setState(long projectId, State state);

    /**
     * State of a project's reference list; the two CALCULATING states mark that a calculation is
     * in progress.
     */
    enum State {
        /**
         * No calculation has run yet.
         */
        NOT_CALCULATED(false),
        /**
         * First full calculation is in progress.
         */
        INITIAL_CALCULATING(true),
        /**
         * An incremental update of an existing calculation is in progress.
         */
        UPDATE_CALCULATING(true),
        /**
         * Calculation finished and the list is usable.
         */
        CALCULATED(false);

        private final boolean _calculating;
        private State(final boolean calculating) {
            _calculating = calculating;
        }

        /**
         * True only for INITIAL_CALCULATING and UPDATE_CALCULATING.
         */
        public boolean isCalculating() {
            return _calculating;
        }
    }
}
