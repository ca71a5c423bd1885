/*
 * Settings page with two tabs, each an editor for one of the server's webstart configurations,
 * keyed "client" and "admin". initPanel builds both editors from the connection's server
 * configuration and publishes the result through _component. saveValues writes both edited
 * configurations back under the same keys, and does nothing if initPanel has not run.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class WebstartPanel extends PanelProvider
{
	private static final String JAVA_CLIENT = CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartPanel_JavaClient");
	private static final String ADMIN_CONSOLE = CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartPanel_AdminConsole");

	private AdminService _adminService;

	private JPanel _panel;
	private WebstartConfigurationPanel _clientPanel;
	private WebstartConfigurationPanel _adminPanel;



	public WebstartPanel(AdminService adminService)
	{
		super();
		this._adminService = adminService;
	}



	protected void initPanel()
	{
		this._panel = new JPanel(new BorderLayout());
		this._panel.setOpaque(false);
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setOpaque(false);
		ServerConfiguration serverConfiguration = _adminService.getConnection().getServerConfiguration();
		// The cast requires the server configuration to return the implementation class; the
		// editor then changes that object in place.
		_clientPanel = new WebstartConfigurationPanel((WebstartConfigurationImpl) serverConfiguration.getWebstartConfiguration("client"));
		tabbedPane.add(JAVA_CLIENT, _clientPanel);
		_adminPanel = new WebstartConfigurationPanel((WebstartConfigurationImpl) serverConfiguration.getWebstartConfiguration("admin"));
		tabbedPane.add(ADMIN_CONSOLE, _adminPanel);
		_panel.add(tabbedPane, BorderLayout.CENTER);

		_component = _panel;
	}



	public void saveValues()
	{
		// _panel is set only by initPanel, so this guard skips saving when the page was never
		// built.
		if (_panel != null)
		{
			ServerConfiguration serverConfiguration = _adminService.getConnection().getServerConfiguration();
			serverConfiguration.setWebstartConfiguration("client", _clientPanel.getConfiguration());
			serverConfiguration.setWebstartConfiguration("admin", _adminPanel.getConfiguration());
		}
	}
}
