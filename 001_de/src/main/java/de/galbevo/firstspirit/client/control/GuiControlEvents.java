/*
 * Defines request and response events for reading or changing a form field of a store element,
 * given by field name and language. Each request carries a UUID. Its visit method turns it into
 * the matching Swing gadget request, hands it to the given SwingGadgetRequestHandler and wraps the
 * outcome in a response with the same UUID, so callers can pair request and response. Set and
 * SetToDefault catch runtime exceptions from the handler and carry them in a HasSet response,
 * which the caller rethrows through throwIfFailed.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.AbstractEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;

import java.util.UUID;

/**
 * event of changing value of input field
 */
public enum GuiControlEvents {
	/**
	 * No constants: the enum only groups the nested event classes.
	 */
	;

	/**
	 * Every request shares the TYPE controlRequest, so receivers tell the kinds apart by class and
	 * by dispatching through visit.
	 */
	public static abstract class ControlRequestEvent extends AbstractEvent {

		public static final ActionEventType TYPE = new ActionEventType("controlRequest");

		private final UUID _id;
		private final IDProvider _element;
		private final String _fieldName;

		private final Language _language;


		/**
		 * The constructor is package-private, so request kinds can only be defined within this
		 * package.
		 */
		ControlRequestEvent(final UUID id, final IDProvider element, final String fieldName, final Language language) {
			super(TYPE);
			_id = id;
			_element = element;
			_fieldName = fieldName;
			_language = language;
		}

		public final UUID getId() {
			return _id;
		}

		public Language getLanguage() {
			return _language;
		}

		public IDProvider getElement() {
			return _element;
		}

		public String getFieldName() {
			return _fieldName;
		}

		/**
		 * By default requests carry no payload; Set overrides this to return the value to write.
		 */
		@Override
		public Object getData() {
			return null;
		}

		public abstract ControlResponseEvent visit(SwingGadgetRequestHandler swingGadgetRequestHandler);

	}

	/**
	 * Every response shares the controlResponse type and is matched to its request only through
	 * getId.
	 */
	public static abstract class ControlResponseEvent extends AbstractEvent {

		public static final ActionEventType TYPE = new ActionEventType("controlResponse");

		private final UUID _id;

		public ControlResponseEvent(final UUID id) {
			super(TYPE);
			_id = id;
		}

		public final UUID getId() {
			return _id;
		}

		@Override
		public Object getData() {
			return null;
		}
	}

	/**
	 * Null response, denotes any field being not accessible, e.g. because editor is not opened or selected.
	 */
	public static class Inaccessible extends ControlResponseEvent {

		public Inaccessible(final UUID id) {
			super(id);
		}
	}

	/**
	 * Request persistence gadget value
	 */
	public static class Get extends ControlRequestEvent {

		public Get(final UUID id, final IDProvider element, final String fieldName, final Language language) {
			super(id, element, fieldName, language);
		}

		@Override
		public ControlResponseEvent visit(final SwingGadgetRequestHandler swingGadgetRequestHandler) {
			SwingGadgetControlValueRequest request = new SwingGadgetControlValueRequest(getFieldName(), getLanguage());
			SwingGadgetControlValueResponse response = swingGadgetRequestHandler.handle(request);
			// isSet is the negation of isDefault, so a handler reporting a default value yields a
			// Value with set false; the value and the empty flag are passed through unchanged.
			return new Value(getId(), response.value, response.isDefault, !response.isDefault, response.isEmpty);
		}
	}

	/**
	 * Response with persistence gadget value
	 */
	public static class Value extends ControlResponseEvent {

		private final Object _value;
		private final boolean _default;
		private final boolean _set;
		private final boolean _empty;

		public Value(final UUID id, final Object value, final boolean isDefault, final boolean isSet, final boolean isEmpty) {
			super(id);
			_value = value;
			_default = isDefault;
			_set = isSet;
			_empty = isEmpty;
		}

		public boolean isDefault() {
			return _default;
		}

		/**
		 * Returns whether the value of the control is set to no value.
		 */
		public boolean isEmpty() {
			return _empty;
		}

		public boolean isSet() {
			return _set;
		}

		@Override
		public Object getData() {
			return _value;
		}
	}

	/**
	 * Request change of persistence gadget value with given identifier.
	 */
	public static class Set extends ControlRequestEvent {

		private final Object _data;

		public Set(final UUID id, final IDProvider element, final String fieldName, final Language language, final Object data) {
			super(id, element, fieldName, language);
			_data = data;
		}

		@Override
		public Object getData() {
			return _data;
		}

		@Override
		public ControlResponseEvent visit(final SwingGadgetRequestHandler swingGadgetRequestHandler) {
			SwingGadgetControlSetRequest request = new SwingGadgetControlSetRequest(getFieldName(), getLanguage());
			// The value is assigned after construction, since the request constructor takes only
			// the field name and language.
			request.value = _data;
			RuntimeException exception = null;
			try {
				// Only RuntimeExceptions are captured; other throwables propagate straight out of
				// visit.
				swingGadgetRequestHandler.handle(request);
			} catch (RuntimeException e) {
				exception = e;
			}
			// A null exception means the handler accepted the value.
			return new HasSet(getId(), exception);
		}
	}


	/**
	 * Response to set change request
	 */
	public static class HasSet extends ControlResponseEvent {

		private final RuntimeException _exception;

		public HasSet(final UUID id, final RuntimeException exception) {
			super(id);
			_exception = exception;
		}

		/**
		 * Rethrows the captured exception with whatever RuntimeException subtype it has, and does
		 * nothing after a successful set.
		 */
		public void throwIfFailed() throws InappropriateValueException, UnsupportedOperationException {
			if (_exception != null) {
				throw _exception;
			}
		}
	}

	/**
	 * Request set to default value.
	 */
	public static class SetToDefault extends ControlRequestEvent {

		public SetToDefault(final UUID id, final IDProvider element, final String fieldName, final Language language) {
			super(id, element, fieldName, language);
		}

		@Override
		public ControlResponseEvent visit(final SwingGadgetRequestHandler swingGadgetRequestHandler) {
			// Built like Set's request but with no value assigned, and answered with a HasSet in
			// the same way as Set.
			SwingGadgetControlSetRequest request = new SwingGadgetControlSetRequest(getFieldName(), getLanguage());
			RuntimeException exception = null;
			try {
				swingGadgetRequestHandler.handle(request);
			} catch (RuntimeException e) {
				exception = e;
			}
			return new HasSet(getId(), exception);
		}
	}

	/**
	 * Response to set to default change request.
	 */
	public static class HasSetToDefault extends ControlResponseEvent {

		private final RuntimeException _exception;

		public HasSetToDefault(final UUID id, final RuntimeException exception) {
			super(id);
			_exception = exception;
		}

		/**
		 * Rethrows the captured exception if there is one and otherwise returns normally.
		 */
		public void throwIfUnsupported() throws UnsupportedOperationException {
			if (_exception != null) {
				throw _exception;
			}
		}
	}

	/**
	 * Request value type of value control.
	 */
	public static class GetType extends ControlRequestEvent {

		public GetType(final UUID id, final IDProvider element, final String fieldName, final Language language) {
			super(id, element, fieldName, language);
		}

		@Override
		public ControlResponseEvent visit(final SwingGadgetRequestHandler swingGadgetRequestHandler) {
			SwingGadgetControlValueTypeRequest request = new SwingGadgetControlValueTypeRequest(getFieldName(), getLanguage());
			SwingGadgetControlValueTypeResponse response = swingGadgetRequestHandler.handle(request);
			// The type reported by the handler is wrapped together with the request id.
			return new IsType(getId(), response.type);
		}
	}

	/**
	 * Response with value type
	 */
	public static class IsType extends ControlResponseEvent {

		private final Class<?> _clazz;

		public IsType(final UUID id, final Class<?> clazz) {
			super(id);
			_clazz = clazz;
		}

		public Class<?> getClazz() {
			return _clazz;
		}
	}
}
