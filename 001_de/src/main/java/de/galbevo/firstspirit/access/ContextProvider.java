package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.templatestore.Script;

/**
 * An implementation of this interface provides {@link GuiScriptContext}s from the interactive UI.
 */
public interface ContextProvider {
  /**
   * Supplies the context used to run the given script inside the given GUI host.
   */
  public abstract GuiScriptContext getScriptContext(final GuiHost guihost, final Script script);
}
