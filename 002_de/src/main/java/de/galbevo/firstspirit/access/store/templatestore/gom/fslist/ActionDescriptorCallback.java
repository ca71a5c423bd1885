/*
 * Single-method callback that receives a gadget UI handle of any type.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;

public interface ActionDescriptorCallback {
	void call(final GadgetActionEvent.UIHandle<?> value);
}
