/*
 * Supplies the "create new child" action for a control bound to a store element. Each call
 * resolves the model's client tree node through the context's UIStoreAgent, stepping up to the
 * parent when that node is a template, format template, link template, script or workflow. It then
 * either reads the action's icon, text and tooltip from that node's properties or asks the node to
 * create a child. Nothing is cached, so every call works on the current node, and when the model
 * has no node the action is not offered and its labels are null.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiFormatTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiLinkTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiScript;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiWorkflow;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.controls.aspects.Creating;

import javax.swing.Icon;

/**
 * A straight-forward delegation implementation for an {@link IDProvider} aware control.
 */
class IDProviderCreating implements Creating
{

	private final IDProvider _model;
	private final ControlContext _context;

	IDProviderCreating(final IDProvider model, final ControlContext context)
	{
		this._model = model;
		this._context = context;
	}

	@Override
	public boolean canCreate()
	{
		GuiStoreElement uiElement = getTargetElement();
		// A null target, meaning the model has no tree node, means creation is not offered;
		// otherwise the node itself decides whether it accepts a new leaf.
		return uiElement != null && uiElement.canCreateLeaf(); // todo: check isLocked & Co.
	}

	@Override
	public Icon getIcon()
	{
		GuiStoreElement uiElement = getTargetElement();
		if(uiElement != null)
		{
			// The labels are read from the tree node under fixed property keys; the casts assume
			// the node stores an Icon and Strings there.
			return (Icon) uiElement.getProperty("ACTION_NEW_LEAF_ICON");
		}
		return null;
	}

	@Override
	public String getText()
	{
		GuiStoreElement uiElement = getTargetElement();
		if(uiElement != null)
		{
			return (String) uiElement.getProperty("ACTION_NEW_LEAF_TEXT");
		}
		return null;
	}

	@Override
	public String getDescription()
	{
		GuiStoreElement uiElement = getTargetElement();
		if(uiElement != null)
		{
			return (String) uiElement.getProperty("ACTION_NEW_LEAF_TOOLTIP");
		}
		return null;
	}

	@Override
	public void create()
	{
		final GuiStoreElement parent = getTargetElement();
		// Creation goes ahead for any node that is not an AbstractGuiStoreElement, but an
		// AbstractGuiStoreElement must also report its package pool as changeable; otherwise the
		// call does nothing.
		if (parent != null && (!(parent instanceof AbstractGuiStoreElement) || ((AbstractGuiStoreElement) parent).isPackagePoolChangeable(true)))
		{
			try
			{
				final StoreElement storeElement = parent.createChild();
				if (storeElement == null)
				{
					// A null child ends the action without locking or showing anything.
					return;
				}

				// The new element is looked up again as a tree node through the parent; if no node
				// is found, the element stays created but is neither locked nor shown.
				GuiStoreElement newGuiElement = parent.getGuiStoreElement(storeElement);
				if (newGuiElement != null)
				{
					// lock the newly created element, so that the user does not have to do it manually
					if (!newGuiElement.isFolder() && newGuiElement.isLockSupported())
					{
						try
						{
							// Folders and nodes without lock support are skipped, and a failed
							// lock is only logged, so the new element is shown either way.
							newGuiElement.ensureLockAndBeChanged();
						}
						catch (final Exception e)
						{
							Logging.logError("cannot lock new element", e, IDProviderCreating.class);
						}
					}

					ClientUtil.show(newGuiElement).execute();
				}
			}
			catch (final LockException | ElementDeletedException exception)
			{
				// Lock and deleted-element failures during creation are handed to the parent's
				// host for reporting, not rethrown.
				parent.getHost().handleException(exception);
			}
			catch (final UploadRejectedException urex)
			{
				// delete new element from GUI when upload is rejected
				final GuiStoreElement guiStoreElement = parent.getGuiStoreElement(urex.getStoreElement());
				if (guiStoreElement != null)
				{
					// The node of the rejected upload is removed from the tree, and the flag tells
					// it whether the rejection was a media-constraint violation; the rejection is
					// then still reported through the host.
					guiStoreElement.deleteOnEmptyMedia(urex instanceof MediaConstraintsException);
				}
				parent.getHost().handleException(urex);
			}
		}
	}


	private GuiStoreElement getTargetElement()
	{
		final GuiStoreElement uiElement =
				_context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);

		/*
		 * avoid placing new child entries as children of template elements: this is bad style! use parent rather!
		 */
		if (uiElement instanceof GuiTemplate || uiElement instanceof GuiFormatTemplate ||
				uiElement instanceof GuiLinkTemplate || uiElement instanceof GuiScript ||
				uiElement instanceof GuiWorkflow)
		{
			// For example, a GuiScript node yields its parent, so canCreate, the labels and create
			// all act on the folder that holds the script.
			return uiElement.getParent();
		}
		else
		{
			return uiElement;
		}
	}
}
