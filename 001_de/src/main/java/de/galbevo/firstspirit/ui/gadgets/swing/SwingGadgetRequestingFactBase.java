/*
 * Answers rule-engine fact queries by sending property get and set requests for a gadget to the
 * form's root mediator, while the reserved owner "#global" is read from the global property facts
 * instead. Failures from the mediator are mapped by cause onto NoSuchFactException or
 * IllegalArgumentException. validateIntegrity drops the failing Validation facts it recorded on
 * its previous pass, asks the gadgets for current problems, sets a failing Validation on each
 * reported owner, then sets the valid form of the facts still left in its reset map. Service
 * controllers are cached per service and identifier, and hasPendingService asks each cached
 * controller whether a lookup is still running.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.forms.rules.FactBase;
import de.galbevo.firstspirit.forms.rules.GlobalProperty;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.ServiceController;
import de.galbevo.firstspirit.forms.rules.Validation;
import de.galbevo.firstspirit.forms.rules.ValueProperty;
import de.galbevo.firstspirit.service.value.ValueService;
import de.galbevo.firstspirit.service.value.ValueServiceBroker;
import de.galbevo.firstspirit.store.access.GlobalPropertyFacts;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetGetPropertyRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetGetPropertyResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetSetPropertyRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetValidateIntegrityRequest;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Fact base requesting its facts from the gadgets of a form.
 */
public class SwingGadgetRequestingFactBase implements FactBase {
	private final SpecialistsBroker _specialistsBroker;
	private final SwingGadgetMediator<?> _baseRoot;
	private final Language _language;
	/**
	 * Cache keyed by (service, identifier). A failed lookup stores EmptyController, so only the
	 * first getService call for that key throws, and later calls get the no-op controller.
	 */
	private final Map<Pair<String, String>, ServiceController> _controllers;
	/**
	 * Failing Validation facts set by the last validateIntegrity pass, per owner name; the next
	 * pass empties it before collecting new problems.
	 */
	private final Multimap<String, Validation> _integrityFacts;
	private final GlobalPropertyFacts _globalPropertyFacts;

	public SwingGadgetRequestingFactBase(final SpecialistsBroker specialistsBroker,
										 final SwingGadgetMediator<?> baseRoot,
										 final Language language,
										 final GlobalPropertyFacts globalPropertyFacts) {
		_specialistsBroker = specialistsBroker;
		_baseRoot = baseRoot;
		_language = language;
		_controllers = new HashMap<Pair<String, String>, ServiceController>();
		_integrityFacts = HashMultimap.create();
		_globalPropertyFacts = globalPropertyFacts;
	}

	@Override
	public Object getFact(final String owner, final String name) throws NoSuchFactException {
		// handle global property facts :
		if ("#global".equals(owner)) {
			try {
				// Upper-casing with Locale.ENGLISH keeps the enum lookup independent of the
				// default locale; a name matching no constant makes valueOf throw, which is
				// reported as a missing fact.
				final GlobalProperty globalProperty = GlobalProperty.valueOf(name.toUpperCase(Locale.ENGLISH));
				return _globalPropertyFacts.getFact(globalProperty);
			} catch (final IllegalArgumentException e) {
				throw new NoSuchFactException(owner, name);
			}
		}
		// Other owners are addressed as the gadget of that name in the "_FORM_" scope and in this
		// fact base's language.
		final GadgetIdentifier id = GadgetIdentifier.on(owner, "_FORM_").forLanguage(_language);
		final SwingGadgetGetPropertyRequest request = new SwingGadgetGetPropertyRequest(id, name);
		try {
			final SwingGadgetGetPropertyResponse response = _baseRoot.handle(request);
			// An answer carrying a different identifier did not come from the requested gadget, so
			// the fact counts as missing.
			if (response.getIdentifier().equals(request.getIdentifier())) {
				return response.getValue();
			}
			throw new NoSuchFactException(owner, name);
		} catch (final SwingGadgetFailure e) {
			throw new NoSuchFactException(e, owner, name);
		}
	}

	@Override
	public void setFact(final String owner, final String name, final Object fact) throws NoSuchFactException,
		IllegalArgumentException {
		final GadgetIdentifier id = GadgetIdentifier.on(owner, "_FORM_").forLanguage(_language);
		final SwingGadgetSetPropertyRequest request = new SwingGadgetSetPropertyRequest(id, name, fact);
		try {
			final SwingGadgetResponse response = _baseRoot.handle(request);
			if (response.getIdentifier().equals(request.getIdentifier())) {
				return;
			}
			throw new NoSuchFactException(owner, name);
		} catch (final SwingGadgetFailure e) {
			// An invalid value becomes IllegalArgumentException; an unknown property, or any other
			// failure, becomes NoSuchFactException.
			final Throwable cause = e.getCause();
			if (cause instanceof PropertyProcessing.InvalidValueException) {
				throw new IllegalArgumentException("Invalid value '" + fact + "' for property '" + name + "'.", cause);
			} else if (cause instanceof PropertyProcessing.NoSuchPropertyException) {
				throw new NoSuchFactException(e, owner, name);
			}
			throw new NoSuchFactException(e.getMessage(), owner, name);
		}
	}

	@Override
	public void validateIntegrity() {
		final HashedMultiMap<String, Validation> reset = HashedMultiMap.create();

		final Iterator<Map.Entry<String, Validation>> integrity = _integrityFacts.entries().iterator();
		while (integrity.hasNext()) {
			final Map.Entry<String, Validation> validationEntry = integrity.next();
			final String owner = validationEntry.getKey();
			final Validation integrityFact = validationEntry.getValue();
			// Which targets are no longer referring any tracked facts?
			integrity.remove();
			// Earlier failing facts are kept in their valid form so their owners can be reset if
			// no problem is reported for them again.
			if (!integrityFact.isValid()) {
				reset.put(owner, integrityFact.toValid());
			}
		}

		final SwingGadgetValidateIntegrityRequest request = new SwingGadgetValidateIntegrityRequest(_language);
		try {
			_baseRoot.handle(request);
			final Map<GadgetIdentifier, Set<? extends IntegrityValidating.Problem>> problems = request.getProblems();
			for (final Map.Entry<GadgetIdentifier, Set<? extends IntegrityValidating.Problem>> problemEntry : problems.entrySet()) {
				final String ownerId = problemEntry.getKey().getName();
				for (final IntegrityValidating.Problem problem : problemEntry.getValue()) {
					final LocalizationAgent localizationAgent =
						_specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
					final String message = localizationAgent.parseMessage(problem.getMessageCode(),
						problem.getMessageContext());
					// Problems default to SAVE scope; only a StatefulProblem in WARN state is
					// moved to RELEASE scope.
					Rule.Scope scope = Rule.Scope.SAVE;
					if (problem instanceof StatefulProblem && ((StatefulProblem) problem).getState() == ValueState.WARN) {
						scope = Rule.Scope.RELEASE;
					}
					// The localized message is stored under the "*" key of the message map.
					final Validation fact = new Validation(false, scope, Collections.singletonMap("*", message));
					_integrityFacts.put(ownerId, fact);
					reset.remove(ownerId, fact);
					setFact(ownerId, ValueProperty.VALID.name(), fact);
				}
			}
			// Runs after all new problems are set; each owner pair still in reset gets its stored
			// valid fact through setFact.
			for (final Map.Entry<String, Validation> beforeBad : reset.entries()) {
				setFact(beforeBad.getKey(), ValueProperty.VALID.name(), beforeBad.getValue());
			}
		} catch (final SwingGadgetFailure swingGadgetFailure) {
			// A failing request aborts the pass and skips the remaining resets, although tracked
			// facts were already cleared above.
			throw new IllegalStateException("Failed on integrity validation!", swingGadgetFailure);
		}
	}

	@Override
	public ServiceController getService(final String service, final String identifier) throws NoSuchServiceException {
		final Pair<String, String> key = Pair.create(service, identifier);
		ServiceController cmp = _controllers.get(key);
		if (cmp == null) {
			final ValueServiceBroker valueServiceBroker = _specialistsBroker.requireSpecialist(ValueServiceBroker.TYPE);
			ValueService valueService;
			try {
				// IllegalArgumentException is reported as an unknown service and
				// IllegalStateException as an unavailable one; both paths cache the no-op
				// controller before throwing.
				valueService = valueServiceBroker.getValueService(service);
			} catch (final IllegalArgumentException e) {
				_controllers.put(key, EmptyController.INSTANCE);
				throw new NoSuchServiceException("No such service found: " + service, e, service, identifier);
			} catch (final IllegalStateException e) {
				_controllers.put(key, EmptyController.INSTANCE);
				throw new NoSuchServiceException("Service not available: " + service, e, service, identifier);
			}

			cmp = new ServiceControllerImpl(_specialistsBroker, valueService);
			_controllers.put(key, cmp);
		}
		return cmp;
	}

	@Override
	public boolean hasPendingService() {
		// EmptyController always answers false, so only real controllers with a running task make
		// this true.
		for (final ServiceController cnt : _controllers.values()) {
			if (cnt.isPending()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs value-service lookups off the calling thread and tracks only the most recently
	 * scheduled task.
	 */
	private static class ServiceControllerImpl implements ServiceController {
		private final SpecialistsBroker _broker;
		private final ValueService _valueService;
		private Future<Void> _future;

		ServiceControllerImpl(final SpecialistsBroker broker, final ValueService valueService) {
			_broker = broker;
			_valueService = valueService;
		}

		@Override
		public void schedule(final long delay, final Map<String, Serializable> params, final ServiceCallback callback) {
			// A new schedule interrupts the previous task, so an older request cannot report after
			// a newer one. For example, schedule(300, ...) followed 100 ms later by another call
			// interrupts the first task during its sleep, and it never reaches its callback.
			if (_future != null) {
				_future.cancel(true);
			}
			final Callable<Void> task = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						Thread.sleep(delay);
						final Object value = _valueService.getValue(_broker, params);
						// Interruption may arrive while getValue runs; checking the flag
						// suppresses both callbacks for a superseded or cancelled task.
						if (!Thread.currentThread().isInterrupted()) {
							callback.onResult(value);
						}
					} catch (RuntimeException e) {
						if (!Thread.currentThread().isInterrupted()) {
							callback.onFailure(e);
						}
					}
					return null;
				}
			};
			_future = GuiUtil.execute(task);
		}

		@Override
		public void cancel() {
			if (_future != null) {
				_future.cancel(true);
			}
		}

		@Override
		public boolean isPending() {
			// Read once into a local so the null check and status checks see the same task even if
			// schedule replaces _future concurrently.
			final Future<Void> future = _future;
			return future != null && !future.isDone() && !future.isCancelled();
		}
	}

	private static class EmptyController implements ServiceController {
		static final EmptyController INSTANCE = new EmptyController();

		@Override
		public void schedule(final long delay, final Map<String, Serializable> params, final ServiceCallback callback) {
			return;
		}

		@Override
		public void cancel() {
			return;
		}

		@Override
		public boolean isPending() {
			return false;
		}
	}
}
