/*
 * Dispatches mouse events on one component to handlers that each claim a region of pixels.
 * Handlers are kept in registration order with an event mask and a cursor type. Click, press,
 * release, enter, exit and move events reach every handler whose mask accepts the event and whose
 * matches test accepts the position, while drags skip the position test. Moves also set the cursor
 * of the first matching handler, or the default cursor, and tooltips come from the first matching
 * handler that supplies one. When disabled, nothing is dispatched, the cursor is left alone and
 * tooltips fall back to the component's own.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Interaktion über einem Component in Abhängigkeit von der Pixelposition.
 */
class PixelInteraction implements MouseListener, MouseMotionListener {

    /**
     * A pixel region and its action: matches decides whether a position belongs to the region,
     * handle receives the events that pass.
     */
    public interface Handler {

        /**
         * Prüft, ob die pixel assoziiert sind.
         *
         * @param x Pixelpositionen relativ zum Component.
         * @param y Pixelpositionen relativ zum Component.
         *
         * @return Dieses Ereignis interessiert.
         */
        boolean matches(int x, int y);

        /**
         * Verarbeitet eine Maus-Interaktion.
         *
         * @param id Interaktionsidentifikator; Siehe MouseEvent.
         * @param x Pixelpositionen relativ zum Component.
         * @param y Pixelpositionen relativ zum Component.
         */
        void handle(int id, int x, int y);
    }

    /**
     * Optional second interface for a Handler; it is consulted only when the handler implements it
     * and matches the position.
     */
    public interface ToolTipSupport {

        /**
         * Liefert den Beschreibungstext, wenn die pixel assoziiert sind.
         *
         * @param x Pixelpositionen relativ zum Component.
         * @param y Pixelpositionen relativ zum Component.
         *
         * @return Beschreibungstext.
         */
        String getToolTipText(int x, int y);
    }

    private final JComponent _component;
    /**
     * Order matters: the first matching entry decides the cursor and the tooltip.
     */
    private final List<Entry> _entries = new ArrayList<>();
    private boolean _enabled = true;

    PixelInteraction(final JComponent component) {
        _component = component;
        _component.addMouseListener(this);
        _component.addMouseMotionListener(this);
    }

    public void setEnabled(final boolean enabled) {
        _enabled = enabled;
    }

    /**
     * The mask is tested bitwise against the MouseEvent ID in Entry.handle; cursorType is a
     * predefined Cursor type shown while hovering the handler's region.
     */
    public void register(final Handler handler, final int eventMask, final int cursorType) {
        _entries.add(new Entry(handler, eventMask, cursorType));
    }

    public void registerClick(final Handler handler) {
        // A click handler fires on MOUSE_CLICKED and shows a hand cursor over its region.
        register(handler, MouseEvent.MOUSE_CLICKED, Cursor.HAND_CURSOR);
    }

    public String getToolTipText(final MouseEvent e) {
        if (_enabled) {
            final int x = e.getX();
            final int y = e.getY();

            // Returns the first non-null text; a matching entry that yields null lets later
            // entries answer.
            for (final Entry entry : _entries) {
                final String tooltTipText = entry.getTooltTipText(x, y);

                if (tooltTipText != null) {
                    return tooltTipText;
                }
            }
        }

        // Fallback when disabled or when no entry answers.
        return _component.getToolTipText();
    }

    /*-------------------- MouseListener --------------------*/

    private void handle(final MouseEvent e) {
        handle(e, false);
    }

    private void handle(final MouseEvent e, final boolean match) {
        handle(e.getID(), e.getX(), e.getY(), match);
    }

    /**
     * Every entry is tried, so several matching handlers can all receive the same event.
     */
    private void handle(final int event, final int x, final int y, final boolean match) {
        if (_enabled) {
            for (final Entry entry : _entries) {
                entry.handle(event, x, y, match);
            }
        }
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
    	handle(e);
    }

    @Override
    public void mousePressed(final MouseEvent e) {
    	handle(e);
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
    	handle(e);
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
    	handle(e);
    }

    @Override
    public void mouseExited(final MouseEvent e) {
    	handle(e);
    }

    /*-------------------- MouseMotionListener --------------------*/

    @Override
    public void mouseDragged(final MouseEvent e) {
    	// Drags are sent with match true, so handlers whose mask accepts drags keep getting them
    	// after the pointer leaves their region.
    	handle(e, true);
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
        if (_enabled) {
            // Outside every region the cursor reverts to default; it is only replaced when its
            // type differs.
            int cursorType = Cursor.DEFAULT_CURSOR;

            for (final Entry entry : _entries) {
                if (entry.matches(e.getX(), e.getY())) {
                    cursorType = entry.getCursorType();

                    break;
                }
            }

            if (_component.getCursor().getType() != cursorType) {
                _component.setCursor(Cursor.getPredefinedCursor(cursorType));
            }

            // The move is then dispatched like the other events, with the position test.
            handle(e);
        }
    }

    /*---------------------------------------- private classes ----------------------------------------*/

    private static class Entry {
        private final Handler _handler;
        private final int _eventMask;
        private final int _cursorType;

        Entry(final Handler handler, final int eventMask, final int cursorType) {
            super();

            _handler = handler;
            _eventMask = eventMask;
            _cursorType = cursorType;
        }

        public boolean matches(final int x, final int y) {
            return _handler.matches(x, y);
        }

        public int getCursorType() {
            return _cursorType;
        }

        public void handle(final int event, final int x, final int y, final boolean match) {
            // The event passes when every bit of its ID is set in the mask; with the mask
            // MOUSE_CLICKED only clicks pass among the IDs these listeners deliver. A true match
            // skips the position test.
            if (((_eventMask & event) == event) && (match || matches(x, y))) {
                _handler.handle(event, x, y);
            }
        }

        public String getTooltTipText(final int x, final int y) {
            // Handlers without tooltip support, or not covering the position, give null so the
            // caller moves on.
            if ((_handler instanceof ToolTipSupport) && matches(x, y)) {
                return ((ToolTipSupport) _handler).getToolTipText(x, y);
            }

            return null;
        }
    }
}
