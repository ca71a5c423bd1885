package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.OperationType;

/**
 * An operation to display an information-message, an error-message or a vital question.
 *
 * @deprecated use {@link de.galbevo.firstspirit.ui.operations.RequestOperation}
 * instead.
 */
@Deprecated
public interface RequestOperation extends de.galbevo.firstspirit.ui.operations.RequestOperation {

	/**
	 * The type for this operation.
	 */
	OperationType<RequestOperation> TYPE = new OperationType<RequestOperation>() {
	};

	/**
	 * Redeclared so callers of this deprecated type get the deprecated Answer subtype in
	 * signatures. Implementations return the same objects as the parent interface.
	 */
	@Override
	Answer addYes();

	@Override
	Answer addNo();

	@Override
	Answer addAnswer(String label);

	@Override
	Answer addOk();

	@Override
	Answer addCancel();

	@Override
	Answer perform(String message);

	/**
	 * The possible answers for the <code>RequestOperation</code>.
	 */
	interface Answer extends de.galbevo.firstspirit.ui.operations.RequestOperation.Answer {
	}

	/**
	 * The kind of message that is displayed by the <tt>RequestOperation</tt>. The default is to display
	 * an information message.
	 */
	interface Kind {
		/**
		 * These aliases point to the constants of the non-deprecated Kind, so values can be passed
		 * freely between the old and new API.
		 */
		de.galbevo.firstspirit.ui.operations.RequestOperation.Kind INFO = de.galbevo.firstspirit.ui.operations.RequestOperation.Kind.INFO;

		de.galbevo.firstspirit.ui.operations.RequestOperation.Kind ERROR = de.galbevo.firstspirit.ui.operations.RequestOperation.Kind.ERROR;

		de.galbevo.firstspirit.ui.operations.RequestOperation.Kind QUESTION = de.galbevo.firstspirit.ui.operations.RequestOperation.Kind.QUESTION;
	}
}
