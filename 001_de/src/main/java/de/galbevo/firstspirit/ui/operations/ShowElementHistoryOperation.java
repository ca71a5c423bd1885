/*
 * Operation type key plus a support check and an action on an element; callers can test
 * isSupported before calling perform.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;

public interface ShowElementHistoryOperation {
	OperationType<ShowElementHistoryOperation> TYPE = new OperationType<ShowElementHistoryOperation>() {};
	boolean isSupported(IDProvider el);
	void perform(IDProvider el);
}
