package de.galbevo.firstspirit.access;

import de.galbevo.common.UncheckedException;

/**
 * This exception is thrown when FirstSpirit does not have any information about the requested action. 
 * This may mean that the action is not existing or the application does not have any permission to get
 * access to it.
 *
 */
public class ServerActionNotFoundException extends UncheckedException {
	/**
	 * Fixed version for serialization, since the action id travels with the exception.
	 */
	private static final long serialVersionUID = 1L;

	private final long _actionId;

	/**
	 * The id is a long here, whereas ServerActionHandle.getActionId returns an int.
	 */
	public ServerActionNotFoundException(final String message, final long actionId) {
        super(message);
        _actionId = actionId;
    }

    public long getActionId() {
        return _actionId;
    }
}
