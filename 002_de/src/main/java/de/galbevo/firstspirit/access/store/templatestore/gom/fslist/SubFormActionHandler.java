package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;

/**
 * Callback for actions triggered from a sub-form gadget, operating on the list model that raised
 * them.
 */
public interface SubFormActionHandler {

	/**
	 * @param evt       the event that originally created this call
	 * @param fsListDataModel the subForm model on which this call is filed.
	 */
	void subFormActionPerformed(GadgetActionEvent evt, FsListDataModel fsListDataModel);
}
