/*
 * Cell view that draws an area as a circle, with one static renderer shared by all instances. The
 * renderer fits the circle into a square whose side is the shorter side of the cell. It shades the
 * circle with the state colour from CellViewRenderers when there is one, outlines it in XOR mode
 * and then draws the selection ring.
 */
package de.galbevo.firstspirit.client.gui.imagemap.graph;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

class CircleAreaView extends VertexView {

    private static final Renderer RENDERER = new Renderer();

    public CircleAreaView(Object cell) {
        super(cell);
    }

    @Override
    public CellViewRenderer getRenderer() {
        return RENDERER;
    }

    private static class Renderer extends VertexRenderer {

        @Override
        public void paint(Graphics g) {
            try {
                // Drawing happens on a copy of the Graphics, so the stroke, composite and XOR mode
                // set here do not leak to the caller. The copy is disposed at the end.
                final Graphics2D g2d = (Graphics2D) g.create();
                // In preview mode the fill and outline are skipped and only the selection border
                // is drawn.
                if (!preview) {

                    final Dimension dim = getSize();
                    // The diameter is the shorter side. For a 40 by 30 cell, d is 30 and the
                    // circle spans 0 to 29 on both axes, so it stays inside the cell.
                    int d = (int) Math.min(dim.getHeight(), dim.getWidth());

                    final Color colorForState = CellViewRenderers.getColorForState(view);
                    if (colorForState != null) {
                        final Color color = g2d.getColor();
                        final Composite composite = g2d.getComposite();

                        g2d.setColor(colorForState);
                        // At 30 percent opacity, the image under the area stays visible through
                        // the state colour.
                        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));

                        g2d.fillArc(0, 0, d - 1, d - 1, 0, 360);

                        // The colour and composite are put back so the outline below is drawn
                        // opaque.
                        g2d.setColor(color);
                        g2d.setComposite(composite);
                    }

                    g2d.setStroke(GraphConstants.SELECTION_STROKE);
                    // XOR mode keeps the outline visible over light and dark image pixels alike.
                    g2d.setXORMode(Color.RED.brighter());

                    g2d.drawArc(0, 0, d - 1, d - 1, 0, 360);
                }

                paintSelectionBorder(g2d);
                g2d.dispose();
            } catch (final InternalError e) {
                // painting errors are ignored
            }
        }

        @Override
        protected void paintSelectionBorder(final Graphics g) {
            final Graphics2D g2 = (Graphics2D) g;
            final Stroke previousStroke = g2.getStroke();
            g2.setStroke(GraphConstants.SELECTION_STROKE);
            // Colour priority: a selected child gives the grid colour, a focused selected cell the
            // locked-handle colour, and any other selected cell the highlight colour.
            if ((childrenSelected || selected)) {
                if (childrenSelected) {
                    g.setColor(gridColor);
                } else if (hasFocus && selected) {
                    g.setColor(lockedHandleColor);
                } else if (selected) {
                    g.setColor(highlightColor);
                }

                final Dimension dim = getSize();
                int d = (int) Math.min(dim.getHeight(), dim.getWidth());

                g2.drawArc(0, 0, d - 1, d - 1, 0, 360);
            }
            g2.setStroke(previousStroke);
        }
    }
}
