/*
 * Draws rectangular image-map areas in a JGraph graph: every view of this kind hands out one
 * shared renderer, which tints the cell in its state color, outlines it in XOR mode and then adds
 * JGraph's selection border.
 */
package de.galbevo.firstspirit.client.gui.imagemap.graph;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

final class RectAreaView extends VertexView {

  /**
   * A single renderer instance serves every RectAreaView.
   */
  private static final Renderer RENDERER = new Renderer();

  public RectAreaView(final Object cell) {
    super(cell);
  }

  @Override
  public CellViewRenderer getRenderer() {
    return RENDERER;
  }

  private static final class Renderer extends VertexRenderer {

    @Override
    public void paint(final Graphics g) {
      try {
        // Works on a copy of the graphics context so stroke, XOR mode and composite changes stay
        // off the caller's context.
        final Graphics2D g2d = (Graphics2D) g.create();
        if (!this.preview) {
          final Color colorForState = CellViewRenderers.getColorForState(this.view);
          if (colorForState != null) {
            final Color color = g2d.getColor();
            final Composite composite = g2d.getComposite();
            g2d.setColor(colorForState);
            // Paints the state color at 30% opacity over the image beneath, then restores the
            // prior color and composite.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
            g2d.fillRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
            g2d.setColor(color);
            g2d.setComposite(composite);
          }
          g2d.setStroke(GraphConstants.SELECTION_STROKE);
          g2d.setXORMode(Color.RED.brighter());
          g2d.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
        }
        this.paintSelectionBorder(g2d);
        g2d.dispose();
      } catch (InternalError error) {
        // rendering errors are ignored
      }
    }

  }

}
