/*
 * Operation for undeleting an element, looked up by TYPE; perform gets the element's info and
 * reports completion through the callback.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.agency.OperationType;

public interface UndeleteOperation
{
	OperationType<UndeleteOperation> TYPE = new OperationType<UndeleteOperation>() {};
	
	void setConfigurable(boolean val);
	
	void perform(ElementInfo element, DoneCallback cb);

}
