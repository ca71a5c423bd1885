package de.galbevo.firstspirit.ui.common.accessrequest.event;

import java.util.EventObject;

/**
 * A <code>AccessEvent</code> object carries the changed access state
 * of its source.<br>
 * <br>
 */
public class AccessEvent extends EventObject {

	/**
	 * Use serialVersionUID for interoperability.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final long serialVersionUID = -3299479086020082526L;

	/**
	 * Enum to differ whether access was granted (Access.GRANTED) or denied (Access.DENIED)
	 */
	public enum Access {

		/**
		 * Access was granted
		 */
		GRANTED,

		/**
		 * Access was denied
		 */
		DENIED
	}

	/**
	 * Access of the source.
	 */
	private final Access _access;

	/**
	 * Constructs a <code>AccessEvent</code> object.
	 *
	 * @param source
	 * 		the object where the event originated
	 * @param access
	 * 		the updated access for the source object
	 */
	public AccessEvent(final Object source, final Access access) {
		// EventObject rejects a null source with an IllegalArgumentException, so every event needs
		// an originating object.
		super(source);
		// The access value is stored as given and is not checked for null.
		_access = access;
	}

	/**
	 * Access of the source.
	 *
	 * @return the {@link Access Access} carried by this event
	 */
	public Access getAccess() {
		return _access;
	}
}
