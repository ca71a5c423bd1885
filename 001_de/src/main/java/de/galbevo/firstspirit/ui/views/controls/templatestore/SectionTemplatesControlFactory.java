/*
 * Builds the editor control for the section templates node. It adds one message board view and
 * registers a status bar aspect that adds task and revision entries for the node. isReadOnly
 * always answers false.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

public class SectionTemplatesControlFactory extends IDProviderControlFactory<SectionTemplates> {

	// ================================================================================================================

	@Override
	protected void setUp(final IDProviderControl<SectionTemplates> control,
											 final SectionTemplates sectionTemplates,
											 final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// The message board is the only content view, bound to the view context made from the
		// control context.
		control.addView(new MessageBoardView(sectionTemplates, viewContext));

		// The anonymous aspect captures sectionTemplates and the control context. Its setUp runs
		// each time the status bar is prepared and adds the task entry before the revision entry,
		// so later changes to these references have no effect on it.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(Statusbar statusBar) {
				IDProviderControls.Status.addTask(statusBar, sectionTemplates, context);
				IDProviderControls.Status.addRevision(statusBar, sectionTemplates, context);
			}
		});
	}

	// ================================================================================================================

	@Override
	protected boolean isReadOnly(SectionTemplates model) {
		// Every section templates model is reported as editable.
		return false;
	}
}
