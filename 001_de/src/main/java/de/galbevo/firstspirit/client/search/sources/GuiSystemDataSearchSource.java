/*
 * Builds the system-data pane of the search UI: a titled panel holding a user time period filter,
 * a project language filter and every system search filter the project connection yields, each
 * inside a checkbox-bordered FilterContainer. Selection listeners on each component put it into or
 * remove it from the shared _selection map, keyed by component id, and report changes through
 * notifySelectionCallbacks. The source counts as active exactly while that map is non-empty. The
 * map then drives display names and icons, config, getSegment and languages. getComponent must run
 * before show, which uses _titledPanel without a null check.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.gui.StatefulSelectionChangedListener;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.search.SearchOperationConfigurationProvider;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.client.search.TitleBar;
import de.galbevo.firstspirit.client.search.TitledPanel;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.FsComponentTitledBorder;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.search.SearchFilters;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

    /**
     *
     * Holds all SystemDataSearchFilter which configures pre search filter.<br>
     * The search is active if at least one pre search filter is selected.
     * */
    public class GuiSystemDataSearchSource extends AbstractGuiSearchSource implements PropertyChangeListener, SegmentProvider,
        SearchFilter.SearchConfigCallback, SearchOperationConfigurationProvider.SearchContentLanguageProvider {

        public static final Color SELECTION_FOREGROUND = FsColors.Generic.BLACKBERRY;
        public static final Color NON_SELECTION_FOREGROUND = FsColors.Font.GREY;
        /**
         * Id handed to the base class to identify this search source.
         */
        static final String UID = "system_data_search_source";

        /**
         * Selected filter components keyed by their id. It is written by the fixed-filter
         * listeners and by the FilterContainer mouse handler, and read by the display lookups,
         * config, getSegment and languages; whether it is empty decides the active state.
         */
        private final ConcurrentMap<String, SystemFilterComponent<?>> _selection = new ConcurrentHashMap<>();
        /**
         * Every container created in getComponent, in layout order. removeSelection and languages
         * search it by id to reach a checkbox.
         */
        private final List<FilterContainer> _allFilterContainer = new ArrayList<>();
        /**
         * Null until the first getComponent call builds it.
         */
        private TitledPanel _titledPanel;

        public GuiSystemDataSearchSource(final SpecialistsBroker broker) {
            super(broker, UID);
        }

        @Override
        public String getTitle() {
            return getBroker().requireSpecialist(LocalizationAgent.TYPE). //
                getMessage("fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_FilterName");
        }

        @Override
        public String getDisplayName(final GuiSearchSources.GuiSearchSourceValue sourceValue) {
            // A null value yields an empty name, and so does an id that is not currently in
            // _selection.
            if (sourceValue == null) {
                return "";
            } else {
                final SystemFilterComponent<?> systemFilterComponent = _selection.get(sourceValue.getId());
                if (systemFilterComponent != null) {
                    return systemFilterComponent.getSelectionString();
                }
            }
            return "";
        }

        @Override
        public Icon getDisplayIcon(final GuiSearchSources.GuiSearchSourceValue sourceValue) {
            // The default icon is used when the value is null or its id is not selected.
            if (sourceValue != null) {
                final SystemFilterComponent<?> systemFilterComponent = _selection.get(sourceValue.getId());
                if (systemFilterComponent != null) {
                    return systemFilterComponent.getIcon();
                }
            }
            // default filter icon
            return IconLibrary.navigationCardSearchSettingsActive;
        }

        /**
         * The passed flag does not decide the state: it is recomputed from _selection. So
         * setActive(true) with nothing selected still leaves the source and its panel inactive.
         */
        public void setActive(final boolean active) {
            final boolean state = !_selection.isEmpty();
            super.setActive(state);
            if (_titledPanel != null) {
                _titledPanel.setActive(state);
            }
        }


        /**
         * Builds the panel on the first call and returns the cached one afterwards, so filters and
         * listeners are registered only once.
         */
        public JComponent getComponent() {
            if (_titledPanel == null) {
                final JPanel container = new JPanel();
                container.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                container.setOpaque(true);

                final double border = 0.0;
                final double rowsGap = 8.0;
                // Grid of one fill column between zero-width border columns. The rows are border
                // (0), time period (1), an 8px gap (2), language (3) and border (4); more rows are
                // appended below.
                final double[][] size = {
                    {border, TableLayout.FILL, border},
                    {border, TableLayout.PREFERRED, rowsGap, TableLayout.PREFERRED, border}
                };

                final TableLayout layout = new TableLayout(size);
                container.setLayout(layout);
                container.setBackground(Color.WHITE);
                container.setAlignmentX(0.0f);

                // First fixed filter, placed in cell column 1, row 1.
                final SystemFilterComponent<Pair<Date, Date>> userTimePeriodSystemFilterComponent = new PrincipalTimePeriodSystemFilterComponent<>(getBroker());
                final FilterContainer userTimePeriodSystemFilterContainer = new FilterContainer(this, userTimePeriodSystemFilterComponent);
                _allFilterContainer.add(userTimePeriodSystemFilterContainer);
                container.add(userTimePeriodSystemFilterContainer, "1, 1, 1, 1");
                // user time period selection listener
                userTimePeriodSystemFilterComponent.addSelectionListener(new StatefulSelectionChangedListener<Pair<Date, Date>>() {

                    // Last value reported as selected, so that a new selection is announced as
                    // replacing it.
                    public GuiSearchSources.GuiSearchSourceValue _oldSelectionSourceValue;

                    @Override
                    public void selectionChanged(final Pair<Date, Date> selection, final boolean state) {
                        // On select, the component is registered and old→new is notified. On
                        // deselect, value→null is notified only if the component was actually
                        // removed. In both cases the active state and the checkbox are then
                        // brought in line with the state.
                        if (state) {
                            _selection.put(userTimePeriodSystemFilterComponent.getId(), userTimePeriodSystemFilterComponent);
                            final GuiSearchSources.GuiSearchSourceValue value = new GuiSearchSources.GuiSearchSourceValueImpl(GuiSystemDataSearchSource.this, "user-time-period", true);
                            notifySelectionCallbacks(_oldSelectionSourceValue, value);
                            _oldSelectionSourceValue = value;
                        } else if (!_selection.isEmpty()) {
                            final SystemFilterComponent<?> remove = _selection.remove(userTimePeriodSystemFilterComponent.getId());
                            if (remove != null) {
                                // A fresh value built with the same arguments is sent as the
                                // removed one; _oldSelectionSourceValue is left unchanged.
                                final GuiSearchSources.GuiSearchSourceValue value = new GuiSearchSources.GuiSearchSourceValueImpl(GuiSystemDataSearchSource.this, "user-time-period", true);
                                notifySelectionCallbacks(value, null);
                            }
                        }
                        setActive(!_selection.isEmpty());
                        userTimePeriodSystemFilterContainer.setSelected(state);
                    }
                });


                // Second fixed filter in row 3. Its listener follows the same rules as the time
                // period one, using "project-languages".
                final SystemFilterComponent<Language> projectLanguageFilterComponent = new ProjectLanguageFilterComponent<>(_broker);
                final FilterContainer projectLanguageFilterContainer = new FilterContainer(this, projectLanguageFilterComponent);
                _allFilterContainer.add(projectLanguageFilterContainer);
                container.add(projectLanguageFilterContainer, "1, 3, 1, 3");
                // project language selection listener
                projectLanguageFilterComponent.addSelectionListener(new StatefulSelectionChangedListener<Language>() {

                    // Last value reported as selected for the language filter.
                    public GuiSearchSources.GuiSearchSourceValue _oldSelectionSourceValue;

                    @Override
                    public void selectionChanged(final Language selection, final boolean state) {
                        // Registers and notifies on select; on deselect, notifies value→null only
                        // if the entry was present. Then the active state and the checkbox are
                        // synced.
                        if (state) {
                            _selection.put(projectLanguageFilterComponent.getId(), projectLanguageFilterComponent);
                            final GuiSearchSources.GuiSearchSourceValue value = new GuiSearchSources.GuiSearchSourceValueImpl(GuiSystemDataSearchSource.this, "project-languages", true);
                            notifySelectionCallbacks(_oldSelectionSourceValue, value);
                            _oldSelectionSourceValue = value;
                        } else if (!_selection.isEmpty()) {
                            final SystemFilterComponent<?> remove = _selection.remove(projectLanguageFilterComponent.getId());
                            if (remove != null) {
                                final GuiSearchSources.GuiSearchSourceValue value = new GuiSearchSources.GuiSearchSourceValueImpl(GuiSystemDataSearchSource.this, "project-languages", true);
                                notifySelectionCallbacks(value, null);
                            }
                        }
                        setActive(!_selection.isEmpty());
                        projectLanguageFilterContainer.setSelected(state);
                    }
                });

                // fill rest
                layout.insertRow(layout.getNumRow(), 8.0);
                // The gap row just appended separates the fixed filters from the dynamic ones.
                // Each dynamic filter gets a PREFERRED row at the end, and non-pre filters get an
                // extra 8px gap row first. For example, with rows 0–5 present, a pre filter lands
                // in row 6; a following non-pre filter adds gap row 7 and lands in row 8. Pre
                // filters come first in the map, so they stack together above the rest.
                final Map<String, GuiSystemSearchFilterWrapper> filterWrapperMap = initSearchFilters(_broker);
                for (final Map.Entry<String, GuiSystemSearchFilterWrapper> wrapperEntry : filterWrapperMap.entrySet()) {
                    final GuiSystemSearchFilterWrapper filterWrapper = wrapperEntry.getValue();
                    if (!(filterWrapper.getFilter() instanceof SearchFilter.SearchPreFilter)) {
                        layout.insertRow(layout.getNumRow(), 8.0);
                    }
                    final FilterContainer filterContainer = new FilterContainer(this, filterWrapper);
                    _allFilterContainer.add(filterContainer);
                    final int numRow = layout.getNumRow();
                    layout.insertRow(numRow, TableLayout.PREFERRED);
                    container.add(filterContainer, "1, " + numRow + ", 1, " + numRow);
                    // selection listener
                    filterWrapper.addSelectionListener(new GuiSystemSearchFilterWrapperSelectionListener( //
                        this, filterWrapper, new CallbackChangedListener(filterContainer)));
                }
                // glue
                container.add(Box.createVerticalGlue(), "1, " + layout.getNumRow() + ", 1, " + layout.getNumRow());
                // The title is the localized filter name followed by "...".
                _titledPanel = new TitledPanel(getBroker().requireSpecialist(LocalizationAgent.TYPE)
                    .getMessage("fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_FilterName") + "...", container) {
                    @Override
                    protected TitleBar getTitleBar(final String title) {
                        // The null check keeps a single title bar, so this source is registered
                        // only once as its PropertyChangeListener; that registration is what lets
                        // propertyChange clear the selection.
                        if (_titleBar == null) {
                            _titleBar = new TitledPanelBar(title, this);
                            _titleBar.addPropertyChangeListener(GuiSystemDataSearchSource.this);
                        }
                        return _titleBar;
                    }
                };
                // The panel starts expanded.
                _titledPanel.setExpanded(true);
            }
            return _titledPanel;
        }


        @Override
        public boolean isDefault() {
            return true;
        }

        /**
         * Notify all components to clear their selection.
         */
        @Override
        public void clearSelection() {
            // Each selected component is told to clear itself. Listeners reached from there may
            // change _selection during the loop; the concurrent map's iterator does not throw in
            // that case. The map is emptied afterwards regardless.
            for (final Map.Entry<String, SystemFilterComponent<?>> entry : _selection.entrySet()) {
                entry.getValue().clearSelection();
            }
            _selection.clear();
            // With the map empty, setActive always ends inactive.
            setActive(false);
        }

        @Override
        public void removeSelection(final GuiSearchSources.GuiSearchSourceValue value, final boolean force) {
            // The entry is taken out of _selection and the checkbox is cleared. The force flag
            // is not used.
            final SystemFilterComponent<?> systemFilterComponent = _selection.remove(value.getId());
            // Nothing happens when the id was not selected. Otherwise every container with that id
            // is unticked and the active state is recomputed.
            if (systemFilterComponent != null) {
                for (final FilterContainer filterContainer : _allFilterContainer) {
                    if (filterContainer.getId().equals(value.getId())) {
                        filterContainer.setSelected(false);
                    }
                }
                setActive(!_selection.isEmpty());
            }
        }

        @Override
        public void show(final boolean show) {
            // Throws if getComponent has not created the panel yet.
            _titledPanel.setExpanded(show);
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Reacts only when the title bar's "active" property turns false. The new value is
            // unboxed, so it must be a non-null Boolean.
            if ("active".equals(evt.getPropertyName()) && !((Boolean) evt.getNewValue())) {
                clearSelection();
            }
        }

        /**
         * Returns the live map, not a copy; FilterContainer's mouse handler writes into it
         * directly.
         */
        public ConcurrentMap<String, SystemFilterComponent<?>> getSelection() {
            return _selection;
        }

        @Override
        public void config(final SearchSettings settings) {
            // Passes the settings on to each selected component that is itself a
            // SearchConfigCallback; all others are skipped.
            for (final Map.Entry<String, SystemFilterComponent<?>> entry : _selection.entrySet()) {
                if (entry.getValue() instanceof SearchFilter.SearchConfigCallback) {
                    ((SearchFilter.SearchConfigCallback) entry.getValue()).config(settings);
                }
            }
        }

        @Override
        public String getSegment() {
            // Joins the non-null segments of the selected segment providers with " and ". For
            // example, "a" and "b" give "a and b", and no providers gives "". The order follows
            // the concurrent map's iteration, which is not defined.
            final StringBuilder buffer = new StringBuilder();
            for (final Map.Entry<String, SystemFilterComponent<?>> entry : _selection.entrySet()) {
                if (entry.getValue() instanceof SegmentProvider) {
                    final SegmentProvider segmentProvider = (SegmentProvider) entry.getValue();
                    final String segment = segmentProvider.getSegment();
                    if (segment != null) {
                        if (buffer.length() > 0) {
                            buffer.append(" and ");
                        }
                        buffer.append(segment);
                    }
                }
            }
            return buffer.toString();
        }

        @Override
        public List<Language> languages() {
            // Returns the languages of the first selected language provider whose container
            // checkbox is also ticked. With several such providers, which one wins depends on the
            // map's iteration order.
            for (final Map.Entry<String, SystemFilterComponent<?>> entry : _selection.entrySet()) {
                SystemFilterComponent<?> value = entry.getValue();
                if (value instanceof SearchOperationConfigurationProvider.SearchContentLanguageProvider) {
                    for (final FilterContainer filterContainer : _allFilterContainer) {
                        if (filterContainer.isSelected() && filterContainer.getId().equals(value.getId())) {
                            return ((SearchOperationConfigurationProvider.SearchContentLanguageProvider) value).languages();
                        }
                    }
                }
            }
            // Returned when no selected, ticked component provides languages.
            return null;
        }


        // --=== PRIVATE ===-----------------------------------------------------------------

        private static class FilterContainer extends JPanel {
            private final JCheckBox _box;
            private final SystemFilterComponent<?> _systemFilterComponent;

            /**
             * Lays out the filter's own component (if any) vertically, and makes the checkbox the
             * clickable title of an etched border.
             */
            private FilterContainer(final GuiSystemDataSearchSource parent, final SystemFilterComponent<?> systemFilterComponent) {
                _systemFilterComponent = systemFilterComponent;
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                final JComponent component = systemFilterComponent.getComponent();
                if (component != null) {
                    add(component);
                }
                _box = new JCheckBox(systemFilterComponent.getTitle());
                _box.setText(systemFilterComponent.getTitle());

                // Ticking puts the component straight into the parent's map, without calling the
                // selection callbacks, then calls selectAll when getSelection is non-null.
                // Unticking only calls clearSelection, so removing the entry is left to the
                // component's listeners.
                _box.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseReleased(final MouseEvent e) {
                        if (_box.isSelected()) {
                            parent.getSelection().put(systemFilterComponent.getId(), systemFilterComponent);
                            final List<?> selection = systemFilterComponent.getSelection();
                            // not a boolean user filter?
                            if (selection != null) {
                                // default selection
                                systemFilterComponent.selectAll();
                            }
                        } else {
                            systemFilterComponent.clearSelection();
                        }
                    }
                });
                // adapt style
                _box.setOpaque(true);
                _box.setBackground(Color.WHITE);
                _box.setForeground(Color.DARK_GRAY);
                // One point smaller than the default checkbox font.
                _box.setFont(_box.getFont().deriveFont(_box.getFont().getSize() - 1.0f));
                _box.setFocusPainted(false);
                final Border componentBorder = new FsComponentTitledBorder(_box, this, BorderFactory.createEtchedBorder());
                setBorder(componentBorder);
            }

            @Override
            public Dimension getPreferredSize() {
                // Widens the size to at least the checkbox width plus the left and right border
                // insets, so the title checkbox fits. For example, content 120 wide, box 150 and
                // insets 2+2 give 154.
                final Dimension preferredSize = super.getPreferredSize();
                final Insets insets = getBorder().getBorderInsets(this);
                if (preferredSize.width < _box.getPreferredSize().width + insets.left + insets.right) {
                    preferredSize.width = _box.getPreferredSize().width + insets.left + insets.right;
                }
                return preferredSize;
            }

            String getId() {
                return _systemFilterComponent.getId();
            }

            /**
             * Relays out and repaints the container after changing the checkbox.
             */
            private void setSelected(final boolean selected) {
                _box.setSelected(selected);
                validate();
                repaint();
            }

            private boolean isSelected() {
                return _box.isSelected();
            }
        }

        /**
         * @param broker an active specialist broker.
         * @return all available system search filters, pre filters first
         */
        private Map<String, GuiSystemSearchFilterWrapper> initSearchFilters(final SpecialistsBroker broker) {
            // Only SystemSearchFilter instances are kept, keyed by class name. Two filters of the
            // same class would therefore share one key, and the later one replaces the earlier.
            // Pre filters go into result and the others into a second map that is appended at the
            // end.
            final Map<String, GuiSystemSearchFilterWrapper> result = new OrderDecoratingMap<>();
            // Cast to the implementation type to reach the project and its connection.
            final ProjectAgentImpl projectAgent = (ProjectAgentImpl) broker.requireSpecialist(ProjectAgent.TYPE);
            final Collection<SearchFilter> searchFilters = SearchFilters.createFilters(projectAgent.getProject().getUserService().getConnection());
            final Map<String, GuiSystemSearchFilterWrapper> nonPreFilterResult = new OrderDecoratingMap<>();
            for (final SearchFilter searchFilter : searchFilters) {
                if (SearchFilter.SystemSearchFilter.class.isAssignableFrom(searchFilter.getClass())) {
                    final String name = searchFilter.getClass().getName();
                    // The UI may be null here. The wrapper then creates it on demand and throws if
                    // it still cannot be made.
                    final SearchFilter.SearchFilterUI<?> searchFilterUI = SearchFilters.createUIClassInstance(searchFilter, _broker);
                    final GuiSystemSearchFilterWrapper wrapper = new GuiSystemSearchFilterWrapper(broker, name, searchFilter, searchFilterUI);
                    if (searchFilterUI != null) {
                        final de.galbevo.firstspirit.client.search.SegmentProvider segmentProvider = searchFilterUI.getSegmentProvider();
                        if (segmentProvider != null) {
                            searchFilter.setSegmentProvider(segmentProvider);
                        }
                        // The wrapper becomes the UI's notification host.
                        searchFilterUI.setNotificationHost(wrapper);
                    }
                    if (searchFilter instanceof SearchFilter.SearchPreFilter) {
                        result.put(name, wrapper);
                    } else {
                        nonPreFilterResult.put(name, wrapper);
                    }
                }
            }
            // add only after all SearchPreFilter decorated
            result.putAll(nonPreFilterResult);
            return result;
        }

        /**
         * Keeps a container's checkbox in step with the selection state that its wrapper reports.
         */
        private static class CallbackChangedListener implements StatefulSelectionChangedListener<Object> {
            private final FilterContainer _filterContainer;

            private CallbackChangedListener(final FilterContainer filterContainer) {
                _filterContainer = filterContainer;
            }

            @Override
            public void selectionChanged(final Object selection, final boolean state) {
                _filterContainer.setSelected(state);
            }
        }
    }
