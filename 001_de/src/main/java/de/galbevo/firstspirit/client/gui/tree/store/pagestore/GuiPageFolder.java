/*
 * Tree node for a page folder: it creates subfolders and pages inside the folder and accepts
 * dropped pages and page folders. Creating a child lets the user choose either a page template
 * that passes SelectTemplateFilter or an existing page from the same store type. It then builds a
 * new page from the template or copies the chosen page, and refuses if the folder belongs to a
 * locked package. A copy is locked, given the chosen display names and saved under the requested
 * uid, or under the suggested replacement after each duplicate-name failure. It is then unlocked.
 * The folder also supplies text and icon for the "new page" action, which GuiPage nodes reuse
 * through their parent.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.common.CheckedException;
import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoError;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.create.CreateStoreElementOperation;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageTransferable;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;

import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;

/**
 * This class represents a page folder in the gui-tree.
 */
public class GuiPageFolder
	extends AbstractRevertable
{

	/**
	 * The same array instance is returned to every caller of getAllowedTransferableClasses.
	 */
	private static final Class<?>[] ALLOWED_TRANSFERABLE_CLASSES = {PageTransferable.class, PageFolderTransferable.class};

	public GuiPageFolder (final StoreElement storeElement, final Icon icon, final String helpref)
	{
		super(storeElement, icon, helpref);
	}

	private PageFolder getElement ()
	{
		// Cast without a check: a store element that is not a PageFolder gives a
		// ClassCastException.
		return (PageFolder) getStoreElement();
	}

    @Override
    public GuiStoreElement createFolder(final String nameSuggestion, final Map<Language, String> displayNames)
        throws LockException, ElementDeletedException
    {
        // The new folder is created in the store, then wrapped in its GUI node by the host.
        return getHost().getGuiStoreElement(getElement().createPageFolder(nameSuggestion, displayNames, true));
    }

    @Override
    public boolean hasFolderChildUid()
    {
        return true;
    }

    @Override
    public StoreElement createChild()
        throws LockException, ElementDeletedException
    {
        try
        {
            final TemplateStoreRoot templateStoreRoot = getHost().getTemplateStoreRoot();
            final PageTemplates pageTemplates = templateStoreRoot.getPageTemplates();
            // The create operation shows the page templates and lets the user pick either a
            // template or an existing page.
            final OperationAgent operationAgent = getBroker().requireSpecialist(OperationAgent.TYPE);
            final CreateStoreElementOperation operation = operationAgent.getOperation(CreateStoreElementOperation.TYPE);
            assert operation != null;
            final Filter<StoreElement> filter = new SelectTemplateFilter();
            // Selectable means a page template that also passes SelectTemplateFilter, or a page in
            // this folder's store type. For example, a page from another store type cannot be
            // picked.
            final Filter<StoreElement> selectablesFilter = Filter.Util.or(Filter.Util.and(TypedFilter.createIncludeFilter(StoreElement.class, PageTemplate.class), filter),
                    PageSelectionFilter.create(getStoreType()));
            operation.setSelectionFilter(selectablesFilter);
            operation.add(pageTemplates, filter);
            final CreateStoreElementOperation.Selection selection = operation.perform(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ChooseTemplateMsg"));
            // A null selection returns null without creating anything.
            if (selection != null)
            {
                // The waiting status is reset in the finally block, on early return and on
                // exceptions alike.
                getHost().setStatus(GuiHost.STATUS_WAITING);
                try
                {
                    // check ppool lock for this operation
                    final IDProvider element = getStoreElement();
                    // The package-lock check runs after the user has chosen, so the refusal dialog
                    // follows the selection dialog.
                    if (PackageHelper.elementIsPartOfLockedPackage(element, getBroker()))
                    {
                        PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
                        return null;
                    }
                    final IDProvider elem = selection.getElement();
                    // A template creates a new page and a page is copied; any other selection
                    // falls through and null is returned.
                    if (elem instanceof PageTemplate)
                    {
                        return _appendLeaf(selection.getUid(), (PageTemplate) elem, selection.getDisplayNames());
                    }
                    else if (elem instanceof Page)
                    {
                        return appendLeafCopy((Page)elem, selection.getUid(), selection.getDisplayNames());
                    }
                }
                finally
                {
                    getHost().setStatus(GuiHost.STATUS_DEFAULT);
                }
            }
        }
        catch (final IOException e)
        {
            // Only IOException is handled here, by logging and an error dialog. Lock and deletion
            // exceptions reach the caller.
            Logging.logError("unexpected io-exception", e, LOGGER);
            CMSDialog.showErrorDialog(e.getMessage());
        }
        return null;
    }

    protected Page _appendLeaf(final String cmscreateuid, final Template cmscreatetemplate, final Map<Language, String> cmscreatedisplayNames)
            throws IOException, LockException, ElementDeletedException {
            // Protected so subclasses can change how a page is created from the chosen uid,
            // template and display names.
            return getElement().createPage(cmscreateuid, cmscreatetemplate, true, cmscreatedisplayNames);
    }

    private Page appendLeafCopy(final Page source, final String uid, final Map<Language, String> displayNames)
        throws LockException, ElementDeletedException
    {
        try
        {
            // The copy is created directly inside this folder and is then adjusted before saving.
            final Page copy = AccessUtil.copyStoreElement(source, getElement());
            try
            {
                // The copy is locked before any change and unlocked in the finally block, whether
                // the save succeeds or throws.
                copy.setLock(true, false);
                // Only the languages present in the map get a display name; an empty map leaves
                // the copied names as they are.
                for (final Map.Entry<Language, String> displayEntry : displayNames.entrySet())
                {
                    final Language language = displayEntry.getKey();
                    final LanguageInfo languageInfo = copy.getLanguageInfo(language);
                    final String value = displayEntry.getValue();
                    languageInfo.setDisplayName(value);
                }
                String uidToTry = uid;
                // Retries until a save succeeds. For example, if the requested uid is taken, the
                // exception's suggestion becomes the next uid tried. Any other exception leaves
                // the loop.
                while (true)
                {
                    try
                    {
                        copy.setUid(uidToTry);
                        copy.save("@ set displaynames");
                        return copy;
                    }
                    catch (final DuplicateReferenceNameException e)
                    {
                        uidToTry = e.getSuggestion();
                    }
                }
            }
            finally
            {
                // Unlock failures are swallowed so they do not replace the returned copy or the
                // exception already in flight.
                try
                {
                    copy.setLock(false, false);
                }
                catch (final CheckedException e)
                {
                }
            }
        }
        catch (final IOException e)
        {
            // IOException is rethrown as the unchecked IoError, keeping the declared throws clause
            // to lock and deletion exceptions.
            throw new IoError(e);
        }
    }

    @Override
    public Class<?> getTransferableRepresentationClass()
    {
        return PageFolderTransferable.class;
    }

    @Override
    public Class<?>[] getAllowedTransferableClasses()
    {
        return ALLOWED_TRANSFERABLE_CLASSES;
    }

    @Override
    public Object getProperty(final String key)
    {
        if ("ACTION_NEW_LEAF_TEXT".equals(key))
        {
            // Text and tooltip use the same resource key; keys not handled here go to the
            // superclass.
            return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NewPageMsg");
        }
        else if ("ACTION_NEW_LEAF_TOOLTIP".equals(key))
        {
            return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NewPageMsg");
        }
        else if ("ACTION_NEW_LEAF_ICON".equals(key))
        {
            return IconLibrary.PAGESTORE_PAGE;
        }
        return super.getProperty(key);
    }

    @Override
    public boolean isLockSupported()
    {
        return true;
    }

    /**
     * The class object is passed to Logging.logError as the logger reference.
     */
    private static final Class<GuiPageFolder> LOGGER = GuiPageFolder.class;

    /**
     * Accepts only Page elements whose store type equals the type captured when the filter was
     * made, which is this folder's store type.
     */
    private static class PageSelectionFilter implements Filter<StoreElement>
    {
        private PageSelectionFilter(final Store.Type storeType)
        {
            _storeType = storeType;
        }

        static PageSelectionFilter create(final Store.Type storeType)
        {
            return new PageSelectionFilter(storeType);
        }

        @Override
        public boolean accept(final StoreElement storeElement)
        {
            return (storeElement instanceof Page) && (storeElement.getStore().getType() == _storeType);
        }

        private final Store.Type _storeType;
        private static final long serialVersionUID = -2131272957043018545L;
    }
}
