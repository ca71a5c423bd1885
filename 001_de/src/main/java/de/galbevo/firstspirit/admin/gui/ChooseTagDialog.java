/*
 * Shows a modal dialog that lists the tags of one project, loads them in pages and returns the tag
 * the user picks. TagTableModel is both the table model and the Runnable that loads a page: each
 * run asks the repository manager for tags up to one below the id of the last loaded tag and
 * appends them. The constructor starts the first load through GuiUtil.execute, and the load button
 * starts later ones while hasPrevious holds. The loader, the buttons and hasPrevious share the
 * _isLoading flag. Icon changes, button states and appended rows are posted to the Swing event
 * thread with invokeLater.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.storage.Tag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The dialog to choose a tag.
 */
public class ChooseTagDialog extends SelfDisposingDialog implements ActionListener, ListSelectionListener {
	private static final Class<?> LOGGER = ChooseTagDialog.class;

	private final GuiHost _host;
	/**
	 * Only the id is kept from the project, and each load uses it.
	 */
	private final long _projectId;

	private JButton _okBtn;
	private JButton _cancelBtn;
	private JTable _tagTbl;
	private JButton _loadPrevBtn;
	private JLabel _loader;

	private TableSorter _sorter;
	private TagTableModel _tagTableModel;
	/**
	 * setLoading sets this at once on the calling thread; while a load runs it disables OK and
	 * further loads and makes hasPrevious false.
	 */
	private boolean _isLoading;
	private boolean _isOk;


	/**
	 * Constructor.
	 *
	 * @param host
	 *            The gui host
	 * @param project
	 *            The Project
	 */
	public ChooseTagDialog(final GuiHost host, final Project project) {
		super(host.getMasterFrame());

		setModal(true);
		setResizable(true);
		setTitle(host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseTagDialog_Title") + " - " + project.getName());
		_host = host;
		_projectId = project.getId();

		final JPanel contentPane = new BgrdPanel();
		contentPane.setLayout(new BorderLayout(5, 5));
		contentPane.setOpaque(false);
		getContentPane().add(contentPane);

		_tagTbl = new JTable();
		_tagTableModel = new TagTableModel();
		_sorter = new TableSorter(_tagTableModel, _tagTbl.getTableHeader());
		_tagTbl.setModel(_sorter);
		_tagTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Applies to every column whose class is Date, which in TagTableModel is only column 3.
		_tagTbl.setDefaultRenderer(Date.class, new DateCellRenderer());
		_tagTbl.getSelectionModel().addListSelectionListener(this);
		_tagTbl.getColumnModel().getColumn(0).setPreferredWidth(20);
		_tagTbl.getColumnModel().getColumn(1).setPreferredWidth(30);
		_tagTbl.getColumnModel().getColumn(2).setPreferredWidth(20);
		_tagTbl.getColumnModel().getColumn(3).setPreferredWidth(40);

		_loadPrevBtn = new FsButton(host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseTagDialog_LoadPreviousTags"));
		_loadPrevBtn.setOpaque(false);
		_loadPrevBtn.addActionListener(this);

		_okBtn = new FsButton(host.getResourceBundle().getString("global_OK"));
		_okBtn.setOpaque(false);
		_okBtn.addActionListener(this);
		_okBtn.setDefaultCapable(true);
		_cancelBtn = new FsButton(host.getResourceBundle().getString("global_Cancel"));
		_cancelBtn.setOpaque(false);
		_cancelBtn.addActionListener(this);

		_okBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		_cancelBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		final JPanel btnPane = new JPanel();
		btnPane.setOpaque(false);
		btnPane.add(_loadPrevBtn);
		btnPane.add(_okBtn);
		btnPane.add(_cancelBtn);

		// The loader label is sized to the progress icon so the buttons keep their place when the
		// icon is set or cleared.
		final ImageIcon icon = IconLibrary.loaderProgress;

		_loader = new JLabel();
		_loader.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));

		final JPanel southPane = new JPanel(new BorderLayout());
		southPane.setOpaque(false);
		southPane.add(_loader, BorderLayout.WEST);
		southPane.add(btnPane, BorderLayout.CENTER);
		southPane.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

		contentPane.add(new JLabel(host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseTagDialog_ChooseMsg")), BorderLayout.NORTH);
		contentPane.add(new JScrollPane(_tagTbl), BorderLayout.CENTER);
		contentPane.add(southPane, BorderLayout.SOUTH);

		setSize(640, 320);

		GuiUtil.execute(_tagTableModel);
	}

	public void actionPerformed(final ActionEvent e) {
		// Only an OK event leaves this true; a load click resets it to false without closing the
		// dialog.
		_isOk = e.getSource() == _okBtn;
		if (e.getSource() == _okBtn) {
			_isOk = true;
			setVisible(false);
		} else if (e.getSource() == _cancelBtn) {
			_isOk = false;
			setVisible(false);
		} else if (e.getSource() == _loadPrevBtn) {
			// Skips the request if a load is running or no earlier tags remain.
			if (_tagTableModel.hasPrevious()) {
				GuiUtil.execute(_tagTableModel);
			}
		}
	}

	public void valueChanged(final ListSelectionEvent e) {
		updateButtonStates();
	}

	/**
	 * The flag changes at once on the calling thread; the spinner icon and button states are
	 * updated later on the Swing event thread.
	 */
	private void setLoading(final boolean loading) {
		_isLoading = loading;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_loader.setIcon(loading ? IconLibrary.loaderProgress : null);
				updateButtonStates();
			}
		});
	}

	private void updateButtonStates() {
		// OK needs a selected row and no running load, so it stays disabled during a load even
		// when a row is selected.
		_okBtn.setEnabled(!_isLoading && _tagTbl.getSelectedRow() != -1);
		_loadPrevBtn.setEnabled(!_isLoading && _tagTableModel.hasPrevious());
	}

	/**
	 * @return The tag or null if canceled.
	 */
	public Tag getResult() {
		// Blocks in setVisible because the dialog is modal. On OK, the selected view row is mapped
		// through the sorter to an index into the loaded tag list; on cancel or with nothing
		// selected the result is null.
		GuiUtil.centerComponent(this);
		setVisible(true);

		if (_isOk) {
			final int index = _tagTbl.getSelectedRow();
			if (index != -1) {
				return _tagTableModel.getTags().get(_sorter.modelIndex(index));
			}
		}
		return null;
	}

	private class TagTableModel extends AbstractTableModel implements Runnable {
		private final LinkedList<Tag> _tags;
		private final RepositoryManager _repositoryManager;


		private TagTableModel() {
			final ServerConnection con = (ServerConnection) _host.getConnection();
			assert con != null;
			_tags = new LinkedList<Tag>();
			_repositoryManager = con.getManager(RepositoryManager.class);
		}

		public int getRowCount() {
			return _tags.size();
		}

		public int getColumnCount() {
			return 5;
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			// Column types: id and revision are Long, column 3 is Date, and name and comment are
			// String.
			if (column == 0 || column == 2) {
				return Long.class;
			} else if (column == 3) {
				return Date.class;
			}
			return String.class;
		}

		public List<Tag> getTags() {
			return _tags;
		}

		public boolean hasPrevious() {
			// The last loaded tag's id bounds the next page. With a last id of 57 there may be
			// earlier tags, and the next load asks for ids up to 56; a last id of 1 leaves none.
			// An empty list or a running load also gives false.
			return !_isLoading && _tags.size() > 0 && _tags.get(_tags.size() - 1).getId() > 1;
		}

		public void run() {
			// Marks loading first so OK and the load button are disabled while the request runs.
			setLoading(true);
			try {
				final int oldSize = _tags.size();
				// The first load has no bound; later loads ask for ids strictly below the last
				// loaded one, so a last id of 120 gives 119.
				long maxId = Long.MAX_VALUE;
				if (oldSize > 0) {
					maxId = _tags.get(_tags.size() - 1).getId() - 1;
				}

				final List<Tag> tags = _repositoryManager.getTags(_projectId, maxId, 0);

				// The list is changed on the event thread, where the table reads it, in the same
				// task that announces the new rows.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_tags.addAll(tags);
						// Only the newly appended range is announced, from the previous size to the new last
						// index. An empty page gives an empty range.
						fireTableRowsInserted(_tags.size() - tags.size(), _tags.size() - 1);
					}
				});
			} catch (final Exception e) {
				// Any failure is only logged; no rows are appended, and finally still clears the
				// loading state.
				Logging.logError("Error loading tags - " + e, e, LOGGER);
			} finally {
				// invokeLater runs tasks in posting order, so the button refresh queued here runs
				// after the append task, and hasPrevious then sees the new last tag.
				setLoading(false);
			}
		}

		@Override
		public String getColumnName(final int column) {
			switch (column) {
				case 0:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseTagDialog_TagId");

				case 1:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseTagDialog_TagName");

				case 2:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseTagDialog_Revision");

				case 3:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseTagDialog_Date");

				case 4:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ChooseTagDialog_Comment");
			}
			return "unknown";
		}

		public Object getValueAt(final int row, final int column) {
			final Tag tag = _tags.get(row);
			switch (column) {
				case 0:
					return tag.getId();

				case 1:
					return tag.getName();

				case 2:
					// Columns 2 and 3 come from the tag's revision: its id and its commit or
					// creation time.
					return tag.getRevision().getId();

				case 3:
					return tag.getRevision().getCommitOrCreationTime();

				case 4:
					return tag.getComment();
			}
			return "unknown";
		}

	}

	/**
	 * Each renderer has its own minute-precision formatter; the cell value is unboxed as a Long
	 * and turned into a Date as milliseconds.
	 */
	private class DateCellRenderer extends DefaultTableCellRenderer {
		private final SimpleDateFormat _sdf;


		private DateCellRenderer() {
			_sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			// DefaultTableCellRenderer is itself a JLabel, so its text can be replaced before the
			// label is returned.
			final JLabel label = (DefaultTableCellRenderer) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			label.setText(_sdf.format(new Date((Long) value)));
			return label;
		}
	}

}
