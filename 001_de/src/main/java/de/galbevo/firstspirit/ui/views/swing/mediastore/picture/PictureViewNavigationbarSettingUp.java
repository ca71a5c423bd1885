/*
 * Adds one view-settings button to a navigation bar. Activating it opens a popup with a disabled
 * heading item followed by one radio item per MediaSettingsAgent.ViewMode. Each radio item is
 * marked selected when its mode equals the agent's current mode, and choosing it sets that mode on
 * the agent. The settings agent is looked up once per setUp call and shared by all the items that
 * call creates.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaSettingsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;
import de.galbevo.firstspirit.ui.common.popup.PopupRadiobuttonMenuItem;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Navigationbar;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;

/**
 * Adds view settings items to the {@link Navigationbar}.
 */
class PictureViewNavigationbarSettingUp implements NavigationbarSettingUp {
	private final SpecialistsBroker _broker;
	/**
	 * Looked up in the constructor, so the broker must already provide a LocalizationAgent when
	 * this object is built.
	 */
	private LocalizationAgent _localizationAgent;


	PictureViewNavigationbarSettingUp(final SpecialistsBroker broker) {
		_broker = broker;
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
	}


	@Override
	public void setUp(final Navigationbar navigationbar) {
		final MediaSettingsAgent settingsAgent = _broker.requireSpecialist(MediaSettingsAgent.TYPE);

		// Display mode settings
		navigationbar.addItem(new Navigationbar.Item.Model() {
			@Override
			public void setTool(final Navigationbar.Item tool) {
				tool.setIcon(IconLibrary.getIcon("views/viewSettings"));
				tool.setTooltipText(_localizationAgent.getMessage("fs-resource.gui.ui.views.NavigationbarSettingUp_ViewSettingsTooltip"));
			}


			@Override public void onActivation(final ExecutionContext context) {
				final Popup popup = context.createPopup();
				popup.addItem(new PopupMenuItem.Model() {
					@Override public void setTool(final PopupMenuItem item) {
						item.setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PictureViewNavigationbarSettingUp_ResolutionsViewMode"));
						// Disabled so that it serves only as a heading above the radio items; its
						// onSelection does nothing.
						item.setEnabled(false);
					}

					@Override public void onSelection() { /* (tool is disabled) */ }
				});

				// The radio items are rebuilt in the enum's declaration order each time the button
				// is activated.
				for (final MediaSettingsAgent.ViewMode viewMode : MediaSettingsAgent.ViewMode.values()) {
					popup.addRadiobuttonItem(new PopupRadiobuttonMenuItem.Model() {
						@Override public void setTool(final PopupRadiobuttonMenuItem item) {
							item.setText(getDisplayName(viewMode));
							item.setSelected(viewMode == settingsAgent.getViewMode());
						}

						@Override public void onSelection(final PopupRadiobuttonMenuItem item) {
							settingsAgent.setViewMode(viewMode);
						}
					});
				}

				popup.show();
			}
		});
	}


	private String getDisplayName(final MediaSettingsAgent.ViewMode viewMode) {
		switch (viewMode) {
			case LIST:        return _localizationAgent.getMessage("fs-resource.global_MediaList");
			case THUMBNAILS:  return _localizationAgent.getMessage("fs-resource.global_MediaThumbnails");
			// Any ViewMode other than LIST and THUMBNAILS throws here; because the popup asks for
			// a name for every enum value, a new value needs its own case.
			default:          throw new IllegalArgumentException();
		}
	}
}
