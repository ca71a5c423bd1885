package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jdesktop.swingx.MultiSplitLayout.Divider;
import org.jdesktop.swingx.MultiSplitLayout.Node;

/**
 * A panel laid out by a {@link MultiSplitLayout}: the named components are placed in the
 * leaves of the layout model, and the dividers between them can be dragged with the mouse.
 */
public class MultiSplitPane extends JPanel {

    private static final long serialVersionUID = 1L;

    private final MultiSplitLayout _layout;

    public MultiSplitPane() {
        super();
        _layout = new MultiSplitLayout();
        setLayout(_layout);
        // One handler serves press, release, move and drag, so it is registered as both listener
        // kinds.
        final DividerDragHandler handler = new DividerDragHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }

    public MultiSplitLayout getMultiSplitLayout() {
        return _layout;
    }

    public void setModel(final Node model) {
        _layout.setModel(model);
        revalidate();
        repaint();
    }

    @Override
    protected void paintChildren(final Graphics g) {
        super.paintChildren(g);
        // Painted after the children so the fill lies on top; dividers are only asked for once a
        // model is set.
        if (_layout.isPaintDividersBackground() && _layout.hasModel()) {
            final Color color = UIManager.getColor("SplitPane.background");
            g.setColor(color != null ? color : getBackground());
            for (final Divider divider : _layout.dividersThatOverlap(new Rectangle(0, 0, getWidth(), getHeight()))) {
                final Rectangle bounds = divider.getBounds();
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
    }

    /**
     * Moves the divider under the mouse within the bounds of its two neighbours.
     */
    private class DividerDragHandler extends MouseAdapter {
        private Divider _divider;

        @Override
        public void mouseMoved(final MouseEvent e) {
            // Vertical dividers move sideways and get the east-west resize cursor; horizontal ones
            // get the north-south cursor.
            final Divider divider = _layout.hasModel() ? _layout.dividerAt(e.getX(), e.getY()) : null;
            setCursor(divider == null ? Cursor.getDefaultCursor()
                    : Cursor.getPredefinedCursor(divider.isVertical() ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
        }

        @Override
        public void mousePressed(final MouseEvent e) {
            // The divider is picked on press and kept until release, so the drag keeps moving it
            // even when the mouse leaves it.
            _divider = _layout.hasModel() ? _layout.dividerAt(e.getX(), e.getY()) : null;
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            _divider = null;
        }

        @Override
        public void mouseDragged(final MouseEvent e) {
            if (_divider == null) {
                return;
            }
            final Node previous = _divider.previousSibling();
            final Node next = _divider.nextSibling();
            // A divider missing a neighbour on either side has no range to move in.
            if (previous == null || next == null) {
                return;
            }
            final Rectangle bounds = new Rectangle(_divider.getBounds());
            final Rectangle from = previous.getBounds();
            final Rectangle to = next.getBounds();
            if (_divider.isVertical()) {
                // Clamped between the previous node's left edge and the next node's right edge
                // minus the divider width: previous at x 0, next ending at 200 and width 5 allow 0
                // to 195.
                bounds.x = Math.max(from.x, Math.min(e.getX(), to.x + to.width - bounds.width));
            } else {
                bounds.y = Math.max(from.y, Math.min(e.getY(), to.y + to.height - bounds.height));
            }
            _divider.setBounds(bounds);
            // Stops the layout from placing the dividers by weight again, which would undo the
            // drag.
            _layout.setFloatingDividers(false);
            revalidate();
            repaint();
        }
    }
}
