/*
 * Shows a modal dialog where an administrator picks cleanup tasks: deleting logs and project
 * backups older than a number of weeks, cleaning generation and project directories, and
 * rebuilding indices. The constructor builds the layout and ends with setVisible(true), which for
 * a modal dialog blocks until the dialog is hidden, so a caller reads the getters right after
 * construction returns. actionPerformed is the one listener for OK, Cancel, Enter, Escape and the
 * export-files button. OK copies the checkbox and field state into the protected result fields,
 * while Cancel sets the week counts to -1 before hiding.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;


public class CleanUpDialog extends SelfDisposingDialog implements ActionListener {

	public CleanUpDialog(final GuiHost host) {
		super(host.getMasterFrame());
		_host = host;
		// Modal, so the setVisible(true) at the end of the constructor waits for OK or Cancel; the
		// getters only hold the user's choice after that call returns.
		setModal(true);
		setResizable(true);

		setTitle(_host.getResourceBundle().getString("fs.admin.gui.CleanUpDialog_Title"));

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		BgrdPanel inner = new BgrdPanel(gbl);
		getContentPane().add(inner, BorderLayout.CENTER);

		// Both week fields are limited to the NUMBERS characters and nine characters, and nine
		// digits stay below the int limit of 2147483647.
		_logWeek = new RestrictedTextField(3);
		_projectBackupsWeek = new RestrictedTextField(3);

		_logWeek.setAllowedCharset(NUMBERS);
		_projectBackupsWeek.setAllowedCharset(NUMBERS);

		// Both week counts start at 4 and are only read if the matching checkbox is ticked.
		_logWeek.setText("4");
		_projectBackupsWeek.setText("4");
		_logWeek.setMaxLength(9);
		_projectBackupsWeek.setMaxLength(9);

		// The label text is fetched with the marker COMPONENT as argument and split on it: the
		// checkbox takes the part before and the tail label the part after, with the week field
		// placed between them in the row panel built below. The resolved text must have something
		// after the marker, because split drops a trailing empty piece and index 1 would then not
		// exist.
		String label = _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_CleanUpLogLabel", "COMPONENT");
		String[] labelArray = label.split("COMPONENT");
		_deleteLogs = new JCheckBox(labelArray[0]);
		_deleteLogs.setOpaque(false);
		JLabel deleteLogsTail = new JLabel(labelArray[1]);

		label = _host.getResourceBundle().getString(
				"fs.admin.gui.CleanUpDialog_DeleteProjectBackups", "COMPONENT");
		labelArray = label.split("COMPONENT");
		_deleteProjectBackups = new JCheckBox(labelArray[0]);
		_deleteProjectBackups.setOpaque(false);
		JLabel deleteProjectBackupsTail = new JLabel(labelArray[1]);

		_cleanGenerationDirs = new JCheckBox(_host.getResourceBundle().getString(
				"fs.admin.gui.CleanUpDialog_CleanGenerationDirs"));
		_cleanGenerationDirs.setOpaque(false);
		
		_rebuildIndices = new JCheckBox(_host.getResourceBundle().getString(
				"fs-resource.fs.admin.gui.CleanUpDialog_RebuildIndices"));
		_rebuildIndices.setOpaque(false);
		
		_cleanProjectDirectories = new JCheckBox(_host.getResourceBundle().getString(
				"fs-resource.fs.admin.gui.CleanUpDialog_CleanProjectDirs"));
		_cleanProjectDirectories.setOpaque(false);

		_start = new FsButton(_host.getResourceBundle().getString("global_OK"));
		_exit = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
		_exit.addActionListener(this);
		_start.addActionListener(this);
		_start.setOpaque(false);
		_exit.setOpaque(false);

		// Registered with WHEN_IN_FOCUSED_WINDOW, Enter anywhere in the dialog fires
		// actionPerformed with _start as source, so it acts as OK; Escape below does the same for
		// Cancel.
		_start.registerKeyboardAction(this, "",
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		_exit.registerKeyboardAction(this, "",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		_importCleanUp = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ManageExportFilesDialog_Title"));
		_importCleanUp.addActionListener(this);
		_importCleanUp.setOpaque(false);
		JPanel importCleanUp = new JPanel();
		importCleanUp.setLayout(new BoxLayout(importCleanUp, BoxLayout.X_AXIS));
		importCleanUp.add(_importCleanUp);
		importCleanUp.setOpaque(false);
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.add(_start);
		buttons.add(Box.createRigidArea(new Dimension(20, 0)));
		buttons.add(_exit);
		buttons.setOpaque(false);

		JPanel logsdel = new JPanel();
		logsdel.add(_deleteLogs);
		logsdel.add(_logWeek);
		logsdel.add(deleteLogsTail);
		logsdel.setOpaque(false);

		JPanel exportdel = new JPanel();
		exportdel.add(_deleteProjectBackups);
		exportdel.add(_projectBackupsWeek);
		exportdel.add(deleteProjectBackupsTail);
		exportdel.setOpaque(false);

		// One GridBagConstraints object is reused for every row, so fields not reset carry over:
		// anchor WEST set here applies to rows 0 to 4, and row 9 inherits weightx 1, fill NONE and
		// anchor SOUTH from row 8.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(logsdel, gbc);
		inner.add(logsdel);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbl.setConstraints(exportdel, gbc);
		inner.add(exportdel);

		JPanel genDirs = new JPanel();
		genDirs.add(_cleanGenerationDirs);
		genDirs.setOpaque(false);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbl.setConstraints(genDirs, gbc);
		inner.add(genDirs);

		JPanel rebuildIndicies = new JPanel();
		rebuildIndicies.add(_rebuildIndices);
		rebuildIndicies.setOpaque(false);
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbl.setConstraints(rebuildIndicies, gbc);
		inner.add(rebuildIndicies);
					
		JPanel cleanProjects = new JPanel();
		cleanProjects.add(_cleanProjectDirectories);
		cleanProjects.setOpaque(false);
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbl.setConstraints(cleanProjects, gbc);
		inner.add(cleanProjects);

		// Rows 5 and 7 hold fixed-size spacers separating the options, the export-files button and
		// the OK/Cancel row.
		gbc.gridx = 0;
		gbc.gridy = 5;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		Component rigitCU = Box.createRigidArea(new Dimension(20, 10));
		gbl.setConstraints(rigitCU, gbc);
		inner.add(rigitCU);
		
		gbc.gridx = 0;
		gbc.gridy = 6;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbl.setConstraints(importCleanUp, gbc);
		inner.add(importCleanUp);

		gbc.gridx = 0;
		gbc.gridy = 7;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		Component rigid = Box.createRigidArea(new Dimension(20, 20));
		gbl.setConstraints(rigid, gbc);
		inner.add(rigid);

		gbc.gridx = 0;
		gbc.gridy = 8;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbl.setConstraints(buttons, gbc);
		inner.add(buttons);

		gbc.gridx = 0;
		gbc.gridy = 9;
		gbc.gridwidth = 4;
		gbc.gridheight = 1;
		Component comp2 = Box.createRigidArea(new Dimension(0, 7));
		gbl.setConstraints(comp2, gbc);
		inner.add(comp2);

		// Sizing and centering must come before setVisible, which for this modal dialog blocks the
		// constructor until the dialog is hidden.
		pack();

		GuiUtil.centerWindow(this, null);
		setVisible(true);

	}

	/**
	 * Weeks after which logs are deleted, or -1 when log deletion was not ticked, its field was
	 * empty, or the dialog was cancelled.
	 */
	public int getDeleteLogsWeek() {
		return _deleteLogsWeek;
	}

	public int getDeleteProjectBackupsWeek() {
		return _deleteProjectBackupsWeek;
	}

	public boolean getCleanGenerationDirs() {
		return _cleanWWWSelected;
	}

	public boolean getRebuildIndices() {
		return _rebuildIndicesSelected;
	}

	public boolean getCleanProjectDirectories() {
		return _cleanProjectDirectoriesSelected;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// Each week field is parsed only when its checkbox is ticked and it holds text; ticked
		// with "4" gives 4, unticked leaves -1. A parse failure clears that field, shows an error
		// and returns with the dialog still open, so the user can correct it and press OK again.
		if (ae.getSource() == _start) {
			try {
				if (_deleteLogs.isSelected() == true && _logWeek.getText().length() > 0) {
					_deleteLogsWeek = Integer.parseInt(_logWeek.getText());
				}
			} catch (NumberFormatException ex) {
				_logWeek.setText("");
				CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString(
						"fs-resource.fs.admin.gui.NumberFormatError", _logWeek.getText()));
				return;
			}

			try {
				if (_deleteProjectBackups.isSelected() == true
						&& _projectBackupsWeek.getText().length() > 0) {
					_deleteProjectBackupsWeek = Integer.parseInt(_projectBackupsWeek.getText());
				}
			} catch (NumberFormatException ex) {
				_projectBackupsWeek.setText("");
				CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString(
						"fs-resource.fs.admin.gui.NumberFormatError", _projectBackupsWeek.getText()));
				return;
			}

			// The flags are copied only after both week counts parsed, so an error return leaves
			// them at their earlier values.
			_cleanWWWSelected = _cleanGenerationDirs.isSelected();
			_rebuildIndicesSelected = _rebuildIndices.isSelected();
			_cleanProjectDirectoriesSelected = _cleanProjectDirectories.isSelected();
			setVisible(false);
		} else if (ae.getSource() == _exit) {
			// -1 is the value the getters report as no deletion requested.
			_deleteLogsWeek = -1;
			_deleteProjectBackupsWeek = -1;
			_cleanWWWSelected = false;
			_rebuildIndicesSelected = false;
			setVisible(false);
		} else if (ae.getSource() == _importCleanUp) {
			// Opens the export-file management dialog, passing this dialog; its result is fetched
			// and this dialog stays open.
			ManageExportFilesDialog dialog = new ManageExportFilesDialog(_host, this);
			dialog.getResult();
		}
	}

	private JButton _start, _exit;

	private JCheckBox _deleteLogs;

	private JCheckBox _deleteProjectBackups;

	private JCheckBox _cleanGenerationDirs;
	private JCheckBox _rebuildIndices;
	private JCheckBox _cleanProjectDirectories;

	private RestrictedTextField _logWeek;
	private RestrictedTextField _projectBackupsWeek;

	/**
	 * Result fields read through the getters; -1 means the matching deletion was not requested.
	 */
	protected int _deleteLogsWeek = -1;
	protected int _deleteProjectBackupsWeek = -1;
	protected boolean _cleanWWWSelected = false;
	protected boolean _rebuildIndicesSelected = false;
	protected boolean _cleanProjectDirectoriesSelected = false;

	public static final String NUMBERS = "0123456789";

	private FsButton _importCleanUp;
	
	private GuiHost _host;
}
