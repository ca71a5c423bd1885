package de.galbevo.firstspirit.common;

/**
 * Provides Error Information for a Error in a Resource (like JSP, WebScript)
 */
public class ErrorReport
{
	/** holding the msg of the report */
	private StringBuffer msg;

	/** holding the line, where the error happend */
	private int lines = 0;

	/**
	 * Constructs an ErrorReport
	 *
	 * @param sb the msg
	 * @param lines line number of Error
	 */
	public ErrorReport(StringBuffer sb, int lines)
	{
		this.lines = lines;
		// The buffer is stored, not copied, so later changes by the caller show up in getReport.
		msg = sb;
	}

	/**
	 * Returns the msg
	 *
	 * @return Message report
	 */
	public StringBuffer getReport()
	{
		return msg;
	}

	/**
	 * Returns the error line
	 *
	 * @return line number of Error
	 */
	public int getLineCount()
	{
		// Negative line numbers are reported as 0; the stored value itself is kept unchanged.
		return lines > 0 ? lines : 0;
	}
}
