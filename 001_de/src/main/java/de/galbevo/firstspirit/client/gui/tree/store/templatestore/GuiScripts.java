/*
 * Root node of the scripts area in the template store tree. It behaves like a script folder but
 * has a fixed, bundle-provided label. It cannot be renamed or deleted, ignores label changes and
 * offers no transferable class of its own, while still accepting script and script-folder drops.
 * New subfolders are created through the Scripts store element instead of a ScriptFolder.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.util.Map;

import javax.swing.Icon;

/**
 * Ein Gui-Element, welches das Gui-Pendant zu einem Scripts-Element aus dem TemplateStore ist.
 * {@link de.galbevo.firstspirit.access.store.templatestore.Scripts}
 *
 */

public class GuiScripts extends GuiScriptFolder {

    public GuiScripts(StoreElement in_objTemplate, Icon icon, String helpKey)
    {
        super(in_objTemplate, icon, helpKey);
    }

    //##########################################################################################################
    //################################### Interface Ueberschreibungen ###########################################
    //##########################################################################################################
    @Override
    public String getLabel() {
        return getHost().getResourceBundle().getString("fs-resource.fs.stores.templatestore_Scripts");
    }

    @Override
    public String getLanguageSpecificLabel() {
        // The fixed bundle label is returned for every language.
        return getLabel();
    }

    /**
     * The label is fixed by the bundle key, so a display name set here is dropped.
     */
    @Override
    public void setLabel(Language in_objLanguage, String in_sDisplayName) {
        // nothing to do here
    }

    @Override
    public boolean canDelete()
    {
        return false;
    }

    @Override
    public boolean canRename()
    {
        return false;
    }

    @Override
    public GuiStoreElement createFolder(String in_sUID, Map<Language, String> in_objDisplayNames) throws LockException, ElementDeletedException {
        // Casts to Scripts instead of the parent's ScriptFolder, so this node must wrap a Scripts
        // element or the call fails with a ClassCastException.
        return getGuiStoreElement(((Scripts)getStoreElement()).createScriptFolder(in_sUID, in_objDisplayNames));
    }

    @Override
    public Class getTransferableRepresentationClass() {
        // Null: the root node offers no transferable class.
        return null;
    }

    @Override
    public Class[] getAllowedTransferableClasses()
    {
        // Returns the same array as the parent, so drops onto the root accept script templates and
        // script folders.
        return ALLOWED_TRANSFERABLE_CLASSES;
    }
}
