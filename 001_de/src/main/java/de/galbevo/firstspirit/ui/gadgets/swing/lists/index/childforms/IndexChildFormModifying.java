package de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataAccepting;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifying;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.DataAccess;

import java.io.Serializable;

/**
 * Passes form data from a child form to the FormDataAccepting aspect of the data access.
 */
public class IndexChildFormModifying
		implements ChildFormModifying
{

	/**
	 * The DataAccess instance to work on.
	 */
	private final DataAccess<?> _dataAccess;

	/**
	 * Creates a new ChildFormModifying offering a bridge to the delegated FormDataAccepting instance
	 * retrieved from the passed DataAccess instance.
	 *
	 * @param dataAccess    The DataAccess instance to work on.
	 */
	public IndexChildFormModifying( DataAccess<?> dataAccess )
	{
		this._dataAccess = dataAccess;
	}

	@Override
	public void setFormData( Serializable identifier, FormData formData )
	{
		// The aspect is required, and the identifier is resolved to its data object through
		// getData before the form data is applied.
		this._dataAccess.requireAspect( FormDataAccepting.TYPE ).
				setFormData( this._dataAccess.getData( identifier ), formData );
	}

}
