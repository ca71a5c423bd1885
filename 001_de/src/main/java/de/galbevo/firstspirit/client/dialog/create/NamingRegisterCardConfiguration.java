/*
 * Builds the display-name card of a create dialog: a scrollable form with one labelled text field
 * per language, taken in order from the naming handler. When the project shows reference names, a
 * labelled UID field is added to the right of the first row. Its label turns red while the field
 * is empty and enabled. A custom focus policy makes Tab move through the language fields in map
 * order and then to the UID field. Every field selects its whole text when it gains focus.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponentHandler;
import de.galbevo.firstspirit.client.ui.register.RegisterCardConfiguration;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

class NamingRegisterCardConfiguration implements RegisterCardConfiguration {

    private final SpecialistsBroker _broker;
    private final NamingNodeComponentHandler _handler;

    /**
     * Built once by the first getComponent call and returned on later calls.
     */
    private WheelingScrollPane _component;

    /**
     * Constructor.
     *  @param broker The {@link SpecialistsBroker} to work with.
     * @param handler The {@link NamingNodeComponentHandler} to use.
     */
    NamingRegisterCardConfiguration(final SpecialistsBroker broker, final NamingNodeComponentHandler handler) {
        _broker = broker;
        _handler = handler;
    }

    public JComponent getCardHeaderComponent() {
        return null;
    }

    public Icon getIcon(final boolean selected) {
        return null;
    }

    public String getText() {
        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        // The card's tab text is a localized message, not a fixed string.
        return localizationAgent.getMessage("fs-resource.fs.admin.gui.LanguagePropertyDialog_DisplayNames");
    }

    private boolean showUidField() {
        final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
        // The reference-name setting is read from the project that owns the template store.
        final Project project = storeAgent.getStore(Store.Type.TEMPLATESTORE).getProject();
        return project.showReferenceNames();
    }

    public JComponent getComponent() {
        if (_component == null) {
            LinkedHashMap<Language, JTextField> displayNameFields = _handler.getDisplayNameFields();
            // Starts with column 0 for language labels and column 1 for the fields. Rows are added
            // one per language below.
            TableLayout tableLayout = new TableLayout(new double[]{
                    TableLayout.PREFERRED, TableLayout.FILL}, new double[0]);

            boolean showUidField = showUidField();
            // Adds column 2 as a fixed 30-pixel spacer, column 3 for the UID label and column 4
            // for the UID field. These are the indices used when the UID widgets are placed.
            if (showUidField) {
                tableLayout.insertColumn(tableLayout.getNumColumn(), 30d);
                tableLayout.insertColumn(tableLayout.getNumColumn(), TableLayout.PREFERRED);
                tableLayout.insertColumn(tableLayout.getNumColumn(), TableLayout.FILL);
            }

            tableLayout.setHGap(10);
            tableLayout.setVGap(10);
            JPanel panel = new JPanel(tableLayout);
            panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

            FieldFocusListener focusListener = new FieldFocusListener();
            SimpleFocusTraversalPolicy traversalPolicy = new SimpleFocusTraversalPolicy();

            // The LinkedHashMap keeps insertion order, so rows and focus order follow the
            // handler's language order. With three languages, rows 0 to 2 hold them and Tab visits
            // them top to bottom.
            for (Map.Entry<Language, JTextField> entry : displayNameFields.entrySet()) {
                Language language = entry.getKey();
                JTextField field = entry.getValue();
                field.addFocusListener(focusListener);

                int row = tableLayout.getNumRow();
                // Each new row is appended at the current row count, so its index matches the
                // constraint strings built next.
                tableLayout.insertRow(row, TableLayout.PREFERRED);
                final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
                final String languageDisplayName = uiAgent.getDisplayName(language);
                panel.add(new JLabel(languageDisplayName), "0, " + row);
                panel.add(field, "1, " + row);
                traversalPolicy.add(field);
            }

            if (showUidField) {
                // When there are no language fields, row 0 is created here so the UID widgets at
                // row 0 have a row to sit in.
                if (tableLayout.getNumRow() == 0) {
                    tableLayout.insertRow(0, TableLayout.PREFERRED);
                }
                final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                final String uidDisplayName = localizationAgent.getMessage("fs.client_ReferenceNameMsg");
                JLabel uidLabel = new JLabel(uidDisplayName);
                panel.add(uidLabel, "3, 0");
                JTextField uidField = _handler.getUidField();
                uidField.addFocusListener(focusListener);
                panel.add(uidField, "4, 0");
                // Hooks up the red-label check for the UID field.
                UidValidator.install(uidField, uidLabel);
                // Added after all language fields, so the UID field is last in the focus order.
                traversalPolicy.add(uidField);
            }

            panel.setFocusTraversalPolicyProvider(true);
            panel.setFocusTraversalPolicy(traversalPolicy);

            _component = new WheelingScrollPane(panel);
            _component.setBorder(BorderFactory.createEmptyBorder());
        }
        return _component;
    }

    /**
     * Helper for validating UID's. If the bound {@link #_textField} is empty and enabled, {@link #_label}'s
     * text foreground will be turned red.
     */
    private static class UidValidator implements DocumentListener, PropertyChangeListener {

        /**
         * Shown on the label while the UID is empty and the field is enabled.
         */
        private static final Color INVALID_FOREGROUND = Color.red;

        private final JLabel _label;
        private final JTextField _textField;

        /**
         * Captured at construction, so restoring the label color returns it to whatever it was at
         * install time.
         */
        private final Color _defaultLabelForeground;

        private UidValidator(final JLabel label, final JTextField textField) {
            _label = label;
            _textField = textField;
            _defaultLabelForeground = _label.getForeground();
        }

        static void install(final JTextField uidField, final JLabel uidLabel) {
            final UidValidator validator = new UidValidator(uidLabel, uidField);
            uidField.getDocument().addDocumentListener(validator);
            // Reacts to enabling and disabling as well, because a disabled empty field does not
            // count as invalid.
            uidField.addPropertyChangeListener("enabled", validator);
        }


        @Override
        public void insertUpdate(final DocumentEvent e) {
            // Insertions and removals go through the same check as attribute changes.
            changedUpdate(e);
        }

        @Override
        public void removeUpdate(final DocumentEvent e) {
            changedUpdate(e);
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            updateLabel();
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            updateLabel();
        }

        public void updateLabel() {
            final String text = _textField.getText();
            // For example, an enabled field with the text "" turns the label red. The same empty
            // field, once disabled, shows the default color again.
            _label.setForeground(text.isEmpty() && _textField.isEnabled() ? INVALID_FOREGROUND : _defaultLabelForeground);
        }
    }

    /**
     * {@link FocusTraversalPolicy} implementation allowing programmatic addition of {@link Component}s to
     * determine the traversal order.
     */
    private static class SimpleFocusTraversalPolicy extends FocusTraversalPolicy {

        /**
         * The order of insertion defines the traversal order, and duplicates are not filtered.
         */
        private final List<Component> _components = new ArrayList<Component>();

        /**
         * Adds the given {@link Component} to the policy.
         *
         * @param component The {@link Component} to add.
         */
        public void add(final Component component) {
            _components.add(component);
        }


        @Override
        public Component getComponentAfter(final Container aContainer, final Component aComponent) {
            final int index = _components.indexOf(aComponent);
            // Returns null for the last component or for one not in the list, so focus does not
            // wrap around.
            if (index != -1 && _components.size() > index + 1) {
                return _components.get(index + 1);
            }
            return null;
        }

        @Override
        public Component getComponentBefore(final Container aContainer, final Component aComponent) {
            final int index = _components.indexOf(aComponent);
            // Also returns null when the component is not in the list (index -1) or is the first
            // one.
            if (index > 0) {
                return _components.get(index - 1);
            }
            return null;
        }

        @Override
        public Component getFirstComponent(final Container aContainer) {
            return _components.isEmpty() ? null : _components.get(0);
        }

        @Override
        public Component getLastComponent(final Container aContainer) {
            return _components.isEmpty() ? null : _components.get(_components.size() - 1);
        }

        @Override
        public Component getDefaultComponent(final Container aContainer) {
            // The default is the first added component, or null when none was added.
            return getFirstComponent(aContainer);
        }
    }

    /**
     * Focus listener doing a {@link JTextComponent#selectAll()} on the source component.
     */
    private static class FieldFocusListener extends FocusAdapter {
        /**
         * Assumes the source is a text component; here it is attached only to JTextFields.
         */
        @Override
        public void focusGained(final FocusEvent e) {
            ((JTextComponent) e.getComponent()).selectAll();
        }
    }
}
