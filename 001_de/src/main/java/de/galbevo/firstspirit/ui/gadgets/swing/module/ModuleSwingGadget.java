/*
 * Builds a scrollable form panel for a module from its child gadgets and keeps its scroll position
 * in step with sibling instances. getComponent creates the panel once, adding each represented
 * child that is not hidden (hidden ones are kept in the default context), and hooks both scroll
 * bars so that a finished scroll change is reported to the settings update host. adoptSettings
 * copies another instance's scroll bar values, and scrollToView and getLocation turn a child's
 * screen position into viewport coordinates. Most methods read _component or _panel, which stay
 * null until getComponent has run.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.module;

import de.galbevo.common.function.BinaryFunction;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomHideable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.agency.UiSettingsAgent;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractAspectableAggregate;
import de.galbevo.firstspirit.ui.gadgets.swing.AggregatingSwingGadgetPanel;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;

public class ModuleSwingGadget extends AbstractAspectableAggregate<GomModule> implements SettingsUpdatable {
  /**
   * Kept separately from the superclass so that getComponent can check isDefault and build the
   * panel from the same context.
   */
  private final SwingGadgetContext<GomModule> _context;
  /**
   * Null until the first getComponent call, and set only there; adoptSettings uses null to skip
   * copying.
   */
  private WheelingScrollPane _component;
  /**
   * Set through setSettingsUpdateHost; while null, scroll changes are not reported.
   */
  private SettingsUpdateHost _settingsUpdateHost;
  private AggregatingSwingGadgetPanel _panel;

  public ModuleSwingGadget(final SwingGadgetContext<GomModule> context) {
    super(context);
    _context = context;
    // Registers itself as the SettingsUpdatable aspect, so a host can find it and call
    // setSettingsUpdateHost and adoptSettings.
    addAspect(SettingsUpdatable.TYPE, this);
  }

  @Override
  public JComponent getComponent() {
    // The panel and its listeners are built once; later calls return the same scroll pane, so
    // listeners are never added twice.
    if (_component == null) {
      _panel = new AggregatingSwingGadgetPanel(_context);
      _panel.beHeightFixed();

      forEach(new BinaryFunction<Boolean, GomElement, SwingGadget>() {
        @Override
        public Boolean invoke(final GomElement gom, final SwingGadget swingGadget) {
          // Elements without a representation get no place in the panel; the function returns true
          // for every element.
          if (!gom.hasRepresentation()) {
            return true;
          }
          // In the default context every represented element is shown; otherwise an element that
          // is GomHideable and reports isHidden is left out.
          if (_context.isDefault()
                  || !(gom instanceof GomHideable)
                  || !((GomHideable) gom).isHidden()) {
            _panel.add(gom, swingGadget);
          }
          return true;
        }
      });

      final UiSettingsAgent uiSettingsAgent = getBroker().requestSpecialist(UiSettingsAgent.TYPE);
      // Only the exact Boolean.TRUE value turns on borderless mode; a missing agent, a null
      // property or any other value keeps the border.
      if (uiSettingsAgent != null && Boolean.TRUE.equals(uiSettingsAgent.getUiProperty("borderlessSwingFormViews"))) {
        _panel.beBorderless();
      }

      _component = _panel.getComponent();

      final AdjustmentListener adjustmentListener = new AdjustmentListener() {
        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {
          // Events sent while the user is still dragging the scroll bar are skipped, so the host
          // is told once, when the value settles.
          if (_settingsUpdateHost != null && !e.getValueIsAdjusting()) {
            _settingsUpdateHost.updateSettings();
          }
        }
      };
      _component.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
      _component.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);
    }
    return _component;
  }

  @Override
  public void setSettingsUpdateHost(final SettingsUpdateHost host) {
    _settingsUpdateHost = host;
  }

  @Override
  public void adoptSettings(final SwingGadget source) {
    // The cast expects the source to be another ModuleSwingGadget; scroll values are copied only
    // when both instances have built their scroll panes.
    final ModuleSwingGadget gadget = (ModuleSwingGadget) source;
    if (_component != null && gadget._component != null) {
      final WheelingScrollPane siblingScrollPane = gadget._component;
      _component.getVerticalScrollBar().setValue(siblingScrollPane.getVerticalScrollBar().getValue());
      _component.getHorizontalScrollBar().setValue(siblingScrollPane.getHorizontalScrollBar().getValue());
    }
  }

  @Override
  public void scrollToView(final SwingGadget gadget) {
    // Nothing is done while the pane is off screen, or when the vertical maximum equals the
    // viewport height, meaning the whole view already fits.
    if (!_component.isShowing() || _component.getVerticalScrollBar().getMaximum() == _component.getViewport().getHeight()) {
      return;
    }
    final JComponent gadgetComponent = gadget.getComponent();
    // getLocationOnScreen throws for a component that is not showing, so such a gadget is left
    // alone.
    if (!gadgetComponent.isShowing()) {
      return;
    }
    final Point viewPosition = _component.getViewport().getViewPosition();
    final Rectangle viewRect = _component.getViewport().getViewRect();
    final int gadgetAbsY = gadgetComponent.getLocationOnScreen().y;
    final int compAbsY = _component.getLocationOnScreen().y;
    final int gadgetsLocationOnScreen = gadgetAbsY + viewRect.y;
    final int gadgetsMinY = gadgetsLocationOnScreen - compAbsY;
    // Scrolls when the gadget's top lies outside the visible range or less than 60 pixels above
    // its bottom edge. Example: gadget screen y 500, pane screen y 300, view y 100 and height 200
    // give gadgetsMinY 300, which is 0 pixels from maxY 300, so the view moves to y 500 - 300 +
    // 100 = 300 and the gadget's top meets the viewport's top.
    if (gadgetsMinY > viewRect.getMaxY() || gadgetsMinY < viewRect.getMinY() || viewRect.getMaxY() - gadgetsMinY < 60) {
      _component.getViewport().setViewPosition(new Point(viewPosition.x, gadgetAbsY - compAbsY + viewPosition.y));
    }
  }

  @Override
  public void setToFront(final SwingGadget gadget) {
  }

  @Override
  public Point getLocation(final SwingGadget gadget) {
    final JComponent gadgetComponent = gadget.getComponent();
    // A gadget that is not showing cannot report a screen location, so the origin is returned.
    if (!gadgetComponent.isShowing()) {
      return new Point();
    }

    final Rectangle viewRect = _component.getViewport().getViewRect();
    final int gadgetsLocationOnScreen = gadgetComponent.getLocationOnScreen().y + viewRect.y;
    final int gadgetsMinY = gadgetsLocationOnScreen - _component.getLocationOnScreen().y;
    // x adds the pane's, viewport's and gadget's offsets, then the left border insets of pane and
    // gadget when they have borders.
    int x = _component.getLocation().x + _component.getViewport().getLocation().x + gadgetComponent.getLocation().x;
    if (_component.getBorder() != null) {
      x += _component.getBorder().getBorderInsets(_component).left;
    }
    if (gadgetComponent.getBorder() != null) {
      x += gadgetComponent.getBorder().getBorderInsets(gadgetComponent).left;
    }
    // Example: bounds y 10, gadgetsMinY 300, gadget height 20 and view height 200 give y = 10 +
    // 300 + 20 - 200 = 130.
    return new Point(x, _component.getBounds().y + gadgetsMinY + gadgetComponent.getHeight() - viewRect.height);
  }

  @Override
  public void setVisible(final SwingGadget gadget, final boolean visible) {
    // Before getComponent has built the panel there is nothing to show or hide, so the call is
    // ignored.
    if (_panel != null) {
      _panel.setVisible(gadget, visible);
    }
  }

  @Override
  public void onDisplayLanguageChange() {
    if (_panel != null) {
      _panel.onDisplaySettingsChanged();
    }
  }
}
