/*
 * Table model for editing an ordered list of sort columns, each with an ascending flag and a
 * language-dependency flag. load() rebuilds the rows from the ORDER children of a Content2Params,
 * while add(), remove(), moveUp() and moveDown() edit the list. store() clears the old ordering
 * and writes the list back in row order. A column counts as language dependent when the part of
 * its name after the last underscore is %lang% or a project language abbreviation, and only then
 * can its language-dependency flag be switched on.
 */
package de.galbevo.firstspirit.ui.views.swing.common.contentparams;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.DisplayNameProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This model stores the current sorting settings.
 */
public class SortingTableModel extends AbstractTableModel {
    /**
     * Column indexes: the first shows the display name, and the other two are Boolean check boxes.
     */
    private static final int COLUMN_COLUMN = 0;
    private static final int COLUMN_ASCENDING = 1;
    private static final int COLUMN_LANGUAGE_DEPENDENCY = 2;

    private final ViewContext _context;
    private final DisplayNameProvider _displayNameProvider;
    private final List<Entry> _entries;

    /** Constructor. */
    public SortingTableModel(final ViewContext context,
                             final DisplayNameProvider displayNameProvider) {
        _context = context;
        _displayNameProvider = displayNameProvider;
        _entries = new ArrayList<Entry>();
    }

    @Override
    public int getRowCount() {
        return _entries.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(final int column) {
        switch (column) {
            case COLUMN_COLUMN:
                // Headers are localized through the view context's LocalizationAgent on every
                // call; other indexes fall back to AbstractTableModel's letter names.
                LocalizationAgent localization = _context.requireSpecialist(LocalizationAgent.TYPE);
                return localization.getMessage(
                        "de.galbevo.firstspirit.client_ChooseColumn.label");
            case COLUMN_ASCENDING:
                localization = _context.requireSpecialist(LocalizationAgent.TYPE);
                return localization.getMessage("de.galbevo.firstspirit.ss.sorting.ascending");
            case COLUMN_LANGUAGE_DEPENDENCY:
                localization = _context.requireSpecialist(LocalizationAgent.TYPE);
                return localization.getMessage("de.galbevo.firstspirit.ss.sorting.langdependent");
        }

        return super.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        switch (columnIndex) {
            case COLUMN_ASCENDING:
            case COLUMN_LANGUAGE_DEPENDENCY:
                // Boolean.class makes JTable render and edit these columns as check boxes.
                return Boolean.class;
            default:
                return super.getColumnClass(columnIndex);
        }
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final Entry entry = _entries.get(rowIndex);

        switch (columnIndex) {
            // Index -1 hands out the row's Entry itself rather than a cell value.
            case -1:
                return entry;

            case COLUMN_COLUMN:
                return entry.getDisplayName();

            case COLUMN_ASCENDING:
                return entry.isAscending();

            case COLUMN_LANGUAGE_DEPENDENCY:
                return entry.isLanguageDependencyEnabled();
        }

        return null;
    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
        final Entry entry = _entries.get(rowIndex);

        switch (columnIndex) {
            case COLUMN_ASCENDING:
                // The passed value is ignored: each call flips the current flag, whatever aValue
                // holds.
                entry.setAscending(!entry.isAscending());
                fireTableCellUpdated(rowIndex, COLUMN_ASCENDING);
                break;

            case COLUMN_LANGUAGE_DEPENDENCY:
                // Toggle language dependency
                entry.setLanguageDependencyEnable(!entry.isLanguageDependencyEnabled());
                fireTableCellUpdated(rowIndex, COLUMN_LANGUAGE_DEPENDENCY);
                break;
        }
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        switch (columnIndex) {
            case COLUMN_ASCENDING:
                return true;

            case COLUMN_LANGUAGE_DEPENDENCY:
                // only if the column is language-dependent
                final Entry entry = _entries.get(rowIndex);
                // Editable only for names recognised as language dependent; for any other name the
                // setter forces the flag to false anyway.
                return entry.isLanguageDependent();
        }

        return false;
    }

    /**
     * Load content params.
     *
     * @param content2Params the content params. Must not be {@code null}.
     */
    public void load(final Content2Params content2Params) {
        _entries.clear();

        // Children whose tag is not exactly ORDER, or that lack a name attribute, are skipped.
        for (final AbstractStoreElement element : content2Params.getChildren(AbstractStoreElement.class, true)) {
            if ("ORDER".equals(element.getTagName())) {
                final String name = element.getAttributePublic("name");
                // Only the attribute value "1" means true; a missing attribute or any other value
                // gives false.
                final boolean ascending = "1".equals(element.getAttributePublic("asc"));
                final boolean languageDependent = "1".equals(element.getAttributePublic("ld"));

                if (name != null) {
                    final Entry entry = Entry.create(name, ascending, isLanguageDependent(name),
                            _displayNameProvider);
                    // The stored ld flag overrides the constructor's default but is masked by
                    // whether the name is language dependent.
                    entry.setLanguageDependencyEnable(languageDependent);
                    _entries.add(entry);
                }
            }
        }
        fireTableDataChanged();
    }

    /**
     * Store content params.
     *
     * @param content2Params the content params. Must not be {@code null}.
     */
    public void store(final Content2Params content2Params) {
        // clear everything.
        content2Params.clearOrdering();

        // Rows are written in table order, so the order set with moveUp and moveDown is kept.
        for (final Entry entry : _entries) {
            content2Params.addOrdering(entry.getName(), entry.isAscending(), entry.isLanguageDependencyEnabled());
        }
    }

    /**
     * Add a logical column.
     *
     * @param name the unique column name. Must not be {@code null}.
     */
    public void add(final String name) {
        final boolean languageDependent = isLanguageDependent(name);
        // New columns start as not ascending, with the language-dependency flag on whenever the
        // name is language dependent.
        final Entry entry = Entry.create(name, false, languageDependent, _displayNameProvider);
        _entries.add(entry);
        final int row = _entries.size() - 1;
        fireTableRowsInserted(row, row);
    }

    private boolean isLanguageDependent(final String name) {
        // Example with a language abbreviated EN: "title_EN" and "title_%LANG%" are language
        // dependent; "title" has no underscore and is not; "title_en" is not either, because the
        // abbreviation match is case-sensitive.
        final int index = name.lastIndexOf('_');
        if (index == -1) {
            // no language dependent column
            return false;
        }

        final String endsWith = name.substring(index + 1);
        if ("%lang%".equalsIgnoreCase(endsWith)) {
            return true;
        }

        // Only the %lang% suffix is checked without the LanguageAgent; every other suffix is
        // compared with each language's abbreviation.
        final LanguageAgent languageAgent = _context.requireSpecialist(LanguageAgent.TYPE);

        for (final Language language : languageAgent.getLanguages()) {
            if (endsWith.equals(language.getAbbreviation())) {
                return true;
            }
        }

        return false;
    }

    public void remove(final int row) {
        _entries.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /**
     * Move the column to upper position.
     */
    public void moveUp(final int row) {
        // Needs row >= 1, because row 0 makes Collections.swap throw IndexOutOfBoundsException;
        // both affected rows are reported as updated.
        Collections.swap(_entries, row, row - 1);
        fireTableRowsUpdated(row - 1, row);
    }

    /**
     * Move the column to lower position.
     */
    public void moveDown(final int row) {
        // Needs row below the last index, otherwise Collections.swap throws
        // IndexOutOfBoundsException.
        Collections.swap(_entries, row, row + 1);
        fireTableRowsUpdated(row, row + 1);
    }

    /**
     * One sort column: the stored name, a display name fetched once at creation, and the two flags
     * the table edits.
     */
    private static class Entry {
        private final String _name;
        private final String _displayName;
        private final boolean _languageDependent;
        private boolean _ascending;
        private boolean _enableLanguageDependency;

        Entry(final String name,
              final String displayName,
              final boolean ascending,
              final boolean languageDependent) {
            _name = name;
            _displayName = displayName;
            _ascending = ascending;
            _languageDependent = languageDependent;
            // The language-dependency flag starts on exactly when the name is language dependent.
            _enableLanguageDependency = languageDependent;
        }

        static Entry create(final String name,
                            final boolean ascending,
                            final boolean languageDependent,
                            final DisplayNameProvider displayNameProvider) {
            final String displayName = displayNameProvider.getDisplayName(name);
            return new Entry(name, displayName, ascending, languageDependent);
        }

        public String getName() {
            return _name;
        }

        public String getDisplayName() {
            if (_enableLanguageDependency) {
                // With the flag on, the name is cut at its last underscore and marked with an
                // asterisk, e.g. "title_EN" shows as "title*". The flag can only be on for names
                // that contain an underscore, so lastIndexOf never returns -1 here.
                return _name.substring(0, _name.lastIndexOf('_')) + '*';
            }
            return _displayName;
        }

        public boolean isLanguageDependent() {
            return _languageDependent;
        }

        public boolean isAscending() {
            return _ascending;
        }

        public void setAscending(final boolean ascending) {
            _ascending = ascending;
        }

        public boolean isLanguageDependencyEnabled() {
            return _enableLanguageDependency;
        }

        public void setLanguageDependencyEnable(final boolean enabled) {
            // Masking with _languageDependent means the flag can never be on for a column that is
            // not language dependent.
            _enableLanguageDependency = _languageDependent && enabled;
        }
    }
}
