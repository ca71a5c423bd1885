package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.AbstractSwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;

/**
 * Request that answers with the responsible gadget's mediator.
 */
public class SwingGadgetGetRequest extends AbstractSwingGadgetRequest<SwingGadgetGetResponse>
{
	//-- Constructors ------------------------------------------------------------------------------------------------------

	/**
	 * Constructs a new instance with the identifier for the responsible gadget.
	 *
	 * @param identifier identifies the responsible gadget.
	 */
	protected SwingGadgetGetRequest( final GadgetIdentifier identifier )
	{
		super( identifier );
	}


	//-- Overrides ---------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SwingGadgetGetResponse notResponsible()
	{
		// Non-responsible answers carry the unknown gadget marker and no mediator.
		return new SwingGadgetGetResponse( UNKNOWN_GADGET, null );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SwingGadgetGetResponse handle( final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator ) throws SwingGadgetFailure
	{
		// Only the gadget named by the identifier answers with its mediator; every other responder
		// gets the not responsible answer.
		if ( !isResponsible( responder ) )
		{
			return notResponsible();
		}
		else
		{
			return new SwingGadgetGetResponse( responder, mediator );
		}
	}
}
