/*
 * Shows a dialog that lists each dataset whose deletion failed, next to a localized reason. A Show
 * button and a double-click open the selected dataset through DisplayElementOperation. show builds
 * the table from a DeletionResultTableModel, wires the listeners, then sizes, centers and displays
 * the dialog. The model reads the erroneous datasets of the DeletionResult on every call, and its
 * column -1 hands back the dataset itself for displayDataset.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Dialog that displays information regarding the deletion of one or multiple datasets.
 */
public class DeletionResultDialog
{
	private static final int DIALOG_WIDTH = 600;

	/**
	 * Requires the broker to supply a LocalizationAgent and, for opening datasets, an
	 * OperationAgent offering DisplayElementOperation.
	 */
	public static void show(final Window window, final SpecialistsBroker broker, final DeletionResult result)
	{
		final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
		final SelfDisposingDialog dialog = new SelfDisposingDialog(window);
		dialog.setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client_InformationMsg"));

		final FsTable table = FsTable.create(new DeletionResultTableModel(broker, result), false);
		// Single selection keeps getSelectedRow unambiguous for the Show button.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumn column = table.getColumnModel().getColumn(0);
		column.setPreferredWidth(200);

		column = table.getColumnModel().getColumn(1);
		column.setPreferredWidth(400);

		final WheelingScrollPane scrollPane = new WheelingScrollPane(table);

		final ViewPanel container = GridBag.panel(broker);
		container.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteFailedObjectsMsg")),
				GridBag.forLabel().remainingCells().getConstraints());
		container.add(scrollPane, GridBag.forRemainingCells().fillBoth().horizontal(1.0).vertical(1.0).getConstraints());

		final JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.add(Box.createHorizontalGlue());

		final JButton show = new JButton(localizationAgent.getMessage("fs-resource.global_Show"));
		// Stays disabled until a row is selected; the selection listener below keeps it in step
		// with the selection.
		show.setEnabled(false);
		buttons.add(show);
		buttons.add(Box.createHorizontalStrut(5));

		final JButton close = new JButton(localizationAgent.getMessage("global_Close"));

		buttons.add(close);
		container.add(buttons, GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Only left-button double clicks open a dataset; clicks below the last row give
				// row -1, which displayDataset ignores.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					final int row = table.rowAtPoint(e.getPoint());
					displayDataset(broker, table, row);
				}
			}
		});

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Skips intermediate events while a selection drag is still changing.
				if (!e.getValueIsAdjusting()) {
					show.setEnabled(table.getSelectedRow() != -1);
				}
			}
		});

		show.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				displayDataset(broker, table, table.getSelectedRow());
			}
		});

		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Hides the dialog and then disposes it, releasing its native resources.
				dialog.setVisible(false);
				dialog.dispose();
			}
		});

		dialog.add(container);
		dialog.pack();
		// pack works out the height from the content, then the width is fixed at DIALOG_WIDTH to
		// match the 200 + 400 preferred column widths.
		dialog.setSize(DIALOG_WIDTH, dialog.getHeight());
		GuiUtil.centerWindow(dialog, window);
		dialog.setVisible(true);
	}

	private static void displayDataset(final SpecialistsBroker broker, final FsTable table, final int row)
	{
		if (row != -1)
		{
			// column -1 makes the model return the dataset itself
			final Dataset dataset = (Dataset) table.getModel().getValueAt(row, -1);
			// requireNonNull throws at once if the agent offers no DisplayElementOperation.
			final DisplayElementOperation operation = Objects.requireNonNull(broker.requireSpecialist(OperationAgent.TYPE).getOperation(DisplayElementOperation.TYPE));
			operation.perform(dataset);
		}
	}

	private static class DeletionResultTableModel extends AbstractTableModel
	{
		private static final int COL_ELEMENT = 0;
		private static final int COL_ERROR = 1;

		private final SpecialistsBroker _broker;
		private final DeletionResult _result;

		DeletionResultTableModel(final SpecialistsBroker broker, final DeletionResult result)
		{
			_broker = broker;
			_result = result;
		}

		@Override
		public int getRowCount()
		{
			// Rows are the erroneous datasets only; datasets deleted with State OK are not listed.
			return _result.getErroneousDatasets().size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(final int column)
		{
			// Headers are localized on each call; indexes other than 0 and 1 get an empty header.
			switch (column)
			{
				case COL_ELEMENT:
					return _broker.requireSpecialist(LocalizationAgent.TYPE)
							.getMessage("fs-resource.global_Object");
				case COL_ERROR:
					return _broker.requireSpecialist(LocalizationAgent.TYPE)
							.getMessage("global_Error");
				default:
					return "";
			}
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex)
		{
			final Dataset dataset = _result.getErroneousDatasets().get(rowIndex);
			switch (columnIndex)
			{
				// Off-screen index reserved for getting the Dataset object rather than display
				// text.
				case -1:
					return dataset;
				case COL_ELEMENT:
					// The <html> prefix makes Swing render the display name as HTML markup.
					return "<html>" + IDProviderControls.getDisplayName(dataset, _broker);
				case COL_ERROR:
					// The reason text comes from DeletionResult.getMessage: a localized message
					// per State, or the stored text for ERROR.
					return _result.getMessage(_broker.requireSpecialist(LocalizationAgent.TYPE), dataset);
				default:
					return "";
			}
		}
	}
}
