/*
 * Item with a selected state that can be set for each context and reported to a registered
 * selection listener.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

public interface ToggleablePluginItem<C extends BaseContext> {

  void setSelectionListener(SelectionListener toggleable);

  void setSelected(C context, boolean b);

  interface SelectionListener {
    void onSelectionChange(boolean b);
  }

}
