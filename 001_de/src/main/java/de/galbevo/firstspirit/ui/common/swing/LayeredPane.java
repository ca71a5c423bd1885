package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.TimelinePropertyBuilder;
import org.pushingpixels.trident.callback.TimelineCallbackAdapter;
import org.pushingpixels.trident.ease.Spline;

/**
 * Enhanced JLayeredPane implementation that allows to move a particular component.
 */
public class LayeredPane extends JLayeredPane {
  /**
   * Components currently moved by move(), each with the timeline that moves it. The layout manager
   * skips them, so a layout pass does not overwrite the bounds the timeline sets.
   */
  private final ConcurrentHashMap<JComponent, Timeline> _locked;

  /**
   * Creates a new instance.
   */
  public LayeredPane() {
    // Every visible, unlocked child is stretched over the whole pane. Preferred and minimum size
    // come from the first child in the default layer.
    setLayout(new TheLayoutManager());
    _locked = new ConcurrentHashMap<JComponent, Timeline>();
  }

  /**
   * Moves the specified component.
   *
   * @param component the component to be moved
   * @param x1        the start x-position
   * @param x2        the end x-position
   * @param callback  the optional callback
   * @return a transition handle
   */
  public TransitionHandle move(final JComponent component, int x1, int x2, final UnaryProcedure<Boolean> callback) {
    // The component is locked before the timeline starts, so a layout pass during the animation
    // leaves its position alone.
    final Timeline timeline = new Timeline(this);
    _locked.put(component, timeline);
    timeline.setDuration(350);

    TimelinePropertyBuilder<Integer> x = Timeline.property("x");
    x.from(x1);
    x.to(x2);
    // The setter moves the component directly and posts the change to the event dispatch thread,
    // whatever thread drives the timeline.
    x.setWith(new TimelinePropertyBuilder.PropertySetter<Integer>() {
      @Override
      public void set(final Object o, final String s, final Integer integer) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Only x is animated. y stays 0 and the size follows the pane, the same bounds
            // layoutContainer gives unlocked children.
            component.setBounds(integer, 0, LayeredPane.this.getWidth(), LayeredPane.this.getHeight());
            component.revalidate();
            component.repaint();
          }
        });
      }
    });

    timeline.addPropertyToInterpolate(x);
    timeline.addCallback(new TimelineCallbackAdapter() {
      @Override
      public void onTimelineStateChanged(final Timeline.TimelineState oldState, final Timeline.TimelineState newState,
                                         final float durationFraction, final float timelinePosition) {
        // DONE and CANCELLED release the lock so later layouts size the component again, unless a
        // later move of the component holds it. The callback gets true when the run finishes and
        // false when it is cancelled.
        if (newState == Timeline.TimelineState.DONE) {
          _locked.remove(component, timeline);
          if (callback != null) {
            callback.invoke(true);
          }
        } else if (newState == Timeline.TimelineState.CANCELLED) {
          _locked.remove(component, timeline);
          if (callback != null) {
            callback.invoke(false);
          }
        }
      }
    });

    // The easing shapes the 350 ms run set above.
    timeline.setEase(new Spline(1.0f, 0.5f, 1.0f, 0.0f));
    timeline.play();

    return new TimelineTransitionHandle(timeline);
  }

  /**
   * A transition handle.
   */
  public static interface TransitionHandle {
    /**
     * Returns whether the transition is done.
     *
     * @return {@code true} if the transition is done, {@code false} otherwise
     */
    boolean isDone();

    /**
     * Cancels the transition.
     */
    void cancel();
  }

  private static class TimelineTransitionHandle implements TransitionHandle {
    private final Timeline _timeline;

    TimelineTransitionHandle(final Timeline timeline) {
      _timeline = timeline;
    }

    @Override
    public boolean isDone() {
      return _timeline.isDone();
    }

    @Override
    public void cancel() {
      // A finished transition is left untouched.
      if (!_timeline.isDone()) {
        _timeline.cancel();
      }
    }
  }

  /**
   * The add and remove hooks are empty because this manager keeps no per-component state.
   */
  private class TheLayoutManager implements LayoutManager {
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      final JLayeredPane layeredPane = (JLayeredPane) parent;

      // use first component if possible
      final Component[] defaultComponents = layeredPane.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER);
      // With no child in the default layer the pane reports a size of 0 x 0.
      if (defaultComponents.length > 0) {
        final Component defaultComponent = defaultComponents[0];
        return defaultComponent.getPreferredSize();
      }

      return new Dimension();
    }

    @Override
    public Dimension minimumLayoutSize(final Container parent) {
      final JLayeredPane layeredPane = (JLayeredPane) parent;

      // use first component if possible
      final Component[] defaultComponents = layeredPane.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER);
      if (defaultComponents.length > 0) {
        final Component defaultComponent = defaultComponents[0];
        return defaultComponent.getMinimumSize();
      }

      return new Dimension();
    }

    @Override
    public void layoutContainer(Container parent) {
      final JLayeredPane layeredPane = (JLayeredPane) parent;
      final Component[] components = layeredPane.getComponents();

      for (Component component : components) {
        // Hidden and locked children keep their current bounds.
        if (component.isVisible() && !_locked.containsKey(component)) {
          component.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        }
      }
    }
  }
}
