/*
 * Turns the queued UI handles of a gadget action context into effects on the FS list gadget: table
 * selection, scrolling, confirmation and message dialogs, sub-form display, locking, saving and
 * detaching. process drains the handle list in order, dispatches each handle by name to a private
 * handler, then runs the handle's callback. Handlers reach the gadget, its model, sub-form model
 * and viewport through the owning FsListGadgetUI. Several handlers queue further handles on the
 * same context or call each other directly. Selection is deduplicated through _lastHandle, and
 * DetachHandler opens the detached dialog once the viewport has loaded the form.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ViewportMode;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.AutonomousFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.Confirm;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.DetachFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.GadgetUIContext;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.UIHandle;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.Message;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.SubFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ValueChanged;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowSubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.AutonomousForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.DefaultSubForm;
import de.galbevo.firstspirit.ui.operations.JavaClientRequestConfigurator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;

/**
 * Helper class to process UI-related events.
 */
@findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
public class UiHandleProcessor
{
	/**
	 * Owning UI; every handler reaches the gadget, tree table, form and action handler through it.
	 */
	private final FsListGadgetUI _gadgetUI;
	/**
	 * Last interval selection applied. processIntervalSelection skips a handle equal to it unless
	 * that handle is forced, and only updates it after every row was selected without a range
	 * error.
	 */
	private UIHandle<?> _lastHandle;
	/**
	 * Serialises Navigate requests, so the selection, listener registration and sub-form display
	 * of one navigation do not interleave with another's.
	 */
	private final Object _navigationLock = new Object();

	UiHandleProcessor(final FsListGadgetUI gadgetUI) {
		_gadgetUI = gadgetUI;
	}

	/**
	 * Drains the context's handle queue front to back. The context must be a
	 * GadgetActionEventImpl.GadgetUIContextImpl, otherwise the cast throws ClassCastException; a
	 * null queue makes the call a no-op.
	 */
	void process(final GadgetUIContext context) {
		final LinkedList<UIHandle<?>> handles = ( (GadgetActionEventImpl.GadgetUIContextImpl) context ).getHandles();

		if( handles == null ) {
			return;
		}

		// Each handle name is tested against every branch, and a name matches at most one. The
		// form request branches also require the matching handle class, so a handle of another
		// class with such a name only gets its callback.
		while( !handles.isEmpty() ) {
			final UIHandle<?> handle = handles.poll();

			// Null entries are dropped without running any callback.
			if( handle == null ) {
				continue;
			}

			final String name = handle.getName();

			if( "VALUE_CHANGED".equals( name ) ) {
				processValueChanged( handle );
			}

			if( "SELECTION_INTERVAL".equals( name ) ) {
				// rangeCheck throws IllegalArgumentException for a row outside the tree table. The
				// continue then skips this handle's callback, while later handles are still
				// processed.
				try {
					processIntervalSelection( handle );
				}
				catch( IllegalArgumentException ignore ) {
					// ignoring SelectionIntervalExceptions
					continue;
				}
			}

			if( "SCROLL_TO_VISIBLE".equals( name ) ) {
				processScrollToVisible( handle );
			}

			if( "CONFIRM".equals( name ) ) {
				processConfirm( context, handle );
			}

			if( "MESSAGE".equals( name ) ) {
				processMessage( handle );
			}

			if( "AUTONOMOUS_FORM_REQUEST".equals( name ) && handle instanceof AutonomousFormRequest ) {
				processAutonomousFormRequest( context, handle );
			}

			if( "SUBFORM_REQUEST".equals( name ) && handle instanceof SubFormRequest ) {
				processSubFormRequest( context, handle );
			}

			if( "DETACH_FORM_REQUEST".equals( name ) && handle instanceof DetachFormRequest ) {
				processDetachFormRequest( context, handle );
			}

			// The callback runs after the handler, so it can see effects such as the answer stored
			// by processConfirm or the lock state written by a Locked query.
			final ActionDescriptorCallback descriptorCallback = handle.getCallback();
			if( descriptorCallback != null ) {
				descriptorCallback.call( handle );
			}
		}
	}

	/**
	 * Detaches the sub-form view at the row given in the handle value. ShowSubFormOperation must
	 * be available, or NullPointerException is thrown. Without a sub-form viewport, the request
	 * falls back to a queued SubFormRequest that shows the same row.
	 */
	private void processDetachFormRequest( final GadgetUIContext context, final UIHandle<?> handle ) {
		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		final int value = (int) handle.getValue();
		final DetachFormRequest.Type type = ((DetachFormRequest) handle).getType();

		OperationAgent operationAgent = gadget.getContext().getBroker().requireSpecialist( OperationAgent.TYPE );
		ShowSubFormOperation subFormOperation = operationAgent.getOperation( ShowSubFormOperation.TYPE );
		if( subFormOperation == null ) {
			throw new NullPointerException( "ShowSubFormOperation was NULL. Cannot show SubForm(s)" );
		}

		// Every DetachFormRequest type takes the default branch.
		switch( type ) {
			default: {
				final IdProvidingFormData formData = gadget.getModel().get( value );
				final SubForm subForm = gadget.getSubForm( formData.getId() );
				final FsListViewport viewport = (FsListViewport) subForm.getViewport();
				if( viewport != null ) {
					// DetachHandler registers itself as a loading listener in its constructor, so
					// no reference to it is kept here. It opens the dialog once the viewport
					// reports this id as loaded.
					new DetachHandler( formData, _gadgetUI, viewport, value, context );
				}
				else {
					final SubFormRequest formRequest = new SubFormRequest( value );
					formRequest.show();
					context.handle( formRequest );
				}
			}
			break;
		}
	}

	/**
	 * Handles show, undo and cancel requests for the sub-form of the row given in the handle
	 * value. ShowSubFormOperation is fetched up front, and its absence throws NullPointerException
	 * for every type.
	 */
	private void processSubFormRequest( final GadgetUIContext context, final UIHandle<?> handle ) {
		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		final int value = (int) handle.getValue();
		final SubFormRequest.Type type = ((SubFormRequest) handle).getType();

		OperationAgent operationAgent = gadget.getContext().getBroker().requireSpecialist( OperationAgent.TYPE );
		ShowSubFormOperation subFormOperation = operationAgent.getOperation( ShowSubFormOperation.TYPE );
		if( subFormOperation == null ) {
			throw new NullPointerException( "ShowSubFormOperation was NULL. Cannot show SubForm(s)" );
		}

		switch( type ) {
			case Show:
				final IdProvidingFormData data = gadget.getModel().get( value );
				final Long id = data.getId();
				// The title is the row's display string in the context's display language.
				final String title = FsListUtil.getDisplayString( context.getForm(), data, context.getDisplayLanguage() );
				subFormOperation.setTitle( title );
				// Forms that operate on a single language restrict the operation to the
				// persistency language.
				if( FsListUtil.operateOnSingleLanguage( context.getForm() ) ) {
					subFormOperation.setLanguages( Collections.singleton( context.getPersistencyLanguage() ) );
				}
				subFormOperation.setModified( false );
				// Without a viewport, the sub-form is opened through the operation by id. With
				// one, the row is selected in the viewport instead.
				if( gadget.getViewport() == null ) {
					subFormOperation.perform( id );
				}
				else {
					final FsListViewport viewport = _gadgetUI.getGadget().getViewport();
					if( viewport != null ) {
						viewport.setSelectedIndex( value );
					}
				}
				break;
			case Undo:
				final IdProvidingFormData undoFormData = gadget.getModel().get( value );
				final Long undoId = undoFormData.getId();
				final SubForm undoForm = gadget.getSubForm( undoId );
				// Undo reloads the stored form data into the open form handle, drops this id from
				// the modified set and clears the sub-form model's changed flag. Without a form
				// handle nothing happens.
				final FormHandle formHandle = undoForm.getFormHandle();

				if( formHandle != null ) {
					formHandle.load( undoFormData, false );
					final Collection<Long> longCollection = gadget.getSubFormModel().getModified();
					longCollection.remove( undoId );
					gadget.getSubFormModel().setChanged( false );
				}
				break;
			case Cancel:
				// Cancel keeps a copy of the modified ids, then empties the set and clears the
				// changed flag while the row is reselected with a forced IntervalSelection.
				final Collection<Long> modifiedSubForms = gadget.getSubFormModel().getModified();
				final Collection<Long> copyModified = new ArrayList<>( modifiedSubForms );
				modifiedSubForms.clear();
				gadget.getSubFormModel().setChanged( false );
				context.handle( new IntervalSelection( new int[]{value, value}, true ) );

				// One-shot Swing timer: 1000 ms later, on the event dispatch thread, the saved ids
				// are put back and the changed flag is set again, so the pending modifications are
				// still tracked after the cancel.
				final Timer timer = new Timer( 1000, new ActionListener()
				{
					@Override
					public void actionPerformed( final ActionEvent e ) {
						modifiedSubForms.addAll( copyModified );
						gadget.getSubFormModel().setChanged( true );
					}
				} );

				timer.setRepeats( false );
				timer.start();
				break;
			default:
				break;
		}
	}

	/**
	 * Dispatches autonomous form requests for the row index given in the handle value. The
	 * OperationAgent comes from the gadget's specialists broker. A missing ShowSubFormOperation
	 * throws IllegalStateException for every type, including Lock, Save and Navigate.
	 */
	private void processAutonomousFormRequest( final GadgetUIContext context, final UIHandle<?> handle ) {
		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		final Integer value = (Integer) handle.getValue();
		final AutonomousFormRequest.Type type = ((AutonomousFormRequest) handle).getType();

		OperationAgent operationAgent = gadget.getSpecialistsBroker().requireSpecialist( OperationAgent.TYPE );
		ShowSubFormOperation subFormOperation = operationAgent.getOperation( ShowSubFormOperation.TYPE );
		if( subFormOperation == null ) {
			throw new IllegalStateException( "ShowSubFormOperation was NULL. Can not add SubForm(s)" );
		}

		final Language displayLanguage = gadget.getContext().getDisplayLanguage();

		switch( type ) {
			case Show:
				// Show and Edit build the same display-string title but wrap it in different
				// localized messages, each prefixed with ": ".
				final String title = FsListUtil.getDisplayString( _gadgetUI.getForm(), _gadgetUI.getGadget().get( value ), displayLanguage );
				final String message = gadget.getLocalizedMessage( "fs-resource.fs.client.fslist.actions.edit_Display", ": " + title );
				subFormOperation.setTitle( message );
				if( FsListUtil.operateOnSingleLanguage( _gadgetUI.getForm() ) ) {
					subFormOperation.setLanguages( Collections.singleton( gadget.getContext().getPersistencyLanguage() ) );
				}
				subFormOperation.setModified( false );
				if( gadget.getViewport() == null ) {
					subFormOperation.perform( gadget.getModel().get( value ).getId() );
				}
				else {
					final FsListViewport viewport = _gadgetUI.getGadget().getViewport();
					if( viewport != null ) {
						viewport.setSelectedIndex( value );
					}
				}
				break;
			case Edit:
				final String titleEdit = FsListUtil.getDisplayString( _gadgetUI.getForm(), _gadgetUI.getGadget().get( value ), displayLanguage );
				final String messageEdit = gadget.getLocalizedMessage( "fs-resource.fs.client.fslist.actions.edit_Edit", ": " + titleEdit );
				subFormOperation.setTitle( messageEdit );
				if( FsListUtil.operateOnSingleLanguage( _gadgetUI.getForm() ) ) {
					subFormOperation.setLanguages( Collections.singleton( gadget.getContext().getPersistencyLanguage() ) );
				}
				subFormOperation.setModified( false );
				Long subFormIdentifier = gadget.getModel().get( value ).getId();
				if( gadget.getViewport() == null ) {
					subFormOperation.perform( subFormIdentifier );
				}
				else {
					final FsListViewport viewport = _gadgetUI.getGadget().getViewport();
					if( viewport != null ) {
						viewport.setSelectedIndex( value );
					}
				}
				// Edit also locks the form when possible; toggleAutonomousSubFormLock never
				// unlocks.
				toggleAutonomousSubFormLock( value );
				break;
			case Unlock:
				setAutonomousSubFormLock( false, value );
				break;
			case Lock:
				setAutonomousSubFormLock( true, value );
				break;
			case Locked:
				// Locked is a query: the answer is written back into the handle, where the
				// callback in process can read it. Non-autonomous forms get no answer.
				final Long id = gadget.getModel().get( value ).getId();
				final SubForm lockedForm = _gadgetUI.getGadget().getSubForm( id );
				if( lockedForm instanceof AutonomousForm ) {
					final AutonomousForm autonomousForm = (AutonomousForm) lockedForm;
					( (AutonomousFormRequest) handle ).answerIsLocked( autonomousForm.isLocked() );
				}
				break;
			case Create:
				// Create inserts an empty form data at index value, then reports the new size as
				// the changed row.
				final FormData add = _gadgetUI.getForm().getDataFactory().createEmpty( gadget.getSpecialistsBroker(), _gadgetUI.getForm(), context.isRelease() );
				gadget.add( value, add );
				context.handle( new ValueChanged( new int[]{gadget.size()} ) );

				// The queued lock request targets the last row, gadget.size() - 1. After an insert
				// into a list of 3 rows, that is index 3 whatever value was.
				final AutonomousFormRequest formRequest = new AutonomousFormRequest( gadget.size() - 1 );
				formRequest.lock();
				context.handle( formRequest );
				break;
			case Navigate:
				// Navigate ignores indices outside 0 to size - 1. It forces selection of the row
				// before showing its sub-form.
				synchronized( _navigationLock ) {
					if( value < 0 || value >= _gadgetUI.getGadget().size() ) {
						return;
					}

					final FormData data = _gadgetUI.getGadget().get( value );
					final Long longId = ( (IdentifiedFormData) data ).getId();
					final FsListViewport viewport = gadget.getViewport();

					processIntervalSelection( new IntervalSelection( new int[]{value, value}, true ) );

					// Without a viewport, a fresh context holding a show request for the highest
					// selected row is processed recursively right away, then the handler's state
					// is refreshed. After the forced selection above, that row is value.
					if( viewport == null ) {
						final int currentRow = _gadgetUI.getTreeTable().getSelectionModel().getMaxSelectionIndex();
						final SubFormRequest showRequest = new SubFormRequest( currentRow );
						showRequest.show();
						final GadgetUIContext gadgetUIContext = _gadgetUI.createGadgetUIContext();
						gadgetUIContext.handle( showRequest );
						_gadgetUI.getHandler().getUiHandleProcessor().process( gadgetUIContext );
						_gadgetUI.getHandler().stateChanged();
					}
					else {
						// With a viewport, a one-shot loading listener waits for this row's id. On
						// a match it removes itself, shows the sub-form if the model holds one,
						// reselects the row and refreshes state. It is registered before the
						// setSelectedIndex call below, so a load started by that call is already
						// observed.
						viewport.addLoadingListener( new FsListViewport.SubFormLoadingListener()
						{
							@Override
							public void loadingDone( final Long subFormId ) {
								if( longId.equals( subFormId ) ) {
									viewport.removeLoadingListener( this );

									if( gadget.getSubFormModel().getSubForm( subFormId ) != null ) {
										final SubForm subForm = gadget.getSubForm( subFormId );
										gadget.showSubForm( subForm.getFormData() );
									}

									viewport.setSelectedIndex( value );
									_gadgetUI.getHandler().stateChanged();
								}
							}
						} );

						viewport.setSelectedIndex( value );
					}
				}
				break;
			case Save:
				// Save requires an autonomous form at the row. A StorageException shows an error
				// dialog, titled and worded with the localized global error text, and is then
				// rethrown to the caller.
				try {
					final Long id1 = gadget.get( value ).getId();
					final AutonomousForm form = (AutonomousForm) _gadgetUI.getGadget().getSubForm( id1 );
					form.save();
				}
				catch( StorageException e ) {
					final RequestOperation requestOperation;
					requestOperation = Objects.requireNonNull( gadget.getContext().getBroker().requireSpecialist( OperationAgent.TYPE ).getOperation( RequestOperation.TYPE ) );
					final String title1 = gadget.getLocalizedMessage( "global_Error" );
					requestOperation.setTitle( title1 );
					requestOperation.setKind( RequestOperation.Kind.ERROR );
					requestOperation.addOk();
					requestOperation.perform( title1 );
					de.galbevo.common.util.Objects.rethrowException( e );
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Locks the row's autonomous form only when it allows editing, is not yet locked and the
	 * gadget is editable; it never releases a lock. Missing or non-autonomous forms are ignored.
	 */
	private void toggleAutonomousSubFormLock( final Integer index ) {
		final Long id = _gadgetUI.getGadget().getModel().get( index ).getId();
		final DefaultSubForm subForm = _gadgetUI.getGadget().getSubFormModel().getSubForm( id );
		if( subForm == null ) {
			return;
		}
		if( subForm instanceof AutonomousForm ) {
			final AutonomousForm autonomousForm = (AutonomousForm) subForm;
			if( autonomousForm.allowsEditing() ) {
				boolean lock = !autonomousForm.isLocked() && _gadgetUI.getGadget().isEditable();
				if( lock ) {
					setAutonomousSubFormLock( lock, index );
				}
			}
		}
	}

	/**
	 * Sets the lock state of the row's autonomous form. Index -1, an index at or beyond size, a
	 * missing or non-autonomous form, and a form already in the requested state all return without
	 * effect.
	 */
	private void setAutonomousSubFormLock( final boolean lock, final Integer index ) {
		if( index == -1 || index >= _gadgetUI.getGadget().size() ) {
			return;
		}

		final Long id = _gadgetUI.getGadget().get( index ).getId();
		final DefaultSubForm subForm = _gadgetUI.getGadget().getSubFormModel().getSubForm( id );
		if( subForm == null ) {
			return;
		}

		if( !(subForm instanceof AutonomousForm ) ) {
			return;
		}

		final AutonomousForm autonomousForm = (AutonomousForm) subForm;
		if( autonomousForm.isLocked() == lock ) {
			return;
		}

		// Remembered so that a lock conflict is reported only when acquiring a lock; a
		// LockException while releasing is dropped silently.
		final boolean wasLocked = autonomousForm.isLocked();
		try {
			autonomousForm.setLock( lock );
		}
		catch( StorageException e ) {
			final Throwable cause = e.getCause();
			if( cause instanceof LockException ) {
				if( !wasLocked ) {
					final FsListSwingGadget gadget = _gadgetUI.getGadget();
					SpecialistsBroker broker = gadget.getContext().getBroker();
					RequestOperation operation = broker.requireSpecialist( OperationAgent.TYPE ).getOperation( RequestOperation.TYPE );
					if( operation != null ) {
						// The error names the login of the user holding the lock. If no
						// RequestOperation is available, the conflict goes unreported. Storage
						// failures with other causes are only logged.
						String user = ( (LockException) cause ).getUserLoginName();
						final String message =
								gadget.getLocalizedMessage( "de.galbevo.firstspirit.client_NodeLockErrorMsg" ) + '\n' +
										gadget.getLocalizedMessage( "de.galbevo.firstspirit.client_NodeLockedMsg",
												user
										);
						operation.setKind( RequestOperation.Kind.ERROR );
						operation.perform( message );
					}
				}
			}
			else {
				Logging.logError( e.getLocalizedMessage(), e, UiHandleProcessor.class );
			}
		}
	}

	/**
	 * Shows the handle value, converted with String.valueOf, in an OK-only dialog of kind INFO or
	 * ERROR. Other message types prepare the operation but show nothing. RequestOperation must be
	 * available, or requireNonNull throws.
	 */
	private void processMessage( final UIHandle<?> handle ) {
		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		final String value = String.valueOf( handle.getValue() );
		final Message.Type type = ((Message) handle).getType();
		final RequestOperation requestOperation;

		requestOperation = Objects.requireNonNull( gadget.getContext().getBroker().requireSpecialist( OperationAgent.TYPE ).getOperation( RequestOperation.TYPE ) );
		requestOperation.addOk();

		switch( type ) {
			case Info:
				requestOperation.setKind( RequestOperation.Kind.INFO );
				requestOperation.perform( value );
				break;
			case Error:
				requestOperation.setKind( RequestOperation.Kind.ERROR );
				requestOperation.perform( value );
				break;
			default:
				break;
		}
	}

	private void processConfirm( final GadgetUIContext context, final UIHandle<?> handle ) {

		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		// Sorting happens in place on the handle's own array, so the callback sees ascending rows.
		// The delete loop and the selection afterwards rely on this order.
		final int[] rows = (int[]) handle.getValue();
		Arrays.sort( rows );
		final Confirm.Type type = ((Confirm) handle).getType();

		// This newline-separated list of row display strings is used only by the Move message.
		final StringBuilder detailMessage = new StringBuilder();
		for( final int row : rows ) {
			final FormData data = gadget.getModel().get( row );
			detailMessage.append( '\n' ).append( FsListUtil.getDisplayString( gadget.getContext().getGom(), data, gadget.getContext().getPersistencyLanguage() ) );
		}
		detailMessage.append( '\n' );


		switch( type ) {
			case Remove:
			case Delete:
				// Remove and Delete do nothing for an empty selection. One row and several rows
				// pick the singular or plural localized texts.
				if( rows.length == 0 ) {
					return;
				}

				final String title;
				final String message;
				if( rows.length > 1 ) {
					title = type == Confirm.Type.Delete
							? gadget.getLocalizedMessage( "fs-resource.fs.client.fslist.actions.delete_Entries" )
							: gadget.getLocalizedMessage( "fs-resource.fs.client.fslist.actions.remove_Entries" );
					message = type == Confirm.Type.Delete
							? gadget.getLocalizedMessage( "fs-resource.fs.client.fslist.actions.delete_SomeEntries" )
							: gadget.getLocalizedMessage( "fs-resource.fs.client.fslist.actions.remove_SomeEntries" );
				}
				else {
					title = type == Confirm.Type.Delete
							? gadget.getLocalizedMessage( "fs-resource.fs.client.fslist.actions.delete_Entry" )
							: gadget.getLocalizedMessage( "fs-resource.fs.client.fslist.actions.remove_Entry" );
					message = type == Confirm.Type.Delete
							? gadget.getLocalizedMessage( "de.galbevo.firstspirit.client_DeleteConfirmMsg" )
							: gadget.getLocalizedMessage( "de.galbevo.firstspirit.client_RemoveConfirmMsg" );
				}

				// A disabled, non-editable table showing only the affected rows is attached to the
				// dialog as a preview.
				final FsListTreeTable treeTable = _gadgetUI.createTreeTable( new FsListTreeTableModel( _gadgetUI.getSpecialistsBroker(), gadget.getContext() ) );
				treeTable.setRowSelectionAllowed( false );
				treeTable.setAlignmentX( 0 );
				treeTable.setEditable( false );
				treeTable.setEnabled( false );

				final WheelingScrollPane scrollPane = new ExactHeightScrollPane( treeTable );
				scrollPane.setBorder( null );

				// Row heights and table height are sized for the number of rows;
				// ExactHeightScrollPane adds room for a horizontal scroll bar.
				FsListGadgetUI.configureTableRowHeight( treeTable, 2 );
				FsListGadgetUI.sizeTableHeight( rows.length, treeTable );

				final JTableHeader tableHeader = treeTable.getTableHeader();
				if( tableHeader != null ) {
					tableHeader.setReorderingAllowed( false );
				}

				for( final int row : rows ) {
					treeTable.getTreeTableModel().add( _gadgetUI.getTreeTableModel().get( row ) );
				}

				_gadgetUI.packColumns( treeTable );

				final RequestOperation requestOperation;

				requestOperation = Objects.requireNonNull( gadget.getContext().getBroker().requireSpecialist( OperationAgent.TYPE ).getOperation( RequestOperation.TYPE ) );
				requestOperation.setTitle( title );
				requestOperation.setKind( RequestOperation.Kind.QUESTION );
				final RequestOperation.Answer yes = requestOperation.addYes();
				requestOperation.addNo();

				JavaClientRequestConfigurator requestConfigurator =  requestOperation.getConfigurator( JavaClientRequestConfigurator.class );
				requestConfigurator.setAdditionalComponent( scrollPane );
				RequestOperation.Answer answer1 = requestOperation.perform( message );
				if( yes.equals( answer1 ) ) {
					// Rows are removed from highest to lowest, so each removal does not shift the
					// indices still to come. With rows {1, 3}, row 3 goes first, then row 1. Each
					// row's autonomous form is unlocked before its removal.
					for( int i = rows.length - 1; i >= 0; i-- ) {

						// unlock
						final AutonomousFormRequest formRequest = new AutonomousFormRequest( rows[i] );
						formRequest.unlock();
						processAutonomousFormRequest( context, formRequest );
						gadget.remove( rows[i] );

					}
					// The answer is stored only on yes; a no leaves it unset for the callback.
					context.handle( new ValueChanged( rows ) );
					( (Confirm) handle ).setAnswer( yes );

					// Selection moves to the row before the first removed one, or stays at 0: rows
					// {3, 5} select 2, and rows {0, 2} select 0.
					int interval = rows[0] == 0 ? 0 : rows[0] - 1;
					context.handle( new IntervalSelection( new int[]{interval, interval} ) );
				}
				break;
			case Move:
				final String titleMove = gadget.getLocalizedMessage( "fs-resource.fs.client.gui.tree.store.AbstractGuiStoreElement_ConfirmMoveTitle" );
				final String messageMove = gadget.getLocalizedMessage( "fs-resource.fs.client.gui.tree.store.AbstractGuiStoreElement_ConfirmMoveMsg", detailMessage.toString() );
				final RequestOperation requestOperation1;

				requestOperation1 = Objects.requireNonNull( gadget.getContext().getBroker().requireSpecialist( OperationAgent.TYPE ).getOperation( RequestOperation.TYPE ) );
				requestOperation1.setTitle( titleMove );
				requestOperation1.setKind( RequestOperation.Kind.QUESTION );
				final RequestOperation.Answer yes1 = requestOperation1.addYes();
				requestOperation1.addNo();
				RequestOperation.Answer answer = requestOperation1.perform( messageMove );
				// A dismissed dialog, giving a null answer, is treated like no.
				if( answer == null || !yes1.equals( answer ) ) {
					return;
				}

				final int selectionRowsLength = rows.length;
				// Each selected row is swapped with its predecessor, and the change and new
				// selection are queued per row. Rows {2, 4} swap 2 with 1, then 4 with 3, and the
				// last queued selection is 3.
				for( int i = 0; i < selectionRowsLength; i++ ) {
					int selectionRow = rows[i];
					int newIndex = selectionRow - 1;
					gadget.getModel().swap( selectionRow, newIndex );

					context.handle( new ValueChanged( new int[]{selectionRow, newIndex} ) );
					context.handle( new IntervalSelection( new int[]{newIndex, newIndex} ) );
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Scrolls the tree table to the row later, on the event dispatch thread. If a viewport exists
	 * and the row is below its view count, the view is selected too; in STACK mode this uses the
	 * AbstractViewport overload with true. A value of -1 still reaches scrollRowToVisible but
	 * skips the viewport.
	 */
	@findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
	private void processScrollToVisible( final UIHandle<?> handle ) {
		final int value = (int) handle.getValue();

		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() {
				final FsListViewport viewport = _gadgetUI.getGadget().getViewport();
				_gadgetUI.getTreeTable().scrollRowToVisible( value );

				if( value > -1 && viewport != null ) {
					if( viewport.getViewCount() > 0 && value < viewport.getViewCount() ) {
						final GomFsList gom = _gadgetUI.getGadget().getContext().getGom();
						if( gom.getConfiguration().getViewportMode() != ViewportMode.STACK ) {
							viewport.setSelectedIndex( value );
						}
						else {
							( (AbstractViewport) viewport ).setSelectedIndex( value, true );
						}
					}
				}
			}

		} );
	}

	/**
	 * Replaces the table selection with the rows in the handle value and mirrors each row into the
	 * viewport. Synchronized so that the clear and add steps of concurrent calls do not
	 * interleave.
	 */
	private synchronized void processIntervalSelection( final UIHandle<?> handle ) throws IllegalArgumentException {

		// Only a handle equal to the last applied one is cast to IntervalSelection, and it passes
		// only when forced.
		if( handle.equals( _lastHandle ) && !( (IntervalSelection) handle ).force() ) {
			return;
		}

		final int[] value = (int[]) handle.getValue();
		final ListSelectionModel selectionModel = _gadgetUI.getTreeTable().getSelectionModel();

		final FsListViewport viewport = _gadgetUI.getGadget().getViewport();

		// The selection is cleared before the range checks. An out-of-range row throws after
		// earlier rows are selected, skipping storeSelection and leaving _lastHandle unchanged. In
		// a 4-row table, value {2, 5} selects row 2, then throws on 5.
		selectionModel.clearSelection();

		for( final int row : value ) {
			selectionModel.addSelectionInterval( rangeCheck( row ), rangeCheck( row ) );
			if( viewport != null && viewport.getViewCount() > 0 ) {
				final GomFsList gom = _gadgetUI.getGadget().getContext().getGom();
				// STACK mode uses the AbstractViewport overload with null as second argument; the
				// viewport must then be an AbstractViewport, or the cast fails.
				if( gom.getConfiguration().getViewportMode() != ViewportMode.STACK ) {
					viewport.setSelectedIndex( row );
				}
				else {
					( (AbstractViewport) viewport ).setSelectedIndex( row, null );
				}
			}
		}

		_gadgetUI.storeSelection();

		_lastHandle = handle;
	}

	/**
	 * An empty changed-rows array clears the sub-form model's changed flag without notifying the
	 * gadget. Any non-empty array sets the flag and calls valueChanged.
	 */
	private void processValueChanged( final UIHandle<?> handle ) {
		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		final int[] value = (int[]) handle.getValue();
		final boolean hasChanged = value.length != 0;

		gadget.getSubFormModel().setChanged( hasChanged );
		if( hasChanged ) {
			gadget.valueChanged();
		}
	}

	/**
	 * Entry point that processes the handles of the event's context.
	 */
	void process( final GadgetActionEvent actionEvent ) {
		final GadgetUIContext context = actionEvent.getContext();
		process( context );
	}

	/**
	 * Accepts indices from 0 to size - 1 of the tree table model. With 3 rows, 0 to 2 pass, while
	 * 3 or -1 throw IllegalArgumentException, which process catches for SELECTION_INTERVAL
	 * handles.
	 */
	private int rangeCheck( final int x ) throws IllegalArgumentException {

		final int length = _gadgetUI.getTreeTableModel().size();

		if( x < 0 || x >= length ) {
			throw new IllegalArgumentException( "Interval Selection Index out of range" );
		}
		return x;
	}

	/**
	 * Debug text that names only the owning UI.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append( "UiHandleProcessor" );
		sb.append( ", _gadgetUI=" ).append( _gadgetUI );
		sb.append( '}' );
		return sb.toString();
	}

	/**
	 * Opens the view of one sub-form in its own dialog. The constructor registers the listener,
	 * detaches the view at the row and selects the row. When the viewport reports that row's form
	 * loaded, the dialog is built on the event dispatch thread. Closing the dialog reloads the
	 * sub-form, reattaches the view and restores selection and action state.
	 */
	private static class DetachHandler implements FsListViewport.SubFormLoadingListener
	{
		private final IdProvidingFormData _formData;
		private final FsListSwingGadget _gadget;
		private final FsListViewport _viewport;
		private final int _value;
		private final GadgetUIContext _context;
		private final FsListViewport.DetachedFormView _view;
		private final FsListGadgetUI _gadgetUI;
		private Component _component;

		private DetachHandler( final IdProvidingFormData formData, final FsListGadgetUI gadgetUI,
				final FsListViewport viewport, final int value,
				final GadgetUIContext context ) {
			_formData = formData;
			_gadget = gadgetUI.getGadget();
			_viewport = viewport;
			_value = value;
			_context = context;
			_gadgetUI = gadgetUI;

			// Registered before detaching and selecting, so the load notification for this form is
			// already observed. A RuntimeException is thrown if no view can be detached at the
			// index.
			_viewport.addLoadingListener( this );
			_view = _viewport.detachViewAt( _value );
			if( _view == null ) {
				throw new RuntimeException( "No view to detach found at index=" + _value + ". Viewport=" + viewport.getClass().getSimpleName() );
			}
			// The component may be null here; it is fetched again when the dialog is built.
			_component = _view.getComponent();
			_viewport.setSelectedIndex( value );
		}

		@Override
		public void loadingDone( final Long subFormId ) {

			// Loading of other forms is ignored. The listener removes itself on the first match,
			// so the dialog is opened once.
			if( subFormId.equals( _formData.getId() ) ) {
				_viewport.removeLoadingListener( this );

				SwingUtilities.invokeLater( new Runnable()
				{
					@Override
					public void run() {
						final Frame parentFrame = GuiUtil.getOwnerFrame( _gadget.getComponent() );
						final SelfDisposingDialog frame = new SelfDisposingDialog( parentFrame, true );

						if( _component == null ) {
							_component = _view.getComponent();
						}


						// Sizing example: a component preferred at 300 by 900, a gadget preferred
						// width of 500 and a screen viewport of 1920 by 800 give a dialog of 500
						// by 800. Width is only raised to the gadget's width, capped to the
						// screen; height is only capped.
						final Rectangle screenViewport = GuiUtil.getScreenViewport( _gadget.getComponent() );
						final Dimension compPrefSize = _component.getPreferredSize();
						// Whenever the component's preferred size changes on resize, the dialog
						// adopts it and is packed again. _lastSize prevents repacking when the
						// size is unchanged.
						_component.addComponentListener( new ComponentAdapter()
						{
							public Dimension _lastSize = compPrefSize;

							@Override
							public void componentResized( final ComponentEvent e ) {
								final Component component = e.getComponent();
								if( !_lastSize.equals( component.getPreferredSize() ) ) {
									frame.setPreferredSize( component.getPreferredSize() );
									frame.pack();
									_lastSize = e.getComponent().getPreferredSize();
								}
							}
						} );

						final Dimension size = new Dimension( compPrefSize );
						if( compPrefSize.width < _gadget.getComponent().getPreferredSize().width ) {
							size.width = _gadget.getComponent().getPreferredSize().width;

							if( size.width > screenViewport.width ) {
								size.width = screenViewport.width;
							}
						}

						if( compPrefSize.height > screenViewport.height ) {
							size.height = screenViewport.height;
						}

						frame.setPreferredSize( size );
						frame.setTitle( _view.getTitle() );

						final Container contentPane = frame.getContentPane();
						contentPane.add( _component );


						if( parentFrame != null ) {
							// open the detached dialog at the location of the owner frame
							frame.setLocation( parentFrame.getLocation() );
						}

						frame.pack();
						// Gadget actions stay locked while the dialog is open; windowClosing
						// releases them.
						_gadgetUI.getHandler().lockActionsInDetachMode( true );

						frame.addWindowListener( new WindowAdapter()
						{
							@Override
							public void windowClosing( final WindowEvent event ) {
								final FsListSwingGadget gadget = _gadgetUI.getGadget();
								final Long subFormId = gadget.get( _value ).getId();

								// The sub-form id is read again from the current row at _value and
								// the form is reloaded in the viewport. Then the dialog is
								// disposed and the view reattached, before selection and action
								// state are restored.
								_viewport.loadSubForm( subFormId );

								frame.dispose();
								_view.attach();

								_context.handle( new IntervalSelection( new int[]{_value, _value} ) );
								_gadgetUI.getHandler().lockActionsInDetachMode( false );

								_viewport.setSelectedIndex( _value );

								_gadgetUI.getHandler().stateChanged();
							}
						} );

						final WindowFocusListener windowFocusListener = new WindowFocusListener()
						{
							// Time focus was gained, in milliseconds. A focus loss within 100 ms
							// of that brings the dialog back to front. Gaining focus also relocks
							// the actions. The listener removes itself after the first loss, so
							// this happens once.
							long _start;
							long _end;

							@Override
							public void windowGainedFocus( final WindowEvent e ) {
								_start = System.currentTimeMillis();
								_gadgetUI.getHandler().lockActionsInDetachMode( true );
							}

							@Override
							public void windowLostFocus( final WindowEvent e ) {

								_end = System.currentTimeMillis();
								final long elapsed = _end - _start;

								if( elapsed < 100 ) {
									frame.toFront();
								}

								frame.removeWindowFocusListener( this );
							}
						};

						// The focus listener is added only when useHack is true, as computed from
						// the two OS checks.
						final boolean useHack = !OsUtil.isLinux() || !OsUtil.isAnyMac();
						// brings the dialog back to front if it loses focus right after gaining it
						if( useHack ) {
							frame.addWindowFocusListener( windowFocusListener );
						}

						frame.setVisible( true );
						frame.toFront();
					}
				} );
			}
		}


	}

	/**
	 * Scroll pane whose preferred height includes the horizontal scroll bar while that bar is
	 * visible, so a table sized to its rows keeps the full row height.
	 */
	private static class ExactHeightScrollPane extends WheelingScrollPane
	{
		public ExactHeightScrollPane( final FsListTreeTable treeTable ) {
			super( treeTable );
		}


		@Override
		public Dimension getPreferredSize() {
			final Dimension preferredSize = super.getPreferredSize();

			if( getHorizontalScrollBar().isVisible() ) {
				preferredSize.height += getHorizontalScrollBar().getPreferredSize().height;
			}

			return preferredSize;
		}
	}
}
