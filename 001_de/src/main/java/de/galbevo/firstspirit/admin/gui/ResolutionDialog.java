/*
 * Collects the data for creating or editing an image resolution in a MultipleInputDialog. The core
 * fields are a unique name, a description, a width, a height and two checkboxes for keeping the
 * aspect ratio and for smart cropping. One tab per editorial language adds a display name and a
 * description. The constructor registers these fields and prefills them from the given Resolution,
 * createComponents builds the language tabs, and paint moves focus to the first language's name
 * field once. Callers read the results through the getters, and inputOk and checkInput decide
 * whether the input is accepted.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.MultipleInputDialog;
import de.galbevo.firstspirit.common.gui.NameInputDocumentListener;

import info.clearthought.layout.TableLayout;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

/**
 * The ResolutionDialog is used for entering the input for creating or editing a resolution.
 * 
 * The ResolutionDialog is derived from <code>MultipleInputDialog</code>.
 */

public class ResolutionDialog extends MultipleInputDialog {
    /**
     * These labels are read from the resource bundle once, when the class loads. They also serve
     * as the keys under which the superclass stores each field, so setFieldValue, getInput and
     * checkInput all look fields up by these strings.
     */
    private static final String name        = CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin.gui.ResolutionDialog_UniqueName");

    private static final String description = CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin.gui.ResolutionDialog_Comment");

    private static final String width       = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_WidthMsg");

    private static final String height      = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_HeightMsg");

    private static final String keepAspectRatio = "";

    /**
     * Wherever this field is addressed, its key comes from getKey(), unlike the plain string
     * labels above.
     */
    private static final KeyLabel smartCropping = new KeyLabel("smartCropping", "");

    private final Resolution    _resolution;

    private final boolean       _editMode;

    /**
     * Names that may not be used for a resolution. checkInput compares lowercased input against
     * this list, so an entry only matches if it is stored in lower case.
     */
    private List<String>        _forbiddenNames;

    /**
     * Editorial languages. A language's index in this list is the index of its editors in _names
     * and _descriptions, and getName and getDescription rely on that.
     */
    private List<Language>      _languages;

    private List<FsTextField>_names;

    private List<FsTextArea>_descriptions;

    /**
     * Set once paint has moved the focus, so focus is requested only on the first paint.
     */
    private boolean             _focusSet;

    /**
     * Creates an input dialog for entering resolution information.
     * 
     * @param broker The specialist broker.
     * @param resolution The resolution.
     * @param forbiddenNames Forbidden resolution names.
     * @param editMode Flag for editing or creation of a resolution.
     */
    public ResolutionDialog(SpecialistsBroker broker, Resolution resolution, List<String> forbiddenNames, boolean editMode) {
        // The field array sets the order of the core fields. The two keys in the array that
        // follows are the fields that createComponents later casts to JCheckBox.
        super(broker, broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.admin_NewResolutionMsg"), new Object[] { name, description, width, height, keepAspectRatio, smartCropping }, new String[] {}, new String[] { keepAspectRatio, smartCropping.getKey() }, new String[] {});

        setTitle(getLocalizationAgent().getMessage("de.galbevo.firstspirit.admin_ChangeResolutionMsg"));
        // Every field is prefilled from the resolution, so a non-null Resolution is required in
        // create mode as well.
        setFieldValue(name, resolution.getUid());
        setFieldValue(description, resolution.getDescription());
        setFieldValue(width, Integer.toString(resolution.getWidth()));
        setFieldValue(height, Integer.toString(resolution.getHeight()));
        setFieldValue(keepAspectRatio, resolution.getKeepAspectRatio());
        setFieldValue(smartCropping.getKey(), resolution.isSmartCropping());

        // The name is limited to ASCII letters, digits and underscore, and width and height to
        // digits only, so signs and decimal points cannot be part of them.
        setRestrictedField(name, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789");
        setRestrictedField(width, "0123456789");
        setRestrictedField(height, "0123456789");

        _resolution = resolution;
        _editMode = editMode;
        _forbiddenNames = forbiddenNames;
        // Both editor lists start empty and are filled in language order by createComponents.
        _languages = broker.requireSpecialist(LanguageAgent.TYPE).getEditorialLanguages();
        _names = new ArrayList<FsTextField>(_languages.size());
        _descriptions = new ArrayList<FsTextArea>(_languages.size());

        // In edit mode smart cropping is the only core field that can stay editable.
        if (editMode) {
            setReadOnlyField(name);
            setReadOnlyField(description);
            setReadOnlyField(width);
            setReadOnlyField(height);
            setReadOnlyField(keepAspectRatio);
        }

        // Smart cropping is locked for the original resolution in both modes.
        if (resolution.isOriginal()) {
            setReadOnlyField(smartCropping.getKey());
        }

        _focusSet = false;
    }

    /**
     * Calls the superclass first because the checkbox labels and tooltips below are set on
     * components the superclass creates. It then builds one tab per editorial language.
     */
    protected void createComponents() {
        super.createComponents();

        final JCheckBox checkBox = (JCheckBox)getJComponentMyName(keepAspectRatio);
        checkBox.setText(getLocalizationAgent().getMessage("fs-resource.fs.admin.gui.projectpanels_KeepAspectRatio"));

        final JCheckBox checkBoxSmartCropping = (JCheckBox)getJComponentMyName(smartCropping.getKey());
        checkBoxSmartCropping.setText(getLocalizationAgent().getMessage("fs-resource.fs.admin.gui.ResolutionDialog_SmartCropping"));

        // The tooltip shows the same 18918 limit that checkInput enforces for width and height.
        getJComponentMyName(width).setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.admin.gui.ResolutionDialog_MaxEdgeLength", "18918"));
        getJComponentMyName(height).setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.admin.gui.ResolutionDialog_MaxEdgeLength", "18918"));

        UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
        TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
        double p = TableLayout.PREFERRED, f = TableLayout.FILL;
        JTabbedPane langTabs = new JTabbedPane();

        for (Language language : _languages) {
            // Two columns, a label at preferred width and an editor filling the rest, and two
            // rows, one for the display name and one for the description.
            TableLayout tl = new TableLayout(new double[] { p, f }, new double[] { p, p });

            tl.setHGap(2);
            tl.setVGap(2);

            JPanel panel = new JPanel(tl);

            panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            // add name field
            panel.add(new JLabel(getLocalizationAgent().getMessage("fs.client_DisplayName")), cb.at(0, 0,
                    TableLayoutConstraintsBuilder.Align.LEFT, TableLayoutConstraintsBuilder.Align.TOP));

            FsTextField nameTF = new FsTextField();

            panel.add(nameTF, cb.at(1, 0));
            // Editors are added in the same loop order as _languages, which keeps the indices
            // aligned.
            _names.add(nameTF);
            nameTF.setText(_resolution.getDisplayName(language));
            // The dialog itself listens to document changes in every language editor.
            nameTF.getDocument().addDocumentListener(this);
            nameTF.setActionCommand("notify-field-accept");

            // add description field
            panel.add(new JLabel(getLocalizationAgent().getMessage("global_Description")), cb.at(0, 1,
                    TableLayoutConstraintsBuilder.Align.LEFT, TableLayoutConstraintsBuilder.Align.TOP));

            FsTextArea descriptionTA = new FsTextArea(3, 5);
            JScrollPane descriptionSP = new JScrollPane(descriptionTA);

            descriptionTA.setWrapStyleWord(true);
            descriptionTA.setLineWrap(true);

            descriptionSP.setOpaque(false);
            descriptionTA.getDocument().addDocumentListener(this);
            descriptionTA.setText(_resolution.getDescription(language));
            panel.add(descriptionSP, cb.at(1, 1));
            _descriptions.add(descriptionTA);

            // The tab title is the UIAgent display name of the language.
            langTabs.add(uiAgent.getDisplayName(language), panel);
        }

        langTabs.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 4));
        // The language tabs are placed above the core fields.
        add(langTabs, "North");

        // Each per-language display name editor is registered with a listener built around the
        // main name field. Each description area is registered with one built around the main
        // description field.
        NameInputDocumentListener nameListener = new NameInputDocumentListener((JTextComponent)getJComponentMyName(name));
        NameInputDocumentListener descriptionListener = new NameInputDocumentListener((JTextComponent)getJComponentMyName(description));

        for (FsTextField textField : _names) {
            nameListener.addLanguageEditor(textField);
        }

        for (FsTextArea textArea : _descriptions) {
            descriptionListener.addLanguageEditor(textArea);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);

        // Focus is requested during paint because a field must be showing to take focus. The size
        // check covers the case of no editorial languages.
        if (!_focusSet && _names.size() > 0) {
            _names.get(0).requestFocus();
            _focusSet = true;
        }
    }

    //
    // Getter Methods
    //

    /**
     * Returns the resolution name.
     * 
     * @return The resolution name.
     */
    public String getResName() {
        return getInput(name);
    }

    /**
     * Returns the resolution description.
     * 
     * @return The resolution description.
     */
    public String getResDescription() {
        return getInput(description);
    }

    /**
     * Returns the resolution width.
     * 
     * @return The resolution width, or -1 if the input is not a valid number.
     */
    public int getResWidth() {
        // An empty or non-numeric entry, or one beyond the int range, makes the Integer
        // constructor throw, and the method returns -1. For example, both "abc" and "99999999999"
        // give -1.
        try {
            return new Integer(getInput(width)).intValue();
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns the resolution height.
     * 
     * @return The resolution height, or -1 if the input is not a valid number.
     */
    public int getResHeight() {
        try {
            return new Integer(getInput(height)).intValue();
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns whether an aspect ratio should be kept.
     * 
     * @return Whether an aspect ratio should be kept or not.
     */
    public boolean getKeepAspectRatio() {
        return ((Boolean) getObject(keepAspectRatio)).booleanValue();
    }

    /**
     * Returns whether the smart cropping feature should be used for this resolution.
     * 
     * @return <code>true</code> if smart cropping should be used, <code>false</code> otherwise.
     */
    public boolean isSmartCropping() {
        return ((Boolean) getObject(smartCropping.getKey())).booleanValue();
    }

    public String getName(Language language) {
        // Languages are matched with equals. A language that was not among the editorial languages
        // read at construction throws IllegalArgumentException.
        int i = _languages.indexOf(language);

        if (i != -1) {
            return _names.get(i).getText();
        } else {
            throw new IllegalArgumentException("Unknown language: " + language.getAbbreviation());
        }
    }

    /**
     * Same index lookup as getName, but it reads the description area at the language's index.
     */
    public String getDescription(Language language) {
        int i = _languages.indexOf(language);

        if (i != -1) {
            return _descriptions.get(i).getText();
        } else {
            throw new IllegalArgumentException("Unknown language: " + language.getAbbreviation());
        }
    }

    //
    // Input Validation
    //

    // in edit mode the input is always accepted
    protected boolean inputOk() {
        // Skipping the superclass check means the values locked by the constructor in edit mode
        // are not validated again here.
        return _editMode || super.inputOk();
    }

    // no forbidden names, width and height within the maximum edge length, no blank text fields
    protected boolean checkInput(String fieldName, Object value) {
        // Field keys are compared case-insensitively. The name is lowercased with the English
        // locale before the lookup, so "Thumb" is rejected when the list holds "thumb".
        if (fieldName.equalsIgnoreCase(name)) {
            return !_forbiddenNames.contains(value.toString().toLowerCase(Locale.ENGLISH));
        } else if (fieldName.equalsIgnoreCase(width) || fieldName.equalsIgnoreCase(height)) {
            final String stringVal = value.toString();
            // An empty value fails before parsing. A digit string beyond the int range is
            // rejected like any other value above the limit.
            try {
                // Examples: "18918" passes, "18919" fails, "" fails on the length check, and "0"
                // passes because there is no lower bound here.
                return stringVal.length() > 0 && Integer.valueOf(stringVal) <= 18918;
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            // All other fields, the description included, must contain more than whitespace, so "
            // " fails.
            return !"".equals(value.toString().trim());
        }
    }
}
