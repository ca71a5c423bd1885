package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The <code>LayerDialog</code> displays a dialog that allows the user to edit the database setting of a database layer.
 */
public class LayerDialog extends SelfDisposingDialog implements ActionListener {
	/**
	 * The tabbed pane with the layer settings.
	 */
	private LayerTabbedPane _tabbedPane;

	/**
	 * The "OK" button.
	 */
	private JButton ok;

	/**
	 * The "Cancel" button.
	 */
	private JButton cancel;

	/**
	 * The Button for testing the connection
	 */
	private JButton test;

	/**
	 * The dialog is ok.
	 */
	private boolean m_ok = false;
	private AdminService _adminService;
	private GuiHost _host;

	/**
	 * Create the dialog.
	 *
	 * @param owner Parent window
	 * @param adminService Service used to test the layer connection
	 * @param layer The layer for which the settings are displayed
	 * @param host The gui host
	 */
	public LayerDialog(Window owner, AdminService adminService, Layer layer, GuiHost host) {
		super(owner);

		_host = host;
		_adminService = adminService;
		// Modal, so the caller blocks until the dialog is hidden and can then read isOk().
		setModal(true);

		setResizable(true);

		// set the title of the dialog
		String title = _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_databaseDialog", layer.getName());
		setTitle(title);    

		// get a background panel for the dialog
		BgrdPanel backPanel = new BgrdPanel();
		backPanel.setLayout(new BorderLayout());
		setContentPane(backPanel);

		// add the Tab Panel
		_tabbedPane = new LayerTabbedPane(layer, _host);
		_tabbedPane.setOpaque(false);
		backPanel.add(_tabbedPane, BorderLayout.CENTER);

		// add the buttons ok, cancel and test
		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);

		ok = new FsButton(_host.getResourceBundle().getString("global_OK"));
		ok.setOpaque(false);
		ok.addActionListener(this);
		buttonPanel.add(ok);

		test = new FsButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin.prjdb.db_testconnect"));
		test.setOpaque(false);
		test.addActionListener(this);
		buttonPanel.add(test);

		cancel = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
		cancel.setOpaque(false);
		cancel.addActionListener(this);
		buttonPanel.add(cancel);

		backPanel.add(buttonPanel, BorderLayout.SOUTH);

		// set the original dimension of the dialog
		Dimension orgDim = new Dimension(600, 400);
		setSize(orgDim);

		// center the window
		GuiUtil.centerWindow(this, null);
	}

	/**
	 * Return if the dialog is ok.
	 *
	 * @return Is OK?
	 */
	public boolean isOk() {
		return m_ok;
	}

	/**
	 * The action handler.
	 *
	 * @param ae The action event
	 */
	public void actionPerformed(ActionEvent ae) {
		// OK button?
		if (ae.getSource() == ok) {
			// update data
			_tabbedPane.updateData();

			// test the connection
			try {
				// OK is accepted only if the connection test passes; any exception keeps the
				// dialog open and m_ok stays false.
				_adminService.testDatabaseLayer(_tabbedPane.getConnectionConfiguration());
			} catch (Exception e) {
				CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin.prjdb.db_testError") + e.getMessage());
				return;
			}

			// exit, return values
			setVisible(false);
			// m_ok is set after setVisible(false), so it is still false at the moment the modal
			// dialog hides.
			m_ok = true;
		}
		// Test button?
		else if (ae.getSource() == test) {
			// update data
			_tabbedPane.updateData();

			// test the connection
			try {
				// The Test button catches only SQLException; any other exception from the test
				// propagates out of the handler.
				_adminService.testDatabaseLayer(_tabbedPane.getConnectionConfiguration());
				CMSDialog.showInfoDialog(this, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin.prjdb.db_testOk"));
			} catch (SQLException e) {
				CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin.prjdb.db_testError") + e.getMessage(), e);
			}
		}
		// Cancel button?
		else if (ae.getSource() == cancel) {
			// exit, return values
			setVisible(false);
		}
	}
}
