package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.admin.gui.serverpanels.ServerWebAppsPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.io.ServerConnection;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog with the server-wide settings: one panel per topic, chosen from the list on the
 * left. Panels are created when first shown; on OK the changed panels save their values.
 */
public class ServerDialog extends SelfDisposingDialog {

  private static final long serialVersionUID = 1L;

  private final GuiHost _host;
  /**
   * LinkedHashMap keeps insertion order, so the list shows the panels in the order they are put
   * below. Titles are the keys: a second panel with the same title would replace the first.
   */
  private final Map<String, PanelProvider> _panels = new LinkedHashMap<String, PanelProvider>();
  private final CardLayout _cardLayout = new CardLayout();
  private final JPanel _cardPanel = new JPanel(_cardLayout);
  private final JList<String> _list;
  private boolean _result;

  /**
   * @param host         the host of the admin console
   * @param adminService the admin service of the connection
   * @param connection   the connection to the server
   */
  public ServerDialog(final GuiHost host, final AdminImpl adminService, final ServerConnection connection) {
    super(host.getMasterFrame(), text(host, "fs.admin.CMSAdminConsole_ServerPropertiesMenu", "Server properties"), true);
    _host = host;
    final ManagerProvider provider = adminService.getManagerProvider();

    _panels.put(text(host, "fs.admin.CMSAdminConsole_Modules", "Modules"), new ModuleConfigurationPanel(this, host, connection));
    _panels.put(text(host, "de.galbevo.firstspirit.admin_WebAppTitle", "Web applications"),
        new ServerWebAppsPanel(this, host, new AdminHostDelegatingSpecialistBroker(host), connection));
    _panels.put(text(host, "fs.admin.ServerDialog_Clustering", "Clustering"), new ClusteringPanel(this, host, connection));
    _panels.put(text(host, "fs.admin.ServerDialog_Databases", "Databases"), new LayersPanel(this, adminService, host));
    _panels.put(text(host, "fs.admin.ServerDialog_ConversionTables", "Conversion tables"), new ConversionTablePanel(this, host, provider));
    _panels.put(text(host, "fs.admin.ServerDialog_PresentationChannels", "Presentation channels"), new PresentationChannelPanel(this, provider, host));
    _panels.put(text(host, "fs.admin.ServerDialog_Authentication", "Authentication"), new JaasConfigurationPanel(this, provider));
    _panels.put(text(host, "fs.admin.ServerDialog_Webstart", "Start page"), new WebstartPanel(adminService));
    _panels.put(text(host, "fs.admin.ServerDialog_AppPasswords", "Application passwords"), new AppPasswordPanel(this, host));

    // The list is built once from the titles present at this point. A panel put into the map later
    // would never be listed.
    _list = new JList<String>(_panels.keySet().toArray(new String[0]));
    _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _list.addListSelectionListener(e -> {
      // Only the final event of a selection change is handled, so a card is not added or switched
      // for each intermediate event.
      if (!e.getValueIsAdjusting()) {
        showPanel(_list.getSelectedValue());
      }
    });

    final FsButton ok = new FsButton(text(host, "global_OK", "OK"));
    ok.addActionListener(e -> onOk());
    final FsButton cancel = new FsButton(text(host, "global_Cancel", "Cancel"));
    cancel.addActionListener(e -> setVisible(false));
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttons.add(ok);
    buttons.add(cancel);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(_list), BorderLayout.WEST);
    getContentPane().add(_cardPanel, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    setSize(new Dimension(1100, 550));
    // This must come after the listener is registered. The selection then fires it, and the first
    // panel is already shown when the dialog opens.
    _list.setSelectedIndex(0);
  }

  /**
   * A missing bundle entry yields the English fallback instead of an exception, so the dialog
   * always opens.
   */
  private static String text(final GuiHost host, final String key, final String fallback) {
    try {
      return host.getResourceBundle().getString(key);
    } catch (final MissingResourceException e) {
      return fallback;
    }
  }

  private void showPanel(final String name) {
    final PanelProvider panel = _panels.get(name);
    if (panel == null) {
      return;
    }
    // A panel's component is added to the cards only on its first showing. Later selections just
    // switch to the card under the same name.
    if (panel.getComponent().getParent() != _cardPanel) {
      _cardPanel.add(panel.getComponent(), name);
    }
    _cardLayout.show(_cardPanel, name);
  }

  private void onOk() {
    for (final PanelProvider panel : _panels.values()) {
      if (panel.hasChanged()) {
        if (panel instanceof ClusteringPanel) {
          ((ClusteringPanel) panel).saveValues();
        } else if (panel instanceof JaasConfigurationPanel) {
          ((JaasConfigurationPanel) panel).saveValues();
        } else if (panel instanceof WebstartPanel) {
          ((WebstartPanel) panel).saveValues();
        } else if (panel instanceof AppPasswordPanel) {
          ((AppPasswordPanel) panel).saveValues();
        }
      }
    }
    // This is set before hiding, because hiding lets getResult continue and read the flag.
    _result = true;
    setVisible(false);
  }

  /**
   * Shows the dialog modally.
   *
   * @return {@code true} if the dialog was closed with OK
   */
  public boolean getResult() {
    // Reset so that a later showing closed with Cancel does not report an earlier OK.
    _result = false;
    setLocationRelativeTo(getOwner());
    // The dialog is modal, so this blocks until OK or Cancel hides it. Every panel is torn down in
    // both cases.
    setVisible(true);
    for (final PanelProvider panel : _panels.values()) {
      panel.tearDown();
    }
    return _result;
  }
}
