/*
 * Contract for showing an error: an optional title and message are set first, then perform shows
 * the given throwable.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.agency.OperationType;

public interface DisplayErrorOperation {

	OperationType<DisplayErrorOperation> TYPE = new OperationType<DisplayErrorOperation>() {};

	void setTitle(String title);

	void setMessage(String message);

	void perform(final Throwable _throwable);

}
