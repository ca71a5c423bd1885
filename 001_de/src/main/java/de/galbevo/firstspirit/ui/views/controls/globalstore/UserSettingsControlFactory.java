/*
 * Builds the editing control for user properties from a single user settings view. It also
 * registers a status bar aspect whose setUp adds nothing. isReadOnly answers false for any user
 * properties.
 */
package de.galbevo.firstspirit.ui.views.controls.globalstore;

import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.swing.globalstore.UserSettingsView;

/**
 * Creates user settings controls
 * 
 */
public class UserSettingsControlFactory extends IDProviderControlFactory<UserProperties> {

	@Override
	protected void setUp( final IDProviderControl<UserProperties> control,
		final UserProperties userProperties,
		final ControlContext context )
	{
		final ViewContext viewContext = ViewContextImpl.from( context );
		control.addView( new UserSettingsView( userProperties, viewContext ) );

        // The aspect is registered even though it adds no parts, so this control carries a
        // StatusbarSettingUp entry like the other factories here.
        control.putAspect( StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp( final Statusbar statusBar ) {
				// no statusbar parts
			}
		} );
	}

	@Override
	protected boolean isReadOnly (UserProperties model) {
		return false;
	}
}
