/*
 * Control factory for the global store root that registers no views and no aspects, so setUp
 * leaves the control as it receives it. isReadOnly answers false for any root, whatever model is
 * passed in.
 */
package de.galbevo.firstspirit.ui.views.controls.globalstore;

import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;

/**
 * The Class GlobalStoreRootControlFactory responsible for controls for
 * {@link GlobalStoreRoot}
 * 
 */
public class GlobalStoreRootControlFactory extends IDProviderControlFactory<GlobalStoreRoot> {

	@Override
	protected void setUp( IDProviderControl<GlobalStoreRoot> control,
		GlobalStoreRoot store,
		ControlContext context )
	{
		// nothing to do
	}

	@Override
	protected boolean isReadOnly (GlobalStoreRoot model) {
		return false;
	}
}
