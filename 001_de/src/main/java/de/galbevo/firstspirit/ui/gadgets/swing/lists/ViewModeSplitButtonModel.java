/*
 * Toolbar split button for changing a snippet grid's view mode: clicking the main part steps to
 * the next mode via SnippetViewMode.next, and the arrow opens a popup with one radio item per
 * mode, the current one checked. setTool must run before onArrowActivation, since the popup is
 * shown through the stored tool. Tooltip and menu labels are localized through the broker's
 * LocalizationAgent, looked up on each use.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsPopupMenu;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetViewMode;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarSplitButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButtonMenuItem;

/**
 * Split button model for switching the view mode of a snippet grid.
 */
public class ViewModeSplitButtonModel implements ToolbarSplitButton.Model {
	private final SpecialistsBroker _broker;
	private final SnippetGrid<?> _snippetGrid;
	/**
	 * Set by setTool and null until then.
	 */
	private ToolbarSplitButton _tool;

	/**
	 * Creates the model, using localization from broker.
	 *
	 * @param broker the broker from which to retrieve providers
	 * @param table  the table that this Model controls
	 */
	public ViewModeSplitButtonModel(final SpecialistsBroker broker, final SnippetGrid<?> table) {
		_broker = broker;
		_snippetGrid = table;
	}

	@Override
	public void setTool(final ToolbarSplitButton tool) {
		_tool = tool;

		// icon
		_tool.setIcon(IconLibrary.getIcon("views/viewSettings"));

		// text
		_tool.setTooltip(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.gui.ui.views.NavigationbarSettingUp_ViewSettingsTooltip"));
	}

	@Override
	public void onActivation(final ActionEvent actionEvent) {
		// The order of modes comes entirely from SnippetViewMode.next; this model keeps no mode of
		// its own.
		_snippetGrid.setViewMode(SnippetViewMode.next(_snippetGrid.getViewMode()));
	}

	@Override
	public void onArrowActivation(final ActionEvent actionEvent) {
		final FsPopupMenu popup = new FsPopupMenu();
		// The menu is rebuilt on each arrow click, so the check mark reflects the grid's mode at
		// that moment.
		for (final SnippetViewMode mode : SnippetViewMode.values()) {
			final String displayName = getDisplayName(mode);
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(displayName);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent actionEvent) {
					// Each listener keeps the mode of its own loop pass, so choosing an item
					// applies exactly that mode.
					_snippetGrid.setViewMode(mode);
				}
			});
			item.setSelected(mode == _snippetGrid.getViewMode());
			popup.add(item);
		}
		_tool.showMenu(popup);
	}

	private String getDisplayName(final SnippetViewMode viewMode) {
		switch (viewMode) {
			case DETAILS:
				return _broker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.fs.ui.gadgets.swing.lists.viewMode.details");
			case HEADINGS:
				return _broker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.fs.ui.gadgets.swing.lists.viewMode.headings");
			case SYMBOLS:
				return _broker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.fs.ui.gadgets.swing.lists.viewMode.symbols");
			default:
				// Any mode without a case above makes opening the menu throw here.
				throw new IllegalArgumentException("Unknown view mode: " + viewMode.name());
		}
	}
}
