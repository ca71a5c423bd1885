/*
 * Adapts one SearchFilter and its SearchFilterUI to SystemFilterComponent, so the system data
 * source can show the filter in a FilterContainer. The UI is either passed in or created on demand
 * by getUIClassInstance, which throws when none can be made. getComponent decorates the UI's
 * component once. No selection is stored here: select, selectAll and clearSelection report to the
 * registered listeners in the order they were added, while selection queries go to the UI and
 * segments to the filter.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.gui.StatefulSelectionChangedListener;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.search.SearchFilters;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wrap a SearchFilter and its corresponding SearchFilterUI
 */
public class GuiSystemSearchFilterWrapper implements SystemFilterComponent<Object>, // NOSONAR
    SearchFilter.SearchFilterUI.SearchFilterNotificationHost,
    SegmentProvider, SearchFilter.SearchConfigCallback {


    private final SpecialistsBroker _broker;
    private final String _uid;
    private final SearchFilter _searchFilter;
    /**
     * Called in the order they were added; the same listener added twice is called twice.
     */
    private final List<StatefulSelectionChangedListener<Object>> _selectionListener;

    // create only on demand
    private JComponent _component;
    /**
     * May be null until getUIClassInstance creates it.
     */
    private SearchFilter.SearchFilterUI<?> _searchFilterUI;


    /**
     * The uid becomes this component's id, and so its key in the source's selection map.
     */
    public GuiSystemSearchFilterWrapper(final SpecialistsBroker broker, final String uid, final SearchFilter filter, final SearchFilter.SearchFilterUI<?> searchFilterUI) {
        _broker = broker;
        _uid = uid;
        _searchFilter = filter;
        _searchFilterUI = searchFilterUI;
        _selectionListener = new ArrayList<>();
    }

    public SearchFilter getSearchFilter() {
        return _searchFilter;
    }

    @Override
    public String getId() {
        return _uid;
    }

    @Override
    public JComponent getComponent() {
        // Built once when the loader returns a component. If the loader returns null, _component
        // stays null and the next call tries again.
        if (_component == null) {
            final SearchFilter.SearchFilterUI<?> uiClassInstance = getUIClassInstance();
            final JComponent component = new SearchFilterUiLoader(uiClassInstance, _broker).getComponent();
            if (component != null) {
                // fancy adaption
                _component = new JPanel(new FlowLayout(FlowLayout.LEFT));
                // The UI's icon, when present, is shown to the left of the filter component.
                final Icon icon = getUIClassInstance().getIcon();
                if (icon != null) {
                    final JLabel iconLabel = new JLabel(icon);
                    iconLabel.setAlignmentY(0f);
                    _component.add(iconLabel);
                }
                final Font font = component.getFont();
                // Two points smaller and grey (for example 12pt becomes 10pt). Each direct child
                // gets the same derived font, replacing its own.
                component.setFont(font.deriveFont(font.getSize() - 2.0f));
                component.setForeground(Color.GRAY);
                // adapt all child components
                for (final Component child : component.getComponents()) {
                    child.setFont(font.deriveFont(font.getSize() - 2.0f));
                    child.setForeground(Color.GRAY);
                }
                _component.add(component);
            }
        }
        return _component;
    }

    /**
     * Creates the UI on first use; a null result from the factory ends in a NullPointerException.
     */
    private SearchFilter.SearchFilterUI<?> getUIClassInstance() {
        if (_searchFilterUI == null) {
            _searchFilterUI = SearchFilters.createUIClassInstance(_searchFilter, _broker);
            if (_searchFilterUI == null) {
                throw new NullPointerException("Not Null SearchPreFilterUI instance expected.");
            }
        }
        return _searchFilterUI;
    }

    @Override
    public Icon getIcon() {
        return getUIClassInstance().getIcon();
    }

    @Override
    public String getTitle() {
        return getUIClassInstance().getTitle();
    }

    @Override
    public void clearSelection() {
        // notify selection listeners of the cleared selection
        for (final StatefulSelectionChangedListener<Object> listener : _selectionListener) {
            // Only the listeners learn of the clear, with an empty list and state false; the UI's
            // own selection is not touched here.
            listener.selectionChanged(Collections.emptyList(), false);
        }
    }

    @Override
    public void selectAll() {
        // The UI selects everything first, then listeners get state true with an empty list.
        _searchFilterUI.selectAll();
        // notify selection listeners of the full selection
        for (final StatefulSelectionChangedListener<Object> listener : _selectionListener) {
            listener.selectionChanged(Collections.emptyList(), true);
        }
    }

    @Override
    public void select(final Object value) {
        select(value, true);
    }

    /**
     * Passes the value and state to every listener; select(value) is the case where state is true.
     */
    public void select(final Object value, final boolean state) {
        for (final StatefulSelectionChangedListener<Object> listener : _selectionListener) {
            listener.selectionChanged(value, state);
        }
    }


    @Override
    public void addSelectionListener(final StatefulSelectionChangedListener<Object> listener) {
        _selectionListener.add(listener);
    }

    @Override
    public String getSelectionString() {
        return _searchFilterUI.getSelectionDisplayString();
    }

    @Override
    public List<Object> getSelection() {
        // Unchecked cast of the UI's selection list.
        return (List<Object>) _searchFilterUI.getSelection();
    }

    @Override
    public SearchFilter getFilter() {
        return _searchFilter;
    }

    @Override
    public String getSegment() {
        return _searchFilter.getSegment();
    }

    @Override
    public void config(final SearchSettings settings) {
        // Settings are forwarded only when the UI implements SearchConfigCallback.
        if (_searchFilterUI instanceof SearchFilter.SearchConfigCallback) {
            ((SearchFilter.SearchConfigCallback) _searchFilterUI).config(settings);
        }
    }

    @Override
    public String toString() {
        return "GuiSystemSearchFilterWrapper{" + //
            "_uid='" + _uid + '\'' + //
            ", _searchFilter=" + _searchFilter + //
            ", _searchPreFilterUI=" + _searchFilterUI + //
            '}';
    }
}
