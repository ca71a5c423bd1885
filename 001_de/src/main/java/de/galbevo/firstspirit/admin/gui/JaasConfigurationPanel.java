/*
 * Builds an admin panel that maps six login contexts (default, client, admin, web SSO, web non-SSO
 * and system) to named JAAS configurations, stored as server properties under the "JAAS." prefix.
 * initPanel reads the configuration names from the authentication manager once, gives each context
 * its own combo box and preselects the stored property. The other five lookups pass the default
 * entry's value to getProperty as a second argument. An edit button opens the nested dialog on the
 * raw configuration text; if it reports a successful save, updateComboBoxes reloads the name list
 * into every box and keeps each selection it can. saveValues writes the six selections back and
 * does nothing while the panel has not been built.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ExtendedTextComponent;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * UI for editing JAAS configuration file
 */

public class JaasConfigurationPanel extends PanelProvider {

    /**
     * Prefix for the server property keys: for example, the client mapping is read and written
     * under "JAAS.client".
     */
    private static final String JAAS_AUTH_PREFIX = "JAAS.";

    private ServerManager _serverManager = null;
    /**
     * Each combo box stays null until initPanel builds it; saveValues tests _component rather than
     * these fields to decide whether they exist.
     */
    private JComboBox _comboBoxDefault = null;
    private JComboBox _comboBoxClient = null;
    private JComboBox _comboBoxAdmin = null;
    private JComboBox _comboBoxWebSSO = null;
    private JComboBox _comboBoxWebNonSSO = null;
    private JComboBox _comboBoxSystem = null;
    private Window _owner = null;
    private AuthenticationManager _authManager = null;


    /**
     * constructor
     *
     * @param owner the owner window
     * @param managerProvider provides the server and authentication managers
     */
    public JaasConfigurationPanel(Window owner, ManagerProvider managerProvider) {
        // The managers are fetched once here and reused by every later call; no Swing component is
        // created until initPanel.
        _owner = owner;
        _serverManager = managerProvider.getManager(ServerManager.class);
        _authManager = managerProvider.getManager(AuthenticationManager.class);
    }

    @Override
    protected void initPanel() {
        // The same name array backs all six combo boxes, but the JComboBox(Object[]) constructor
        // gives each box its own model, so their selections stay independent.
        final List<String> names = _authManager.getConfigurationNames();
        final String[] configurationNames = names.toArray(new String[names.size()]);

        _component = new JPanel(new GridBagLayout());
        _component.setOpaque(false);
        GridBagConstraints gbcConstraints = new GridBagConstraints();
        GBCFactory gbcFactory = new GBCFactory(gbcConstraints);

        // The label cell uses row and the combo cell uses row++, so each label shares a row with
        // its box: heading row 0, default row 1, client row 2 and so on, system row 6, button row
        // 7.
        int row = 0;
        Insets gbcInsets = new Insets(3, 3, 3, 3);
        gbcConstraints = gbcFactory.create(0, row++, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.WEST;
        // REMAINDER lets the heading span both the label and combo columns.
        gbcConstraints.gridwidth = GridBagConstraints.REMAINDER;
        _component.add(new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.JaasConfigurationPanel_DefaultLoginConfiguration")), gbcConstraints);

        gbcConstraints = gbcFactory.create(0, row, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.WEST;
        _component.add(new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.JaasConfigurationPanel_AuthDefault") + ' '), gbcConstraints);

        gbcConstraints = gbcFactory.create(1, row++, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbcConstraints.fill = GridBagConstraints.HORIZONTAL;
        // GridBagLayout gives a column the largest weightx of its cells, so this single weight
        // makes the whole combo column absorb extra width; the later boxes stretch with it through
        // their HORIZONTAL fill.
        gbcConstraints.weightx = 1;
        _comboBoxDefault = new JComboBox(configurationNames);
        _comboBoxDefault.setOpaque(false);

        // This lookup has no fallback; a stored name that is missing from the list leaves the box
        // on its first entry, because a non-editable JComboBox ignores items its model does not
        // contain.
        final String defaultConfiguration = _serverManager.getProperty(JAAS_AUTH_PREFIX + "default");
        _comboBoxDefault.setSelectedItem(defaultConfiguration);

        _component.add(_comboBoxDefault, gbcConstraints);

        gbcConstraints = gbcFactory.create(0, row, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.WEST;
        _component.add(new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.JaasConfigurationPanel_AuthClient") + ' '), gbcConstraints);

        gbcConstraints = gbcFactory.create(1, row++, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbcConstraints.fill = GridBagConstraints.HORIZONTAL;
        _comboBoxClient = new JComboBox(configurationNames);
        _comboBoxClient.setOpaque(false);
        // The default mapping's value goes to getProperty as the second argument; the admin, web
        // and system boxes below use the same pattern.
        _comboBoxClient.setSelectedItem(_serverManager.getProperty(JAAS_AUTH_PREFIX + "client", defaultConfiguration));
        _component.add(_comboBoxClient, gbcConstraints);

        gbcConstraints = gbcFactory.create(0, row, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.WEST;
        _component.add(new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.JaasConfigurationPanel_AuthAdmin") + ' '), gbcConstraints);

        gbcConstraints = gbcFactory.create(1, row++, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbcConstraints.fill = GridBagConstraints.HORIZONTAL;
        _comboBoxAdmin = new JComboBox(configurationNames);
        _comboBoxAdmin.setOpaque(false);
        _comboBoxAdmin.setSelectedItem(_serverManager.getProperty(JAAS_AUTH_PREFIX + "admin", defaultConfiguration));
        _component.add(_comboBoxAdmin, gbcConstraints);

        gbcConstraints = gbcFactory.create(0, row, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.WEST;
        _component.add(new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.JaasConfigurationPanel_AuthWebSSO") + ' '), gbcConstraints);

        gbcConstraints = gbcFactory.create(1, row++, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbcConstraints.fill = GridBagConstraints.HORIZONTAL;
        _comboBoxWebSSO = new JComboBox(configurationNames);
        _comboBoxWebSSO.setOpaque(false);
        _comboBoxWebSSO.setSelectedItem(_serverManager.getProperty(JAAS_AUTH_PREFIX + "websso", defaultConfiguration));
        _component.add(_comboBoxWebSSO, gbcConstraints);

        gbcConstraints = gbcFactory.create(0, row, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.WEST;
        _component.add(new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.JaasConfigurationPanel_AuthWebNonSSO") + ' '), gbcConstraints);

        gbcConstraints = gbcFactory.create(1, row++, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbcConstraints.fill = GridBagConstraints.HORIZONTAL;
        _comboBoxWebNonSSO = new JComboBox(configurationNames);
        _comboBoxWebNonSSO.setOpaque(false);
        _comboBoxWebNonSSO.setSelectedItem(_serverManager.getProperty(JAAS_AUTH_PREFIX + "webnonsso", defaultConfiguration));
        _component.add(_comboBoxWebNonSSO, gbcConstraints);

        gbcConstraints = gbcFactory.create(0, row, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.WEST;
        _component.add(new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.JaasConfigurationPanel_AuthSystem") + ' '), gbcConstraints);

        gbcConstraints = gbcFactory.create(1, row++, gbcInsets);
        gbcConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbcConstraints.fill = GridBagConstraints.HORIZONTAL;
        _comboBoxSystem = new JComboBox(configurationNames);
        _comboBoxSystem.setOpaque(false);
        _comboBoxSystem.setSelectedItem(_serverManager.getProperty(JAAS_AUTH_PREFIX + "system", defaultConfiguration));
        _component.add(_comboBoxSystem, gbcConstraints);

        // The button gets its own row across both columns; weighty 1 gives this last row all extra
        // height, so the combo rows stay packed at the top and the button sits in the top right of
        // the remaining space.
        gbcConstraints = gbcFactory.create(0, row, gbcInsets);
        gbcConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbcConstraints.anchor = GridBagConstraints.NORTHEAST;
        gbcConstraints.weightx = 1;
        gbcConstraints.weighty = 1;
        JButton btnEdit = new FsButton(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.JaasConfigurationPanel.EditConfiguration"));
        btnEdit.setOpaque(false);
        btnEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog passes true to its superclass and shows itself from inside its
                // constructor, so getResult is read only after construction returns.
                JaasConfigurationDialog dialog = // NOSONAR
                        new JaasConfigurationDialog(_owner, _authManager);
                if (dialog.getResult()) {
                    // Refreshing only after a confirmed save keeps the boxes unchanged when the
                    // dialog was cancelled or the save failed.
                    updateComboBoxes();
                }
            }
        });
        _component.add(btnEdit, gbcConstraints);
    }

    /**
     * Each box is refreshed the same way: remember the selection, install a new model built from
     * the reloaded names, then reselect. DefaultComboBoxModel(Object[]) starts on the first item,
     * so a selection whose name disappeared falls back to it. Example: "ldap" stays selected in
     * the list ["fs", "ldap"], but becomes "fs" in ["fs"].
     */
    private void updateComboBoxes() {
        List<String> names = _authManager.getConfigurationNames();
        final String[] configurationNames = names.toArray(new String[names.size()]);

        // The selection must be read before setModel, because the old model holds it and is
        // discarded.
        Object selected = _comboBoxDefault.getSelectedItem();
        _comboBoxDefault.setModel(new DefaultComboBoxModel(configurationNames));
        _comboBoxDefault.setSelectedItem(selected);

        selected = _comboBoxClient.getSelectedItem();
        _comboBoxClient.setModel(new DefaultComboBoxModel(configurationNames));
        _comboBoxClient.setSelectedItem(selected);

        selected = _comboBoxAdmin.getSelectedItem();
        _comboBoxAdmin.setModel(new DefaultComboBoxModel(configurationNames));
        _comboBoxAdmin.setSelectedItem(selected);

        selected = _comboBoxWebSSO.getSelectedItem();
        _comboBoxWebSSO.setModel(new DefaultComboBoxModel(configurationNames));
        _comboBoxWebSSO.setSelectedItem(selected);

        selected = _comboBoxWebNonSSO.getSelectedItem();
        _comboBoxWebNonSSO.setModel(new DefaultComboBoxModel(configurationNames));
        _comboBoxWebNonSSO.setSelectedItem(selected);

        selected = _comboBoxSystem.getSelectedItem();
        _comboBoxSystem.setModel(new DefaultComboBoxModel(configurationNames));
        _comboBoxSystem.setSelectedItem(selected);
    }

    /**
     * A null _component means initPanel never ran and the combo boxes do not exist, so nothing is
     * written. The six entries are written in order; an exception at one entry skips the entries
     * after it.
     */
    public void saveValues() {
        if (_component != null) {
            try {
                _serverManager.setProperty(JAAS_AUTH_PREFIX + "default", _comboBoxDefault.getSelectedItem());
                _serverManager.setProperty(JAAS_AUTH_PREFIX + "client", _comboBoxClient.getSelectedItem());
                _serverManager.setProperty(JAAS_AUTH_PREFIX + "admin", _comboBoxAdmin.getSelectedItem());
                _serverManager.setProperty(JAAS_AUTH_PREFIX + "websso", _comboBoxWebSSO.getSelectedItem());
                _serverManager.setProperty(JAAS_AUTH_PREFIX + "webnonsso", _comboBoxWebNonSSO.getSelectedItem());
                _serverManager.setProperty(JAAS_AUTH_PREFIX + "system", _comboBoxSystem.getSelectedItem());
            } catch (Exception e) {
                // The error is only logged, so the caller is not told that some or all mappings
                // were not stored.
                Logging.logError("error saving jaas configuration mapping", e, JaasConfigurationPanel.class);
            }
        }
    }

    /**
     * UI component to display the JAAS configurations defined in JAAS configuration file
     */
    private static class JaasConfigurationDialog extends SelfDisposingDialog {

        /**
         * _ok is written only by the OK and Cancel listeners and read through getResult after the
         * dialog closes.
         */
        private FsTextArea _textarea = null;
        private Window _owner = null;
        private boolean _ok = false;
        private AuthenticationManager _authMgr;

        /**
         * constructor
         *
         * @param owner the owner window
         * @param authMgr the authentication manager holding the configuration
         */
        private JaasConfigurationDialog(Window owner, AuthenticationManager authMgr) {
            // The true flag is handed to SelfDisposingDialog together with the owner; the rest of
            // the setup happens in initGui, which also shows the dialog.
            super(owner, true);
            _owner = owner;
            _authMgr = authMgr;
            _ok = false;
            initGui();
        }

        /**
         * initializes the UI component
         */
        @SuppressWarnings("deprecation")
        private void initGui() {
            setTitle(CMSResourceBundle.getResourceBundle()
                    .getString("fs.admin.gui.JaasConfigurationPanel.JaasConfigurationDialog_Title"));
            // pack below recomputes the size from the preferred sizes, here driven by the text
            // area's 30 rows and 70 columns.
            setSize(700, 600);
            setContentPane(new BgrdPanel()); // NOSONAR
            getContentPane().setLayout(new BorderLayout());

            _textarea = new FsTextArea(false);
            _textarea.setRows(30);
            _textarea.setColumns(70);
            _textarea.setTabSize(4);
            new ExtendedTextComponent(_textarea);
            JScrollPane scrollPane = new JScrollPane(_textarea);
            scrollPane.setOpaque(false);
            add(scrollPane, BorderLayout.CENTER);

            JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            btnPanel.setOpaque(false);
            JButton btnOk = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_OK"));
            btnOk.setOpaque(false);
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The result is set to true only after the save succeeded; a failed save is
                    // shown to the user and leaves the result false.
                    try {
                        // getBytes uses the platform default charset, the same one the
                        // InputStreamReader in updateConfiguration decodes with, so text loaded
                        // and saved on one JVM round-trips unchanged.
                        _authMgr.saveConfiguration(new ByteArrayInputStream(_textarea.getText().getBytes()));
                        _ok = true;
                    } catch (IOException ioException) {
                        Logging.logError(ioException.getMessage(), ioException, JaasConfigurationPanel.class);
                        CMSDialog.showErrorDialog(ioException);
                    } finally {
                        // The finally block closes the dialog after both a successful and a failed
                        // save; only _ok tells the two apart.
                        setVisible(false);
                    }
                }
            });
            btnPanel.add(btnOk);
            JButton btnCancel = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
            btnCancel.setOpaque(false);
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel leaves the result false, so the panel does not reload its combo
                    // boxes.
                    _ok = false;
                    setVisible(false);
                }
            });
            btnPanel.add(btnCancel);
            add(btnPanel, BorderLayout.SOUTH);

            // updateConfiguration logs read errors itself and throws only when closing the reader
            // fails; that IOException is rethrown unchecked, so it leaves the constructor before
            // the dialog is shown.
            try {
                updateConfiguration();
            } catch (IOException e) {
                throw new IOError(e.getMessage());
            }

            pack();
            // Positioning and setVisible(true) come last so the dialog is fully built, filled and
            // sized before it appears.
            GuiUtil.centerComponentOnScreenFromParentComponent(this, _owner);
            setVisible(true);
        }

        /**
         * updates the content  of this dialog
         *
         * @throws IOException if closing the configuration reader fails
         */
        private void updateConfiguration() throws IOException {
            // readLine accepts \n, \r and \r\n, and a platform separator is appended after every
            // line, so a final line without a newline gains one. Example: "a\r\nb" read on a JVM
            // whose separator is "\n" becomes "a\nb\n".
            final BufferedReader reader = new BufferedReader(new InputStreamReader(_authMgr.getConfiguration()));
            String text = "";
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    text += line;
                    text += System.getProperty("line.separator");
                }
                // setText runs only after the whole stream was read; a read error leaves the text
                // area empty and only logs.
                _textarea.setText(text);
            } catch (IOException e) {
                Logging.logError(e.getMessage(), e, JaasConfigurationPanel.class);
            } finally {
                // The reader is closed in finally, so a read error does not leave the
                // configuration stream open.
                reader.close();
            }
        }

        /**
         * returns the modified configuration file
         *
         * @return input stream
         */
        public InputStream getConfigurationStream() {
            // Encodes the current text with the same default charset as the OK button's save.
            return new ByteArrayInputStream(_textarea.getText().getBytes());
        }

        /**
         * returns the result
         *
         * @return true if the dialog was confirmed
         */
        public boolean getResult() {
            // Stays false unless the OK button's save completed without an IOException.
            return _ok;
        }
    }
}
