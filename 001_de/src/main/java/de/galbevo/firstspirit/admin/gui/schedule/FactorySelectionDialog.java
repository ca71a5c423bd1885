/*
 * Shows a confirm/cancel dialog that lists the given schedule task factories in a snippet grid in
 * detail view and returns the one the user picks. getResult wraps the caller's list in a private
 * grid model and attaches a listener that ties the apply button to the grid selection. It then
 * opens the dialog and reads the selection after open returns. The nested model only reads the
 * list, returning each factory's icon, display name and description for the grid.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory.TaskDto;
import de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.snippet.AbstractSnippetGridModel;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetViewMode;
import de.galbevo.firstspirit.ui.common.swing.snippet.ViewListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Opens a dialog window for the selection of task factories.
 * <p>
 * Presents the user a list of candidate factories in snippet mode for detailed information, and allows to
 * select one.
 * </p>
 */
public class FactorySelectionDialog {

	private final Window _parent;
	private final SpecialistsBroker _broker;

	/**
	 * Creates the selection dialog.
	 *
	 * @param parent  the dialog parent
	 * @param broker  the specialists' broker
	 */
	public FactorySelectionDialog(Window parent, SpecialistsBroker broker) {
		_parent = parent;
		_broker = broker;
	}

	/**
	 * Returns the result of the selection in this dialog.
	 *
	 * @return the selected {@code ScheduleTaskFactory} instance, or {@code null}, if none has been selected
	 */
	public <D extends TaskDto, T extends ScheduleTask> ScheduleTaskFactory<D, T> getResult(final List<ScheduleTaskFactory<D, T>> factories) {
		// Created before the listener because the anonymous listener captures it to toggle and
		// trigger apply.
		final ConfirmCancelDialog dialog = new ConfirmCancelDialog(_parent, _broker);

		final ScheduleTaskFactorySnippetGridModel<D, T> snippetModel = ScheduleTaskFactorySnippetGridModel.<D, T>from(factories);
		final SnippetGrid<ScheduleTaskFactory<D, T>> snippetGrid = new SnippetGrid<ScheduleTaskFactory<D, T>>(_broker, snippetModel, SnippetViewMode.DETAILS);
		// Signalled after the grid has been built on this model, so the grid already exists when
		// the load is announced.
		snippetModel.notifyLoad();

		final ViewListener<ScheduleTaskFactory<D, T>> viewListener = new ViewListener.Adapter<ScheduleTaskFactory<D, T>>() {
			@Override
			public void onSelectionChanged(List<ScheduleTaskFactory<D, T>> selection) {
				// An empty selection keeps apply disabled, so a confirmed dialog always has at
				// least one selected item, which the get(0) after confirmation relies on.
				dialog.setApplyEnabled(!selection.isEmpty());
			}

			@Override
			public void onShowRequested(ScheduleTaskFactory<D, T> item) {
				// A show request on an item confirms the dialog directly, as if apply had been
				// pressed.
				dialog.apply();
			}
		};
		snippetGrid.addViewListener(viewListener);

		final String message = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.admin.gui.schedule.EditScheduleEntryDialog_CreateMsg");
		final JLabel messageBox = new JLabel(message);

		final ViewPanel viewPanel = GridBag.panel(_broker);
		viewPanel.add(messageBox, GridBag.forRemainingCells().getConstraints());
		viewPanel.add(new JScrollPane(snippetGrid.getComponent()), GridBag.forExpansionCell().getConstraints());

		final String title = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.admin.gui.schedule.EditScheduleEntryDialog_CreateTitle");

		// Starts disabled because nothing is selected yet; only the selection listener enables it.
		dialog.setApplyEnabled(false);
		dialog.open(title, viewPanel);

		// On confirmation the first selected factory is returned even if several are selected; a
		// cancelled dialog yields null.
		if (dialog.isConfirmed()) {
			return snippetGrid.getSelection().get(0);
		} else {
			return null;
		}
	}

	/**
	 * A simple snippet grid model for task factories.
	 */
	private static class ScheduleTaskFactorySnippetGridModel<D extends TaskDto, T extends ScheduleTask> extends AbstractSnippetGridModel<ScheduleTaskFactory<D, T>> {

		/**
		 * The caller's list is kept as given, so grid indexes are indexes into this list.
		 */
		private final List<ScheduleTaskFactory<D, T>> _factories;

		static <D extends TaskDto, T extends ScheduleTask> ScheduleTaskFactorySnippetGridModel<D, T> from(final List<ScheduleTaskFactory<D, T>> factories) {
			return new ScheduleTaskFactorySnippetGridModel<D, T>(factories);
		}

		private ScheduleTaskFactorySnippetGridModel(List<ScheduleTaskFactory<D, T>> factories) {
			_factories = factories;
		}

		/**
		 * Re-declared only so getResult in the enclosing class can call it; it adds no behaviour
		 * beyond the superclass.
		 */
		@Override
		protected void notifyLoad() {
			super.notifyLoad();
		}

		@Override
		public int size() {
			return _factories.size();
		}

		@Override
		public ScheduleTaskFactory<D, T> get(int index) {
			return _factories.get(index);
		}

		@Override
		public int indexOf(ScheduleTaskFactory<D, T> item) {
			// Uses the list's equals-based lookup, giving -1 for an item not in the list.
			return _factories.indexOf(item);
		}

		@Override
		public Icon getIcon(ScheduleTaskFactory<D, T> item) {
			return item.getIcon();
		}

		@Override
		public Icon getThumbnail(ScheduleTaskFactory<D, T> item) {
			// No thumbnails are offered; the detail view relies on the icon instead.
			return null;
		}

		@Override
		public String getHeader(ScheduleTaskFactory<D, T> item) {
			return item.getDisplayName();
		}

		@Override
		public String getExtract(ScheduleTaskFactory<D, T> item) {
			return item.getDescription();
		}

		@Override
		public int getFontStyle(ScheduleTaskFactory<D, T> item) {
			// Every header is drawn bold, whatever the factory.
			return Font.BOLD;
		}

		@Override
		public Color getForeground(ScheduleTaskFactory<D, T> item) {
			return null; // use default color
		}

		@Override
		public Color getBorderColor(ScheduleTaskFactory<D, T> item) {
			return null; // use default color
		}

		@Override
		public Color getCornerColor(ScheduleTaskFactory<D, T> item) {
			return null; // use default color
		}
	}
}
