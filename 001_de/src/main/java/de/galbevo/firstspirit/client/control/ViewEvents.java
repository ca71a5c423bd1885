package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.AbstractEvent;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.views.View;

/**
 * Action events indicating changes pertaining to a view. All view events hold a {@link View.Identifier} to enable
 * event routing.
 */
public enum ViewEvents {
	/**
	 * The empty constant list makes this a constant holder with no instances; the separator is
	 * needed before the static members.
	 */
	; // don't delete this!!

	/**
	 * An action event type indicating that a view instance has been focused.
	 */
	public final static ActionEventType VIEW_SELECTED = new ActionEventType("viewSelected");
	/**
	 * An event type indicating that a new view instance is now ready (idle) and has been added to control.
	 */
	public final static ActionEventType VIEW_READY = new ActionEventType("viewReady");
	/**
	 * An action event type indicating modification status of the data of a view.
	 */
	public final static ActionEventType VIEW_MODIFIED = new ActionEventType("viewModified");
	/**
	 * An action event type indicating the value state of a view which is verified, this means generally, if fields of the
	 * view contain valid or invalid input.
	 */
	public final static ActionEventType VIEW_VERIFIED = new ActionEventType("viewVerified");
	/**
	 * An action event type indicating that the selection in the tree of a view has changed.
	 */
	public final static ActionEventType VIEW_SELECTION_CHANGED = new ActionEventType("viewSelectionChanged");
	/**
	 * An action event type indicating that an internal view implementation has changed any data state it has reported to
	 * Control in the past which can mean, that the view contains data which might no more be valid.
	 */
	public final static ActionEventType VIEW_INVALIDATED = new ActionEventType("viewInvalidated");

	/**
	 * Creates an action event indicating that a view has been selected.
	 *
	 * @param origin     the source of the action; a calling view handler
	 * @param model      the model
	 * @param identifier of the view this action refers to
	 * @return action event
	 */
	public static ActionEvent viewSelected(final Object origin, Object model, View.Identifier identifier) {
		return new ViewEvent(VIEW_SELECTED, origin, model, identifier);
	}

	/**
	 * Indicates that a new view has been added to the control and is now ready (idle).
	 *
	 * @param origin     the source of the action; a calling view handler
	 * @param model      the model
	 * @param identifier of the view this action refers to
	 * @return action event
	 */
	public static ActionEvent viewReady(final Object origin, final Object model, final View.Identifier identifier) {
		return new ViewEvent(VIEW_READY, origin, model, identifier);
	}

	/**
	 * Indicates changes in the modification state of a view.
	 *
	 * @param origin     the source of the action; a calling view handler
	 * @param model      the model
	 * @param identifier of the view this action refers to
	 * @param modified   <code>true</code> if the view has been modified
	 * @return action event
	 */
	public static ActionEvent viewModified(final Object origin, final Object model, final View.Identifier identifier, final boolean modified) {
		// The type is fixed to VIEW_MODIFIED inside the subclass.
		return new ModificationEvent(origin, model, identifier, modified);
	}

	/**
	 * Indicates changes in the verification state of a view.
	 *
	 * @param origin     the source of the action; a calling view handler
	 * @param model      the model
	 * @param identifier of the view this action refers to
	 * @param valueState the verification state
	 * @return action event
	 */
	public static ActionEvent viewVerified(final Object origin, final Object model, final View.Identifier identifier, final ValueState valueState) {
		// The type is fixed to VIEW_VERIFIED inside the subclass.
		return new ValidationEvent(origin, model, identifier, valueState);
	}

	/**
	 * Indicates that the selection in the tree of a view has changed.
	 *
	 * @param origin     the source of the action; a calling view handler
	 * @param model      the new model of the selection
	 * @param identifier of the view this action refers to
	 * @return action event
	 */
	public static ActionEvent viewSelectionChanged(final Object origin, Object model, final View.Identifier identifier) {
		return new ViewEvent(VIEW_SELECTION_CHANGED, origin, model, identifier);
	}

	/**
	 * Indicates that an internal view implementation has changed any data state it has reported to Control in the past
	 * which can mean, that the view contains data which might no more be valid.
	 *
	 * @param origin     the source of the action; a calling view handler
	 * @param model      the model
	 * @param identifier of the view this action refers to
	 * @return action event
	 */
	public static ActionEvent viewInvalidated(final Object origin, Object model, final View.Identifier identifier) {
		return new ViewEvent(VIEW_INVALIDATED, origin, model, identifier);
	}

	/**
	 * Basic view event with added information on origin and model to enable a receiver to adjust.
	 */
	public static class ViewEvent extends AbstractEvent {

		private final Object _model;
		private final Object _origin;
		private final View.Identifier _identifier;

		/**
		 * The event type is not checked, so any type can be given.
		 */
		public ViewEvent(final ActionEventType eventType, final Object origin, Object model, View.Identifier identifier) {
			super(eventType);
			_origin = origin;
			_model = model;
			_identifier = identifier;
		}

		/**
		 * The model is the event payload; origin and identifier are only available by casting to
		 * ViewEvent.
		 */
		@Override
		public Object getData() {
			return _model;
		}

		/**
		 * Returns the origin of this action.
		 * @return the origin (can be null)
		 */
		public Object getOrigin() {
			return _origin;
		}

		/**
		 * Returns the view identifier associated with this event
		 * @return the identifier
		 */
		public View.Identifier getIdentifier() {
			return _identifier;
		}
	}

	/**
	 * Holds information on the current data modification state of a view.
	 */
	public static class ModificationEvent extends ViewEvent {

		private final boolean _modified;

		public ModificationEvent(final Object origin, final Object model, final View.Identifier identifier, final boolean modified) {
			super(VIEW_MODIFIED, origin, model, identifier);
			_modified = modified;
		}

		public boolean isModified() {
			return _modified;
		}
	}

	/**
	 * Holds information on the current value (verification) state of a view.
	 */
	public static class ValidationEvent extends ViewEvent {

		private final ValueState _valueState;

		public ValidationEvent(final Object origin, final Object model, final View.Identifier identifier, final ValueState valueState) {
			super(VIEW_VERIFIED, origin, model, identifier);
			_valueState = valueState;
		}

		public ValueState getValueState() {
			return _valueState;
		}
	}
}
