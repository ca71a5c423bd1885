/*
 * Default action for a history entry: executing it shows that entry's element in the client
 * through ClientUtil.show. It has no icon and an empty label and is always visible and enabled.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.history;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.plugin.report.JavaClientExecutableReportItem;
import de.galbevo.firstspirit.client.plugin.report.ReportContext;

import javax.swing.Icon;

/**
 * Default item of the {@link HistoryReportPlugin}. Shows the selected
 * item.
 */
public class HistoryReportPluginDefaultItem implements JavaClientExecutableReportItem<IDProvider> {

	@Override
	public Icon getIcon(final ReportContext<IDProvider> context) {
		return null;
	}

	@Override
	public String getLabel(final ReportContext<IDProvider> context) {
		return "";
	}

	@Override
	public void execute(final ReportContext<IDProvider> context) {
		// The context object is the history entry the user picked; show returns an object whose
		// execute call performs the display.
		ClientUtil.show(context.getObject()).execute();
	}

	@Override
	public boolean isVisible(final ReportContext<IDProvider> context) {
		return true;
	}

	@Override
	public boolean isEnabled(final ReportContext<IDProvider> context) {
		return true;
	}

}
