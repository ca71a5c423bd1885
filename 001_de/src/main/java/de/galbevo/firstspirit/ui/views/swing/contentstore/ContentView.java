/*
 * Swing view that lists the datasets of a content-store table template in a table, with a settings
 * bar above it for the query filter, the search filter, the result-count limit and the sort order.
 * All of these controls write into one shared ContentSettings object, and listeners registered
 * through addSettingsListener carry its notifications back into the controls. A reload
 * notification starts reload(), which fetches datasets off the event thread, locks the table
 * behind a loading overlay, and then, on the event thread, fills the model and restores the
 * previous selection. The selection is offered to other components through DatasetSelectionAware
 * and mirrored into the status bar by ContentStatusbarSettingUp, whose ID field can jump to a
 * dataset by its id. createComponent must run before loadView, reload or the selection aspect can
 * reach the table, and a view built with a Content2 also gets open, context-menu and drag-and-drop
 * handling.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IllegalStateRuntimeException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.ContentSettingsAgent.ContentSettings;
import de.galbevo.firstspirit.agency.ContentSettingsAgent.ContentSettings.Listener;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.datatransfer.DatasetDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProviderAdapter;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.EnhancedJTable;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.popup.PopupImpl;
import de.galbevo.firstspirit.ui.common.popup.PopupMenu;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Label;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.TextField;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.controls.contentstore.ReleaseStateProviding;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.AttributeColumn;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.ContentTableModel;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.OrderInformation;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContextImpl;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderableValue;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.TableTemplateDisplayNameProvider;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.RenderableValueRenderer;
import de.galbevo.or.EntityList;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.Order;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.ext.LockableUI;

/**
 * A view for a content store element (displayed in FirstSPIRIT as data table).
 */
@SuppressWarnings("unchecked")
public class ContentView extends AbstractSettingsView<TableTemplate> {
    /**
     * Names passed to GuiUtil.setGuiTestName so that each control of the view can be found by its
     * name; CONTENT2_TABLE with the suffix "#panel" is also the last fallback name of the outer
     * panel.
     */
    public static final String CONTENT2_TABLE = "Content2.table";
    public static final String CONTENT2_MAX_RESULT_COUNT = "Content2.maxResultCount";
    public static final String CONTENT2_FILTER_BOX = "Content2.filterBox";
    public static final String CONTENT2_FILTER_LABEL = "Content2.filterLabel";
    public static final String CONTENT2_SEARCH_FILTER_BOX = "Content2.searchFilterBox";
    public static final String CONTENT2_SEARCH_FILTER_FIELD = "Content2.searchFilterField";
    public static final String CONTENT2_SEARCH_FILTER_BUTTON = "Content2.searchFilterButton";

    /**
     * Null when the view comes from the settings-and-language constructor; a non-null value turns
     * on the open, context-menu, hand-cursor and drag-and-drop handling in createComponent.
     */
    private final Content2 _content;
    /**
     * Shared state for template, filters, sort order, result limit and the loaded dataset list;
     * the controls write into it and the listeners react to what it reports.
     */
    private final ContentSettings _settings;
    /**
     * Keeps each listener handed to addSettingsListener, which also registers the same listener
     * with _settings.
     */
    private final List<Listener> _settingsListener;

    /**
     * Null when the view is built from a Content2; passed on to the table model and to the render
     * context.
     */
    private final Language _persistencyLanguage;
    private final ContentStatusbarSettingUp _statusbarSettingUp;
    private final DatasetSelectionAware _selectionProviding;
    /**
     * Read when the table is built and changed through the selection aspect, which also switches
     * the selection mode of a table that already exists.
     */
    private boolean _multiSelectionEnabled;

    /**
     * The table, model, renderer and combo box are created in createComponent and stay null until
     * then, so code reached earlier checks _table for null.
     */
    private ContentTableModel _tableModel;
    private EnhancedJTable _table;
    private RenderableValueRenderer _renderer;
    private WideComboBox _limitationComboBox;
    /**
     * Remembered apart from the combo box so that setLimitationEnabled called before the component
     * exists still takes effect when the box is built.
     */
    private boolean _limitationEnabled;

    private JXLayer<JPanel> _quickSearchLayer;
    private JPanel _settingsPanel;
    private JXLayer<JComponent> _loadingLayer;
    private LockableUI _loadingLayerUI;
    /**
     * Volatile because the reload task clears it on a worker thread while onReload reads and
     * replaces it on the listener's thread.
     */
    private volatile Future<Void> _reloadFuture;
    /**
     * Display filter from the selection aspect; checkSelectionAllowance tests it against the first
     * loaded dataset only.
     */
    private Filter<Object> _selectionFilter;
    /**
     * True from the start of reload() until the new datasets sit in the model; while it is set,
     * setSelectedDatasets stores a selection instead of applying it.
     */
    private final AtomicBoolean _isLoading = new AtomicBoolean();
    /**
     * Pending selection stored during a load; the reload applies it and setSelectedDatasets then
     * sets it back to null.
     */
    private Set<Dataset> _selection;

    /**
     * Creates a new view instance.
     */
    public ContentView(final Content2 element, final ViewContext context, final boolean release) {
        // Looks up the settings for this element and release flag from ContentSettingsAgent; no
        // persistency language is given on this path.
        this(context, element, context.requireSpecialist(ContentSettingsAgent.TYPE).getSettings(element, release), null);
    }

    /**
     * Builds a view with no Content2, so the table has no open, context-menu or drag-and-drop
     * handling; the given language is used for rendering.
     */
    public ContentView(final ViewContext context, final ContentSettings settings, final Language persistencyLanguage) {
        this(context, null, settings, persistencyLanguage);
    }

    /**
     * Creates a new view instance.
     */
    private ContentView(
            final ViewContext context,
            final Content2 content,
            final ContentSettings settings,
            final Language persistencyLanguage
    ) {
        // The superclass receives the template of the settings, which later code reads as _element
        // for row height, entity type and names.
        super(settings.getTemplate(), context);

        _content = content;
        _settings = settings;
        _settingsListener = new ArrayList<Listener>();
        _persistencyLanguage = persistencyLanguage;
        _selectionProviding = new DatasetSelectionAware();
        _multiSelectionEnabled = true;
        _limitationEnabled = true;
        // Registering the aspects lets other components find the selection, the status bar set-up
        // and the release state of this view by type.
        _aspects.put(SelectionAware.TYPE, _selectionProviding);
        _statusbarSettingUp = new ContentStatusbarSettingUp();
        _aspects.put(StatusbarSettingUp.TYPE, _statusbarSettingUp);
        _aspects.put(ReleaseStateProviding.TYPE, new ReleaseStateProviding() {
            @Override
            public boolean isRelease() {
                // Asked on each call, so it always matches the current release flag of the
                // settings.
                return _settings.isRelease();
            }
        });
    }

    @Override
    public View.Identifier getIdentifier() {
        // A release view reports the DATASETS_RELEASE identity and any other view reports
        // DATASETS_CURRENT, so both kinds stay apart for the same template.
        final UIViewAgent uiViewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
        if (_settings.isRelease()) {
            return uiViewAgent.getIdentifier(UIViewAgent.Identity.DATASETS_RELEASE);
        } else {
            return uiViewAgent.getIdentifier(UIViewAgent.Identity.DATASETS_CURRENT);
        }
    }

    @Override
    protected JComponent createComponent(final TransferHost transferHost) {
        final JPanel component = GridBag.panel(_context);
        // The name is chosen in order: the UID of the content, else the template name, else
        // "Content2.table#panel".
        GuiUtil.setGuiTestName(component, _content != null
                ? _content.getUid()
                : _element != null
                ? _element.getName()
                : CONTENT2_TABLE + "#panel"
        );
        // The settings rows are added before the table, so they come first in the grid and the
        // table takes the expansion cell below them.
        appendSettingsPanel(component);

        _tableModel = new ContentTableModel(_context, _element, _settings.isRelease(), _persistencyLanguage);
        // Each tooltip gets a handler that passes mouse presses, releases and clicks on to the
        // table, so a click that lands on a tooltip still reaches the cell under it.
        _table = new EnhancedJTable(_tableModel) {
            @Override
            public JToolTip createToolTip() {
                final JToolTip toolTip = super.createToolTip();
                toolTip.addMouseListener(new ToolTipMouseHandler());
                return toolTip;
            }
        };
        _table.getTableHeader().setName("tableHeaderContentStore");
        GuiUtil.setGuiTestName(_table.getTableHeader(), "tableHeaderContentStore");
        _table.putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", true);
        // Runs here because it needs the font metrics of the table, and it must come before the
        // render context, which copies the row height.
        updateRowHeight();
        // With auto-resize off, columns keep their widths and wide tables scroll sideways; the
        // horizontal bar is watched by the adjustment listener below for that reason.
        _table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        _table.getTableHeader().setReorderingAllowed(true);

        // The renderer is the default for RenderableValue cells, so any model column of that class
        // is drawn with this render context.
        final RenderContextImpl renderContext = new RenderContextImpl(_context, _persistencyLanguage, _settings.isRelease(), _table.getRowHeight());
        _renderer = new RenderableValueRenderer(renderContext);
        _table.setDefaultRenderer(RenderableValue.class, _renderer);
        de.galbevo.firstspirit.client.gui.util.GuiUtil.setStoreType(Store.Type.CONTENTSTORE, _table);
        GuiUtil.setGuiTestName(_table, CONTENT2_TABLE);

        // inform statusbar about selection changes
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                // Acts only once a selection gesture has settled. Asking the table for column -1
                // yields the row's Dataset, which this class relies on everywhere.
                if (!e.getValueIsAdjusting()) {
                    final List<Dataset> datasets = new ArrayList<Dataset>();

                    for (final int row : _table.getSelectedRows()) {
                        datasets.add((Dataset) _table.getValueAt(row, -1));
                    }
                    // Selection listeners are told at once, while the status bar update is queued
                    // on the event thread with the list already collected.
                    notifySelectionChanged();
                    EventDispatchThreadHelper.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            _statusbarSettingUp.setDatasets(datasets);
                        }
                    });
                }
            }
        });
        // A false flag gives SINGLE_SELECTION, and true allows several separate intervals.
        _table.getSelectionModel().setSelectionMode(_multiSelectionEnabled
                ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION
        );

        // Only a view built with a Content2 gets the interactive handlers below and the
        // drag-and-drop set-up further down.
        final boolean isFullFeatured = _content != null;
        if (isFullFeatured) {
            _table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(final MouseEvent e) {
                    // A single left click on an executable cell runs that cell's action and
                    // returns, which skips the open check for this click only; the first click of
                    // a double click on such a cell therefore executes too.
                    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                        final int rowIndex = _table.rowAtPoint(e.getPoint());
                        final int colIndex = _table.columnAtPoint(e.getPoint());
                        final int modelColIndex = _table.convertColumnIndexToModel(colIndex);

                        if (_tableModel.isExecutable(rowIndex, modelColIndex)) {
                            _tableModel.execute(rowIndex, modelColIndex);
                            return;
                        }
                    }
                    // A double left click or a single middle click opens the dataset, and the
                    // event is passed on so the open operation can be set up from it.
                    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 || SwingUtilities.isMiddleMouseButton(e) && e.getClickCount() == 1) {
                        displayDataset(_table.rowAtPoint(e.getPoint()), e);
                    }
                }

                @Override
                public void mousePressed(final MouseEvent e) {
                    // Popup triggers are checked on both press and release because platforms
                    // differ in which of the two carries the trigger.
                    if (e.isPopupTrigger()) {
                        openContextMenu(e);
                    }
                }

                @Override
                public void mouseReleased(final MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        openContextMenu(e);
                    }
                }
            });

            // Mouse movement shows a hand cursor over cells whose action can be run, the same
            // cells a single left click executes.
            _table.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(final MouseEvent e) {
                    final int rowIndex = _table.rowAtPoint(e.getPoint());
                    final int colIndex = _table.columnAtPoint(e.getPoint());
                    final int modelColIndex = _table.convertColumnIndexToModel(colIndex);

                    if (_tableModel.isExecutable(rowIndex, modelColIndex)) {
                        _table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else
                        _table.setCursor(Cursor.getDefaultCursor());
                }
            });

            // Enter opens the lead selected row; with no selection getSelectedRow gives -1, which
            // displayDataset ignores.
            _table.registerKeyboardAction(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    displayDataset(_table.getSelectedRow(), null);
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        }

        final WheelingScrollPane scrollPane = new WheelingScrollPane(_table);
        // A transparent viewport lets the background show through below the last row.
        scrollPane.getViewport().setOpaque(false);

        //Bei einem Klick auf einen Header-Button popupmenu öffnen
        _table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showTableHeaderPopup(e);
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showTableHeaderPopup(e);
                }
            }

            @Override
            public void mouseClicked(final MouseEvent e) {
                // A single left click on a header sorts by the model index of that column. A
                // RuntimeException for a column that cannot be sorted is rethrown as an info-level
                // IllegalStateRuntimeException with a localized message key.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    final int columnIndex = _table.getTableHeader().columnAtPoint(e.getPoint());
                    final int modelIndex = _table.convertColumnIndexToModel(columnIndex);
                    try {
                        onTableOrderChanged(modelIndex);
                    } catch (final RuntimeException notSortable) {
                        throw new IllegalStateRuntimeException(
                                "cannot sort column: " + notSortable.getMessage(),
                                notSortable,
                                "fs-resource.gui.ui.views.Content2View_not_sortable").setInfo();
                    }
                }
            }
        });

        // One listener serves both scroll bars, so dragging either bar pauses lazy loading in the
        // model.
        final TableAdjustmentListener adjustmentListener = new TableAdjustmentListener();
        final JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
        horizontalScrollBar.addAdjustmentListener(adjustmentListener);
        final JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        verticalScrollBar.addAdjustmentListener(adjustmentListener);

        // The lockable layer wraps the scroll pane; reload locks it and puts a loading indicator
        // into the glass pane, whose BorderLayout centres that indicator.
        _loadingLayerUI = new LockableUI();
        _loadingLayer = new JXLayer<JComponent>(scrollPane, _loadingLayerUI);
        _loadingLayer.getGlassPane().setLayout(new BorderLayout(0, 0));
        component.add(_loadingLayer, GridBag.forExpansionCell().getConstraints());

        if (isFullFeatured) {
            // Selected rows can always be dragged, but drops that copy datasets are accepted only
            // outside a release, since release data is not written to.
            DatasetDndHelper.createDragHandler(_table, new DatasetTransferDataProvider(_context, _table));
            if (!_settings.isRelease()) {    // no writing to releases
                DatasetDndHelper.createDropHandler(_table, new DatasetTransferDataHandler(_element.getEntityType(), _settings));
            }
        }

        return component;
    }

    /**
     * Height is the font line height times the template's row count plus 2. For example, a 16
     * pixel line and a template value of 3 give 50; a value of 0 or less counts as 1, giving 18.
     */
    private void updateRowHeight() {
        final int defaultRowHeight = _table.getFontMetrics(_table.getFont()).getHeight();
        final int templateRowHeight = Math.max(_element.getRowHeight(), 1);
        _table.setRowHeight(templateRowHeight * defaultRowHeight + 2);
    }

    /**
     * Forwards to the selection aspect, which informs its registered listeners.
     */
    private void notifySelectionChanged() {
        _selectionProviding.notifySelectionChanged();
    }

    /**
     * A click below the last row gives row -1 and shows no menu. A right click on an unselected
     * row makes that row the whole selection, while one on a selected row keeps a multi-row
     * selection.
     */
    private void openContextMenu(final MouseEvent e) {
        final int row = _table.rowAtPoint(e.getPoint());
        if (row == -1) {
            return;
        }
        if (!_table.isRowSelected(row) && _table.getRowSelectionAllowed()) {
            _table.setRowSelectionInterval(row, row);
        }

        // Every selected row becomes a GUI element for the selection event, and the clicked row
        // becomes its focus element.
        final UIStoreAgent uiStoreAgent = _context.requireSpecialist(UIStoreAgent.TYPE);
        final Dataset dataset = (Dataset) _table.getValueAt(row, -1);
        final GuiStoreElement focusUiElement = uiStoreAgent.getUiElement(dataset);
        final List<GuiStoreElement> uiElements = new ArrayList<GuiStoreElement>();

        for (final int selectedRow : _table.getSelectedRows()) {
            final Dataset aDataset = (Dataset) _table.getValueAt(selectedRow, -1);
            final GuiStoreElement uiElement = uiStoreAgent.getUiElement(aDataset);
            uiElements.add(uiElement);
        }

        // Without a GUI element for the clicked dataset no event is sent and no menu opens. The
        // selection event goes out before the open request, so the menu is built for the current
        // selection.
        if (focusUiElement != null) {
            final ActionEventsAgent actionEventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);
            // Fire a selection event for the current selection.
            actionEventsAgent.process(
                    SelectionEvents.select(new GuiStoreElementSelection(GuiStoreElementSelection.CONTEXT_MENU, uiElements, focusUiElement)),
                    null);
            actionEventsAgent.process(GuiStoreElementContextMenuHandler.open(_table, e.getX(), e.getY(), false), null);
        }
    }

    /**
     * Rows outside 0 to rowCount-1 are ignored, for example -1 from Enter with no selection;
     * nothing happens either when there is no dataset or no display operation.
     */
    private void displayDataset(final int row, final EventObject event) {
        if (row > -1 && row < _table.getRowCount()) {
            final Dataset dataset = (Dataset) _table.getValueAt(row, -1);
            final OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
            final DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);

            if (dataset != null && operation != null) {
                // Only the mouse paths pass an event, so the configurator is set up from clicks
                // and left alone for the Enter key.
                if (event != null) {
                    final JavaClientDisplayElementConfigurator configurator = operation.getConfigurator(JavaClientDisplayElementConfigurator.class);
                    configurator.configureFrom(event);
                }
                try {
                    operation.perform(dataset);
                } catch (final OperationSetupException e) {
                    final RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
                    request.setKind(RequestOperation.Kind.ERROR);
                    request.perform(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Builds the header menu at the click point: a remove entry when the click is over a column,
     * and an add-column submenu in every case.
     */
    private void showTableHeaderPopup(final MouseEvent e) {
        final int columnIndex = _table.getTableHeader().columnAtPoint(e.getPoint());

        final PopupImpl popup = new PopupImpl((JComponent) e.getComponent(), e.getX(), e.getY(), 2, 1);

        // The column is only taken out of the table's column model; the model column itself stays
        // in the table model.
        if (columnIndex != -1) {
            popup.addItem(new PopupMenuItem.Model() {
                @Override
                public void setTool(final PopupMenuItem item) {
                    item.setText(_localizationAgent.getMessage("firstspirit.gui.client.explorer_DeleteColumnMsg"));
                }

                @Override
                public void onSelection() {
                    // columnIndex is the view index captured when the menu was opened, not a model
                    // index.
                    final TableColumn column = _table.getColumnModel().getColumn(columnIndex);
                    _table.removeColumn(column);
                }
            });
        }

        // The add-column submenu is filled when it is activated, so the attribute list is read
        // from the template each time the menu opens.
        popup.addMenu(new PopupMenu.Model() {

            @Override
            public void setTool(final PopupMenu menu) {
                menu.setText(_localizationAgent.getMessage("firstspirit.gui.client.explorer_AddColumnMsg"));
            }

            @Override
            public void onActivation(final PopupMenu menu) {
                // A new display-name resolver is made for each activation and used by every
                // attribute entry offered in that round.
                final TableTemplateDisplayNameProvider displayNameResolver = new TableTemplateDisplayNameProvider(_context, _element, _settings.isRelease());

                AttributeSelector.appendMenuItems(
                        menu,
                        _context,
                        _settings.getTemplate(),
                        _settings.isRelease(),
                        new UnaryProcedure<String>() {
                            @Override
                            public void invoke(final String parameter) {
                                // The parameter is a dot-separated attribute path, for example
                                // "a.b", which is split into the chain ["a", "b"] for the new
                                // AttributeColumn; the display name is looked up for the whole
                                // path.
                                final ContentTableModel tableModel = (ContentTableModel) _table.getModel();
                                final String displayName = displayNameResolver.getDisplayName(StringUtil.implode(Arrays.asList(parameter), "."));
                                final List<String> chain = StringUtil.explode(parameter, "\\.");
                                final AttributeColumn column = new AttributeColumn(
                                        chain.toArray(new String[chain.size()]), _element.getEntityType(), displayName);
                                // The view column's model index is the column count taken before
                                // addColumn, so with five model columns it is 5, the index of the
                                // column about to be appended.
                                final TableColumn tableColumn = new TableColumn(tableModel.getColumnCount());
                                tableColumn.setHeaderValue(column.getDisplayName());

                                tableColumn.setCellRenderer(Renderer.getDefaultRenderer(column.getValueType()));

                                tableModel.addColumn(column);
                                _table.getColumnModel().addColumn(tableColumn);
                                // The new column is appended at the end and then moved to the
                                // clicked position when the click was over a column, which shifts
                                // that column one place to the right.
                                if (columnIndex != -1) {
                                    _table.moveColumn(_table.getColumnCount() - 1, columnIndex);
                                }
                            }
                        },
                        new ContentViewAttributeFilter(_settings)
                );
            }

            @Override
            public boolean onSelection() {
                // The submenu itself has no action; only its attribute entries act.
                return false;
            }
        });

        // open menu
        popup.show();
    }

    /**
     * Lays out one row with the filter box and label, the search controls (only outside a
     * release), glue and the limit box, adds the sorting row, and registers the listener that
     * handles reload, filter and limit changes.
     */
    private void appendSettingsPanel(final JComponent component) {
        _settingsPanel = new JPanel();
        _settingsPanel.setLayout(new BoxLayout(_settingsPanel, BoxLayout.X_AXIS));

        final JCheckBox filterBox = new JCheckBox(_localizationAgent.getMessage("fs-resource.gui.ui.views.Content2View_filter"), _settings.isFilterEnabled());
        filterBox.setFont(filterBox.getFont().deriveFont(Font.BOLD));
        filterBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // If the settings already hold a filter with a query, the box only turns that
                // filter on or off. Otherwise the filter selection runs, and the box is set back
                // to unchecked when no query resulted, so it never shows checked without a query.
                ContentSettings.Filter filter = _settings.getFilter();
                if (filter != null && filter.getParams().hasQuery()) {
                    _settings.setFilterEnabled(filterBox.isSelected());
                } else {
                    // perform action
                    ContentSettingsUtil.selectFilter(_context, _settings, filterBox);

                    // check state of button afterwards
                    // if there is no select set, cancel selection of button immediately
                    filter = _settings.getFilter();
                    if (filter == null || !filter.getParams().hasQuery()) {
                        final ButtonModel model = filterBox.getModel();
                        model.setArmed(false);
                        model.setSelected(false);
                        model.setArmed(true);
                    }
                }
            }
        });
        GuiUtil.setGuiTestName(filterBox, CONTENT2_FILTER_BOX);
        _settingsPanel.add(filterBox);
        _settingsPanel.add(Box.createHorizontalStrut(15));

        // The label shows the parameters of the current filter, or is given null when there is
        // none; clicking it runs the filter selection again.
        final Content2ParamsLabel filterLabel = new Content2ParamsLabel(_context);
        final ContentSettings.Filter filter = _settings.getFilter();
        filterLabel.apply(filter != null ? filter.getParams() : null);
        filterLabel.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                ContentSettingsUtil.selectFilter(_context, _settings, filterLabel);
            }
        });
        GuiUtil.setGuiTestName(filterLabel, CONTENT2_FILTER_LABEL);
        _settingsPanel.add(filterLabel);
        _settingsPanel.add(Box.createHorizontalStrut(15));

        // In a release the search filter is switched off in the settings themselves, not only in
        // the controls, and no search controls are built.
        if (_settings.isRelease()) {
            // Filter ist in releases disabled
            _settings.setSearchFilterEnabled(false);

        } else {
            final JCheckBox searchFilterBox = new JCheckBox();
            searchFilterBox.setSelected(_settings.isSearchFilterEnabled());
            searchFilterBox.setFont(searchFilterBox.getFont().deriveFont(Font.BOLD));
            GuiUtil.setGuiTestName(searchFilterBox, CONTENT2_SEARCH_FILTER_BOX);
            _settingsPanel.add(searchFilterBox);
            _settingsPanel.add(Box.createHorizontalStrut(5));

            // Opens the extended search in the window of the component that called it; the
            // checkbox uses it when no search filter exists yet.
            final UnaryProcedure<Component> enhancedSearchHandler = new UnaryProcedure<Component>() {
                @Override
                public void invoke(final Component invoker) {
                    ContentSettingsUtil.search(de.galbevo.firstspirit.client.gui.util.GuiUtil.getWindow(invoker), _settings, _context);
                }
            };

            final ContentSearchField searchField = new ContentSearchField(_localizationAgent, enhancedSearchHandler);
            searchField.apply(_settings);
            // The width is capped at 250 and the height pinned to the minimum height, so the row
            // layout does not stretch the field.
            searchField.setMaximumSize(new Dimension(250, searchField.getMinimumSize().height));
            // Text that is blank after trimming removes the search filter, and any other text
            // becomes the search filter. The action is enabled only while the settings hold a
            // simple search filter.
            final AbstractAction searchAction = new AbstractAction() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    final String text = searchField.getText();
                    if (text.trim().isEmpty()) {
                        _settings.unsetSearchFilter();
                    } else {
                        _settings.setSearchFilter(text);
                    }
                }
            };
            searchAction.setEnabled(_settings.isSimpleSearchFilter());

            final ToolButton searchButton = new ToolButton(searchAction,
            IconLibrary.getIcon("button_startSearchCS"),
            IconLibrary.getIcon("button_startSearchCS_hover"),
            IconLibrary.getIcon("button_startSearchCS_pressed"));
            searchButton.setDisabledIcon(IconLibrary.getIcon("button_startSearchCS_disabled"));
            searchButton.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_Search.searchButton"));
            searchButton.setBorder(null);

            // Enter in the field runs the same action as the search button.
            searchField.registerKeyboardAction(searchAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
            searchField.getDocument().addDocumentListener(new ContentSearchFieldListener(searchAction));

            // With a named search filter the box only switches it on or off. Without one the box
            // is set back to unchecked and the extended search is opened in its place.
            searchFilterBox.addActionListener(e -> {
                if (_settings.getSearchFilterDisplayName() != null) {
                    _settings.setSearchFilterEnabled(searchFilterBox.isSelected());
                } else {
                    final ButtonModel model = searchFilterBox.getModel();
                    model.setArmed(false);
                    model.setSelected(false);
                    model.setArmed(true);
                    enhancedSearchHandler.invoke(searchFilterBox);
                }
            });
            // Keeps the checkbox, the field text and the enabled state of the search action in
            // line with the settings whenever the search filter changes, whatever the source of
            // the change.
            addSettingsListener(new Listener.Adapter() {
                @Override
                public void onSearchFilterChanged() {
                    final String searchFilterDisplayName = _settings.getSearchFilterDisplayName();
                    searchFilterBox.setSelected(searchFilterDisplayName != null && _settings.isSearchFilterEnabled());
                    searchField.apply(_settings);
                    searchAction.setEnabled(_settings.isSimpleSearchFilter());
                }
            });

            GuiUtil.setGuiTestName(searchField, CONTENT2_SEARCH_FILTER_FIELD);
            GuiUtil.setGuiTestName(searchButton, CONTENT2_SEARCH_FILTER_BUTTON);

            _settingsPanel.add(searchField);
            _settingsPanel.add(searchButton);
            _settingsPanel.add(Box.createHorizontalStrut(15));
        }
        // Glue takes the free space, so the limit box sits at the right end of the row.
        _settingsPanel.add(Box.createGlue());

        _limitationComboBox = new WideComboBox();

        final DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        // The options come from the settings, and the current limit is preselected.
        for (final Integer maxResultCountOption : _settings.getMaxResultCountOptions()) {
            comboBoxModel.addElement(maxResultCountOption);
        }
        _limitationComboBox.setModel(comboBoxModel);
        _limitationComboBox.setSelectedItem(_settings.getMaxResultCount());

        _limitationComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A positive value shows the message for N datasets, for example 100; zero or a
                // negative value shows the message for all datasets.
                if ((Integer) value > 0) {
                    setText(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.ContentTable_DisplayNDataSets", String.valueOf(value)));
                } else {
                    setText(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.ContentTable_DisplayAllDataSets"));
                }
                return this;
            }
        });

        // Fixing minimum and maximum to the preferred size keeps the row layout from resizing the
        // combo box.
        _limitationComboBox.setPreferredSize(_limitationComboBox.getPreferredSize());
        _limitationComboBox.setMinimumSize(_limitationComboBox.getPreferredSize());
        _limitationComboBox.setMaximumSize(_limitationComboBox.getPreferredSize());

        _limitationComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The chosen limit is written to the settings; onMaxResultCountChanged below
                // selects the settings' value in the box again.
                _settings.setMaxResultCount((Integer) _limitationComboBox.getSelectedItem());
            }
        });
        _limitationComboBox.setEnabled(_limitationEnabled);
        GuiUtil.setGuiTestName(_limitationComboBox, CONTENT2_MAX_RESULT_COUNT);
        _settingsPanel.add(_limitationComboBox);

        // The settings panel is added inside its layer, which getQuickSearchLayer creates on first
        // use, so _settingsPanel must already exist here.
        component.add(getQuickSearchLayer(), GridBag.forRemainingCells().getConstraints());

        final JPanel sortingPanel = new JPanel(new BorderLayout(0, 0));
        final JLabel sortingLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.Content2ParamsView_sorting"));
        sortingLabel.setFont(sortingLabel.getFont().deriveFont(Font.BOLD));
        // The left inset of 23 pixels sets the sorting label apart from the row edge.
        sortingLabel.setBorder(BorderFactory.createEmptyBorder(0, 23, 0, 0));
        sortingPanel.add(sortingLabel, BorderLayout.WEST);
        final OrderPanel orderPanel = new OrderPanel(_context, _settings, true);
        sortingPanel.add(orderPanel, BorderLayout.CENTER);
        component.add(sortingPanel, GridBag.forRemainingCells().getConstraints());

        addSettingsListener(new ContentSettings.Listener.Adapter() {
            @Override
            public void onReload() {
                // cancel(false) stops a reload that has not started yet; one that is already
                // running is not interrupted. A new reload is started either way.
                final Future<Void> future = _reloadFuture;
                if (future != null && !future.isDone()) {
                    // Cancel the running reload
                    future.cancel(false);
                }
                _reloadFuture = reload();
            }

            @Override
            public void onFilterChanged() {
                final ContentSettings.Filter filter = _settings.getFilter();
                // The filter box shows checked only when a filter exists, has a query and is
                // enabled.
                filterBox.setSelected(filter != null && filter.getParams().hasQuery() && _settings.isFilterEnabled());
                filterLabel.apply(filter != null ? filter.getParams() : null);
            }

            @Override
            public void onMaxResultCountChanged() {
                // Mirrors limit changes made elsewhere; this also triggers the box's own action
                // listener.
                _limitationComboBox.setSelectedItem(_settings.getMaxResultCount());
            }
        });
    }

    @Override
    protected void storeView() {
        // nothing to be stored
    }

    @Override
    protected void loadView() {
        // The model is reset and its columns are rebuilt in the column model before the row height
        // is refreshed, and the settings are invalidated last, once the table is ready for
        // datasets.
        _tableModel.reset();
        _tableModel.setUp(_table.getColumnModel());
        updateRowHeight();
        _settings.invalidate();
    }

    @Override
    protected void updateViewStates() {
        // nothing to be done
    }

    /**
     * The clicked column replaces the attribute and direction of the first sort entry, or becomes
     * the first entry when the list is empty; further entries are kept.
     */
    private void onTableOrderChanged(final int column) {
        final OrderInformation orderInformation = getOrderInformation(column);
        if (orderInformation != null) {
            final OrderModel orderModel = _settings.getOrderModel();
            final List<OrderModel.Entry> entries = orderModel.getEntries();
            if (entries.isEmpty()) {
                orderModel.append(orderInformation);
            } else {
                final OrderModel.Entry entry = entries.get(0);
                entry.setOrderInformation(orderInformation);
                entry.setAscending(orderInformation.isAscending());
            }
        }
    }

    /**
     * A click outside any column gives -1 and null. The model builds the order information with
     * the primary direction, ascending when there is none, and clicking the primary attribute
     * again flips it: a name column sorted ascending becomes descending, while a different column
     * keeps the current direction.
     */
    private OrderInformation getOrderInformation(final int column) {
        if (column == -1) {
            return null;
        }
        final Order primaryOrder = _settings.getPrimaryOrder();
        final OrderInformation orderInformation = _tableModel.getOrderInformation(column, primaryOrder == null || primaryOrder.isAscending());
        final String oldAttribute = primaryOrder != null ? primaryOrder.getAttribute() : null;
        final String newAttribute = orderInformation != null ? orderInformation.getAttribute().getName() : null;
        if (orderInformation != null && oldAttribute != null && oldAttribute.equals(newAttribute)) {
            orderInformation.setAscending(!orderInformation.isAscending());
        }
        return orderInformation;
    }

    /**
     * Each listener goes both into the local list and onto the settings object.
     */
    private void addSettingsListener(final ContentSettings.Listener listener) {
        _settingsListener.add(listener);
        _settings.addListener(listener);
    }

    /**
     * Created once and reused; the glass pane has no layout manager, so anything put on it is
     * placed by its own bounds.
     */
    private JXLayer<JPanel> getQuickSearchLayer() {
        if (_quickSearchLayer == null) {
            _quickSearchLayer = new JXLayer<JPanel>(_settingsPanel);
            _quickSearchLayer.getGlassPane().setLayout(null);
        }
        return _quickSearchLayer;
    }

    /**
     * May be called before the component exists; the value is kept and applied when the combo box
     * is created.
     */
    public void setLimitationEnabled(final boolean enabled) {
        _limitationEnabled = enabled;
        if (_limitationComboBox != null) {
            _limitationComboBox.setEnabled(enabled);
        }
    }

    /**
     * The flag is set on the calling thread before the task is queued, so selection requests from
     * that moment on are deferred. The task turns lazy loading off, shows the overlay, fetches the
     * datasets on its worker thread and then waits for the event-thread update to finish.
     */
    private Future<Void> reload() {
        _isLoading.set(true);
        return de.galbevo.firstspirit.client.gui.util.GuiUtil.execute(new Callable<Void>() {
            @Override
            public Void call() {
                _tableModel.setLoadEnabled(false);
                EventDispatchThreadHelper.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        _loadingLayerUI.setLocked(true);
                        _loadingLayer.getGlassPane().removeAll();
                        final LoadingIndicator loadingIndicator = new LoadingIndicator(32, true);
                        _loadingLayer.getGlassPane().add(loadingIndicator, BorderLayout.CENTER);
                        _loadingLayer.getGlassPane().revalidate();
                        _loadingLayer.getGlassPane().repaint();
                    }
                });

                // load the data asynchronously
                final List<Dataset> datasets = _settings.getDatasets();
                EventDispatchThreadHelper.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // A selection stored during loading wins over the rows selected before the
                        // reload.
                        Set<Dataset> selection = _selection;
                        if (selection == null) {
                            selection = getSelectedDatasets();
                        }
                        // Renderer cache and selection are cleared before the new datasets go in,
                        // so nothing from the old rows carries over.
                        _renderer.clearCache();
                        _table.clearSelection();
                        _tableModel.load(datasets);
                        _tableModel.setLoadEnabled(true);
                        // The loading flag is cleared before setSelectedDatasets, otherwise the
                        // selection would only be stored again and never applied.
                        _isLoading.set(false);
                        checkSelectionAllowance();
                        // When nothing was selected, the first row is selected if there are rows
                        // and row selection is allowed.
                        if (!selection.isEmpty()) {
                            setSelectedDatasets(selection);
                        } else if (_table.getRowCount() > 0 && _table.getRowSelectionAllowed()) {
                            _table.setRowSelectionInterval(0, 0);
                        }
                        _loadingLayerUI.setLocked(false);
                        _loadingLayer.getGlassPane().removeAll();
                        _loadingLayer.getGlassPane().revalidate();
                        _loadingLayer.getGlassPane().repaint();
                    }
                }, true); // invoke & wait
                // Cleared only after the event-thread update has finished, because of the wait
                // above.
                _reloadFuture = null;
                return null;
            }
        });
    }

    /**
     * Sets the selection to a dataset with the given id if possible. If the dataset is not among the view's
     * loaded datasets, a search filter for the id is set instead.
     * @param id The id of the dataset to select.
     */
    private void setSelectedDataset(final long id) {
        // Queries the entity whose fs_id equals id in the release or current session. If it is
        // among the loaded datasets, its row is selected and scrolled into view; otherwise the
        // same query becomes the search filter.
        if (!_table.getRowSelectionAllowed()) {
            return;
        }
        final SelectImpl select = new SelectImpl(_element.getEntityType().getName(), new Equal("fs_id", id));
        final EntityList entities = _settings.getTemplate().getSchema().getSession(_settings.isRelease()).executeQuery(select);
        if (!entities.isEmpty()) {
            final DatasetProvider provider;

            // The dataset is resolved through the content when the settings have one and through
            // the template otherwise.
            final Object content = _settings.getContent();
            if (content == null) {
                provider = (DatasetProvider) _settings.getTemplate();
            } else {
                provider = (DatasetProvider) content;
            }
            final Dataset dataset = provider.getDataset(entities.get(0));
            // The index in the settings' dataset list is used as the table row, so the rows are
            // taken to be in the same order as that list.
            final int i = _settings.getDatasets().indexOf(dataset);
            if (i != -1) {
                _table.setRowSelectionInterval(i, i);

                final Rectangle cellRect = _table.getCellRect(i, 0, true);
                _table.scrollRectToVisible(cellRect);
                return;
            }
        }

        // The filter's display name is the localized ID label, a colon and the id, for example the
        // label followed by ":42" for id 42.
        final String displayName = _localizationAgent.getMessage("global_Id") + ":" + id;
        _settings.setSearchFilter(select, displayName);
    }

    /**
     * Gives an empty set before the table exists; the HashSet holds each dataset only once.
     */
    private Set<Dataset> getSelectedDatasets() {
        if (_table == null) {
            return Collections.emptySet();
        }
        final Set<Dataset> selection = new HashSet<Dataset>();
        for (final int row : _table.getSelectedRows()) {
            selection.add((Dataset) _table.getValueAt(row, -1));
        }
        return selection;
    }

    /**
     * While loading, the selection is only stored. Otherwise each dataset is mapped to its index
     * in the settings' list, unknown ones are dropped, every row becomes its own interval, and the
     * lowest row is scrolled into view: rows 7 and 3 scroll to 3.
     */
    private void setSelectedDatasets(final Set<Dataset> selection) {
        if (_isLoading.get()) {
            _selection = selection;
        } else {
            _selection = null;

            final Set<Integer> rows = new HashSet<Integer>();
            final List<Dataset> datasets = _settings.getDatasets();
            for (final Dataset dataset : selection) {
                final int indexOf = datasets.indexOf(dataset);
                if (indexOf != -1) {
                    rows.add(indexOf);
                }
            }
            _table.clearSelection();
            Integer scrollTo = null;
            for (final Integer row : rows) {
                scrollTo = scrollTo != null ? Math.min(row, scrollTo) : row;
                _table.getSelectionModel().addSelectionInterval(row, row);
            }
            if (scrollTo != null) {
                _table.scrollRectToVisible(_table.getCellRect(scrollTo, 0, true));
            }
        }
    }

    /**
     * With no display filter, rows can be selected. With one, selection is allowed only when
     * datasets are loaded and the filter accepts the first of them, so an empty list with a filter
     * disallows selection and clears it.
     */
    private void checkSelectionAllowance() {
        final Filter<Object> displayFilter = _selectionFilter;
        if (_table != null) {
            final List<Dataset> datasets = _settings.getDatasets();
            final boolean allow = displayFilter == null || !datasets.isEmpty() && displayFilter.accept(datasets.get(0));

            _table.setRowSelectionAllowed(allow);
            if (!allow) {
                _table.clearSelection();
            }
        }
    }

    /**
     * Provides the currently selected {@code Datasets} in the {@link ContentView}.
     *
     * {@code SelectionAware} is a specialist provided by this view so that other components can check
     * the currently selected dataset values.
     */
    private class DatasetSelectionAware implements SelectionAware {
        /**
         * The copy-on-write list lets listeners be added or removed while notification runs;
         * addIfAbsent keeps one entry per listener.
         */
        private final CopyOnWriteArrayList<SignalListener> _listeners;

        public DatasetSelectionAware() {
            _listeners = new CopyOnWriteArrayList<SignalListener>();
        }

        @Override
        public void addSelectionListener(final SignalListener listener) {
            _listeners.addIfAbsent(listener);
        }

        @Override
        public void removeSelectionListener(final SignalListener listener) {
            _listeners.remove(listener);
        }

        void notifySelectionChanged() {
            for (final SignalListener listener : _listeners) {
                listener.onEvent();
            }
        }

        @Override
        public Collection<Object> getSelection() {
            // Returns a read-only view of a fresh set built from the current rows.
            return Collections.unmodifiableSet((Set) getSelectedDatasets());
        }

        @Override
        public void setSelection(final Collection<Object> selection) {
            // Ignored before the table exists. Any element that is not a Dataset throws before
            // anything is applied, so a mixed collection changes nothing.
            if (_table == null) {
                return;
            }
            final Set<Dataset> datasets = new HashSet<Dataset>();
            for (final Object object : selection) {
                if (object instanceof Dataset) {
                    datasets.add((Dataset) object);
                } else {
                    throw new IllegalArgumentException(object.getClass().getName()
                            + " is not supported by " + DatasetSelectionAware.class.getName());
                }
            }
            setSelectedDatasets(datasets);
        }

        @Override
        public void setDisplayFilter(final Filter<Object> displayFilter) {
            // The new display filter is checked at once, which can clear the current selection.
            _selectionFilter = displayFilter;
            checkSelectionAllowance();
        }

        @Override
        public void setMultiSelectionEnabled(final boolean multiSelectionEnabled) {
            // Only a real change is applied; before the table exists the flag is just stored for
            // createComponent.
            if (_multiSelectionEnabled != multiSelectionEnabled) {
                _multiSelectionEnabled = multiSelectionEnabled;

                if (_table != null) {
                    _table.getSelectionModel().setSelectionMode(_multiSelectionEnabled
                                    ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                    : ListSelectionModel.SINGLE_SELECTION
                    );
                }
            }
        }

    }

    /**
     * Forwards mouse presses, releases and clicks on a tooltip to the component that owns the
     * tooltip.
     */
    private static class ToolTipMouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent e) {
            redispatch(e);
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            redispatch(e);
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            redispatch(e);
        }

        private void redispatch(final MouseEvent e) {
            final Component tooltip = e.getComponent();
            if (tooltip instanceof JToolTip) {
                final JComponent component = ((JToolTip) tooltip).getComponent();
                if (component != null) {
                    de.galbevo.firstspirit.client.gui.util.GuiUtil.redispatch(e, component);
                }
            }
        }
    }

    /**
     * While a scroll bar is dragged, lazy loading in the model is off. Every event cancels the
     * pending re-enable, a final non-adjusting event turns loading on at once, and during a drag a
     * scheduled task with delay 500 turns it on again if no further event comes.
     */
    private class TableAdjustmentListener implements AdjustmentListener {
        private ScheduledFuture<?> _scheduledFuture;
        private boolean _loadEnabled = true;

        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {
            if (_scheduledFuture != null) {
                _scheduledFuture.cancel(true);
                _scheduledFuture = null;
            }
            final boolean loadEnabled = !e.getValueIsAdjusting();
            setLoadEnabled(loadEnabled);

            if (!loadEnabled) {
                _scheduledFuture = de.galbevo.firstspirit.client.gui.util.GuiUtil.schedule(new Runnable() {
                    @Override
                    public void run() {
                        setLoadEnabled(true);
                    }
                }, 500);
            }
        }

        /**
         * Only a change reaches the model, and the visible part of the table is repainted so cells
         * are drawn in the new mode.
         */
        private void setLoadEnabled(final boolean enable) {
            if (_loadEnabled != enable) {
                _loadEnabled = enable;
                _tableModel.setLoadEnabled(enable);
                _table.repaint(_table.getVisibleRect());
            }
        }
    }

    /**
     * Accepts a drop only when it is a copy with a supported flavor and every dragged dataset has
     * the table's entity type; a single mismatch rejects the whole drop.
     */
    private static class DatasetTransferDataHandler implements TransferDataHandler {
        private final EntityType _entityType;
        private final ContentSettings _settings;

        DatasetTransferDataHandler(final EntityType entityType, final ContentSettings settings) {
            _entityType = entityType;
            _settings = settings;
        }

        @Override
        public boolean acceptTransfer(TransferEvent transferEvent) {
            // Must be a copy operation and a supported data flavor
            if (transferEvent.getAction() == DnDConstants.ACTION_COPY && DatasetDndHelper.isDataFlavorSupported(transferEvent)) {
                // Should only contain elements of the same entity type
                final List<TransferDataItem<Dataset>> draggedElements = DatasetDndHelper.getInstance().getDraggedElements(transferEvent);
                if (!draggedElements.isEmpty()) {
                    for (final TransferDataItem<Dataset> item : draggedElements) {
                        final Dataset dataset = item.getData();
                        if (!_entityType.equals(dataset.getEntity().getEntityType())) {
                            transferEvent.reject();
                            return false;
                        }
                    }
                    transferEvent.accept(ActionType.COPY.intValue());
                    return true;
                }
            }
            transferEvent.reject();
            return false;
        }

        @Override
        public boolean consumeTransfer(TransferEvent transferEvent) {
            // Each dropped dataset's entity is copied, its workflow and editor fields are set to
            // null, and the copy is committed through its own session. One reload follows after
            // all copies; an empty drop does nothing and returns false.
            final List<TransferDataItem<Dataset>> transferDataItems = DatasetDndHelper.getInstance().getDraggedElements(transferEvent);
            if (!transferDataItems.isEmpty()) {
                for (final TransferDataItem<Dataset> transferDataItem : transferDataItems) {
                    final Dataset dataset = transferDataItem.getData();
                    final Entity source = dataset.getEntity();
                    final Entity target = source.copy();
                    target.setValue("wf col", null);
                    target.setValue("wf id", null);
                    target.setValue("released by", null);
                    target.setValue("changed by", null);
                    target.getSession().commit();
                }
                _settings.reload();
                return true;
            }
            return false;
        }

        @Override
        public boolean hasTransferLock() {
            // Always reports a lock, and setTransferLock changes nothing.
            return true;
        }

        @Override
        public void setTransferLock(boolean lock) {
        }
    }

    /**
     * Builds one transfer item for each selected row, in the order the table returns the selected
     * rows.
     */
    private static class DatasetTransferDataProvider extends TransferDataProviderAdapter<Dataset> {
        private final SpecialistsBroker _broker;
        private final JTable _table;

        DatasetTransferDataProvider(final SpecialistsBroker broker, final JTable table) {
            _broker = broker;
            _table = table;
        }

        @Override
        public Collection<? extends TransferDataItem<? extends Dataset>> getTransferableDataItems() {
            final Collection<TransferDataItem<Dataset>> items = new ArrayList<TransferDataItem<Dataset>>();
            for (final int selectedRow : _table.getSelectedRows()) {
                final Dataset dataset = (Dataset) _table.getValueAt(selectedRow, -1);
                items.add(IDProviderTransferDataItems.create(dataset, dataset.getProject(), null, _broker));
            }
            return items;
        }
    }

    /**
     * Fills the status bar from the current selection: setUp stores the bar and queues an empty
     * state, and setDatasets rebuilds the whole bar on each call.
     */
    private class ContentStatusbarSettingUp implements StatusbarSettingUp {

        private Statusbar _statusBar;

        @Override
        public void setUp(final Statusbar statusBar) {
            _statusBar = statusBar;
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setDatasets(Collections.<Dataset>emptyList());
                }
            });
        }

        public void setDatasets(final List<Dataset> datasets) {
            // Before setUp there is no bar and updates are dropped.
            if (_statusBar == null) {
                return;
            }
            _statusBar.clear();

            // Only a selection of exactly one dataset shows its task, ID and revision; none or
            // several show an empty ID field.
            final Dataset dataset = datasets.size() == 1 ? datasets.get(0) : null;

            if (dataset != null) {
                IDProviderControls.Status.addTask(_statusBar, dataset, _context);
            }
            _statusBar.addLabel(new Label.Model() {
                @Override
                public void setTool(final Label label) {
                    label.setIcon(IconLibrary.statusBarTableTemplate);
                    label.setText(_context.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Id"));
                }
            });
            _statusBar.addTextField(new TextField.Model() {
                @Override
                public void setTool(final TextField textField) {
                    textField.setCharset(TextField.Charset.NUMBERS);
                    if (dataset != null) {
                        textField.setText(String.valueOf(ContentUtil.getTechnicalId(dataset.getEntity())));
                    }
                }

                @Override
                public void onActivation(final TextField textField) {
                    final String text = textField.getText();
                    // The field accepts only digits, and an entered id is looked up through
                    // setSelectedDataset, which selects it or sets a search filter for it.
                    if (!text.isEmpty()) {
                        setSelectedDataset(Long.parseLong(text));
                    }
                }
            });
            _statusBar.addSpacer();
            if (dataset != null) {
                IDProviderControls.Status.addRevision(_statusBar, dataset, _context, !_settings.isRelease());
            }
            _statusBar.addFiller();
            // The template reference is shown whatever the selection is.
            IDProviderControls.Status.addReference(_statusBar, _element, _context);
        }
    }

}
