/*
 * Supplies the homepage report that lists script actions. It hands the homepage a provider that
 * collects visible scripts, a renderer for their entries, and a click handler that runs the
 * clicked script in a GUI script context. The title text comes from the localization specialist,
 * and open() fires an event that shows the actions navigation card, so both need the broker given
 * at construction. The report offers no transfer handler.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.gui.navigation.user.actions.ActionsNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.util.JavaClientScriptUtil;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;
import de.galbevo.firstspirit.store.access.templatestore.ScriptImpl;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class HomepageReportActions implements HomepageReportModel<Script> {

    private final SpecialistsBroker _broker;

    public HomepageReportActions(final SpecialistsBroker broker) {
        this._broker = broker;
    }

    @Override
    public String getIdentifier() {
        // The class name serves as the report identifier, so each model class yields one fixed,
        // distinct id.
        return getClass().getName();
    }

    @Override
    public Icon getIcon() {
        return IconLibrary.homepageReportActions;
    }

    @Override
    public String getTitle() {
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.homepage.ReportTitleActions");
    }

    @Override
    public HomepageReportTransferHandler<Script> createTransferHandler() {
        // Returns null, so this report supplies no transfer handler for its entries.
        return null;
    }

    @Override
    public HomepageReportProvider<Script> createProvider() {
        return new HomepageReportActionsProvider();
    }

    @Override
    public HomepageReportRenderer<Script> createRenderer(final HomepageReportList<Script> objectHomepageReportList) {
        return new HomepageReportActionsRenderer(_broker);
    }

    @Override
    public ClickProcedure<Script> createClickProcedure() {
        return new ClickProcedure<Script>() {
            @Override
            public void onClick(final Script object, final MouseEvent e) {
                @SuppressWarnings("ConstantConditions")
                GuiHost guiHost = LookUp.getNotNull(GuiHost.class);

                // The cast assumes every Script the provider lists is a ScriptImpl; any other
                // implementation would throw ClassCastException here.
                ScriptImpl action = (ScriptImpl)object;
                JavaClientScriptUtil.execute(action, GuiScriptContextImpl.createContext(guiHost, object, null));
            }
        };
    }

    @Override
    public void open() {
        ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
        // The event only switches the navigation card, so the report's own list is left unchanged.
        actionEventsAgent.process(ApplicationEvents.openNavigationCardContext(ActionsNavigationCardConfiguration.class), null);
    }
}
