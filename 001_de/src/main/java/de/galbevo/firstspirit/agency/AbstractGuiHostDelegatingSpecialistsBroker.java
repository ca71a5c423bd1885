package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.LogSupport;
import de.galbevo.common.base.Logging;
import de.galbevo.common.lang.TypeToken;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.client.EnvironmentProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract base impl of a {@link de.galbevo.firstspirit.agency.SpecialistsBroker} which uses
 * {@link de.galbevo.common.base.LogSupport} to add the caller origin
 * to missing requirement debug messages.
 *
 */
public abstract class AbstractGuiHostDelegatingSpecialistsBroker extends AbstractSpecialistsBroker {

	// CSOFF: LineLength
	private static final String THIS_CLASS_NAME = AbstractGuiHostDelegatingSpecialistsBroker.class.getName();
	/**
	 * Frames from these classes are skipped when looking for the caller, so a debug message points
	 * at the code that asked for the specialist rather than at the broker itself.
	 */
	private static final List<String> CLASSES_TO_IGNORE = Arrays.asList(
			THIS_CLASS_NAME,
			DelegatingSpecialistBroker.class.getName()
	);

	// CSON: LineLength

	/**
	 * The gui host this broker was initialized with and serves specialist instances for.
	 */
	protected final GuiHost _guiHost;

	/**
	 * The current broker providing specialists which cannot be provided by this class itself.
	 */
	private SpecialistsBroker _brokerDelegate;

	/**
	 * Can be
	 * - The UserService bound to {@link #_brokerDelegate}
	 * - The Connection bound to {@link #_brokerDelegate}
	 * - or null (> statelessly attached to {@link #_brokerDelegate}).
	 */
	private Object _brokerDelegateSource;

	/**
	 * The types of specialists provided by this broker.
	 */
	private final Map<TypeToken<?>, Object> _specialistTypes;

	/**
	 * Creates an instance using the given {@code guiHost} as its backend environment.
	 *
	 * @param guiHost
	 * the guiHost
	 * @param brokerDelegate
	 * the delegate this instance may use to obtain specialists which are not provided by itself.
	 */
	public AbstractGuiHostDelegatingSpecialistsBroker(final GuiHost guiHost, final SpecialistsBroker brokerDelegate) {
		// The delegate passed in here is fixed for good only when no user service or connection is
		// ever seen; once one is found, getBrokerDelegate replaces it and records the source.
		_brokerDelegate = brokerDelegate;
		_guiHost = guiHost;
		_specialistTypes = new HashMap<>();
		// Each registered type starts with a null value, which requestSpecialist reads as
		// "supported but not created yet"; types not registered here go to the delegate.
		register(OperationAgent.TYPE);
		register(UIAgent.TYPE);
		register(ContextAgent.TYPE);
		register(LocalizationAgent.TYPE);
		register(ApplicationAgent.TYPE);
		register(OSAgent.TYPE);
	}

	/**
	 * Creates a specialist of the given {@code type}, or {@code null} if
	 * no such specialists can be provided.
	 *
	 * @param type
	 * the type to create.
	 *
	 * @param <S>
	 * the generic type the specialist type refers to.
	 *
	 * @return the created specialist, or {@code null}.
	 */
	private <S> S _createSpecialist(final SpecialistType<S> type) {
		if (OSAgent.TYPE.equals(type)) {
			return type.cast(new OSAgentImpl(this));
		} else if (UIAgent.TYPE.equals(type)) {
			return type.cast(new UIAgentImpl(this, _guiHost));
		} else if (ContextAgent.TYPE.equals(type)) {
			final BaseContext.Env environment;
			// A gui host that cannot report its environment is treated as headless.
			if (_guiHost instanceof EnvironmentProvider) {
				environment = ((EnvironmentProvider) _guiHost).getEnvironment();
			} else {
				environment = BaseContext.Env.HEADLESS;
			}
			return type.cast(new ContextAgentImpl(this, environment));
		} else if (LocalizationAgent.TYPE.equals(type)) {
			return type.cast(LocalizationAgentImpl.createSystemAgent(this));
		} else if (ApplicationAgent.TYPE.equals(type)) {
			return type.cast(ApplicationAgentImpl.from(this));
		} else {
			return null;
		}
	}

	/**
	 * Obtains a delegate to handle the given specialist {@code type}, if possible.
	 *
	 * @param type
	 * the specialist to get a delegate for
	 *
	 * @param <S>
	 * the specialist type
	 *
	 * @return
	 * a specialist broker capable of providing the given specialist, or {@code null} if
	 * it's not possible to find one.
	 */
	protected <S> SpecialistsBroker getBrokerDelegate(final SpecialistType<S> type) {
		final UserService userService = _guiHost.getUserService();
		final Connection connection = _guiHost.getConnection();

		// Skip this block only when a delegate was supplied and never replaced; otherwise the user
		// service or connection may have changed since the last call, so the delegate is rebuilt
		// from it.
		if (_brokerDelegate == null || _brokerDelegateSource != null) {
			// Delegate changeable?
			if (userService != null) {
				// logged in & connected
				if (!userService.equals(_brokerDelegateSource)) {
					// Equality against the recorded source keeps the same delegate across calls
					// while the gui host still returns an equal user service.
					_brokerDelegate = UserServiceDelegatingSpecialistsBroker.from(userService);
					_brokerDelegateSource = userService;
				}
			} else if (connection != null) {
				// connected but not logged in
				if (!connection.equals(_brokerDelegateSource)) {
					final ConnectionDelegatingSpecialistsBroker broker = ConnectionDelegatingSpecialistsBroker
							.from(connection);
					// Only a debug message is written here; the broker is still installed, so the
					// request below may yield null.
					if (!broker.providesSpecialist(type)) {
						// type requires being in a project, but connection has no project, yet
						logMissingRequirements("Requested specialist '" + type
								+ "' requires a project, but there is none defined, yet.");
					}
					_brokerDelegate = broker;
					_brokerDelegateSource = connection;
				}
			} else if (_brokerDelegate == null) {
				// not connected and no delegate available
				logMissingRequirements("Requested specialist '" + type
						+ "' requires being connected, but there is no connection, yet.");
			}
		}
		return _brokerDelegate;
	}

	/**
	 * Logs a message for the given requirement. The message may be enhanced to indicate the external caller origin.
	 * @param message
	 * the requirement message
	 */
	private void logMissingRequirements(final String message) {
		// Looking up the caller frame is skipped unless debug logging is on for the concrete
		// class.
		if (Logging.isDebugEnabled(getClass())) {
			final StackTraceElement origin = LogSupport.findOrigin(AbstractGuiHostDelegatingSpecialistsBroker.class,
					CLASSES_TO_IGNORE);
			String msg = message;
			if (origin != null) {
				msg = msg + "\n\tat " + origin;
			}
			Logging.logDebug(msg, getClass());
		}
	}

	/**
	 * Registers the given {@code type} as a supported specialist type.
	 *
	 * @param type the type.
	 */
	protected void register(final TypeToken<?> type) {
		// Registering again resets any cached specialist for that type to null, so it is created
		// anew on the next request.
		_specialistTypes.put(type, null);
	}

	/**
	 * Obtains the specialists whose {@link de.galbevo.firstspirit.agency.SpecialistType} is equal to the given {@code type},
	 * if known.
	 *
	 * @param type The {@link de.galbevo.firstspirit.agency.SpecialistType} of the specialist requested.
	 * @param <S> the SpecialistType of the type
	 * @return the specialist or null if not found.
	 */
	@Override
	public <S> S requestSpecialist(final SpecialistType<S> type) {
		// Unregistered types never reach the creation code; they are only answered by the
		// delegate, or null when there is none.
		if (!_specialistTypes.containsKey(type)) {
			final SpecialistsBroker brokerDelegate = getBrokerDelegate(type);
			return brokerDelegate != null ? brokerDelegate.requestSpecialist(type) : null;
		}
		// A null cache entry also covers a type neither this class nor the subclass could create,
		// so creation is tried again on every such request.
		if (_specialistTypes.get(type) == null) {
			S specialist = _createSpecialist(type);
			if (specialist == null) {
				// maybe subclass has it
				specialist = createSpecialist(type);
			}
			_specialistTypes.put(type, specialist);
		}
		return type.cast(_specialistTypes.get(type));
	}

	/**
	 * Creates an object of the given {@code type}.
	 *
	 * @param type the type to create.
	 *
	 * @return the created object instance, or {@code null}
	 * if the given {@code type} is not supported or the creation failed.
	 *
	 * @param <S>
	 * the generic type the specialist type refers to.
	 */
	protected abstract <S> S createSpecialist(SpecialistType<S> type);
}
