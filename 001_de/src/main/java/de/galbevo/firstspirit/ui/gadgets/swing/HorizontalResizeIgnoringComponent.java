/*
 * Wraps a Swing component so that listeners on its wrapper panel only see resizes that change the
 * height, and places that panel in a JXLayer whose UI can make it flash by animating its opacity.
 * The component moves through this chain: wrap puts it in the centre of a
 * HorizontalResizeIgnoringPanel, which goes inside a JXLayer, which goes inside a GadgetLayer.
 * Calling mark plays a Trident timeline that drives the UI's alpha from 0.3 to 1. Each timeline
 * pulse marks the layer dirty, so paintLayer repaints with the current AlphaComposite. The
 * timeline is created in installUI, so mark works only after the layer UI has been installed.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.client.gui.util.RenderingHints;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.callback.TimelineCallbackAdapter;

public class HorizontalResizeIgnoringComponent
{
  /**
   * Returns the GadgetLayer typed as JComponent, so a caller must cast it back to reach mark.
   */
  static JComponent wrap(final JComponent component)
  {
    final JPanel panel = new HorizontalResizeIgnoringPanel();
    // Keeps the wrapper panel out of focus traversal, so focus goes to the wrapped component.
    panel.setFocusable(false);
    panel.add(component, BorderLayout.CENTER);
    return new GadgetLayer(panel);
  }

  public static class GadgetLayer extends FsPanel
  {
    /** The layer UI adding mark visualization */
    private final FlashingLayerUI _layerUI;

    /** The layer component decorated with the layer UI */
    private final JXLayer<JPanel> _jxLayer;

    private GadgetLayer(final JPanel panel)
    {
      super(new BorderLayout());
      setFocusable(false);

      // The layer and the outer panel are made non-focusable for the same reason as the wrapper
      // panel.
      _jxLayer = new JXLayer<JPanel>(panel);
      _jxLayer.setFocusable(false);
      _layerUI = new FlashingLayerUI();
      // Setting the UI runs installUI, which creates the timeline that mark depends on.
      _jxLayer.setUI(_layerUI);

      add(_jxLayer, BorderLayout.CENTER);
    }

    public void mark()
    {
      _layerUI.setFlashing();
    }
  }

  private static class HorizontalResizeIgnoringPanel extends FsPanel
  {
    /**
     * Last height that was forwarded; it stays 0 until the first resize arrives.
     */
    private int _height;

    private HorizontalResizeIgnoringPanel()
    {
      super( new BorderLayout() );
      _height = 0;
    }

    /**
     * A resize event is passed on only when the height differs from the last forwarded height. For
     * example, a change from 200x40 to 300x40 is swallowed, while 300x40 to 300x60 is passed on.
     * All other component events always pass through.
     */
    protected void processComponentEvent( final ComponentEvent e )
    {
      if( e.getID() == ComponentEvent.COMPONENT_RESIZED )
      {
        final int newHeight = e.getComponent().getHeight();
        if( newHeight != _height )
        {
          // The height is stored before forwarding, so a repeat of the same height is dropped.
          _height = newHeight;
          super.processComponentEvent( e );
        }
      }
      else
      {
        super.processComponentEvent( e );
      }
    }
  }

  public static class FlashingLayerUI extends AbstractLayerUI<JPanel>
  {
    private static final long serialVersionUID = 0;

    /** The current alpha value */
    private float alpha = 0.f;

    /**
     * Created in installUI and null before it runs.
     */
    private transient Timeline _timeline;

    private transient Composite _composite;

    private FlashingLayerUI()
    {
    }

    /**
     * Called when the layered component needs this border to start flashing
     */
    public void setFlashing()
    {
      // Runs two cycles of the alpha ramp, and each cycle restarts at 0.3 rather than reversing.
      // It needs installUI to have created _timeline first.
      _timeline.playLoop(2, Timeline.RepeatBehavior.LOOP);
    }

    /**
     * {@inheritDoc} Register a Trident timeline for animation callbacks
     */
    @Override
    public void installUI(final JComponent c)
    {
      // need to call the overriding method
      EventDispatchThreadHelper.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          // Only the superclass install and the event mask are deferred to the event thread. The
          // timeline below is created immediately.
          FlashingLayerUI.super.installUI(c);
          final JXLayer<JPanel> layer = (JXLayer<JPanel>) c;
          // A mask of 0 asks the layer for no AWT events.
          layer.setLayerEventMask(0);
        }
      });

      // create a timeline with initial delay and duration
      _timeline = new Timeline(this);
      // Trident finds setAlpha by this property name and calls it on every pulse.
      _timeline.addPropertyToInterpolate("alpha", 0.3f, 1.f);
      // The animation waits 400 ms, then moves from 0.3 to 1 over 800 ms.
      _timeline.setInitialDelay(400);
      _timeline.setDuration(800);

      _timeline.addCallback(new TimelineCallback(this));
    }

    /**
     * {@inheritDoc} Reset the layer event mask
     */
    @Override
    public void uninstallUI(final JComponent c)
    {
      final JXLayer<JPanel> jxLayer = (JXLayer<JPanel>) c;
      jxLayer.setLayerEventMask(0);
      super.uninstallUI(c);
    }

    /**
     * Setter for the alpha property
     *
     * @param alpha the alpha value
     */
    public void setAlpha(final float alpha)
    {
      this.alpha = alpha;
      // The composite is rebuilt on every alpha change, so paintLayer always uses the latest
      // value.
      _composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    }

    @Override
    protected void paintLayer(final Graphics2D graphics2D, final JXLayer<? extends JPanel> jxLayer)
    {
      // Before any animation _composite is null, and at alpha 1 the layer is fully opaque, so in
      // both cases the component paints unchanged.
      if(_composite != null && alpha != 1.0f)
      {
        graphics2D.setRenderingHints(RenderingHints.INSTANCE.get());
        graphics2D.setComposite(_composite);
      }
      super.paintLayer(graphics2D, jxLayer);
    }

    /**
     * Marks the UI dirty on every pulse and state change, so each interpolated alpha value gets
     * repainted.
     */
    private static class TimelineCallback extends TimelineCallbackAdapter
    {
      private final FlashingLayerUI _layerUI;

      private TimelineCallback(final FlashingLayerUI layerUI)
      {
        _layerUI = layerUI;
      }

      @Override
      public void onTimelineStateChanged(
        final Timeline.TimelineState oldState, final Timeline.TimelineState newState, final float durationFraction,
        final float timelinePosition)
      {
        // will cause the painting of the effect
        _layerUI.setDirty(true);
      }

      @Override
      public void onTimelinePulse(float durationFraction, float timelinePosition)
      {
        // will cause the painting of the effect
        _layerUI.setDirty(true);
      }
    }
  }
}
