/*
 * Combines validation states from a live provider with a fixed map of initial per-source states.
 * Sources that the provider does not report still count with their initial state.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValidationMediator implements MultiSourceValidationAware
{
	private Map<Object, ValueState> _initialStates ;
	private MultiSourceValidationAware _validationStateProvider;

	public ValidationMediator(Map<Object, ValueState> states, MultiSourceValidationAware validationStateProvider)
	{
		this._initialStates = states;
		this._validationStateProvider = validationStateProvider;
	}

	@Override
	public ValueState getValidationState()
	{
		if (_validationStateProvider == null) {
			return computeState(ValueState.OK, Collections.emptySet());
		}
		else
		{
			return computeState(_validationStateProvider.getValidationState(), _validationStateProvider.getSources());
		}
	}

	/**
	 * Collects the fallback state plus the initial state of every source missing from
	 * handledSources, and returns whichever one ValueState.getMostImportant picks. Example:
	 * initial sources {a, b} with provider sources {a} leaves only b's initial state to join the
	 * provider's overall state.
	 */
	private ValueState computeState(ValueState fallbackState, Set<?> handledSources)
	{
		final Set<ValueState> states = new HashSet<>();
		states.add(fallbackState);

		final Set<Object> unhandledSources = new HashSet<>(_initialStates.keySet());
		unhandledSources.removeAll(handledSources);

		for (Object source : unhandledSources) {
			ValueState state = _initialStates.get(source);
			states.add(state);
		}

		return ValueState.getMostImportant(states);
	}

	@Override
	public ValueState getValidationState(Object sourceId)
	{
		// A source known to the provider uses its live state; any other source uses its initial
		// state, or OK if none was recorded.
		if (_validationStateProvider != null && _validationStateProvider.getSources().contains(sourceId)) {
			return _validationStateProvider.getValidationState(sourceId);
		} else {
			final ValueState valueState = _initialStates.get(sourceId);
			return valueState == null ? ValueState.OK : valueState;
		}
	}

	@Override
	public Set<?> getSources()
	{
		return _validationStateProvider == null ? Collections.emptySet() : _validationStateProvider.getSources();
	}
}
