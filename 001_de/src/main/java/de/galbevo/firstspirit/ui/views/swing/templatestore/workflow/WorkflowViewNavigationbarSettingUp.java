/*
 * Fills a workflow view's navigation bar with three spacers and one view-settings item, whose icon
 * sits on the right and whose tooltip is localised. Activating the item opens a popup with two
 * checkboxes: one switches the WorkflowSettingsAgent layout between diagram with properties and
 * diagram only, and the other toggles the grid. Each checkbox starts from the agent's current
 * value and writes the new choice back when selected. The item handed to setTool is kept in
 * _layoutItem.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.WorkflowSettingsAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupCheckboxMenuItem;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Navigationbar;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;

import javax.swing.Icon;

/**
 * Setting up the Navigationbar
 *
 */
public class WorkflowViewNavigationbarSettingUp implements NavigationbarSettingUp {

    private final SpecialistsBroker _broker;
    /**
     * Set when the navigation bar passes the item to setTool; null before that.
     */
    private Navigationbar.Item _layoutItem;

    public WorkflowViewNavigationbarSettingUp(SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void setUp(Navigationbar navigationbar) {
        navigationbar.addSpacer();
        navigationbar.addSpacer();
        navigationbar.addSpacer();

        navigationbar.addItem(new Navigationbar.Item.Model() {
            @Override
            public void setTool(final Navigationbar.Item item) {
                _layoutItem = item;
                _layoutItem.setIconPosition(Navigationbar.Item.IconPosition.RIGHT);
                _layoutItem.setIcon(IconLibrary.getIcon("views/viewSettings"));
                _layoutItem.setTooltipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
                    "fs-resource.gui.ui.views.NavigationbarSettingUp_ViewSettingsTooltip"));
            }

            @Override
            public void onActivation(ExecutionContext context) {
                // The agents are looked up on every activation, so each new popup shows the
                // settings current at that moment.
                LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                final WorkflowSettingsAgent settingsAgent = _broker.requireSpecialist(WorkflowSettingsAgent.TYPE);

                Popup popup = context.createPopup();
                popup.addCheckboxItem(new CheckboxModel(
                    localizationAgent.getMessage(
                        "de.galbevo.firstspirit.client_ShowPropertiesMsg"),
                    IconLibrary.getIcon("views/layout_diagram_with_properties"),
                    settingsAgent.getLayout() == WorkflowSettingsAgent.Layout.DIAGRAM_WITH_PROPERTIES) {
                    @Override
                    public void onSelection(PopupCheckboxMenuItem item) {
                        // Clearing the checkbox selects the diagram-only layout; these two are the
                        // only layouts this item can set.
                        settingsAgent.setLayout(item.isSelected() ?
                            WorkflowSettingsAgent.Layout.DIAGRAM_WITH_PROPERTIES :
                            WorkflowSettingsAgent.Layout.DIAGRAM_ONLY);
                    }
                });
                popup.addCheckboxItem(new CheckboxModel(
                    localizationAgent.getMessage(
                        "fs-resource.gui.ui.views.DesignerView_showGrid"),
                    IconLibrary.getIcon("views/grid"), settingsAgent.getShowGrid()) {
                    @Override
                    public void onSelection(PopupCheckboxMenuItem item) {
                        settingsAgent.setShowGrid(item.isSelected());
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Base class for the popup checkboxes. It holds the text, icon and initial state, applies them
     * in setTool, and leaves onSelection to the anonymous subclasses above.
     */
    private abstract static class CheckboxModel implements PopupCheckboxMenuItem.Model {
        private final String _text;
        private final Icon _icon;
        private final boolean _initialValue;

        protected CheckboxModel(String text, Icon icon, boolean initialValue) {
            _text = text;
            _icon = icon;
            _initialValue = initialValue;
        }

        @Override
        public void setTool(PopupCheckboxMenuItem item) {
            item.setText(_text);
            item.setIcon(_icon);
            // Only the initial state comes from the constructor; later changes are read from the
            // item in onSelection.
            item.setSelected(_initialValue);
        }
    }


}
