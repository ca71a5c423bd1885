/*
 * Builds one text field per visible form element of the template so the user can enter per-field
 * search terms, and turns the non-blank ones into a map-based search filter. Fields and their
 * labels are kept in two maps keyed by form element name. A shared document listener reports each
 * edit to the context. Fields whose element has no search relevancy are shown disabled, and
 * isValid, applyTo and store ignore them. createComponent must run before the other instance
 * methods, since it creates both maps.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.search;

import static de.galbevo.firstspirit.ui.common.swing.GridBag.forExpansionCell;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forLabel;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forRemainingCells;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSearchRelevancy;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.agency.ContentSettingsAgent.ContentSettings;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.IconSupportingField;

import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SimpleSearchComponent implements SearchComponent<Map> {

    private final SearchContext _context;
    private final LocalizationAgent _localizationAgent;
    /**
     * Keyed by form element name and filled only in createComponent; it holds disabled
     * placeholders as well as editable fields.
     */
    private Map<String, JTextField> _textFields;
    /**
     * Localized label per form element name, used to build the filter's display text.
     */
    private Map<String, String> _displayNames;

    public SimpleSearchComponent(final SearchContext context) {
        _context = context;
        _localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
    }

    @Override
    public String getDisplayName() {
        return _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.simple");
    }

    @Override
    public JComponent createComponent() {
        final JPanel component = GridBag.panel(_context);
        _textFields = new HashMap<String, JTextField>();
        _displayNames = new HashMap<String, String>();
        final ModificationListener modificationListener = new ModificationListener();
        final Language displayLanguage = _context.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
        final TableTemplate template = _context.getTemplate();
        final GomEditorProvider gomProvider = template.getGomProvider();
        // Hidden elements get neither a label nor a field, so they can never carry a search term.
        for (final GomFormElement formElement : gomProvider.forms()) {
            if (formElement.isHidden()) {
                continue;
            }
            final String fieldName = formElement.name();
            final String label = formElement.label(displayLanguage.getAbbreviation());
            component.add(new JLabel(label), forLabel().getConstraints());
            JTextField textField = createTextField(formElement);
            textField.getDocument().addDocumentListener(modificationListener);
            component.add(textField, forRemainingCells().getConstraints());
            _displayNames.put(fieldName, label);
            _textFields.put(fieldName, textField);
        }
        // The final spacer takes up the leftover space so the rows stay packed at the top.
        component.add(GridBag.finalSpacer(), forExpansionCell().getConstraints());
        WheelingScrollPane scrollPane = new WheelingScrollPane(component);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        return scrollPane;
    }

    protected JTextField createTextField(final GomFormElement formElement) {
        // Elements excluded from search get a disabled, read-only field that shows an icon and a
        // localized notice instead of an input.
        if (!isIndexed(formElement)) {
            final IconSupportingField field = new IconSupportingField();
            field.setEditable(false);
            field.setEnabled(false);
            field.setIcon(IconLibrary.getIcon("wf-property-unavailable"));
            field.setText(_localizationAgent.getMessage("fs-resource.fs.client.gui.search.SearchField_CannotBeSearched"));
            return field;
        }
        if (formElement instanceof GomNumber) {
            // Number elements accept only digit characters and are 20 columns wide, like the plain
            // field.
            return new RestrictedTextField(20, "0123456789");
        }
        return new FsTextField(20);
    }

    private boolean isIndexed(final GomFormElement formElement) {
        // Elements that don't declare a search relevancy are treated as searchable; those that do
        // count only when their relevancy is not NONE.
        if (formElement instanceof GomSearchRelevancy) {
            return ((GomSearchRelevancy) formElement).getSearchRelevancy() != Relevancy.NONE;
        }
        return true;
    }

    @Override
    public boolean isValid() {
        // Returns as soon as one enabled field holds non-blank text. Disabled placeholders are
        // skipped even though they display text.
        for (final JTextField field : _textFields.values()) {
            if (field.isEnabled() && isValidValue(field.getText())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyTo(final ContentSettings settings) {
        final Map<String, String> searchTerms = getSearchTerms();
        final StringBuilder displayName = new StringBuilder();
        // The display text joins entries as "label: value" separated by ", ". For example, a field
        // labelled Title holding "news" and one labelled Id holding "42" give "Title: news, Id:
        // 42" or the reverse, since HashMap iteration order is unspecified.
        for (final Map.Entry<String, String> entry : searchTerms.entrySet()) {
            final String fieldName = entry.getKey();
            final String value = entry.getValue();
            if (displayName.length() > 0) {
                displayName.append(", ");
            }
            final String label = _displayNames.get(fieldName);
            displayName.append(label).append(": ").append(value);
        }
        // When no enabled field holds non-blank text, the filter is removed rather than set with
        // an empty map.
        if (!searchTerms.isEmpty()) {
            settings.setSearchFilter(searchTerms, displayName.toString());
        } else {
            settings.unsetSearchFilter();
        }
    }

    private Map<String, String> getSearchTerms() {
        final Map<String, String> searchTerms = new HashMap<String, String>();
        for (final Map.Entry<String, JTextField> entry : _textFields.entrySet()) {
            final JTextField field = entry.getValue();
            if (field.isEnabled()) {
                final String value = field.getText();
                // Whitespace-only text is excluded, but the values that are kept are stored
                // untrimmed.
                if (isValidValue(value)) {
                    final String fieldName = entry.getKey();
                    searchTerms.put(fieldName, value);
                }
            }
        }
        return searchTerms;
    }

    private static boolean isValidValue(final String value) { return value != null && !value.trim().isEmpty(); }

    @Override
    public void load(final Map settings) {
        final Map<String, String> searchTerms = settings;
        // Fields absent from the map are cleared, so loading fully replaces the previous input;
        // map keys without a matching field are ignored.
        for (final Map.Entry<String, JTextField> entry : _textFields.entrySet()) {
            final String fieldName = entry.getKey();
            final JTextField textField = entry.getValue();
            if (searchTerms.containsKey(fieldName)) {
                final String value = searchTerms.get(fieldName);
                textField.setText(value);
            } else {
                textField.setText("");
            }
        }
    }

    @Override
    public Map store() {
        return getSearchTerms();
    }

    /**
     * Insert and remove events delegate to changedUpdate, so every kind of edit triggers the same
     * notification.
     */
    private class ModificationListener implements DocumentListener {
        @Override
        public void insertUpdate(final DocumentEvent e) { changedUpdate(e); }

        @Override
        public void removeUpdate(final DocumentEvent e) { changedUpdate(e); }

        @Override
        public void changedUpdate(final DocumentEvent e) { _context.notifyModification(SimpleSearchComponent.this); }
    }
}
