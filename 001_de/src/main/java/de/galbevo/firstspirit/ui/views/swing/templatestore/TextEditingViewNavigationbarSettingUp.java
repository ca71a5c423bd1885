/*
 * Adds a view-settings control to a navigation bar: three spacers, then one item with its icon on
 * the right and a localized tooltip. Activating the item opens a popup holding one checkbox that
 * shows and toggles the line-number setting of the text editing settings agent. Only the broker is
 * kept, and specialists are looked up from it when the item is set up or activated, so each popup
 * starts from the setting's current value.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.TextEditingSettingsAgent;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupCheckboxMenuItem;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Navigationbar;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;

import javax.swing.Icon;

public class TextEditingViewNavigationbarSettingUp implements NavigationbarSettingUp {
	private final SpecialistsBroker _broker;
	private Navigationbar.Item _layoutItem;

	public TextEditingViewNavigationbarSettingUp(final SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public void setUp(final Navigationbar navigationbar) {
		navigationbar.addSpacer();
		navigationbar.addSpacer();
		navigationbar.addSpacer();

		navigationbar.addItem(new Navigationbar.Item.Model() {
			@Override
			public void setTool(final Navigationbar.Item item) {
				// The item handed in by the navigation bar is kept in the field and then given its
				// icon, icon position and tooltip.
				_layoutItem = item;
				_layoutItem.setIconPosition(Navigationbar.Item.IconPosition.RIGHT);
				_layoutItem.setIcon(IconLibrary.getIcon("views/viewSettings"));
				_layoutItem.setTooltipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.gui.ui.views.NavigationbarSettingUp_ViewSettingsTooltip"));
			}

			@Override
			public void onActivation(final ExecutionContext executionContext) {
				// Both agents are looked up on each activation, so a changed line-number setting
				// is shown the next time the popup opens.
				final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
				final TextEditingSettingsAgent settingsAgent = _broker.requireSpecialist(TextEditingSettingsAgent.TYPE);

				final Popup popup = executionContext.createPopup();

				final String message = localizationAgent.getMessage("fs-resource.gui.ui.views.TextEditingView_showLineNumbers");
				final Icon icon = IconLibrary.getIcon("views/showLineNumbers");

				// The checkbox's initial state is read once, when the popup is built; each
				// selection writes item.isSelected() straight back to the settings agent.
				popup.addCheckboxItem(new CheckboxModel(message, icon, settingsAgent.getShowLineNumbers()) {
					@Override
					public void onSelection(final PopupCheckboxMenuItem item) {
						settingsAgent.setShowLineNumbers(item.isSelected());
					}
				});

				popup.show();
			}
		});
	}

	/**
	 * Fixes text, icon and initial selection at construction and applies all three in setTool, so
	 * subclasses only supply onSelection.
	 */
	private static abstract class CheckboxModel implements PopupCheckboxMenuItem.Model {
		private final String _text;
		private final Icon _icon;
		private final boolean _initialValue;

		protected CheckboxModel(final String text, final Icon icon, final boolean initialValue) {
			_text = text;
			_icon = icon;
			_initialValue = initialValue;
		}

		@Override
		public void setTool(final PopupCheckboxMenuItem item) {
			item.setText(_text);
			item.setIcon(_icon);
			item.setSelected(_initialValue);
		}
	}
}
