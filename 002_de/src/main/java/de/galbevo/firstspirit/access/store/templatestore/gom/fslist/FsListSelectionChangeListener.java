/*
 * Optional hook a list configuration implements to learn of selection changes;
 * DefaultActionHandler calls it before updating action states.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;

public interface FsListSelectionChangeListener {
	void onChange(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel listModel);
}
