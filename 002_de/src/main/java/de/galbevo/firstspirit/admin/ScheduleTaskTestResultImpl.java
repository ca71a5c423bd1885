/*
 * Holds the outcome of a task test as a message text plus fatal, error and warning counts. It
 * counts as successful when the fatal and error counts are both zero, whatever the warning count.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ScheduleTaskTestResult;

import java.io.Serializable;

public class ScheduleTaskTestResultImpl implements ScheduleTaskTestResult, Serializable {
	private String _messages;
	private int _errorCount;
	private int _fatalCount;
	private int _warningCount;
	
	/**
	 * Note the argument order: the fatal count comes before the error count.
	 */
	public ScheduleTaskTestResultImpl(String messages, int fatalCount, int errorCount, int warningCount) {
		_messages = messages;
		
		_fatalCount = fatalCount;
		_errorCount = errorCount;
		_warningCount = warningCount;
	}
	
	@Override
	public String getMessages() {
		return _messages;
	}

	@Override
	public boolean wasSuccessful() {
		return _fatalCount == 0 && _errorCount == 0;
	}
	
	@Override
	public int getFatalCount() {
		return _fatalCount;
	}

	@Override
	public int getErrorCount() {
		return _errorCount;
	}

	@Override
	public int getWarningCount() {
		return _warningCount;
	}
}
