package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;

import javax.swing.Icon;

/**
 * An item of the external preview menu, opening the url provided by 'getUrl()'.
 */
public interface ExternalPreviewItem extends Item<ExternalPreviewContext> {
  /**
   * Label of the item.
   *
   * @param context the plugin context
   * @return the label of the item.
   */
  String getLabel(ExternalPreviewContext context);

  /**
   * Icon of the item.
   *
   * @param context the plugin context
   * @return the icon of the item.
   */
  Icon getIcon(ExternalPreviewContext context);

  /**
   * Returns type of browser which should be used to open URL from 'getUrl'.
   *
   * @return the browser type.
   */
  EngineType getBrowserType();

  /**
   * Returns the URL which should be opened in the browser from getBrowserType.
   *
   * @param context the plugin context
   * @return the URL to preview.
   */
  String getUrl(ExternalPreviewContext context);

}
