/*
 * Tree node for a folder of format templates that lets the user create sub-folders, format
 * templates, table format templates and style templates, and accepts the matching drag-and-drop
 * flavours. createFolder passes its arguments straight to the container. The other creation paths
 * first show a NamingNodeDialog, return null on cancel and refuse to create anything while the
 * folder belongs to a locked package. createChild rewrites the uid and returns the store element.
 * The table and style variants return the new tree node after selecting it and taking its lock.
 * getProperty points the generic new-leaf action at format-template creation.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateContainer;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.FormatTemplateFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.FormatTemplateTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.StyleTemplateTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.TableFormatTemplateTransferable;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * GUI representation of a format folder.
**/
public class GuiFormatTemplateFolder
    extends AbstractGuiTemplateFolder
{
    /**
     * Drop flavours accepted by this folder: format templates, table format templates, style
     * templates and format template folders; GuiFormatTemplates returns this same array.
     */
    static final Class[] ALLOWED_TRANSFERABLE_CLASSES = {
            FormatTemplateTransferable.class, TableFormatTemplateTransferable.class,
            StyleTemplateTransferable.class, FormatTemplateFolderTransferable.class};


    /**
     * Creates a new node for GuiFormatTemplateFolder.
     *
     * @param   theElement
     *          the store element
     * @param   icon
     *          the node icon
     * @param   helpKey
     *          the help key
     */
    public GuiFormatTemplateFolder(StoreElement theElement,
                                   Icon icon,
                                   String helpKey)
    {
        super(theElement, icon, helpKey);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public GuiStoreElement createFolder(String uidSuggestion, Map<Language, String> lang2displayName)
        throws LockException, ElementDeletedException
    {
        // Creates the sub-folder in the underlying container from the uid suggestion and the
        // per-language display names, then maps the new store element to its tree node;
        // LockException and ElementDeletedException reach the caller unchanged.
        return getGuiStoreElement(
            ((FormatTemplateContainer)getStoreElement()).createFormatTemplateFolder(uidSuggestion, lang2displayName));
    }


    /**
     * Asks the user for the uid and display name of a new item to be created.
     *
     * @return  the new store element.
     * @throws  LockException if creation was not possible because of a lock.
     * @throws  ElementDeletedException if element is deleted
     */
    @Override
    public StoreElement createChild()
        throws LockException, ElementDeletedException
    {
        // The dialog collects the uid and the display name for each language; its title comes from
        // the host's resource bundle.
        NamingNodeDialog dlg = new NamingNodeDialog(getHost(),
                                                    getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_createFormatTemplateTitle"));
        // the uids of all existing format templates are forbidden
        final Set<String> forbidden = new HashSet<String>();
        // The set is filled from the FormatTemplate children of the store, fetched with the second
        // argument true, and handed to the dialog together with an empty initial uid.
        for (final FormatTemplate template : getStore().getChildren(FormatTemplate.class, true))
        {
            forbidden.add(template.getUid());
        }
        dlg.setUniqueIdentifier("", forbidden);

        // A false result means the user cancelled; the store is then left untouched and null is
        // returned.
        if (dlg.getResult())
        {
            final IDProvider storeElement = getStoreElement();
            // A folder inside a locked package cannot receive new elements; an error dialog is
            // shown and null is returned.
            if (PackageHelper.elementIsPartOfLockedPackage(storeElement, getBroker()))
            {
                PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
                return null;
            }

            final NamingNodeComponent.NamingResultProperties resultProps = dlg.getResultProperties();
            String uidSuggestion = resultProps.getUidSuggestion();

            // Leading digits and underscores are removed one at a time and appended to the end in
            // the same order, e.g. "12_abc" becomes "abc12_".
            String illegalStart = "0123456789_";
            StringBuffer illegalChars = new StringBuffer();
            while (uidSuggestion.length() > 0 && illegalStart.indexOf(uidSuggestion.charAt(0)) != -1)
            {
                illegalChars.append(uidSuggestion.charAt(0));
                uidSuggestion = uidSuggestion.substring(1);
            }
            // If only such characters or whitespace were entered, e.g. "123" or "_ ", no template
            // is created and null is returned.
            if (uidSuggestion.trim().length() == 0)
            {
                return null;
            }
            else
            {
                uidSuggestion = uidSuggestion + illegalChars;
            }

            try
            {
                // The rewritten uid goes to the container with false as third argument; a
                // DuplicateReferenceNameException raised there is shown as a localized error and
                // null is returned.
                return ((FormatTemplateContainer)getStoreElement()).createFormatTemplate(uidSuggestion, resultProps.getLanguage2displayNameMapping(), false);
            }
            catch (final DuplicateReferenceNameException e)
            {
                CMSDialog.showErrorDialog(getHost().getLocalizedMessage(e));
                return null;
            }
        }
        return null;
    }


    /** {@inheritDoc} */
    @Override
    public Class getTransferableRepresentationClass()
    {
        return FormatTemplateFolderTransferable.class;
    }


    @findbugs.SuppressWarnings("EI_EXPOSE_REP")
    @Override
    public Class[] getAllowedTransferableClasses()
    {
        // Returns the shared static array itself, so a caller that modifies it changes the
        // flavours for every instance of this class and of GuiFormatTemplates.
        return ALLOWED_TRANSFERABLE_CLASSES;
    }


    /**
     * Assumes this node wraps a FormatTemplateContainer, as every creation method here does; any
     * other store element would raise ClassCastException.
     */
    private FormatTemplateContainer getFormatTemplateContainer()
    {
        return (FormatTemplateContainer) getStoreElement();
    }


    /**
     * Asks for a uid and display names, creates a table format template in this folder, then
     * selects and locks its node; returns that node, or null on cancel, locked package, lock
     * conflict or deleted folder.
     */
    public GuiStoreElement addNewTableFormatTemplate()
    {
        final NamingNodeDialog dlg = new NamingNodeDialog(getHost(), getHost()
            .getResourceBundle()
            .getString("fs-resource.fs.client.gui.tree.store.templatestore."
                       + "GuiFormatTemplateFolder_CreateTableFormatTemplate"));
        if (dlg.getResult())
        {
            try
            {
                // Here the locked-package check runs inside the try, unlike in
                // addNewStyleTemplate, but it ends the same way with an error dialog and null.
                if (PackageHelper.elementIsPartOfLockedPackage(getStoreElement(), getBroker()))
                {
                    PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
                    return null;
                }

                final NamingNodeComponent.NamingResultProperties properties = dlg.getResultProperties();
                final String suggestion = properties.getUidSuggestion();
                final Map<Language, String> lang2DisplayMap = properties.getLanguage2displayNameMapping();
                // The uid suggestion is passed on unchanged, without the leading-digit rewrite
                // done in createChild.
                final TableFormatTemplate newTemplate =
                        getFormatTemplateContainer().createTableFormatTemplate(suggestion, true, lang2DisplayMap);
                final GuiStoreElement newGuiTemplate = getGuiStoreElement(newTemplate);
                // If the new element has no tree node, null is returned and nothing is selected or
                // locked.
                if (newGuiTemplate == null)
                {
                    return null; // should not happen
                }
                newGuiTemplate.selectNode();
                // The lock is taken only when the node supports locking and is not already locked;
                // any failure is logged and the new node is still returned.
                try
                {
                    if (newGuiTemplate.isLockSupported())
                    {
                        if (!newGuiTemplate.isLocked())
                        {
                            newGuiTemplate.setLock(true);
                        }
                    }
                }
                catch (Exception e)
                {
                    Logging.logError("unexpected -" + e, e, GuiSchema.class);
                }
                return newGuiTemplate;
            }
            catch (final LockException ex)
            {
                // The inherited lock handler runs first, then the message names this folder by
                // label and id together with the login of the user holding the lock.
                handleLockException(ex);
                final String user = ex.getUserLoginName();
                final String nodemsg = getLabel() + " (ID=" + getId() + ")";
                final String msg = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg, user);
                CMSDialog.showErrorDialog(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n" + msg);
                return null;
            }
            catch (ElementDeletedException e)
            {
                // A deleted element reuses the lock-error texts, filling the node message without
                // a user name.
                final String nodemsg = getLabel() + " (ID=" + getId() + ")";
                final String msg = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg);
                CMSDialog.showErrorDialog(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n" + msg);
                return null;
            }
        }
        return null;
    }


    /**
     * Same flow as addNewTableFormatTemplate, but creates a style template and checks the locked
     * package before entering the try block.
     */
    public GuiStoreElement addNewStyleTemplate()
    {
        final NamingNodeDialog dlg = new NamingNodeDialog(getHost(), getHost().getResourceBundle().getString(
            "fs-resource.fs.client.gui.tree.store.templatestore." + "GuiFormatTemplateFolder_CreateStyleTemplate"));
        if (dlg.getResult())
        {
            final IDProvider storeElement = getStoreElement();
            if (PackageHelper.elementIsPartOfLockedPackage(storeElement, getBroker()))
            {
                PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
                return null;
            }

            try
            {
                final NamingNodeComponent.NamingResultProperties properties = dlg.getResultProperties();
                final String suggestion = properties.getUidSuggestion();
                final Map<Language, String> lang2DisplayMap = properties.getLanguage2displayNameMapping();
                final StyleTemplate newTemplate =
                        getFormatTemplateContainer().createStyleTemplate(suggestion, true, lang2DisplayMap);
                final GuiStoreElement newGuiTemplate = getGuiStoreElement(newTemplate);
                if (newGuiTemplate == null)
                {
                    return null; // should not happen
                }
                newGuiTemplate.selectNode();
                try
                {
                    if (newGuiTemplate.isLockSupported())
                    {
                        if (!newGuiTemplate.isLocked())
                        {
                            newGuiTemplate.setLock(true);
                        }
                    }
                }
                catch (Exception e)
                {
                    Logging.logError("unexpected -" + e, e, GuiSchema.class);
                }
                return newGuiTemplate;
            }
            catch (final LockException ex)
            {
                handleLockException(ex);
                final String user = ex.getUserLoginName();
                final String nodemsg = getLabel() + " (ID=" + getId() + ")";
                final String msg = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg, user);
                CMSDialog.showErrorDialog(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n" + msg);
                return null;
            }
            catch (ElementDeletedException e)
            {
                final String nodemsg = getLabel() + " (ID=" + getId() + ")";
                final String msg = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg);
                CMSDialog.showErrorDialog(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n" + msg);
                return null;
            }
        }
        return null;
    }


    @Override
    public Object getProperty(String key)
    {
        // Supplies the text, tooltip and icon of the generic new-leaf action so that it offers
        // format-template creation; text and tooltip share one resource key.
        if ("ACTION_NEW_LEAF_TEXT".equals(key))
        {
            return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_createFormatTemplate");
        }
        else if ("ACTION_NEW_LEAF_TOOLTIP".equals(key))
        {
            return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_createFormatTemplate");
        }
        else if ("ACTION_NEW_LEAF_ICON".equals(key))
        {
            return IconLibrary.TEMPLATESTORE_FORMATTEMPLATE;
        }
        // Every other key is answered by the superclass.
        return super.getProperty(key);
    }
}
