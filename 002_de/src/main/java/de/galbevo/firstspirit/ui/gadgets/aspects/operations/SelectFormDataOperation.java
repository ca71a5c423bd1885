package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.editor.fslist.FormDataProvider;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.agency.OperationType;

import java.util.List;

/**
 * Operation to select <tt>FormData</tt>s from a given {@link de.galbevo.firstspirit.access.editor.fslist.FormDataProvider}.
 */
public interface SelectFormDataOperation
{
	/**
	 * The type for this operation.
	 */
	OperationType<SelectFormDataOperation> TYPE = new OperationType<SelectFormDataOperation>(){};

	/**
	 * The {@link de.galbevo.firstspirit.access.editor.fslist.FormDataProvider} to use for the operation.
	 *
	 * @param dataProvider the <tt>FormDataProvider</tt> to use
	 */
	void setProvider(FormDataProvider dataProvider);

	/**
	 * The title of the window in which the <tt>FormData</tt>s are displayed.
	 *
	 * @param title the title of the selection window
	 */
	void setTitle(String title);

	/**
	 * Performs the operation with the given parameters set through the setter methods and returns
	 * the {@link de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData}s selected by the user.
	 *
	 * @return the selected datasets of the <tt>FormDataProvider</tt>'s data
	 */
	List<IdProvidingFormData> request();
}
