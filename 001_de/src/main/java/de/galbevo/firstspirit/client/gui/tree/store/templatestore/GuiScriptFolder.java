/*
 * Tree node for a folder of script templates. New subfolders and scripts are created in the
 * wrapped store element and then mapped back to GUI nodes. Before creating a script, createChild
 * asks the user for a name through a naming dialog and refuses to create anything inside a locked
 * package. Drops accept script and script-folder transferables. getProperty supplies the text,
 * tooltip and icon of the new-script action and passes all other keys to the superclass.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ScriptContainer;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.ScriptTemplateFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.ScriptTemplateTransferable;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;

import java.util.Map;

import javax.swing.Icon;

/**
 * Ein Gui-Element, welches das Gui-Pendant zu einem ScriptFolder-Element aus dem TemplateStore ist.
 * {@link de.galbevo.firstspirit.access.store.templatestore.ScriptFolder}
 *
 */

public class GuiScriptFolder extends AbstractGuiTemplateFolder {

    /**
     * Accepted drop flavours: script templates and script template folders. The subclass
     * GuiScripts returns this same array.
     */
    static final Class[] ALLOWED_TRANSFERABLE_CLASSES = new Class[]{ScriptTemplateTransferable.class, ScriptTemplateFolderTransferable.class};

    public GuiScriptFolder(StoreElement in_objTemplate, Icon icon, String helpKey)
    {
        super(in_objTemplate, icon, helpKey);
    }

    //##########################################################################################################
    //################################### Interface Ueberschreibungen ###########################################
    //##########################################################################################################
    @Override
    public GuiStoreElement createFolder(String in_sUID, Map<Language, String> in_objDisplayNames) throws LockException, ElementDeletedException {
        // The cast assumes the wrapped element is a ScriptFolder; the new folder gets the given
        // UID and one display name per language from the map.
        final ScriptFolder aFolder = ((ScriptFolder)getStoreElement()).createScriptFolder(in_sUID, in_objDisplayNames);
        return getGuiStoreElement(aFolder);
    }

    @Override
    public StoreElement createChild() throws LockException, ElementDeletedException{
        // When getResult is false, nothing is created and null is returned without touching the
        // store.
        final NamingNodeDialog aND = new NamingNodeDialog(getHost(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NewMenuScriptMsg"));
        if(aND.getResult())
        {
            final IDProvider node = getStoreElement();
            // Creation under an element that belongs to a locked package is refused with an error
            // dialog and a null result.
            if (PackageHelper.elementIsPartOfLockedPackage(node, getBroker())) {
                PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
                return null;
            }

            final NamingNodeComponent.NamingResultProperties result = aND.getResultProperties();

            // The dialog's UID suggestion is used unchanged as the new script's UID.
            final String aUID = result.getUidSuggestion();

            // Cast to ScriptContainer rather than ScriptFolder, which is all createScript needs.
            final ScriptContainer objScriptFolder = (ScriptContainer)getStoreElement();
            // The display names come per language from the dialog; LockException or
            // ElementDeletedException from the store propagate to the caller.
            return objScriptFolder.createScript(aUID, result.getLanguage2displayNameMapping(), true);
        }
        return null;
    }

    @Override
    public Class getTransferableRepresentationClass() {
        return ScriptTemplateFolderTransferable.class;
    }


    @Override
    public Class[] getAllowedTransferableClasses()
    {
        return ALLOWED_TRANSFERABLE_CLASSES;
    }

    //##########################################################################################################
    //##################################### Eigene Methoden #####################################################
    //##########################################################################################################
    @Override
    public Object getProperty(String in_sPropertyName)
    {
        // The text and tooltip of the new-leaf action share one bundle text.
        if("ACTION_NEW_LEAF_TEXT".equals(in_sPropertyName))
        {
            return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NewMenuScriptMsg");
        }
        else if("ACTION_NEW_LEAF_TOOLTIP".equals(in_sPropertyName))
        {
            return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NewMenuScriptMsg");
        }
        else if("ACTION_NEW_LEAF_ICON".equals(in_sPropertyName))
        {
            return IconLibrary.TEMPLATESTORE_SCRIPT;
        }
        else
        {
            // Any other key, including null, goes to the superclass, since equals on the literal
            // is false for null.
            return super.getProperty(in_sPropertyName);
        }
    }
}
