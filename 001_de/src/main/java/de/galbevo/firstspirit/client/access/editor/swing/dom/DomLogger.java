/*
 * Forwards jalnevia's log calls to the common Logging class one level lower than asked: debug
 * becomes trace, info becomes debug, warning becomes info and error becomes warning, and the
 * throwable is kept.
 */
package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.common.base.Logging;

import jalnevia.Log;

/**
 * @exclude
 */
public class DomLogger extends Log {
	@Override
	public void logDebug(String msg) {
		Logging.logTrace(msg, DomLogger.class);
	}

	@Override
	public void logInfo(String msg) {
		Logging.logDebug(msg, DomLogger.class);
	}

	@Override
	public void logWarning(String msg) {
		Logging.logInfo(msg, DomLogger.class);
	}

	@Override
	public void logError(String msg) {
		Logging.logWarning(msg, DomLogger.class);
	}

	@Override
	public void logError(String msg, Throwable ex) {
		Logging.logWarning(msg, ex, DomLogger.class);
	}
}
