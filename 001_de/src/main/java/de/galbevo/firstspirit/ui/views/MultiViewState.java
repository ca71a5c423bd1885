package de.galbevo.firstspirit.ui.views;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.ui.views.aspects.StateAware;

import java.util.HashMap;
import java.util.Map;

/**
 * A multi view state stores and restores the states of several views, keyed by their identifiers.
 */
public abstract class MultiViewState
{

	/**
	 * All known previous view states of this state instance.
	 */
	private final Map<View.Identifier, Object> _states = new HashMap<View.Identifier, Object>();

	/**
	 * Stores the given <code>view's state</code>.
	 *
	 * @param view A {@link View} to store the state for.
	 */
	public void store(final View view)
	{
		final StateAware stateAware = view.getAspect(StateAware.TYPE);
		// A null state is never stored, so an earlier stored state for the same identifier is kept
		// rather than cleared.
		final Object state = stateAware != null ? stateAware.getState() : null;
		if (state != null)
		{
			_states.put(view.getIdentifier(), state);
		}
	}

	/**
	 * Restores a previously stored state for the given view.
	 *
	 * @param view  A {@link View} to restore the state of.
	 */
	@RunsInEDT
	public void restore(final View view)
	{
		final View.Identifier identifier = view.getIdentifier();
		final StateAware stateAware = view.getAspect(StateAware.TYPE);
		// containsKey is checked because restore must not be called for views that never had a
		// state stored.
		if (stateAware != null && _states.containsKey(identifier))
		{
			final Object state = _states.get(identifier);
			stateAware.restoreState(state);
		}
	}
}
