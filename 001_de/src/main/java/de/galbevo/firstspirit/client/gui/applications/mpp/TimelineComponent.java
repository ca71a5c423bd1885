/*
 * Draws a fixed-height Swing bar for a TimelineModel: a header with the selected day, date and
 * time, then a past axis and a future axis meeting at an origin, with markers for the current
 * point, a draggable position and grouped entries (tuples). Mouse events go through a
 * PixelInteraction, whose handlers map x,y hit areas to model calls such as select. The model
 * reports each selection back through onSelect, which moves the markers and shows a flyout. The
 * flyout is a separate window owned by the enclosing window: it is created when the component gets
 * a window, recreated when that window changes, and realigned or hidden on moves, resizes and
 * outside clicks. The axis widths live in the model and are shared by painting, hit testing and
 * resizing, so all three must agree on one left-to-right x layout.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.AWTDispatchingEventQueue;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.JCalendar;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.ToolTipManager;

/**
 * Listens to its own size and hierarchy changes. Once placed in a window, it also listens to that
 * window's moves and resizes, and it gets selection changes through onSelect.
 */
class TimelineComponent<T> extends JComponent implements ComponentListener, HierarchyListener, TimelineModel.SelectionListener<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Images are loaded once for the class. The x offsets and hit areas below are derived from
     * their pixel sizes, so replacing an image shifts both painting and hit tests.
     */
    private static final ImageIcon ICON_COLLAPSED =     IconLibrary.getIcon("mpp/timeline-icon-collapsed.png");
    private static final ImageIcon ICON_FUTURE =        IconLibrary.getIcon("mpp/timeline-icon-future.png");
    private static final ImageIcon ICON_PAST =          IconLibrary.getIcon("mpp/timeline-icon-past.png");
    private static final ImageIcon ICON_BEGIN_EXPANDER =IconLibrary.getIcon("mpp/timeline-begin-expander.png");
    private static final ImageIcon ICON_BEGIN_COLLAPSED=IconLibrary.getIcon("mpp/timeline-begin-collapsed.png");
    private static final ImageIcon ICON_BEGIN =         IconLibrary.getIcon("mpp/timeline-begin.png");
    private static final ImageIcon ICON_END_EXPANDER =  IconLibrary.getIcon("mpp/timeline-end-expander.png");
    private static final ImageIcon ICON_END_COLLAPSED = IconLibrary.getIcon("mpp/timeline-end-collapsed.png");
    private static final ImageIcon ICON_END =           IconLibrary.getIcon("mpp/timeline-end.png");
    private static final ImageIcon ICON_PAST_BACKGROUND=IconLibrary.getIcon("mpp/timeline-past-background.png");
    private static final ImageIcon ICON_LINE =          IconLibrary.getIcon("mpp/timeline-sector-background.png");
    private static final ImageIcon ICON_ORIGIN =        IconLibrary.getIcon("mpp/timeline-origin.png");
    private static final ImageIcon ICON_ENTRY_TUPLE =   IconLibrary.getIcon("mpp/timeline-sector-entry-tuple.png");
    private static final ImageIcon ICON_ENTRY_NOW =     IconLibrary.getIcon("mpp/timeline-sector-entry-now.png");
    private static final ImageIcon ICON_ENTRY =         IconLibrary.getIcon("mpp/timeline-sector-entry.png");
    private static final ImageIcon ICON_POSITION =      IconLibrary.getIcon("mpp/timeline-position.png");
    private static final ImageIcon ICON_CURRENT =       IconLibrary.getIcon("mpp/timeline-current.png");
    private static final ImageIcon ICON_DATE_BACKGROUND=IconLibrary.getIcon("mpp/timeline-date-background.png");
    private static final ImageIcon ICON_DATE_BACKGROUND_HOVER = IconLibrary.getIcon("mpp/timeline-date-background-hover.png");
    private static final ImageIcon ICON_POPUP_ARROW =   IconLibrary.getIcon("mpp/timeline-popup-arrow.png");
    private static final ImageIcon ICON_POPUP_ARROW_ACTIVE = IconLibrary.getIcon("mpp/timeline-popup-arrow-active.png");
    private static final ImageIcon ICON_POPUP_DATEPICKER =IconLibrary.getIcon("mpp/timeline-popup-datepicker.png");
    private static final ImageIcon ICON_POPUP_NEXT =    IconLibrary.getIcon("mpp/timeline-popup-next.png");
    private static final ImageIcon ICON_POPUP_PREV =    IconLibrary.getIcon("mpp/timeline-popup-prev.png");

    /**
     * Pixel width of the left header that shows the selected day, date and time; the axes and the
     * header hit test both start at this x.
     */
    private static final int WIDTH_HEADER = 121;
    /**
     * Minimum room for the two axes together, added to the fixed parts when the constructor sets
     * the minimum size.
     */
    private static final int WIDTH_AXIS_MIN = 100;
    /**
     * Fixed height; every size getter returns it in both modes.
     */
    private static final int HEIGHT = 29;

    private final SpecialistsBroker _broker;
    private final TimelineModel<T> _model;
    private final PixelInteraction _interaction;

    /**
     * Window that currently holds this component. This component is also registered as a component
     * listener on it, and the flyout window is owned by it.
     */
    private Window _ancestor;
    /**
     * Null until the component sits under a window, and replaced whenever that window changes, so
     * most uses check it for null first.
     */
    private TupleFlyout _tupleFlyout;

    /**
     * Point shown by the current marker; when it is null the marker is drawn at the origin.
     */
    private TimelineModel.TimelinePoint<T> _current;
    /**
     * Point shown by the draggable position marker; PositionMover changes it while dragging and
     * hands it to the model only on release.
     */
    private TimelineModel.TimelinePoint<T> _position;

    private boolean _collapsed;
    /**
     * Set by pickTime while the pointer is over a header area; it selects the hover background of
     * the header.
     */
    private boolean _timestampHover;

    /**
     * Creates the instance.
     * @param broker The broker to use for specialists acquisition.
     * @param model The model to display.
     */
    TimelineComponent(SpecialistsBroker broker, TimelineModel<T> model) {
        _broker = broker;
        _model = model;
        // After this registration every _model.select call in this class comes back through
        // onSelect, which updates the markers and the flyout.
        _model.addSelectionListener(this);

        // Hit handlers cover the origin, the tuple markers, the expanders, the header, the
        // position marker and the flyout hover; the last three use register with extra numeric
        // arguments that PixelInteraction interprets.
        _interaction = new PixelInteraction(this);
        _interaction.registerClick(new OriginHandler());
        _interaction.registerClick(new PastTuplesHandler());
        _interaction.registerClick(new FutureTuplesHandler());
        _interaction.registerClick(new PastExpander());
        _interaction.registerClick(new FutureExpander());
        _interaction.register(new TimePicker(), 509, 12);
        _interaction.register(new PositionMover(), 511, 10);
        _interaction.register(new TupleFlyoutHandler(), 503, 0);

        ToolTipManager.sharedInstance().registerComponent(this);
        addComponentListener(this);
        addHierarchyListener(this);

        // Minimum width is header + begin icon + end icon + 100 px of axis room; getMinimumSize
        // keeps this width through super and forces the height.
        setMinimumSize(new Dimension(WIDTH_HEADER+ICON_BEGIN.getIconWidth()+ICON_END.getIconWidth()+WIDTH_AXIS_MIN, HEIGHT));
        setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(0xA5A5A5)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        // In collapsed mode pixel hit testing is turned off, so a single fixed tooltip covers the
        // whole component.
        if(_collapsed) {
            return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.TimelineComponent_Show");
        }
        return _interaction.getToolTipText(event);
    }

    /**
     * Sets this timeline into collapsed mode.
     * @param collapsed New state.
     */
    public void setCollapsed(boolean collapsed) {
        _collapsed = collapsed;
        _interaction.setEnabled(!collapsed);
        // A hand cursor marks the collapsed strip; the default cursor returns when the bar is
        // expanded.
        setCursor(Cursor.getPredefinedCursor(collapsed ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * Returns whether this timeline is in collapsed mode.
     * @return Mode.
     */
    public boolean isCollapsed() {
        return _collapsed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
        if(_collapsed) {
            // Collapsed, all three size getters report exactly the collapsed icon's width.
            return new Dimension(ICON_COLLAPSED.getIconWidth(), HEIGHT);
        }
        return new Dimension(super.getPreferredSize().width, HEIGHT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMinimumSize() {
        if(_collapsed) {
            return new Dimension(ICON_COLLAPSED.getIconWidth(), HEIGHT);
        }
        return new Dimension(super.getMinimumSize().width, HEIGHT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMaximumSize() {
        if(_collapsed) {
            return new Dimension(ICON_COLLAPSED.getIconWidth(), HEIGHT);
        }
        return new Dimension(super.getMaximumSize().width, HEIGHT);
    }

    /**
     * Sets a new current value for this timeline to represent.
     * @param point New value.
     */
    public void setCurrent(TimelineModel.TimelinePoint<T> point) {
        // A null point falls back to the model's present point.
        _current = NullSafe.nvl(point, _model.getPresent());

        // If the new point lies on an axis that is currently collapsed to width zero, the two
        // widths are swapped so that axis takes all the room and the point becomes visible. The
        // flyout is hidden because its anchor no longer matches.
        if(_model.getPast().getWidth() == 0 && _model.getPast().belongsTo(_current)) {
            _model.getPast().setWidth(_model.getFuture().getWidth());
            _model.getFuture().setWidth(0);
            _tupleFlyout.setVisible(false);
        } else if(_model.getFuture().getWidth() == 0 && _model.getFuture().belongsTo(_current)) {
            _model.getFuture().setWidth(_model.getPast().getWidth());
            _model.getPast().setWidth(0);
            _tupleFlyout.setVisible(false);
        }

        repaint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g) {
        final Color color = g.getColor();

        // The header background is painted in both modes; the hover state only changes which tile
        // is used.
        final ImageIcon img = _timestampHover ? ICON_DATE_BACKGROUND_HOVER : ICON_DATE_BACKGROUND;
        paintTiles(g, img, 0, 0, WIDTH_HEADER, img.getIconHeight());

        if(_collapsed) {
            g.drawImage(ICON_COLLAPSED.getImage(), 0, 0, this);

            g.setColor(color);
            super.paintComponent(g);

            return;
        }

        // The header icon shows which side is wider; equal widths pick the past icon.
        if(_model.getPast().getWidth() < _model.getFuture().getWidth()) {
            g.drawImage(ICON_FUTURE.getImage(), 0, 0, this);
        } else {
            g.drawImage(ICON_PAST.getImage(), 0, 0, this);
        }

        final TimelineModel.TimelinePoint<?> selection = _model.getSelection();
        final Date timestamp = selection.getTimestamp();

        final String day = new SimpleDateFormat("EEE', '").format(timestamp);
        final String date = new SimpleDateFormat("dd. MMM").format(timestamp);
        final String time = new SimpleDateFormat("HH:mm").format(timestamp);

        final FontMetrics metrics = g.getFontMetrics();
        final Rectangle2D bday = metrics.getStringBounds(day, g);
        final Rectangle2D bdate = metrics.getStringBounds(date, g);
        final Rectangle2D btime = metrics.getStringBounds(time, g);

        // Centres day and date together in the header to the right of a 24 px margin. With day 30
        // px and date 40 px wide: tx = 24 + (97 - 70) / 2 = 24 + 13 = 37. The cast comes before
        // the halving, so the division is integer.
        final int tx = 3+21+(int) (WIDTH_HEADER-21-3 - (bday.getWidth() + bdate.getWidth())) / 2;
        g.setFont(g.getFont().deriveFont(10f));
        g.setColor(new Color(0xB0B0B0));
        g.drawString(day, tx, 12);
        g.setColor(new Color(0x696A6F));
        g.drawString(date, tx + (int) bday.getWidth(), 12);
        // The time sits on the second baseline, centred under the combined width of day and date.
        g.drawString(time, tx + (int) ((bday.getWidth() + bdate.getWidth() - btime.getWidth()) / 2), 24);

        // A zero-width axis gets the collapsed end image, and an expander image is drawn over it
        // further down.
        final ImageIcon beginIcon = _model.getPast().getWidth() == 0 ? ICON_BEGIN_COLLAPSED : ICON_BEGIN;
        final ImageIcon endIcon = _model.getFuture().getWidth() == 0 ? ICON_END_COLLAPSED : ICON_END;

        // Past background tiles cover the begin icon plus the past axis; the future side, from the
        // origin through the end icon, is filled with a flat colour instead.
        paintTiles(g, ICON_PAST_BACKGROUND, WIDTH_HEADER, 0, beginIcon.getIconWidth()+ _model.getPast().getWidth(), HEIGHT);

        g.setColor(new Color(0xE3E2E6));
        final int xpast = WIDTH_HEADER+beginIcon.getIconWidth();
        // The origin x is where past ends and future starts; tuple and marker positions, hit tests
        // and the flyout anchor are offsets from it, negative on the left.
        final int xorigin = xpast+ _model.getPast().getWidth();
        g.fillRect(xorigin, 0, _model.getFuture().getWidth()+endIcon.getIconWidth(), HEIGHT);
        paintTiles(g, ICON_LINE, xpast, 0, _model.getPast().getWidth(), HEIGHT);
        paintTiles(g, ICON_LINE, xorigin, 0, _model.getFuture().getWidth(), HEIGHT);

        g.drawImage(ICON_ORIGIN.getImage(), xorigin, 0, this);

        g.drawImage(beginIcon.getImage(), WIDTH_HEADER, 0, this);
        if(_model.getPast().getWidth() == 0) {
            g.drawImage(ICON_BEGIN_EXPANDER.getImage(), WIDTH_HEADER, 0, this);
        }
        // The end icon follows the future axis, so with a zero future width it sits right at the
        // origin under its expander.
        g.drawImage(endIcon.getImage(), xorigin + _model.getFuture().getWidth(), 0, this);
        if(_model.getFuture().getWidth() == 0) {
            g.drawImage(ICON_END_EXPANDER.getImage(), xorigin, 0, this);
        }

        // A null current or position point draws its marker centred on the origin.
        int current = 0;
        if(_current != null) current = _current.getPosition();
        g.drawImage(ICON_CURRENT.getImage(), xorigin+current-ICON_CURRENT.getIconWidth()/2, 0, this);
        g.drawImage(ICON_POSITION.getImage(), xorigin+getPosition()-(ICON_POSITION.getIconWidth()-2)/2, 0, this);

        for(final TimelineModel.TimelineTuple<T> tuple : _model.getPast().getTuples()) {
            final ImageIcon tupleIcon = tuple.getPoints().size() > 1 ? ICON_ENTRY_TUPLE : ICON_ENTRY;
            // Past tuple icons are clamped so their right edge stays at least one pixel left of
            // the origin. With a 9 px icon and tuple position -3: min(-10, -3 - 4) = -10, so the
            // icon spans origin-10 to origin-2 instead of covering the now marker.
            final int position = Math.min(-tupleIcon.getIconWidth()-1, tuple.getPosition()-tupleIcon.getIconWidth()/2);
            g.drawImage(tupleIcon.getImage(), xorigin + position, (HEIGHT-tupleIcon.getIconHeight())/2, this);
        }

        for(final TimelineModel.TimelineTuple<T> tuple : _model.getFuture().getTuples()) {
            final ImageIcon tupleIcon = tuple.getPoints().size() > 1 ? ICON_ENTRY_TUPLE : ICON_ENTRY;
            // Mirror clamp for the future side: with a 9 px icon at position 3, max(10, 3 - 4) =
            // 10 keeps the icon clear of the origin.
            final int position = Math.max(tupleIcon.getIconWidth()+1, tuple.getPosition()-tupleIcon.getIconWidth()/2);
            g.drawImage(tupleIcon.getImage(), xorigin + position, (HEIGHT-tupleIcon.getIconHeight())/2, this);
        }

        // The now marker is drawn last so it lies over tuple icons near the origin.
        g.drawImage(ICON_ENTRY_NOW.getImage(), xorigin-ICON_ENTRY_NOW.getIconWidth()/2, (HEIGHT-ICON_ENTRY_NOW.getIconHeight())/2, this);

        // The caller's colour is restored before super.paintComponent so the border and later
        // painting are unaffected.
        g.setColor(color);
        super.paintComponent(g);
    }

    /**
     * Paints a rectangular area of tiles.
     * @param g Graphics to paint on.
     * @param tile Tile.
     * @param x X.
     * @param y Y.
     * @param width Width.
     * @param height Height.
     */
    private void paintTiles(Graphics g, ImageIcon tile, int x, int y, int width, int height) {
        // Tiles start at the area's top-left corner and step by whole tiles; the clip cuts the
        // last row and column to the area. The previous clip is restored afterwards, and a zero
        // width or height draws nothing.
        final Image image = tile.getImage();
        final Shape clip = g.getClip();
        g.setClip(x, y, width, height);

        for(int ty = y; ty < y+height; ty += tile.getIconHeight()) {
            for(int tx = x; tx < x+width; tx += tile.getIconWidth()) {
                g.drawImage(image, tx, ty, this);
            }
        }

        g.setClip(clip);
    }

    /**
     * Returns the current position of the timeline.
     * @return Position.
     */
    private int getPosition() {
        // Offset of the position marker from the origin; 0 when no position point is held.
        if(_position != null) return _position.getPosition();
        return 0;
    }

    /**
     * Returns the x position of the start of the past expander.
     * @return X.
     */
    private int getXPastExpander() {
        return WIDTH_HEADER;
    }

    /**
     * Returns the x position of the past layout.
     * @return X.
     */
    private int getXPast() {
        // The x helpers chain left to right: header, past expander, past axis, future axis, future
        // expander. With a 20 px expander icon and a past width of 300, getXPast is 141 and
        // getXFuture 441.
        return getXPastExpander()+ICON_BEGIN_EXPANDER.getIconWidth();
    }

    /**
     * Returns the x position of the future layout.
     * @return X.
     */
    private int getXFuture() {
        return getXPast()+ _model.getPast().getWidth();
    }

    /**
     * Returns the x position of the start of the future expander.
     * @return X.
     */
    private int getXFutureExpander() {
        return getXFuture()+ _model.getFuture().getWidth();
    }

    /**
     * Performs a date pick.
     * @param event Mouse event.
     */
    private void pickTime(int event) {
        // Handlers pass every routed mouse event id here. A click opens the calendar preset to the
        // selected timestamp; when the dialog returns 2, the chosen time is selected through the
        // model, which then calls onSelect.
        if(event == MouseEvent.MOUSE_CLICKED) {
            JCalendar chooser = new JCalendar(1, true, true);
            TimelineModel.TimelinePoint<T> selection = _model.getSelection();
            chooser.setDate(selection.getTimestamp());
            int result = chooser.showDialogAtMouse(TimelineComponent.this, _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_DateMsg"));
            if(result == 2) {
                _model.select(chooser.getUserSelectedCalendar().getTime());
            }
        } else {
            // Any other event id only updates the hover flag, which is on only for MOUSE_ENTERED.
            // Just the header rectangle is repainted; the leading 0 is the repaint delay.
            _timestampHover = event == MouseEvent.MOUSE_ENTERED;
            repaint(0, 0, 0, WIDTH_HEADER, HEIGHT);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSelect(TimelineModel.TimelinePoint<T> selection) {
        // Both markers jump to the new selection, dropping any drag position not yet handed to the
        // model.
        _current = selection;
        _position = selection;

        showFlyout(selection);
        repaint();
    }

    /**
     * Shows a flyout for a selection
     * @param selection Selection.
     */
    private void showFlyout(TimelineModel.TimelinePoint<T> selection) {
        // A null selection, such as a drag released exactly on the origin, shows the flyout for
        // the present point.
        if(selection == null) {
            selection = _model.getPresent();
        }

        // Points grouped in a tuple are listed together and anchored at the tuple's position; a
        // lone point gets a one-entry list at its own position.
        TimelineModel.TimelineTuple<T> tuple = selection.getTuple();
        if(tuple != null) {
            _tupleFlyout.show(tuple.getPoints(), tuple.getPosition());
        } else {
            _tupleFlyout.show(Collections.singletonList(selection), selection.getPosition());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void componentResized(ComponentEvent e) {
        onResize();
    }

    /**
     * Handles resize-s.
     */
    private void onResize() {
        // Width not taken by the header and the begin and end icons goes to the axes. A collapsed
        // axis stays at zero and the other gets all of it. When both are open, the future takes
        // the change first and only a deficit below zero is taken from the past: with fixed 150,
        // past 300 and a new width of 400, futureWidth = -50, so the future becomes 0 and the past
        // 250.
        final int width = getWidth();
        final int fixed = WIDTH_HEADER+ICON_BEGIN.getIconWidth()+ICON_END.getIconWidth();

        final TimelineModel.TimelineAxis<T> past = _model.getPast();
        final TimelineModel.TimelineAxis<T> future = _model.getFuture();

        if(past.getWidth() == 0) {
            future.setWidth(Math.max(0, width - fixed));
        } else if(future.getWidth() == 0) {
            past.setWidth(Math.max(0, width - fixed));
        } else {
            final int futureWidth = width - fixed - past.getWidth();
            future.setWidth(Math.max(0, futureWidth));
            if(futureWidth < 0) {
                past.setWidth(Math.max(0, past.getWidth()+futureWidth));
            }
        }

        // The flyout is hidden because its anchor has moved.
        if(_tupleFlyout != null) _tupleFlyout.setVisible(false);
        repaint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void componentMoved(ComponentEvent e) {
        onMove();
    }

    /**
     * Handles movement.
     */
    private void onMove() {
        // Only a visible flyout is moved to follow the new screen position.
        if(_tupleFlyout != null && _tupleFlyout.isVisible()) {
            _tupleFlyout.align();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void componentShown(ComponentEvent e) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void componentHidden(ComponentEvent e) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        if((e.getChangeFlags()&HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
            // The flyout is its own window, so it is hidden explicitly when this component stops
            // showing.
            if(!this.isShowing() && _tupleFlyout != null) {
                _tupleFlyout.setVisible(false);
            }
        } else if((e.getChangeFlags() & (HierarchyEvent.ANCESTOR_RESIZED|HierarchyEvent.HIERARCHY_CHANGED)) == (HierarchyEvent.ANCESTOR_RESIZED|HierarchyEvent.HIERARCHY_CHANGED)) {
            onResize();
        } else if((e.getChangeFlags() & (HierarchyEvent.ANCESTOR_MOVED|HierarchyEvent.HIERARCHY_CHANGED)) == (HierarchyEvent.ANCESTOR_MOVED|HierarchyEvent.HIERARCHY_CHANGED)) {
            onMove();
        } else if((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED) {
            // On a parent change the owning window is looked up again; only a different window
            // triggers rebinding.
            final Window ancestor = GuiUtil.getWindow(this);
            if(!NullSafe.equal(_ancestor, ancestor)) {
                // The old flyout is owned by the previous window, so it is disposed, and a new one
                // is created under the new window. Without a window there is no flyout.
                if(_tupleFlyout != null) {
                    _tupleFlyout.setVisible(false);
                    _tupleFlyout.dispose();
                    _tupleFlyout = null;
                }

                // Moving the listener means componentMoved and componentResized fire only for the
                // current window; both handlers then work on this component's own geometry.
                if(_ancestor != null) _ancestor.removeComponentListener(this);
                _ancestor = ancestor;
                if(_ancestor != null) {
                    _ancestor.addComponentListener(this);
                    _tupleFlyout = new TupleFlyout(_ancestor);
                }
            }
        }
    }

    /**
     * Covers the whole header strip, so clicks, entries and exits anywhere left of the axes reach
     * pickTime.
     */
    private class TimePicker implements PixelInteraction.Handler, PixelInteraction.ToolTipSupport {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(int x, int y) {
            return x < WIDTH_HEADER;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(int event, int x, int y) {
            pickTime(event);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getToolTipText(int x, int y) {
            return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.TimelineComponent_TimePicker");
        }
    }

    private class PastExpander implements PixelInteraction.Handler, PixelInteraction.ToolTipSupport {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(int x, int y) {
            // Active only while the past is collapsed; an 8 px margin on each side of the expander
            // icon leaves its edges inert.
            return _model.getPast().getWidth() == 0 && x >= getXPastExpander()+ 8 && x < getXPast()-8;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(int event, int x, int y) {
            // Opening the past gives it the future's full width and collapses the future, the
            // reverse of FutureExpander.
            _model.getPast().setWidth(_model.getFuture().getWidth());
            _model.getFuture().setWidth(0);
            if(_tupleFlyout != null) _tupleFlyout.setVisible(false);
            repaint();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getToolTipText(int x, int y) {
            return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.TimelineComponent_PastExpander");
        }
    }

    private class FutureExpander implements PixelInteraction.Handler, PixelInteraction.ToolTipSupport {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(int x, int y) {
            final int x1 = getXFutureExpander();
            // Measured from the end of the future axis, using the begin-expander width as the icon
            // span, with the same 8 px margins.
            return _model.getFuture().getWidth() == 0 && x >= x1+8 && x < x1+ICON_BEGIN_EXPANDER.getIconWidth()-8;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(int event, int x, int y) {
            _model.getFuture().setWidth(_model.getPast().getWidth());
            _model.getPast().setWidth(0);
            if(_tupleFlyout != null) _tupleFlyout.setVisible(false);
            repaint();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getToolTipText(int x, int y) {
            return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.TimelineComponent_FutureExpander");
        }
    }

    private class OriginHandler implements PixelInteraction.Handler {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(int x, int y) {
            final int origin = getXFuture();
            final int iconHeight = ICON_ENTRY_NOW.getIconHeight();
            final int iconY = (HEIGHT-iconHeight)/2;
            final int iconHalf = (ICON_ENTRY_NOW.getIconWidth()+1)/2;
            // The hit box is centred on the origin with its half width rounded up: a 9 px now icon
            // gives a half of 5, so x runs from origin-5 to origin+4, over the icon's own height.
            return x >= origin-iconHalf && x < origin+iconHalf && y >= iconY && y < iconY+iconHeight;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(int event, int x, int y) {
            // Selects null; the cast picks the point overload of select rather than the Date one
            // used by pickTime.
            _model.select((TimelineModel.TimelinePoint<T>) null);
        }
    }

    private class PastTuplesHandler implements PixelInteraction.Handler {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(int x, int y) {
            // The band is the taller entry icon plus 4 px: for an 11 px icon that is 15 px,
            // starting at (29 - 15) / 2 = 7, so y runs from 7 to 21.
            final int iconHeight = Math.max(ICON_ENTRY.getIconHeight(), ICON_ENTRY_TUPLE.getIconHeight())+4;
            final int iconY = (HEIGHT-iconHeight)/2;
            final int origin = getXFuture();
            // A hit also needs a tuple at the offset from the origin, which is negative on this
            // side, so empty stretches of the axis don't match.
            return x >= getXPast() && x < origin && y >= iconY && y < iconY+iconHeight && _model.getPast().findTuple(x-origin, false) != null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(int event, int x, int y) {
            TimelineModel.TimelineTuple<T> tuple = _model.getPast().findTuple(x-getXFuture(), false);
            // Clicking a tuple selects its first point; onSelect then lists all of the tuple's
            // points in the flyout.
            if(tuple != null) _model.select(tuple.getPoints().get(0));
        }
    }

    private class FutureTuplesHandler implements PixelInteraction.Handler {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(int x, int y) {
            final int iconHeight = Math.max(ICON_ENTRY.getIconHeight(), ICON_ENTRY_TUPLE.getIconHeight())+4;
            final int iconY = (HEIGHT-iconHeight)/2;
            final int origin = getXFuture();
            // Same band as for the past, but on the positive side from the origin up to the future
            // expander.
            return x >= origin && x < getXFutureExpander() && y >= iconY && y < iconY+iconHeight && _model.getFuture().findTuple(x-origin, false) != null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(int event, int x, int y) {
            TimelineModel.TimelineTuple<T> tuple = _model.getFuture().findTuple(x-getXFuture(), false);
            if(tuple != null) _model.select(tuple.getPoints().get(0));
        }
    }

    private class TupleFlyoutHandler implements PixelInteraction.Handler {
        /**
         * Tuple under the pointer at the previous event, so moving within one tuple doesn't
         * restart the delay.
         */
        private TimelineModel.TimelineTuple<T> _last;

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(int x, int y) {
            // Matches across both axes with 5 px of slack on either side.
            return x >= getXPast() - 5 && x < getXFuture() +_model.getFuture().getWidth() + 5;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(int event, int x, int y) {
            TimelineModel.TimelineTuple<T> tuple = null;
            // Offset zero is the origin itself; it looks up no tuple and so cancels any pending
            // flyout.
            final int position = x-getXFuture();
            if(position < 0) {
                tuple = _model.getPast().findTuple(position, false);
            } else if(position > 0) {
                tuple = _model.getFuture().findTuple(position, false);
            }
            // Entering a new tuple schedules the delayed flyout. Leaving all tuples cancels a
            // pending one but leaves an already shown flyout open.
            if(_tupleFlyout != null) {
                if(tuple != null) {
                    if(!NullSafe.equal(_last, tuple)) {
                        _tupleFlyout.showLater(tuple.getPoints(), tuple.getPosition());
                    }
                } else {
                    _tupleFlyout.cancel();
                }
            }
            _last = tuple;
        }
    }

    private class PositionMover implements PixelInteraction.Handler {
        /**
         * _pressed keeps the handler matching after the pointer leaves the marker; _dragged
         * separates a real drag from a plain click, which changes nothing.
         */
        private boolean _pressed;
        private boolean _dragged;

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(int x, int y) {
            if(_pressed) return true;

            final int positionX = getXFuture()+getPosition();
            final int positionHalf = ICON_POSITION.getIconWidth()/2;
            return x >= positionX-positionHalf && x < positionX+positionHalf;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle(int event, int x, int y) {
            if(event == MouseEvent.MOUSE_PRESSED) {
                _pressed = true;
            } else if(event == MouseEvent.MOUSE_RELEASED) {
                _pressed = false;
                if(_dragged) {
                    // Only the release hands the dragged point to the model; onSelect then sets
                    // both markers to it.
                    _model.select(_position);
                    _dragged = false;
                }
            } else if(event == MouseEvent.MOUSE_DRAGGED && _pressed) {
                _dragged = true;
                final int originX = getXFuture();
                // Exactly at the origin the position is cleared, which stands for the present.
                // Outside both axes the last point reached is kept.
                if(x == originX) {
                    _position = null;
                } else if(x < originX && x >= getXPast()) {
                    // getPoint takes the signed offset from the origin, negative for the past.
                    _position = _model.getPast().getPoint(x - originX, true);
                } else if(x > originX && x < originX + _model.getFuture().getWidth()) {
                    _position = _model.getFuture().getPoint(x - originX, true);
                }

                // The flyout follows the dragged point live, before anything is handed to the
                // model.
                showFlyout(_position);
                repaint();
            }
        }
    }

    /**
     * Undecorated window owned by the host window that shows TupleFlyoutPanel above the timeline.
     * While visible it is registered with the dispatching event queue, so it can close itself on
     * presses elsewhere.
     */
    private class TupleFlyout extends JWindow implements AWTDispatchingEventQueue.EventFilterListener {
        private static final long serialVersionUID = 1L;

        private final TupleFlyoutPanel _component;
        private Timer _timer;
        private int _position;

        TupleFlyout(Window ancestor) {
            // Built with the wrapper's translucency-capable configuration and marked non-opaque
            // through the wrapper; the panel it holds is non-opaque as well.
            super(ancestor, AWTUtilitiesWrapper.getTranslucencyCapableGC());
            AWTUtilitiesWrapper.setWindowOpaque(this, false);
            setFocusableWindowState(true);
            _component = new TupleFlyoutPanel();
            setContentPane(_component);
        }

        /**
         * Cancels a pending {@link #showLater(java.util.List, int)}.
         */
        public void cancel() {
            // Stops a pending delayed show; a flyout already visible stays open.
            if(_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        }

        /**
         * Shows a delayed flyout.
         * @param points Entries to display.
         * @param position Position.
         */
        public void showLater(final List<TimelineModel.TimelinePoint<T>> points, final int position) {
            // Only one delayed request is live at a time: the old timer is cancelled and each call
            // starts a new Timer that fires once after 1000 ms.
            if(_timer != null) {
                _timer.cancel();
            }

            final Timer timer = new Timer();
            _timer = timer;
            _timer.schedule(new TimerTask() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run() {
                    // This runs on the java.util.Timer thread, so show is handed to the AWT event
                    // thread, and only if no cancel or newer request has replaced this timer.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if(_timer == timer) show(points, position);
                        }
                    });
                }
            }, 1000);
        }

        /**
         * Shows this flyout.
         * @param points Entries to display.
         * @param position Position.
         */
        public void show(List<TimelineModel.TimelinePoint<T>> points, int position) {
            // Showing directly replaces any pending delayed show.
            if(_timer != null) {
                _timer.cancel();
                _timer = null;
            }

            _component.setPoints(points);
            // The window is sized from the panel's preferred size for these points before
            // aligning, because align uses the window width.
            setSize(_component.getPreferredSize());

            // Anchor offset from the origin, kept so align can reposition the window after later
            // moves.
            _position = position;

            validate();
            repaint();

            align();
            setVisible(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setVisible(boolean visible) {
            // Every visibility call, even a redundant one, cancels a pending delayed show.
            if(_timer != null) {
                _timer.cancel();
                _timer = null;
            }

            // The queue listener is added or removed only on a real change, so repeated calls
            // don't register it twice.
            if(isVisible() != visible) {
                if(visible) {
                    AWTDispatchingEventQueue.addEventQueueListener(this);
                } else {
                    AWTDispatchingEventQueue.removeEventQueueListener(this);
                }
                super.setVisible(visible);
            }
        }

        /**
         * Performs aligning.
         */
        public void align() {
            // Needs both the timeline and the owner window on screen. The flyout sits directly
            // above the timeline, centred on the anchor unless that would cross the owner's right
            // edge. With width 300, anchor 500 and the right edge at 1000: right is 500 and x =
            // 500 - 300 + 150 = 350, arrow at 150. With the right edge at 560: right is 60, x =
            // 260, so the window ends at 560 and the arrow moves to 240.
            final Point timelinePosition = TimelineComponent.this.getLocationOnScreen();
            final int anchor = timelinePosition.x + TimelineComponent.this.getXFuture() + _position;

            final Point clientPosition = getOwner().getLocationOnScreen();
            final Dimension clientSize = getOwner().getSize();
            final int right = clientPosition.x+clientSize.width-anchor;

            final int x = anchor - getWidth() + Math.min(right, getWidth()/2);
            _component.setArrowPosition(anchor-x);
            setLocation(x, timelinePosition.y - getHeight());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void redispatch(AWTEvent event) {
            final TimelineComponent<T> component = TimelineComponent.this;

            // Receives queue events while registered; a mouse event outside both the timeline and
            // the flyout closes the flyout, while events inside either keep it open.
            if(event instanceof MouseEvent && _tupleFlyout != null && _tupleFlyout.isVisible() && component.isShowing()) {
                final Point mouse = ((MouseEvent) event).getLocationOnScreen();
                final Rectangle timeline = new Rectangle(component.getLocationOnScreen(), component.getSize());
                final Rectangle flyout  = new Rectangle(_tupleFlyout.getLocationOnScreen(), _tupleFlyout.getSize());
                if(!timeline.contains(mouse) && !flyout.contains(mouse)) {
                    _tupleFlyout.setVisible(false);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<AWTDispatchingEventQueue.AWTEventFilter> getFilter() {
            // Asks only for mouse events of the press type, as named by the filter constants.
            return Collections.singletonList(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_PRESSED, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
        }
    }

    /**
     * Paints the point rows, a row of prev, date-picker and next buttons, and an arrow toward the
     * anchor; its own PixelInteraction maps clicks on these areas to model calls.
     */
    private class TupleFlyoutPanel extends JComponent {
        private static final long serialVersionUID = 1L;

        private static final int ENTRY_WIDTH = 200;
        private static final int ENTRY_HEIGHT = 18;

        private final PixelInteraction _interaction;

        private List<TimelineModel.TimelinePoint<T>> _points;
        /**
         * X inside the panel where the arrow is centred, set by align.
         */
        private int _arrow;

        TupleFlyoutPanel() {
            setOpaque(false);

            _interaction = new PixelInteraction(this);
            _interaction.registerClick(new PrevSelector());
            _interaction.registerClick(new EntrySelector());
            _interaction.registerClick(new TimePicker());
            _interaction.registerClick(new NextSelector());

            ToolTipManager.sharedInstance().registerComponent(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getToolTipText(MouseEvent event) {
            return _interaction.getToolTipText(event);
        }

        /**
         * Sets entries.
         * @param points Entries.
         */
        public void setPoints(List<TimelineModel.TimelinePoint<T>> points) {
            this._points = points;
        }

        /**
         * Sets arrow position.
         * @param position Position.
         */
        public void setArrowPosition(int position) {
            this._arrow = position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getPreferredSize() {
            // Width is the three button icons plus the 200 px entry column; height is 18 px per
            // entry plus the arrow, so three entries give 54 px plus the arrow height. The minimum
            // and maximum sizes return the same value, so a layout can't stretch it.
            final int entries = _points != null ? _points.size() : 0;
            final int width = TimelineComponent.ICON_POPUP_PREV.getIconWidth()+ENTRY_WIDTH+ TimelineComponent.ICON_POPUP_DATEPICKER.getIconWidth()+ TimelineComponent.ICON_POPUP_NEXT.getIconWidth();
            final int height = entries * ENTRY_HEIGHT + TimelineComponent.ICON_POPUP_ARROW.getIconHeight();
            return new Dimension(width, height);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void paintComponent(Graphics g) {
            final Color color = g.getColor();
            final Paint paint = ((Graphics2D) g).getPaint();

            final List<TimelineModel.TimelinePoint<T>> points = _points;
            // A null or empty list paints nothing beyond the superclass.
            if(points != null && !points.isEmpty()) {
                final TimelineModel.TimelinePoint<T> selection = _model.getSelection();

                int y = 0;
                final int x = TimelineComponent.ICON_POPUP_PREV.getIconWidth();
                final int width = ENTRY_WIDTH;
                final int height = ENTRY_HEIGHT;

                for(int i = 0; i < points.size(); ++i, y += height) {
                    final TimelineModel.TimelinePoint<T> point = points.get(i);

                    // The row of the model's selected point gets the reddish gradient; other rows
                    // get the grey one.
                    if(NullSafe.equal(point, selection)) {
                        ((Graphics2D) g).setPaint(new LinearGradientPaint(0, 0, 0, height, new float[]{0, 1}, new Color[]{new Color(0x671A3E), new Color(0x722549)}));
                    } else {
                        ((Graphics2D) g).setPaint(new LinearGradientPaint(0, 0, 0, height, new float[]{0, 1}, new Color[]{new Color(0x4D4D4D), new Color(0x595959)}));
                    }
                    g.fillRect(x, y, width, height);

                    ((Graphics2D) g).setPaint(paint);
                    g.setColor(new Color(0x707070));
                    g.drawLine(x, y, x, y + height - 1);
                    g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

                    g.setColor(new Color(0xFFFFFF));
                    // The label uses the default locale's date-time format and is centred by its
                    // glyph visual bounds, which follow the drawn ink rather than the font's full
                    // line height.
                    final String timeLabel = DateFormat.getDateTimeInstance().format(point.getTimestamp());
                    GlyphVector timeGlyphVector = g.getFont().createGlyphVector(g.getFontMetrics().getFontRenderContext(), timeLabel);
                    final Rectangle2D timeBounds = timeGlyphVector.getVisualBounds();
                    ((Graphics2D) g).drawGlyphVector(timeGlyphVector, x + (int) ((width - timeBounds.getWidth()) / 2), y + height - (int) ((height - timeBounds.getHeight()) / 2));
                }
                // After the loop y is one row past the last entry; stepping back puts the button
                // row on the last entry's row.
                y -= height;

                ((Graphics2D) g).setPaint(new LinearGradientPaint(0, 0, 0, TimelineComponent.ICON_POPUP_PREV.getIconHeight(), new float[]{0, 1}, new Color[]{new Color(0x4F4F4F), new Color(0x5A5A5A)}));
                g.fillRect(0, y, TimelineComponent.ICON_POPUP_PREV.getIconWidth(), TimelineComponent.ICON_POPUP_PREV.getIconHeight());
                ((Graphics2D) g).setPaint(paint);
                g.drawImage(TimelineComponent.ICON_POPUP_PREV.getImage(), 0, y, this);

                ((Graphics2D) g).setPaint(new LinearGradientPaint(0, 0, 0, TimelineComponent.ICON_POPUP_PREV.getIconHeight(), new float[]{0, 1}, new Color[]{new Color(0x671A3E), new Color(0x722549)}));
                g.fillRect(TimelineComponent.ICON_POPUP_PREV.getIconWidth()+ENTRY_WIDTH, y, TimelineComponent.ICON_POPUP_DATEPICKER.getIconWidth(), TimelineComponent.ICON_POPUP_DATEPICKER.getIconHeight());
                ((Graphics2D) g).setPaint(paint);
                g.drawImage(TimelineComponent.ICON_POPUP_DATEPICKER.getImage(), TimelineComponent.ICON_POPUP_PREV.getIconWidth()+ENTRY_WIDTH, y, this);

                ((Graphics2D) g).setPaint(new LinearGradientPaint(0, 0, 0, TimelineComponent.ICON_POPUP_PREV.getIconHeight(), new float[]{0, 1}, new Color[]{new Color(0x4F4F4F), new Color(0x5A5A5A)}));
                final int nextx = TimelineComponent.ICON_POPUP_PREV.getIconWidth()+ENTRY_WIDTH+ TimelineComponent.ICON_POPUP_DATEPICKER.getIconWidth();
                g.fillRect(nextx, y, TimelineComponent.ICON_POPUP_DATEPICKER.getIconWidth(), TimelineComponent.ICON_POPUP_DATEPICKER.getIconHeight());
                ((Graphics2D) g).setPaint(paint);
                g.setColor(new Color(0x707070));
                g.drawLine(nextx, y, nextx, y + TimelineComponent.ICON_POPUP_NEXT.getIconHeight() - 1);
                g.drawImage(TimelineComponent.ICON_POPUP_NEXT.getImage(), TimelineComponent.ICON_POPUP_PREV.getIconWidth() + ENTRY_WIDTH + TimelineComponent.ICON_POPUP_DATEPICKER.getIconWidth(), y, this);

                y += height;

                // The arrow uses the active image when the list's first point is the selection,
                // and sits below all rows, centred on _arrow.
                final ImageIcon arrow = NullSafe.equal(selection, points.get(0)) ? TimelineComponent.ICON_POPUP_ARROW_ACTIVE : TimelineComponent.ICON_POPUP_ARROW;
                g.drawImage(arrow.getImage(), _arrow - arrow.getIconWidth() / 2, y, this);
            }

            g.setColor(color);
            super.paintComponent(g);
        }

        private class PrevSelector implements PixelInteraction.Handler, PixelInteraction.ToolTipSupport {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean matches(int x, int y) {
                final int x2 = TimelineComponent.ICON_POPUP_PREV.getIconWidth();
                // Hit only in the top-left icon area and only when the selection has a previous
                // point, so at the first point a click there isn't taken.
                return x < x2 && y < TimelineComponent.ICON_POPUP_PREV.getIconHeight() && _model.getSelection().prev() != null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void handle(int event, int x, int y) {
                // The previous point is read again at click time, since the selection may have
                // changed after matching.
                TimelineModel.TimelinePoint<T> prev = _model.getSelection().prev();
                if(prev != null) {
                    _model.select(prev);
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getToolTipText(int x, int y) {
                return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.TimelineComponent_PrevEntry");
            }
        }

        private class EntrySelector implements PixelInteraction.Handler {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean matches(int x, int y) {
                final int x1 = TimelineComponent.ICON_POPUP_PREV.getIconWidth();
                final int x2 = x1+ENTRY_WIDTH;
                // The entry column spans every row; handle works out which row from y.
                return x >= x1 && x < x2;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void handle(int event, int x, int y) {
                final List<TimelineModel.TimelinePoint<T>> points = _points;
                if(points != null) {
                    // The row comes from y: y = 40 gives 40 / 18 = 2.2, truncated to 2, the third
                    // entry; indexes outside the list are ignored.
                    final int i = (int) (y/(float) ENTRY_HEIGHT);
                    if(i >= 0 && i < points.size()) {
                        TimelineModel.TimelinePoint<T> entry = points.get(i);
                        _model.select(entry);
                    }
                }
            }
        }

        /**
         * Shadows the outer TimePicker inside the panel; it routes to the same pickTime but only
         * over the date-picker icon area.
         */
        private class TimePicker implements PixelInteraction.Handler, PixelInteraction.ToolTipSupport {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean matches(int x, int y) {
                final int x1 = TimelineComponent.ICON_POPUP_PREV.getIconWidth()+ENTRY_WIDTH;
                final int x2 = x1 + TimelineComponent.ICON_POPUP_DATEPICKER.getIconWidth();
                return x >= x1 && x < x2 && y < TimelineComponent.ICON_POPUP_DATEPICKER.getIconHeight();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void handle(int event, int x, int y) {
                // pickTime repaints the timeline header on non-click events, so hovering this
                // button also switches the header's hover background.
                pickTime(event);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getToolTipText(int x, int y) {
                return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.TimelineComponent_TimePicker");
            }
        }

        private class NextSelector implements PixelInteraction.Handler, PixelInteraction.ToolTipSupport {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean matches(int x, int y) {
                final int x1 = TimelineComponent.ICON_POPUP_PREV.getIconWidth()+ENTRY_WIDTH+ TimelineComponent.ICON_POPUP_DATEPICKER.getIconWidth();
                // Everything right of the date picker within the icon height matches, but only
                // when the selection has a next point.
                return x >= x1 && y < TimelineComponent.ICON_POPUP_NEXT.getIconHeight() && _model.getSelection().next() != null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void handle(int event, int x, int y) {
                // The next point is read again at click time, since the selection may have changed
                // after matching.
                TimelineModel.TimelinePoint<T> next = _model.getSelection().next();
                if(next != null) {
                    _model.select(next);
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getToolTipText(int x, int y) {
                return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.TimelineComponent_NextEntry");
            }
        }
    }
}
