package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * A fact base offers generic access to data. A processing rule can use this access to compute a new value
 * of a fact based on other facts and store it. Once a fact is stored, other rules can be triggered to
 * reevaluate their dependencies.
 * <p/>
 * For a fact to be handled by this object, it must be addressed by owner (an input item) and name (the rule
 * that computes the fact). This uniquely identifies the fact on the according input item, so it can be returned.
 * The names are arbitrary but should reflect the meaning of the fact.
 * <p/>
 * According to the editors, the following properties are available:
 * <ul>
 * <li>{@code #form.VISIBLE} (r/w): Indicates if fields are visible or hidden</li>
 * <li>{@code #form.FOCUS} (r/w): Indicates which tab should be focused</li>
 * <li>{@code #form.LABEL} (r/w): Indicates the label for a tab</li>
 * </ul>
 */
@GwtCompatible
public interface FactBase {

	/**
	 * Returns the current value of the bound fact. If there is no fact with the specified owner and name
	 * either an exception will be thrown or <code>null</code> will be returned depending on the implementation.
	 *
	 * @param owner The owner identifier.
	 * @param name  The name identifier.
	 * @return The current fact value or <code>null</code>.
	 * @throws NoSuchFactException If the fact with the specified identifiers does not exist.
	 */
	Object getFact(final String owner, final String name) throws NoSuchFactException;

	/**
	 * Sets the current value of the bound fact. If there is no fact with the specified owner and name, an
	 * exception will be thrown.
	 * If the new fact value is not compatible with the referenced field, also an exception will be thrown.
	 *
	 * @param owner The owner identifier.
	 * @param name  The name identifier.
	 * @param value The new fact value.
	 */
	void setFact(final String owner, final String name, final Object value)
			throws NoSuchFactException, IllegalArgumentException;

	/**
	 * Called once all facts have been processed, this method can be used to trigger some integrity check on the input.
	 */
	void validateIntegrity();

/** Services. */

	/**
	 * Returns an controller to control the execution of a scheduled background service.
	 *
	 * @param service    The service identifier.
	 * @param identifier The identifier of the service input.
	 * @return The current service controller
	 * @throws NoSuchServiceException If service input does not exist.
	 */
	ServiceController getService(final String service, final String identifier)
			throws NoSuchServiceException;

	/**
	 * Returns <code>true</code> if there is a scheduled service job that has not been executed already, so it
	 * can be cancelled.
	 *
	 * @return <code>true</code> if there is a pending service job.
	 */
	boolean hasPendingService();

	/**
	 * Unchecked, so rules and providers may let it propagate; callers such as the service
	 * execution catch it and turn it into a warning.
	 */
	@GwtCompatible
	class NoSuchFactException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private String _owner;
		private String _name;

		/**
		 * Leaves owner and name null; callers reading them from this exception must allow for
		 * that.
		 */
		public NoSuchFactException() {
		}

		public NoSuchFactException(final String owner, final String name) {
			this(buildDefaultMessage(owner, name), owner, name);
		}

		public NoSuchFactException(final String message, final String owner, final String name) {
			super(message);
			_owner = owner;
			_name = name;
		}

		/**
		 * Reuses the cause's message rather than the default owner/name text, so the message may
		 * be null when the cause has none.
		 */
		public NoSuchFactException(final Throwable cause, final String owner, final String name) {
			this(cause.getMessage(), cause, owner, name);
		}

		public NoSuchFactException(final String message, final Throwable cause, final String owner, final String name) {
			super(message, cause);
			_owner = owner;
			_name = name;
		}

		private static String buildDefaultMessage(final String owner, final String name) {
			return "There is no fact '" + name + "' for item '" + owner + "'!";
		}

		public String getOwner() {
			return _owner;
		}

		public String getName() {
			return _name;
		}

	}

	/**
	 * Checked, unlike the fact exception, so every caller of the service lookup must handle a
	 * missing service explicitly.
	 */
	@GwtCompatible
	class NoSuchServiceException extends Exception {

		private static final long serialVersionUID = 1L;

		private String _identifier;
		private String _service;


		public NoSuchServiceException() {
		}

		public NoSuchServiceException(final String service, final String identifier) {
			this(buildDefaultMessage(service, identifier), service, identifier);
		}

		public NoSuchServiceException(final String message, final String service, final String identifier) {
			super(message);
			_identifier = identifier;
			_service = service;
		}

		/**
		 * Unlike the fact exception, this keeps the default service/identifier message instead of
		 * the cause's message.
		 */
		public NoSuchServiceException(final Throwable cause, final String service, final String identifier) {
			this(buildDefaultMessage(service, identifier), cause, service, identifier);
		}

		public NoSuchServiceException(final String message, final Throwable cause, final String service, final String identifier) {
			super(message, cause);
			_identifier = identifier;
			_service = service;
		}

		private static String buildDefaultMessage(final String service, final String identifier) {
			return "There is no service '" + service + "' for '" + identifier + "'!";
		}

		public String getIdentifier() {
			return _identifier;
		}

		public String getService() {
			return _service;
		}

	}

}
