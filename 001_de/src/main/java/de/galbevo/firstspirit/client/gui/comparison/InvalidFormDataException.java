/*
 * Unchecked exception that carries a multi-form validation report, read back through getReport; it
 * sets no message or cause.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.agency.MultiFormValidationReport;

/**
 * Exception, die auf fehlerhafte Eingabedaten hinweist.
 */
public class InvalidFormDataException extends RuntimeException {

	private static final long serialVersionUID = 3938743668298424890L;

	/**
	 * Stored exactly as passed, without a null check.
	 */
	private final MultiFormValidationReport _report;

	public InvalidFormDataException(final MultiFormValidationReport report) {
		_report = report;
	}

	public MultiFormValidationReport getReport() {
		return _report;
	}
}
