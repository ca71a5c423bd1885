/*
 * Turns an editorial UI control into a tab: the tab text and menu icon come from the control,
 * colours come from the look and feel, and the content is built by a nested view. getView creates
 * one ControlTabView on its first call and reuses it. tearDown drops that view, so a later getView
 * builds a new one. The view returns its BorderLayout panel at once. The control's component is
 * added to that panel later, in a task queued through EventDispatchThreadHelper.invokeLater.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.views.aspects.HistoryCapable;
import de.galbevo.firstspirit.ui.views.controls.aspects.Modifiable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Default control tab configuration.
 */
public class ControlTabConfiguration extends TabConfigurationFactory.DefaultTabConfiguration implements StyleAware {
  private final SpecialistsBroker _broker;
  private final EditorialViewControlAgent.UIControl _control;
  private ControlTabView _view;

  ControlTabConfiguration(final SpecialistsBroker broker, final EditorialViewControlAgent.UIControl control) {
    super(control.getModel());
    _broker = broker;
    _control = control;

    // Replaces the inherited identifier with the model string plus this object's identity hash, so
    // two tabs on the same model still get different identifiers, e.g. "<model>_12345".
    _identifier = getModel() + "_" + System.identityHashCode(this);
  }

  public SpecialistsBroker getBroker() {
    return _broker;
  }

  public EditorialViewControlAgent.UIControl getControl() {
    return _control;
  }

  @Override
  public String getTabText() {
    return getControl().getDisplayName();
  }

  @Override
  public Color getColor(final ColorType type) {
    // A null colour for every type lets the look and feel choose.
    return null; // uses L&F.
  }

  @Override
  public int getFontStyle() {
    return Font.PLAIN;
  }

  @Override
  public String getStyleName() {
    return null;
  }

  @Override
  public Icon getMenuIcon() {
    final EditorialViewControlAgent.UIControl control = getControl();
    final Modifiable modifiable = control.getAspect(Modifiable.TYPE);
    final Icon icon = control.getIcon();
    // An overlay is added only when the control has both an icon and the Modifiable aspect. The
    // modified check comes first, so a control that is both modified and locked shows the changed
    // overlay, not the lock.
    if (icon != null && modifiable != null) {
      if (modifiable.isModified()) {
        return new ModificationOverlayIcon(icon, IconLibrary.treeOverlayLockChanged, getBroker().requireSpecialist(LocalizationAgent.TYPE));
      } else if (modifiable.isLocked()) {
        return new ModificationOverlayIcon(icon, IconLibrary.breadcrumbOverlayLock, getBroker().requireSpecialist(LocalizationAgent.TYPE));
      }
    }
    return icon;
  }

  @Override
  public boolean isSmallTab() {
    return false;
  }

  @Override
  public TabView getView() {
    // The view is created lazily; after tearDown has cleared it, the next call builds a fresh
    // ControlTabView.
    if (_view == null) {
      _view = new ControlTabView(getControl());
    }
    return _view;
  }

  @Override
  public void tearDown() {
    // The null check makes a repeated tearDown, or one before any getView, do nothing.
    if (_view != null) {
      _view.tearDown();
      _view = null;
    }
  }

  /**
   * Wraps the control's component in a panel that is handed out immediately and filled
   * asynchronously; the panel may still be empty when it is returned.
   */
  private static class ControlTabView implements TabView {
    private static final Class<?> LOGGER = ControlTabView.class;
    private final EditorialViewControlAgent.UIControl _control;
    private JPanel _viewComponent;

    ControlTabView(final EditorialViewControlAgent.UIControl control) {
      _control = control;
    }

    @Override
    public void setContext(final TabContext context) {
      // use history context?
      final HistoryCapable historyCapable = _control.getAspect(HistoryCapable.TYPE);
      // The property is false whenever the control lacks the HistoryCapable aspect, so absence
      // counts as not historical.
      context.setProperty("HISTORICAL_PLUGIN_PROPERTY", historyCapable != null && historyCapable.isHistorical());
    }

    @Override
    public JComponent getViewComponent() {
      // The panel is created once and reused on every later call, so callers always get the same
      // container until tearDown.
      if (_viewComponent == null) {
        _viewComponent = new JPanel(new BorderLayout());
      }
      if (SwingUtilities.isEventDispatchThread()) {
        if (Logging.isTraceEnabled(LOGGER)) {
          // Element 1 of a new exception's stack trace is the method that called getViewComponent;
          // the trace is only built when trace logging is on.
          final String caller = new RuntimeException().getStackTrace()[1].toString();
          Logging.logTrace("[ts#116016] getViewComponent called in EDT (Caller: " + caller + ")!", LOGGER);
        }
        GuiUtil.execute(new Runnable() {
          @Override
          public void run() {
            doGetView();
          }
        });
      } else {
        doGetView();
      }
      // Returns the panel without waiting for doGetView, so its content may still be missing at
      // this point.
      return _viewComponent;
    }

    private void doGetView() {
      // The control's component is fetched on the calling thread; only the change to the Swing
      // panel is queued.
      final Component component = _control.getComponent();
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          final JPanel viewComponent = _viewComponent;
          // The view can be torn down before the queued task runs; _viewComponent is then null and
          // nothing is added.
          if (viewComponent == null) {
            return;
          }
          // Adds the component only if the panel does not already contain it, clearing old
          // children first so the panel holds one child in CENTER.
          if (!GuiUtil.contains(component, viewComponent)) {
            if (viewComponent.getComponentCount() > 0) {
              viewComponent.removeAll();
            }
            viewComponent.add(component, BorderLayout.CENTER);
          }
          // layout
          viewComponent.revalidate();
          // Revalidate and repaint run even when the component was already present.
          viewComponent.repaint();
        }
      });
    }

    @Override
    public JComponent getStatusComponent() {
      return null; // has no status component
    }

    @Override
    public void tearDown() {
      // Only the panel reference is cleared; a doGetView task that is still queued sees null and
      // returns early.
      _viewComponent = null;
    }
  }
}
