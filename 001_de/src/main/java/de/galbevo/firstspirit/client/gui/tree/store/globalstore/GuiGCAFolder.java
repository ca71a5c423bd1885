/*
 * Folder node of the global content area hierarchy, built on the page-store folder node. It
 * accepts dropped pages and folders of this hierarchy and represents itself as a folder
 * transferable. New leaves and subfolders are created through the underlying global content area
 * folder, and each new subfolder is mapped back to its tree node through the host. getElement
 * casts the store element, so the node must wrap a global content area folder.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPageFolder;
import de.galbevo.firstspirit.client.wizard.drop.flavors.GCAFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.GCAPageTransferable;

import java.util.Map;

import javax.swing.Icon;

/**
 * Folder der globalen Inhaltsbereichshierarchie
 */

public class GuiGCAFolder
    extends GuiPageFolder {

  /**
   * Drop whitelist for this folder: global content area pages and folders only; sections are
   * handled by GuiGCABody and GuiGCASection.
   */
  private static final Class[] ALLOWED_TRANSFERABLE_CLASSES = new Class[]{GCAPageTransferable.class, GCAFolderTransferable.class};

  public GuiGCAFolder(StoreElement eStoreElement, Icon typeIcon, String helpKey) {
    super(eStoreElement, typeIcon, helpKey);
  }

  /**
   * Always false, unlike what the inherited page folder may report.
   */
  @Override
  public boolean hasFolderChildUid() {
    return false;
  }

  /**
   * The text and tooltip of the new-leaf action both resolve the same resource key, so they show
   * the same message; the icon is the global store page icon, and any other key goes to the
   * superclass.
   */
  @Override
  public Object getProperty(String key) {
    Object value;
    if ("ACTION_NEW_LEAF_TEXT".equals(key)) {
      value = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddGlobalContentAreaMsg");
    } else {
      if ("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
        value = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddGlobalContentAreaMsg");
      } else {
        if ("ACTION_NEW_LEAF_ICON".equals(key)) {
          value = IconLibrary.GLOBALSTORE_PAGE;
        } else {
          value = super.getProperty(key);
        }
      }
    }
    return value;
  }

  /**
   * Creates a global content area page rather than an ordinary page, passing the name, template
   * and per-language display names through unchanged.
   */
  protected Page _appendLeaf(String name, Template template, Map<Language, String> mLang2DisplayName) throws LockException, ElementDeletedException {
    return getElement().createGCAPage(name, template, true, mLang2DisplayName);
  }

  @Override
  public Class[] getAllowedTransferableClasses() {
    return ALLOWED_TRANSFERABLE_CLASSES;
  }

  /**
   * Liefert die Klasse, die dieses Element für den Transfer, z.B. auf andere Elemente per Drop, darstellt.
   *
   * @return Klasse, die für den Transfer verwendet wird.
   */
  @Override
  public Class<?> getTransferableRepresentationClass() {
    return GCAFolderTransferable.class;
  }


  /**
   * Plain cast: a ClassCastException follows if the wrapped store element is not a GCAFolder.
   */
  private GCAFolder getElement() {
    return (GCAFolder) getStoreElement();
  }

   /**
    * The folder is created in the store first; the host then supplies the tree node for it, and
    * that node is returned.
    */
   @Override
  public GuiStoreElement createFolder(String folderUid, Map<Language, String> lang2displayName) throws LockException, ElementDeletedException {
    return getHost().getGuiStoreElement(getElement().createGCAFolder(folderUid, lang2displayName, true));
  }
}
