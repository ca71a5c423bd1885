package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.store.Store;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * The small variant of the {@link StoreHoverButton} for small (e.g. 16x16) icons, with less
 * space around the icon.
 */
public class StoreHoverButtonSmall extends StoreHoverButton
{
  private static final long serialVersionUID = 0L;

  public StoreHoverButtonSmall(final Icon icon)
  {
    super(icon);
  }

  public StoreHoverButtonSmall(final Store.Type storeType, final Icon icon)
  {
    super(storeType, icon);
  }

  public StoreHoverButtonSmall(final Action action, final Store.Type storeType, final Icon icon)
  {
    super(action, storeType, icon);
  }

  @Override
  int getPadding()
  {
    // Runs during the superclass constructor, so it returns a constant. A 16x16 icon becomes
    // 18x18.
    return 2;
  }
}
