package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog to create or edit the configuration of a remote project: symbolic name, project,
 * login (current user or a given one) and what is used from the remote project.
 */
public class RemoteProjectConfigDialog extends SelfDisposingDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Common start of the keys of the last four labels. addRow gets the key completed with the
	 * label's own suffix.
	 */
	private static final String KEY = "fs-resource.fs.admin.gui.projectpanels.RemoteProjectsPanel.EditRemoteProjectConfigDialog_";

	private final GuiHost _host;
	private final AdminService _adminService;
	private final List<String> _forbiddenSymNames;

	private final JTextField _symbolicName = new JTextField(25);
	private final JComboBox<String> _project = new JComboBox<String>();
	private final JCheckBox _useRelease = new JCheckBox();
	private final JCheckBox _useCurrentUser = new JCheckBox();
	private final JTextField _loginName = new JTextField(25);
	private final JPasswordField _loginPassword = new JPasswordField(25);
	private final JTextField _urlCreator = new JTextField(25);
	private final JTextField _prefix = new JTextField(25);
	private final JTextField _category = new JTextField(25);
	private final JCheckBox _useRemoteMedia = new JCheckBox();
	private final JCheckBox _useRelatedProjects = new JCheckBox();
	private final JCheckBox _useRemoteSchemata = new JCheckBox();

	private RemoteProjectConfiguration _config;
	private boolean _result;

	/**
	 * @param parent            the owner window
	 * @param host              the host of the admin console
	 * @param managerProvider   the manager provider of the server
	 * @param adminService      the admin service (projects and users)
	 * @param forbiddenSymNames symbolic names already used by other configurations
	 * @param broker            the broker of the calling panel
	 */
	public RemoteProjectConfigDialog(final Window parent, final GuiHost host, final ManagerProvider managerProvider,
									 final AdminService adminService, final List<String> forbiddenSymNames,
									 final SpecialistsBroker broker) {
		super(parent, host.getResourceBundle().getString("firstspirit.gui.client.admin_RemoteProjectsTitle"), true);
		_host = host;
		_adminService = adminService;
		// Copied so that later changes to the caller's list do not alter the check in onOk.
		_forbiddenSymNames = new ArrayList<String>(forbiddenSymNames);

		// Only project names are listed, and the chosen name is what the configuration stores.
		// With no projects the box stays empty and OK is refused.
		for (final Project project : adminService.getProjectStorage().getProjects()) {
			_project.addItem(project.getName());
		}
		_useCurrentUser.addActionListener(e -> updateLoginFields());

		final JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Each addRow returns the next free row, so rows appear in call order. The return value of
		// the last call is not needed.
		int row = 0;
		row = addRow(form, row, "firstspirit.gui.client.admin.RemoteProjectsPanel.SymName", _symbolicName);
		row = addRow(form, row, "firstspirit.gui.client.admin.RemoteProjectsPanel.Project", _project);
		row = addRow(form, row, "fs-resource.fs.integration.FirstIntegrationConfiguration_Release", _useRelease);
		row = addRow(form, row, "fs.admin.gui.RemoteProjectsPanel.EditRemoteProjectConfigDialog.UseCurrentUser", _useCurrentUser);
		row = addRow(form, row, "firstspirit.gui.client.admin.RemoteProjectsPanel.User", _loginName);
		row = addRow(form, row, "global_Password", _loginPassword);
		row = addRow(form, row, "firstspirit.gui.client.admin.RemoteProjectsPanel.UrlCreator", _urlCreator);
		row = addRow(form, row, "firstspirit.gui.client.admin.RemoteProjectsPanel.Prefix", _prefix);
		row = addRow(form, row, KEY + "RemoteCategory", _category);
		row = addRow(form, row, KEY + "RemoteMedia", _useRemoteMedia);
		row = addRow(form, row, KEY + "RelatedProjects", _useRelatedProjects);
		addRow(form, row, KEY + "RemoteSchemata", _useRemoteSchemata);

		final FsButton ok = new FsButton(host.getResourceBundle().getString("global_OK"));
		ok.addActionListener(e -> onOk());
		final FsButton cancel = new FsButton(host.getResourceBundle().getString("global_Cancel"));
		cancel.addActionListener(e -> setVisible(false));
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(ok);
		buttons.add(cancel);
		getRootPane().setDefaultButton(ok);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// Starting from a new configuration keeps _config non-null. To edit an existing one,
		// callers call setConfig after construction.
		setConfig(new RemoteProjectConfiguration());
	}

	/**
	 * Label in column 0, field in column 1. Only the field column takes extra width (weightx 1)
	 * and fills it horizontally.
	 */
	private int addRow(final JPanel form, final int row, final String labelKey, final JComponent field) {
		final GridBagConstraints label = new GridBagConstraints();
		label.gridx = 0;
		label.gridy = row;
		label.anchor = GridBagConstraints.WEST;
		label.insets = new Insets(2, 0, 2, 10);
		form.add(new JLabel(_host.getResourceBundle().getString(labelKey)), label);
		final GridBagConstraints value = new GridBagConstraints();
		value.gridx = 1;
		value.gridy = row;
		value.weightx = 1;
		value.fill = GridBagConstraints.HORIZONTAL;
		value.insets = new Insets(2, 0, 2, 0);
		form.add(field, value);
		return row + 1;
	}

	private void updateLoginFields() {
		// With the current user, onOk ignores name and password, so both are disabled.
		_loginName.setEnabled(!_useCurrentUser.isSelected());
		_loginPassword.setEnabled(!_useCurrentUser.isSelected());
	}

	/**
	 * Shows the given configuration; on OK the changes are written into it.
	 *
	 * @param config the configuration to edit
	 */
	public void setConfig(final RemoteProjectConfiguration config) {
		_config = config;
		_symbolicName.setText(config.getSymbolicName());
		// For a non-editable JComboBox, a name not in the list leaves the current selection
		// unchanged.
		_project.setSelectedItem(config.getProjectName());
		_useRelease.setSelected(config.useRelease());
		_useCurrentUser.setSelected(config.useCurrentUser());
		_loginName.setText(config.getLoginName());
		// The stored password is never shown. The field is blank on each setConfig and is written
		// back only together with a login user in onOk.
		_loginPassword.setText("");
		_urlCreator.setText(config.getUrlCreator());
		_prefix.setText(config.getPrefix());
		_category.setText(config.getProjectCategory());
		_useRemoteMedia.setSelected(config.useRemoteMedia());
		_useRelatedProjects.setSelected(config.useRelatedProjects());
		_useRemoteSchemata.setSelected(config.useRemoteSchemata());
		// setSelected fires no action event, so the enabled state must be synced here by hand.
		updateLoginFields();
	}

	/**
	 * @return the edited configuration
	 */
	public RemoteProjectConfiguration getConfig() {
		return _config;
	}

	/**
	 * Shows the dialog modally.
	 *
	 * @return {@code true} if the user confirmed valid input
	 */
	public boolean getResult() {
		_result = false;
		// Sizes the dialog to the form on each showing.
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return _result;
	}

	private void onOk() {
		final String symbolicName = _symbolicName.getText().trim();
		// The name is trimmed first, so " a " counts as "a". It must be non-empty and unused by
		// other configurations, and a project must be chosen. All three cases show the same
		// message.
		if (symbolicName.isEmpty() || _forbiddenSymNames.contains(symbolicName) || _project.getSelectedItem() == null) {
			CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString("firstspirit.gui.client.admin.RemoteProjectsPanel.SymName"));
			return;
		}
		User user = null;
		// A login is looked up only when the current user is not used. An unknown login keeps the
		// dialog open with _config untouched.
		if (!_useCurrentUser.isSelected()) {
			user = _adminService.getUserStorage().getUserByLogin(_loginName.getText().trim());
			if (user == null) {
				CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString("firstspirit.gui.client.admin.RemoteProjectsPanel.User"));
				return;
			}
		}

		// Nothing is written until all checks have passed, so refused input leaves the
		// configuration unchanged.
		_config.setSymbolicName(symbolicName);
		_config.setProjectName((String) _project.getSelectedItem());
		_config.setUseRelease(_useRelease.isSelected());
		_config.setUseCurrentUser(_useCurrentUser.isSelected());
		// With the current user, the stored login user and password are left as they were.
		if (user != null) {
			_config.setLoginUser(user, new String(_loginPassword.getPassword()));
		}
		_config.setUrlCreator(_urlCreator.getText().trim());
		_config.setPrefix(_prefix.getText().trim());
		_config.setProjectCategory(_category.getText().trim());
		_config.setUseRemoteMedia(_useRemoteMedia.isSelected());
		_config.setUseRelatedProjects(_useRelatedProjects.isSelected());
		_config.setUseRemoteSchemata(_useRemoteSchemata.isSelected());
		_result = true;
		setVisible(false);
	}
}
