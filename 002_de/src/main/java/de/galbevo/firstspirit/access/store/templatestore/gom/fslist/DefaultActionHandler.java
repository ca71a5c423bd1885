/*
 * Routes FS list gadget events to the action descriptors of the factory's configuration. Actions
 * are created on the first getActions call and then cached, so every later event sees the same
 * descriptor instances. Action events are dispatched by the event's action command. Selection and
 * editable-state changes refresh every descriptor, then update the sub-form actions of the rows
 * listed in the context's CHANGE_AFFECTED_ROWS value through SubFormModelOperation.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModelOperation;

public class DefaultActionHandler<T> implements ActionHandler {

	private final ListDataFactory<T,? extends CommonConfiguration<?>> _factory;
	/**
	 * Null until the first getActions call and never reset afterwards. If createActions returns
	 * null, it is asked again on each call.
	 */
	private DefaultActions _actions;

	public DefaultActionHandler(final ListDataFactory<T,? extends CommonConfiguration<?>> factory) {
		_factory = factory;
	}

	@Override
	public void actionPerformed(final GadgetActionEvent event, final FsListDataModel listModel) {
		final ActionDescriptor descriptor = getActionDescriptor(event, getActions());
		// An unknown command, or no actions at all, yields no descriptor, and the event is then
		// ignored.
		if (descriptor != null) {
			descriptor.actionPerformed(event, listModel);
		}
	}

	@Override
	public void subFormActionPerformed(final GadgetActionEvent event, final FsListDataModel dataModel) {
		final GadgetActionEvent.GadgetUIContext context = event.getContext();
		final SubFormModelOperation operation = context.getOperationAgent().getOperation(SubFormModelOperation.TYPE);
		if(operation != null) {
			operation.performSubFormAction(event, dataModel);
		}
	}

	@Override
	public void selectionChanged(final GadgetActionEvent event, final FsListDataModel listModel) {
		final GadgetActionEvent.GadgetUIContext context = event.getContext();
		final CommonConfiguration<?> configuration = context.getForm().getConfiguration();
		// A configuration that listens for selection changes is told first; the action states are
		// refreshed afterwards with the editable flag false.
		if (configuration instanceof FsListSelectionChangeListener) {
			((FsListSelectionChangeListener)configuration).onChange(event.getContext(), listModel);
		}
		updateActionStates(event, listModel, false);
	}

	@Override
	public void stateChanged(final GadgetActionEvent event, final FsListDataModel dataModel) {
		updateActionStates(event, dataModel, true);
	}

	private void updateActionStates(final GadgetActionEvent event, final FsListDataModel listModel, final boolean editableStateChanged) {
		updateActionsEnabled(event, listModel, editableStateChanged);
	}

	@Override
	public DefaultActions getActions() {
		if (_actions == null) {
			_actions = _factory.getConfiguration().createActions();
		}
		return _actions;
	}

	private void updateActionsEnabled(final GadgetActionEvent event, final FsListDataModel listModel, final boolean editableStateChanged) {
		final DefaultActions providedActions = getActions();
		if(providedActions != null) {
			for (final ActionDescriptor action : providedActions) {
				action.updateState(event.getContext(), listModel);
			}
		}

		final GadgetActionEvent.GadgetUIContext context = event.getContext();
		// Whenever a SubFormModelOperation is available, this context value must be an int[],
		// since the loop below iterates it directly.
		final int[] changeAffectedRows = (int[]) context.getValue("CHANGE_AFFECTED_ROWS");
		final SubFormModelOperation operation = context.getOperationAgent().getOperation(SubFormModelOperation.TYPE);
		if(operation != null) {
			for (final int changeAffectedRow : changeAffectedRows) {
				// Rows outside 0 to size-1 are skipped. For example, with 3 entries and affected
				// rows {-1, 2, 5}, only row 2 is updated.
				if (listModel.size() > changeAffectedRow && changeAffectedRow>-1) {
					operation.updateSubFormActions(context, listModel, listModel.get(changeAffectedRow).getId(), editableStateChanged);
				}
			}
		}
	}

	@Override
	public ActionDescriptor getActionDescriptor(final GadgetActionEvent event, final DefaultActions fromActions) {
		final String actionCommand = event.getActionCommand();
		// A null action set gives a null descriptor rather than an exception.
		return fromActions!=null ? fromActions.from(actionCommand) : null;
	}

	@HideJavaDoc
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("DefaultActionHandler");
		sb.append("{_factory=").append(_factory);
		sb.append('}');
		return sb.toString();
	}
}
