/*
 * Search result tab that holds the host, the searched elements and the pattern, and builds its
 * view component from them on first use. Selection, synchronization and showing are passed on to
 * that component; setting the context and tearing down do nothing, and no status component is
 * offered.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;

import java.util.Set;

import javax.swing.JComponent;

public class SearchResultTabView implements SearchTabView {

    private final SearchHost _host;

    private final Set<IDProvider> _searchElements;

    private final String _pattern;

    private SearchResultTabViewComponent _viewComponent;

    public SearchResultTabView(SearchHost host, Set<IDProvider> searchElements, String pattern) {
        _host = host;
        _searchElements = searchElements;
        _pattern = pattern;
    }

    @Override
    public void setContext(TabContext context) {

    }

    @Override
    public SearchResultTabViewComponent getViewComponent() {
        // Built only once, on first access; every later call, including the delegating methods
        // below, reuses the same component.
        if (_viewComponent == null) {
            _viewComponent = new SearchResultTabViewComponent(_host, _searchElements, _pattern);
        }
        return _viewComponent;
    }

    @Override
    public JComponent getStatusComponent() {
        // Returns null, so this tab supplies no status component.
        return null;
    }

    @Override
    public void tearDown() {

    }

    @Override
    public SelectionProvider getSelectionProvider() {
        // Asking for the selection provider also creates the view component if it does not exist
        // yet.
        return getViewComponent().getSelectionProvider();
    }

    @Override
    public void synchronize() {
        getViewComponent().synchronize();
    }

    @Override
    public void onShow() {
        getViewComponent().onShow();
    }

}
