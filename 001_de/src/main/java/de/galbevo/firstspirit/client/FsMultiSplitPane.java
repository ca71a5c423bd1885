package de.galbevo.firstspirit.client;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A JComponent implementation which simulates a JSplitPane with more than two slots/children.
 * This component offers convenience methods for accessing the inner components for more than
 * two children, otherwise you have to do it all fully manual like shown below.
 * <p/>
 * Example splitPane : first slot gets 40% extra space, middle slot gets 20% of the extra space, last slot gets 40% of the extra space after resizing it.
 * <pre>
 * FsMultiSplitPane splitPane = new FsMultiSplitPane(Alignment.HORIZONTAL, 3);
 * splitPane.setComponentAt(0, button1, 0.4);
 * splitPane.setComponentAt(1, button2, 0.2);
 * splitPane.setComponentAt(2, button3, 0.4);
 * </pre>
 * In contrast this the second code example shows a splitPane where only the first slot gets 20% extra space after resizing it.
 * The second and third slot get no extra space and so weight on resizing.
 * <pre>
 * FsMultiSplitPane splitPane = new FsMultiSplitPane(Alignment.HORIZONTAL, 3);
 * splitPane.setComponentAt(0, button1, 0.2);
 * splitPane.setComponentAt(1, button2, 0.0);
 * splitPane.setComponentAt(2, button3, 0.0);
 * </pre>
 * <p/>
 * Sample for a splitPane with three slots where only at the fisrt splitSlot you can toggle show/hide:
 * <pre>
 *  splitPane.setOneTouchExpandable(0,true);
 *  splitPane.setOneTouchExpandable(1,false);
 * </pre>
 * <b>ATTENTION: It is not intended to add the splitPane components manual to the split slots via component.getParent().add(component) or something like that.</b>
 *
 * @see JSplitPane
 */
public class FsMultiSplitPane extends JComponent {

    private final List<DividerListener> _adapters;
    final List<AdaptedSplitPane> _panes;
    final Map<Integer, Double> _weightMap;
    private final Map<Integer, Boolean> _slotVisibility;
    private final Map<Integer, Integer> _slotMaxWidth;
    final Alignment _alignment;
    final int _slotCount;
    private final int _topInsets;
    private int _dividerSize = -1;

    /**
     * Alignment used to construct the splitPane with vertical/horizontal divider positions
     */
    public enum Alignment {
        /**
         * Vertical divider positions.
         */
        HORIZONTAL,
        /**
         * Horizontal divider positions.
         */
        VERTICAL
    }

    /**
     * Constructor
     *
     * @param alignment divider positions
     * @param slotCount number of availableSlots (minimum = 2)
     *                  * <p/>
     *                  example split: alignment = HORIZONTAL and number of availableSlots = 3 =>
     *                  <p/>
     *                  V         V
     *                  -------------
     *                  | s0 | s1 | s2 |
     *                  -------------
     */
    public FsMultiSplitPane(final Alignment alignment, final int slotCount) {
        this(alignment, slotCount, 0);
    }

    /**
     * Constructor.
     * This constructor allows to set the top insets of the splitPane slots
     * (needed f.i. with toolbar in splitslot where you want to align the toolbar to top).
     *
     * @param alignment  divider positions
     * @param slotCount  number of availableSlots (minimum = 2)
     * @param topInsets  top insets for splitPane slots
     */
    public FsMultiSplitPane(final Alignment alignment, final int slotCount, final int topInsets) {
        _adapters = new ArrayList<>();
        _panes = new ArrayList<>(slotCount - 1);
        _weightMap = new HashMap<>(slotCount);
        _slotVisibility = new HashMap<>(slotCount);
        _slotMaxWidth = new HashMap<>(slotCount);
        _alignment = alignment;
        _slotCount = slotCount;
        _topInsets = topInsets;
        setLayout(new BorderLayout());
        setFocusable(false);
        init();
        addComponentListener(new MyResizeListener());
    }

    private void init() {
        final SlotVisibilityChangeHandler slotVisibilityChangeHandler = new SlotVisibilityChangeHandler();
        // Builds a chain of nested split panes: pane i holds slot i on its left and pane i+1 on
        // its right, and the last pane holds the last two slots. For 3 slots that gives 2 panes:
        // pane0 = [s0 | pane1] and pane1 = [s1 | s2].
        for (int i = 0; i < _slotCount - 1; i++) {
            AdaptedSplitPane splitPane = new AdaptedSplitPane(i);
            // Synthetica reads this client property as the top inset of the slot content, which
            // lets a toolbar in a slot line up with the top edge.
            splitPane.putClientProperty("__synth.insets.top", _topInsets);
            splitPane.setContinuousLayout(true);
            splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, slotVisibilityChangeHandler);
            // Only the first pane's default size is recorded; with fewer than 2 slots no pane is
            // built and the size stays -1.
            if (_dividerSize == -1) {
                _dividerSize = splitPane.getDividerSize();
            }
            if (i == 0) {
                add(splitPane, BorderLayout.CENTER);
            } else {
                _panes.get(i - 1).setRightComponent(splitPane);
            }
            _panes.add(splitPane);
        }
        revalidate();
        repaint();
    }

    /**
     * Returns the Component in the specified split slot.
     *
     * @param slotIndex the ray or column to look up; must be less than getSlotCount()
     * @return the Component at the specified split slot
     */
    public Component getComponentAt(final int slotIndex) {
        final JSplitPane splitPane = getSplitPaneForSlotIndex(slotIndex);
        if (slotIndex == _slotCount - 1) {
            return splitPane.getRightComponent();
        }
        return splitPane.getLeftComponent();
    }

    /**
     * Sets a Component into designated slot. Pass null as component to remove a component at slot index.
     *
     * @param slotIndex index of slot to set component in
     * @param comp      component to set into slot
     */
    public void setComponentAt(final int slotIndex, final Component comp) {
        setComponentAt(slotIndex, comp, null);
    }

    /**
     * Sets a Component into designated slot. Pass null as component to remove a component at slot index.
     * Additionally sets the slots weight.
     *
     * @param slotIndex index of slot to set component in
     * @param comp      component to set into slot
     * @param weight    the slot weight
     */
    public void setComponentAt(final int slotIndex, final Component comp, final Double weight) {
        if (weight != null) {
            // Weights above 1 are stored as 1. A null weight removes the entry, so the slot then
            // shares the resize change equally with the other unweighted slots.
            _weightMap.put(slotIndex, weight > 1 ? 1 : weight);
        } else {
            _weightMap.remove(slotIndex);
        }
        final JSplitPane splitPane = getSplitPaneForSlotIndex(slotIndex);
        // The divider position is saved before the component is swapped and put back afterwards,
        // so swapping the component keeps the divider where it was.
        final int location = splitPane.getDividerLocation();
        if (slotIndex < _slotCount - 1) {
            splitPane.setLeftComponent(comp);
        } else {
            splitPane.setRightComponent(comp);
        }
        splitPane.setDividerLocation(location);
        // Re-evaluates which dividers are shown, because an empty slot hides its divider.
        checkDividers();
    }

    /**
     * Removes the component at the designated slot (if exists)
     *
     * @param slotIndex index of slot to set component in
     */
    public void removeComponentAt(final int slotIndex) {
        setComponentAt(slotIndex, null);
    }

    /**
     * Return the absolute position of the divider (from left to right)
     *
     * @param dividerIndex index of the divider (zero based)
     * @return absolute divider position (from left to right)
     */
    public int getDividerLocation(final int dividerIndex) {
        // Sums the relative locations of this pane and all panes before it into one absolute
        // offset. Nested panes also add their divider width. Example: pane0 at 100 and pane1 at 50
        // with size 5 gives 100 + 50 + 5 = 155 for divider 1.
        if (dividerIndex > _slotCount - 1) {
            return -1;
        }
        int location = 0;
        for (int i = dividerIndex; i > -1; i--) {
            final JSplitPane splitPane = _panes.get(i);
            location += splitPane.getDividerLocation();
            if (i > 0) {
                location += splitPane.getDividerSize();
            }
        }
        return location;
    }

    /**
     * This method ensures that the corresponding splitPane
     * is visible
     *
     * @param index index of splitPane
     */
    public void ensureVisible(int index) {
        AdaptedSplitPane splitPane = _panes.get(index);
        final int dividerLocation = splitPane.getDividerLocation();
        // A location of 0 means the slot is collapsed. It is reopened at the pane's last location,
        // which setLastDividerLocation keeps inside the component's minimum sizes.
        if (dividerLocation == 0) {
            splitPane.setDividerLocation(splitPane.getLastDividerLocation());
        }
    }

    /**
     * Set the location of the divider based on absolut positions.
     *
     * @param dividerIndex index of the divider (zero based)
     * @param location     absolute divider position from left to right
     */
    public void setDividerLocation(final int dividerIndex, int location) {
        if (dividerIndex > _slotCount - 1) {
            return;
        }
        // Reverses getDividerLocation: subtracts each earlier pane's location and divider size to
        // get the location relative to this pane. Example: absolute 155 with pane0 at 100 and size
        // 5 gives 50.
        if (dividerIndex > 0) {
            for (int i = dividerIndex - 1; i > -1; i--) {
                JSplitPane splitPane = _panes.get(i);
                location -= (splitPane.getDividerLocation() + splitPane.getDividerSize());
            }
        }
        setRelativeDividerLocation(dividerIndex, location);
    }

    /**
     * Sets whether the designated divider provides one touch expand/collapse widgets.
     *
     * @param dividerIndex index of the divider (zero based)
     * @param newValue     whether the divider is one touch expandable
     */
    public void setOneTouchExpandable(final int dividerIndex, final boolean newValue) {
        final AdaptedSplitPane splitPane = _panes.get(dividerIndex);
        splitPane.setOneTouchExpandable(newValue);
    }

    private void setRelativeDividerLocation(final int dividerIndex, final int location) {
        final JSplitPane splitPane = _panes.get(dividerIndex);
        splitPane.setDividerLocation(location);
    }

    void onSlotVisibilityChange(final int slotIndex, final boolean isShowing) {
        final Boolean oValue = _slotVisibility.get(slotIndex);
        // Listeners are told only when the state changes; the first report for a slot always goes
        // out, because nothing is stored for it yet.
        if (oValue == null || oValue != isShowing) {
            for (final DividerListener adapter : _adapters) {
                adapter.onSlotVisibilityChange(slotIndex, isShowing);
            }
            _slotVisibility.put(slotIndex, isShowing);
        }
    }

    /**
     * Returns the slotWidth of the designated slotIndex.
     *
     * @param slotIndex index of the slot
     * @return slot width of the designated slotIndex
     */
    public int getSlotWidth(final int slotIndex) {
        int paneSize = _panes.size();
        if (slotIndex < paneSize) {
            final AdaptedSplitPane pane = _panes.get(slotIndex);
            return pane.getDividerLocation();
        } else {
            final AdaptedSplitPane pane = _panes.get(paneSize - 1);
            return (_alignment == Alignment.VERTICAL ? pane.getHeight() : pane.getWidth()) - pane.getDividerLocation() - pane.getDividerSize();
        }
    }

    /**
     * Returns the maximum width in pixels for this slot
     *
     * @param slotIndex index of the slot
     * @return slot max width of the designated slotIndex
     */
    public int getMaximumSlotWidth(int slotIndex) {
        final Integer maxWidth = _slotMaxWidth.get(slotIndex);
        return maxWidth != null ? maxWidth : -1;
    }

    /**
     * Sets the maximum width in pixels for this slot.
     * If maximum slot width is set to -1, the maximum slot width will be unlimited.
     *
     * @param slotIndex index of the slot
     * @param maxWidth  maximum slot width of the slot
     */
    public void setMaximumSlotWidth(int slotIndex, int maxWidth) {
        if (slotIndex >= 0 && slotIndex < _slotCount) {
            _slotMaxWidth.put(slotIndex, maxWidth);
        }
    }

    boolean isMaximumSlotWidthSet(int slotIndex) {
        return getMaximumSlotWidth(slotIndex) != -1;
    }

    /**
     * Reports the number of split slots.
     *
     * @return the number of split slots in this component
     */
    public int getSlotCount() {
        return _slotCount;
    }

    /**
     * Changes this slot's visibility (resizes to full width/height of empty space).
     *
     * @param slotIndex the slot index
     * @param visible   set this slot's visibility
     */
    public void changeSlotVisibility(final int slotIndex, final boolean visible) {
        // Nothing happens if the slot already has the requested state.
        boolean isVisible = getSlotWidth(slotIndex) > 0;
        if (visible == isVisible) {
            return;
        }
        final JSplitPane splitPane = getSplitPaneForSlotIndex(slotIndex);
        if (visible) {
            int lastDividerLocation = splitPane.getLastDividerLocation();
            splitPane.setDividerLocation(lastDividerLocation);
        } else {
            // The last slot sits on the right, so it is hidden by pushing the divider to the far
            // end. Every other slot is hidden by moving its divider to 0.
            if (slotIndex == getSlotCount() - 1) {
                splitPane.setDividerLocation(_alignment == Alignment.VERTICAL ? splitPane.getHeight() : splitPane.getWidth());
            } else {
                splitPane.setDividerLocation(0);
            }
        }
    }

    /**
     * @return the number of splitPane dividers
     */
    public int getDividerCount() {
        return _slotCount > 0 ? _slotCount - 1 : 0;
    }

    /**
     * Reports the divider size
     */
    public int getDividerSize() {
        return _dividerSize;
    }

    /**
     * Sets the divider size.
     *
     * @param dividerSize the size in pixels
     */
    public void setDividerSize(final int dividerSize) {
        _dividerSize = dividerSize;
        for (final AdaptedSplitPane splitPane : _panes) {
            splitPane.setDividerSize(dividerSize);
        }
        checkDividers();
    }

    /**
     * Add a divider listener.
     *
     * @param listener the divider listener to add
     */
    public void addDividerListener(final DividerListener listener) {
        _adapters.add(listener);
    }

    /**
     * Maps a slot to the pane that owns it. Slot k sits on the left of pane k, except the last
     * slot, which sits on the right of the last pane. For 4 slots: 0→pane0, 1→pane1, 2→pane2,
     * 3→pane2.
     */
    private JSplitPane getSplitPaneForSlotIndex(final int slotIndex) {
        // Only indices above the range are rejected; a negative index reaches the list lookup.
        if (slotIndex > _slotCount - 1) {
            throw new IllegalArgumentException();
        }
        if (_slotCount <= 2 || slotIndex == 0) {
            return _panes.get(0);
        } else {
            return _panes.get(slotIndex < _slotCount - 1 ? slotIndex : slotIndex - 1);
        }
    }

    /**
     * Same conversion as setDividerLocation, but from relative back to absolute, so listeners
     * always get positions measured from the left edge.
     */
    int calculateAbsoluteDividerLocation(final int dividerIndex, final int location) {
        int absLocation = location;
        for (int i = dividerIndex - 1; i > -1; i--) {
            final JSplitPane splitPane = _panes.get(i);
            absLocation += (splitPane.getDividerLocation() + splitPane.getDividerSize());
        }
        return absLocation;
    }

    private void checkDividers() {
        final Iterator<AdaptedSplitPane> iterator = _panes.iterator();
        while (iterator.hasNext()) {
            final AdaptedSplitPane splitPane = iterator.next();
            splitPane.setDividerVisible(splitPane.getLeftComponent() != null);
            // On the last pane the right component decides, and it overrides the left-side result,
            // because the last slot lives there.
            if (!iterator.hasNext()) {
                splitPane.setDividerVisible(splitPane.getRightComponent() != null);
            }
        }
    }

    public static void main(String[] args) {
        SyntheticaLookAndFeel.setLookAndFeel("de.galbevo.firstspirit.plaf.synthetica.LightGrayLookAndFeel");
        JFrame frame = new JFrame();
        frame.setTitle("FsMultiSplitPane Test");
        frame.setSize(800, 600);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        FsMultiSplitPane splitPane = new FsMultiSplitPane(Alignment.HORIZONTAL, 3);
        frame.add(splitPane);

        for (int i = 0; i < 3; i++) {
            splitPane.setComponentAt(i, new JButton("Button " + i), i == 1 ? 1.0 : 0.0);
        }

        splitPane.setMaximumSlotWidth(2, 200);

        frame.setVisible(true);
    }

    private class AdaptedSplitPane extends JSplitPane {

        private final int _myIndex;
        private int _beforeOneTouch = -1;

        AdaptedSplitPane(final int currentIndex) {
            super(_alignment == Alignment.HORIZONTAL ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
            _myIndex = currentIndex;
            setFocusable(false);
        }

        public void setDividerVisible(final boolean visible) {
            final SplitPaneUI paneUI = getUI();
            if (paneUI instanceof BasicSplitPaneUI) {
                final BasicSplitPaneDivider divider = ((BasicSplitPaneUI) paneUI).getDivider();
                if (divider != null) {
                    divider.setVisible(visible);
                }
            }
        }

        @Override
        public void setLastDividerLocation(int newLastLocation) {
            int width = getWidth();
            int divider = getDividerSize();
            if (newLastLocation > 0 && newLastLocation < width - divider) {
                Component left = getLeftComponent();
                Component right = getRightComponent();
                if (left != null && newLastLocation < left.getMinimumSize().width) {
                    newLastLocation = left.getMinimumSize().width;
                } else if (right != null && newLastLocation > width - right.getMinimumSize().width - divider) {
                    newLastLocation = width - right.getMinimumSize().width - divider;
                }
                super.setLastDividerLocation(newLastLocation);
            }
        }

        @Override
        public void setDividerLocation(int location) {
            if (_myIndex > _slotCount -1) {
                final int myCurrentLocation = FsMultiSplitPane.this.getDividerLocation(_myIndex);
                final int maxDividerLocation = FsMultiSplitPane.this.getDividerLocation(_myIndex + 1);
                if (myCurrentLocation == maxDividerLocation) {
                    return;
                }
            }
            // The pane's position in the list is looked up here, and it equals _myIndex because
            // panes are added in index order.
            final int myIndex = _panes.indexOf(this);
            final int currentLocation = getDividerLocation();
            int newLocation;
            if (myIndex < _panes.size() - 1) {
                final JSplitPane nextSplitPane = _panes.get(myIndex + 1);
                // A request for the far end, such as a one-touch expand to the right, gives this
                // slot the space of the next slot. The old location is saved, the neighbour's
                // width is added, and the neighbour collapses to 0.
                if (location == getWidth() - getDividerSize()) {
                    _beforeOneTouch = currentLocation;
                    final int leftLoc = nextSplitPane.getDividerLocation();
                    newLocation = currentLocation + leftLoc;
                    // Applied later on the event thread, so the neighbour pane is not resized
                    // while this pane is still handling its own change.
                    EventDispatchThreadHelper.invokeLater(new EventDispatchThreadHelper.OperationAdapter() {
                        @Override
                        public void run() {
                            AdaptedSplitPane.super.setDividerLocation(newLocation);
                            nextSplitPane.setDividerLocation(0);
                        }
                    });
                } else if (location == 0 && _beforeOneTouch != -1) {
                    newLocation = _beforeOneTouch;
                    super.setDividerLocation(newLocation);
                    _beforeOneTouch = -1;
                } else {
                    // The left slot is capped at its maximum slot width.
                    if (isMaximumSlotWidthSet(myIndex) && location > getMaximumSlotWidth(myIndex)) {
                        newLocation = getMaximumSlotWidth(myIndex);
                    } else {
                        newLocation = location;
                    }
                    _beforeOneTouch = -1;
                    // The neighbour's location is read before this pane moves, so it can be put
                    // back afterwards. The restore is queued only when the neighbour was collapsed
                    // or this divider moves left, so the next slot keeps its own width.
                    final int currentNeighbourLocation = nextSplitPane.getDividerLocation();
                    EventDispatchThreadHelper.invokeLater(new EventDispatchThreadHelper.OperationAdapter() {
                        @Override
                        public void run() {
                            AdaptedSplitPane.super.setDividerLocation(newLocation);
                        }
                    });
                    if (currentNeighbourLocation == 0 || newLocation < currentLocation) {
                        EventDispatchThreadHelper.invokeLater(new EventDispatchThreadHelper.OperationAdapter() {
                            @Override
                            public void run() {
                                nextSplitPane.setDividerLocation(currentNeighbourLocation);
                            }
                        });
                    }
                }
            } else {
                // On the last pane both slots can be capped: the left one by the location, the
                // right one by the space left after the divider. Example: width 800, divider 5,
                // right max 200, so the location is raised to at least 595.
                if (isMaximumSlotWidthSet(myIndex) && location > getMaximumSlotWidth(myIndex)) {
                    newLocation = getMaximumSlotWidth(myIndex);
                } else if (isMaximumSlotWidthSet(myIndex + 1) && getWidth() - getDividerSize() - location > getMaximumSlotWidth(myIndex + 1)) {
                    newLocation = getWidth() - getDividerSize() - getMaximumSlotWidth(myIndex + 1);
                } else {
                    newLocation = location;
                }
                _beforeOneTouch = -1;
                EventDispatchThreadHelper.invokeLater(new EventDispatchThreadHelper.OperationAdapter() {
                    @Override
                    public void run() {
                        AdaptedSplitPane.super.setDividerLocation(newLocation);
                    }
                });
            }
            // Listeners get the clamped target as an absolute position, even though the pane
            // itself only moves once the queued call runs.
            onDividerMove(_myIndex, newLocation);
        }

    }

    void onDividerMove(final int dividerIndex, final int newLocation) {
        for (final DividerListener adapter : _adapters) {
            adapter.onDividerMove(dividerIndex, calculateAbsoluteDividerLocation(dividerIndex, newLocation));
        }
    }

    /**
     * DividerListener.
     * Notifications about divider/slot movements.
     */
    public interface DividerListener {

        /**
         * Indicates that a divider has moved.
         *
         * @param dividerIndex index of the moved divider
         * @param newLocation  new divider location
         */
        void onDividerMove(int dividerIndex, int newLocation);

        /**
         * Indicates that a slot has been hidden or shown.
         *
         * @param slotIndex index of the hidden or shown slot.s
         * @param isShowing whether the slot is showing or not
         */
        void onSlotVisibilityChange(int slotIndex, boolean isShowing);
    }

    /**
     * Abstract base class for DividerListener implementations.
     */
    public static abstract class DividerAdapter implements DividerListener {

        /**
         * {@inheritDoc}.
         */
        @Override
        public void onDividerMove(int dividerIndex, int newLocation) {}

        /**
         * {@inheritDoc}.
         */
        @Override
        public void onSlotVisibilityChange(int slotIndex, boolean isShowing) {}

    }

    private class SlotVisibilityChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // A location above 0 means the left slot of this pane shows. The next slot's width is
            // read directly, since for the last pane it depends on the pane width.
            final int splitPaneIndex = _panes.indexOf(e.getSource());
            final int dividerLocation = (Integer) e.getNewValue();
            onSlotVisibilityChange(splitPaneIndex, dividerLocation > 0);
            onSlotVisibilityChange(splitPaneIndex + 1, getSlotWidth(splitPaneIndex + 1) > 0);
        }
    }

    /**
     * MyResizeListener used for calculating slot weights
     */
    private class MyResizeListener extends ComponentAdapter {

        private Dimension _lastSize;

        @Override
        public void componentResized(ComponentEvent e) {
            // The first resize event only records the size, because there is no earlier size to
            // compare against.
            if (_lastSize != null) {
                calculateSlotWeight(_lastSize, e.getComponent().getSize());
            }
            _lastSize = e.getComponent().getSize();
        }

        /**
         * Splits the size change among slots by weight. Example: +100 px with weights 0.4, 0.2 and
         * 0.4 moves the dividers of slots 0 and 1 by 40 and 20. Fractions are cut off by the int
         * cast. A weight of 0 leaves the divider where it is, and a weight of 1 or more takes the
         * whole change.
         */
        private void calculateSlotWeight(Dimension lastSize, Dimension size) {
            int change;
            if (_alignment == Alignment.HORIZONTAL) {
                change = size.width - lastSize.width;
            } else {
                change = size.height - lastSize.height;
            }
            final List<Integer> nullSlots = new ArrayList<>();
            for (int slotIndex = _slotCount - 1; slotIndex > -1; slotIndex--) {
                final Double slotWeight = _weightMap.get(slotIndex);
                if (slotWeight == null) {
                    nullSlots.add(slotIndex);
                    continue;
                }
                if (slotWeight == 0)
                    changeSlotWeight(slotIndex, 0);
                else if (slotWeight >= 1) {
                    changeSlotWeight(slotIndex, change);
                } else if (slotWeight > 0 && slotWeight < 1) {
                    changeSlotWeight(slotIndex, (int) (change * slotWeight));
                }
            }
            if (!nullSlots.isEmpty()) {
                // Unweighted slots share the change equally, using integer division. Example: +100
                // over 3 slots gives 33 each.
                final int partChange = change / nullSlots.size();
                for (Integer nullSlot : nullSlots) {
                    changeSlotWeight(nullSlot, partChange);
                }
            }
        }

        private void changeSlotWeight(final int dividerIndex, final int change) {
            // The last slot has no divider of its own, so any change given to it is not applied.
            if (dividerIndex < _slotCount - 1) {
                final JSplitPane splitPane = _panes.get(dividerIndex);
                // Deferred so that it runs after the layout for the new size has finished.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        splitPane.setDividerLocation(splitPane.getDividerLocation() + change);
                    }
                });
            }
        }
    }

}
