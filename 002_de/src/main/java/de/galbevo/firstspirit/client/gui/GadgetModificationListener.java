package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.util.EventListener;

/**
 * GadgetModificationListener is a listener interface to handle the modification events for e.g. a gadget (e.g. spinner) in forms.
 */
public interface GadgetModificationListener extends EventListener {
	/**
	 * Reports, that the gadget with <code>identifier</code> is modified or no longer modified.
	 * @param identifier The identifier of the gadget.
	 * @param isModified <code>true</code>, if the gadget is modified, <code>false</code> otherwise.
	 */
	void onGadgetModification(final GadgetIdentifier identifier, final boolean isModified);
}
