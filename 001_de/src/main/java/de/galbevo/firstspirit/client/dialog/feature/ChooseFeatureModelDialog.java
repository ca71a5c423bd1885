/*
 * Shows a modal dialog that lists the feature parameter sets stored for the current project, lets
 * the user pick one, and can delete any number of them. FeatureModelTableModel fetches the list
 * from FeatureManager through the broker. A TableRowSorter sits between the table and that model,
 * so every row index taken from the table is converted to a model index before lookup. getResult
 * sizes and centers the dialog, then blocks in setVisible until OK, double-click, Cancel or Escape
 * hides it; only OK and double-click can set _result. Deleting asks for confirmation, records a
 * usage tracking hit, removes the selected entries by feature name and reloads the model.
 */
package de.galbevo.firstspirit.client.dialog.feature;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.DateTimeTableCellRenderer;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Modal chooser whose answer is read through getResult after construction; the constructor only
 * builds the UI and loads the data.
 */
public class ChooseFeatureModelDialog extends SelfDisposingDialog {
    /**
     * Action-map key that binds Enter inside the table to the OK action, replacing the table's own
     * Enter handling.
     */
    private static final String TABLE_ENTER_KEY = "__tableEnterKey";
    /**
     * Short date-and-time format in the default locale, used by both the CHANGE_DATE renderer and
     * RevisionTableCellRenderer.
     */
    private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private final SpecialistsBroker _broker;
    private final FeatureModelTableModel _tableModel;
    private final FsTable _table;
    /**
     * Stays null unless OK or a double-click happens while a row is selected; getResult returns it
     * after the dialog closes.
     */
    private FeatureParameters _result;

    ChooseFeatureModelDialog(final Window parent, final SpecialistsBroker broker) {
        // The true argument makes the dialog modal, which is what lets getResult block until the
        // user closes it.
        super(parent, true);
        _broker = broker;

        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        setTitle(localizationAgent.getMessage("global_Choose"));

        final JPanel contentPane = new JPanel(new BorderLayout(10, 10));
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 8, 10, 8));
        setContentPane(contentPane);

        // Create table model and load available feature parameters
        _tableModel = new FeatureModelTableModel(_broker);
        // The list is fetched once here; it is only fetched again after a delete.
        _tableModel.load();

        // Create FsTable
        _table = new FsTable(_tableModel) {
            @Override
            public String getToolTipText(final MouseEvent event) {
                // Builds a per-row HTML tooltip from the FeatureParameters under the pointer; a
                // missing parameter object leaves tip null for the fallback below.
                String tip = null;
                final Point p = event.getPoint();
                final int hitRowIndex = rowAtPoint(p);
                if (hitRowIndex != -1) {
                    // rowAtPoint gives a view index, and the sorter reorders rows by name, so view
                    // row 0 may be model row 3; the conversion keeps the tooltip on the right
                    // entry.
                    final int dataIndex = _table.convertRowIndexToModel(hitRowIndex);
                    final FeatureParameters param = _tableModel.getFeatureParameters(dataIndex);
                    if (param != null) {
                        tip = getTooltipText(broker, localizationAgent, param);
                    }
                }

                if (tip == null) {
                    // Over empty space below the last row, the table's own static tooltip text is
                    // used instead.
                    tip = getToolTipText();
                }

                return tip;
            }

            @Override
            public Point getToolTipLocation(final MouseEvent event) {
                // Null lets Swing place the tooltip at its default position near the pointer.
                return null;
            }
        };
        // Several rows may be selected so Delete can remove many at once; the selection listener
        // below still keeps OK enabled only for exactly one row.
        _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With auto-resize off, columns keep the widths set by packColumns and the table scrolls
        // horizontally instead of squeezing them; the viewport is 800 pixels wide and keeps the
        // default height.
        _table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        _table.setPreferredScrollableViewportSize(new Dimension(800, _table.getPreferredScrollableViewportSize().height));
        _table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // A left double-click picks the entry at once, like OK; getSelectedRow returns the
                // lowest selected view row, so it is converted before lookup.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    final int selectedRow = _table.getSelectedRow();
                    if (selectedRow > -1) {
                        final int dataIndex = _table.convertRowIndexToModel(selectedRow);
                        _result = _tableModel.getFeatureParameters(dataIndex);
                        setVisible(false);
                        dispose();
                    }
                }
            }
        });
        // JTable picks these renderers through getColumnClass: Date for CHANGE_DATE and Revision
        // for REVISION.
        _table.setDefaultRenderer(Date.class, new DateTimeTableCellRenderer(DATE_FORMAT));
        _table.setDefaultRenderer(Revision.class, new RevisionTableCellRenderer());

        final TableRowSorter<FeatureModelTableModel> sorter = new TableRowSorter<FeatureModelTableModel>(_tableModel);
        // Re-sorting on updates keeps the name order after load() replaces the rows following a
        // delete.
        sorter.setSortsOnUpdates(true);
        // The REVISION column compares its Revision values through NullSafe.compare rather than
        // the sorter's default comparison.
        sorter.setComparator(FeatureModelTableModel.Column.REVISION.ordinal(), new Comparator<Revision>() {
            @Override
            public int compare(final Revision first, final Revision second) {
                return NullSafe.compare(first, second);
            }
        });
        // Column 0 is NAME, because Column ordinals are the column indexes, so the first toggle
        // sorts ascending by feature name.
        sorter.toggleSortOrder(0); // Sort by the first column (feature name)
        _table.setRowSorter(sorter);

        WheelingScrollPane scrollPane = new WheelingScrollPane(_table);
        final JPanel scrollPaneContainer = new JPanel(new BorderLayout());
        // The empty inner border means only the localized title text is drawn above the table.
        scrollPaneContainer.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.FeatureCreateDialog.ChooseTitle")));
        scrollPaneContainer.add(scrollPane, BorderLayout.CENTER);
        add(scrollPaneContainer, BorderLayout.CENTER);

        // Create buttons panel
        final JPanel buttons = new JPanel();
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setOpaque(false);
        add(buttons, BorderLayout.SOUTH);

        // Create Delete button
        final DeleteAction deleteAction = new DeleteAction();
        // The delete button runs the same DeleteAction that the Delete key triggers, so both share
        // its enabled state.
        final StoreHoverButton deleteButton = new StoreHoverButton(deleteAction, Store.Type.GLOBALSTORE, IconLibrary.TRASH);
        buttons.add(deleteButton);

        buttons.add(Box.createGlue());
        // OK still closes the dialog when no row is selected; _result then stays null, and
        // getResult returns null.
        final AbstractAction okAction = new AbstractAction(localizationAgent.getMessage("global_OK")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final int selectedRow = _table.getSelectedRow();
                if (selectedRow > -1) {
                    final int dataIndex = _table.convertRowIndexToModel(selectedRow);
                    _result = _tableModel.getFeatureParameters(dataIndex);
                }
                setVisible(false);
                dispose();
            }
        };
        // Starts disabled until the selection listener sees exactly one selected row.
        okAction.setEnabled(false);
        final FsButton okButton = new FsButton(okAction);
        okButton.addActionListener(okAction);
        buttons.add(okButton);

        final FsButton cancelBtn = new FsButton(localizationAgent.getMessage("global_Cancel"));
        final ActionListener cancelAction = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };

        cancelBtn.addActionListener(cancelAction);
        buttons.add(Box.createHorizontalStrut(5));
        buttons.add(cancelBtn);

        // Register KeyboardActions
        contentPane.registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(okAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // JTable binds Enter in this same input map to move to the next row, which would stop the
        // content pane's OK binding from ever seeing it; remapping it here makes Enter confirm
        // from inside the table as well.
        _table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), TABLE_ENTER_KEY);
        _table.getActionMap().put(TABLE_ENTER_KEY, okAction);

        // Register selection listener
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                // Both actions follow every selection change: Delete for one or more rows, OK for
                // exactly one.
                deleteAction.update();
                okAction.setEnabled(_table.getSelectedRowCount() == 1); // allow only single selection for OK
            }
        });
    }

    /**
     * Builds the tooltip for the given FeatureParameters.
     *
     * @param broker            the specialists broker
     * @param localizationAgent the localization agent
     * @param param             the feature parameters
     * @return the tooltip text (HTML)
     */
    private static String getTooltipText(final SpecialistsBroker broker, final LocalizationAgent localizationAgent, final FeatureParameters param) {
        // The tooltip is one HTML list: a total element count with a nested per-store breakdown,
        // then a total dataset count with a nested per-schema breakdown.
        final StringBuilder buf = new StringBuilder();
        buf.append("<html>");
        buf.append(param.getFeatureName()).append("<br><br>");
        buf.append("<ul style='list-style-type: none; margin: 0'>"); // open main list

        /* ========== One or more p-stores elements ========== */
        final List<ElementIdentifier> identifiers = param.getElementIdentifiers();
        // The total counts every identifier in the list, so it equals the sum of the per-store
        // counts below.
        buf.append("<li>").append(localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ElementsCount", String.valueOf(identifiers.size()))).append("</li>"); // show count
        // Group elements by store type and count them
        final EnumMap<Store.Type, AtomicInteger> counts = new EnumMap<Store.Type, AtomicInteger>(Store.Type.class);
        for (final ElementIdentifier identifier : identifiers) {
            final Store.Type storeType = identifier.getStoreType();
            AtomicInteger storeCount = counts.get(storeType);

            if (storeCount == null) {
                storeCount = new AtomicInteger(0);
                counts.put(storeType, storeCount);
            }

            // For identifiers in PAGESTORE, MEDIASTORE and PAGESTORE, the map ends as PAGESTORE=2
            // and MEDIASTORE=1.
            storeCount.incrementAndGet();
        }

        // With no element identifiers the nested list is skipped and only the "0" total line
        // remains.
        if (!counts.isEmpty()) {
            buf.append("<ul style='list-style-type: none; margin: 0 0 0 15'>"); // open p-stores list
            for (final Map.Entry<Store.Type, AtomicInteger> entry : counts.entrySet()) {
                final Store.Type storeType = entry.getKey();
                final AtomicInteger count = entry.getValue();

                buf.append("<li>").append(getElementsFromStoreMessage(localizationAgent, storeType, count.get())).append("</li>"); // show elements and count for each store
            }
            buf.append("</ul>"); // close p-stores list
        }

        /* ========== Zero or more p-store entity elements ========== */
        final Map<ElementIdentifier, Collection<EntityIdentifier>> entityIdentifiers = param.getEntityIdentifiers();
        int entityCount = 0;
        final StringBuilder entityBuf = new StringBuilder();
        for (final Map.Entry<ElementIdentifier, Collection<EntityIdentifier>> schema2EntityIdentifiers : entityIdentifiers.entrySet()) {
            final ElementIdentifier schemaIdentifier = schema2EntityIdentifiers.getKey();
            // The schema is named by its UID; when the identifier carries none, the UID is looked
            // up by ID in the template store, and if that lookup finds nothing the text falls back
            // to "(ID=42)" for ID 42.
            String schemaUid = schemaIdentifier.getUid();
            if (schemaUid == null) {
                final IDProvider schema = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE).getStoreElement(schemaIdentifier.getId());
                schemaUid = (schema != null) ? schema.getUid() : "(ID=" + schemaIdentifier.getId() + ')';
            }
            final int schemaEntitiyCount = schema2EntityIdentifiers.getValue().size();
            // Schemas with 3 and 5 datasets give two sub-items and a total of 8.
            entityCount += schemaEntitiyCount;
            entityBuf.append("<li>").append(localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_DatasetsFromSchema", String.valueOf(schemaEntitiyCount), schemaUid)).append("</li>"); // show datasets and schema for each schema
        }
        // The dataset total line is always written, even as 0; the per-schema sublist follows only
        // when at least one schema entry exists.
        buf.append("<li>").append(localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_DatasetsCount", String.valueOf(entityCount))).append("</li>"); // show overall datasets count
        if (entityBuf.length() > 0) {
            buf.append("<ul style='list-style-type: none; margin: 0 0 0 15'>").append(entityBuf.toString()).append("</ul>"); // open/close p-store entities list
        }

        buf.append("</ul>"); // close main list
        return buf.toString();
    }

    /**
     * Returns the message describing the number of elements for a p-store.
     *
     * @param localizationAgent the localization agent
     * @param storeType         The very p-store the message is about.
     * @param elementsCount     The number of elements in this p-store used by the feature.
     * @return The localized bulletpoint message.
     */
    private static String getElementsFromStoreMessage(final LocalizationAgent localizationAgent, final Store.Type storeType, final int elementsCount) {
        // Picks a store-specific message key; any Store.Type not listed here yields null.
        switch (storeType) {
            case PAGESTORE:    return localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ElementsFromPageStore", String.valueOf(elementsCount));
            case CONTENTSTORE: return localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ElementsFromContentStore", String.valueOf(elementsCount));
            case MEDIASTORE:   return localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ElementsFromMediaStore", String.valueOf(elementsCount));
            case SITESTORE:    return localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ElementsFromSiteStore", String.valueOf(elementsCount));
            case TEMPLATESTORE:return localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ElementsFromTemplateStore", String.valueOf(elementsCount));
            case GLOBALSTORE:  return localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ElementsFromGlobalStore", String.valueOf(elementsCount));
        }
        return null;
    }

    /**
     * Call this once after construction: it sizes and shows the dialog, blocks until the dialog is
     * hidden, and returns the chosen entry or null.
     */
    public FeatureParameters getResult() {
        pack();
        // Columns are packed after pack() so their widths fit the loaded content before the spare
        // width is measured.
        _table.packColumns();
        // The parent is a JViewport only while the table sits inside the scroll pane, whose width
        // is the reference for spare space.
        if (_table.getParent() instanceof JViewport) {
            // Expand column [Feature name] to fit its parent width
            final int blankSpace = _table.getParent().getPreferredSize().width - _table.getPreferredSize().width;
            if (blankSpace > 0) {
                 final TableColumn column = _table.getColumnModel().getColumn(FeatureModelTableModel.Column.NAME.ordinal());
                 final int width = blankSpace + column.getPreferredWidth();
                 column.setPreferredWidth(width);
                 // Setting the current width as well as the preferred width applies the new size
                 // right away, because AUTO_RESIZE_OFF does no redistribution.
                 column.setWidth(width);
            }
        }
        GuiUtil.centerWindow(this, getOwner());
        // The modal setVisible returns only after one of the close handlers calls
        // setVisible(false), so _result is final by then.
        setVisible(true); // Blocks
        return _result;
    }

    /**
     * Read-only table model over the FeatureParameters list, with one column per Column constant.
     */
    private static class FeatureModelTableModel extends AbstractTableModel {
        private final SpecialistsBroker _broker;
        /**
         * Starts as an empty list so row counts are valid before load() runs, and is replaced
         * whole on every load.
         */
        private List<FeatureParameters> _params;

        /**
         * Constant order defines column order and indexes; the constructor's toggleSortOrder(0)
         * and getResult both rely on NAME staying at ordinal 0.
         */
        private enum Column {
            NAME,
            EDITOR,
            CHANGE_DATE,
            REVISION,
            RELEASE;
        }

        FeatureModelTableModel(final SpecialistsBroker broker) {
            _broker = broker;
            _params = Collections.emptyList();
        }

        /**
         * Fetches the project's parameter list again and fires a full data change, which makes the
         * sorter re-sort and clears the table selection.
         */
        void load() {
            final long projectId = _broker.requireSpecialist(ProjectAgent.TYPE).getId();
            _params = _broker.requireSpecialist(ManagerBroker.TYPE).getManager(FeatureManager.class).listFeatureParameters(projectId);
            fireTableDataChanged();
        }

        /**
         * Expects a model index; callers holding a view index must convert it through the table
         * first.
         */
        FeatureParameters getFeatureParameters(final int row) {
            return _params.get(row);
        }

        @Override
        public int getColumnCount() {
            return Column.values().length;
        }

        @Override
        public int getRowCount() {
            return _params.size();
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            // A columnIndex outside the Column constants throws ArrayIndexOutOfBoundsException
            // here.
            final Column column = Column.values()[columnIndex];
            switch (column) {
                case REVISION:
                    return Revision.class;
                case CHANGE_DATE:
                    return Date.class;
                case RELEASE:
                    // Boolean.class makes JTable draw the release flag as a checkbox; NAME and
                    // EDITOR fall through to String.
                    return Boolean.class;
            }
            return String.class;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            final FeatureParameters featureParam = _params.get(rowIndex);
            final Column column = Column.values()[columnIndex];
            switch (column) {
                case REVISION:
                    return featureParam.getRevision();
                case CHANGE_DATE:
                    // The last change time is wrapped in a Date so the DateTimeTableCellRenderer
                    // registered for Date.class formats it.
                    return new Date(featureParam.getLastChangeTime());
                case RELEASE:
                    return featureParam.isRelease();
                case NAME:
                    return featureParam.getFeatureName();
                case EDITOR:
                    return featureParam.getLastEditor();
            }
            // Reached only if a Column constant has no case above.
            return "???";
        }

        @Override
        public String getColumnName(final int columnIndex) {
            final Column column = Column.values()[columnIndex];
            switch (column) {
                case REVISION:
                    // Column labels are looked up through the LocalizationAgent on each call
                    // instead of being cached.
                    return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.feature.FeatureRevisionDialog.revision");
                case CHANGE_DATE:
                    return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.dialog.search.SortCriterion_ModificationDate");
                case RELEASE:
                    return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.feature.FeatureRevisionDialog.releaseVersion");
                case NAME:
                    return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.dialog.feature.FeatureCreateDialog.Name");
                case EDITOR:
                    return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.dialog.search.SortCriterion_LastModifier");
            }
            return "???";
        }
    }

    /**
     * Shows a revision as its ID followed by its commit or creation time.
     */
    private static class RevisionTableCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            // The super call sets colors, border and default text; the text is then replaced for
            // Revision values, giving "17 (<date>)", while other values keep the default text.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof Revision) {
                final Revision revision = (Revision) value;
                setText(revision.getId() + " (" + DATE_FORMAT.format(new Date(revision.getCommitOrCreationTime())) + ')');
            }
            return this;
        }
    }

    /**
     * Inner class so it can read the dialog's table, model and broker; it is shared by the button
     * and the Delete key.
     */
    private class DeleteAction extends AbstractAction {
        DeleteAction() {
            setEnabled(false);
            putValue(Action.SHORT_DESCRIPTION, _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_delete"));
        }

        void update() {
            // Enabled for one or more selected rows, unlike OK.
            setEnabled(_table.getSelectedRowCount() > 0);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
            // requireNonNull makes a missing RequestOperation fail right away instead of later at
            // setKind.
            final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
            operation.setKind(RequestOperation.Kind.QUESTION);
            final RequestOperation.Answer delete = operation.addAnswer(localizationAgent.getMessage("global_delete"));
            operation.addCancel();
            // The singular confirmation text has no count; the plural one receives the number of
            // selected rows.
            final boolean single = _table.getSelectedRowCount() == 1;
            final String message;
            if (single) {
                message = localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ConfirmDeleteOne");
            } else {
                message = localizationAgent.getMessage("fs-resource.fs.client.dialog.feature.ChooseFeatureModelDialog_ConfirmDeleteMultiple", String.valueOf(_table.getSelectedRowCount()));
            }
            final RequestOperation.Answer chosen = operation.perform(message);
            // Only the Delete answer proceeds; Cancel or any other outcome counts as declined.
            final boolean proceed = delete.equals(chosen);

            // The tracking hit is sent before the decision check, so it records declined requests
            // too, along with whether the request covered several rows.
            final Map<String, String> payload = new HashMap<String, String>();
            payload.put("delete", Boolean.toString(proceed));
            payload.put("multiple", Boolean.toString(!single));
            TrackingUtil.track(_broker, UsageTrackingPoint.CONTENT_TRANSPORT_DELETE_FEATURE, HitCategory.SA, payload);

            if (!proceed) {
                return;
            }

            // Project and user IDs are read once and reused for every removal in the loop.
            final long projectId = ChooseFeatureModelDialog.this._broker.requireSpecialist(ProjectAgent.TYPE).getId();
            final long userId = ChooseFeatureModelDialog.this._broker.requireSpecialist(UserAgent.TYPE).getUser().getId();
            try {
                // The selected view rows are taken once and the model is not reloaded until the
                // loop ends, so each converted index still points at the row the user selected.
                for (final int row : _table.getSelectedRows()) {
                    final int dataIndex = ChooseFeatureModelDialog.this._table.convertRowIndexToModel(row);
                    final FeatureParameters featureParameters = ChooseFeatureModelDialog.this._tableModel.getFeatureParameters(dataIndex);
                    _broker.requireSpecialist(ManagerBroker.TYPE).getManager(FeatureManager.class).removeFeatureParameters(projectId, userId, featureParameters.getFeatureName());
                }
            } finally {
                // The reload runs even when a removal throws, so the table shows what was actually
                // removed before the exception leaves the action.
                ChooseFeatureModelDialog.this._tableModel.load();
            }
        }
    }
}
