/*
 * Shows and edits two project compatibility settings: whether polyglot data hierarchies are
 * forbidden, and the file extension list held by the MediaConstraintsAgent. load makes sure the
 * widgets exist, fills in the flag and the extension field, and then clears the change marker.
 * store writes the flag on every call but writes the extensions only if the field's document
 * reported an edit since load. The flag changes only through a confirmation dialog, and
 * updateDisplay keeps the label and button texts in step with it. If the component was never
 * built, store does nothing.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.ui.common.swing.GridBag;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.JXTitledSeparator;

/**
 * 
 * This class provides the user interface for the compatibility settings of a project.
 * 
 */
public class CompatibilityPanel extends PanelProvider implements DocumentListener
{

    /**
     * Only letters, digits, comma and space can be typed, so the field holds a comma- or
     * space-separated list.
     */
    private static final String ALLOWED_FILE_EXT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcedefghijklmnopqrstuvwxyz0123456789, ";
    private final ExtendedResourceBundle _resourceBundle;
    private JLabel _forbidPolyglotDataLabel;
    private JButton _forbidPolyglotDataButton;
    /**
     * Current polyglot flag; set by load and toggled by the confirmation dialog, and never marked
     * in _changed.
     */
    private boolean _forbidPolyglotData;
    private RestrictedTextField _fileExtensionsField;
    /**
     * Set by any document event on the extension field; the flag toggle does not touch it.
     */
    private boolean _changed;

    /**
     * Creates a new compatibility panel.
     * 
     * @param guiHost
     *            the GUI host
     */
    public CompatibilityPanel(GuiHost guiHost)
    {
        this._resourceBundle = guiHost.getResourceBundle();
    }

    @Override
    protected void initPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        JLabel label = new JLabel(_resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_generalDescription"));
        panel.add(label, GridBag.forRemainingCells().getConstraints());

        panel.add(Box.createVerticalStrut(12), GridBag.forRemainingCells().getConstraints());

        JXTitledSeparator title2 = new JXTitledSeparator(_resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_polyglotModeTitle"));
        panel.add(title2, GridBag.forRemainingCells().getConstraints());

        _forbidPolyglotDataLabel = new JLabel();
        panel.add(_forbidPolyglotDataLabel, GridBag.forCell().anchorToFirstLineStart().horizontal(1d).getConstraints());

        _forbidPolyglotDataButton = new JButton();
        // The button does not toggle directly; it opens a confirmation dialog first.
        _forbidPolyglotDataButton.addActionListener(e -> handleForbidPolylotSwitching());
        panel.add(_forbidPolyglotDataButton, GridBag.forCell().anchorToFirstLineEnd().left(15).remainingCells().getConstraints());

        panel.add(Box.createVerticalStrut(12), GridBag.forRemainingCells().getConstraints());

        JXTitledSeparator title = new JXTitledSeparator(_resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_FileExtensions_title"));
        panel.add(title, GridBag.forRemainingCells().getConstraints());

        JLabel lblDescText = new JLabel(_resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_FileExtensions_description"));
        panel.add(lblDescText, GridBag.forRemainingCells().getConstraints());

        this._fileExtensionsField = new RestrictedTextField();
        // Together with the charset limit, typed extensions end up in lower case.
        _fileExtensionsField.setToLowerCase(true);
        _fileExtensionsField.setAllowedCharset(ALLOWED_FILE_EXT_CHARS);
        // This listener also fires on the setText in load, which is why load clears _changed
        // afterwards.
        _fileExtensionsField.getDocument().addDocumentListener(this);
        panel.add(_fileExtensionsField, GridBag.forRemainingCells().getConstraints());

        panel.add(Box.createVerticalStrut(12), GridBag.forRemainingCells().getConstraints());

        panel.add(Box.createVerticalGlue(), GridBag.forExpansionCell().getConstraints());

        _component = panel;
    }

    private void handleForbidPolylotSwitching()
    {
        String title = _resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_changeModeDialog_title");
        String message;
        // When polyglot data is currently forbidden, the dialog describes enabling it; otherwise
        // it describes disabling it.
        if (_forbidPolyglotData)
        {
            message = composeMessage("fs-resource.admin.gui.projectpanels.CompatibilityPanel_changePolyglotModeDialog_enableLabel",
                    "fs-resource.admin.gui.projectpanels.CompatibilityPanel_changePolyglotModeDialog_enableDescription");
        }
        else
        {
            message = composeMessage("fs-resource.admin.gui.projectpanels.CompatibilityPanel_changePolyglotModeDialog_disableLabel",
                    "fs-resource.admin.gui.projectpanels.CompatibilityPanel_changePolyglotModeDialog_disableDescription");
        }

        String makeItSoOption = _resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_changePolyglotModeDialog_proceed");
        String cancelOption = _resourceBundle.getString("global_Cancel");

        CMSDialog dialog = new CMSDialog(_component, UIManager.getIcon("OptionPane.warningIcon"), title, message, new String[] { makeItSoOption, cancelOption },
                1);
        dialog.setAlwaysOnTop(true);
        dialog.requestFocusInWindow();
        dialog.setPreferredSize(new Dimension(500, 280));
        int ret = dialog.getResult();

        // Cancel, Escape and closing the dialog all give -5 (CMSDialog.CANCEL); any other result is
        // the proceed option and toggles the flag.
        if (ret != CMSDialog.CANCEL)
        {
            // The toggle only updates the in-memory flag and texts; the project itself is changed
            // later in store.
            _forbidPolyglotData = !_forbidPolyglotData;
            updateDisplay();
        }
    }

    /**
     * Builds an HTML string: the bold label, a blank line, then the description, with both keys
     * looked up in the resource bundle.
     */
    private String composeMessage(String labelKey, String description)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<b>");
        sb.append(_resourceBundle.getString(labelKey));
        sb.append("</b><br/><br/>");
        sb.append(_resourceBundle.getString(description));
        return sb.toString();
    }

    /**
     * Loads the new value for the panel.
     *
     * @param broker the broker, used to load media constraints
     * @param project object where to load other values with own methods
     */
    public void load(final SpecialistsBroker broker, final Project project)
    {
        // The return value is unused; the call ensures the widgets set up in initPanel exist
        // before updateDisplay and setText touch them.
        getComponent();

        this._forbidPolyglotData = project.getForbidPolyglotDataHierarchy();
        updateDisplay();

        MediaConstraintsAgent mediaConstraintsAgent = broker.requireSpecialist(MediaConstraintsAgent.TYPE);
        List<String> exts = mediaConstraintsAgent.getFileExtensions();

        // For example, extensions jpg and png are shown as "jpg, png".
        _fileExtensionsField.setText(String.join(", ", exts));
        // Reset after setText, because setText itself fired document events that set the marker.
        this._changed = false;
    }

    @Override
    public boolean hasChanged()
    {
        // Reports only edits to the extension field, not a toggled polyglot flag.
        return _changed;
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        this._changed = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        this._changed = true;
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        this._changed = true;
    }

    private void updateDisplay()
    {
        // For example, if the flag is true, the label says polyglot mode is disabled and the
        // button offers to enable it.
        if (_forbidPolyglotData)
        {
            _forbidPolyglotDataLabel.setText(_resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_polyglotModeDisabled"));
            _forbidPolyglotDataButton.setText(_resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_polyglotModeEnable"));
        }
        else
        {
            _forbidPolyglotDataLabel.setText(_resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_polyglotModeEnabled"));
            _forbidPolyglotDataButton.setText(_resourceBundle.getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_polyglotModeDisable"));
        }
    }

    /**
     * Stores the panel's value.
     *
     * @param broker the broker, used to store media constraints
     * @param project object where to store other values with own methods
     */
    public void store(final SpecialistsBroker broker, final Project project)
    {
        // panel was never created
        if (_component == null)
        {
            return;
        }

        // The flag is written on every store, whether or not it was toggled.
        project.setForbidPolyglotDataHierarchy(_forbidPolyglotData);

        if (_changed)
        {
            MediaConstraintsAgent mediaConstraintsAgent = broker.requireSpecialist(MediaConstraintsAgent.TYPE);
            // Splits on each comma or single whitespace character, so "png, jpg, png" becomes png,
            // "", jpg, "", png, and the TreeSet sorts the parts and drops duplicates.
            SortedSet<String> extMap = new TreeSet<>(Arrays.asList(_fileExtensionsField.getText().split(",|\\s")));
            // Removes the empty strings that adjacent separators produce; in the example this
            // leaves {jpg, png}, and an empty field gives an empty set.
            extMap.removeIf(String::isEmpty);
            // The sorted set replaces the agent's extension list only when the field was edited.
            mediaConstraintsAgent.setFileExtensions(extMap);
        }
    }
}
