package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.storage.Revision;

import java.util.EventListener;

/**
 * Listener on the revision selection field.
 */
public interface RevisionSelectionListener extends EventListener
{
	/**
	 * Callback method for changed revision selection
	 *
	 * @param revision
	 *          The new revision
	 */
	void revisionChanged(final Revision revision);
}
