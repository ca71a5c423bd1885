package de.galbevo.firstspirit.ui.common.accessrequest.event;

import java.util.EventListener;

/**
 * This listener interface is used to perform actions after the
 * access of an element has changed.
 * <br>
 */
public interface AccessStateChangedListener extends EventListener {

	/**
	 * Invoked when the access state has changed.
	 *
	 * @param e
	 * 		The {@link AccessEvent} object containing information about the change
	 */
	void accessStateChanged(AccessEvent e);
}
