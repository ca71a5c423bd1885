/*
 * Builds the search-sources facet: a collapsible flyout that stacks the selector component of each
 * added source, and a panel that lists the source values currently applied, each with an icon, a
 * label and an optional remove button. Default sources are added while the panel is built, and the
 * others are added or dropped through checkboxes in an add-more popup. Sources report selection
 * changes to onSourceSelection, which keeps the ordered _selection set, the per-id
 * SelectedSourcePanel cache and the applied panel in step, then notifies ChangeListeners.
 * configureSettings and getSegment later read _selection under its lock. Project, result-count and
 * language queries are passed on to the sources that initConfigurationProvider found implementing
 * the provider interfaces.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.search.GuiSearchModel;
import de.galbevo.firstspirit.client.search.SearchOperationConfigurationProvider;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.client.search.facets.FacetSelectionPanel;
import de.galbevo.firstspirit.client.search.facets.GuiFacets;
import de.galbevo.firstspirit.client.ui.ScrollablePopupMenu;
import de.galbevo.firstspirit.client.ui.StrippedLabel;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.ExpandablePanel;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.manager.SearchSettings;
import org.apache.commons.lang.StringEscapeUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SourcesSelectionPanel
        extends FacetSelectionPanel
        implements SearchOperationConfigurationProvider, GuiSearchSources.GuiSearchSourceSelectionCallback {
    
    /**
     * Name set on the expandable panel for GUI tests; it is the class name plus a suffix, so it
     * differs from TEST_NAME.
     */
    public static final String TEST_NAME_SourcesSelectionPanel_ExpandablePanel = SourcesSelectionPanel.class.getName() + ".ExpandablePanel";

    /**
     * The name for GUI tests.
     */
    public static final String TEST_NAME = SourcesSelectionPanel.class.getName();

    /**
     * Built on the first getComponent call and reused after that; it holds the add-more panel
     * above a scrolling column of source components.
     */
    private JComponent _expansionComponent;
    /**
     * Vertical box inside the scroll pane: addGuiSearchSource appends a source's component here,
     * and unchecking the source in the popup removes it.
     */
    private JComponent _sourcesSelectionContainer;
    /**
     * All selected search sources.
     */
    private final JPanel _appliedSourcesPanel;

    /**
     * All selected search source values with the latest selected value last.
     */
    private final Set<GuiSearchSources.GuiSearchSourceValue> _selection;

    /**
     * A map of all components together with the value that has been selected.
     */
    private final Map<String, SelectedSourcePanel> _appliedSources = new ConcurrentHashMap<>();

    /**
     * A map caching all available search sources.
     */
    private final transient GuiSearchSources _guiSearchSourcesFactory;

    /**
     * The configuration provider, e.g answers questions what projects to search in.
     */
    private SearchOperationConfigurationProvider _operationConfigurationProvider;
    
    /**
     * Set by initConfigurationProvider to the last source in iteration order that implements
     * SearchContentLanguageProvider; it stays null when no source does, and getLanguages then
     * returns null.
     */
    private SearchContentLanguageProvider _searchContentLanguageProvider;

    /**
     * This popup will be displayed to add more sources.
     */
    private JPopupMenu _addMoreSourcesPopup;

    /**
     *   Create the panel.
     */
    public SourcesSelectionPanel(final GuiSearchModel guiSearchModel, final SpecialistsBroker broker, final String title) {
        super(guiSearchModel, broker, title);
        // Access is guarded by synchronizing on this set; getSegment and configureSettings walk it
        // in its kept order.
        _selection = new OrderDecoratingSet<>();
        _guiSearchSourcesFactory = new GuiSearchSources(broker);

        GuiUtil.setGuiTestName(this, TEST_NAME);
        setLayout(new BorderLayout(0, 0));
        // Clears any children added before this point, so the panel holds only the expandable
        // panel (NORTH) and the applied panel (CENTER) set up below.
        removeAll();
        _expandablePanel = new ExpandablePanel(title, this, broker);
        GuiUtil.setGuiTestName(_expandablePanel, TEST_NAME_SourcesSelectionPanel_ExpandablePanel);
        add(_expandablePanel, BorderLayout.NORTH);

        _appliedSourcesPanel = new JPanel();
        _appliedSourcesPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
        _appliedSourcesPanel.setLayout(new BoxLayout(_appliedSourcesPanel, BoxLayout.Y_AXIS));
        _appliedSourcesPanel.setAlignmentX(LEFT_ALIGNMENT);
        _appliedSourcesPanel.setAlignmentY(TOP_ALIGNMENT);
        add(_appliedSourcesPanel, BorderLayout.CENTER);

        // initialize
        initConfigurationProvider();
        // Builds the flyout content now, which also adds every default source; it must come after
        // _expandablePanel and _appliedSourcesPanel are set, because packFlyout uses
        // _expandablePanel.
        getComponent();
    }

    /**
     * Removes only the visible rows, on the event dispatch thread; _selection and _appliedSources
     * keep their entries.
     */
    void clear() {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                _appliedSourcesPanel.removeAll();
            }
        });
    }

    /**
     * This is the JComponent that is wrapped by the ExpandablePanel. It contains the "add more" button.
     */
    @Override
    public JComponent getComponent() {
        if (_expansionComponent == null) {
            _expansionComponent = new JPanel();
            _expansionComponent.setOpaque(false);

            final double border = 0;
            // 3x3 table with zero-width borders: the middle column fills the width and the middle
            // row is fixed at 600 pixels, so all content sits in cell 1,1.
            final double size[][] = { { border, TableLayout.FILL, border }, // Columns
                    { border, 600, border } }; // Rows
            final LayoutManager tbl = new TableLayout(size);
            _expansionComponent.setLayout(tbl);

            final JPanel inner = new JPanel();
            inner.setLayout(new BorderLayout(0, 0));
            inner.add(createAddMorePanel(), BorderLayout.NORTH);

            _sourcesSelectionContainer = new JPanel();
            final LayoutManager boxLayout = new BoxLayout(_sourcesSelectionContainer, BoxLayout.Y_AXIS);
            _sourcesSelectionContainer.setLayout(boxLayout);
            _sourcesSelectionContainer.setAlignmentX(LEFT_ALIGNMENT);
            _sourcesSelectionContainer.setAlignmentY(TOP_ALIGNMENT);
            final JScrollPane scrollPane = new WheelingScrollPane(_sourcesSelectionContainer);
            scrollPane.setBorder(null);
            inner.add(scrollPane, BorderLayout.CENTER);

            _expansionComponent.add(inner, "1, 1, 1, 1");

            // Runs after _expansionComponent is assigned, so the getComponent call inside
            // packFlyout during default-source setup returns this panel instead of building a
            // second one.
            initSearchSourcesComponents();
        }

        return _expansionComponent;
    }

    private void initSearchSourcesComponents() {
        // Only sources flagged default are added here; non-default sources with a title are
        // offered as checkboxes in the add-more popup.
        final Map<String, GuiSearchSources.GuiSearchSource> values = _guiSearchSourcesFactory.values();
        for (final Map.Entry<String, GuiSearchSources.GuiSearchSource> entry : values.entrySet()) {
            final GuiSearchSources.GuiSearchSource value = entry.getValue();
            if (value.isDefault()) {
                addGuiSearchSource(value);
            }
        }
    }

    /**
     * Registers this panel and the model for selection events and, when the source has a
     * component, appends it and refits the flyout.
     */
    private void addGuiSearchSource(final GuiSearchSources.GuiSearchSource guiSearchSource) {
        // this panel receives selection changes to update the applied sources
        guiSearchSource.addSelectionCallback(this);

        // the search model receives selection changes as well
        guiSearchSource.addSelectionCallback(getGuiSearchModel());
        final JComponent component = guiSearchSource.getComponent();
        // A source without a component still gets both callbacks but takes no space in the
        // container.
        if (component != null) {
            _sourcesSelectionContainer.add(component);
            _sourcesSelectionContainer.validate();
            packFlyout();
        }
    }

    /**
     * See also {@link #createAddMorePopup()}.
     */
    @Override
    protected JPopupMenu getAddMorePopup() {
        // Created on the first request and reused after that, so the checkbox states taken from
        // _appliedSources reflect the moment of creation.
        if (_addMoreSourcesPopup == null) {
            _addMoreSourcesPopup = createAddMorePopup();
        }

        return _addMoreSourcesPopup;
    }

    @Override
    protected JPopupMenu createAddMorePopup() {
        final JPopupMenu result = new ScrollablePopupMenu("");

        final AbstractAction action = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // One action is shared by all checkbox items, so the clicked item is taken from
                // the event source.
                final GuiSearchSourceCheckboxMenuItem box = (GuiSearchSourceCheckboxMenuItem) e.getSource();
                if (box.isSelected()) {
                    addGuiSearchSource(box.getSearchSource());

                    // When the flyout window is showing, it gets the component again and is
                    // repacked to fit the newly added source.
                    final TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(_expandablePanel, false, true);
                    tooltipWindowManager.enableKeyEvents(true);
                    if (tooltipWindowManager.getWindow().isVisible()) {
                        tooltipWindowManager.component(getComponent());
                        tooltipWindowManager.getWindow().pack();
                    }
                    fireChangeEvent();
                }
                else {
                    // Unchecking removes only the source's component from the container; its
                    // callbacks and any applied values stay in place.
                    if (box.getSearchSource().getComponent() != null) {
                        _sourcesSelectionContainer.remove(box.getSearchSource().getComponent());
                    }
                    _sourcesSelectionContainer.validate();
                    final TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(_expandablePanel, false, true);
                    tooltipWindowManager.enableKeyEvents(true);
                    // Unlike the add branch, this repacks the flyout window whether or not it is
                    // visible.
                    tooltipWindowManager.component(getComponent());
                    tooltipWindowManager.getWindow().pack();
                    fireChangeEvent();
                }
            }
        };

        for (final GuiSearchSources.GuiSearchSource guiSearchSource : _guiSearchSourcesFactory.values().values()) {
            if (!guiSearchSource.isDefault()) {
                // Non-default sources without a title are left out of the popup.
                if (guiSearchSource.getTitle() == null) {
                    continue;
                }
                final GuiSearchSourceCheckboxMenuItem checkboxMenuItem = new GuiSearchSourceCheckboxMenuItem(guiSearchSource, action);
                result.add(checkboxMenuItem);
                // The item starts checked when _appliedSources holds an entry under the source's
                // uid.
                if (_appliedSources.get(guiSearchSource.getUid()) != null) {
                    checkboxMenuItem.setSelected(true);
                }
            }
        }

        return result;
    }

    private JPanel createSourcesValueComponent(final GuiSearchSources.GuiSearchSourceValue guiSourceValue, final SelectedSourcePanel sourcePanel) {
        // Columns: zero margin, icon at preferred width, label filling the rest, remove button at
        // preferred width, and a 15-pixel right gap; a single filling row sits between zero-height
        // rows.
        final LayoutManager tbl = new TableLayout(new double[][] {
                { 0, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 15 },
                { 0, TableLayout.FILL, 0 } });
        final JPanel sourcesValueComponent = new JPanel();
        sourcesValueComponent.setLayout(tbl);
        sourcesValueComponent.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));

        final JButton button = new JButton("x");
        button.setToolTipText(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Remove"));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setRolloverEnabled(true);
        button.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setFont(button.getFont().deriveFont(button.getFont().getSize() - 1f));
        button.setForeground(UIManager.getColor("textInactiveText"));
        button.setContentAreaFilled(false);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Only the model callback is removed, and only while removing the value, so this
                // panel keeps getting selection events for the source.
                guiSourceValue.getGuiSource().removeSelectionCallback(getGuiSearchModel());
                // force is true here, while the callback-driven removals in onSourceSelection pass
                // false.
                removeSelectedGuiSourceValue(guiSourceValue, true);
                guiSourceValue.getGuiSource().addSelectionCallback(getGuiSearchModel());
                // Listeners are notified only after the model callback is registered again.
                fireChangeEvent();
            }
        });

        // The alternate text is HTML-unescaped before display, so for example &amp; is shown as &.
        final JLabel facetValueLabel = new StrippedLabel(StringEscapeUtils.unescapeHtml(guiSourceValue.getAlternateText()));
        facetValueLabel.setForeground(UIManager.getColor("textInactiveText"));
        // This background shows only while the label is opaque, which is while the mouse is over
        // it.
        facetValueLabel.setBackground(new Color(249, 249, 251));
        facetValueLabel.setOpaque(false);
        facetValueLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        facetValueLabel.setFont(facetValueLabel.getFont().deriveFont(facetValueLabel.getFont().getSize() - 1f));

        facetValueLabel.addMouseListener(new MouseAdapter() {

            // Captured when the listener is created, so mouseExited restores the empty 1-pixel
            // border set above.
            private final Border _origBorder = facetValueLabel.getBorder();

            private final Border _compoundBorder = new CustomLineBorder(1, 1, 1, 1);

            @Override
            public void mouseEntered(final MouseEvent e) {
                facetValueLabel.setBorder(_compoundBorder);
                facetValueLabel.setOpaque(true);
                facetValueLabel.validate();
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                facetValueLabel.setBorder(_origBorder);
                facetValueLabel.setOpaque(false);
                facetValueLabel.validate();
            }

            @Override
            public void mouseClicked(final MouseEvent e) {
                // Clicking a value first opens the flyout if it is collapsed, then shows the
                // owning source's component and scrolls to it.
                if (!_expandablePanel.isExpanded()) {
                    _expandablePanel.setExpanded(true);
                    packFlyout();
                }
                final GuiSearchSources.GuiSearchSource guiSource = guiSourceValue.getGuiSource();
                final JComponent component = guiSource.getComponent();
                if (component != null) {
                    // expand the component
                    guiSource.show(true);
                    // Deferred until the events already queued have run, so the component's bounds
                    // are read after the show call rather than straight away.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            _sourcesSelectionContainer.scrollRectToVisible(component.getBounds());
                        }
                    });
                }
            }
        });

        final JLabel comp = new JLabel(guiSourceValue.getIcon());
        comp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        sourcesValueComponent.add(comp, "1, 1, 1, 1");
        sourcesValueComponent.add(facetValueLabel, "2, 1, 2, 1");
        // Values that are not removable get no remove button, and the button cell stays empty.
        if (guiSourceValue.isRemovable()) {
            sourcesValueComponent.add(button, "3, 1, 3, 1, R, C");
        }
        return sourcesValueComponent;
    }

    private void removeSelectedGuiSourceValue(final GuiSearchSources.GuiSearchSourceValue guiSourceValue, boolean force) {
        // getSourcePanel creates, adds and caches a panel when the id is unknown, so removing a
        // value that was never shown adds an empty panel and removes it again right away.
        final SelectedSourcePanel sourcePanel = getSourcePanel(guiSourceValue);
        synchronized (_selection) {
            _selection.remove(guiSourceValue);
        }
        // The panel leaves the applied panel, but its _appliedSources entry remains, so a later
        // getSourcePanel for the same id returns this same panel.
        _appliedSourcesPanel.remove(sourcePanel);
        sourcePanel.removeSourceComponent();
        // The source is told last to drop the value, with force passed through unchanged.
        guiSourceValue.getGuiSource().removeSelection(guiSourceValue, force);
        _appliedSourcesPanel.revalidate();
        _appliedSourcesPanel.repaint();
        packFlyout();
    }

    private void packFlyout() {
        final TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(_expandablePanel, false, true);

        // The flyout window is refreshed only while it is visible, and this panel is revalidated
        // only while it is visible.
        if (tooltipWindowManager.getWindow().isVisible()) {
            tooltipWindowManager.enableKeyEvents(true);
            tooltipWindowManager.component(getComponent());
            tooltipWindowManager.getWindow().pack();
        }
        if (isVisible()) {
            revalidate();
            repaint();
        }
    }

    private SelectedSourcePanel getSourcePanel(final GuiSearchSources.GuiSearchSourceValue guiSourceValue) {
        // Creates one panel per value id, adds it to the applied panel and caches it; later calls
        // for that id return the cached panel, even after it has been taken off the applied panel.
        if (!_appliedSources.containsKey(guiSourceValue.getId())) {
            final SelectedSourcePanel selectedSourcePanel = new SelectedSourcePanel(guiSourceValue);
            _appliedSourcesPanel.add(selectedSourcePanel);
            _appliedSourcesPanel.revalidate();
            _appliedSourcesPanel.repaint();
            _appliedSources.put(guiSourceValue.getId(), selectedSourcePanel);
        }

        return _appliedSources.get(guiSourceValue.getId());
    }

    /**
     * Adds a source value and associates it with a component.
     *
     * @param guiSourceValue associate a gui source value with a component
     * @return true, if the source has been added, false if it had already been added ({@link Set#add(Object)})
     */
    private boolean addSourceValueIfAbsent(final GuiSearchSources.GuiSearchSourceValue guiSourceValue) {
        synchronized (_selection) {
            // A duplicate value is rejected by the set and leaves the UI untouched; the lock is
            // released before any Swing work.
            if (!_selection.add(guiSourceValue)) {
                return false;
            }
        }

        final SelectedSourcePanel sourcePanel = getSourcePanel(guiSourceValue);
        final JPanel sourcesValueComponent = createSourcesValueComponent(guiSourceValue, sourcePanel);
        sourcePanel.addSourceComponent(sourcesValueComponent);

        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // listener interface GuiSearchSourceSelectionCallback
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onSourceSelection(final GuiSearchSources.GuiSearchSourceValue oldSelection, final GuiSearchSources.GuiSearchSourceValue newSelection) {
        // Removal-only case: same steps as removeSelectedGuiSourceValue with force false, without
        // that method's extra revalidate and repaint of the applied panel, and listeners are
        // notified at once.
        if (newSelection == null && oldSelection != null) {
            // special case here: newSelection == null and oldSelection != null removes the old selection
            // without adding a new one.
            synchronized (_selection) {
                _selection.remove(oldSelection);
            }
            final SelectedSourcePanel facetPanel = getSourcePanel(oldSelection);
            _appliedSourcesPanel.remove(facetPanel);
            facetPanel.removeSourceComponent();
            oldSelection.getGuiSource().removeSelection(oldSelection, false);
            packFlyout();
            fireChangeEvent();
            return;
        }

        // A replacement removes the old value first, so old A with new B leaves B in _selection
        // and not A.
        if (oldSelection != null) {
            removeSelectedGuiSourceValue(oldSelection, false);
        }

        if (newSelection != null) {
            if (addSourceValueIfAbsent(newSelection)) {
                final JPanel sourcePanel = getSourcePanel(newSelection);
                // A panel cached from an earlier removal has no parent and is put back here; a
                // freshly created panel was already added by getSourcePanel.
                if (sourcePanel.getParent() == null) {
                    _appliedSourcesPanel.add(sourcePanel);
                    packFlyout();
                }
            }
        }
        // Listeners are notified even when nothing changed, for example when both values are null
        // or the new value was already selected.
        fireChangeEvent();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // interface SearchOperationConfigurationProvider
    // -----------------------------------------------------------------------------------------------------------------

    private void initConfigurationProvider() {
        // Every source is checked: more than one SearchOperationConfigurationProvider makes
        // construction fail with IllegalStateException, while for the language provider the last
        // match wins.
        final Map<String, GuiSearchSources.GuiSearchSource> values = _guiSearchSourcesFactory.values();
        for (final Map.Entry<String, GuiSearchSources.GuiSearchSource> entry : values.entrySet()) {
            final GuiSearchSources.GuiSearchSource value = entry.getValue();
            if (value instanceof SearchOperationConfigurationProvider) {
                if (_operationConfigurationProvider != null) {
                    throw new IllegalStateException("Only one SearchOperationConfigurationProvider allowed.");
                }
                _operationConfigurationProvider = (SearchOperationConfigurationProvider) value;
            }
            if (value instanceof SearchContentLanguageProvider) {
                _searchContentLanguageProvider = (SearchContentLanguageProvider) value;
            }
        }
    }

    private void fireChangeEvent() {
        // A single ChangeEvent with this panel as its source is passed to every registered
        // ChangeListener, each called synchronously on the current thread.
        final ChangeEvent changeEvent = new ChangeEvent(this);
        for (final ChangeListener changeListener : listenerList.getListeners(ChangeListener.class)) {
            changeListener.stateChanged(changeEvent);
        }
    }

    @Override
    public Set<GuiFacets.GuiFacetValue> getSelection() {
        // Facet values are not tracked here, because the selection lives in _selection as source
        // values, so this always returns an empty set.
        return Collections.emptySet();
    }

    @Override
    public Project getLocalProject() {
        // Passes the call to the provider found by initConfigurationProvider; when no source
        // implements that interface the field is null and this call throws NullPointerException,
        // as do the next two methods.
        return _operationConfigurationProvider.getLocalProject();
    }

    @Override
    public Set<RemoteProjectConfiguration> getRemoteProjectConfigurations() {
        // Returns a read-only view, so later changes to the delegate's set still show through it.
        return Collections.unmodifiableSet(_operationConfigurationProvider.getRemoteProjectConfigurations());
    }

    @Override
    public int getMaxResultCount() {
        return _operationConfigurationProvider.getMaxResultCount();
    }

    @Override
    public List<Language> getLanguages() {
        if (_searchContentLanguageProvider == null) {
            return null;
        }
        return _searchContentLanguageProvider.languages();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // interface SearchFilter
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void configureSettings(SearchSettings searchSettings) {
        synchronized (_selection) {
            for (GuiSearchSources.GuiSearchSourceValue guiSearchSourceValue : _selection) {
                // Each selected value whose source is a SearchConfigCallback configures the
                // settings, so a source with several selected values is called once for each
                // value.
                if (guiSearchSourceValue.getGuiSource() instanceof SearchFilter.SearchConfigCallback) {
                    ((SearchFilter.SearchConfigCallback) guiSearchSourceValue.getGuiSource()).config(searchSettings);
                }

            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // interface SegmentProvider
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public String getSegment() {
        // Joins the segments of active SegmentProvider sources in selection order, skipping null
        // and any string the result already contains: "ab" then "b" gives "ab", but "b" then "ab"
        // gives "bab"; an empty selection gives an empty string.
        synchronized (_selection) {
            final StringBuilder segment = new StringBuilder();
            for (final GuiSearchSources.GuiSearchSourceValue guiSearchSourceValue : _selection) {
                final GuiSearchSources.GuiSearchSource guiSource = guiSearchSourceValue.getGuiSource();
                if (guiSource.isActive() && guiSource instanceof SegmentProvider) {
                    final SegmentProvider segmentProvider = (SegmentProvider) guiSource;
                    final String str = segmentProvider.getSegment();
                    if (str != null && !segment.toString().contains(str)) {
                        segment.append(str);
                    }
                }
            }
            return segment.toString();
        }
    }

}
