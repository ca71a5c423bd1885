package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * This class implements a modal dialog window in which the user selects one or several entries from a list of
 * schedule entries.
 */
public class SelectScheduleEntryDialog extends SelfDisposingDialog {
	/**
	 * Supplies both the resource bundle for the buttons and the source for the entry table.
	 */
	private final GuiHost _host;
	private List<ScheduleEntry> _entries;
	private boolean _ok;
	private ScheduleEntryTable _table;
	private boolean _multiSelect;
	private String _title;
	private String _label;
	private JButton _btnOk;

	/**
	 * creates a new modal dialog for selecting a single schedule entry.
	 * @param host the GuiHost that is used as the central connection to the server
	 * @param owner the parent dialog
	 * @param scheduleEntries the list of {@link ScheduleEntry} objects from which one / several can be selected.
	 * @param title this parameter will be used as the dialogs title.
	 * @param label text displayed above the entries list
	 */
	public SelectScheduleEntryDialog(GuiHost host, Dialog owner, List<ScheduleEntry> scheduleEntries, String title,
			String label) {
		this(host, owner, scheduleEntries, title, label, false);
	}


	/**
	 * creates a new modal dialog for selecting a single schedule entry.
	 * @param host the GuiHost that is used as the central connection to the server
	 * @param owner the parent frame
	 * @param scheduleEntries the list of {@link ScheduleEntry} objects from which one / several can be selected.
	 * @param title this parameter will be used as the dialogs title.
	 * @param label text displayed above the entries list
	 */
	public SelectScheduleEntryDialog(GuiHost host, Frame owner, List<ScheduleEntry> scheduleEntries, String title,
			String label) {
		this(host, owner, scheduleEntries, title, label, false);
	}

	/**
	 * creates a new modal dialog for selecting schedule entries.
	 * @param host the GuiHost that is used as the central connection to the server
	 * @param owner the parent dialog
	 * @param scheduleEntries the list of {@link ScheduleEntry} objects from which one / several can be selected.
	 * @param title this parameter will be used as the dialogs title.
	 * @param label text displayed above the entries list
	 * @param multiSelect true, if multiple entries can be selected.
	 */
	public SelectScheduleEntryDialog(GuiHost host, Dialog owner, List<ScheduleEntry> scheduleEntries, String title,
			String label, boolean multiSelect) {
		super(owner, true);
		_host = host;
		// The caller's list is kept as given, and the table is built directly on it.
		_entries = scheduleEntries;
		_title = title;
		_label = label;
		_multiSelect = multiSelect;
		// Stays false unless OK is pressed, so closing the window with its frame button counts as
		// cancel.
		_ok = false;
		initGui();
	}

	/**
	 * creates a new modal dialog for selecting schedule entries.
	 * @param host the GuiHost that is used as the central connection to the server
	 * @param owner the parent frame
	 * @param scheduleEntries the list of {@link ScheduleEntry} objects from which one / several can be selected.
	 * @param title this parameter will be used as the dialogs title.
	 * @param label text displayed above the entries list
	 * @param multiSelect true, if multiple entries can be selected.
	 */
	public SelectScheduleEntryDialog(GuiHost host, Frame owner, List<ScheduleEntry> scheduleEntries, String title,
			String label, boolean multiSelect) {
		super(owner, true); // entry dialog is modal
		_host = host;
		_entries = scheduleEntries;
		_title = title;
		_label = label;
		_multiSelect = multiSelect;
		_ok = false;
		initGui();
	}

	private void initGui() {
		// This size is replaced when pack() is called at the end of this method.
		setSize(400, 600);
		setTitle(_title);
		setContentPane(new BgrdPanel());
		getContentPane().setLayout(new BorderLayout());
		JPanel panel = new JPanel(new BorderLayout());
		panel.
				setBorder(new TitledBorder(new EmptyBorder(new Insets(3, 3, 3, 3)), _label));
		panel.setOpaque(false);

		_table = new ScheduleEntryTable(_host, _entries) {
			protected void processMouseEvent(MouseEvent e) {
				super.processMouseEvent(e);
				// Any mouse button counts as a double-click here, and it confirms the dialog the
				// same way as the OK button.
				if (e.getClickCount() == 2 && e.getID() == MouseEvent.MOUSE_CLICKED) { // double-click
					_btnOk.doClick(); // perform OK button action
				}
			}

			// Always read-only, so a double-click confirms the selection instead of starting a
			// cell edit.
			public boolean isCellEditable(int row, int column) {
				return false;
			}

		};
		if (_multiSelect) {
			_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		_table.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));
		JScrollPane scrollPane = new JScrollPane(_table);
		scrollPane.setOpaque(false);
		panel.add(scrollPane, BorderLayout.CENTER);
		add(panel, BorderLayout.CENTER);

		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		btnPanel.setOpaque(false);
		_btnOk = new FsButton(_host.getResourceBundle().getString("global_OK"));
		_btnOk.setOpaque(false);
		_btnOk.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				_ok = true;
				// Only hides the dialog; this ends the blocking setVisible(true) call in
				// getResult.
				setVisible(false);
			}
		});
		btnPanel.add(_btnOk);

		JButton btnCancel = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
		btnCancel.setOpaque(false);
		btnCancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				_ok = false;
				setVisible(false);
			}
		});
		btnPanel.add(btnCancel);
		add(btnPanel, BorderLayout.SOUTH);
		pack();
		// Centered after pack() so the final size is used when computing the position.
		GuiUtil.centerWindow(this, getOwner());
	}

	/**
	 * Makes the dialog visible to the user and waits for user input. The method returns a list of all selected entries
	 * or an empty List if the user canceled the dialog.
	 * @return the list of selected {@link ScheduleEntry} objects in case of an OK result, otherwise an empty list
	 */
	public List<ScheduleEntry> getResult() {
		// Blocks until OK or Cancel hides the modal dialog.
		setVisible(true);
		if (_ok) {
			// Rows are returned in view order; if OK is pressed with nothing selected, the list is
			// empty.
			List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>(_table.getSelectedRowCount());
			int[] selectedRows = _table.getSelectedRows();
			for (int selectedRow : selectedRows) {
				// Column -1 returns the whole ScheduleEntry for the row instead of a single cell
				// value.
				ScheduleEntry value = (ScheduleEntry) _table.getValueAt(selectedRow, -1);
				entries.add(value);
			}
			return entries;
		} else {
			// An immutable empty list, so callers cannot add entries to it.
			return Collections.emptyList();
		}
	}
}
