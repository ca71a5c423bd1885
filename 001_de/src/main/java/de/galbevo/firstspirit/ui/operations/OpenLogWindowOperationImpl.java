/*
 * Opens a log window with an optional title and formatter. The window is held in a static field,
 * so only the most recently opened one is tracked, across all instances.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.LogWindow;

import java.util.logging.Formatter;

public class OpenLogWindowOperationImpl implements OpenLogWindowOperation {

	private static LogWindow _logWindow;

	private final SpecialistsBroker _broker;
	private Formatter _formatter;
	private String _title;


	public OpenLogWindowOperationImpl(final SpecialistsBroker broker) {
		_broker = broker;
	}


	@Override
	public void setFormatter(final Formatter formatter) {
		_formatter = formatter;
	}

	@Override
	public void setTitle(final String title) {
		_title = title;
	}

	@Override
	public void perform() {
		// The previous window is hidden rather than reused before a new one is built.
		if(_logWindow != null) {
			_logWindow.setVisible(false);
		}
		_logWindow = new LogWindow(_broker);
		// A null title becomes empty, and a null formatter is replaced by the shared default.
		final String title = (_title != null ? _title : "");
		final Formatter formatter = (_formatter != null ? _formatter : Defaults.FORMATTER);
		_logWindow.init(title, formatter);
		_logWindow.setVisible(true);
	}
}
