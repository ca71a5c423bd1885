/*
 * Implements modify, lock, unlock, cancel and save for a control's model through its client tree
 * node. canModify and isModified use a target node that follows the control's selection: a single
 * selected store element wins, several selected items give no target, and otherwise the model's
 * own node is used. The lock, remove-lock and store methods start from the model's own node.
 * Locking also opens media elements in the media application and displays the element when it is
 * not the active one, and lock failures become user messages rather than exceptions.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ShowLockMessageOperation;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.gui.media.MediaApplicationHandler;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.controls.aspects.Modifiable;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A straight-forward delegation implementation for an {@link IDProvider} aware control.
 */
class IDProviderModifiable implements Modifiable
{

	private final IDProvider _model;
	private final ControlContext _context;

	IDProviderModifiable(final IDProvider model, final ControlContext context)
	{
		this._model = model;
		this._context = context;
	}

	@Override
	public boolean canModify()
	{
		final GuiStoreElement guiStoreElement = this.getTargetElement();
		// Modification needs a target node that supports locking and allows changes, and it is
		// refused for elements that StoreElements marks as remote, even if the node would allow
		// the change.
		return guiStoreElement != null && guiStoreElement.isLockSupported()
				&& guiStoreElement.canChange() && !StoreElements.isRemote(_model);
	}

	@Override
	public boolean isModified()
	{
		final GuiStoreElement guiStoreElement = this.getTargetElement();
		return guiStoreElement != null && guiStoreElement.hasChanges();
	}


	@Override
	public boolean isLocked()
	{
		final GuiStoreElement guiStoreElement =
				_context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
		return guiStoreElement != null && guiStoreElement.isLocked();
	}

	@Override
	public void setLock(final boolean lock)
	{
		final GuiStoreElement guiStoreElement =
				_context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
		if (guiStoreElement == null)
		{
			return;
		}

		try
		{
			// The state changes only when it differs: a lock request on a locked node, or an
			// unlock request on an unlocked one, does nothing.
			if (lock && !guiStoreElement.isLocked())
			{
				lock(guiStoreElement);
			}
			else if (!lock && guiStoreElement.isLocked())
			{
				unlock(guiStoreElement);
			}
		}
		catch (AbortException e)
		{
			/*
			 * user aborted, do not show lock icon and do not open editor etc.
			 */
		}
	}

	private void lock(final GuiStoreElement guiStoreElement)
	{
		if (guiStoreElement instanceof GuiContent)
		{
			//TODO: 'Click' on first dataset of more than one

			// locking a dataset folder (formatted uielement) should lock the element
			// when a single dataset is selected.
			final List<Dataset> datasets = ((GuiContent) guiStoreElement).getSelectedDatasets();
			// Only exactly one selected dataset is locked, by recursing with that dataset's own
			// node. With zero or several selected, the method returns without locking anything,
			// and the content node itself is never locked here.
			if (datasets.size() == 1)
			{
				final Dataset dataset = datasets.get(0);
				final GuiStoreElement guiDataset = guiStoreElement.getGuiStoreElement(dataset);

				lock(guiDataset);
			}
			return;
		}

		try
		{
			// The media and display steps below run only when locking succeeds, because any
			// exception thrown here skips them.
			guiStoreElement.setLock(true);

			// if it is a media element, show it:
			final IDProvider element = guiStoreElement.getStoreElement();
			if (element instanceof Media)
			{
				Media media = (Media) element;
				// The media is sent as both subject and source of the show event, limited to the
				// application tab.
				_context.requireSpecialist(ActionEventsAgent.TYPE).process(
						MediaApplicationHandler.showEvent().media(media).source(media).onlyApplicationTab(true).create(), null);
			}

			// Display element, if it is not already in the client.
			final GuiStoreElement activeUiElement =
					_context.requireSpecialist(UIStoreAgent.TYPE).getActiveUiElement();
			IDProvider activeElement = activeUiElement != null ? activeUiElement.getStoreElement() : null;
			// equals is called on the element, so a null active element is allowed, and with no
			// active node the element is always displayed. A missing DisplayElementOperation
			// surfaces as a NullPointerException.
			if (element != null && !element.equals(activeElement))
			{
				DisplayElementOperation elementOperation = Objects.requireNonNull(
						_context.requireSpecialist(OperationAgent.TYPE).getOperation(DisplayElementOperation.TYPE));
				elementOperation.perform(element);
			}
		}
		catch (WorkflowLockException ex)
		{
			// A workflow lock is reported as an informational message, using the host's localized
			// text for the exception.
			String msg = guiStoreElement.getHost().getLocalizedMessage(ex);

			RequestOperation requestOperation = Objects.requireNonNull(
					_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			requestOperation.setKind(RequestOperation.Kind.INFO);
			requestOperation.perform(msg);
		}
		catch (LockException ex)
		{
			// Other lock failures go to ShowLockMessageOperation, which receives the node and the
			// exception; if that operation is unavailable, the failure is only logged.
			final ShowLockMessageOperation operation = _context.requireSpecialist(OperationAgent.TYPE).
					getOperation(ShowLockMessageOperation.TYPE);
			if (operation != null)
			{
				operation.setLockedElement(guiStoreElement);
				operation.setLockException(ex);
				operation.perform();
			}
			else
			{
				Logging.logError("ShowLockMessageOperation expected", ex, IDProviderModifiable.class);
			}
		}
		catch (ElementDeletedException nnfe)
		{
			// A deleted element produces an error dialog built from two resource-bundle messages
			// joined by a newline.
			RequestOperation requestOperation = Objects.requireNonNull(
					_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			requestOperation.setKind(RequestOperation.Kind.ERROR);
			requestOperation.perform(
					guiStoreElement.getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockFailedMsg") +
							'\n' + guiStoreElement.getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeWasDeleted")
			);
		}
	}

	private void unlock(final GuiStoreElement guiStoreElement)
	{
		try
		{
			// The unlock is recursive exactly when the node's edit lock was recursive.
			guiStoreElement.unlock(guiStoreElement.isEditLockRecursive(), "unlock", false);
		}
		catch (LockException | ElementDeletedException e)
		{
			Logging.logError("unexpected exception during unlock:" + e, e, IDProviderModifiable.class);
			// Unlock failures are logged and shown to the user as label, id and exception text,
			// and they are not rethrown.
			CMSDialog.showErrorDialog(guiStoreElement.getLabel() + " (" + guiStoreElement.getId() + "):\n\t" + e);
		}
	}

	@Override
	public void removeLock()
	{
		final GuiStoreElement guiStoreElement =
				_context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
		if (guiStoreElement != null && guiStoreElement.isLocked())
		{
			try
			{
				// This only runs when the node is locked; the refresh afterwards reloads the node
				// once the lock is dropped.
				guiStoreElement.removeLock();
				guiStoreElement.refresh();
			}
			catch (LockException e)
			{
				// If removing the lock fails, it is only logged and the node is not refreshed.
				Logging.logError("Unexpected error - unable to cancel edit - " + e, e, getClass());
			}
		}
	}

	@Override
	public boolean canStore()
	{
		final GuiStoreElement guiStoreElement =
				_context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
		// Saving is offered only while the model's own node is locked and has changes.
		return guiStoreElement != null && guiStoreElement.isLocked() && guiStoreElement.hasChanges();
	}

	@Override
	public void store()
	{
		final GuiStoreElement guiStoreElement =
				_context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
		if (guiStoreElement != null)
		{
			try
			{
				// An AbortException is ignored. Any other runtime failure is logged as a warning
				// and then passed to the current thread's uncaught-exception handler instead of
				// being rethrown.
				guiStoreElement.save();
			}
			catch (AbortException e)
			{
				/*
				 * silently ignored cause aborted
				 */
			}
			catch (RuntimeException ex)
			{
				Logging.logWarning(
						"IDProviderModifiable.store() - cannot save element id=" + guiStoreElement.getId()
								+ " - " + ex, ex, Modifiable.class);
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
			}
		}
	}

	private GuiStoreElement getTargetElement()
	{
		/**
		 * The target element is the selected dataset/element.
		 * Do we have a control aware of it's selection?
		 */
		final EditorialViewControlAgent.UIControl control =
				_context.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(_model);
		// Worked cases: one selected Dataset gives that dataset's node; one selected
		// non-IDProvider object, an empty selection, or no selection-aware control falls through
		// to the model's node; two selected items give null.
		if (control != null)
		{
			final SelectionAware selectionAware = control.getAspect(SelectionAware.TYPE);
			if (selectionAware != null)
			{
				final Collection<Object> selection = selectionAware.getSelection();
				if (selection.size() == 1)
				{
					final Object selected = selection.iterator().next();
					if (selected instanceof IDProvider)
					{
						return _context.requireSpecialist(UIStoreAgent.TYPE)
								.getUiElement((IDProvider) selected);
					}
				}
				else if (!selection.isEmpty())
				{
					// no single element was selected.
					return null;
				}
			}
		}

		// return the default - the model element it self
		return _context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
	}

	public String toString()
	{
		// Appends the model's element type and id to the default identity, in the form
		// "{type#id}".
		return super.toString() + '{' + _model.getElementType() + '#' + _model.getId() + '}';
	}
}
