package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.ui.views.View;

/**
 * Can be thrown by any {@link View} to veto the current operation.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Veto extends RuntimeException {
	// Veto extends RuntimeException, so it can be thrown without being declared.
	private static final long serialVersionUID = 1L;
	// The view that raised the veto, as given to the constructor.
	private final View        _view;
	// Optional action that goes with the veto; it can be null.
	private final Runnable    _callback;

	/**
	 * Constructor for a Veto that blocks something and carries a callback.
	 */
	public Veto(View view, Runnable callback) {
		// Values are stored as passed in, with no null check.
		_view = view;
		_callback = callback;
	}

	/**
	 * @return The view that issued the veto.
	 */
	public View getView() {
		return _view;
	}

	/**
	 * @return The veto callback. Might be {@code null} if no callback action is provided.
	 */
	public Runnable getCallback() {
		return _callback;
	}
}
