package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.UserService;

/**
 * This class provides a broker that first tries to find a specialist using UserService local lookup
 * and only if that fails will find a specialist using the global lookup.
 *
 */
public class DelegatingBiSpecialistsBroker implements SpecialistsBroker {
	private final SpecialistsBroker _delegate;
	private final SpecialistsBroker _broker;

	public static SpecialistsBroker from(UserService userService, SpecialistsBroker delegate) {
		return new DelegatingBiSpecialistsBroker(userService, delegate);
	}

	private DelegatingBiSpecialistsBroker(UserService userService, SpecialistsBroker delegate) {
		// Local lookups go through the user service broker and are always tried before the
		// delegate.
		_broker = UserServiceDelegatingSpecialistsBroker.from(userService);
		_delegate = delegate;
	}

	@Override
	public final <S> S requireSpecialist(SpecialistType<S> type) throws IllegalStateException {
		// The delegate's requireSpecialist is reached only when neither broker returned a result,
		// so its failure behaviour decides what a missing specialist causes.
		final S result = requestSpecialist(type);
		if (result != null) {
			return result;
		}
		return _delegate.requireSpecialist(type);
	}

	@Override
	public <S> S requestSpecialist(SpecialistType<S> type) throws IllegalStateException {
		final S specialist = _broker.requestSpecialist(type);
		if (specialist != null) {
			return specialist;
		}
		return _delegate.requestSpecialist(type);
	}
}
