/*
 * Label that shows a localized count of report result entries, in the inactive text colour and one
 * point smaller than its default font.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Represents a status component for the report-plugin.
 * This status-component provides information about how many result-entries have been read by the app.
 *
 */
class ReportPluginStatusComponent extends JLabel
{
	private final SpecialistsBroker _broker;

	ReportPluginStatusComponent(final SpecialistsBroker broker)
	{
		_broker = broker;

		setForeground(UIManager.getColor("textInactiveText"));
		setFont(getFont().deriveFont(getFont().getSize() - 1f));
	}

	/**
	 * May be called from any thread, since the text is set later on the event dispatch thread. The
	 * count shown is the larger of the two arguments, so setProgress(10, 25) shows 25 and
	 * setProgress(30, 25) shows 30.
	 */
	public void setProgress(final int i, final int total)
	{
		EventDispatchThreadHelper.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				final String elements = String.valueOf(Math.max(i, total));
				final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
				final String message = localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.report.Elements", new String[] { elements });
				setText(message);
			}
		});
	}
}
