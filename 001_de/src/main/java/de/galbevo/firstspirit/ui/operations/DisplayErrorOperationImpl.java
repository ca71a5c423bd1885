/*
 * Shows an error dialog over the currently active application window for a throwable, choosing the
 * dialog form by which of title and message were set.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.Window;

public class DisplayErrorOperationImpl implements DisplayErrorOperation {


	private final SpecialistsBroker _broker;
	private String _title;
	private String _message;


	public DisplayErrorOperationImpl(final SpecialistsBroker broker) {

		_broker = broker;

	}


	@Override
	public void setTitle(final String title) {

		_title = title;

	}


	@Override
	public void setMessage(final String message) {

		_message = message;

	}


	@Override
	public void perform(final Throwable cause) {

		final Window activeWindow = GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());
		// With both set, title and message are shown; with only a message, no title is passed;
		// with no message, the throwable's own message is used even if a title was set.
		if ((_title != null) && (_message != null)) {
			CMSDialog.showErrorDialog(activeWindow, _title, _message, cause);
		} else if (_message != null) {
			CMSDialog.showErrorDialog(activeWindow, _message, cause);
		} else CMSDialog.showErrorDialog(activeWindow, cause.getMessage(), cause);

	}

}
