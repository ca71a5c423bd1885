package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;

/**
 * The {@code Executable} is an interface to grant or deny the execution of the code and the code itself.
 */
public interface Executable {

	/**
	 * Returns {@code true}, if the {@code Executable} can be executed.
	 * 
	 * @return {@code true}, if the {@code Executable} can be executed; {@code false} otherwise.
	 */
	boolean isExecutable(Dataset dataset);
	
	/**
	 * Executes the {@code Executable}s implementation.
	 */
	void onExecution(Dataset dataset);
}
