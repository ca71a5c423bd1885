/*
 * Lockable layer UI that blurs the wrapped component while it is locked, using a convolution built
 * from a shared BlurFilter kernel. Lock changes are passed to
 * EventDispatchThreadHelper.invokeLater instead of being applied directly.
 */
package de.galbevo.firstspirit.client.gui.navigation.search;

import com.jhlabs.image.BlurFilter;

import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;

import javax.swing.JComponent;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.effect.BufferedImageOpEffect;
import org.jdesktop.jxlayer.plaf.effect.LayerEffect;
import org.jdesktop.jxlayer.plaf.ext.LockableUI;

/**
 * Class to create the blur effect for the results.
 */
@SuppressWarnings("unchecked")
public class SortByPanelLayerUI extends LockableUI {

  /**
   * Shared by all instances; only its kernel is read.
   */
  private static final BlurFilter BLUR_FILTER = new BlurFilter();

  @Override
  public void installUI(final JComponent component) {
    super.installUI(component);

    final BufferedImageOpEffect blur = new BufferedImageOpEffect(
        new BufferedImageOp[] {new ConvolveOp(BLUR_FILTER.getKernel()), null});

    // The blur is drawn only while the layer is locked; the effect list is set again on each
    // install.
    setLockedEffects(new LayerEffect[] {blur});
  }

  @Override
  protected void paintLayer(final Graphics2D graphics2D, final JXLayer<? extends JComponent> jxLayer) {
    super.paintLayer(graphics2D, jxLayer);
  }

  @Override
  public void setLocked(final boolean b) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The qualified super call reaches LockableUI.setLocked from the inner Runnable. Calling
        // setLocked here would schedule itself again instead.
        SortByPanelLayerUI.super.setLocked(b);
      }
    });
  }
}
