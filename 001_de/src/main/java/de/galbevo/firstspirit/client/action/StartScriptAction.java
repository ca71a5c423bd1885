package de.galbevo.firstspirit.client.action;

import de.galbevo.firstspirit.access.ContextProvider;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.JavaClientScriptUtil;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;
import de.galbevo.firstspirit.store.access.templatestore.ScriptImpl;

import java.awt.event.ActionEvent;

/**
 * Shortcut action starts script via Keymap
 */
public class StartScriptAction extends ShortcutAction<Script>
{
  /**
   * @param host gui host
   * @param shortcut keyboard shortcut
   * @param element project script
   * @param scope action scope
   */
  private StartScriptAction(final GuiHost host, final Shortcut shortcut, final Script element, final ActionManager.ActionScope scope)
  {
    super(host, shortcut, element, scope);
  }

  /**
   * Establishes keyboard-shortcut for given script.
   * @param host gui host
   * @param shortcut keyboard shortcut
   * @param element project script
   */
  public static void register(final GuiHost host, final Shortcut shortcut, final Script element)
  {
    // One action per scope in SCOPES, meaning GLOBAL and TREE. Each one registers itself and
    // shares the keymap entry.
    for(final ActionManager.ActionScope scope : SCOPES)
    {
      final StartScriptAction action = new StartScriptAction(host, shortcut, element, scope);
      action.setUp();
    }
  }

  @Override
  protected boolean calculateEnabled()
  {
    final GuiStoreElement currentGuiStoreElement = getCurrentGuiStoreElement();
    if(currentGuiStoreElement != null)
    {
      final Script script = getStoreElement();
      // The script context is supplied lazily, so it is only built if the visibility check asks
      // for it.
      return ScriptUtil.evaluateVisibility(script, () -> getScriptContext(currentGuiStoreElement, getHost(), script));
    }
    return false;
  }

  /**
   * Getter helper for singe gui store element base, maybe null value
   * @return gui store element or null
   */
  private GuiStoreElement getCurrentGuiStoreElement()
  {
    final GuiStoreElement[] nodes = getStoreNodes();
    // Enabled only for exactly one selected node. None or several nodes give null, which disables
    // the action.
    if(nodes.length == 1)
    {
      return nodes[0];
    }
    return null;
  }

  @Override
  public void actionPerformed(final ActionEvent ae)
  {
    track(ae);
    final GuiStoreElement currentGuiStoreElement = getCurrentGuiStoreElement();
    // The state is checked again at trigger time, because the shortcut can fire even when the
    // cached enabled state is out of date.
    if(currentGuiStoreElement != null && calculateEnabled())
    {
      // The cast assumes every Script passed to register is a ScriptImpl. Any other implementation
      // fails here with a ClassCastException.
      JavaClientScriptUtil.execute((ScriptImpl)getStoreElement(), getScriptContext(currentGuiStoreElement, getHost(), getStoreElement()));
    }
  }

  /**
   * Creates a scripting context for script specific context.
   * @param treeNode scripting context provider
   * @param host gui host
   * @param script scripting context specific provider, maybe null
   * @return gui script context instance
   */
  private static GuiScriptContext getScriptContext(final GuiStoreElement treeNode, final GuiHost host, final Script script)
  {
    final GuiScriptContext context;
    // Nodes that supply their own context take precedence. Otherwise a default context is built
    // around the node's store element.
    if(treeNode instanceof ContextProvider)
    {
      context = ((ContextProvider)treeNode).getScriptContext(host, script);
    }
    else
    {
      context = GuiScriptContextImpl.createContext(host, script, treeNode.getStoreElement());
    }
    return context;
  }
}
