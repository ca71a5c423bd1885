package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowContainer;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.WorkflowFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.WorkflowTransferable;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;

import java.util.Map;

import javax.swing.Icon;

/**
 * Provides access to the parent actions of a workflow folder
 * through a GUI tree. Supports currently actions providing
 * a child.
 */
public class GuiWorkflowFolder extends AbstractGuiTemplateFolder
{
	/**
	 * Cached for all instances once the first license check ends, whether it succeeded or failed,
	 * so the server is queried at most once per class load.
	 */
	private static transient Boolean workflowSupported = null;
	private static final Class<GuiWorkflowFolder> LOGGER = GuiWorkflowFolder.class;


	public GuiWorkflowFolder(final StoreElement storeElement, final Icon icon, final String helpKey)
	{
		super(storeElement, icon, helpKey);
	}

	@Override
	public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2displayName) throws LockException, ElementDeletedException
	{
		  return this.getGuiStoreElement(((WorkflowContainer) this.getStoreElement()).createWorkflowFolder(uidSuggestion, lang2displayName));
   }

	/**
	 * Override this method to
	 * configure the way how a new child shall be created.
	 * <p>This implementation shows a dialog to get language specific
	 * names for the new child to be created.</p>
	 *
	 * @return the store element that will be wrapped by the
	 * 			node wrapper representing the new child node or <code>null</code>
	 *          if the creation was cancelled.
	 */
	@Override
	public StoreElement createChild() throws LockException, ElementDeletedException
	{
		final NamingNodeDialog namingDialog = new NamingNodeDialog(this.getHost(),
			 this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateWorkflowMsg"));

		// check if the creation was successfully finished
		if (namingDialog.getResult())
		{
			final IDProvider storeElement = this.getStoreElement();
			// The package check comes after the dialog, so a user who cancels never sees the
			// error; creation stops here without touching the store.
			if (PackageHelper.elementIsPartOfLockedPackage(storeElement, this.getBroker()))
			{
				PackageHelper.displayCouldNotBeCreatedErrorDialog(this.getBroker());
				return null;
			}

			// obtain the result properties
			final NamingNodeComponent.NamingResultProperties properties = namingDialog.getResultProperties();
			final String suggestion = properties.getUidSuggestion();
			final Map<Language, String> lang2DisplayMap = properties.getLanguage2displayNameMapping();

			// The uid suggestion is passed both as uid and as name; the dialog's per-language
			// display names are set afterwards in a separate save.
			final Workflow workflow = ((WorkflowContainer) this.getStoreElement())
				 .createWorkflow(suggestion, suggestion, true);

			// Remember whether the new workflow already held the lock, so that only a lock taken
			// here is released in the finally block.
			boolean wasLocked = workflow.isLocked();
			try
			{
				if (!wasLocked)
				{
					// The lock is taken before changing the display names so that the following
					// save can persist them.
					workflow.setLock(true, false);
				}

				// Only names that are neither null nor empty are applied; languages left blank
				// keep the display name the workflow was created with.
				for (final Map.Entry<Language, String> entry : lang2DisplayMap.entrySet())
				{
					final String displayName = entry.getValue();
					if (displayName != null && displayName.length() > 0)
					{
						final LanguageInfo langInfo = workflow.getLanguageInfo(entry.getKey());
						langInfo.setDisplayName(displayName);
					}
				}
				workflow.save("@ set displaynames", false);
			}
			catch (final ElementDeletedException e)
			{

			}
			finally
			{
				if (!wasLocked)
				{
					try
					{
						workflow.setLock(false, false);
					}
					catch (final ElementDeletedException e)
					{

					}
				}
			}
			// The workflow is returned even when setting its display names failed because it was
			// deleted meanwhile.
			return workflow;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the {@link Class} of the transferable representation of this GUI element. If copying/linking/moving
	 * is supported, it can only be done if the destination supports this class.
	 *
	 * @return the transferable representation class
	 */
	@Override
	public Class<?> getTransferableRepresentationClass()
	{
		return WorkflowFolderTransferable.class;
	}

	/**
	 * Returns the array of transferable representation classes that can be dropped onto this GUI element.
	 *
	 * @return the allowed transferable classes
	 */
	@Override
	public Class<?>[] getAllowedTransferableClasses()
	{
		return new Class[] {
			 WorkflowTransferable.class,
			 WorkflowFolderTransferable.class
		};
	}

	/**
	 * Allows to avoid creation of new child nodes at this GUI element and its children.
	 *
	 * @return true if this GUI element and its children shall be equipped with actions to create new elements
	 */
	@Override
	public boolean canCreateLeaf()
	{
		// A null value means the license has not been checked yet; any exception during the check
		// caches false, so creation actions stay disabled until the class is reloaded.
		if (workflowSupported == null)
		{
			try
			{
				workflowSupported = ((ServerConnection) this.getHost().getConnection())
					.getManager(TaskManager.class)
					.isWorkflowsLicensed();
			}
			catch (final Exception e)
			{
				workflowSupported = Boolean.FALSE;
				Logging.logError("GuiWorkflowFolder.canCreateLeaf() - " + e, e, LOGGER);
			}
		}

		// Unboxing is safe here because the block above always leaves a non-null value.
		return workflowSupported && super.canCreateLeaf();
	}

	@Override
	public Object getProperty(final String key)
	{
		// The text and the tooltip both use the same resource key, so they always show the same
		// message.
		if ("ACTION_NEW_LEAF_TEXT".equals(key))
		{
			return getHost().getResourceBundle()
				 .getString("de.galbevo.firstspirit.client_CreateWorkflowMsg");
		}
		if ("ACTION_NEW_LEAF_TOOLTIP".equals(key))
		{
			return getHost().getResourceBundle()
				 .getString("de.galbevo.firstspirit.client_CreateWorkflowMsg");
		}
		if ("ACTION_NEW_LEAF_ICON".equals(key))
		{
			return IconLibrary.workflowIcon;
		}

		return super.getProperty(key);
	}
}
