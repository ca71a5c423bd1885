/*
 * Renders one grid item as a fixed 120 by 140 pixel cell, with the item's thumbnail in the center
 * and, underneath, a snippet panel for the header next to a drag-handle label. All child
 * components are built once in the constructor and reconfigured on every render call, so each call
 * returns the same panel. That panel only reflects the item passed in the latest call. Thumbnails
 * come from a cache that shrinks them to fit 100 by 93 pixels. Tooltips are built fresh per item
 * and also show the item's extract.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.SnippetPanel;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.swing.snippet.DropIndicator;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Renderer that shows each element as a scaled thumbnail picture, accompanied by a snippet panel
 * showing the header text.
 *
 * @see de.galbevo.firstspirit.client.ui.SnippetPanel
 */
public class SymbolRenderer<T> implements SnippetRenderer<T> {
    /**
     * Frame color for unselected cells, looked up under the "activeCaptionBorder" key of the
     * current look and feel; selected cells use SELECTED_BORDER instead.
     */
    private static final Color BORDER = UIManager.getColor("activeCaptionBorder");
    private static final Color SELECTED_BORDER = new Color(0x999999);
    /**
     * One icon instance is shared by every renderer and every cell.
     */
    private static final DragIndicatorIcon DRAG_INDICATOR_ICON = new DragIndicatorIcon(FsColors.Font.DEEPGREY, true);

    private final SpecialistsBroker _broker;
    private final SnippetGridModel<T> _model;
    /**
     * Root panel returned by render for every item; callers must use it before the next render
     * call overwrites its state.
     */
    private final JPanel _component;
    private final ThumbnailLabel _icon;
    private final SnippetPanel _snippetPanel;
    private final JLabel _dragIndicator;
    private final Thumbnails<T> _thumbnails;

    /**
     * Instantiate a new SymbolRenderer object.
     *
     * @param broker Specialists' broker to get agents from.
     * @param model  The data model backing the grid.
     */
    public SymbolRenderer(final SpecialistsBroker broker, final SnippetGridModel<T> model) {
        _broker = broker;
        _model = model;
        _component = new JPanel(new BorderLayout(0, 0));

        _icon = new ThumbnailLabel();
        _component.add(_icon, BorderLayout.CENTER);

        _snippetPanel = new SnippetPanel(broker, false);
        _snippetPanel.setBorder(BorderFactory.createEmptyBorder());

        final JPanel southPanel = new JPanel(new BorderLayout(0, 0));
        southPanel.add(_snippetPanel, BorderLayout.CENTER);

        _dragIndicator = new JLabel(DRAG_INDICATOR_ICON);
        _dragIndicator.setHorizontalAlignment(SwingConstants.RIGHT);
        _dragIndicator.setVerticalAlignment(SwingConstants.CENTER);
        southPanel.add(_dragIndicator, BorderLayout.EAST);

        _component.add(southPanel, BorderLayout.SOUTH);

        // The 100 by 93 pixel bound keeps thumbnails smaller than the 120 by 140 cell reported by
        // getWidth and getHeight.
        _thumbnails = new Thumbnails<T>(_model, 100, 93);
    }

    @Override
    public int getWidth() {
        return 120;
    }

    @Override
    public int getHeight() {
        return 140;
    }

    @Override
    public boolean isDropIndicatorRendering() {
        return false;
    }

    @Override
    public JComponent render(final T item, final boolean selected, final boolean hasFocus,
                             final boolean mouseOver, final boolean dragEnabled,
                             final DropIndicator dropIndicator, final Highlights highlights) {
        // A fresh 1 pixel matte border is created per call; the selected flag only switches its
        // color.
        _component.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, selected ? SELECTED_BORDER : BORDER));

        _icon.setIcon(_thumbnails.get(item));
        // The 5 pixel bottom border draws the model's bar color under the thumbnail; the focus
        // frame in ThumbnailLabel ends 7 pixels above the label's bottom edge, so it stays clear
        // of this bar.
        _icon.setBorder(BorderFactory.createMatteBorder(0, 0, 5, 0, Snippets.getBarColor(_model, item)));
        // The computed background may be null; the snippet panel and the drag label below both
        // fall back to white in that case.
        final Color background = Snippets.getBackground(selected, mouseOver, highlights.getColor());
        _icon.setFocused(hasFocus);
        _icon.setCornerColor(_model.getCornerColor(item));

        // The same snippet panel serves every item, so it is reset before being filled; the text
        // color is only applied when the model returns a non-null foreground.
        _snippetPanel.reset();
        _snippetPanel.setTextFontStyle(_model.getFontStyle(item));
        Color foreground = _model.getForeground(item);
        if (foreground != null) {
            _snippetPanel.setTextColor(foreground);
        }
        _snippetPanel.setBackgroundColor(background != null ? background : Color.WHITE);
        _snippetPanel.setIcon(_model.getIcon(item));
        // Only the cell text passes through Snippets.highlight; the tooltip shows the plain
        // header.
        _snippetPanel.setText(Snippets.highlight(_model.getHeader(item), highlights));
        _snippetPanel.setFocused(false);

        _dragIndicator.setBackground(background != null ? background : Color.WHITE);
        _dragIndicator.setOpaque(_dragIndicator.getBackground() != null);
        // The drag handle is shown only while the mouse is over a cell and dragging is enabled.
        _dragIndicator.setVisible(mouseOver && dragEnabled);

        return _component;
    }

    @Override
    public JComponent createToolTip(final T item) {
        // Unlike render, this builds a new panel per call, so tooltips share no state with the
        // cell component; it adds the model's extract as a description.
        final SnippetPanel snippetPanel = new SnippetPanel(_broker, true);
        snippetPanel.setTextFontStyle(_model.getFontStyle(item));
        Color foreground = _model.getForeground(item);
        if (foreground != null) {
            snippetPanel.setTextColor(foreground);
        }
        snippetPanel.setIcon(_model.getIcon(item));
        snippetPanel.setText(_model.getHeader(item));
        snippetPanel.setDescription(_model.getExtract(item));
        return snippetPanel;
    }

    /**
     * Private helper class painting a focus frame and a colored corner marker on image previews.
     */
    private static class ThumbnailLabel extends JLabel {
        private static final int CORNER_SIZE = 20;
        /**
         * With CORNER_SIZE 20 the triangle has its corners at (1,1), (20,1) and (1,20), filling
         * the label's top-left corner.
         */
        private static final Polygon CORNER_POLYGON = new Polygon(
                new int[]{CORNER_SIZE - 19, CORNER_SIZE, CORNER_SIZE - 19},
                new int[]{CORNER_SIZE - 19, CORNER_SIZE - 19, CORNER_SIZE},
                3);

        /**
         * Both fields are set by render before the label is painted and are read only in
         * paintComponent.
         */
        private boolean _hasFocus;
        private Color _cornerColor;

        ThumbnailLabel() {
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
            setOpaque(false);
        }

        @Override
        public void setIcon(Icon icon) {
            // A null thumbnail, which the cache returns for missing or unusable images, is
            // replaced by a placeholder icon.
            super.setIcon(icon != null ? icon : IconLibrary.imageMapEmpty);
        }

        public void setFocused(boolean focused) {
            _hasFocus = focused;
        }

        public void setCornerColor(final Color cornerColor) {
            _cornerColor = cornerColor;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Drawing happens on a copy of the Graphics, so the antialiasing hint, composite and
            // stroke set here do not affect later painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (_cornerColor != null) {
                g2.setColor(_cornerColor);
                g2.fillPolygon(CORNER_POLYGON);
            }
            if (_hasFocus) {
                final Polygon polygon = new Polygon();
                // When a corner marker is drawn, the frame starts with a diagonal from (1,21) to
                // (21,1) just beside the triangle's long edge, so the frame does not cover the
                // marker.
                if (_cornerColor != null) {
                    polygon.addPoint(1, CORNER_SIZE + 1);
                    polygon.addPoint(CORNER_SIZE + 1, 1);
                } else {
                    polygon.addPoint(1, 1);
                }
                polygon.addPoint(getWidth() - 2, 1);
                // The bottom edge sits at height minus 7, which is 2 pixels above the 5 pixel
                // color bar border.
                polygon.addPoint(getWidth() - 2, getHeight() - 7);
                polygon.addPoint(1, getHeight() - 7);

                g2.setColor(Snippets.FOCUS_COLOR);
                // The focus frame is drawn at 80 percent opacity over the thumbnail.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                g2.setStroke(Snippets.FOCUS_STROKE);
                g2.drawPolygon(polygon);
            }
            g2.dispose();
        }
    }
}
