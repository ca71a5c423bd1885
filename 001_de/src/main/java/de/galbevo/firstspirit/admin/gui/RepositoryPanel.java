/*
 * A Swing panel for editing a project's repository storage settings: backend, compressor, whether
 * encryption is on, the encryption algorithm and key size, plus a fast-path conversion option.
 * initPanel asks the RepositoryManager for the offered backends and compressors and the project's
 * stored properties, then fills the controls from them. Listeners are attached only after loading,
 * so filling the controls does not count as a user change. getProperties copies the loaded map and
 * overlays the current control state, and testEncryptionParameters sends such a map to the manager
 * for checking. Legacy backends are drawn grey and struck through, and picking a different legacy
 * backend is undone.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.storage.RepositoryProperties;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import static de.galbevo.storage.RepositoryProperties.REPOSITORY_BACKEND;
import static de.galbevo.storage.RepositoryProperties.REPOSITORY_COMPRESSOR;
import static de.galbevo.storage.RepositoryProperties.REPOSITORY_ENCRYPTION;
import static de.galbevo.storage.RepositoryProperties.REPOSITORY_ENCRYPTION_ALGORITHM;
import static de.galbevo.storage.RepositoryProperties.REPOSITORY_ENCRYPTION_KEYSIZE;
import static java.util.Objects.requireNonNull;

public class RepositoryPanel extends PanelProvider implements ItemListener, ActionListener {
    private final Project _project;
    private final ManagerProvider _provider;
    private List<RepositoryProperties.Backend> _backends;
    private List<RepositoryProperties.Compressor> _compressors;
    /**
     * Every property loaded for the project, including keys this panel never edits. getProperties
     * copies it, so those keys are passed through unchanged.
     */
    private Map<String, String> _properties;
    private JComboBox /* <RepositoryProperties.Backend> */ _backendCb;
    private JComboBox /* <String> */ _compressorCb;
    private JCheckBox _encryptionEnabledCb;
    private JComboBox /* <String> */ _encryptionAlgoCb;
    private JComboBox /* <String> */ _encryptionKeySizeCb;
    private JButton _encryptionTestBtn;
    private JCheckBox _useFastPathConversionCb;
    private boolean _changed;
    /**
     * The combo's own colour and font, captured before any restyling, so updateBackendComponent
     * can restore them after showing a legacy entry.
     */
    private Color _backendColor;
    private Font _backendFont;
    private Font _legacyBackendFont;

    /**
     * Only stores its arguments. All components are created in initPanel, so every other member
     * needs initPanel to have run first.
     */
    RepositoryPanel(Project project, ManagerProvider provider) {
        this._project = project;
        this._provider = provider;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initPanel() {
        this._component = new JPanel();
        _component.setOpaque(false);
        _component.setLayout(new BorderLayout(5, 5));
        this._component.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        this._properties = new HashMap<>();

        _backends = _provider.getManager(RepositoryManager.class).getRepositoryBackends();
        _compressors = _provider.getManager(RepositoryManager.class).getRepositoryCompressors();

        // One slot longer than the compressor list: slot 0 holds the "no compression" label, so
        // combo index i maps to _compressors.get(i - 1).
        String[] compressorDescriptions = new String[_compressors.size() + 1];
        compressorDescriptions[0] = getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_NoCompression");

        for (int i = 0; i < _compressors.size(); i++) {
            compressorDescriptions[i + 1] = _compressors.get(i).getDescription();
        }

        _backendCb = new JComboBox<>(_backends.toArray(new RepositoryProperties.Backend[0]));
        _backendCb.setEditable(false);
        _backendCb.setRenderer(new BackendCellRenderer());
        _backendColor = _backendCb.getForeground();
        _backendFont = _backendCb.getFont();
        // Same font with strikethrough added, used to mark legacy backends in the list and in the
        // combo itself.
        _legacyBackendFont = _backendFont.deriveFont(Collections.singletonMap(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON));
        _compressorCb = new JComboBox<>(compressorDescriptions);

        _encryptionEnabledCb = new JCheckBox();
        _encryptionAlgoCb = new JComboBox<>();
        // The algorithm and key size combos are editable, so a stored value missing from the
        // preset list can still be shown through setSelectedItem, and the user can type another
        // one.
        _encryptionAlgoCb.setEditable(true);
        _encryptionAlgoCb.addItem("AES/CBC/PKCS5Padding");
        _encryptionAlgoCb.addItem("AES/CTR/NoPadding");
        _encryptionAlgoCb.addItem("ARCFOUR");
        _encryptionAlgoCb.addItem("Blowfish/CBC/PKCS5Padding");
        _encryptionAlgoCb.addItem("Blowfish/CTR/NoPadding");

        _encryptionKeySizeCb = new JComboBox<>();
        _encryptionKeySizeCb.setEditable(true);
        _encryptionKeySizeCb.addItem("128");
        _encryptionKeySizeCb.addItem("256");
        _encryptionKeySizeCb.addItem("192");
        _encryptionKeySizeCb.addItem("64");

        _encryptionTestBtn = new JButton(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_EncryptionTestParameters"));
        _encryptionTestBtn.addActionListener(this);

        try {
            RepositoryManager repositoryManager = _provider.getManager(RepositoryManager.class);
            this._properties.putAll(repositoryManager.getRepositoryProperties(_project.getId()));

            // Stored values are matched by key. A stored backend that is not in the offered list
            // yields index -1, which leaves the combo without a selection.
            for (Map.Entry<String, String> entry : _properties.entrySet()) {
                if (entry.getKey().equals(REPOSITORY_BACKEND.getKey())) {
                    int index = getBackendIndex(entry.getValue());
                    _backendCb.setSelectedIndex(index);
                    // Styles the combo itself as well as its list cells, so a stored legacy
                    // backend shows grey and struck through. With index -1 the selected item is
                    // null and the default style is restored.
                    updateBackendComponent(_backendCb, _backendCb.getSelectedItem());
                } else if (entry.getKey().equals(REPOSITORY_COMPRESSOR.getKey())) {
                    _compressorCb.setSelectedIndex(getCompressorIndex(entry.getValue()));
                } else if (entry.getKey().equals(REPOSITORY_ENCRYPTION.getKey())) {
                    _encryptionEnabledCb.setSelected("1".equals(entry.getValue()));
                } else if (entry.getKey().equals(REPOSITORY_ENCRYPTION_ALGORITHM.getKey())) {
                    _encryptionAlgoCb.setSelectedItem(entry.getValue());
                } else if (entry.getKey().equals(REPOSITORY_ENCRYPTION_KEYSIZE.getKey())) {
                    _encryptionKeySizeCb.setSelectedItem(entry.getValue());
                }
            }

            // The encryption controls are only usable when a master key is set. Otherwise their
            // loaded values are still shown, but greyed out.
            boolean enabled = repositoryManager.isEncryptionMasterKeySet();
            _encryptionEnabledCb.setEnabled(enabled);
            _encryptionAlgoCb.setEnabled(enabled);
            _encryptionKeySizeCb.setEnabled(enabled);
            _encryptionTestBtn.setEnabled(enabled);

        } catch (IOException e) {
            // Rethrows the IOException from loading as an unchecked exception, so building the
            // panel fails.
            throw new IllegalStateException(e);
        }

        // Created after loading, so the loaded backend becomes the listener's default and its
        // first remembered value.
        _backendCb.addItemListener(new BackendListener(_backendCb.getSelectedItem()));
        // Registered after the loading loop, so the setSelected calls above do not set _changed.
        // Any later edit of these four controls marks the panel as changed.
        _compressorCb.addItemListener(this);
        _encryptionEnabledCb.addItemListener(this);
        _encryptionAlgoCb.addItemListener(this);
        _encryptionKeySizeCb.addItemListener(this);

        final TableLayout layout = new TableLayout();
        layout.setColumn(new double[]{TableLayout.PREFERRED, TableLayout.FILL});
        // Even rows hold content and odd rows are gaps: 5 px everywhere except a 20 px gap between
        // the compressor row and the encryption rows. The button's row 10 spans both columns (0 to
        // 1).
        layout.setRow(new double[]{TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED});

        final JPanel north = new JPanel(layout);
        north.setOpaque(false);

        final TableLayoutConstraintsBuilder lc = new TableLayoutConstraintsBuilder();
        north.add(new JLabel(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_BackendLbl") + ' '), lc.at(0, 0));
        north.add(_backendCb, lc.at(1, 0));
        north.add(new JLabel(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_CompressorLbl") + ' '), lc.at(0, 2));
        north.add(_compressorCb, lc.at(1, 2));
        north.add(new JLabel(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_EncryptionEnabled") + ' '), lc.at(0, 4));
        north.add(_encryptionEnabledCb, lc.at(1, 4));
        north.add(new JLabel(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_EncryptionAlgorithm") + ' '), lc.at(0, 6));
        north.add(_encryptionAlgoCb, lc.at(1, 6));
        north.add(new JLabel(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_EncryptionKeySize") + ' '), lc.at(0, 8));
        north.add(_encryptionKeySizeCb, lc.at(1, 8));
        JPanel btnPanel = new JPanel();
        btnPanel.add(_encryptionTestBtn);
        north.add(btnPanel, lc.at(0, 10, 1, 10));

        _component.add(north, BorderLayout.NORTH);

        { // south
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            // Starts checked. It has no listener, so toggling it does not affect hasChanged, and
            // it is read only through useFastPathConversion.
            this._useFastPathConversionCb = new JCheckBox(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_FastPathConversionLbl"), true);
            this._useFastPathConversionCb.setToolTipText(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_FastPathConversionToolTip"));

            panel.add(_useFastPathConversionCb, BorderLayout.NORTH);

            final JLabel warnLbl = new JLabel(getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_ConversionWarning"));
            panel.add(warnLbl, BorderLayout.SOUTH);

            _component.add(panel, BorderLayout.SOUTH);
        }

        // Makes the freshly loaded state the baseline that hasChanged compares against.
        this._changed = false;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        _changed = true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes forceTest so the button tests the algorithm and key size even when the encryption
        // checkbox is off.
        if (e.getSource().equals(_encryptionTestBtn)) {
            testEncryptionParameters(true, true);
        }
    }

    @Override
    public boolean hasChanged() {
        return _changed;
    }

    public Map<String, String> getProperties() {
        // Public view: encryption settings follow the checkbox and are not forced.
        return getProperties(false);
    }

    boolean useFastPathConversion() {
        return _useFastPathConversionCb.isSelected();
    }

    /**
     * If encryption is off and forceTest is false, nothing is tested, yet true is returned and the
     * success dialog still appears when requested. Any Throwable shows an error dialog and returns
     * false. This includes the NullPointerException from getProperties when an editable combo has
     * no selection.
     */
    boolean testEncryptionParameters(final boolean forceTest, boolean showSuccessfulDialog) {
        try {
            if (_encryptionEnabledCb.isSelected() || forceTest) {
                Map<String, String> properties = getProperties(forceTest);
                RepositoryManager repositoryManager = _provider.getManager(RepositoryManager.class);
                repositoryManager.testEncrypterParameters(properties);
            }
            if (showSuccessfulDialog)
                CMSDialog.showInfoDialog(
                        _component,
                        getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_EncryptionParameters"),
                        getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_EncryptionTestSuccessful"));
            return true;
        } catch (Throwable t) {
            CMSDialog.showErrorDialog(
                    _component,
                    getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_EncryptionParameters"),
                    getResourceBundle().getString("fs-resource.fs.admin.gui.Repository_EncryptionTestError") + "\n\n" + t.toString(), t);
            return false;
        }
    }

    private Map<String, String> getProperties(boolean forceEncryptionActive) {
        // A sorted copy, so edits here never change _properties and repeated calls start from the
        // loaded values.
        final Map<String, String> properties = new TreeMap<>(_properties);

        final RepositoryProperties.Backend backend = (RepositoryProperties.Backend) _backendCb.getSelectedItem();
        // A legacy or unknown (not offered) backend is not written here, so the backend value
        // loaded into _properties is kept unchanged.
        if (backend != null && !backend.isLegacy()) {
            properties.put(REPOSITORY_BACKEND.getKey(), backend.getBackendClass().getName());
        }

        final int compressor = _compressorCb.getSelectedIndex();
        // Index 0 is the "no compression" entry and is written as an empty string. For example,
        // index 2 writes the class name of _compressors.get(1).
        if (compressor > 0) {
            properties.put(REPOSITORY_COMPRESSOR.getKey(), _compressors.get(compressor - 1).getCompressorClass().getName());
        } else {
            properties.put(REPOSITORY_COMPRESSOR.getKey(), "");
        }

        // forceEncryptionActive writes "1" together with the algorithm and key size whatever the
        // checkbox shows, so the test can check them. Both values must be non-null, or
        // requireNonNull throws.
        if (_encryptionEnabledCb.isSelected() || forceEncryptionActive) {
            properties.put(REPOSITORY_ENCRYPTION.getKey(), "1");
            properties.put(REPOSITORY_ENCRYPTION_ALGORITHM.getKey(), Objects.requireNonNull(_encryptionAlgoCb.getSelectedItem()).toString());
            properties.put(REPOSITORY_ENCRYPTION_KEYSIZE.getKey(), Objects.requireNonNull(_encryptionKeySizeCb.getSelectedItem()).toString());
        } else {
            properties.put(REPOSITORY_ENCRYPTION.getKey(), "0");
            // keep algorithm and keysize in properties
        }

        return properties;
    }

    /**
     * Matches the stored value against each backend's class name. It returns -1 when nothing
     * matches, which leaves the combo with no selection.
     */
    private int getBackendIndex(String name) {
        for (int i = 0; i < _backends.size(); i++) {
            if (_backends.get(i).getBackendClass().getName().equals(name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns list index + 1 because combo slot 0 is "no compression". For example, a match on the
     * first compressor gives 1, and no match gives 0, so an unknown stored compressor shows as no
     * compression.
     */
    private int getCompressorIndex(String name) {
        for (int i = 0; i < _compressors.size(); i++) {
            if (_compressors.get(i).getCompressorClass().getName().equals(name)) {
                return i + 1;
            }
        }

        return 0;
    }

    private static ResourceBundle getResourceBundle() {
        // Fails at once with a NullPointerException if no bundle is available, rather than failing
        // later at each getString call.
        return requireNonNull(CMSResourceBundle.getResourceBundle());
    }

    /**
     * Resets colour and font first, because the renderer component is reused for every cell and
     * would otherwise keep the legacy style. Returns the value cast to a backend, which may be
     * null.
     */
    private RepositoryProperties.Backend updateBackendComponent(JComponent component, Object value) {
        component.setForeground(_backendColor);
        component.setFont(_backendFont);
        RepositoryProperties.Backend backend = (RepositoryProperties.Backend) value;
        if (backend != null && backend.isLegacy()) {
            component.setForeground(Color.gray);
            component.setFont(_legacyBackendFont);
        }
        return backend;
    }

    private class BackendCellRenderer extends BasicComboBoxRenderer {
        /**
         * Styles the cell through updateBackendComponent and shows the backend's description. For
         * a null value the text set by the superclass is kept.
         */
        @Override public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            RepositoryProperties.Backend backend = updateBackendComponent(this, value);
            if (backend != null) setText(backend.getDescription());
            return this;
        }
    }

    /**
     * Records the last accepted backend so a different legacy choice can be undone, and sets
     * _changed only for real non-legacy changes.
     */
    private class BackendListener implements ItemListener {
        private final Object _defaultValue;
        private Object _selectedValue;

        BackendListener(Object value) {
            this._defaultValue = value;
            this._selectedValue = value;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            final RepositoryProperties.Backend backend = (RepositoryProperties.Backend) e.getItem();
            // Compared by reference with the selection from load time. Going back to it updates
            // the remembered value but does not set _changed.
            if (backend == _defaultValue) {
                _selectedValue = backend;
            } else if (backend.isLegacy()) {
                // defer selection change
                SwingUtilities.invokeLater(() -> _backendCb.setSelectedItem(_selectedValue));
                return;
            } else {
                _changed = true;
                _selectedValue = backend;
            }
            // Restyles the closed combo so its displayed item matches legacy or normal appearance.
            updateBackendComponent(_backendCb, backend);
        }
    }
}
