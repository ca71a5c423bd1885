package de.galbevo.firstspirit.store.operations;

import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.DeleteProgress;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.storemanagement.DeleteProgressImpl;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link DeleteOperation} interface.
 */
public class DeleteOperationImpl implements DeleteOperation {

    /**
     * The desired project.
     */
    private final Project    _project;

    /**
     * Specifies if elements references shall be ignored or not
     */
    private boolean          _ignoreIncomingReferences;

    /**
     * Creates a new instance for given project.
     *
     * @param project  project
     */
    public DeleteOperationImpl(Project project) {
        _project = project;
    }

    /**
     * Returns if references shall be ignored or not
     *
     * @return {@code true} if references will be ignored otherwise {@code false}.
     */
    boolean ignoresReferences() {
        return _ignoreIncomingReferences;
    }

    @Override
    public DeleteOperation ignoreIncomingReferences(boolean ignoreReferences) {
        _ignoreIncomingReferences = ignoreReferences;
        return this;
    }

    @Override
    public Result perform(IDProvider... elements) throws Exception {

        // An empty array is rejected before any cache is touched or the server is contacted.
        if (elements.length < 1) {
            throw new IllegalArgumentException("expected non empty list of elements to delete.");
        }

        // The index is only used for the exception message, so callers can find the null entry.
        int index = 0;
        for (IDProvider element : elements) {
            if (element == null) {
                throw new NullPointerException("element at index " + index + " is null");
            }
            index++;
        }

        // Caches are cleared before the server delete so both the element's store and the user
        // service's store root see fresh state.
        clearDeleteCache(elements);
        // Usage is tracked only after argument validation has passed.
        TrackingUtil.track(UserServiceDelegatingSpecialistsBroker.from(_project.getUserService()), UsageTrackingPoint.API_DELETE_OPERATION, HitCategory.API);
        return new ResultImpl(getProgress(elements));
    }

    /**
     * Helper method for clearing the cache for the given elements.
     *
     * @param elements elements that should get cleared from the cache
     */
    void clearDeleteCache(IDProvider... elements) {
        for (IDProvider element : elements) {
            clearDeleteCacheForElement(element);
        }
    }

    /**
     * Helper method for clearing the cache for one element which is passed as an argument.
     *
     * @param element element which has been passed as array element to the operation
     */
    void clearDeleteCacheForElement(IDProvider element) {

        ((DefaultStoreRoot) element.getStore()).clearDeletedCache();

        // The user service's store root may be another instance than element.getStore(), so both
        // are cleared.
        final UserService userService = element.getProject().getUserService();
        final Store root = userService.getStore(element.getStore().getType(), true);
        ((DefaultStoreRoot) root).clearDeletedCache();
    }

    /**
     * Helper method to fetch the progress for given elements from the server which has to receive
     * the deleting command from the user service.
     *
     * @param elements elements
     * @return the DeleteProgressImpl containing the result of the operation
     * @throws Exception if server communication fails
     */
    DeleteProgressImpl getProgress(IDProvider... elements) throws Exception {
        // A set drops duplicate elements, so passing the same element twice asks the server to
        // delete it once.
        final HashSet<IDProvider> idProviders = new HashSet<IDProvider>(Arrays.asList(elements));

        final PublicAccess access = (PublicAccess) _project.getUserService();
        final StoreManager storeManager = access.getManagerProvider().getManager(StoreManager.class);

        // The trailing false is passed unchanged on every call; the reference flag comes from
        // ignoreIncomingReferences.
        final ServerActionHandle<? extends DeleteProgress, Boolean> handle = storeManager.deleteElementsOnServer(_project.getId(), idProviders, _ignoreIncomingReferences, false, access.getSessionId());

        final boolean result = handle.getResult(false);
        // A false server result is turned into an exception, so no Result exists for a failed
        // server action.
        if (result == false) {
            throw new IllegalStateException("error deleting elements");
        }

        return (DeleteProgressImpl) handle.getProgress(true);
    }

    /**
     * Implementation of {@link DeleteOperation.Result}.
     */
    static class ResultImpl implements Result {

        /**
         * The delete progress that was returned by the server for the operation.
         */
        private final DeleteProgressImpl _progress;

        /**
         * Creates a new result for a {@link DeleteProgressImpl}.
         *
         * @param progress the delete progress sent by the server
         */
        ResultImpl(DeleteProgressImpl progress) {
            _progress = progress;
        }

        @Override
        public boolean isSuccessful() {
            // Success needs every failure category empty; the deleted set is never checked.
            return getDeleteFailedElements().isEmpty() && getLockFailedElements().isEmpty() && getMissingPermissionElements().isEmpty() && getNonChangeablePackagePoolElements().isEmpty() && getReferencedElements().isEmpty();
        }

        @Override
        public Set<BasicInfo> getDeletedElements() {
            return _progress.getDeletedElementInfos();
        }

        @Override
        public Set<BasicInfo> getDeleteFailedElements() {
            return _progress.getDeleteFailedElementInfos();
        }

        @Override
        public Set<BasicInfo> getMissingPermissionElements() {
            return _progress.getMissingPermissionElementInfos();
        }

        @Override
        public Set<BasicInfo> getLockFailedElements() {
            return _progress.getLockFailedElementInfos();
        }

        @Override
        public Set<BasicInfo> getReferencedElements() {
            return _progress.getReferencedElementInfos();
        }

        @Override
        public Set<BasicInfo> getNonChangeablePackagePoolElements() {
            return _progress.getNonChangeablePackagePoolItemInfos();
        }

    }

}
