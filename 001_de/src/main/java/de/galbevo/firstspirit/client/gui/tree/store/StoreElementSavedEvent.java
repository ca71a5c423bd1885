package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.ViewStateChangeEvent;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;

/**
 * Encapsulates an event that informs about
 * a save operation on a store element.
 */
public class StoreElementSavedEvent implements ViewStateChangeEvent
{
	private final long _id;
	private final Store.Type _type;
	/**
	 * Set only by beFired() and never cleared, so an event reports fired at most once per
	 * instance.
	 */
	private boolean _fired;
	private boolean _focus;
	private final PreviewableView _view;
	private final boolean _closing;

	/**
	 * Creates an instance.
	 *
	 * @param id id of the affected element
	 * @param type type of the affected store
	 * @param focus indicates whether the event is supposed to trigger a focus request
	 * @param view view where the event originates
	 * @param closing indicates whether the event was triggered by closing a view
	 */
	public StoreElementSavedEvent(final long id, final Store.Type type, final boolean focus, final PreviewableView view, final boolean closing) {
		this._id = id;
		this._type = type;
		this._focus = focus;
		this._view = view;
		this._closing = closing;
	}

	/**
	 * Gets the id of the affected element.
	 * @return id
	 */
	public long getId() {
		return this._id;
	}

	/**
	 * Gets the type of the affected store.
	 * @return type
	 */
	public Store.Type getStoreType() {
		return this._type;
	}

	/**
	 * Marks the event as fired. The flag cannot be reset.
	 */
	public void beFired() {
		this._fired = true;
	}

	public boolean isFired() {
		return this._fired;
	}

	public boolean requestsFocus() {
		return this._focus;
	}

	public PreviewableView getView() {
		return this._view;
	}

	/**
	 * Returns true if the save event was triggered by closing a view, false otherwise.
	 *
	 * @return true if view is being closed, false otherwise.
	 */
	public boolean isClosing() {
		return _closing;
	}
}
