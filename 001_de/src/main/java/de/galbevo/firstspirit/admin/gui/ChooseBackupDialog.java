/*
 * Shows a modal dialog that lists backup files in a sortable table and returns the one the user
 * picks. When a list of installed names is given, the constructor keeps snapshot backups only if
 * their export file name is in it, and keeps backups of every other type. The table model reads
 * rows straight from that list, and a TableSorter sits between it and the table, so selected view
 * rows are mapped back to model rows. getResult shows the dialog, waits for OK or Cancel and
 * returns the chosen entry or null.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.server.export.BackupFileInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class ChooseBackupDialog extends SelfDisposingDialog implements ActionListener, ListSelectionListener {
	/**
	 * Shared formatter for the date column: day, month, year, then hours, minutes and seconds.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	private final GuiHost _host;
	/**
	 * Either a filtered copy or, when no installed names are given, the caller's own list; the
	 * model's row indexes are indexes into it.
	 */
	private final List<BackupFileInfo> _backups;

	private TableSorter _sorter;
	private JTable _backupsTbl;
	private JButton _okBtn;
	private boolean _isOk;


	public ChooseBackupDialog(final GuiHost host, final List<BackupFileInfo> backups, final List<String> installedBackups) {
		super(host.getMasterFrame());

		setModal(true);
		setResizable(true);
		setTitle(host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseBackupDialog_Title"));
		_host = host;
		if (installedBackups != null) {
			_backups = new ArrayList<BackupFileInfo>();
			for (final BackupFileInfo backup : backups) {
				// Keeps any non-snapshot backup, including one whose type is null because equals
				// then returns false. A snapshot is kept only if its export file name is listed as
				// installed.
				if (!BackupType.SNAPSHOT.equals(backup.getBackupType()) || installedBackups.contains(backup.getExportFile().getName())) {
					_backups.add(backup);
				}
			}
		} else {
			_backups = backups;
		}

		final JPanel contentPane = new BgrdPanel();
		contentPane.setLayout(new BorderLayout(6, 6));
		setContentPane(contentPane);

		final BackupTableModel tableModel = new BackupTableModel();

		_backupsTbl = new JTable();
		// The table shows the sorter rather than tableModel, so a view row may differ from the
		// model row and must be converted with modelIndex.
		_sorter = new TableSorter(tableModel, _backupsTbl.getTableHeader());
		_backupsTbl.setModel(_sorter);
		_backupsTbl.getColumnModel().getColumn(0).setCellRenderer(new DateCellRenderer());
		_backupsTbl.getColumnModel().getColumn(0).setPreferredWidth(130);
		_backupsTbl.getColumnModel().getColumn(1).setPreferredWidth(65);
		_backupsTbl.getColumnModel().getColumn(2).setPreferredWidth(250);
		_backupsTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_backupsTbl.getSelectionModel().addListSelectionListener(this);

		_okBtn = new FsButton(host.getResourceBundle().getString("global_OK"));
		_okBtn.setOpaque(false);
		// OK stays disabled until valueChanged sees a selected row.
		_okBtn.setEnabled(false);
		_okBtn.addActionListener(this);
		_okBtn.setDefaultCapable(true);
		final JButton cancelBtn = new FsButton(host.getResourceBundle().getString("global_Cancel"));
		cancelBtn.setOpaque(false);
		cancelBtn.addActionListener(this);

		// Enter and Escape act anywhere in the window and reach actionPerformed with the button as
		// the event source, just like clicking OK or Cancel.
		_okBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		cancelBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		final JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.add(_okBtn);
		buttons.add(cancelBtn);

		contentPane.add(new JScrollPane(_backupsTbl), BorderLayout.CENTER);
		contentPane.add(buttons, BorderLayout.SOUTH);

		// The initial order is ascending by the date column.
		_sorter.setSortingStatus(0, TableSorter.ASCENDING);
	}

	public void actionPerformed(final ActionEvent e) {
		// Any event that does not come from OK, including Escape, counts as cancel; hiding the
		// modal dialog lets getResult continue.
		_isOk = e.getSource() == _okBtn;
		setVisible(false);
	}

	public void valueChanged(final ListSelectionEvent e) {
		_okBtn.setEnabled(_backupsTbl.getSelectedRow() != -1);
	}

	/**
	 * Sets the size and centers the dialog on each call, then blocks in setVisible because the
	 * dialog is modal. The result is null unless OK closed it with a row selected. Otherwise the
	 * view row is mapped through the sorter: if sorting placed model row 3 at view row 0,
	 * selecting the top row returns the backup at index 3 of the list.
	 */
	public BackupFileInfo getResult() {
		setSize(540, 300);
		GuiUtil.centerWindow(this, _host.getMasterFrame());
		setVisible(true);

		final int index = _backupsTbl.getSelectedRow();
		if (_isOk && index != -1) {
			return _backups.get(_sorter.modelIndex(index));
		} else {
			return null;
		}
	}

	/**
	 * Three-column model over the filtered list: backup date, type and export file name.
	 */
	private class BackupTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 0L;

    @Override
    public int getRowCount() {
			return _backups.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(final int column) {
			switch (column) {
				case 0:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ListBackupDialog.BackupDate");

				case 1:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ListBackupDialog.BackupType");

				default:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ListBackupDialog.BackupFilename");
			}
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			switch (column) {
				case 0:
					return Date.class;

				default:
					return String.class;
			}
		}

		@Override
		public Object getValueAt(final int row, final int column) {
			final BackupFileInfo info = _backups.get(row);
			switch (column) {
				case 0:
					return info.getBackupDate();

				case 1:
					// A missing type shows as an empty cell.
					final BackupType type = info.getBackupType();
					if (type != null) {
						return type.toString();
					}
					return "";

				default:
					return info.getExportFile().getName();
			}
		}

	}

	/**
	 * Installed only on column 0; formats Date values with the shared pattern and shows null dates
	 * as empty.
	 */
	private static class DateCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null) {
				label.setText(SDF.format((Date) value));
			} else {
				label.setText("");
			}

			return label;
		}
	}
}
