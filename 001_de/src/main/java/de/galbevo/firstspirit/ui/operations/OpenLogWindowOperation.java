package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.logging.FsLogFormatter;

import java.util.logging.Formatter;

/**
 * This operation can be used to open a log window for displaying
 * common logging view.
 *
 * <p>Example:<br/>
 * <pre>
 *
 * {@code OpenLogWindowOperation operation = operationAgent.getOperation(OpenLogWindowOperation.TYPE);
 * operation.setFormatter(new XMLFormatter());
 * operation.setTitle("Concept");
 * operation.perform();
 * }
 * </pre></p>
 *
 */
public interface OpenLogWindowOperation {

	/**
	 * Type identifier of the log view operation for usage with
	 * {@link de.galbevo.firstspirit.agency.OperationAgent#getOperation(OperationType)}.
	 */
	OperationType<OpenLogWindowOperation> TYPE = new OperationType<OpenLogWindowOperation>() {};


	/**
	 * Holds the formatter used when perform() runs without one. The field is public, static and
	 * mutable, so changing it affects every later window that has no formatter set.
	 */
	class Defaults {
		public static Formatter FORMATTER = new FsLogFormatter();
	}

	/**
	 * Set the formatter for the log messages.
	 *
	 * @param formatter The formatter to use.
	 */
	void setFormatter(Formatter formatter);

	/**
	 * Set the title of the window to be shown
	 *
	 * @param title The title of the window.
	 */
	void setTitle(String title);

	/**
	 * Opens the log window with the configured title and formatter.
	 */
	void perform();

}
