package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GlowLabelTest {

  /** A visible label that nobody showed explicitly still glows up instead of staying transparent. */
  @Test
  public void newLabelGlowsWithoutSetVisible() throws Exception {
    final GlowLabel[] label = new GlowLabel[1];
    SwingUtilities.invokeAndWait(() -> {
      label[0] = new GlowLabel(new Icon() {
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
          g.setColor(Color.BLACK);
          g.fillRect(x, y, 10, 10);
        }

        @Override
        public int getIconWidth() {
          return 10;
        }

        @Override
        public int getIconHeight() {
          return 10;
        }
      });
      label[0].setSize(10, 10);
    });
    try {
      int alpha = 0;
      for (int i = 0; i < 40 && alpha == 0; i++) {
        Thread.sleep(50);
        final BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        SwingUtilities.invokeAndWait(() -> {
          final Graphics2D g = image.createGraphics();
          label[0].paint(g);
          g.dispose();
        });
        alpha = image.getRGB(5, 5) >>> 24;
      }
      assertTrue(label[0].isVisible());
      assertTrue("visible label stays fully transparent", alpha > 0);
    } finally {
      SwingUtilities.invokeAndWait(() -> label[0].setVisible(false));
    }
  }
}
