/*
 * Provides icons for store elements, element classes, media extensions and icon names by passing
 * each call to a static helper in StoreElementIcons, IconLibrary or GuiUtil. The held GuiHost is
 * used only for the two per-element lookups, one of which asks for delayed loading.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconAgentImpl implements IconAgent {

  private final GuiHost _guiHost;


  public IconAgentImpl(final GuiHost guiHost) {
    _guiHost = guiHost;
  }


  @Override
  public ImageIcon getIcon(final IDProvider item, final Language lang) {
    return GuiUtil.getIcon(_guiHost, item, lang);
  }

  @Override
  public Icon getSimpleIcon(final Class<? extends StoreElement> clazz) throws NoSuchElementException {
    return StoreElementIcons.getSimpleIcon(clazz);
  }

  @Override
  public Icon getIcon(final Class<? extends StoreElement> clazz) throws NoSuchElementException {
    return StoreElementIcons.getIcon(clazz);
  }

  @Override
  public ImageIcon getExtensionBasedIcon(final Media media, final Language lang, final boolean small) {
    return StoreElementIcons.getExtensionBasedIcon(media, lang, small);
  }

  @Override
  public ImageIcon getExtensionBasedTinyIcon(final Media media, final Language language) {
    return StoreElementIcons.getExtensionBasedTinyIcon(media, language);
  }

  @Override
  public ImageIcon getIcon(final String iconName) {
    return IconLibrary.getIcon(iconName);
  }

  @Override
  public ImageIcon getIconDelayed(final IDProvider item, final Language lang) {
    // The extra true argument marks the lookup as delayed, in contrast to the call in getIcon
    // above.
    return GuiUtil.getIcon(_guiHost, item, lang, true);
  }

  @Override
  public boolean isDelayed(final ImageIcon icon) {
    // ImageIcon does not override equals, so this is an identity check: only the shared
    // loaderProgress24x24 instance counts as delayed, and null gives false.
    return IconLibrary.loaderProgress24x24.equals(icon);
  }
}
