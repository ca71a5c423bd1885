package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect through which a component puts its tools into a toolbar of the given host.
 */
public interface ToolbarAssembling {

	/**
	 * {@link AspectType} value to be referenced in {@link de.galbevo.firstspirit.aspects.AspectsProvider}.
	 */
	AspectType<ToolbarAssembling> TYPE = new AspectType<ToolbarAssembling>() {};


	/**
	 * Assigns the toolbar of the specified {@link ToolbarHost host}
	 * with GUI elements (or interactive <i>slots</i> thereof) to be managed.
	 *
	 * @param toolbarHost The {@link ToolbarHost host} the managed toolbar is contained in
	 */
	void assemble(ToolbarHost toolbarHost);
}
