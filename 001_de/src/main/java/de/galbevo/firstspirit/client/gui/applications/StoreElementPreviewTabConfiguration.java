package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.RefreshableConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.StyleAware;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Font;
import java.util.Locale;

import javax.swing.Icon;

/**
 * A preview tab configuration for store elements.
 */
public class StoreElementPreviewTabConfiguration extends AbstractTabConfiguration implements StyleAware,
  RefreshableConfiguration
{
  private final SpecialistsBroker _broker;
  private final BrowserFactory _browserEngine;

  private StoreElementPreviewView _view;

  private GuiStoreElement _element;

  /**
   * Constructs a new StoreElementPreviewTabConfiguration
   *
   * @param brokerArg       the specialists broker
   * @param browserEngineArg the preview engine the view should be constructed with
   */
  public StoreElementPreviewTabConfiguration(final SpecialistsBroker brokerArg,
    final BrowserFactory browserEngineArg)
  {
    super(brokerArg.requireSpecialist(LocalizationAgent.TYPE).getMessage(
      "de.galbevo.firstspirit.client.template.globalTab_Preview"));

    _broker = brokerArg;
    _browserEngine = browserEngineArg;

    // beStatic is called once while the configuration is built, before any view exists.
    beStatic();
  }

  /**
   * Gets the gui store element this configuration's view shall reside in
   *
   * @return the gui store element
   */
  public GuiStoreElement getGuiStoreElement()
  {
    return _element;
  }

  /**
   * Sets the gui store element this configuration's view shall reside in
   *
   * @param elementArg the gui store element
   */
  public void setGuiStoreElement(final GuiStoreElement elementArg)
  {
    _element = elementArg;
  }

  @Override
  public TabView getView()
  {
    // The view is created lazily on first request and reused afterwards; refresh and tearDown do
    // nothing until it exists.
    if (_view == null)
    {
      _view = new StoreElementPreviewView(_broker, _browserEngine, this);
    }
    return _view;
  }

  @Override
  public void refresh()
  {
    if (_view != null)
    {
      _view.refresh();
    }
  }

  public Store.Type getStoreType()
  {
    // The store type is null while no element is set, and the colour, style name and menu icon
    // below then all return null too.
    return getGuiStoreElement() == null ? null : getGuiStoreElement().getStoreType();
  }

  @Override
  public Color getColor(ColorType typeArg)
  {
    return getStoreType() == null ? null : GUIResources.getColor(getStoreType(), typeArg.getKey());
  }

  @Override
  public int getFontStyle()
  {
    return Font.PLAIN;
  }

  @Override
  public Icon getMenuIcon()
  {
    return getGuiStoreElement() == null ? null : getGuiStoreElement().getIcon();
  }

  @Override
  public boolean isSmallTab()
  {
    return false;
  }

  @Override
  public String getStyleName()
  {
    // Locale.ENGLISH keeps the lower-cased style name independent of the default locale, so a
    // Turkish locale cannot change letters such as "I".
    return getStoreType() == null ? null : getStoreType().getName().toLowerCase(Locale.ENGLISH);
  }

  @Override
  public void tearDown()
  {
    if (_view != null)
    {
      _view.tearDown();
    }
  }
}
