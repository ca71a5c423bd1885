/*
 * Lets the user pick one of the readable stored queries whose result table matches the search
 * context's template, fill in its parameters, and turn that into a search filter. createComponent
 * builds a split pane with the query list on the left and a parameter table on the right.
 * Selecting a query reloads the table from that query's select statement and notifies the context.
 * store produces the chosen query's select in the display language, with the table's parameter
 * values written into it, and applyTo builds on that pair. The list and table model exist only
 * after createComponent, so every instance method except getDisplayName must be called after it.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.search;

import static de.galbevo.firstspirit.ui.common.swing.GridBag.forRemainingCells;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.ContentSettingsAgent.ContentSettings;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.StoreElementCellRenderer;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterEditor;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterEditorFactory;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterRenderer;
import de.galbevo.firstspirit.ui.views.swing.common.query.Parameters;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParametersTableModel;
import de.galbevo.or.query.Select;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTitledSeparator;

public class AvailableSearchComponent implements SearchComponent<Pair<Query, Select>> {
    /**
     * Pixel spacing used both as the vertical gap inside each side panel and as the padding on the
     * side facing the split divider.
     */
    private static final int BORDER_SIZE = 10;
    private final SearchContext _context;
    /**
     * Assigned in createQueriesComponent; holds the matching Query objects in renderer order, with
     * single selection.
     */
    private JList _queriesList;
    /**
     * Assigned in createParametersComponent; backs the parameter table and is rewritten on every
     * final selection change and by load.
     */
    private ParametersTableModel _tableModel;

    public AvailableSearchComponent(final SearchContext context) {
        _context = context;
    }

    @Override
    public String getDisplayName() {
        return _context.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.available");
    }

    @Override
    public JComponent createComponent() {
        final JPanel component = GridBag.panel(_context);
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setContinuousLayout(true);
        splitPane.setLeftComponent(createQueriesComponent());
        splitPane.setRightComponent(createParametersComponent());
        splitPane.setDividerLocation(200);
        component.add(splitPane, forRemainingCells().vertical(1.0).fillBoth().getConstraints());
        final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
        component.add(new JLabel(localizationAgent.getMessage("global_Hint") + ": " + localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.ContentSearchComponent_InputsAreCaseSensitive")),
                forRemainingCells().anchorToFirstLineEnd().fillNone().getConstraints());
        // show the parameters of the selected query
        _queriesList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                // Skips the intermediate events Swing sends while a selection is still changing,
                // so the table is reloaded once per final selection.
                if (!e.getValueIsAdjusting()) {
                    final Query query = (Query) _queriesList.getSelectedValue();
                    // Clearing the selection empties the table instead of leaving the previous
                    // query's parameters in place.
                    _tableModel.setParameters(query != null ? Parameters.read(query.getSelectStatement()) : Collections.emptyList());
                    _context.notifyModification(AvailableSearchComponent.this);
                }
            }
        });
        // With no matching queries the list stays empty and unselected, so isValid reports false.
        if (_queriesList.getModel().getSize() > 0) {
            _queriesList.setSelectedIndex(0);
        }
        return component;
    }

    private JComponent createQueriesComponent() {
        final JPanel component = new JPanel(new BorderLayout(0, BORDER_SIZE));
        component.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, BORDER_SIZE));
        component.add(new JXTitledSeparator(_context.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.available.queries")), BorderLayout.NORTH);
        final StoreElementCellRenderer queryRenderer = new StoreElementCellRenderer(_context);
        List<Query> queries = getQueries();
        // The cell renderer also serves as the comparator, so the list is sorted by the same store
        // element rendering it is displayed with.
        java.util.Collections.sort(queries, queryRenderer);
        _queriesList = new JList(queries.toArray(new Query[queries.size()]));
        _queriesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _queriesList.setCellRenderer(queryRenderer);
        _queriesList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent me) {
                // A double click starts the search directly through the context with whatever
                // query is currently selected.
                if (me.getClickCount() == 2) {
                    _context.startSearch();
                }
            }
        });
        component.add(new WheelingScrollPane(_queriesList), BorderLayout.CENTER);
        return component;
    }

    /**
     * Walks the Query children of the template's schema and keeps the ones the user can read whose
     * result table name equals the template's entity type name; a null result table name never
     * matches.
     */
    private List<Query> getQueries() {
        final TableTemplate template = _context.getTemplate();
        final List<Query> queries = new ArrayList<Query>();
        final StoreElement schema = template.getSchema();
        final String tableName = template.getEntityType().getName();
        for (final Query query : schema.getChildren(Query.class, true)) {
            if (query.getPermission().canRead()) {
                final String queryTableName = query.getResultTableName();
                if (tableName.equals(queryTableName)) {
                    queries.add(query);
                }
            }
        }
        return queries;
    }

    private JComponent createParametersComponent() {
        final JPanel component = new JPanel(new BorderLayout(0, BORDER_SIZE));
        component.setBorder(BorderFactory.createEmptyBorder(0, BORDER_SIZE, 0, 0));
        component.add(new JXTitledSeparator(_context.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.available.params")), BorderLayout.NORTH);
        _tableModel = new ParametersTableModel(_context);
        final FsTable table = FsTable.create(_tableModel, false);
        table.setRowHeight(24);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final ParameterRenderer parameterRenderer = new ParameterRenderer(new ParameterEditorFactory());
        // Only the VALUE column gets the parameter-specific renderer and editor; the other columns
        // keep the table defaults.
        table.getColumnModel().getColumn(ParametersTableModel.Column.VALUE.ordinal()).setCellRenderer(parameterRenderer);
        final ParameterEditor parameterEditor = new ParameterEditor(new ParameterEditorFactory(), null);
        table.getColumnModel().getColumn(ParametersTableModel.Column.VALUE.ordinal()).setCellEditor(parameterEditor);
        component.add(new WheelingScrollPane(table), BorderLayout.CENTER);
        return component;
    }

    @Override
    public boolean isValid() {
        // instanceof also returns false when nothing is selected.
        return _queriesList.getSelectedValue() instanceof Query;
    }

    @Override
    public void applyTo(final ContentSettings settings) {
        // A null pair means either no query is selected or the selected query has no select
        // statement; in both cases any existing filter is removed.
        Pair<Query, Select> pair = store();
        if (pair != null) {
            final StringBuilder displayName = new StringBuilder();
            displayName.append(_context.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.available.query"));
            displayName.append(": ");
            // The filter label is the localized "query" text, a colon, and the query's UI display
            // name.
            displayName.append(_context.requireSpecialist(UIAgent.TYPE).getDisplayName(pair.getKey()));
            settings.setSearchFilter(pair.getValue(), displayName.toString());
        } else {
            settings.unsetSearchFilter();
        }
    }

    @Override
    public void load(final Pair<Query, Select> settings) {
        // Selecting the stored query may fire the selection listener, which reloads the query's
        // default parameters. Setting the table afterwards makes sure the stored values win. The
        // second argument scrolls the list to the selection.
        _queriesList.setSelectedValue(settings.getKey(), true);
        _tableModel.setParameters(Parameters.read(settings.getValue()));
    }

    @Override
    public Pair<Query, Select> store() {
        final Query query = (Query) _queriesList.getSelectedValue();
        if (query != null) {
            // The select is localized to the UI display language before the table's current
            // parameter values are written into it. The pair keeps the query itself so load can
            // reselect it.
            final Language displayLanguage = _context.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
            final Select select = query.getSelectStatement();
            if (select != null) {
                final Select langSelect = select.applyLanguage(displayLanguage.getAbbreviation());
                Parameters.write(langSelect, _tableModel.getParameters());
                return Pair.create(query, langSelect);
            }
        }
        return null;
    }
}
