/*
 * Forwards modification and validation notifications from a child form's editors to the
 * ChildFormModifiable aspect of the gadget hosting that form, and tags each one with the form's
 * identifier. Selection and invalidation notifications are not supported.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.ui.views.NotificationHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModel;

public class ChildFormsNotificationHost implements NotificationHost {

	private final ChildFormModel _model;

	public ChildFormsNotificationHost(final ChildFormModel model) {
		_model = model;
	}

	/**
	 *
	 * @param source
	 * @param identifier only non-null value permitted. Not used.
	 */
	@Override
	public void onModification(final MultiSourceModificationAware source, final View.Identifier identifier) {
		// The aspect is looked up again on each call through the model's context and gadget. A
		// gadget that does not publish it simply drops the notification, and the modified flag is
		// read from the source.
		final ChildFormModifiable modifiable = _model.getContext().getGadget().getAspect(ChildFormModifiable.TYPE);
		if (modifiable != null) {
			modifiable.onModification(_model.getChildForm().getIdentifier(), source.isModified());
		}
	}

	/**
	 *
	 * @param source
	 * @param identifier only non-null value permitted. Not used.
	 */
	@Override
	public void onValidation(final MultiSourceValidationAware source, final View.Identifier identifier) {
		final ChildFormModifiable modifiable = _model.getContext().getGadget().getAspect(ChildFormModifiable.TYPE);
		if (modifiable != null) {
			// The validation state is taken from the source at call time, so the host receives the
			// current state rather than a cached one.
			modifiable.onValidation(_model.getChildForm().getIdentifier(), source.getValidationState());
		}
	}

	@Override
	public void onSelection(final View.Identifier identifier) {
		// Always throws, so no caller may route selection or invalidation through this host.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onInvalidation(final View.Identifier identifier) {
		throw new UnsupportedOperationException();
	}
}
