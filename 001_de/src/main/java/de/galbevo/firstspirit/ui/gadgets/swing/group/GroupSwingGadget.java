/*
 * Builds the Swing view of a GomGroup lazily in getComponent. When the group has no tab mode, or
 * the form is in toolbar view, child gadgets go into one scrollable aggregating panel; otherwise
 * each labelable child becomes a tab. Which mode was built shows in _panel being set or _tabs
 * holding entries, and setVisible, onDisplayLanguageChange, setToFront and scrollToView branch on
 * that. Scroll and tab-selection changes notify the settings host, and adoptSettings copies the
 * selected tab and scroll positions from another GroupSwingGadget. beForTab and beHeightFixed only
 * take effect if called before the first getComponent call.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.group;

import de.galbevo.common.function.BinaryFunction;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomGroup;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomHideable;
import de.galbevo.firstspirit.access.store.templatestore.gom.TabMode;
import de.galbevo.firstspirit.common.gui.AdjustingTabbedPane;
import de.galbevo.firstspirit.common.gui.TabbedPaneFacade;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.ui.common.swing.FsTabbedPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Tabable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractAspectableAggregate;
import de.galbevo.firstspirit.ui.gadgets.swing.AggregatingSwingGadgetPanel;
import de.galbevo.firstspirit.ui.gadgets.swing.MarkableAspect;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing gadget for a {@link GomGroup}, shown either as a titled panel or as a tabbed pane.
 */
public class GroupSwingGadget extends AbstractAspectableAggregate<GomGroup> implements Labelable, Tabable, SettingsUpdatable {

	/**
	 * Applied to the tabbed pane when its first tab is added, extended there with the tab's label
	 * and index.
	 */
	public static final String GUI_TEST_IDENTIFIER = GroupSwingGadget.class.getSimpleName() + '#' + AdjustingTabbedPane.class.getSimpleName();

    /**
     * Content area background color of the tabbed pane.
     */
    private static final Color TAB_CONTENT_AREA_BACKGROUND = new Color(0xFAFAFE);

    /**
     * Source of view mode, default flag, store type and the gom; kept because the callbacks in
     * getComponent read it long after construction.
     */
    private final SwingGadgetContext<GomGroup> _context;

	/**
	 * Built once by getComponent: a WheelingScrollPane in panel mode, or an FsTabbedPane in tab
	 * mode; null until then.
	 */
	private JComponent _component;

    /**
     * Set by an enclosing tabbed group; in panel mode it suppresses the title border, both when
     * building and on a language change.
     */
    private boolean _isForTab;

    /**
     * Set by an enclosing group with a fixed height; passed on to the panel only in panel mode.
     */
    private boolean _isHeightFixed;

    /**
     * Null until setSettingsUpdateHost is called; scroll and tab events arriving before then are
     * ignored.
     */
    private SettingsUpdateHost _settingsUpdateHost;

    /**
     * Set only in tab mode; adoptSettings needs it on both gadgets to copy the tab selection.
     */
    private TabbedPaneFacade _tabbedPaneFacade;

    /**
     * Set only in panel mode, so a non-null value marks this gadget as panel based.
     */
    private AggregatingSwingGadgetPanel _panel;

    /**
     * Filled only in tab mode, one entry per labelable child that got a tab; skipped children have
     * no entry, so setVisible, setToFront and the title updates do nothing for them.
     */
    private final Map<SwingGadget, TabbedPaneFacade.TabContext> _tabs = new HashMap<>();

    /**
     * Creates a new grouping gadget.
     *
     * @param context the context information for this gadget
     */
    public GroupSwingGadget(final SwingGadgetContext<GomGroup> context) {
        super(context);

        _context = context;

        // Registers itself under three aspect types so enclosing gadgets can find it through
        // getAspect, the same way this class queries its own children in getComponent.
        addAspect(Labelable.TYPE, this);
        addAspect(Tabable.TYPE, this);
        addAspect(SettingsUpdatable.TYPE, this);

        // The label depends on the display language at construction; a group with no label there
        // never becomes markable.
        if (this.getLabel() != null) {
            // allow marking for complete groups (non "layout" groups with labels)
            addAspect(Markable.TYPE, new MarkableAspect());
        }
    }

    @Override
    public JComponent getComponent() {
        if (_component == null) {
            // Panel mode is chosen for groups without tab mode and for every group in toolbar
            // view, whatever its tab setting.
            if (getGomProvider().tabs() == TabMode.NONE || _context.getViewMode() == SwingFormViewMode.TOOLBAR) {
                final AggregatingSwingGadgetPanel panel = new AggregatingSwingGadgetPanel(_context);
                if (_isForTab) {
                    panel.beForTab();
                }
                if (_isHeightFixed) {
                    panel.beHeightFixed();
                }
                // Children without a representation are skipped, and hidden children are skipped
                // too, except in the default context where they are shown.
                forEach(new BinaryFunction<Boolean, GomElement, SwingGadget>() {
                    @Override
                    public Boolean invoke(final GomElement gom, final SwingGadget swingGadget) {
                        if (!gom.hasRepresentation()) {
                            return true;
                        }

                        // if we are not in the default children panel, check if the
                        // gom element is hidden
                        if (!_context.isDefault() && gom instanceof GomHideable) {
                            if (((GomHideable) gom).isHidden()) {
                                return true;
                            }
                        }

                        panel.add(gom, swingGadget);
                        return true;
                    }
                });

                if (_context.getViewMode() == SwingFormViewMode.TOOLBAR) {
                    panel.beBorderless();
                }

                WheelingScrollPane scrollPane = panel.getComponent();
                // One listener serves both scroll bars; while the user drags, getValueIsAdjusting
                // is true, so the host is updated once when the scroll ends rather than for every
                // intermediate value.
                AdjustmentListener adjustmentListener = new AdjustmentListener() {
                    @Override
                    public void adjustmentValueChanged(final AdjustmentEvent e) {
                        if (_settingsUpdateHost != null && !e.getValueIsAdjusting()) {
                            _settingsUpdateHost.updateSettings();
                        }
                    }
                };
                scrollPane.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
                scrollPane.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);

                // Title and height apply only to a standalone panel outside the toolbar. With a
                // height of 200, minimum, maximum and preferred heights all become 200 while each
                // keeps its own width.
                if (!_isForTab && _context.getViewMode() != SwingFormViewMode.TOOLBAR) {
                    panel.beTitled(getLabel());
                    // apply height if property is set
                    final PositiveInteger height = getGomProvider().getHeight();
                    if (height != null) {
                        scrollPane.setMinimumSize(new Dimension(scrollPane.getMinimumSize().width, height.intValue()));
                        scrollPane.setMaximumSize(new Dimension(scrollPane.getMaximumSize().width, height.intValue()));
                        scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, height.intValue()));
                    }
                }

                // Both fields are set together; _panel is what later methods test to recognise
                // panel mode.
                _panel = panel;
                _component = scrollPane;
            } else {
                // Read once here and captured by the child callback below to fix the height of
                // nested gadgets.
                final PositiveInteger height = getGomProvider().getHeight();

                final FsTabbedPane tabbedPane;

                if (height != null) {
                    // A set height picks FixedHeightTabbedPane, which reports that height for all
                    // its size queries; otherwise the pane adjusts to its content.
                    tabbedPane = new FixedHeightTabbedPane(getGomProvider().tabs().toSwing(), JTabbedPane.SCROLL_TAB_LAYOUT, height.intValue());
                } else {
                    tabbedPane = new AdjustingTabbedPane(getGomProvider().tabs().toSwing(), JTabbedPane.SCROLL_TAB_LAYOUT);
                }

                tabbedPane.setStoreType(_context.getStoreType());
                tabbedPane.setContentAreaBackground(TAB_CONTENT_AREA_BACKGROUND);

                _component = tabbedPane;

                final TabbedPaneFacade facade = new TabbedPaneFacade(tabbedPane);

                forEach(new BinaryFunction<Boolean, GomElement, SwingGadget>() {
                    @Override
                    public Boolean invoke(final GomElement gom, final SwingGadget swingGadget) {
                        // Outside the default context hidden children get no tab at all, so they
                        // cannot be shown later through setVisible.
                        if (!_context.isDefault() && gom instanceof GomHideable && ((GomHideable) gom).isHidden()) {
                            return true;
                        }

                        // Nested gadgets are told they sit inside a tab so they drop their own
                        // title, and inherit a fixed height if this group has one.
                        final Tabable tabable = swingGadget.getAspect(Tabable.TYPE);
                        if (tabable != null) {
                            tabable.beForTab();
                            if (height != null) {
                                tabable.beHeightFixed();
                            }
                        }

                        // Only children with a Labelable aspect get a tab, since the label is the
                        // tab title; others are not shown in tab mode.
                        final Labelable labelable = swingGadget.getAspect(Labelable.TYPE);
                        if (labelable != null) {

                            final TabbedPaneFacade.TabContext tabContext;
                            // A nested group supplies its own component as tab content and is
                            // named after its label; any other gadget is wrapped in its own
                            // aggregating panel.
                            if (gom instanceof GomGroup) {
                                final JComponent tabComponent = swingGadget.getComponent();
                                tabComponent.setName(GroupSwingGadget.class.getSimpleName() + "Component[" + labelable.getLabel() + ']');
                                tabContext = facade.addTab(labelable.getLabel(), null, tabComponent);
                            } else {
                                final AggregatingSwingGadgetPanel gadgetPanel = new AggregatingSwingGadgetPanel(_context);
                                gadgetPanel.add(gom, swingGadget);
                                tabContext = facade.addTab(labelable.getLabel(), null, gadgetPanel.getComponent());
                            }
                            // Only the first tab sets the test name, so a first tab labelled
                            // "Main" gives the pane the name GUI_TEST_IDENTIFIER#Main#0.
                            if (tabContext.getIndex() == 0) {
                                GuiUtil.setGuiTestName(tabbedPane, GUI_TEST_IDENTIFIER + '#' + labelable.getLabel() + '#' + tabContext.getIndex());
                            }

                            _tabs.put(swingGadget, tabContext);

                            final Markable markable = swingGadget.getAspect(Markable.TYPE);
                            if (markable != null) {
                                // The tab state follows the child's validation marks, with an
                                // error outranking a warning: with both marks set the tab shows
                                // ERROR, dropping INVALID_VALUE leaves WARN, dropping both gives
                                // OK. Changes of other marks leave the tab state untouched.
                                markable.registerMarkChangeListener(new Markable.MarkListener() {
                                    @Override
                                    public void markChanged(final Mark mark, final boolean on) {
                                        if (mark == Mark.INVALID_VALUE || mark == Mark.INVALID_VALUE_WARNING) {
                                            if (markable.hasMark(Mark.INVALID_VALUE)) {
                                                tabContext.setState(FsTabbedPane.TabState.ERROR);
                                            } else if (markable.hasMark(Mark.INVALID_VALUE_WARNING)) {
                                                tabContext.setState(FsTabbedPane.TabState.WARN);
                                            } else {
                                                tabContext.setState(FsTabbedPane.TabState.OK);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        return true;
                    }
                });
                // Any change of the selected tab notifies the host so sibling gadgets can adopt
                // the selection through adoptSettings.
                tabbedPane.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(final ChangeEvent e) {
                        if (_settingsUpdateHost != null) {
                            _settingsUpdateHost.updateSettings();
                        }
                    }
                });

                _tabbedPaneFacade = facade;
            }
        }

        return _component;
    }

    public String getLabel() {
        // Resolved in the current display language, so the result changes after a language switch;
        // it can be null, which the constructor checks.
        return this.getGomProvider().label(this.getDisplayLanguage().getAbbreviation());
    }

    public void beForTab() {
        this._isForTab = true;
    }

    public void beHeightFixed() {
        this._isHeightFixed = true;
    }

    GomGroup getGom() {
        return _context.getGom();
    }

    /**
     * Panel mode delegates to the panel; tab mode shows or hides the child's tab. Before
     * getComponent, or for a child without a tab, nothing happens.
     */
    public void setVisible(final SwingGadget gadget, final boolean visible) {
        if (_panel != null) {
            _panel.setVisible(gadget, visible);
        } else if (!_tabs.isEmpty()) {
            final TabbedPaneFacade.TabContext tabContext = _tabs.get(gadget);
            if (tabContext != null) {
                tabContext.setVisible(visible);
            }
        }
    }

    /**
     * Panel mode retitles the panel and lets it refresh; tab mode walks the children with the same
     * skip rules as when building and retitles each tracked tab with its child's new label.
     */
    public void onDisplayLanguageChange() {
        if (_panel != null) {
            if (!_isForTab && _context.getViewMode() != SwingFormViewMode.TOOLBAR) {
                _panel.beTitled(getLabel());
            }
            _panel.onDisplaySettingsChanged();
        } else if (!_tabs.isEmpty()) {
            forEach(new BinaryFunction<Boolean, GomElement, SwingGadget>() {
                @Override
                public Boolean invoke(final GomElement gom, final SwingGadget swingGadget) {
                    if (!gom.hasRepresentation()) {
                        return true;
                    }

                    // if we are not in the default children panel, check if the
                    // gom element is hidden
                    if (!_context.isDefault() && gom instanceof GomHideable) {
                        if (((GomHideable) gom).isHidden()) {
                            return true;
                        }
                    }

                    final Labelable labelable = swingGadget.getAspect(Labelable.TYPE);
                    if (labelable != null) {
                        final TabbedPaneFacade.TabContext tabContext = _tabs.get(swingGadget);
                        if (tabContext != null) {
                            tabContext.setTitle(labelable.getLabel());
                        }
                    }

                    return true;
                }
            });

            // The repaint is queued on the event dispatch thread so it runs after the title
            // changes are processed.
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _component.repaint();
                }
            });
        }
    }

    @Override
    public void setSettingsUpdateHost(final SettingsUpdateHost host) {
        this._settingsUpdateHost = host;
    }

    /**
     * The source is cast to GroupSwingGadget, so it must be one. Tabs are matched by index: if the
     * source has tab 2 selected, tab 2 here is selected, provided it is visible and not already
     * selected; -1 means the source has no selection.
     */
    @Override
    public void adoptSettings(final SwingGadget source) {
        final GroupSwingGadget gadget = (GroupSwingGadget) source;

        if (_tabbedPaneFacade != null && gadget._tabbedPaneFacade != null) {
            final int selectedIndex = gadget._tabbedPaneFacade.getSelectedIndex();
            if (selectedIndex != -1) {
                final TabbedPaneFacade.TabContext tab = _tabbedPaneFacade.getTab(selectedIndex);
                if (tab.isVisible() && !tab.isSelected()) {
                    tab.select();
                }
            }
        }

        // Scroll positions are copied only when both gadgets were built in panel mode.
        if (_component instanceof WheelingScrollPane) {
            WheelingScrollPane scrollPane = (WheelingScrollPane) _component;
            if (gadget._component instanceof WheelingScrollPane) {
                WheelingScrollPane siblingScrollPane = (WheelingScrollPane) gadget._component;
                scrollPane.getVerticalScrollBar().setValue(siblingScrollPane.getVerticalScrollBar().getValue());
                scrollPane.getHorizontalScrollBar().setValue(siblingScrollPane.getHorizontalScrollBar().getValue());
            }
        }
    }

    /**
     * A special synchronization request that is used to select a
     * given tab in several tabbed panes.
     */
    private static class SynchronizeSelectedTabRequest implements SynchronizationRequest {
        /**
         * One type key shared by all instances, under which the host can group these requests.
         */
        private static final Type TYPE = Type.create("selectedTab");

        private int _selection;

        SynchronizeSelectedTabRequest(final int selection) {
            this._selection = selection;
        }

        @Override
        public Type getType() {
            return TYPE;
        }

        int getSelection() {
            return _selection;
        }
    }

    /**
     * Keeps the width computed by FsTabbedPane but forces the height: with height 300 and a
     * preferred size of 500x420 from super, getPreferredSize returns 500x300, and likewise for
     * minimum and maximum, so layouts cannot stretch or shrink it vertically.
     */
    private static class FixedHeightTabbedPane extends FsTabbedPane {
        private final int _height;

        FixedHeightTabbedPane(final int tabPlacement, final int tabLayoutPolicy, final int height) {
            super(tabPlacement, tabLayoutPolicy);
            this._height = height;
        }

        @Override
        public Dimension getMinimumSize() {
            final Dimension dimension = super.getMinimumSize();
            dimension.height = _height;
            return dimension;
        }

        @Override
        public Dimension getMaximumSize() {
            final Dimension dimension = super.getMaximumSize();
            dimension.height = _height;
            return dimension;
        }

        @Override
        public Dimension getPreferredSize() {
            final Dimension dimension = super.getPreferredSize();
            dimension.height = _height;
            return dimension;
        }
    }

    @Override
    public void setToFront(final SwingGadget gadget) {
        final TabbedPaneFacade.TabContext tabContext = _tabs.get(gadget);
        if (tabContext != null) {
            tabContext.select();
        }
    }

    @Override
    public void scrollToView(final SwingGadget gadget) {
        if (_component instanceof JScrollPane) {
            final JScrollPane scrollPane = (JScrollPane) _component;
            final Point viewPosition = scrollPane.getViewport().getViewPosition();
            final Rectangle viewRect = scrollPane.getViewport().getViewRect();
            final JComponent gadgetComponent = gadget.getComponent();
            final int gadgetsMinY = gadgetComponent.getLocation().y;

            // check if component is visible or only partial
            boolean needsScrolling = gadgetsMinY > viewRect.getMaxY()
                    || gadgetsMinY < viewRect.getMinY()
                    || viewRect.getMaxY() - gadgetsMinY < 60.0;

            if (needsScrolling) {
                // adjust scroll position
                scrollPane.getViewport().setViewPosition(new Point(viewPosition.x, gadgetsMinY - 10));
            }
        }
    }

    @Override
    public Point getLocation(final SwingGadget gadget) {
        final JComponent gadgetComponent = gadget.getComponent();
        if (!gadgetComponent.isShowing()) {
            return new Point();
        }

        int x = this._component.getLocation().x + gadgetComponent.getLocation().x;
        int y = this._component.getBounds().y;

        if (_component instanceof JScrollPane) {
            final JScrollPane scrollPane = (JScrollPane) _component;
            final Rectangle viewRect = scrollPane.getViewport().getViewRect();
            // In panel mode the gadget's screen y, shifted by the scroll offset and made relative
            // to the scroll pane, gives its y in the view; adding its height and subtracting the
            // visible height yields the reported y.
            final int gadgetsLocationOnScreen = gadgetComponent.getLocationOnScreen().y + viewRect.y;
            final int gadgetsMinY = gadgetsLocationOnScreen - scrollPane.getLocationOnScreen().y;

            x += scrollPane.getViewport().getLocation().x;
            y += gadgetsMinY + gadgetComponent.getHeight() - viewRect.height;

        } else {
            y += gadgetComponent.getLocation().y;
        }

        // Left border insets of this component and of the gadget are added so x points at the
        // content inside the borders.
        if (_component.getBorder() != null) {
            x += _component.getBorder().getBorderInsets(this._component).left;
        }

        if (gadgetComponent.getBorder() != null) {
            x += gadgetComponent.getBorder().getBorderInsets(gadgetComponent).left;
        }

        return new Point(x, y);
    }
}
