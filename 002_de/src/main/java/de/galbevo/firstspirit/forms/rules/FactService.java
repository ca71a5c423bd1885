package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.function.UnaryProcedure;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A service offers access to non-blocking operations. This service will be called with a set of parameters that are
 * provided by the input item owner.
 */
@GwtCompatible
public class FactService implements Serializable {

	private static final long serialVersionUID = 1L;


	private String _service;
	private Condition _condition;
	private long _delay;
	private HashMap<String, FactProvider> _params;

	private String _identifier;

	String getService() {
		return _service;
	}

	public void setService(final String service) {
		_service = service;
	}

	/**
	 * Returns the identifier of the input item which triggered this service.
	 *
	 * @return The input identifier.
	 */
	String getIdentifier() {
		return _identifier;
	}

	public void setIdentifier(final String identifier) {
		_identifier = identifier;
	}

	Condition getCondition() {
		return _condition;
	}

	/**
	 * Sets the conditions that must be met in order to run the service.
	 * If the condition does not hold anymore on execution, the service will be skipped.
	 *
	 * @param condition The condition that must meet.
	 */
	public void setCondition(final Condition condition) {
		_condition = condition;
	}

	long getDelay() {
		return _delay;
	}

	/**
	 * Sets the delay of the service, that is, the time after which the service should be executed once scheduled.
	 * Use this setting e.g. for waiting until the user has finished editing before storing it.
	 *
	 * @param delay The delay time.
	 */
	public void setDelay(final long delay) {
		_delay = delay;
	}

	/**
	 * Collects the sources of the condition and of every parameter provider into a fresh set, so
	 * duplicates across them collapse to one entry.
	 */
	public Set<String> getSources() {
		final HashSet<String> sources = new HashSet<String>();
		if (_condition != null) {
			sources.addAll(_condition.getSources());
		}
		if (_params != null) {
			for (final FactProvider factProvider : _params.values()) {
				sources.addAll(factProvider.getSources());
			}
		}
		return sources;
	}

	/**
	 * Executes the service with all parameters. This functions gives feedback when the service is finished.
	 * If the service returns a value, it can be managed with the result listener.
	 *
	 * @param factBase    The fact base that holds information about all facts.
	 * @param factReceiver The listener that observes the outcome of this service.
	 */
	public void execute(final FactBase factBase, final FailureHandler failureHandler,
	                    final UnaryProcedure<Object> factReceiver) {
		try {
			// The controller is fetched before the condition is checked because it is also needed
			// to cancel a job that was already scheduled.
			final ServiceController controller = factBase.getService(_service, _identifier);
			if (_condition != null && !_condition.holdsOn(factBase, failureHandler)) {
				// A failed condition cancels any pending job instead of just skipping, so a stale
				// scheduled run does not fire.
				controller.cancel();

			} else {
				final Map<String, Serializable> params = determineParams(factBase, failureHandler);
				final ServiceController.ServiceCallback callback = new ServiceController.ServiceCallback() {

					@Override
					public void onResult(final Object fact) {
						factReceiver.invoke(fact);
					}

					@Override
					public void onFailure(final Throwable throwable) {
						final Exception exception;
						if (throwable instanceof Exception) {
							exception = (Exception) throwable;
						} else {
							// The failure handler accepts only Exception, so errors and other
							// throwables are wrapped to keep their stack trace as the cause.
							exception = new Exception("Wrapped throwable", throwable);
						}
						failureHandler.note("Failed executing service: " + throwable.getMessage(), exception, FactService.class);
					}

				};
				controller.schedule(_delay, params, callback);
			}

		} catch (final FactBase.NoSuchFactException e) {
			failureHandler.warn(e.getMessage(), FactService.class);

		} catch (final FactBase.NoSuchServiceException e) {
			failureHandler.note(e.getMessage(), e, FactService.class);
		}
	}

	private Map<String, Serializable> determineParams(final FactBase factBase,
	                                                  final FailureHandler failureHandler) {
		// No parameter map means nothing was ever requested through the params accessor, so an
		// empty immutable map is passed on.
		if (_params == null) {
			return Collections.emptyMap();
		}

		final Map<String, Serializable> params = new HashMap<String, Serializable>();
		for (final Map.Entry<String, FactProvider> param : _params.entrySet()) {
			final String name = param.getKey();
			final FactProvider factProvider = param.getValue();
			final Object fact = factProvider.provide(factBase, failureHandler);
			// A non-serializable fact is dropped with a warning while the other parameters are
			// still sent; null passes through as a null parameter.
			if (!(fact instanceof Serializable) && fact != null) {
				failureHandler.warn(
						"Fact for parameter '" + name + "' is not serializable: " + fact, FactService.class);
				continue;
			}
			params.put(name, (Serializable) fact);
		}
		return params;
	}

/** Params. */

	public Map<String, FactProvider> getParams() {
		// Created lazily so services without parameters keep a null map; the returned map is the
		// live one, and callers fill it directly.
		if (_params == null) {
			_params = new HashMap<String, FactProvider>();
		}
		return _params;
	}

}
