/*
 * Tabbed pane that keeps a per-tab TabState in a list parallel to the tabs and paints two kinds of
 * colored 2-pixel lines: one along the content edge facing the tabs, colored by the store type,
 * and one on each tab whose state has a color. insertTab and removeTabAt keep the state list
 * aligned with tab indices, and the private UI relies on that when it looks up each tab's state
 * while painting the tab area. paintComponent works out the content area from the union of the tab
 * bounds, paints a shadow border around it, then draws the store line.
 */
package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.plaf.synth.SynthTabbedPaneUI;

public class FsTabbedPane extends JTabbedPane {
    /**
     * Severity of a tab. WARN and ERROR take the border color of the matching Mark; OK has no
     * color, so no state line is drawn for it.
     */
    public enum TabState {
        OK(null),
        WARN(Mark.INVALID_VALUE_WARNING.getBorderColor()),
        ERROR(Mark.INVALID_VALUE.getBorderColor());

        private final Color _color;

        TabState(final Color color) {
            _color = color;
        }

        public Color getColor() {
            return _color;
        }

        /**
         * Maps a ValueState to a tab state; null and any value other than ERROR or WARN give OK.
         */
        public static TabState forValueState(final ValueState valueState) {
            if (valueState == null) {
                return OK;
            }

            switch (valueState) {
                case ERROR:
                    return ERROR;
                case WARN:
                    return WARN;
                default:
                    return OK;
            }
        }
    }

    /**
     * Tab area used when there are no tabs, so the content area keeps the full component size; it
     * is shared and only read.
     */
    private static final Rectangle EMPTY_BOUNDS = new Rectangle();
    /**
     * Line color used while no store type is set.
     */
    private static final Color NO_STORE_COLOR = new Color(0x9A97AD);

    /**
     * Background handed to the shadow border; it stays null until setContentAreaBackground is
     * called.
     */
    private Color _contentAreaBackground;
    /**
     * One entry per tab at the same index as the tab; getStateAt and the UI's paint loop depend on
     * this alignment.
     */
    private final List<TabState> _tabStates;
    private Store.Type _storeType;

    public FsTabbedPane() {
        this(TOP);
    }

    public FsTabbedPane(final int tabPlacement) {
        this(tabPlacement, SCROLL_TAB_LAYOUT);
    }

    /**
     * setStoreType(null) gives the component the name "empty" before any store type is set.
     */
    public FsTabbedPane(final int tabPlacement, final int tabLayoutPolicy) {
        super(tabPlacement, tabLayoutPolicy);

        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setStoreType(null);
        _tabStates = new ArrayList<TabState>();
    }

    public void setStoreType(final Store.Type storeType) {
        _storeType = storeType;
        // The name is the store type's name in lower case under the English locale, so it does not
        // vary with the default locale.
        setName(storeType != null ? storeType.getName().toLowerCase(Locale.ENGLISH) : "empty");
    }

    /**
     * Throws IndexOutOfBoundsException from the list when index is not a valid tab index.
     */
    public TabState getStateAt(final int index) {
        return _tabStates.get(index);
    }

    public void setStateAt(final int index, final TabState state) {
        // A null state is stored as OK, so the paint loop can always call getColor on the stored
        // value.
        _tabStates.set(index, state != null ? state : TabState.OK);
    }

    public void setContentAreaBackground(final Color contentAreaBackground) {
        _contentAreaBackground = contentAreaBackground;
    }

    @Override
    public void insertTab(final String title, final Icon icon, final Component component, final String tip, final int index) {
        super.insertTab(title, icon, component, tip, index);
        // Each new tab starts as OK. When a component is given, the state goes to the component's
        // actual position after insertion rather than the requested index, keeping the list in
        // step with where the tab ended up.
        _tabStates.add(component != null ? indexOfComponent(component) : index, TabState.OK);
    }

    @Override
    public void removeTabAt(final int index) {
        // The state is removed at the same index as the tab, so later entries shift together with
        // the tabs.
        _tabStates.remove(index);
        super.removeTabAt(index);
    }

    @Override
    public void updateUI() {
        // Installs the custom UI on every look-and-feel change in place of the look and feel's
        // own, so the state lines are always painted.
        setUI(new FsTabbedPaneUI());
    }

    @Override
    public void paintComponent(final Graphics g) {
        super.paintComponent(g);

        // Starts as the whole component and is shrunk below to the area not taken by the tabs.
        final Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());

        // accumulate the bounds of all tabs
        final int tabCount = this.getTabCount();
        // Union of all tab rectangles: minimum x and y, with widths summed for TOP or BOTTOM and
        // heights summed for LEFT or RIGHT, the other size being the maximum. Example for TOP:
        // tabs (3,3,80,20) and (83,3,90,20) give (3,3,170,20).
        Rectangle tabAreaBounds = null;
        for(int idx = 0; idx < tabCount; ++idx)
        {
            final Rectangle tabBounds = getUI().getTabBounds(this, idx);
            if ( tabAreaBounds == null )
            {
                tabAreaBounds = new Rectangle(tabBounds);
            }
            else
            {
                tabAreaBounds.x = Math.min( tabAreaBounds.x, tabBounds.x );
                tabAreaBounds.y = Math.min( tabAreaBounds.y, tabBounds.y );
                if ( this.getTabPlacement() == TOP || this.getTabPlacement() == BOTTOM )
                {
                    tabAreaBounds.width += tabBounds.width;
                    tabAreaBounds.height = Math.max( tabAreaBounds.height, tabBounds.height );
                }
                else
                {
                    tabAreaBounds.width = Math.max( tabAreaBounds.width, tabBounds.width );
                    tabAreaBounds.height += tabBounds.height;
                }
            }
        }

        if ( tabAreaBounds == null )
        {
            tabAreaBounds = EMPTY_BOUNDS;
        }

        final Insets insets = this.getInsets();
        // For TOP the content starts below the tabs: with the union above and insets.top 3,
        // bounds.y becomes 23 - 3 = 20 and the height drops by 20. For BOTTOM only the height
        // shrinks. LEFT and RIGHT do the same on the x axis.
        if ( getTabPlacement() == TOP || getTabPlacement() == BOTTOM )
        {
            if ( getTabPlacement() == TOP )
            {
                bounds.y += tabAreaBounds.getMaxY() - insets.top;
            }
            bounds.height -= tabAreaBounds.height;
        }
        else
        {
            if ( getTabPlacement() == LEFT )
            {
                bounds.x += tabAreaBounds.getMaxX() - insets.left;
            }
            bounds.width -= tabAreaBounds.width;
        }

        GuiUtil.paintShadowBorder( g, bounds, getInsets(), _contentAreaBackground );

        // The store line is 2 pixels thick and runs along the content edge that faces the tabs.
        final Color lineColor = getLineColor(_storeType);

        final Color oldColor = g.getColor();
        g.setColor(lineColor);
        if ( getTabPlacement() == TOP || getTabPlacement() == BOTTOM )
        {
            // For BOTTOM the line is moved just above the tab area: bounds.y + insets.top then
            // equals tabAreaBounds.y - 2.
            if ( getTabPlacement() == BOTTOM )
            {
                bounds.y = tabAreaBounds.y - insets.top - 2;
            }
            g.fillRect( bounds.x + insets.left, bounds.y + insets.top, bounds.width - insets.left - insets.right, 2 );
        }
        else
        {
            if ( getTabPlacement() == RIGHT )
            {
                // bounds.x is still 0 for RIGHT, so after adding insets.left the line starts at
                // tabAreaBounds.x - 2, directly left of the tabs.
                bounds.x += tabAreaBounds.x - insets.left - 2;
            }
            g.fillRect( bounds.x + insets.left, bounds.y + insets.top, 2, bounds.height - insets.top - insets.bottom );
        }

        // Restores the color so later painting on the same Graphics is unaffected.
        g.setColor( oldColor );
    }

    /**
     * A store type gets its view headline color; null falls back to NO_STORE_COLOR.
     */
    private static Color getLineColor(final Store.Type storeType) {
        if (storeType != null) {
            return FsColors.ViewHeadline.getColor(storeType);
        } else {
            return NO_STORE_COLOR;
        }
    }


    /**
     * A special tabbed pane UI that paints state lines on the tabs.
     */
    private static class FsTabbedPaneUI extends SynthTabbedPaneUI {
        /**
         * Reused for every tab and every paint instead of allocating a rectangle per tab.
         */
        private final Rectangle _stateBounds;

        public FsTabbedPaneUI() {
            super();
            _stateBounds = new Rectangle();
        }

        @Override
        protected void paintTabArea(final Graphics g, final int tabPlacement, final int selectedIndex) {
            super.paintTabArea(g, tabPlacement, selectedIndex);

            final Insets tabPaneInsets = tabPane.getInsets();

            // Go through all tabs and check if there is a state color set for them.
            // If so, paint a line representing this color directly on top of the tab.
            for (int i = 0; i < tabPane.getTabCount(); i++) {
                // The cast holds because this UI is only installed by FsTabbedPane.updateUI.
                final TabState stateAt = ((FsTabbedPane) tabPane).getStateAt(i);
                final Color stateColor = stateAt.getColor();
                if (stateColor == null) {
                    continue;
                }

                final boolean isSelected = (selectedIndex == i);

                // Our little colored line on the edge of the tab.
                // x, y, width and height are set according to the orientation of the tabbed pane.
                final Rectangle tabBounds = getTabBounds(tabPane, i);
                // Example for TOP with tab (10,3,80,20) and insets left 3 and top 3: the selected
                // tab's line is (7,0,80,2).
                _stateBounds.x = tabPlacement == RIGHT ? (tabBounds.width - 2) : tabBounds.x - tabPaneInsets.left;
                _stateBounds.y = tabPlacement == BOTTOM ? (tabBounds.height - 2) : tabBounds.y - tabPaneInsets.top;
                _stateBounds.width = (tabPlacement == TOP || tabPlacement == BOTTOM) ? tabBounds.width : 2;
                _stateBounds.height = (tabPlacement == LEFT || tabPlacement == RIGHT) ? tabBounds.height : 2;

                // If the tab is not selected, move the colored line two pixels inside.
                if (!isSelected) {
                    // In the same TOP example, an unselected tab gets its line at y 2 instead of
                    // 0.
                    if (tabPlacement == TOP)
                        _stateBounds.y += 2;
                    else if (tabPlacement == BOTTOM)
                        _stateBounds.y -= 2;
                    else if (tabPlacement == LEFT)
                        _stateBounds.x += 2;
                    else if (tabPlacement == RIGHT)
                        _stateBounds.x -= 2;
                }

                final Color oldColor = g.getColor();
                // Color and composite are saved and put back after the fill, so the rest of the
                // tab area painting is unaffected.
                final Composite oldComposite = ((Graphics2D)g).getComposite();
                // draw the filled rectangle
                g.setColor(stateColor);
                g.fillRect(_stateBounds.x, _stateBounds.y, _stateBounds.width, _stateBounds.height);
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g.setColor(Color.WHITE);
                // wipe our tracks
                ((Graphics2D)g).setComposite(oldComposite);
                g.setColor(oldColor);
            }
        }
    }
}
