/*
 * Shows a server-scoped Configuration's own editor component inside a modal SelfDisposingDialog,
 * with OK and Cancel buttons beneath it. The constructor first loads the configuration and then
 * asks it for its GUI. If the GUI is refused for lack of permissions, or comes back null, the
 * constructor shows a message and returns early. OK writes an audit entry when the server has
 * audit logging switched on, then stores the configuration. Cancel reloads the configuration to
 * throw away edits. The window-closed event disposes the dialog and hands focus back to the
 * parent.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.logging.audit.ModuleConfigurationLogger;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.module.Configuration;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.Descriptor;
import de.galbevo.firstspirit.server.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.AccessControlException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Configuration Dialog for Server Configurations.
 */
public class ModuleConfigurationDialog implements ActionListener, WindowListener {
	private final Configuration<? extends ServerEnvironment> _configuration;
	private JButton _okBtn;
	private JButton _cancelBtn;
	private final Window _parent;
	private final SelfDisposingDialog _delegateDialog;
	private final GuiHost _guiHost;
	private final Descriptor _descriptor;

	/**
	 * The configuration is loaded before getGui is called, so the component is built only after
	 * the stored values have been read.
	 */
	public ModuleConfigurationDialog(final Window parent, final GuiHost guiHost, final Configuration<? extends ServerEnvironment> configuration, final String title, Descriptor descriptor) throws HeadlessException {
		_parent = parent;
		_delegateDialog = new SelfDisposingDialog(parent, title);
		_configuration = configuration;
		_guiHost = guiHost;
		_descriptor = descriptor;

		// initially load Configuration
		loadConfiguration();

		// setup UI
		final JComponent c;
		// On either early return below, nothing is added to the delegate dialog and _okBtn and
		// _cancelBtn stay null. The message is shown on the parent window, while the GUI itself is
		// created against the host's master frame.
		try {
			c = configuration.getGui(guiHost.getMasterFrame());
		} catch (AccessControlException e) {
			final String message = guiHost.getResourceBundle().getMessage("fs-resource.fs.admin.gui.ModuleBaseConfigurationPanel_AllPermissions_Not_Set");
			CMSDialog.showDialog(parent, CMSDialog.MessageType.INFO, message, e);
			return;
		}
		if (c == null) {
			final String message = guiHost.getResourceBundle().getMessage("fs-resource.fs.admin.gui.ModuleBaseConfigurationPanel_MissingUIComponent");
			CMSDialog.showErrorDialog(parent, message);
			return;
		}

		final BgrdPanel pane = new BgrdPanel();
		pane.setLayout(new BorderLayout());
		_delegateDialog.getContentPane().add(pane);

		pane.add(c, BorderLayout.CENTER);

		_okBtn = new FsButton(guiHost.getResourceBundle().getString("global_OK"));
		_okBtn.setOpaque(false);
		_okBtn.setEnabled(true);
		_okBtn.addActionListener(this);
		_okBtn.setDefaultCapable(true);

		_cancelBtn = new FsButton(guiHost.getResourceBundle().getString("global_Cancel"));
		_cancelBtn.setOpaque(false);
		_cancelBtn.addActionListener(this);

		// Enter and Escape fire this listener with the buttons as the event source, so
		// actionPerformed treats them exactly like clicks on OK and Cancel.
		_okBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		_cancelBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		final JPanel btnPanel = new JPanel();
		btnPanel.setOpaque(false);
		btnPanel.add(_okBtn);
		btnPanel.add(_cancelBtn);

		pane.add(btnPanel, BorderLayout.SOUTH);

		_delegateDialog.addWindowListener(this);
		// Escape is also bound on the root pane, whose branch in actionPerformed only hides the
		// dialog, without reloading.
		_delegateDialog.getRootPane().registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		_delegateDialog.setModal(true);
		_delegateDialog.setResizable(true);
		_delegateDialog.pack();

		// The packed size is capped per axis at 700 by 650. For example, a preferred size of
		// 900x400 becomes 700x400, and 500x800 becomes 500x650.
		final Dimension preferredSize = _delegateDialog.getPreferredSize();
		if (preferredSize.width > 700) {
			preferredSize.width = 700;
		}
		if (preferredSize.height > 650) {
			preferredSize.height = 650;
		}
		_delegateDialog.setSize(preferredSize);
		GuiUtil.centerWindow(_delegateDialog, parent);
	}

	public void setVisible(boolean visible) {
		_delegateDialog.setVisible(visible);
	}

	/**
	 * Dispatches on the event source. OK stores before hiding and Cancel reloads before hiding.
	 * Any other source except the root pane is ignored.
	 */
	public void actionPerformed(final ActionEvent e) {
		final Object source = e.getSource();
		if (source.equals(_okBtn)) {
			saveConfiguration();
			_delegateDialog.setVisible(false);
		} else if (source.equals(_cancelBtn)) {
			loadConfiguration();
			_delegateDialog.setVisible(false);
		} else if (source.equals(_delegateDialog.getRootPane())) {
			_delegateDialog.setVisible(false);
		}
	}

	protected void loadConfiguration() {
		_configuration.load();
	}

	protected void saveConfiguration() {
		performAuditLogging();
		_configuration.store();
	}

	/**
	 * Logs nothing if the connection is null or if the server property audit.logging.enabled is
	 * false, which is also its default. An AbstractDescriptor is identified by its module name;
	 * any other descriptor is identified by getName. Both are logged with their version and the
	 * long session id.
	 */
	public void performAuditLogging() {
		final ServerConnection connection = (ServerConnection) _guiHost.getConnection();
		if (connection != null) {
			final ServerManager serverManager = connection.getManager(ServerManager.class);
			final boolean isAuditLoggingEnabled = serverManager.getBooleanProperty("audit.logging.enabled", false);
			if (isAuditLoggingEnabled) {
				final LoggingManager loggingManager = connection.getManager(LoggingManager.class);
				if (_descriptor instanceof AbstractDescriptor) {
					final AbstractDescriptor abstractDescriptor = (AbstractDescriptor) _descriptor;
					loggingManager.logAuditModuleConfiguration(connection.getLongSessionId(),
							ModuleConfigurationLogger.getModuleInformation(abstractDescriptor.getModuleName(), abstractDescriptor.getVersion()));
				} else {
					loggingManager.logAuditModuleConfiguration(connection.getLongSessionId(),
							ModuleConfigurationLogger.getModuleInformation(_descriptor.getName(), _descriptor.getVersion()));
				}
			}
		}
	}

	public void windowActivated(final WindowEvent e) {
		// not needed
	}

	/**
	 * Disposes the dialog, raises and refocuses the parent, then unregisters this listener so the
	 * closed dialog no longer calls back here.
	 */
	public void windowClosed(final WindowEvent e) {
		_delegateDialog.dispose();
		_parent.toFront();
		_parent.requestFocusInWindow();
		_delegateDialog.removeWindowListener(this);
	}

	public void windowClosing(final WindowEvent e) {
		// not needed
	}

	public void windowDeactivated(final WindowEvent e) {
		// not needed
	}

	public void windowDeiconified(final WindowEvent e) {
		// not needed
	}

	public void windowIconified(final WindowEvent e) {
		// not needed
	}

	public void windowOpened(final WindowEvent e) {
		// not needed
	}
}
