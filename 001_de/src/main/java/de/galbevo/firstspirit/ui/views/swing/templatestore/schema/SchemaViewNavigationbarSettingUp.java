/*
 * Fills the schema view's navigation bar with three spacers and one settings button whose
 * activation opens a popup of four checkboxes. Each checkbox reads its initial state from the
 * SchemaSettingsAgent when the popup is built and writes the new state back to the agent when
 * toggled. Because the popup is rebuilt on every activation, it shows the agent's settings as they
 * are at that moment. Localized texts and both agents are fetched through the broker, and the
 * shared CheckboxModel base applies text, icon and initial selection to every item.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SchemaSettingsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupCheckboxMenuItem;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Navigationbar;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SchemaViewNavigationbarSettingUp implements NavigationbarSettingUp {

  private final SpecialistsBroker _broker;

  /**
   * Assigned in setTool once the navigation bar creates the settings button.
   */
  private Navigationbar.Item _layoutItem;

  public SchemaViewNavigationbarSettingUp(final SpecialistsBroker broker) { _broker = broker; }

  public void setUp(final Navigationbar navigationbar) {
    navigationbar.addSpacer();
    navigationbar.addSpacer();
    navigationbar.addSpacer();

    navigationbar.addItem(new Navigationbar.Item.Model() {
      // Called with the created item; the icon is placed to the right and the tooltip comes from
      // the localization agent.
      public void setTool(final Navigationbar.Item item) {
        _layoutItem = item;
        _layoutItem.setIconPosition(Navigationbar.Item.IconPosition.RIGHT);
        _layoutItem.setIcon(IconLibrary.getIcon("views/viewSettings"));
        _layoutItem.setTooltipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.gui.ui.views.NavigationbarSettingUp_ViewSettingsTooltip"));
      }

      // Runs on each click, so a new popup with fresh initial values is built every time.
      public void onActivation(final ExecutionContext executionContext) {
        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        final SchemaSettingsAgent settingsAgent = _broker.requireSpecialist(SchemaSettingsAgent.TYPE);

        final Popup popup = executionContext.createPopup();

        String text = localizationAgent.getMessage("de.galbevo.firstspirit.client_ShowPropertiesMsg");// Menu Eintrag Properties
        Icon icon = IconLibrary.getIcon("views/layout_diagram_with_properties");
        SchemaSettingsAgent.Layout layout = settingsAgent.getLayout();
        // Checked only when the current layout is DIAGRAM_WITH_PROPERTIES; any other layout shows
        // as unchecked, and unchecking always switches to DIAGRAM_ONLY.
        popup.addCheckboxItem(new CheckboxModel(text, icon, layout == SchemaSettingsAgent.Layout.DIAGRAM_WITH_PROPERTIES) {
          public void onSelection(final PopupCheckboxMenuItem item) {
            settingsAgent.setLayout(item.isSelected()
                ? SchemaSettingsAgent.Layout.DIAGRAM_WITH_PROPERTIES
                : SchemaSettingsAgent.Layout.DIAGRAM_ONLY);
          }
        });

        text = localizationAgent.getMessage("fs-resource.gui.ui.views.DesignerView_showGrid");
        icon = IconLibrary.getIcon("views/grid");
        popup.addCheckboxItem(new CheckboxModel(text, icon, settingsAgent.getShowGrid()) {
          public void onSelection(final PopupCheckboxMenuItem item) {
            settingsAgent.setShowGrid(item.isSelected());
          }
        });

        text = localizationAgent.getMessage("fs-resource.gui.ui.views.SchemaDesignerView_hideSystemColumns");
        final ImageIcon hideColumnsIcon = IconLibrary.getIcon("views/hideColumns");
        // The checked state maps directly to the agent's show-usable-attributes-only flag, in both
        // directions.
        popup.addCheckboxItem(new CheckboxModel(text, hideColumnsIcon, settingsAgent.getShowUsableAttributesOnly()) {
          public void onSelection(final PopupCheckboxMenuItem item) {
            settingsAgent.setShowUsableAttributesOnly(item.isSelected());
          }
        });

        text = localizationAgent.getMessage("fs-resource.gui.ui.views.SchemaDesignerView_collapseLanguageDependentColumns");
        // This item has no icon; null is passed on to setIcon in CheckboxModel.setTool.
        popup.addCheckboxItem(new CheckboxModel(text, null, settingsAgent.getCollapseLanguageDependentColumnNames()) {
          @Override
          public void onSelection(PopupCheckboxMenuItem item) {
            settingsAgent.setCollapseLanguageDependentColumnNames(item.isSelected());
          }
        });

        // Shown only after all four items have been added.
        popup.show();
      }
    });
  }

  /**
   * Base for the popup items: stores text, icon and initial selection and applies them in setTool,
   * leaving onSelection to each anonymous subclass.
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

    public void setTool(final PopupCheckboxMenuItem item) {
      item.setText(_text);
      item.setIcon(_icon);
      item.setSelected(_initialValue);
    }
  }
}
