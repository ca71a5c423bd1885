/*
 * Tree node for a body inside the global content area hierarchy. It builds on the page-store body
 * node but narrows it: only section transferables may be dropped onto it, and link drops, content
 * appending and preview are all refused. The new-leaf action icon is the global store section
 * icon; all other property lookups fall through to the inherited body behaviour.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiBody;
import de.galbevo.firstspirit.client.wizard.drop.flavors.GCASectionTransferable;

import javax.swing.Icon;

/**
 * Body zur globalen Bodyhierarchie in der globalen Inhaltsbereichshierarchie
 */

public class GuiGCABody extends GuiBody {

  /**
   * Folgende Typen von Objekten sind erlaubt, damit diese auf/in andere Elemente gedropped werden dürfen.
   */
  static final Class<?>[] ALLOWED_TRANSFERABLE_CLASSES = {GCASectionTransferable.class};

  public GuiGCABody(StoreElement eStoreElement, Icon typeIcon, String helpKey) {
    super(eStoreElement, typeIcon, helpKey);
  }


   /**
    * Always false, so no content can be appended to this body, whatever the inherited body would
    * allow.
    */
   @Override
  protected boolean canAppendContent() {
    return false;
  }

  /**
   * Returns the shared static array itself, not a copy; GuiGCASection hands out the same array, so
   * changing its contents would change what both node types accept.
   */
  @Override
  public Class<?>[] getAllowedTransferableClasses() {
    return ALLOWED_TRANSFERABLE_CLASSES;
  }


  @Override
  protected boolean isLinkDropAllowed(GuiStoreElement guiStoreElement) {
    return false;
  }

  /**
   * Only the new-leaf icon key is overridden here; every other key, including null, is passed to
   * the superclass lookup.
   */
  @Override
  public Object getProperty(String propertyName) {
    Object retval = null;
    if ("ACTION_NEW_LEAF_ICON".equals(propertyName)) {
      retval = IconLibrary.GLOBALSTORE_SECTION;
    } else {
      retval = super.getProperty(propertyName);
    }
    return retval;
  }

  public boolean canPreviewView() {
    return false;
  }

}
