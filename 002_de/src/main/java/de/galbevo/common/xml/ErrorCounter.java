package de.galbevo.common.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * This class implements the org.xml.sax.ErrorHandler interface. It serves to
 * count the fatal errors, the errors and the warnings. The counter values are
 * usable to decide if an XML document is valid or not.
 *
 */
public class ErrorCounter implements ErrorHandler {

	// the counter value for fatal errors
	private int _fatalErrorCount;

	// the counter value for errors
	private int _errorCount;

	// the counter value for warnings
	private int _warningCount;

	// the created concatenated error strings
	private StringBuffer _report;

	/**
	 * Creates an ErrorCounter instance object with enabled report mode.
	 * 
	 * @see #ErrorCounter(boolean)
	 */
	public ErrorCounter() {
		// Same as report mode: the report buffer is created right after delegating.
		this(false);
		_report = new StringBuffer();
	}

	/**
	 * Creates an ErrorCounter instance object. If the report mode is enabled,
	 * all error strings are concatenated to a text report. Otherwise there will
	 * be only counted the errors.
	 * 
	 * @param createReport
	 *            if true the instance of ErrorCounter is in report mode,
	 *            otherwise in counter mode
	 */
	public ErrorCounter(boolean createReport) {
		if (createReport) {
			_report = new StringBuffer();
		}
	}

	// inherited by ErrorHandler
	public void error(SAXParseException exception) {
		// The callbacks never rethrow, so this handler itself does not stop the parser on errors.
		_errorCount = getErrorCount() + 1;
		if (_report != null) {
			_report.append("Error: ");
			_report.append(exception.getMessage());
			_report.append('\n');
		}
	}

	// inherited by ErrorHandler
	public void fatalError(SAXParseException exception) {
		_fatalErrorCount = getFatalErrorCount() + 1;
		if (_report != null) {
			_report.append("Fatal error: ");
			_report.append(exception.getMessage());
			_report.append('\n');
		}
	}

	// inherited by ErrorHandler
	public void warning(SAXParseException exception) {
		_warningCount = getWarningCount() + 1;
		if (_report != null) {
			_report.append("Warning: ");
			_report.append(exception.getMessage());
			_report.append('\n');
		}
	}

	/** Sets all counters to zero and deletes the report. */
	public void reset() {
		_fatalErrorCount = 0;
		_errorCount = 0;
		_warningCount = 0;
		if (_report != null) {
			// The report is cleared without changing the mode; counter mode stays without a
			// report.
			_report = new StringBuffer();
		}
	}

	/**
	 * Returns the counter value for fatal errors.
	 * 
	 * @return the counter value for fatal errors
	 */
	public int getFatalErrorCount() {
		return _fatalErrorCount;
	}

	/**
	 * Returns the counter value for errors.
	 * 
	 * @return the counter value for errors
	 */
	public int getErrorCount() {
		return _errorCount;
	}

	/**
	 * Returns the counter value for warnings.
	 * 
	 * @return the counter value for warnings
	 */
	public int getWarningCount() {
		return _warningCount;
	}

	/**
	 * Returns the text report with all created error strings.
	 * 
	 * @return the text report with all created error strings or
	 *         <code>null</code> if the ErrorCounter instance object is in
	 *         counter mode
	 */
	public String getReport() {
		if (_report != null) {
			return _report.toString();
		} else {
			return null;
		}
	}

}
