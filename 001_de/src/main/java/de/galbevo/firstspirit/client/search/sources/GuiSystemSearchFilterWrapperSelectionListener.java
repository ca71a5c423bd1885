/*
 * Keeps the data search source's shared selection map in step with one filter wrapper's selection
 * events, and reports each change in two ways. The source's selection callbacks receive an old/new
 * value pair. The parent listener receives whether anything remains selected. When the wrapped
 * filter is a pre-filter, any event first removes every other pre-filter component from the shared
 * map, because pre-filters exclude one another. The listener remembers the last value it reported
 * as selected.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.gui.StatefulSelectionChangedListener;
import de.galbevo.firstspirit.access.search.SearchFilter;

import java.util.Map;

/**
 * Gui event listener that handles the selection event of the {@link SystemFilterComponent} and
 * forwards them to the parent listener
 * as well as to the notification callbacks that have been registered at the data search source
 */
class GuiSystemSearchFilterWrapperSelectionListener implements StatefulSelectionChangedListener<Object> {

    private final GuiSystemSearchFilterWrapper _filterWrapper;
    private final StatefulSelectionChangedListener<Object> _parentChangedListener;
    private final GuiSystemDataSearchSource _guiSystemDataSearchSource;
    /**
     * Last value this listener reported as selected. It is reset to null whenever this wrapper, or
     * another pre-filter, is removed from the selection.
     */
    private GuiSearchSources.GuiSearchSourceValue _oldSelection;

    GuiSystemSearchFilterWrapperSelectionListener(GuiSystemDataSearchSource guiSystemDataSearchSource, final GuiSystemSearchFilterWrapper filterWrapper,
                                                  final StatefulSelectionChangedListener<Object> parentChangedListener) {
        _guiSystemDataSearchSource = guiSystemDataSearchSource;
        _filterWrapper = filterWrapper;
        _parentChangedListener = parentChangedListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void selectionChanged(final Object selection, final boolean state) {

        // all SearchPreFilter components are mutually exclusive -> deselect all other prefilter components that have previously been selected
        if (_filterWrapper.getSearchFilter() instanceof SearchFilter.SearchPreFilter) {
            for (Map.Entry<String, SystemFilterComponent<?>> entry : _guiSystemDataSearchSource.getSelection().entrySet()) {
                final SystemFilterComponent<?> filterComponent = entry.getValue();
                if (filterComponent != _filterWrapper) {
                    if (filterComponent.getFilter() instanceof SearchFilter.SearchPreFilter) {
                        final String id = filterComponent.getId();
                        // Looks the id up in the map again rather than using the entry, and skips
                        // ids that are no longer present.
                        final SystemFilterComponent<?> toRemove = _guiSystemDataSearchSource.getSelection().get(id);
                        if (toRemove == null) {
                            continue;
                        }
                        // The value is rebuilt from the source and the id, so callbacks receive it
                        // as the old value with null as the new one, which signals a removal.
                        final GuiSearchSources.GuiSearchSourceValue value = new GuiSearchSources.GuiSearchSourceValueImpl(_guiSystemDataSearchSource, id, true);
                        _guiSystemDataSearchSource.removeSelection(value, true);
                        _guiSystemDataSearchSource.getSelection().remove(id);
                        _guiSystemDataSearchSource.notifySelectionCallbacks(value, null);
                        _oldSelection = null;
                    }
                }
            }
        }

        // Selecting stores the wrapper under its id, so a repeated selection replaces the earlier
        // entry for the same id.
        if (state) {
            _guiSystemDataSearchSource.getSelection().put(_filterWrapper.getId(), _filterWrapper);
            final GuiSearchSources.GuiSearchSourceValue value = new GuiSearchSources.GuiSearchSourceValueImpl(_guiSystemDataSearchSource, _filterWrapper.getId(), true);
            _guiSystemDataSearchSource.notifySelectionCallbacks(_oldSelection != value ? null : _oldSelection, value);
            _oldSelection = value;
        } else {
            // Callbacks fire only when the id was actually in the map, so deselecting a wrapper
            // that was not selected reports nothing to them.
            final SystemFilterComponent<?> remove = _guiSystemDataSearchSource.getSelection().remove(_filterWrapper.getId());
            if (remove != null) {
                final GuiSearchSources.GuiSearchSourceValue value = new GuiSearchSources.GuiSearchSourceValueImpl(_guiSystemDataSearchSource, _filterWrapper.getId(), true);
                _guiSystemDataSearchSource.notifySelectionCallbacks(value, null);
            }
            _oldSelection = null;
        }
        // The parent gets true only for a selection that leaves the map non-empty. Any deselection
        // passes false, even if other filters are still selected.
        _parentChangedListener
                .selectionChanged(selection, state ? !_guiSystemDataSearchSource.getSelection().isEmpty() : state);
    }
}
