/*
 * Adds one view-settings item, an icon with a tooltip, to the navigation bar. Activating it opens
 * a popup with a disabled "display language" heading and one radio item per project language. The
 * item equal to ContentSettingsAgent's current language starts selected, and choosing any item
 * sets that language there.
 */
package de.galbevo.firstspirit.ui.views.controls.contentstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;
import de.galbevo.firstspirit.ui.common.popup.PopupRadiobuttonMenuItem;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Navigationbar;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;

class Content2NavigationbarSettingUp implements NavigationbarSettingUp {

  private final SpecialistsBroker _broker;

  Content2NavigationbarSettingUp(SpecialistsBroker broker) {
    _broker = broker;
  }

  public void setUp(final Navigationbar navigationbar) {
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    // The item model sets the icon and tooltip once, and rebuilds the popup on every activation.
    navigationbar.addItem(new Navigationbar.Item.Model() {
      @Override
      public void setTool(Navigationbar.Item tool) {
        tool.setIcon(IconLibrary.getIcon("views/viewSettings"));
        tool.setTooltipText(localizationAgent.getMessage("fs-resource.gui.ui.views.NavigationbarSettingUp_ViewSettingsTooltip"));
      }

      @Override
      public void onActivation(ExecutionContext executionContext) {
        final Popup popup = executionContext.createPopup();
        // Fetched again on each activation and shadows the outer agent; the other agents are also
        // looked up anew each time.
        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        popup.addItem(new LabelModel(localizationAgent.getMessage("fs-resource.gui.ui.views.MediaFolderViewNavigationbarSettingUp_DisplayLanguage")));
        final ContentSettingsAgent settingsAgent = _broker.requireSpecialist(ContentSettingsAgent.TYPE);
        final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
        for (final Language language : _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages()) {
          // Preselection is computed when the popup is built, by comparing each language with the
          // agent's current language.
          popup.addRadiobuttonItem(new RadiobuttonModel(uiAgent.getDisplayName(language), language.equals(settingsAgent.getLanguage())) {
            @Override
            public void onSelection(PopupRadiobuttonMenuItem item) {
              settingsAgent.setLanguage(language);
            }
          });
        }
        popup.show();
      }
    });
  }

  private static class LabelModel implements PopupMenuItem.Model {

    private final String _label;

    LabelModel(String label) {
      _label = label;
    }

    public void setTool(PopupMenuItem item) {
      item.setText(_label);
      // Disabled so the heading is shown but cannot be chosen; its onSelection does nothing.
      item.setEnabled(false);
    }

    public void onSelection() {
    }
  }

  /**
   * Left abstract so that each language's subclass supplies onSelection.
   */
  private static abstract class RadiobuttonModel implements PopupRadiobuttonMenuItem.Model {

    private final String _text;
    private final boolean _initialValue;

    RadiobuttonModel(String text, boolean initialValue) {
      _text = text;
      _initialValue = initialValue;
    }

    public void setTool(PopupRadiobuttonMenuItem item) {
      item.setText(_text);
      // Sets only the initial state; later selection changes are handled by onSelection.
      item.setSelected(_initialValue);
    }
  }
}
