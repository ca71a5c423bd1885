/*
 * Presents a Swing application configuration as an application tab view whose content the
 * configuration's component factory supplies. On the first getViewComponent call it builds the
 * panel: it records a tracking event named after the factory class, asks the factory for the
 * component, and shows an error component if creation throws. tearDown hands the created component
 * back to the factory for disposal.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.gui.ErrorComponent;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.report.tracking.HitBuilders;
import de.galbevo.firstspirit.report.tracking.HitCategory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wraps a SwingApplicationConfiguration with its originator as SwingApplication.
 *
 *
 * @see SwingApplicationConfiguration
 */
public class SwingApplicationImpl implements SwingApplication, ApplicationTabView<SwingApplication>
{
  private JPanel _panel;

  /**
   * Taken from the configuration at construction; used for creation, for the tracking names, and
   * for dispose.
   */
  private SwingApplicationConfiguration.ComponentFactory<Component> _componentFactory;
  /**
   * Set only when createComponent succeeds, so it stays null when the error component is shown.
   */
  private Component _component;

  public SwingApplicationImpl(final SwingApplicationConfiguration configArg)
  {
    _componentFactory = configArg.getComponentFactory();
  }

  @Override
  public SwingApplication getApplication()
  {
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setContext(final TabContext ctxArg)
  {
    // nothing to do..
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getViewComponent()
  {
    // The panel is built once; later calls return the same panel.
    if (_panel == null)
    {
      _panel = new JPanel(new BorderLayout());

      Component component;
      try
      {
        // The tracking screen name is the class name of the active window, or "Unknown" when there
        // is none.
        final Window activeWindow = GuiUtil.getActiveWindow(null);
        final String screenName;
        if (activeWindow != null)
        {
          screenName = activeWindow.getClass().getName();
        }
        else
        {
          screenName = "Unknown";
        }
        try
        {
          // nameUUIDFromBytes derives the same event id each time for the same factory class name;
          // any runtime failure while tracking is swallowed so that creation still happens.
          new HitBuilders.EventBuilder()
            .setUUID(UUID.nameUUIDFromBytes(_componentFactory.getClass().getName().getBytes()))
            .setCategory(HitCategory.SA.name())
            .setLabel(this.getClass().getName())
            .setAction(_componentFactory.getClass().getName())
            .setScreenName(screenName)
            .build().track(
            GuiHostDelegatingSpecialistsBroker.from(LookUp.getNotNull(GuiHost.class)));
        }
        catch (RuntimeException ignored)
        {
          // tracking is optional; the component is still created
        }

        // The component is created only after the tracking attempt.
        _component = _componentFactory.createComponent();
        component = _component;
      }
      catch (RuntimeException e)
      {
        // The message names the failing factory class; for example, a factory MyFactory yields
        // "...ComponentFactory 'MyFactory' caused an error during #createComponent()".
        final String snConfigName = _componentFactory.getClass().getName();
        final String factoryName = SwingApplicationConfiguration.ComponentFactory.class.getName();
        final StringBuilder errConfig = new StringBuilder();
        errConfig.append(factoryName);
        errConfig.append(" '");
        errConfig.append(snConfigName);
        errConfig.append("' caused an error during #createComponent()");
        final ErrorComponent comp = new ErrorComponent(errConfig.toString(), e, LookUp.getNotNull(GuiHost.class));
        comp.initError();
        component = comp.getComponent();
      }
      // Either the real component or the error component fills the panel's center.
      _panel.add(component, BorderLayout.CENTER);
    }
    return _panel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getStatusComponent()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void tearDown()
  {
    // Only a successfully created component is passed to dispose.
    if (_component != null)
    {
      _componentFactory.dispose(_component);
    }
  }
}
