/*
 * Builds a Swing panel where the user reorders a list of transition identifiers shown in a
 * one-column table. The view wraps the given list in a table model. The up and down buttons swap
 * adjacent entries, and drag and drop goes through the transfer handler. Both edit the list the
 * model holds, so getTransitionUids returns the caller's own list in its new order, and that list
 * must allow set, remove and add. getWidget must run before either move method, because it is what
 * creates _table.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.TransitionDisplaySequence;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.properties.SwingDialogView;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class TransitionDisplaySequenceView implements SwingDialogView {

	/**
	 * specialists broker
	 */
	private final SpecialistsBroker _broker;

	/**
	 * Model of the transition list
	 */
	private final TransitionDisplaySequenceTableModel _tableModel;

	/**
	 * table
	 */
	private FsTable _table;

	/**
	 * Constructor - creates a new instance of TransitionDisplaySequenceView with
	 * the given parameters
	 * @param transitionUids List of input transitions
	 * @param broker Specialist broker
	 */
	public TransitionDisplaySequenceView(List<String> transitionUids, SpecialistsBroker broker) {
		_broker = broker;

		// The model keeps a reference to transitionUids and uses the localization agent only for
		// its column header.
		_tableModel = new TransitionDisplaySequenceTableModel(transitionUids, broker.requireSpecialist(LocalizationAgent.TYPE));
	}

	/**
	 * Return the widget
	 * @return widget
	 */
	@Override
	public JComponent getWidget() {
		// Records a usage hit each time the widget is built, not once per view instance.
		TrackingUtil.track(_broker, UsageTrackingPoint.SA_TS_SORT_WORKFLOW_TRANSITIONS, HitCategory.SA);

		// sequenceInputPanel  Panel
		final JComponent panel = new JPanel();

		// get localization agent
		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		final JLabel descriptionLabel = new JLabel(localizationAgent.getMessage("fs-resource.gui.ui.views.WorkflowDesigner.TransitionDisplaySequence.Description"));

		// Made to look like a wrapped label: word wrap, no background, and neither editable nor
		// focusable.
		final JTextArea manualArea = new JTextArea(localizationAgent.getMessage("fs-resource.gui.ui.views.WorkflowDesigner.TransitionDisplaySequence.Manual"));
		manualArea.setLineWrap(true);
		manualArea.setWrapStyleWord(true);
		manualArea.setOpaque(false);
		manualArea.setEditable(false);
		manualArea.setFocusable(false);

		// _table is only assigned here, so the move methods and the selection listener depend on
		// getWidget having run first.
		_table = FsTable.create(_tableModel, true);

		final FsButton btn_up = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.UP);
		btn_up.setToolTipText(localizationAgent.getMessage( "de.galbevo.firstspirit.client_MoveUp2Msg" ));
		// Both buttons start disabled. The selection listener below enables them once a row is
		// selected.
		btn_up.setEnabled(false);

		final FsButton btn_down = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.DOWN);
		btn_down.setToolTipText(localizationAgent.getMessage( "de.galbevo.firstspirit.client_MoveDown2Msg" ));
		btn_down.setEnabled(false);

		// add drag & drop
		_table.setDragEnabled(true);
		// With INSERT_ROWS the drop target is a gap between rows. A drop below the last row gives
		// an index equal to the row count, which appends the entry.
		_table.setDropMode(DropMode.INSERT_ROWS);
		_table.setTransferHandler(new TransitionDisplaySequenceTransferHandler(_table, _tableModel));
		// The move methods and the transfer handler each work on one selected row, so multiple
		// selection is switched off.
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		panel.setBorder(new CompoundBorder(new TitledBorder(new EmptyBorder(15, 15, 15, 15), null, TitledBorder.CENTER,
			TitledBorder.BOTTOM, new Font("Dialog", Font.BOLD, 12), Color.red),
			panel.getBorder()));
		final GridBagLayout layout = new GridBagLayout();
		// Rows 3 and 4 take all extra height. The table spans rows 3 to 5, and the buttons are
		// anchored SOUTH and NORTH in rows 3 and 4, so they meet at the same boundary and sit as a
		// pair beside the table.
		layout.columnWidths = new int[]{0, 220, 0, 0, 0, 0};
		layout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
		layout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};
		layout.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 1.0E-4};

		panel.setLayout(layout);

		panel.add(descriptionLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(_table);
		panel.add(scrollPane, new GridBagConstraints(1, 3, 1, 3, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(btn_up, new GridBagConstraints(3, 3, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(btn_down, new GridBagConstraints(3, 4, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		panel.add(manualArea, new GridBagConstraints(1, 5, 1, 3, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		btn_up.addActionListener(e -> moveTransitionUp());
		btn_down.addActionListener(e -> moveTransitionDown());
		// Example with three rows: row 0 selected gives up disabled and down enabled, row 2 gives
		// up enabled and down disabled, and no selection (-1) disables both.
		_table.getSelectionModel().addListSelectionListener(e -> {
			btn_up.setEnabled(_table.getSelectedRow() > 0);
			btn_down.setEnabled(_table.getSelectedRow() >= 0 && _table.getSelectedRow() < _table.getRowCount() - 1);
		});

		return panel;
	}

	/**
	 * move the transition up
	 */
	private void moveTransitionUp() {
		// Row 0 cannot move up, and -1 means nothing is selected.
		if (_table.getSelectedRow() >= 1) {
			final String old = _tableModel.getTransitionUids().get(_table.getSelectedRow() - 1);
			final String now = _tableModel.getTransitionUids().get(_table.getSelectedRow());

			// Swaps the two entries in place. The selected row is read again on each line, but it
			// stays the same until the selection is moved at the end.
			_tableModel.getTransitionUids().set(_table.getSelectedRow() - 1, now);
			_tableModel.getTransitionUids().set(_table.getSelectedRow(), old);

			// No table model event is fired, so the table is repainted directly to show the new
			// order.
			_table.updateUI();
			// The selection follows the moved entry, for example from row 2 to row 1, and this
			// fires the listener that updates the buttons.
			_table.setRowSelectionInterval(_table.getSelectedRow() - 1, _table.getSelectedRow() - 1);
		}
	}

	/**
	 * move the transition down
	 */
	private void moveTransitionDown() {
		// Excludes no selection (-1) and the last row, which cannot move down.
		if (_table.getSelectedRow() >= 0 && _table.getSelectedRow() < _table.getRowCount() - 1) {
			final String old = _tableModel.getTransitionUids().get(_table.getSelectedRow() + 1);
			final String now = _tableModel.getTransitionUids().get(_table.getSelectedRow());

			_tableModel.getTransitionUids().set(_table.getSelectedRow() + 1, now);
			_tableModel.getTransitionUids().set(_table.getSelectedRow(), old);

			_table.updateUI();
			// For example, with three rows and row 0 selected, the entries at 0 and 1 swap and the
			// selection moves to 1, which enables the up button.
			_table.setRowSelectionInterval(_table.getSelectedRow() + 1, _table.getSelectedRow() + 1);
		}
	}

	@Override
	public Icon getIcon() {
		// No icon is supplied for this dialog view.
		return null;
	}

	@Override
	public Icon getSmallIcon() {
		return null;
	}

	/**
	 * The value channel is unused. Callers read the result through getTransitionUids instead.
	 */
	@Override
	public void setValue(Object value) {
	}

	@Override
	public Object getValue() {
		return null;
	}

	/**
	 * returns the list of transitions
	 * @return List of Strings with transitions
	 */
	public List<String> getTransitionUids() {
		// Returns the list the model currently holds, which is the list passed to the constructor,
		// reordered by the button and drag and drop moves.
		return _tableModel.getTransitionUids();
	}

}
