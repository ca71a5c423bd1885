package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

import java.util.List;

/**
 * Operation to select elements from a database.
 */
public interface SelectContentOperation
{

	/**
	 * The type for this operation.
	 */
	OperationType<SelectContentOperation> TYPE = new OperationType<SelectContentOperation>(){};

	/**
	 * Set the template, that represents the structure of the data.
	 * @param tableTemplate the TableTemplate to use
	 */
	void setTemplate(TableTemplate tableTemplate);

	/**
	 * Set the select query
	 * @param select query
	 */
	void setSelect(Select select);

	/**
	 * Execute the operation and return the selected elements
	 * @return list of entity objects represented the selected elements
	 */
	List<Entity> perform();

	/**
	 * Set type of user selection.
	 * A precise description of the individual selection options can be found in {@link SelectUiType}.
	 *
	 * @param uiType type of user selection (popup, dialog or list)
	 */
	void selectUiType(SelectUiType uiType);

}
