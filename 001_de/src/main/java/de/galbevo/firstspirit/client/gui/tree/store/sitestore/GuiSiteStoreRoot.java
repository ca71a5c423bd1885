package de.galbevo.firstspirit.client.gui.tree.store.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;

import javax.swing.Icon;

/**
 * Die GUI-Repraesentation des SiteStoreRoot.
 *
 */
public class GuiSiteStoreRoot extends GuiPageRefFolder implements GuiStoreRoot {
  /**
   * Erzeugt eine neue GUI-Representation des Root fuer den Sitestore.
   *
   * @param storeElement Das entsprechende StoreElement
   * @param icon Das GrundIcon fuer diesen GuiStoreElement
   * @param helpKey Der HelpContext fuer dieses Element
   */
  public GuiSiteStoreRoot(StoreElement storeElement, Icon icon, String helpKey) {
    super(storeElement, icon, helpKey);
  }
  /**
   * Liefert das Label für diesen GuiStoreElement.
   * @return <code>String</code> mit dem Label
   */
  @Override
  public String getLabel() {
    String label = getHost().getResourceBundle().getString("fs-resource.fs.stores_siteStore");
    // The UID is appended in parentheses only when the host shows UIDs and an element exists, as
    // in "Site store (root)".
    if(getHost().showUidAsTreeLabel()) {
      final StringBuilder builder = new StringBuilder(label);

      IDProvider element = getStoreElement();
      if(element != null) {
        builder.append(" (").append(element.getUid()).append(')');
      }
      return builder.toString();
    }
    return label;
  }

  @Override
  public String getLanguageSpecificLabel() {
    // The root has no language specific name, so the same label is returned for every language.
    return getLabel();
  }

  @Override
  public void setLabel(final Language language, String newValue) {
  }
  @Override
  public Class<?> getTransferableRepresentationClass() {
    // With no transferable representation, the root itself cannot be dragged.
    return null;
  }

  /**
   * Darf der Root umbenannt werden? Nein es geht um den ROOT
   * @return <code>false</code>
   */
  @Override
  public boolean canRename() {
    return false;
  }

  /**
   * Darf der Root gelöscht werden? Nein, es geht um den root
   * @return <code>false</code>
   */
  @Override
  public boolean canDelete() {
    return false;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public boolean isLockSupported() {
    return true;
  }

  /**
   * Erweiterte Properties fuer Erzeugung und Management des GuiStoreElements.
   * @param key der Propertyname
   * @return Der Propertywert
   */
  @Override
  public Object getProperty(String key) {
    if("ACTION_NEW_LEAF_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddPageRefMsg");
    } else if("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddPageRefMsg");
    } else if("ACTION_NEW_LEAF_ICON".equals(key)) {
      return IconLibrary.SITESTORE_PAGEREF;
    } else if("ACTION_NEW_NODE_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddSiteNodeMsg");
    } else if("ACTION_NEW_NODE_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddSiteNodeMsg");
    }
    return super.getProperty(key);
  }

  @Override
  public Icon getIcon() {
    // A fixed root icon replaces the store element icon the parent class returns.
    return IconLibrary.SITESTORE_ROOT;
  }
}
