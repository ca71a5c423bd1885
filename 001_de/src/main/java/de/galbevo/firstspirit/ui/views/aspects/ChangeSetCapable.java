package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;

/**
 * Enables a single view to create and consume changesets.
 *
 * @see {@link ChangeSetsCapable}
 * @see {@link de.galbevo.firstspirit.ui.views.aspects.DataProcessing}
 */
public interface ChangeSetCapable {
	/**
	 * {@link AspectType} for this {@link ChangeSetCapable}.
	 */
	AspectType<ChangeSetCapable> TYPE = new AspectType<ChangeSetCapable>() {};

	/**
	 * Returns the change set this view currently holds for creating and consuming changes.
	 */
	ValueHoldingGadgetChangeSet getChangeSet();
	/**
	 * Replaces the held change set; the view consumes whatever set is passed in here.
	 */
	void setChangeSet(final ValueHoldingGadgetChangeSet changeSet);
}
