/*
 * Receives FS list gadget events (actions, selection and state changes) and resolves action
 * descriptors from a DefaultActions set. DefaultActionHandler is the implementation that
 * AbstractListDataFactory creates.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;

public interface ActionHandler extends SubFormActionHandler {
	void actionPerformed(GadgetActionEvent event, FsListDataModel dataModel);

	void selectionChanged(GadgetActionEvent event, FsListDataModel dataModel);

	void stateChanged(GadgetActionEvent context, FsListDataModel dataModel);

	ActionDescriptor getActionDescriptor(GadgetActionEvent event, DefaultActions providedActions);

	DefaultActions getActions();
}
