package de.galbevo.firstspirit.access.store;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements a filtering of {@link StoreElement} based on a project context.
 */
public class StoreElementProjectFilter extends StoreElementFilter {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialization. accept does not use it.
     */
    private final transient SpecialistsBroker _broker;

    private final Filter<StoreElement> _delegate;

    /**
     * A null entry means the current project. A local element matches when its remote
     * configuration name is null.
     */
    private final List<String> _remoteNames;

    // Constructors.

    private StoreElementProjectFilter(final SpecialistsBroker broker, final Filter<StoreElement> delegate, final List<String> remoteNames) {
        super(StoreElement.class);
        _broker = broker;
        _delegate = delegate;
        // Copied so later changes to the caller's list do not alter this filter.
        _remoteNames = new ArrayList<String>(remoteNames);
    }

    // Factory methods.

    /**
     * Returns a new filter instance for accepting only elements from the current {@linkplain de.galbevo.firstspirit.agency.ProjectAgent#getProject() project}
     * and the given delegate {@link Filter} of {@link StoreElement}s.
     *
     * @param broker the broker to use
     * @param delegate the delegated filter
     * @return the filter
     */
    public static StoreElementProjectFilter createLocal(final SpecialistsBroker broker, final Filter<StoreElement> delegate) {
        // The single null entry accepts only elements of the current project.
        return new StoreElementProjectFilter(broker, delegate, Collections.<String>singletonList(null));
    }

    /**
     * Returns a new filter instance for accepting only elements from the given remote projects
     * and optionally the current project as well, and the given delegate {@link Filter} of {@link StoreElement}s.
     *
     * @param broker        the broker to use
     * @param delegate      the delegated filter
     * @param remoteProjects the names of the remote | project configurations
     * @param remoteOnly if only remote elements are allowed
     * @return the filter
     */
    public static StoreElementProjectFilter createRemote(final SpecialistsBroker broker, final Filter<StoreElement> delegate, final List<String> remoteProjects, final boolean remoteOnly) {
        final List<String> remoteNames = new ArrayList<String>();
        if (remoteProjects != null) {
            remoteNames.addAll(remoteProjects);
        }
        // If remoteOnly is true and remoteProjects is null or empty, the list stays empty and
        // every element is rejected.
        if (!remoteOnly) {
            remoteNames.add(null);
        }
        return new StoreElementProjectFilter(broker, delegate, remoteNames);
    }

    // Implementation of the Filter interface.

    @Override
    public boolean accept(final StoreElement element) {
        if (element != null) {
            final String remoteName = StoreElements.getRemoteProjectConfigurationName(element);
            if (_remoteNames.contains(remoteName)) {
                // A null delegate means the project check alone decides.
                return (_delegate != null) ? _delegate.accept(element) : true ;
            }
        }

        return false;
    }

}
