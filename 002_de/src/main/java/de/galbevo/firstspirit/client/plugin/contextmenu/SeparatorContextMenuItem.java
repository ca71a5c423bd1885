package de.galbevo.firstspirit.client.plugin.contextmenu;

import javax.swing.Icon;

/**
 * Plugin item that renders a separator in the menu at the place where it was added to the list of menu entries.
 */
public enum SeparatorContextMenuItem implements JavaClientContextMenuItem
{
  /**
   * The instance of the separator item.
   */
  INSTANCE;

  /**
   * A separator has no label.
   *
   * @param context The menu context (not used).
   * @return An empty {@link String}.
   */
  @Override
  public final String getLabel( final ContextMenuContext context )
  {
    // Returns an empty label rather than null.
    return "";
  }

  /**
   * A separator has no icon.
   *
   * @param context The menu context (not used).
   * @return {@code null}.
   */
  @Override
  public final Icon getIcon( final ContextMenuContext context )
  {
    // Callers must accept a null icon from this item.
    return null;
  }

  /**
   * Returns {@code false}, because a separator cannot be selected.
   *
   * @param context The menu context (not used).
   * @return {@code false}.
   */
  @Override
  public final boolean isEnabled( final ContextMenuContext context )
  {
    // A separator is never chosen, so it never triggers an action.
    return false;
  }

  /**
   * A separator is always displayed in the context menu.
   *
   * @param context The menu context (not used).
   * @return {@code true}.
   */
  @Override
  public final boolean isVisible( final ContextMenuContext context )
  {
    // The context is ignored, so a separator is shown for every selection.
    return true;
  }
}
