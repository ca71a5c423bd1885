package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SearchOperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.SearchEvents;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.aspects.StatusComponentProviding;
import de.galbevo.firstspirit.client.search.NSearchStoreElementsOperation;
import de.galbevo.firstspirit.client.search.SearchOperationAgentImpl;
import de.galbevo.firstspirit.client.search.SearchOperationConfigurationProvider;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.query.fsql.FsNamespace;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

public class SearchNavigationCardConfiguration extends AbstractNavigationCardConfiguration
        implements ActionHandler, StatusComponentProviding {

    /**
     * Identifier for the search navigation card.
     */
    private static final String SEARCH_CARD_IDENTIFIER = "Search";

    /**
     * Reference to the central GuiHost
     */
    private final GuiHost _host;

    /**
     * Reference to the attached search panel
     */
    private SearchPanel _searchPanel;

    /**
     * Reference to the last executed search
     */
    private NSearchStoreElementsOperation.SearchHandle _searchHandle;

    /**
     * {@link SpecialistsBroker} to perform searches.
     */
    private SpecialistsBroker _broker;

    /**
     * Status component of the navigation card
     */
    private SearchStatusPanel _statusPanel;


    public SearchNavigationCardConfiguration(
            final GuiHost host,
            final ActionProcessor actionProcessor) {

        _host = host;
        // Registers this object as its own status provider, so getStatusComponent serves that
        // aspect.
        putAspect(StatusComponentProviding.TYPE, this);
        // Registration makes getHandle receive the event types listed in getHandleTypes.
        actionProcessor.register(this);
    }

    @Override
    public Icon getIcon(final boolean active) {
        return active ? IconLibrary.navigationCardSearchActive : IconLibrary.navigationCardSearch;
    }

    @Override
    public String getText() {
        // The identifier doubles as the card's displayed text.
        return SEARCH_CARD_IDENTIFIER;
    }

    @Override
    public synchronized SearchPanel getComponent() {
        if (_searchPanel == null) {
            _searchPanel = new SearchPanel(getBroker(), getStatusComponent());
        }
        return _searchPanel;
    }

    // getters for the used {@link SpecialistsBroker} to retrieve the {@link SearchOperationAgent}.
    private SpecialistsBroker getBroker() {
        // Lazily created and unsynchronized; callers reaching it outside getComponent may race on
        // first use.
        if (_broker == null) {
            _broker = GuiHostDelegatingSpecialistsBroker.from(_host);
        }
        return _broker;
    }

    @Override
    public Collection<ActionEventType> getHandleTypes() {
        return Collections.singleton(SearchEvents.START_SEARCH);
    }

    @Override
    public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
        // Only START_SEARCH is handled; any other event type falls through to the done handle
        // without side effects.
        if (event.getType() == SearchEvents.START_SEARCH) {
            // abort the last search, if any
            final NSearchStoreElementsOperation.SearchHandle searchHandle = _searchHandle;
            if (searchHandle != null) {
                searchHandle.abort();
            }

            // query the search operation
            final SearchOperationAgent searchOperationAgent = getBroker()
                    .requireSpecialist(SearchOperationAgent.TYPE);
            final NSearchStoreElementsOperation operation = searchOperationAgent.getOperation(NSearchStoreElementsOperation.TYPE);
            // A missing operation is reported as a NullPointerException here rather than failing
            // later on the first setter call.
            if (operation == null) {
                throw new NullPointerException("Could not query NSearchStoreElementsOperation. NSearchStoreElementsOperation NULL");
            }

            // apply the operation configuration
            final SearchOperationConfigurationProvider operationConfiguration = getComponent().getFacetsPanel().getSearchOperationConfiguration();
            operation.setConfiguration(operationConfiguration);

            final SearchEvents.StartSearchEvent startSearchEvent = (SearchEvents.StartSearchEvent) event;
            final String pattern = startSearchEvent.getPattern();
            // The raw pattern is kept as the last pattern, while the operation gets the pattern
            // joined with the facet segment.
            final String fullPattern = buildQueryString(operationConfiguration, pattern);
            ((SearchOperationAgentImpl) searchOperationAgent).setLastPattern(pattern);
            operation.setPattern(fullPattern);

            // add the search panel as progress listener
            operation.addProgressListener(getComponent());
            final Pair<FsNamespace.Var, Boolean> order = startSearchEvent.getOrder();
            if (order != null) {
                operation.setOrder(order.getKey(), order.getValue());
            }
            // save the performed action in the class
            _searchHandle = operation.perform();
        }
        // nothing to track further, just return done handle
        return Handle.done();
    }

    /**
     * helper method to build a SearchQueryString to perform the search in the actual search specialist.
     * @param operationConfiguration provides the segment appended to the pattern
     * @param pattern the search pattern, may be null or empty
     * @return the pattern and the segment joined by " and "
     */
    private static String buildQueryString(final SegmentProvider operationConfiguration, final String pattern) {
        // Example: pattern "foo" with segment "bar" gives "foo and bar"; only one of them
        // non-empty gives that one alone; both empty gives "".
        final StringBuilder result = new StringBuilder();

        // add search pattern
        if (pattern != null && !pattern.isEmpty()) {
            result.append(pattern);
        }

        // add segment to operation
        final String segment = operationConfiguration.getSegment();
        if (segment != null && !segment.isEmpty()) {
            // The joiner is added only when a pattern precedes, so an empty pattern never yields a
            // leading " and ".
            if (result.length() > 0) {
                result.append(" and ");
            }
            result.append(segment);
        }
        return result.toString();
    }

    // add the status component as progress listener to the operation
    private void addSearchStatus(final NSearchStoreElementsOperation operation) {
        operation.addProgressListener(getStatusComponent());
    }

    @Override
    public SearchStatusPanel getStatusComponent() {
        // Lazily created and unsynchronized; the same instance is handed to the search panel and
        // returned as the status aspect.
        if (_statusPanel == null) {
            _statusPanel = new SearchStatusPanel(getBroker());
        }
        return _statusPanel;
    }
}
