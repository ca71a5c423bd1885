package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.io.IoError;
import de.galbevo.firstspirit.agency.OperationType;

/**
 * Operation that combines two versions of a text, ours and a basis, into one merged result.
 */
public interface MergeOperation {

	OperationType<MergeOperation> TYPE = new OperationType<MergeOperation>() {};

	/**
	 * Merges the given contents.
	 *
	 * @return the merged content
	 * @throws IoError if the merge failed
	 */
	String perform(String oursContent, String basisContent) throws IoError;

}
