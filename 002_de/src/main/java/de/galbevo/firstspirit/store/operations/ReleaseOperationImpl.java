/*
 * Gathers release settings through chained setters and passes them, with the elements, to the
 * store manager's server-side release, then wraps the returned progress in a result. Each setter
 * changes state on this instance and returns it, so settings persist across later perform calls.
 * The array form of perform copies into a list and delegates to the collection form. That form
 * checks for emptiness and nulls, records a usage hit, starts the server action and reads its
 * progress. The result judges success only from the problem map.
 */
package de.galbevo.firstspirit.store.operations;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReleaseProblem;
import de.galbevo.firstspirit.access.store.ReleaseProgress;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.storemanagement.ReleaseProgressImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link ReleaseOperation} interface.
 */
public class ReleaseOperationImpl implements ReleaseOperation {

    /**
     * The project of the operation
     */
    private final Project _project;

    /**
     * Whether this operation is a pure test or a real invocation.
     */
    private boolean _checkOnly;

    /**
     * Comment for the release.
     */
    private String _comment;

    /**
     * Specifies if accessibility needs to be ensured.
     */
    private boolean _ensureAccessibility;

    /**
     * Specifies if elements should be released recursively
     */
    private boolean _recursive;

    /**
     * The type of dependent release
     */
    private IDProvider.DependentReleaseType _dependentReleaseType;

    /**
     * Creates a new instance for given project.
     *
     * @param project project
     */
    public ReleaseOperationImpl(Project project) {
        _project = project;
        // Defaults are no dependent release, a real release rather than a check, no accessibility
        // handling and no recursion; the comment stays null until withComment is called.
        _dependentReleaseType = IDProvider.DependentReleaseType.NO_DEPENDENT_RELEASE;
        _checkOnly = false;
        _ensureAccessibility = false;
        _recursive = false;
    }

    @Override
    public ReleaseOperation checkOnly(boolean checkOnly) {
        _checkOnly = checkOnly;
        // Returning this allows chaining, as in checkOnly(true).recursive(true).perform(a); the
        // value is read only when perform runs.
        return this;
    }

    @Override
    public ReleaseOperation withComment(String comment) {
        _comment = comment;
        return this;
    }

    @Override
    public ReleaseOperation ensureAccessibility(boolean ensure) {
        _ensureAccessibility = ensure;
        return this;
    }

    @Override
    public ReleaseOperation recursive(boolean recursive) {
        _recursive = recursive;
        return this;
    }

    @Override
    public ReleaseOperation dependentReleaseType(IDProvider.DependentReleaseType releaseType) {
        _dependentReleaseType = releaseType;
        return this;
    }

    @Override
    public ReleaseResult perform(IDProvider... elements) throws Exception {
        // Testing null first keeps elements.length from throwing; both a null and a zero-length
        // array end in an IllegalArgumentException after an info log.
        if (elements == null || elements.length <= 0) {
            Logging.logInfo("no elements to release", getClass());
            throw new IllegalArgumentException("no elements to release");
        }

        // Arrays.asList gives a fixed-size view backed by the caller's array; the copy gives the
        // server call a list that is separate from that array.
        final List<IDProvider> listOfElements = new ArrayList<IDProvider>(Arrays.asList(elements));
        return perform(listOfElements);
    }

    @Override
    public ReleaseResult perform(Collection<IDProvider> elements) throws Exception {
        // The collection form repeats the check because callers may enter here directly.
        if (elements == null || elements.isEmpty()) {
            Logging.logInfo("no elements to release", getClass());
            throw new IllegalArgumentException("no elements to release");
        }

        // Nulls are rejected before tracking and before any server call, so a rejected call is
        // neither tracked nor sent.
        checkNotContainingNull(elements);

        // The user service is cast to PublicAccess to reach the manager provider and the session
        // id used below.
        final PublicAccess access = (PublicAccess) _project.getUserService();
        final StoreManager storeManager = access.getManagerProvider().getManager(StoreManager.class);

        TrackingUtil.track(UserServiceDelegatingSpecialistsBroker.from(_project.getUserService()), UsageTrackingPoint.API_RELEASE_OPERATION, HitCategory.API);
        // All five settings are passed as they stand at this moment, together with the project id
        // and the session id.
        final ServerActionHandle<? extends ReleaseProgress, Boolean> handle = storeManager.releaseElementsOnServer(_project.getId(), elements,
                access.getSessionId(), _checkOnly, _ensureAccessibility, _recursive, _dependentReleaseType, _comment);
        handle.getResult(false);

        // The progress is cast to ReleaseProgressImpl because the result reads its element info
        // sets from that type.
        return new ReleaseOperationImpl.ResultImpl((ReleaseProgressImpl) handle.getProgress(true));
    }

    /**
     * Checks if the passed collection contains at least one <code>null</code> element. If so a {@link
     * NullPointerException} will be thrown.
     *
     * @param elements the collection to check
     */
    private void checkNotContainingNull(final Collection<IDProvider> elements) {
        // The first null found aborts the call; nothing is sent, not even the elements before it.
        for (IDProvider element : elements) {
            if (element == null) {
                throw new NullPointerException("elements to release contains at least one null object");
            }
        }
    }

    /**
     * Implementation of {@link ReleaseOperation.ReleaseResult}.
     */
    class ResultImpl implements ReleaseOperation.ReleaseResult {

        /**
         * The result as state of the operation.
         */
        private final ReleaseProgressImpl _progress;

        public ResultImpl(ReleaseProgressImpl progress) {
            _progress = progress;
        }

        @Override
        public boolean isSuccessful() {
            // The released and failed sets are not consulted. The result is true when every
            // problem entry maps to null or an empty set, and also when the map is empty, since
            // allMatch on an empty stream is true. One problem mapped to a set of one element
            // makes it false.
            return getProblematicElements().entrySet().stream().allMatch(releaseProblemSetEntry -> releaseProblemSetEntry.getValue() == null || releaseProblemSetEntry.getValue().isEmpty());
        }

        @Override
        public Set<BasicInfo> getReleasedElements() {
            return _progress.getReleasedElementInfos();
        }

        @Override
        public Set<BasicInfo> getReleaseFailedElements() {
            return _progress.getReleaseFailedElementInfos();
        }

        @Override
        public EnumMap<ReleaseProblem, Set<BasicInfo>> getProblematicElements() {
            return _progress.getProblematicElementsInfo();
        }
    }
}
