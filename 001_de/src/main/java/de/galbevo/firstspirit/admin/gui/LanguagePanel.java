/*
 * Builds an admin panel that lists the server's languages and offers add, edit and delete actions
 * through an AdminService. _languages holds the list last loaded by updateList, and the rows are
 * built index for index from it, so a selected index maps directly to a Language. Add and edit
 * both open a LanguagePropertyDialog from getPropertyDialog, which forbids names and abbreviations
 * already used by other languages; after a confirmed dialog the name, locale and per-language
 * display names are written through the service and the list is reloaded. Delete asks for
 * confirmation first, and the edit and delete buttons are enabled only while a row is selected.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LanguagePanel extends PanelProvider implements ActionListener {

    private JButton _addBtn;
    private JButton _editBtn;
    private JButton _deleteBtn;
    private JList _langList;
    /**
     * Same order as the rows of _langList; replaced by every updateList call.
     */
    private List<Language> _languages;
    private Window _owner;
    /**
     * Only passed on to the property dialogs.
     */
    private final SpecialistsBroker _broker;
    private AdminService _adminService;

    public LanguagePanel(Window owner, SpecialistsBroker broker, AdminService adminService) {
        _owner = owner;
        _broker = broker;
        _adminService = adminService;
    }

    @Override
    protected void initPanel() {
        _component = new JPanel();
        _component.setOpaque(false);

        final GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints gbc = new GridBagConstraints();

        // Replaces JPanel's default FlowLayout so the inner panel added at CENTER fills the whole
        // component.
        _component.setLayout(new BorderLayout());

        // layout panel for the components
        JPanel panel = new JPanel(gbl);
        panel.setOpaque(false);

        // construct the language list; a double click edits the selected language
        _langList = new JList() {
            @Override
            public void processMouseEvent(final MouseEvent me) {
                super.processMouseEvent(me);

                // Pressed, released and clicked events can all carry a click count of 2, so
                // checking MOUSE_CLICKED fires once per double click. doClick runs the edit
                // button's own handler and does nothing while the button is disabled, that is
                // while no row is selected.
                if ((me.getClickCount() == 2) && (me.getID() == MouseEvent.MOUSE_CLICKED)) {
                    _editBtn.doClick();
                }
            }
        };
        _langList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _langList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                int selectedIndex = _langList.getSelectedIndex();
                // -1 means no row is selected, which disables both buttons that need a selection.
                _editBtn.setEnabled(selectedIndex != -1);
                _deleteBtn.setEnabled(selectedIndex != -1);
            }
        });

        final JScrollPane scrollPane = new JScrollPane(_langList);
        scrollPane.setOpaque(false);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(2, 2, 2, 2);
        // This row's weighty of 100 against 1 for the button row gives the list 100/101 of any
        // extra height.
        gbc.weightx = 100.0;
        gbc.weighty = 100.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(scrollPane, gbc);
        panel.add(scrollPane);

        // construct buttons
        final JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        _addBtn = new FsButton(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.LanguagePanel_AddLanguage"));
        _addBtn.setOpaque(false);
        _addBtn.addActionListener(this);
        buttons.add(_addBtn);
        _editBtn = new FsButton(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.LanguagePanel_EditLanguage"));
        _editBtn.setOpaque(false);
        _editBtn.addActionListener(new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                int selectedIndex = _langList.getSelectedIndex();
                // Rejects both "no selection" and an index past the loaded list.
                if ((selectedIndex > -1) && (selectedIndex < _languages.size())) {
                    final Language editLanguage = _languages.get(selectedIndex);
                    final LanguagePropertyDialog dlg = getPropertyDialog(editLanguage);
                    if (dlg.getResult()) {
                        final String name = dlg.getLanguageName();
                        final String language = dlg.getLanguageCode();
                        final String country = dlg.getCountryCode();
                        // The variant is always empty, so saving an edit replaces the language's
                        // locale with one that has no variant.
                        String region = "";
                        editLanguage.setName(name);
                        editLanguage.setLocale(new Locale(language, country, region));

                        // Display names are set for every loaded language, the edited one
                        // included.
                        for (Language l : _languages) {
                            editLanguage.setDisplayName(l, dlg.getDisplayName(l));
                        }
                        // Persists the edited language; updateList then reloads the list from the
                        // service so the rows show the stored state.
                        _adminService.setLanguage(editLanguage);
                        updateList();
                    }
                }
            }
        });
        _editBtn.setEnabled(false);
        buttons.add(_editBtn);
        _deleteBtn = new FsButton(CMSResourceBundle.getResourceBundle()
                .getString("fs.admin.gui.LanguagePanel_RemoveLanguage"));
        _deleteBtn.setOpaque(false);
        _deleteBtn.addActionListener(new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                int selectedIndex = _langList.getSelectedIndex();
                if ((selectedIndex > -1) && (selectedIndex < _languages.size())) {
                    final Language lang = _languages.get(selectedIndex);
                    // Confirmation is asked before anything is deleted; any answer other than yes
                    // leaves the language untouched.
                    final int res = CMSDialog.showYesNoDialog(_component, CMSResourceBundle
                            .getResourceBundle()
                            .getString("fs.admin.gui.LanguagePanel_ConfirmDeleteTitle"), CMSResourceBundle
                            .getResourceBundle()
                            .getString("fs.admin.gui.LanguagePanel_ConfirmDeleteMsg", lang.toString()));
                    // -2 is the dialog's "yes" answer
                    if (res == CMSDialog.YES) {
                        _adminService.deleteLanguage(lang);
                        updateList();
                    }
                }
            }
        });
        _deleteBtn.setEnabled(false);
        buttons.add(_deleteBtn);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(buttons, gbc);
        panel.add(buttons);
        updateList();

        _component.add(panel, BorderLayout.CENTER);
    }

    /**
     * Callback methode for above buttons. For 'Add language' it opens the property dialog and creates the new language if
     * everything is fine.
     *
     * @param ae the action event
     */
    public void actionPerformed(final ActionEvent ae) {
        // Only the add button is registered with this listener, but updateList at the end runs on
        // every event, even when the dialog was cancelled.
        if (ae.getSource() == _addBtn) {
            LanguagePropertyDialog dlg = getPropertyDialog(null);
            if (dlg.getResult()) {
                String abbreviation = dlg.getAbbreviation();
                String name = dlg.getLanguageName();
                String language = dlg.getLanguageCode();
                String country = dlg.getCountryCode();
                //empty
                String region = "";
                // An empty language code is derived from the abbreviation; Locale.ENGLISH keeps
                // the lower-casing independent of the default locale, for example "DE" becomes
                // "de".
                if (language.length() == 0) {
                    language = abbreviation.toLowerCase(Locale.ENGLISH);
                }
                Locale locale = new Locale(language, country, region);
                try {
                    // The new language is created first, then given display names for the
                    // languages loaded before it, then stored with setLanguage. Any exception
                    // shows its message in an error dialog; if setLanguage fails, the language
                    // created by createLanguage is not removed.
                    Language lang = _adminService.createLanguage(abbreviation, name, locale);
                    for (Language l : _languages) {
                        lang.setDisplayName(l, dlg.getDisplayName(l));
                    }
                    _adminService.setLanguage(lang);
                } catch (Exception e) {
                    CMSDialog.showErrorDialog(_component, CMSResourceBundle
                            .getString("de.galbevo.firstspirit.admin_LangCreationFailedMsg")
                            + "!\n"
                            + e.getMessage());
                }

            }
        }
        updateList();
    }

    /**
     * Collects every loaded language's name and abbreviation as forbidden, except the edited
     * language's own, so an edit may keep them. Example: with German (DE) and English (EN),
     * editing EN forbids only "German" and "DE", while adding forbids all four. On edit the
     * abbreviation is also locked.
     */
    private LanguagePropertyDialog getPropertyDialog(Language editLanguage) {
        Set<String> forbiddenNames = new HashSet<String>();
        Set<String> forbiddenAbbreviations = new HashSet<String>();
        for (Language language : _languages) {
            String name = language.getName();
            if (editLanguage == null || !name.equals(editLanguage.getName())) {
                forbiddenNames.add(name);
            }
            if (editLanguage == null || !language.getAbbreviation().equals(editLanguage.getAbbreviation())) {
                forbiddenAbbreviations.add(language.getAbbreviation());
            }
        }
        LanguagePropertyDialog dialog = new LanguagePropertyDialog(_owner, _broker, _languages, forbiddenNames,
                forbiddenAbbreviations);
        if (editLanguage != null) {
            dialog.setLanguage(editLanguage);
            dialog.setAbbreviationEditable(false);
        } else {
            dialog.setAbbreviationEditable(true);
        }
        return dialog;
    }


    /**
     * Updates the names of the language in the list
     */
    private void updateList() {
        // A failed reload is only printed, and _languages keeps the list from the previous call.
        try {
            _languages = _adminService.getLanguages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The selection is read before setListData clears it and restored by index, so after a
        // delete the row that moved into that position is selected; JList ignores an index past
        // the new end.
        final int sel = _langList.getSelectedIndex();

        final String[] names = new String[_languages.size()];
        for (int i = 0; i < names.length; i++) {
            final Language lang = _languages.get(i);
            // Rows read "name (abbreviation)", followed by the locale's language, country and
            // variant display names where they are non-empty. The display names follow the JVM's
            // default locale, so the same language can read differently on other machines.
            names[i] = lang.getName() + " (" + lang.getAbbreviation() + ")";
            if (lang.getLocale().getDisplayLanguage().length() > 0) {
                names[i] += ", "
                        + CMSResourceBundle.getString("globalLanguage")
                        + ": "
                        + lang.getLocale().getDisplayLanguage();
            }
            if (lang.getLocale().getDisplayCountry().length() > 0) {
                names[i] += ", Land: " + lang.getLocale().getDisplayCountry();
            }
            if (lang.getLocale().getDisplayVariant().length() > 0) {
                names[i] += ", Region: " + lang.getLocale().getDisplayVariant();
            }
        }
        _langList.setListData(names);
        if (sel >= 0) {
            _langList.setSelectedIndex(sel);
        }
    }
}
