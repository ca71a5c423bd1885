/*
 * Tree node for the URL properties document. It shows a fixed localized label for every language
 * and refuses deleting, renaming and creating folders or leaves. It does not override canChange,
 * so whether the element can be changed is left to the base class.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;

import javax.swing.Icon;

/**
 * Gui Representation des URLProperties Dokument Elementes
 */
public class GuiURLProperties
        extends AbstractGuiStoreElement {

    public GuiURLProperties(StoreElement eStoreElement, Icon typeIcon, String helpKey) {
        super(eStoreElement, typeIcon, helpKey);
    }

    public String getLabel() {
        return getHost().getResourceBundle().getString("fs-resource.fs.stores.globalstore_URLSettings");
    }

    public String getLanguageSpecificLabel() {
        return this.getLabel();
    }

    public boolean canDelete() {
        return false;
    }

    public boolean canRename() {
        return false;
    }

    public boolean canCreateFolder() {
        return false;
    }

    public boolean canCreateLeaf() {
        return false;
    }
}
