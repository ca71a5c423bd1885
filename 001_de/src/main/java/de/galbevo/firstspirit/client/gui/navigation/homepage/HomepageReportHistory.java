/*
 * Supplies the homepage report of the project's element history, shown with the shared IDProvider
 * renderer and transfer handler. Its provider reads the history from the project history
 * specialist, and clicking an entry shows that element. open() fires an event that opens the
 * history report navigation card. The broker given at construction serves the title, renderer,
 * transfer handler and that event.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.gui.navigation.user.history.HistoryReportPlugin;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class HomepageReportHistory implements HomepageReportModel<IDProvider> {

    private final SpecialistsBroker _broker;

    public HomepageReportHistory(final SpecialistsBroker broker) {
        this._broker = broker;
    }

    @Override
    public String getIdentifier() {
        // The class name is the identifier, so it differs from those of the other report models.
        return getClass().getName();
    }

    @Override
    public Icon getIcon() {
        return IconLibrary.homepageReportHistory;
    }

    @Override
    public String getTitle() {
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.homepage.ReportTitleHistory");
    }

    @Override
    public HomepageReportTransferHandler<IDProvider> createTransferHandler() {
        return new HomepageIDProviderTransferHandler(_broker);
    }

    @Override
    public HomepageReportProvider<IDProvider> createProvider() {
        // Unlike the renderer and transfer handler, the provider takes no broker; it gets its
        // specialist from the context passed to start.
        return new HomepageReportHistoryProvider();
    }

    @Override
    public HomepageReportRenderer<IDProvider> createRenderer(final HomepageReportList<IDProvider> objectHomepageReportList) {
        return new HomepageIDProviderRenderer(_broker);
    }

    @Override
    public ClickProcedure<IDProvider> createClickProcedure() {
        return new ClickProcedure<IDProvider>() {
            @Override
            public void onClick(final IDProvider object, final MouseEvent e) {
                // configureFrom(e) lets the mouse event shape how the element is shown before
                // execute() runs.
                ClientUtil.show(object).configureFrom(e).execute();
            }
        };
    }

    @Override
    public void open() {
        ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
        actionEventsAgent.process(ApplicationEvents.openNavigationCardContext(HistoryReportPlugin.class), null);
    }
}
