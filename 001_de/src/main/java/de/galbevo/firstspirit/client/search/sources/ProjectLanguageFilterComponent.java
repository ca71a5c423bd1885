/*
 * Offers one checkbox per project language as a search filter, and after every checkbox change
 * tells its listeners whether any language is still selected. Checking a box fires an item event
 * in the inner panel, which calls this component's selectionChanged. That call updates the
 * language-to-flag model, clears the cached summary text and notifies the registered listeners.
 * The model and panels are filled only when getComponent first builds the panel, so the selection
 * methods act on nothing before that call. The checked languages also serve as the content
 * languages for the search configuration.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.gui.StatefulSelectionChangedListener;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.search.SearchOperationConfigurationProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Filter to filter search results for project languages.
 */
public class ProjectLanguageFilterComponent<T extends Language> implements SystemFilterComponent<T>, StatefulSelectionChangedListener<T>, SearchOperationConfigurationProvider.SearchContentLanguageProvider {

    static final String ID = "project-languages";

    private final SpecialistsBroker _broker;
    /**
     * Selected flag per language. The keys are the languages from the language agent, and every
     * flag is false when the panel is built.
     */
    private final Map<Language, Boolean> _model;
    /**
     * Checkbox panel per language, used to push programmatic selection changes into the UI.
     */
    private final Map<Language, LanguagePanel<?>> _language2Panel;
    private JPanel _mainPanel;
    private final List<StatefulSelectionChangedListener<T>> _selectionListener;

    /**
     * Cached, comma-separated display names of the checked languages; null means the text must be
     * rebuilt.
     */
    private String _selectionString;


    public ProjectLanguageFilterComponent(SpecialistsBroker broker) {
        _broker = broker;
        _model = new HashMap<Language, Boolean>();
        _language2Panel = new HashMap<Language, LanguagePanel<?>>();
        _selectionListener = new ArrayList<StatefulSelectionChangedListener<T>>();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public JComponent getComponent() {
        // The panel is built once, lazily; later calls return the same panel without reading the
        // languages again.
        if (_mainPanel == null) {
            _mainPanel = new JPanel();
            _mainPanel.setLayout(new BoxLayout(_mainPanel, BoxLayout.Y_AXIS));
            _mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

            final List<Language> languages = _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
            for (final Language language : languages) {
                _model.put(language, false);
                final LanguagePanel<T> languagePanel = new LanguagePanel<T>(_broker, language);
                _language2Panel.put(language, languagePanel);
                languagePanel.setAlignmentY(Component.TOP_ALIGNMENT);
                // Each panel accepts a single listener, so registering this component a second
                // time on it would throw.
                languagePanel.addSelectionListener(this);
                _mainPanel.add(languagePanel);
            }
            // Glue after the rows takes up the spare space, so the checkboxes stay packed at the
            // top.
            _mainPanel.add(Box.createVerticalGlue());
            _mainPanel.add(Box.createHorizontalGlue());
        }
        return _mainPanel;
    }

    @Override
    public Icon getIcon() {
        return IconLibrary.worldmap_grey;
    }

    @Override
    public String getTitle() {
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.search.sources.ProjectLanguageFilterComponent_Title");
    }

    @Override
    public void clearSelection() {
        for (Map.Entry<Language, Boolean> languageBooleanEntry : _model.entrySet()) {
            // Touches only entries that are currently true. Setting the flag and then unchecking
            // the box fires an item event, which writes false again through selectionChanged and
            // notifies the listeners.
            if (languageBooleanEntry.getValue()) {
                languageBooleanEntry.setValue(false);
                _language2Panel.get(languageBooleanEntry.getKey()).clear();
            }
        }
    }

    @Override
    public void selectAll() {
        for (Map.Entry<Language, Boolean> languageBooleanEntry : _model.entrySet()) {
            if (!languageBooleanEntry.getValue()) {
                // Checking the box fires an item event that goes through selectionChanged, so the
                // listeners are notified once for each newly selected language.
                languageBooleanEntry.setValue(true);
                _language2Panel.get(languageBooleanEntry.getKey()).select();
            }
        }
    }

    @Override
    public void select(final T value) {
        // Requires getComponent to have run first; for a language without a panel the lookup
        // yields null and this call throws NullPointerException.
        _language2Panel.get(value).select();
    }

    @Override
    public void addSelectionListener(StatefulSelectionChangedListener<T> listener) {
        _selectionListener.add(listener);
    }

    @Override
    public String getSelectionString() {
        // The text is rebuilt only after fireSelectionChanged has cleared the cache. Its order
        // follows HashMap iteration, not the order the language agent returned.
        if (_selectionString == null) {
            final StringBuilder result = new StringBuilder();
            int i = 0;
            for (Map.Entry<Language, Boolean> languageBooleanEntry : _model.entrySet()) {
                if (!languageBooleanEntry.getValue()) {
                    continue;
                }
                // i counts the names appended so far, so the separator goes only between entries;
                // two checked languages give "A, B".
                if (i > 0) {
                    result.append(", ");
                }
                result.append(languageBooleanEntry.getKey().getDisplayName(_broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage()));
                i++;
            }
            _selectionString = result.toString();
        }
        return _selectionString;
    }

    @Override
    public List<T> getSelection() {
        // getSelected returns an ArrayList, so the cast to List holds.
        return (List<T>) getSelected();
    }

    @Override
    public SearchFilter getFilter() {
        // Supplies no SearchFilter; the checked languages are exposed through languages() instead.
        return null;
    }

    @Override
    public void selectionChanged(final T selection, final boolean state) {
        // Records the new flag before notifying, so listeners that call getSelection see the
        // updated state.
        _model.put(selection, state);
        fireSelectionChanged(selection, state);
    }

    private void fireSelectionChanged(T value, boolean state) {
        _selectionString = null;
        for (StatefulSelectionChangedListener<T> listener : _selectionListener) {
            // Listeners receive whether any language remains checked, not the checkbox state. For
            // example, unchecking one of two checked languages still passes true.
            listener.selectionChanged(value, !getSelected().isEmpty());
        }
    }

    private Collection<Language> getSelected() {
        // Builds a fresh list on every call, and fireSelectionChanged repeats this once per
        // listener.
        final Collection<Language> result = new ArrayList<Language>();
        for (Map.Entry<Language, Boolean> entry : _model.entrySet()) {
            if (entry.getValue()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<Language> languages() {
        // The content languages are the checked languages; the list is empty when none is checked
        // or the panel was never built.
        return (List<Language>) getSelection();
    }


    /**
     * Row for one language: an icon plus a checkbox whose item events are forwarded to the single
     * registered listener.
     */
    private static class LanguagePanel<T extends Language> extends JPanel {

        private final SpecialistsBroker _broker;
        private final Language _language;
        private StatefulSelectionChangedListener<T> _listener;
        private JCheckBox _box;

        private LanguagePanel(final SpecialistsBroker broker, final Language language) {
            super(new BorderLayout());
            _broker = broker;
            _language = language;
            init();
        }

        private void clear() {
            // setSelected fires an item event only when the state actually changes, so clearing a
            // box that is already unchecked notifies nobody.
            _box.setSelected(false);
            _box.validate();
        }

        private void select() {
            _box.setSelected(true);
            _box.validate();
        }

        private void init() {
            final Language displayLanguage = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
            String displayName = _language.getDisplayName(displayLanguage);
            // Falls back to the abbreviation when the language has no usable display name in the
            // UI language.
            if (displayName == null || displayName.trim().isEmpty()) {
                displayName = _language.getAbbreviation();
            }


            _box = new JCheckBox(displayName);
            _box.setFocusPainted(false);
            // The checkbox text is two points smaller than the default font.
            _box.setFont(_box.getFont().deriveFont(_box.getFont().getSize() - 2f));
            _box.setForeground(Color.GRAY);

            add(new JLabel(IconLibrary.worldmap_grey), BorderLayout.WEST);
            add(_box, BorderLayout.CENTER);
            _box.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    // The item event carries SELECTED or DESELECTED, and the boolean passes on
                    // which one occurred.
                    fireSelectionChanged((T) _language, e.getStateChange() == ItemEvent.SELECTED);
                }
            });
        }

        private void fireSelectionChanged(final T language, boolean b) {
            _listener.selectionChanged(language, b);
        }

        private void addSelectionListener(final StatefulSelectionChangedListener<T> listener) {
            // Only one listener is allowed per panel; a second registration throws
            // IllegalStateException.
            if (_listener != null) {
                throw new IllegalStateException("Listener already registered.");
            }
            _listener = listener;
        }

        @Override
        public String toString() {
            return "LanguagePanel{" +
                    "_language=" + _language +
                    ", _listener=" + _listener +
                    "} " + super.toString();
        }
    }
}
