package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.ui.views.View;

import java.util.Map;

/**
 * Enables a single view to create and consume changesets.
 *
 * @see {@link ChangeSetCapable}
 * @see {@link de.galbevo.firstspirit.ui.views.aspects.DataProcessing}
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface ChangeSetsCapable {
	/**
	 * {@link AspectType} for this {@link ChangeSetsCapable}.
	 */
	AspectType<ChangeSetsCapable> TYPE = new AspectType<ChangeSetsCapable>() {};

	// Returns the change sets of several views, keyed by the identifier of the view each set
	// belongs to.
	Map<View.Identifier, ValueHoldingGadgetChangeSet> getChangeSets();
	// Replaces all held change sets at once; each entry is keyed by a view identifier.
	void setChangeSets(final Map<View.Identifier, ValueHoldingGadgetChangeSet> changeSets);
}
