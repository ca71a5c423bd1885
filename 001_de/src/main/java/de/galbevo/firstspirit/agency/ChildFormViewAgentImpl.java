/*
 * Opens a child form in a dialog by building its model, a notification host, a lock mediator, a
 * control context and a control, in that order. It then resolves the display language through the
 * UIViewAgent.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsNotificationHost;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.UiSettingsImpl;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormControl;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormDialog;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModel;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModelControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

/**
 * Child form view agent implementation.
 *
 */
class ChildFormViewAgentImpl implements ChildFormViewAgent
{
	private final SpecialistsBroker _broker;
	/**
	 * One factory per agent; it supplies the lock mediator, the control broker and the control for
	 * each opened view.
	 */
	private final ChildFormModelControlFactory _controlFactory;

	ChildFormViewAgentImpl( final SpecialistsBroker broker ) {
		_broker = broker;


		_controlFactory = new ChildFormModelControlFactory();
	}

	@Override
	public void openChildFormView( final ChildFormContext pageRef, ChildForm childForm )
	{
		final ChildFormModel model = new ChildFormModel( null, pageRef, childForm );
		final ChildFormsNotificationHost notification = new ChildFormsNotificationHost( model );
		// The lock mediator and the control broker must exist before the context is built, because
		// the context bundles them; the control is created from that context afterwards.
		final LockMediator lockMediator = _controlFactory.createLockMediator( model, _broker );
		final SpecialistsBroker controlBroker = _controlFactory.determineSpecialistsBroker( model, _broker );
		// This agent is passed into the context, so code working on the control can reach it
		// through there.
		final ControlContext context = ControlContext.from( controlBroker, this, model, notification, lockMediator, new UiSettingsImpl( _broker ), false );
		final ChildFormControl control = _controlFactory.create( model, context );

		// Required rather than requested, so a broker without a UIViewAgent makes opening fail
		// before any dialog is shown.
		final UIViewAgent uiViewAgent = _broker.requireSpecialist( UIViewAgent.TYPE );
		final LanguageIdentifier languageIdentifier = uiViewAgent.getIdentifier( pageRef.getLanguage() );

		ChildFormDialog.open( context, control, languageIdentifier );
	}

	@Override
	public void closeChildFormView( final ChildFormContext pageRef )
	{
	}

	@Override
	public void discardChildFormView( final ChildFormContext pageRef, final ChildForm pageRef2 )
	{
	}

	@Override
	public void validateChildFormViews( final ChildFormContext pageRef )
	{
	}

	@Override
	public void storeChanges( final ChildFormContext pageRef )
	{
	}
}
