/*
 * Supplies the homepage report of elements the current user recently edited or created. Its
 * provider runs the query built by HomepageReportEditedProvider.createQuery, and its entries use
 * the shared IDProvider renderer and transfer handler. Clicking an entry shows that element.
 * open() runs the same query as a full search, so the report list and the search view select the
 * same elements.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.SearchEvents;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.query.fsql.FsNamespace;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class HomepageReportEdited implements HomepageReportModel<IDProvider> {

    private final SpecialistsBroker _broker;

    public HomepageReportEdited(final SpecialistsBroker broker) {
        this._broker = broker;
    }

    @Override
    public String getIdentifier() {
        return getClass().getName();
    }

    @Override
    public Icon getIcon() {
        return IconLibrary.homepageReportEdited;
    }

    @Override
    public String getTitle() {
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.homepage.ReportTitleEdited");
    }

    @Override
    public HomepageReportTransferHandler<IDProvider> createTransferHandler() {
        return new HomepageIDProviderTransferHandler(_broker);
    }

    @Override
    public HomepageReportProvider<IDProvider> createProvider() {
        return new HomepageReportEditedProvider(_broker);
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
                // execute() performs it.
                ClientUtil.show(object).configureFrom(e).execute();
            }
        };
    }

    @Override
    public void open() {
        ActionEventsAgent actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
        // The query is rebuilt here, so the four-week window is measured from the moment open() is
        // called.
        String query = HomepageReportEditedProvider.createQuery(_broker);
        // Results are ordered by the latest change date, the same order the provider sets in its
        // search settings.
        actionEventsAgent.process(SearchEvents.search(query, FsNamespace.Var.CHANGE_DATE_LATEST, true), null);
    }
}
