/*
 * Looks up specialists in two brokers in turn. The broker derived from the UserService is tried
 * first, and the given delegate is the fallback.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.UserService;

/**
 * Use {@link #from(de.galbevo.firstspirit.access.UserService, SpecialistsBroker)} to get an instance.
 */
public class DelegatingBiSpecialistsBroker implements SpecialistsBroker {

    private final SpecialistsBroker _delegate;
    private final SpecialistsBroker _broker;

    public static SpecialistsBroker from(UserService userService, final SpecialistsBroker delegate) {
        return new DelegatingBiSpecialistsBroker(userService, delegate);
    }

    private DelegatingBiSpecialistsBroker(UserService userService, SpecialistsBroker delegate) {
        _broker = UserServiceDelegatingSpecialistsBroker.from(userService);
        _delegate = delegate;
    }

    /**
     * Requests from both brokers first; only when both return null does the delegate's
     * requireSpecialist run, so the failure behaviour comes from the delegate.
     */
    @Override
    public final <S> S requireSpecialist(final SpecialistType<S> specialistType) throws IllegalStateException {
        S requested = requestSpecialist(specialistType);
        if(requested != null) {
            return requested;
        }

        return _delegate.requireSpecialist(specialistType);
    }

    @Override
    public <S> S requestSpecialist(final SpecialistType<S> specialistType) throws IllegalStateException {
        // A non-null answer from the user-service broker hides any specialist of the same type in
        // the delegate.
        S requested = _broker.requestSpecialist(specialistType);
        if(requested != null) {
            return requested;
        }

        return _delegate.requestSpecialist(specialistType);
    }
}
