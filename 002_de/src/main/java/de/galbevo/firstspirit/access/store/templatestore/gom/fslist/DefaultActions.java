/*
 * Keeps an ordered list of action descriptors for a list gadget, plus a side list of the added
 * ones that are not GOM-configurable. Instances come only from the factories allOf, noneOf and of.
 * Lookups by action command go through find, which never matches the separator key, so any number
 * of Separator entries can sit in the list. Most nested descriptors work the same way: updateState
 * reads the selected rows through getSelectedRows and sets the enabled flag, label and icon, and
 * actionPerformed posts request objects such as SubFormRequest, Confirm, IntervalSelection or
 * ValueChanged to the context through handle.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.EnumUtil;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentActions;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.AutonomousFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.Confirm;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.DetachFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ScrollToVisible;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.SubFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ValueChanged;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectUiType;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

@SuppressWarnings({"NonSerializableFieldInSerializableClass", "UseOfObsoleteCollectionType", "UnusedDeclaration"})
public final class DefaultActions implements Iterable<ActionDescriptor>, Serializable {
	private static final long serialVersionUID = 1l;
	private static final Class<?> LOGGER = DefaultActions.class;

	// Master list in display order; iteration, lookups, size and indexOf all use it, and
	// separators count as entries here.
	private final LinkedList<ActionDescriptor> _actions = new LinkedList<ActionDescriptor>();
	// Holds only descriptors added through add(descriptor, index) whose isGomConfigurable is
	// false, in the order they were added rather than their list position; push and addSeparator
	// do not update it.
	private final LinkedList<ActionDescriptor> _unconfigurableActions = new LinkedList<ActionDescriptor>();


	// Private so that instances only come from allOf, noneOf or of.
	private DefaultActions() {
	}

	// Inserts at the front with no duplicate check and without recording the descriptor in the
	// unconfigurable list.
	public void push(ActionDescriptor actionDescriptor) {
		_actions.addFirst(actionDescriptor);
	}

	// Appends by delegating with index size(), so the duplicate check and unconfigurable tracking
	// still apply.
	public void add(ActionDescriptor actionDescriptor) {
		add(actionDescriptor, _actions.size());
	}

	// The duplicate check runs before insertion, so the list is unchanged when it throws; index
	// must lie between 0 and size() or LinkedList throws IndexOutOfBoundsException.
	public void add(ActionDescriptor actionDescriptor, int index) throws DuplicateActionDescriptorException {
		ActionDescriptor descriptor = find(actionDescriptor.actionCommand());
		if (descriptor != null) {
			throw new DuplicateActionDescriptorException(descriptor);
		}

		_actions.add(index, actionDescriptor);
		if (!actionDescriptor.isGomConfigurable()) {
			_unconfigurableActions.add(actionDescriptor);
		}
	}

	// The index is taken before removal, so the new descriptor lands at the old one's position,
	// e.g. replacing EDIT in [ADD, EDIT, REMOVE] puts the new entry at 1. If the old one is absent
	// the index is -1 and IllegalStateException is thrown; if the new command is held by another
	// entry, add throws after the old one is already gone.
	public void replace(ActionDescriptor oldDescriptor, ActionDescriptor newDescriptor) {
		int index = _actions.indexOf(oldDescriptor);
		if (index <= -1 || !_actions.remove(oldDescriptor)) {
			throw new IllegalStateException("index: " + index);
		}
		add(newDescriptor, index);
	}

	// Removes by instance from both lists; a descriptor that is absent leaves both unchanged.
	public void remove(ActionDescriptor actionDescriptor) {
		_actions.remove(actionDescriptor);
		_unconfigurableActions.remove(actionDescriptor);
	}

	// When no entry has the command, find returns null and both removals look for a null element
	// instead.
	public void remove(String actionCommand) {
		ActionDescriptor descriptor = find(actionCommand);
		_actions.remove(descriptor);
		_unconfigurableActions.remove(descriptor);
	}

	// get, from and hasActionFor all delegate to find, so the separator key never resolves through
	// them.
	public ActionDescriptor get(String actionKey) {
		return find(actionKey);
	}

	private ActionDescriptor find(String actionKey) {
		return find(_actions, actionKey);
	}

	// Linear scan returning the first descriptor whose command equals the key; a null key or the
	// separator key yields null.
	private static ActionDescriptor find(Iterable<ActionDescriptor> actions, String actionKey) {
		for (ActionDescriptor actionDescriptor : actions) {
			if (actionKey != null && actionKey.equals(actionDescriptor.actionCommand()) &&
					!Separator.ACTION_COMMAND_KEY.equals(actionKey)) { return actionDescriptor; }
		}
		return null;
	}

	// Same scan without the separator exclusion, so indexOf("SEPARATOR") finds the first
	// separator.
	private static ActionDescriptor _find(Iterable<ActionDescriptor> actions, String actionKey) {
		for (ActionDescriptor actionDescriptor : actions) {
			if (actionKey != null && actionKey.equals(actionDescriptor.actionCommand())) {
				return actionDescriptor;
			}
		}
		return null;
	}

	@Override
	public Iterator<ActionDescriptor> iterator() {
		return _actions.iterator();
	}

	// Read-only view backed by the live list, so it reflects later add and remove calls.
	public List<ActionDescriptor> getUnconfigurableActions() {
		return Collections.unmodifiableList(_unconfigurableActions);
	}

	public ListIterator<ActionDescriptor> listIterator() {
		return _actions.listIterator();
	}

	// Builds the default set in the fixed order ADD, EDIT, REMOVE, UP, DOWN, GOTO, DETACH, VIEW;
	// the eight commands are distinct, so no duplicate exception can occur here.
	public static DefaultActions allOf() {
		DefaultActions actions = new DefaultActions();
		actions.add(new Add());
		actions.add(new Edit());
		actions.add(new Remove());
		actions.add(new Up());
		actions.add(new Down());
		actions.add(new Goto());
		actions.add(new Detach());
		actions.add(new View());
		return actions;
	}

	// Adds directly to the master list, bypassing the duplicate check and unconfigurable tracking.
	public void addSeparator() {
		_actions.add(new Separator());
	}

	public static DefaultActions noneOf() {
		return new DefaultActions();
	}

	// Each class is created through its no-argument constructor and kept only if its command
	// matches one of the eight in allOf. A Separator class is dropped because find ignores its
	// key, and an Up subclass with command "UP" is kept. Instantiation failures are logged at
	// debug level and skipped, while passing the same command twice throws
	// DuplicateActionDescriptorException.
	public static DefaultActions of(Class<ActionDescriptor>... actionDescriptors) {
		DefaultActions actions = new DefaultActions();
		final DefaultActions allOf = DefaultActions.allOf();
		for (Class<ActionDescriptor> descriptorType : actionDescriptors) {

			try {
				ActionDescriptor actionDescriptor = descriptorType.newInstance();
				if (find(allOf, actionDescriptor.actionCommand()) != null) {
					actions.add(actionDescriptor);
				}
			} catch (InstantiationException e) {
				Logging.logDebug("", e, LOGGER);
			} catch (IllegalAccessException e) {
				Logging.logDebug("", e, LOGGER);
			}

		}
		return actions;
	}

	// Separators count, so a list holding only a separator is not empty.
	public boolean isEmpty() {
		return _actions == null || _actions.isEmpty();
	}

	// Resolves the command with _find and returns that descriptor's position, or -1 when none
	// matches.
	public int indexOf(final String actionCommand) {
		ActionDescriptor descriptor = _find(_actions, actionCommand);
		return indexOf(descriptor);
	}

	public int indexOf(final ActionDescriptor parent) {
		return _actions.indexOf(parent);
	}

	// Counts separators as well as real actions.
	public int size() {
		return _actions.size();
	}

	public boolean hasActionFor(final String actionCommand) {
		return find(actionCommand) != null;
	}

	public ActionDescriptor from(String key) {
		return find(key);
	}

	@HideJavaDoc
	@Override
	public String toString() {
		return _actions.toString();
	}

	@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
	public static class DuplicateActionDescriptorException extends UncheckedException {
		private static final long serialVersionUID = 0;
		private final transient ActionDescriptor _descriptor;

		public DuplicateActionDescriptorException(ActionDescriptor descriptor) {
			super("Duplicate action command key definition for '" + descriptor + "'!");
			// The error code appends the descriptor's string form in quotes after the resource
			// key.
			setErrorCode("fs-resource.fs.client.keymap.DuplicateActionException'" + descriptor + '\'');
			this._descriptor = descriptor;
		}

		@findbugs.SuppressWarnings("UnusedDeclaration")
		public ActionDescriptor getActionDescriptor() {
			return _descriptor;
		}
	}


	@SuppressWarnings({"ClassWithTooManyDependentClasses", "Singleton"})
	public final static class Separator implements ActionDescriptor {
		public static final String ACTION_COMMAND_KEY = "SEPARATOR";

		@Override
		public String actionCommand() {
			return ACTION_COMMAND_KEY;
		}

		@Override
		public String i18n() {
			return "";
		}

		@Override
		public String[] i18nAttributes() {
			return ArrayUtil.EMPTY_STRING_ARRAY;
		}

		@Override
		public String icon() {
			return null;
		}

		@Override
		public String keystroke() {
			return "";
		}

		@Override
		public boolean installMiddleMouseClick() {
			return false;
		}

		@Override
		public boolean showInPopupOnly() {
			return true;
		}

		@Override
		public boolean showInSubForm() {
			return false;
		}

		@Override
		public boolean disableInDetachedForm() {
			return false;
		}

		@Override
		public boolean isLocked() {
			return false;
		}

		@Override
		public void lock(final boolean lock) {
		}

		@Override
		public boolean toggleMode() {
			return false;
		}

		@Override
		public void setSelected(final boolean selected) {
		}

		@Override
		public boolean selected() {
			return false;
		}

		@Override
		public Map<String, String> properties() {
			//noinspection MapMuchTooRestrictive
			return Collections.emptyMap();
		}

		@Override
		public void properties(final Map<String, String> properties) {
		}

		@Override
		public Map<String, GomActionEntries.PropertyValue> availableProperties() {
			//noinspection MapMuchTooRestrictive
			return Collections.emptyMap();
		}

		@Override
		public boolean isGomConfigurable() {
			return false;
		}

		@Override
		public boolean enabled() {
			return false;
		}

		@Override
		public void setEnabled(final boolean enabled) {
		}

		@Override
		public void addPropertyChangeListener(final PropertyChangeListener listener) {
		}

		@Override
		public void removePropertyChangeListener(final PropertyChangeListener listener) {
		}

		@Override
		public void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
		}

		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {
		}
	}

	@SuppressWarnings("UncloneableClass")
	public static class View extends Edit {
		private static final long serialVersionUID = 0;

		public static final String ACTION_COMMAND_KEY = "VIEW";

		public View() {
			super(ACTION_COMMAND_KEY, "contentstore_preview", "fs-resource.fs.client.fslist.actions.edit_Display", "ctrl G");
		}

		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {

			final int[] selectedRows = getSelectedRows(context);

			i18nAttributes();



			// Enabled by any selection; the label attribute is the first selected row's display
			// string in single quotes, and with no selection it is cleared.
			if (selectedRows.length >= 1 ) {
				final FormData formData = safeGet(selectedRows[0], model);
				String displayString = FsListUtil.getDisplayString(context.getForm(), formData, context.getDisplayLanguage());
				i18nAttributes('\''+displayString+'\'');
				setEnabled(true);
			}
			else {
				i18nAttributes("");
				setEnabled(false);
			}
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {
			final GadgetActionEvent.GadgetUIContext context = event.getContext();

			final int[] selectedRows = getSelectedRows(context);
			// Uses the first selected row only and needs a non-empty selection; updateState
			// disables the action when nothing is selected.
			final int selectedRow = selectedRows[0];

			SubFormRequest request = new SubFormRequest(selectedRow);
			request.show();

			context.handle(request);
		}

	}

	@SuppressWarnings("UncloneableClass")
	public static class Edit extends AbstractActionDescriptor {
		private static final long serialVersionUID = 0;

		public static final String ACTION_COMMAND_KEY = "EDIT";

		public Edit() {
			this(ACTION_COMMAND_KEY, "edit", "de.galbevo.firstspirit.client.views.ContentView.SectionContent.editSection", "ctrl G");
		}

		public Edit(final String actionName, final String icon, final String i18n, final String keyStroke) {
			super(actionName, icon, i18n, keyStroke);
		}

		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {

			final int[] selectedRows = getSelectedRows(context);

			i18nAttributes();
			// Both branches set the label attribute to the first selected row's quoted display
			// string; only the icon and label key differ.
			if (selectedRows.length >= 1 ) {
				if (context.isEditable()) {
					icon("edit");
					i18n("fs-resource.fs.client.fslist.actions.edit_Edit");
					final FormData formData = safeGet(selectedRows[0], model);
					String displayString = FsListUtil.getDisplayString(context.getForm(), formData, context.getDisplayLanguage());
					i18nAttributes('\'' + displayString + '\'');
				}
				else {
					icon("contentstore_preview");
					i18n("fs-resource.fs.client.fslist.actions.edit_Display");
					final FormData formData = safeGet(selectedRows[0], model);
					String displayString = FsListUtil.getDisplayString(context.getForm(), formData, context.getDisplayLanguage());
					i18nAttributes('\''+displayString+'\'');
				}
				setEnabled(true);
			}
			else {
				// With no selection the display variant is shown, the attribute is cleared and the
				// action is disabled.
				icon("contentstore_preview");
				i18n("fs-resource.fs.client.fslist.actions.edit_Display");
				i18nAttributes("");
				setEnabled(false);
			}
		}

		@Override
		public boolean showInSubForm() {
			return false;
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {
			final GadgetActionEvent.GadgetUIContext context = event.getContext();

			final int[] selectedRows = getSelectedRows(context);
			final int selectedRow = selectedRows[0];

			SubFormRequest request = new SubFormRequest(selectedRow);
			request.show();

			context.handle(request);
		}

	}

	@SuppressWarnings("UncloneableClass")
	public static class Remove extends AbstractActionDescriptor {
		private static final long serialVersionUID = 0;

		public static final String ACTION_COMMAND_KEY = "REMOVE";

		public Remove() {
			super(ACTION_COMMAND_KEY, "trash", "global_Remove", "DELETE");
			// Registers show-confirm as a configurable property, with its default coming from the
			// content-store Delete confirm value.
			_availableProperties.put("show-confirm", new ContentActions.Delete.ConfirmPropertyValue());
		}

		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {

			final int[] selectedRows = getSelectedRows(context);

			// Needs an editable context, at least one selected row and a non-empty model.
			if (context.isEditable() && selectedRows.length >= 1 && model.size() >= 1 ) {
				setEnabled(true);
			}
			else {
				setEnabled(false);
			}
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {

			final GadgetActionEvent.GadgetUIContext context = event.getContext();
			final int[] indices = getSelectedRows(context);
			String confirm = properties().get("show-confirm");
			// the default of the confirm property only applies when no properties are configured at all
			if (confirm!=null && confirm.equalsIgnoreCase(YesNo.YES.name()) || properties().isEmpty()
					&& YesNo.YES.name().equalsIgnoreCase(_availableProperties.get("show-confirm").defaultValue())) {

				Confirm confirmRemove;
				// Database-backed forms get a remove confirmation, others a delete confirmation;
				// the confirmation carries the indices, and this method itself removes nothing.
				if (FsListUtil.isDataBaseType(context.getForm())) {
					confirmRemove = Confirm.confirmRemove(indices);
				}
				else {
					confirmRemove = Confirm.confirmDelete(indices);
				}
				context.handle(confirmRemove);

			}
			else {
				// Walks the indices from last to first so that removing a row does not shift the
				// rows still to be removed, assuming ascending indices: for [1, 3], row 3 goes
				// first and row 1 is still at 1. Each row is sent an unlocked
				// AutonomousFormRequest before it leaves the model.
				for (int i = indices.length - 1; i >= 0; i--) {
					int index = indices[i];
					AutonomousFormRequest formRequest = new AutonomousFormRequest(index);
					formRequest.unlock();
					context.handle(formRequest);
					model.remove(index);
				}
				context.handle(new ValueChanged(indices));


				// Selects the last remaining row, clamped to 0 when the list is now empty: 5 rows
				// minus 2 leaves 3, so row 2 is selected and scrolled to.
				int newIndex = (model.size() - 1 < 0 ? 0 : model.size() - 1);
				int [] selIntervals = {newIndex, newIndex};
				IntervalSelection select = new IntervalSelection(selIntervals);
				context.handle(select);

				//make visible
				context.handle(new ScrollToVisible(newIndex));

			}
		}
	}

	// A SUBFORM_INDEX value wins and makes the action work on that single row; otherwise the int
	// array under SELECTED_ROWS is returned as the selection.
	private static int[] getSelectedRows(final GadgetActionEvent.GadgetUIContext context) {
		final Object value = context.getValue("SUBFORM_INDEX");

		if (value!=null) {
			return new int[] { ((Integer)value).intValue() };
		}
		else {
			return (int[])context.getValue("SELECTED_ROWS");
		}

	}

	@SuppressWarnings("UncloneableClass")
	public static class Up extends AbstractActionDescriptor {
		private static final long serialVersionUID = 0;

		public static final String ACTION_COMMAND_KEY = "UP";

		public Up() {
			this(ACTION_COMMAND_KEY, "up", "de.galbevo.firstspirit.client.views.ContentView.SectionContent.moveSectionUp", "ctrl alt UP");
		}

		public Up(final String actionCommandKey) {
			this(actionCommandKey, "up", "de.galbevo.firstspirit.client.views.ContentView.SectionContent.moveSectionUp", "ctrl alt UP");
		}

		public Up(final String actionCommandKey, final String iconID, final String label, final String keyStroke) {
			super(actionCommandKey, iconID, label, keyStroke);
		}

		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {

			final int[] indices = getSelectedRows(context);
			int rowCount = indices.length;

			if (context.isEditable()) {
				// Enabled only when editable and the first selected index is above 0, so a
				// selection that includes the top row cannot move; this assumes ascending indices.
				if (rowCount > 0 && indices[0] > 0) {
					setEnabled(true);
				}
				else {
					setEnabled(false);
				}
			}
			else {
				setEnabled(false);
			}
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {

			// A disabled action returns here without touching the model.
			if (!enabled()) {
				setEnabled(enabled());
				return;
			}
			final GadgetActionEvent.GadgetUIContext context = event.getContext();

			final int[] indices = getSelectedRows(context);

			IntervalSelection indicesToSelect = new IntervalSelection();

			int rowCount = indices.length;

			// Ascending order lets rows move up as a block: [2, 3] swaps 2 with 1, then 3 with 2,
			// ending at [1, 2]. The new indices are selected and the largest is scrolled to, while
			// ValueChanged gets the original indices.
			for (int i = 0; i < rowCount; i++) {
				int index = indices[i];
				int newIndex = index - 1;
				model.swap(index, newIndex);
				indicesToSelect.addSelectionInterval(newIndex);
			}

			context.handle(indicesToSelect);
			context.handle(new ScrollToVisible(ArrayUtil.max(indicesToSelect.getValue())));
			context.handle(new ValueChanged(indices));
		}
	}

	@SuppressWarnings("UncloneableClass")
	public static class Down extends AbstractActionDescriptor {
		private static final long serialVersionUID = 0;

		public static final String ACTION_COMMAND_KEY = "DOWN";

		public Down() {
			super(ACTION_COMMAND_KEY, "down", "de.galbevo.firstspirit.client.views.ContentView.SectionContent.moveSectionDown", "ctrl alt DOWN");
		}

		public Down(final String actionCommandKey) {
			this(actionCommandKey, "down", "de.galbevo.firstspirit.client.views.ContentView.SectionContent.moveSectionDown", "ctrl alt DOWN");
		}

		public Down(final String actionCommandKey, final String iconID, final String label, final String keyStroke) {
			super(actionCommandKey, iconID, label, keyStroke);
		}

		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {

			final int[] indices = getSelectedRows(context);
			int rowCount = indices.length;
			// With no selection the method returns early, before indices[rowCount - 1] would be
			// read.
			if (rowCount == 0) {
				setEnabled(false);
				return;
			}
			if (context.isEditable()) {
				// Enabled only when the last selected index is below the final row, e.g. in a
				// 5-row model the selection must end before index 4.
				if (indices[rowCount - 1] < model.size() - 1) {
					setEnabled(true);
				}
				else {
					setEnabled(false);
				}
			}
			else {
				setEnabled(false);
			}
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {
			if (!enabled()) {
				setEnabled(enabled());
				return;
			}
			final GadgetActionEvent.GadgetUIContext context = event.getContext();

			final int[] indices = getSelectedRows(context);

			IntervalSelection indicesToSelect = new IntervalSelection();

			int rowCount = indices.length;

			// Descending order lets rows move down as a block: in a 5-row model, [1, 2] swaps 2
			// with 3, then 1 with 2, ending at [2, 3].
			for (int i = rowCount - 1; i >= 0; i--) {
				int index = indices[i];
				int newIndex = index + 1;
				model.swap(index, newIndex);
				indicesToSelect.addSelectionInterval(newIndex);
			}

			context.handle(indicesToSelect);
			context.handle(new ScrollToVisible(ArrayUtil.max(indicesToSelect.getValue())));
			context.handle(new ValueChanged(indices));
		}

	}

	@SuppressWarnings("UncloneableClass")
	public static class Goto extends AbstractActionDescriptor {
		private static final long serialVersionUID = 0;

		public static final String ACTION_COMMAND_KEY = "GOTO";

		public Goto() {
			this(ACTION_COMMAND_KEY, "gotoDataSet", "fs-resource.fs.client.fslist.actions.goto", "alt G");
		}

		public Goto(final String iconID, final String label, final String keyStroke) {
			super(ACTION_COMMAND_KEY, iconID, label, keyStroke);
		}

		public Goto(final String actionCommandKey, final String iconID, final String label, final String keyStroke) {
			super(actionCommandKey, iconID, label, keyStroke);
		}

		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {

			setEnabled(false);

			final int[] selectedRows = getSelectedRows(context);

			// The icon depends on whether media mode is on for the form, and the label attribute
			// is cleared before any tooltip is built.
			if (ContentModeHelper.isMediaModeEnabled(context.getForm())) {
				icon("gotoMediastore");
				i18nAttributes("");
			} else {
				icon("gotoDataSet");
				i18nAttributes("");
			}


			// Enabled for exactly one selected row, even when no form data is found; two or more
			// rows disable it.
			if (selectedRows.length == 1) {
				FormData formData = safeGet(selectedRows[0], model);
				if (formData != null) {

		            List<String> editornames = formData.getForm().appendEditorNames(null);
					if (!editornames.isEmpty()) {

						// The tooltip is the row's display string shortened to 200 characters,
						// with a line separator inserted at position 70; it is set only when the
						// row's form lists at least one editor name.
						String tooltip = FsListUtil.getShortedDisplayString(context.getForm(), formData, context.getDisplayLanguage(), 200);
						String code = StringUtil.addLineSeparatorAt(tooltip, 70);
						i18nAttributes(code);
					}
				}
				setEnabled(true);
			}
			else {
				setEnabled(false);
			}

		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean disableInDetachedForm() {
			return false;
		}
	}

	@SuppressWarnings("UncloneableClass")
	public static class Detach extends AbstractActionDescriptor {
		private static final long serialVersionUID = 0;

		public static final String ACTION_COMMAND_KEY = "DETACH";

		public Detach() {
			this(ACTION_COMMAND_KEY, "detach", "fs-resource.fs.ui_SeperateEditWindow", "ctrl alt M");
		}

		public Detach(final String actionCommandKey) {
			this(actionCommandKey, "detach", "fs-resource.fs.ui_SeperateEditWindow", "ctrl alt M");
		}

		public Detach(final String actionCommandKey, final String iconID, final String label, final String keyStroke) {
			super(actionCommandKey, iconID, label, keyStroke);
		}

		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {

			final int[] indices = getSelectedRows(context);

			int rowCount = indices.length;
			if (rowCount > 0) {
				setEnabled(true);
			}
			else {
				setEnabled(false);
			}
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {

			final GadgetActionEvent.GadgetUIContext context = event.getContext();
			final int[] indices = getSelectedRows(context);

			// Only the first selected row is detached, even when several are selected.
			int i = indices.length;
			if (i > 0) {
				int index = indices[0];
				GadgetActionEvent.UIHandle<Integer> uiHandle = new DetachFormRequest(index);
				// The callback is registered before the handle is passed on, and the action
				// disables itself first, so the callback's setEnabled(true) re-enables it only
				// when the handle calls back.
				uiHandle.setCallback(new ActionDescriptorCallback() {
					@Override
					public void call(final GadgetActionEvent.UIHandle<?> uiHandle) {
						Detach.this.setEnabled(true);
					}
				});
				setEnabled(false);
				context.handle(uiHandle);
			}

		}
	}


	@SuppressWarnings("UncloneableClass")
	public static class Add extends AbstractActionDescriptor {
		private static final long serialVersionUID = 0;

		public static final String ACTION_COMMAND_KEY = "ADD";

		public Add() {
			this("new", "de.galbevo.firstspirit.client.views.ContentView.SectionContent.addSection", "ctrl N");
			// Both constructors register the add-index property so that it can be configured for
			// this action.
			_availableProperties.put(AddIndexPropertyValue.KEY, new AddIndexPropertyValue());
		}

		public Add(final String icon, final String i18n, final String keystroke) {
			super(ACTION_COMMAND_KEY, icon, i18n, keystroke);
			_availableProperties.put(AddIndexPropertyValue.KEY, new AddIndexPropertyValue());
		}

		public static class AddIndexPropertyValue implements GomActionEntries.PropertyValue {
			public static final String KEY = "add-index";

			@Override
			public String getKey() {
				return KEY;
			}

			/**
			 * Accepts only Strings that match a Values constant ignoring case: "before" passes,
			 * while the Integer 5 or "middle" fails.
			 */
			@Override
			public boolean isValid(final Object value) {
				if (value instanceof String) {
					String stringValue = String.valueOf(value);
					if (EnumUtil.hasConstantWithNameEqualsIgnoreCase(stringValue, Values.values())) {
						return true;
					}
				}
				return false;
			}

			@Override
			public Collection<String> validValues() {
				return EnumUtil.getEnumStrings(Values.values());
			}

			@Override
			public String defaultValue() {
				return Values.DEFAULT.name();
			}

			public enum Values {
				AFTER,
				BEFORE,
				DEFAULT,
				FIRST,
				LAST
			}
			@findbugs.SuppressWarnings("DB_DUPLICATE_SWITCH_CLAUSES")
			public static int calculateInsertIndex(final FsListDataModel model, final int[] indices, final GomActionEntries.GomActionEntry actionEntry, final String defaultValue) {
				String valueString = defaultValue;
				GomActionEntries.GomActionProperty property = actionEntry.getProperty(KEY);
				if (property!=null) {
					valueString = property.getValue();
				}
				final Values value = EnumUtil.valueOf(Values.class, valueString);

				int insertIndex = 0;
				if (value != null) {
					switch (value) {
						case FIRST:
							insertIndex = 0;
							break;
						case LAST:
							insertIndex = model.size();
							break;
						case BEFORE:
							// With no selection, BEFORE appends at the end: size 10 gives 10.
							if (indices.length == 0) {
								insertIndex = model.size();
							} else {
								insertIndex = indices[0];
								if (indices.length == 2) {
									insertIndex = indices[1];
								}
							}
							break;
						case AFTER:
						case DEFAULT:
						default:
							// With no selection, AFTER and DEFAULT insert at the top. With [3] in
							// a size-10 model the result is 4, and [2, 5] gives 6.
							if (indices.length == 0) {
								insertIndex = 0;
							} else {
								insertIndex = indices[0];
								if (indices.length == 2) {
									insertIndex = indices[1];
								}
								insertIndex++;
							}
							break;
					}
				}
				// The cap keeps the index insertable: AFTER with [9] gives 10 in a 10-row model,
				// and a stale [12] would give 13, cut back to 10.
				return insertIndex > model.size()
						? model.size()
						: insertIndex;
			}
		}

		public static class SelectionTypePropertyValue implements GomActionEntries.PropertyValue {
			/**
			 * Property value for the select-ui key: valid values are the SelectUiType constant
			 * names, compared ignoring case, and the default is DIALOG.
			 */
			public static final String KEY = "select-ui";

			@Override
			public String getKey() {
				return KEY;
			}

			@Override
			public boolean isValid(final Object value) {
				if (value instanceof String) {
					String stringValue = String.valueOf(value);
					if (EnumUtil.hasConstantWithNameEqualsIgnoreCase(stringValue, SelectUiType.values())) {
						return true;
					}
				}
				return false;
			}

			@Override
			public Collection<String> validValues() {
				return EnumUtil.getEnumStrings(SelectUiType.values());
			}

			@Override
			public String defaultValue() {
				return SelectUiType.DIALOG.name();
			}
		}


		@Override
		public void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel model) {
			// A maximum of 0 means no limit. Otherwise the action is enabled only while the model
			// holds fewer entries than the maximum and the context is editable, so with a limit of
			// 5 and 5 rows it is disabled.
			int maxEntries = context.getForm().maxEntries(0);

			if ((maxEntries == 0 || model.size() < maxEntries) && context.isEditable()) {
				setEnabled(true);
			}
			else {
				setEnabled(false);
			}
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel model) {
			throw new UnsupportedOperationException("Default 'Add' action not supported. This method should be overridden by sub classes.");
		}
	}

}
