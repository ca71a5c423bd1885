/*
 * Contract for an operation that creates a folder below a given parent; setTitle may replace the
 * dialog title before perform.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;

public interface CreateFolderOperation {

	OperationType<CreateFolderOperation> TYPE = new OperationType<CreateFolderOperation>() {};

	void setTitle(String title);

	void perform(IDProvider parentFolder);

}
