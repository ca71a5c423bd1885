package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.ui.common.popup.PopupMenuContainer;

/**
 * Control aspect that is to be implemented by data access plugins that like the tree to provide context
 * menu items.
 *
 */
public interface ContextMenuComposing<D>
{
  /**
   * Aspect per session that is used in {@link #compose(PopupMenuContainer, ContextMenuHost)}.
   */
  static final SessionAspectType<ContextMenuComposing> TYPE = SessionAspectType.create( ContextMenuComposing.class );

  /**
   * Provides menu items via the given container.
   *
   * @param menuContainer the container for menu items
   * @param host the host that gives access to the elements the menu item shall be applied to
   */
  void compose( final PopupMenuContainer menuContainer, final ContextMenuHost<D> host );
}
