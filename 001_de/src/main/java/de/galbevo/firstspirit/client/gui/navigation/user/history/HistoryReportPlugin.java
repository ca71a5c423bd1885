/*
 * Report plugin that lists the project's element history as IDProvider entries. The host must call
 * setUp first to hand over the BaseContext, because isVisible, getTitle, getIcon and the created
 * renderer and transfer handler all read it. createDataProvider supplies the history entries, the
 * default item shows a picked entry, and the plugin declares no parameters and no extra items.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.history;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.plugin.ReportPlugin;
import de.galbevo.firstspirit.client.plugin.report.DataProvider;
import de.galbevo.firstspirit.client.plugin.report.DataRenderer;
import de.galbevo.firstspirit.client.plugin.report.Image;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;
import de.galbevo.firstspirit.client.plugin.report.TransferHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of a report plugin to display the element history.
 */
public class HistoryReportPlugin implements ReportPlugin<IDProvider> {

	private BaseContext _context;

	@Override
	public boolean isVisible() {
		// Hidden in the WebEdit environment and visible in every other one.
		return !_context.is(BaseContext.Env.WEBEDIT);
	}

	@Override
	public String getTitle() {
		// The title is a localized message looked up through the LocalizationAgent of the current
		// context.
		final LocalizationAgent localization = _context.requireSpecialist(LocalizationAgent.TYPE);
		final String message = localization.getMessage("fs-resource.fs.client.gui.navigation.homepage.ReportTitleHistory");
		return message;
	}

	@Override
	public de.galbevo.firstspirit.client.plugin.report.Image<?> getIcon(boolean selected) {
		// No icon in WebEdit, matching isVisible; elsewhere the active variant is used while the
		// card is selected.
		if (_context.is(BaseContext.Env.WEBEDIT)) {
			return null;
		}
		return selected
				? Image.Factory.fromIcon(IconLibrary.navigationCardUserDefinedHistoryActive)
				: Image.Factory.fromIcon(IconLibrary.navigationCardUserDefinedHistory);
	}

	@Override
	public List<Parameter<?>> getParameter() {
		return Collections.emptyList();
	}

	@Override
	public DataProvider<IDProvider> createDataProvider() {
		// A new provider on each call, because each provider keeps its own iterator position.
		return new HistoryReportPluginProvider();
	}

	@Override
	public DataRenderer<IDProvider> createDataRenderer() {
		// Renderer and transfer handler receive the context stored by setUp, so they must be
		// created after it.
		return new HistoryReportPluginRenderer(_context);
	}

	@Override
	public TransferHandler<IDProvider> createTransferHandler() {
		return new HistoryReportPluginTransferHandler(_context);
	}

	@Override
	public ReportItem<IDProvider> getDefaultItem() {
		return new HistoryReportPluginDefaultItem();
	}

	@Override
	public Collection<? extends ReportItem<IDProvider>> getItems() {
		return Collections.emptyList();
	}

	@Override
	public void setUp(final BaseContext context) {
		_context = context;
	}

	@Override
	public void tearDown() {
		//Do nothing
	}

}
