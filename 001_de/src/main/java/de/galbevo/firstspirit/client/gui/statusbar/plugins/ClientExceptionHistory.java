/*
 * Collects logged throwables into an ExceptionCollectorModel and shows them in a status bar
 * details tab, where the user checks entries and then copies, exports, saves, sends or discards
 * them. Entries enter through the addLogEntry overloads, and each model change reaches
 * tableChanged, which lazily builds the HistoryViewPanel and refreshes its tab title with the
 * entry count. The panel must sit inside a JDialog: on addNotify it binds keyboard actions on that
 * dialog's root pane, and its key bindings and context menu share the same Action objects. Opening
 * the comment overlay fires a bean property whose listener calls setEnabled(false) on the stored
 * actions and buttons, and each overlay button fires it back to re-enable them.
 */
package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.statusbar.StatusBarPluginExtension;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollectorImpl.ExceptionCollectorModel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.util.ScreenUtil;
import de.galbevo.firstspirit.client.report.ClientReportingAgentImpl;
import de.galbevo.firstspirit.client.report.ClientXmlReportDataImpl;
import de.galbevo.firstspirit.common.DeadLockDetector;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.report.Report;
import de.galbevo.firstspirit.report.XmlReportData;
import de.galbevo.firstspirit.report.XmlSystemReportImpl;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * Status bar plugin that owns the entry model and listens to it, so the details tab title follows
 * the number of entries.
 */
public class ClientExceptionHistory
        implements StatusBarPluginExtension, TableModelListener {

    /**
     * Class handed to Logging as the log category for every error and debug message written in
     * this file.
     */
    private final static Class<?> LOGGER = ClientExceptionHistory.class;

    private final static DateFormat DATE_TIME_INSTANCE = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /**
     * Same icon object that getIcon returns; used for the lazily created label.
     */
    private final static ImageIcon WARNING_SEEN_ICON = IconLibrary.statusBarWaring_disabled;

    /**
     * Cast to GuiHost when the details view is built, so the host must be a GuiHost by the time
     * getDetailsView first runs.
     */
    private final Host _host;
    private final ExceptionCollectorModel _model;
    /**
     * Set by start and cleared by stop; only isRunning reads it, and nothing else in this class
     * branches on it.
     */
    private final AtomicBoolean _isRunning;
    /**
     * Built lazily by getDetailsView, which may run first from tableChanged rather than from the
     * status bar.
     */
    private HistoryViewPanel _detailsView;
    /**
     * Built lazily by getLabel.
     */
    private JLabel _label;

    /**
     * Constructs the exception collector.
     *
     * @param host to access the interface and its resource bundle
     */
    public ClientExceptionHistory(final Host host) {
        _host = host;
        _model = new ExceptionCollectorModel();
        // Registering here routes every add or removal in the model to tableChanged, which keeps
        // the tab title count current.
        _model.addTableModelListener(this);
        _isRunning = new AtomicBoolean(false);
    }

    /**
     * Puts a message wrapped into a new throwable into the collector.
     *
     * @param message for documentation to tell the user what's the problem is about
     */
    @SuppressWarnings("UnusedDeclaration")
    public void addLogEntry(final String message) {
        // Wraps the text in a new Throwable, so the entry carries a stack trace captured at this
        // call site.
        addLogEntry(new Throwable(message));
    }

    /**
     * Puts a throwable with empty detail message into the collector.
     *
     * @param throwable is the cause of an exception
     */
    @SuppressWarnings("UnusedDeclaration")
    public void addLogEntry(final Throwable throwable) {
        // Delegates to the model, which stores the entry and fires the change that updates the tab
        // title.
        _model.add(throwable);
    }

    /**
     * Puts a throwable with detail message into the collector.
     *
     * @param throwable is the cause of an exception
     * @param message   a additional information string
     */
    @SuppressWarnings("UnusedDeclaration")
    public void addLogEntry(final String message, final Throwable throwable) {
        _model.add(message, throwable);
    }

    /**
     * Puts a Throwable with detail message into the collector.
     *
     * @param sessionId  of the connection that logged the exception
     * @param clientInfo information about the client
     * @param message    tell the user what's the exception is about
     * @param throwable  is an exception that originally was logged
     * @param timestamp  when the exception was logged
     */
    public void addLogEntry(final long sessionId, final String clientInfo, final String message, final Throwable throwable, final long timestamp) {
        // Passes all five values to the model unchanged, so the entry keeps the caller's session,
        // client info and timestamp.
        _model.add(sessionId, clientInfo, message, throwable, timestamp);
    }

    /**
     * @param logEntry has entry to display
     */
    public void addLogEntry(final LogEntry logEntry) {
        _model.add(logEntry);
    }

    /**
     * If entry were changed this method is called.
     *
     * @param e what has changed
     */
    @Override
    public void tableChanged(final TableModelEvent e) {
        // getDetailsView creates the panel on first use, so the first model change builds the
        // hidden view even if it was never shown; updateTabTitle returns early when no tabbed pane
        // is found.
        JPanel detailsView = getDetailsView();
        if (detailsView != null) {
            ((HistoryViewPanel) detailsView).updateTabTitle();
        }

    }

    @Override
    public String getName() {
        // Also the base text of the tab title that updateTabTitle composes with the entry count.
        return _host.getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionHistory_Title");
    }

    @Override
    public JComponent getComponent() {
        // Returns null: this plugin supplies no component of its own for the status bar.
        return null;
    }

    @Override
    public JPanel getDetailsView() {
        if (_detailsView == null) {
            // Built hidden; the panel's key bindings are installed later, when addNotify runs
            // after it joins a window.
            _detailsView = new HistoryViewPanel((GuiHost) _host, _model);
            _detailsView.setVisible(false);
        }

        return _detailsView;
    }

    @Override
    public Icon getIcon() {
        // updateTabTitle finds this plugin's tab by comparing against this icon, so a tab added
        // with another icon is not retitled.
        return IconLibrary.statusBarWaring_disabled;
    }

    @Override
    public int getTabIndex() {
        // Position 1; the close command selects getTabIndex() - 1, which is tab 0.
        return 1;
    }

    @Override
    public void start() {
        _isRunning.set(true);
    }

    @Override
    public boolean isRunning() {
        return _isRunning.get();
    }

    @Override
    public void stop() {
        _isRunning.set(false);
    }

    @Override
    public float getAlignmentX() {
        return 0;
    }

    @Override
    public float getAlignmentY() {
        return 0.05f;
    }

    @Override
    public void setParent(final StatusBarPluginExtension parent) { }

    /**
     * Fired true when the comment overlay opens and false when any overlay button closes it; the
     * panel listens to it to toggle its actions and buttons.
     */
    public static final String BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE = "commentsPanelVisible";

    /**
     * Fired from false to true when the close action or the close command hides the panel's
     * window.
     */
    public static final String BEAN_PROPERTY_WINDOW_CLOSING = "close";

    /**
     * Details tab content: a table of entries with a checkbox column and a stack trace column, a
     * gray separator line and a button row; getRootPane casts the window ancestor to JDialog, so
     * the panel works only inside a dialog.
     */
    class HistoryViewPanel
            extends JPanel
            implements ActionListener, PropertyChangeListener {

        /**
         * Fixed height applied to every table row.
         */
        public static final int COLLAPSED_TABLE_ROW_HEIGHT = 90;

        /**
         * Keys for _actions and the root pane's ActionMap; the ACTION_COMMAND_ constants that
         * follow are button command strings dispatched in actionPerformed, a separate namespace
         * even where the text is equal.
         */
        private static final String ACTION_CLOSE_ON_ESC = "ESC";

        private static final String ACTION_SELECT_ALL = "SELECT_ALL";

        private static final String ACTION_DESELECT_ALL = "DESELECT_ALL";

        private static final String ACTION_ZIP_REPORT = "ZIP_REPORT";

        private static final String ACTION_COMMAND_CLOSE = "CLOSE";

        private static final String ACTION_COMMAND_SEND = "SEND";

        private static final String ACTION_COMMAND_SAVE = "SAVE";

        private static final String ACTION_COMMAND_SEEN = "SEEN";

        private static final String ACTION_COMMAND_CLIPBOARD = "REPORT";

        private static final String ACTION_COMMAND_SELECT_ALL = "SELECT_ALL";

        private static final String ACTION_COMMAND_DESELECT_ALL = "DESELECT_ALL";

        private static final String ACTION_COMMAND_ZIP_REPORT = "ZIP_REPORT";

        /**
         * Filled by installActions; the same Action objects sit in the root pane's ActionMap and
         * on the context menu items, so setEnabled on one entry affects both key binding and menu.
         */
        private final Map<String, Action> _actions;

        /**
         * Filled by getButtonsPanel, keyed by command string; enableButtons walks it to toggle
         * every button at once.
         */
        private final Map<String, AbstractButton> _buttons;

        /**
         * Created in the constructor, after the superclass constructor has run.
         */
        private final PropertyChangeSupport _propertyChangeSupport;

        private JTable _table;

        private final GuiHost _host;

        private final ExceptionCollectorModel _model;

        private JScrollPane _scrollPane;

        private JPanel _buttonsPanel;

        private JPanel _commentPanel;

        /**
         * True while the comment overlay is showing; set together with each
         * BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE event.
         */
        private boolean _commentsPanelVisible;

        /**
         * Set to true by both close paths right before BEAN_PROPERTY_WINDOW_CLOSING is fired.
         */
        private boolean _closeProperty;

        private HistoryViewPanel(final GuiHost host, final ExceptionCollectorModel model) {
            _host = host;
            _model = model;
            _actions = new HashMap<String, Action>();
            _buttons = new HashMap<String, AbstractButton>();
            _propertyChangeSupport = new PropertyChangeSupport(this);
            // Builds the layout, table and buttons only; key bindings need the dialog's root pane
            // and are left to addNotify.
            initGui();
            requestFocusInWindow();
        }

        @Override
        public void addNotify() {
            // super.addNotify first places the panel in its window, which getRootPane relies on
            // inside installActions.
            super.addNotify();
            installActions();
            // Runs on every addNotify, so each time the panel is added to a displayable hierarchy
            // the bindings and listeners are installed again.
            installListener();
            updateTabTitle();
        }

        /**
         * Rewrites this plugin's tab title with the current entry count; called from tableChanged
         * and addNotify.
         */
        public void updateTabTitle() {
            final JTabbedPane tabbedPane = getTabbedPane();
            if (tabbedPane == null) { return; }
            // Tabs are matched by the icon object from getIcon; -1 means the tab is not there and
            // nothing is changed.
            final int index = tabbedPane.indexOfTab(getIcon());
            if (index != -1) {
                // The index is captured now and the title is set later on the event queue; with 3
                // entries the title becomes the plugin name, two spaces and "(3)".
                EventQueue.invokeLater(
                        new Runnable() {
                            @Override
                            public void run() {
                                String title = ClientExceptionHistory.this.getName();
                                tabbedPane.setTitleAt(index, title + "  (" + _model.size() + ')');
                            }
                        }
                );
            }
        }

        private JTabbedPane getTabbedPane() {
            // getDetailsView returns this same panel once it exists, so this finds the tabbed pane
            // holding this panel.
            return GuiUtil.getTabbedPaneForTab(getDetailsView());
        }

        /**
         * Creates the four keyboard-capable actions, keeps them in _actions for menus and
         * forwarding, and binds them to keys on the dialog's root pane.
         */
        private void installActions() {
            Action closeOnEscapeAction = new AbstractAction() {
                private static final long serialVersionUID = 0L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Hides the window holding the panel rather than disposing it, so the dialog
                    // can be shown again with its state intact.
                    Window window = SwingUtilities.windowForComponent(HistoryViewPanel.this);
                    window.setVisible(false);
                    _closeProperty = true;
                    firePropertyChange(BEAN_PROPERTY_WINDOW_CLOSING, false, _closeProperty);
                }
            };
            // The NAME value is the text shown when the action is put on a context menu item.
            closeOnEscapeAction.putValue(Action.NAME, getResourceBundle().getString("global_Close"));
            _actions.put(ACTION_CLOSE_ON_ESC, closeOnEscapeAction);

            Action selectAllAction = new AbstractAction() {
                private static final long serialVersionUID = 0L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    _model.selectAll(true);
                }
            };
            selectAllAction.putValue(Action.NAME, getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_SelectAll"));
            _actions.put(ACTION_SELECT_ALL, selectAllAction);

            Action deselectAllAction = new AbstractAction() {
                private static final long serialVersionUID = 0L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    _model.selectAll(false);
                }
            };
            deselectAllAction.putValue(Action.NAME, getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_DeselectAll"));
            _actions.put(ACTION_DESELECT_ALL, deselectAllAction);

            Action zipReportAction = new AbstractAction() {
                private static final long serialVersionUID = 0L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    exportReport();
                }
            };
            zipReportAction.putValue(Action.NAME, getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ZipReport"));
            _actions.put(ACTION_ZIP_REPORT, zipReportAction);

            // getRootPane is overridden below to return the enclosing JDialog's root pane, so the
            // bindings apply to the whole dialog.
            JRootPane jRootPane = getRootPane();
            ActionMap actions = jRootPane.getActionMap();
            InputMap input = jRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            // register key bindings
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_CLOSE_ON_ESC);
            actions.put(ACTION_CLOSE_ON_ESC, closeOnEscapeAction);
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK), ACTION_SELECT_ALL);
            actions.put(ACTION_SELECT_ALL, selectAllAction);
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), ACTION_DESELECT_ALL);
            actions.put(ACTION_DESELECT_ALL, deselectAllAction);
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), ACTION_ZIP_REPORT);
            actions.put(ACTION_ZIP_REPORT, zipReportAction);
            jRootPane.setActionMap(actions);
            // The map filled with window-scope bindings is also installed as the ancestor-of-focus
            // map of the root pane.
            jRootPane.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, input);
        }

        private void installListener() {
            // The panel listens to its own overlay property, so opening the overlay disables its
            // controls through propertyChange.
            addPropertyChangeListener(BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE, this);
            _table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent e) {
                    // Only a right-button release opens the menu; other buttons and presses are
                    // left to the table.
                    if (SwingUtilities.isRightMouseButton(e)) {
                        showBaseContextMenu(e);
                    }
                }
            });
        }

        @Override
        public JRootPane getRootPane() {
            // Throws ClassCastException when the window ancestor is not a JDialog, and
            // NullPointerException when there is none.
            return ((JDialog) SwingUtilities.getWindowAncestor(this)).getRootPane();
        }

        /**
         * Lays out the panel as a TableLayout grid and builds the table over the shared model.
         */
        private void initGui() {
            final double border = 15;
            final double rowsGap = 20;
            final double colsGap = 10;
            // Columns are 15 px, fill, 15 px; rows are 15 px, fill for the table, a 50 px gap, a 1
            // px separator, 20 px, the preferred-height button row and 15 px.
            final double size[][] =
                    { { border, TableLayoutConstants.FILL, border },
                            { border, TableLayoutConstants.FILL, 50, 1, rowsGap, TableLayout.PREFERRED, border } };
            final LayoutManager tbl = new TableLayout(size);
            this.setLayout(tbl);

            // Client properties read by the Synthetica look and feel for opacity inside tabbed
            // panes.
            this.putClientProperty("Synthetica.tabbedPane.keepOpacity", true);
            this.putClientProperty("Synthetica.tabbedPane.keepChildrenOpacity", false);

            // The table reads the model directly, so model changes repaint it without extra
            // wiring.
            _table = new JTable(_model) {
                @Override
                public boolean getScrollableTracksViewportHeight() {
                    final Container viewport = getParent();
                    // Stretches the table to the viewport only when its parent is a JViewport and
                    // its preferred height is less than the viewport's, e.g. 180 px of rows in a
                    // 400 px viewport; otherwise it keeps its own height.
                    return viewport instanceof JViewport && getPreferredSize().height < viewport.getHeight();
                }
            };

            _table.putClientProperty("Synthetica.tabbedPane.keepOpacity", true);
            _table.setOpaque(false);
            // Every row gets the fixed 90 px height regardless of how long the stack trace text
            // is.
            _table.setRowHeight(COLLAPSED_TABLE_ROW_HEIGHT);
            // One row selected at a time and whole rows only, since the checkboxes, not the
            // selection, choose which entries the commands act on.
            _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            _table.setCellSelectionEnabled(false);
            _table.setRowSelectionAllowed(true);

            // Column 0 holds the checkbox; the same renderer class serves as editor so clicks
            // toggle it, and the width is pinned to 25 px by equal min, preferred and max.
            final TableColumn column0 = _table.getColumnModel().getColumn(0);
            column0.setCellEditor(new StackTraceDetailRenderer.BooleanRenderer());
            column0.setCellRenderer(new StackTraceDetailRenderer.BooleanRenderer());
            column0.setPreferredWidth(25);
            column0.setMaxWidth(25);
            column0.setMinWidth(25);
            final TableColumn column1 = _table.getColumnModel().getColumn(1);

            // Editor and renderer are two separate StackTraceDetailRenderer instances built with
            // the same host, table and icon.
            column1.setCellEditor(new StackTraceDetailRenderer(_host, _table, IconLibrary.statusBarWaring_disabled));
            column1.setCellRenderer(new StackTraceDetailRenderer(_host, _table, IconLibrary.statusBarWaring_disabled));

            _table.setShowGrid(false);
            _table.setRowMargin(9);
            // No header, and a 9 px row margin with no grid lines.
            _table.setTableHeader(null);

            // The table is wrapped in a BorderLayout panel, so the panel, not the table, is the
            // scroll pane's view.
            final JPanel panel = new JPanel(new BorderLayout());
            panel.add(_table, BorderLayout.CENTER);
            _scrollPane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            _scrollPane.setBorder(null);

            // One-pixel gray line filling the 1 px layout row between the table and the buttons.
            JComponent linePanel = new JPanel();
            linePanel.setOpaque(true);
            linePanel.putClientProperty("Synthetica.tabbedPane.keepOpacity", true);
            linePanel.setPreferredSize(new Dimension(getPreferredSize().width, 1));
            linePanel.setBackground(Color.GRAY);

            add(_scrollPane, "1, 1, 1, 1");
            // Spans columns 0 to 2 so the line runs across the borders as well.
            add(linePanel, "0, 3, 2, 3");
            add(getButtonsPanel(), "1, 5, 1, 5");
        }

        /**
         * Built once and cached; each button is also stored in _buttons under its command string
         * and reports to actionPerformed.
         */
        private Component getButtonsPanel() {
            if (_buttonsPanel == null) {
                _buttonsPanel = new JPanel();
                final double border = 0;
                final double rowsGap = 5;
                final double colsGap = 10;
                // Columns are a 30 px indent, the left icon buttons, a gap, a fill column that
                // pushes the rest right, the send button, a gap, the close button; rows are 0 px,
                // preferred height, 12 px.
                final double[][] size =
                        { { 30, TableLayout.PREFERRED, colsGap, TableLayout.FILL, colsGap, TableLayout.PREFERRED, colsGap,
                                TableLayout.PREFERRED, border },
                                { border, TableLayout.PREFERRED, 12 } };

                final LayoutManager tbl = new TableLayout(size);
                _buttonsPanel.setLayout(tbl);

                // Icon buttons packed left with no gaps between them.
                JPanel leftButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                leftButtonsPanel.setBackground(Color.GRAY);
                leftButtonsPanel.repaint();

                AbstractButton clipboardButton = new StoreHoverButton(IconLibrary.copyToClipboard);
                clipboardButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_CopyToClipboard"));
                clipboardButton.setActionCommand(ACTION_COMMAND_CLIPBOARD);
                clipboardButton.addActionListener(this);
                leftButtonsPanel.add(clipboardButton);
                _buttons.put(ACTION_COMMAND_CLIPBOARD, clipboardButton);

                AbstractButton saveButton = new StoreHoverButton(IconLibrary.CST_save_normal);
                saveButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_GenerateReport"));
                saveButton.setActionCommand(ACTION_COMMAND_SAVE);
                saveButton.addActionListener(this);
                leftButtonsPanel.add(saveButton);
                _buttons.put(ACTION_COMMAND_SAVE, saveButton);

                AbstractButton selectAllButton = new StoreHoverButton(IconLibrary.selectAll);
                selectAllButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_SelectAll"));
                selectAllButton.setActionCommand(ACTION_COMMAND_SELECT_ALL);
                selectAllButton.addActionListener(this);
                leftButtonsPanel.add(selectAllButton);
                _buttons.put(ACTION_COMMAND_SELECT_ALL, selectAllButton);

                AbstractButton deselectAllButton = new StoreHoverButton(IconLibrary.deselectAll);
                deselectAllButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_DeselectAll"));
                deselectAllButton.setActionCommand(ACTION_COMMAND_DESELECT_ALL);
                deselectAllButton.addActionListener(this);
                leftButtonsPanel.add(deselectAllButton);
                _buttons.put(ACTION_COMMAND_DESELECT_ALL, deselectAllButton);

                // Trash button with the "clear" tooltip; its SEEN command sends a report to the
                // server and then removes the checked entries.
                AbstractButton seenButton = new StoreHoverButton(IconLibrary.TRASH);
                seenButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionHistory_clear"));
                seenButton.setActionCommand(ACTION_COMMAND_SEEN);
                seenButton.addActionListener(this);
                leftButtonsPanel.add(seenButton);
                _buttons.put(ACTION_COMMAND_SEEN, seenButton);

                // Column 1 of the button grid, left aligned and vertically centered.
                _buttonsPanel.add(leftButtonsPanel, "1, 1, 1, 1, L, C");

                // Enabled state is computed from the model on each query: true only when the model
                // has entries and at least one is checked.
                final AbstractButton sendButton = new FsButton(getResourceBundle().getString("de.galbevo.firstspirit.chat.sendMessageMsg")) {

                    @Override
                    public boolean isEnabled() {
                        return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
                    }
                };
                // Widened by 75 px beyond its natural width; the close button gets the same
                // treatment.
                sendButton.setPreferredSize(new Dimension(sendButton.getPreferredSize().width + 75, sendButton.getPreferredSize().height));
                sendButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_SendToServerTooltip"));
                sendButton.setActionCommand(ACTION_COMMAND_SEND);
                sendButton.addActionListener(this);
                _buttonsPanel.add(sendButton, "5, 1, 5, 1, R, C");
                _buttons.put(ACTION_COMMAND_SEND, sendButton);

                final AbstractButton closeButton = new FsButton(getResourceBundle().getString("global_Close"));
                closeButton.setPreferredSize(new Dimension(closeButton.getPreferredSize().width + 75, closeButton.getPreferredSize().height));
                closeButton.setToolTipText(getResourceBundle().getString("global_Close"));
                closeButton.setActionCommand(ACTION_COMMAND_CLOSE);
                closeButton.addActionListener(this);
                _buttons.put(ACTION_COMMAND_CLOSE, closeButton);
                _buttonsPanel.add(closeButton, "7, 1, 7, 1, R, C");
            }
            return _buttonsPanel;
        }

    /**
     * Looks up an action by key in the root pane's ActionMap, which holds entries only after
     * installActions has run.
     */
    private ActionListener getRootPaneAction(final Object actionCommand) {
        return getRootPane().getActionMap().get(actionCommand);
    }

    /**
     * Dispatches button commands by their command string; unknown commands do nothing.
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        String cmd = actionEvent.getActionCommand();
        if (ACTION_COMMAND_CLOSE.equals(cmd)) {
            // Runs the Escape action first, which hides the window and fires the closing property,
            // then switches the tabbed pane to tab 0 and fires the closing property again.
            getRootPaneAction(ACTION_CLOSE_ON_ESC).actionPerformed(actionEvent);
            JTabbedPane tabbedPane = getTabbedPane();
            tabbedPane.setSelectedIndex(getTabIndex() - 1);
            _closeProperty = true;
            firePropertyChange(BEAN_PROPERTY_WINDOW_CLOSING, false, _closeProperty);
        } else if (ACTION_COMMAND_SAVE.equals(cmd)) {
            // Opens the comment overlay; the report is built only when the user presses one of its
            // buttons.
            showCommentTextArea();
        } else if (ACTION_COMMAND_SEEN.equals(cmd)) {
            // Builds a report from the checked entries with a fixed comment text and writes its
            // file to the server's ReportingManager.
            Report systemReport = createReport("automatically generated report data.");

            ServerConnection serverConnection = (ServerConnection) _host.getConnection();
            // Thrown on the event thread before anything is sent or removed, so the entries stay
            // when there is no connection.
            if (serverConnection == null) { throw new IllegalStateException("Could not submit report. Not connected to FirstSpirit-Server."); }

            ReportingManager reportingManager = serverConnection.getManager(ReportingManager.class);

            // Nothing is sent when toFile gives null or a path that is not a regular file, but the
            // entries are still removed below.
            File report = systemReport.toFile();
            if (report != null && report.isFile()) {
                try {
                    // The stream is closed in finally even when writeReport throws; an IOException
                    // from either step is only logged.
                    FixedLengthInputStream fixedLengthInputStream = FixedLengthInputStream.create(report);
                    try {
                        reportingManager.writeReport(fixedLengthInputStream, systemReport.getName());
                    } finally {
                        IoUtil.safeClose(fixedLengthInputStream);
                    }
                } catch (IOException e1) {
                    Logging.logError("Failed to send error report: " + e1, e1, LOGGER);
                }
            }

            // Renderer caches are cleared while the entries are still checked in the model; after
            // removal getCheckedEntries would no longer list them.
            for (LogEntry logEntry : getModel().getCheckedEntries()) {
                StackTraceDetailRenderer.clearCache(logEntry);
            }
            moveEntriesAndClear();
        } else if (ACTION_COMMAND_CLIPBOARD.equals(cmd)) {
            // Copies only the checked entries.
            ClipboardLogEntryExporter.export(_model.getCheckedEntries());
        } else if (ACTION_COMMAND_DESELECT_ALL.equals(cmd)) {
            // These three forward to the stored actions by calling actionPerformed directly, which
            // does not consult the action's enabled state.
            _actions.get(ACTION_DESELECT_ALL).actionPerformed(actionEvent);
        } else if (ACTION_COMMAND_SELECT_ALL.equals(cmd)) {
            _actions.get(ACTION_SELECT_ALL).actionPerformed(actionEvent);
        } else if (ACTION_COMMAND_ZIP_REPORT.equals(cmd)) {
            _actions.get(ACTION_ZIP_REPORT).actionPerformed(actionEvent);
        } else if (ACTION_COMMAND_SEND.equals(cmd)) {
            // Sending runs off the event thread through GuiUtil.execute; removal of the checked
            // entries is queued back to the event thread once sendErrorReport returns.
            GuiUtil.execute(new Runnable() {
                @Override
                public void run() {
                    ClientReportingAgentImpl.INSTANCE.sendErrorReport();
                    EventDispatchThreadHelper.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            moveEntriesAndClear();
                        }
                    });
                }

            });
        }

    }

        /**
         * Removes the checked entries; when none remain it shows the outer label and clears the
         * renderer cache with a null argument.
         */
        private void moveEntriesAndClear() {
            getModel().removeCheckedEntries();
            if (getModel().isEmpty()) {
                setNoEntryAvailable();
                StackTraceDetailRenderer.clearCache(null);
            }
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE.equals(evt.getPropertyName())) {
                // Opening the overlay (true) disables controls and closing it (false) re-enables
                // them; the value is always a Boolean because this class fires it with boolean
                // arguments.
                boolean newState = (Boolean) evt.getNewValue();
                enableActions(!newState);
                enableButtons(!newState);
            }
        }

        @Override
        public void addPropertyChangeListener(final PropertyChangeListener listener) {
            // Guarded because the field is assigned only after the superclass constructor has run,
            // and any call made during that constructor would see null.
            if (_propertyChangeSupport != null) {
                _propertyChangeSupport.addPropertyChangeListener(listener);
            }
        }

        @Override
        public void removePropertyChangeListener(final PropertyChangeListener listener) {
            if (_propertyChangeSupport != null) {
                _propertyChangeSupport.removePropertyChangeListener(listener);
            }
        }

        /**
         * Applies the same enabled state to each stored action, which also changes the key
         * bindings and menu items built from them.
         */
        private void enableActions(final boolean enabled) {
            for (Map.Entry<String, Action> entry : _actions.entrySet()) {
                entry.getValue().setEnabled(enabled);
            }

        }

        /**
         * The send button overrides isEnabled, so its displayed state keeps following the model
         * rather than this flag.
         */
        private void enableButtons(final boolean enabled) {
            for (Map.Entry<String, AbstractButton> entry : _buttons.entrySet()) {
                entry.getValue().setEnabled(enabled);
            }
        }

        private ExceptionCollectorModel getModel() {
            // The table was built over _model, so this returns that same object.
            return (ExceptionCollectorModel) _table.getModel();
        }

        /**
         * Throws IllegalStateException when no host was given, before any bundle lookup.
         */
        private ResourceBundle getResourceBundle() {
            if (getHost() == null) { throw new IllegalStateException("host should not be null."); }
            return getHost().getResourceBundle();
        }

        public GuiHost getHost() {
            return _host;
        }

        /**
         * Builds a fresh menu on each right click; items reuse the stored actions, so their
         * enabled state matches the keyboard bindings.
         */
        public void showBaseContextMenu(final MouseEvent event) {

            JPopupMenu popup = new JPopupMenu();

            popup.add(getSelectAllItem());
            popup.add(getDeselectAllItem());
            popup.add(getZipItem());
            popup.addSeparator();
            popup.add(getCloseItem());
            popup.add(getSendReportItem());
            popup.show(this, event.getX(), event.getY());
        }

        public JMenuItem getSelectAllItem() {
            JMenuItem item = new JMenuItem();
            item.setAction(_actions.get(ACTION_SELECT_ALL));
            return item;
        }

        public JMenuItem getDeselectAllItem() {
            JMenuItem item = new JMenuItem();
            item.setAction(_actions.get(ACTION_DESELECT_ALL));
            return item;
        }

        public JMenuItem getCloseItem() {
            JMenuItem item = new JMenuItem();
            item.setAction(_actions.get(ACTION_CLOSE_ON_ESC));
            return item;
        }

        private JMenuItem getSendReportItem() {
            // Enabled only when the model has entries and at least one is checked; it sends the
            // error report but, unlike the send button, does not remove any entries afterwards.
            AbstractAction dropAllAction =
                    new AbstractAction(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorThumbnail_Remove")) {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public boolean isEnabled() {
                            return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
                        }

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Runs sendErrorReport off the event thread through GuiUtil.execute.
                            GuiUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ClientReportingAgentImpl.INSTANCE.sendErrorReport();
                                }
                            });
                        }
                    };
            return new JMenuItem(dropAllAction);
        }

        public JMenuItem getZipItem() {
            JMenuItem item = new JMenuItem();
            item.setAction(_actions.get(ACTION_ZIP_REPORT));
            return item;
        }

        /**
         * Builds a report from the checked entries with "-" as comment and hands the resulting
         * file to SaveAsAction; any failure is logged at debug level only.
         */
        void exportReport() {
            try {
                final XmlReportData reportData = new ClientXmlReportDataImpl(getHost(), _model.getCheckedEntries());
                Report report = new XmlSystemReportImpl(getHost(), reportData);
                report.setCreator(getAuthor());
                report.setTimeStamp(System.currentTimeMillis());
                report.setComment("-");
                // Same thread dump call as createReport, given an empty ThreadInfo array.
                String dumpString = DeadLockDetector.DeadLockMonitor.dumpAll(new ThreadInfo[0]);
                report.setThreadDump(dumpString);
                final File exportFile = report.toFile();
                new SaveAsAction(exportFile);
            } catch (Exception ex) {
                Logging.logDebug("Report generation failed.", ex, LOGGER);
            }
        }

        /**
         * Builds the comment overlay once, then on every call shows it and fires
         * BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE, which disables the panel's actions and buttons
         * until an overlay button hides it.
         */
        public void showCommentTextArea() {
            if (_commentPanel == null) {
                // The overlay goes onto the root pane's layered pane, so it floats above the table
                // instead of joining the panel's layout.
                final JRootPane jRootPane = SwingUtilities.getRootPane(this);
                final JLayeredPane jLayeredPane = jRootPane.getLayeredPane();

                _commentPanel = new JPanel(new BorderLayout());
                _commentPanel.setOpaque(true);
                _commentPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
                // Sized 45 px narrower than the panel and 220 px high; for a 600 px wide panel
                // that is 555 by 220.
                _commentPanel.setSize(new Dimension(getBounds().width - 45, 220));

                final JScrollPane scrollPane = new JScrollPane();
                scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

                final FsTextArea textArea = new FsTextArea();
                textArea.setName("textArea");
                textArea.setBorder(BorderFactory.createTitledBorder(getHost().getResourceBundle().getString(
                        "fs-resource.fs.client.report.SystemReport_Comment")));
                textArea.setEditable(true);
                textArea.setRows(6);
                textArea.setColumns(10);

                scrollPane.setViewportView(textArea);

                _commentPanel.add(scrollPane, BorderLayout.CENTER);

                final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
                // Show button: hides the overlay, builds a report with the typed comment and opens
                // it; a failed build is logged and nothing is opened.
                final AbstractButton okBtn = new FsButton(getHost().getResourceBundle().getString("fs-resource.global_Show"));
                okBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Each overlay button hides the overlay and fires the property back to
                        // false before its own work, so the panel's controls come back even if
                        // that work fails.
                        _commentPanel.setVisible(false);
                        _commentsPanelVisible = false;
                        firePropertyChange(BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE, true, _commentsPanelVisible);
                        Report report = null;
                        try {
                            report = createReport(textArea.getText());
                        } catch (final Exception ex) {
                            Logging.logError("Report generation failed.", ex, LOGGER);
                        }
                        if (report != null) {
                            openReport(report);
                        }
                    }
                });
                // Show and Save start disabled and become usable only once the comment has text.
                okBtn.setEnabled(false);
                buttonPanel.add(okBtn);

                // Save button: builds a report with the typed comment and hands its file to
                // SaveAsAction; failures are logged at debug level only.
                final AbstractButton saveBtn = new FsButton(getHost().getResourceBundle().getString("fs-resource.global_Save"));
                saveBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        _commentPanel.setVisible(false);
                        _commentsPanelVisible = false;
                        firePropertyChange(BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE, true, _commentsPanelVisible);
                        try {
                            final Report report = createReport(textArea.getText());
                            new SaveAsAction(report.toFile());
                        } catch (final Exception ex) {
                            Logging.logDebug("Report generation failed.", ex, LOGGER);
                        }
                    }
                });
                saveBtn.setEnabled(false);
                buttonPanel.add(saveBtn);

                final AbstractButton cancelBtn = new FsButton(getHost().getResourceBundle().getString("global_Cancel"));
                cancelBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        _commentPanel.setVisible(false);
                        _commentsPanelVisible = false;
                        firePropertyChange(BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE, true, _commentsPanelVisible);
                    }
                });
                buttonPanel.add(cancelBtn);

                _commentPanel.add(buttonPanel, BorderLayout.SOUTH);

                // Show and Save follow whether the comment is empty; an insertion always leaves
                // text, so it enables both without checking.
                textArea.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        okBtn.setEnabled(true);
                        saveBtn.setEnabled(true);
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        if (textArea.getText().length() > 0) {
                            okBtn.setEnabled(true);
                            saveBtn.setEnabled(true);
                        } else {
                            okBtn.setEnabled(false);
                            saveBtn.setEnabled(false);
                        }
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        if (textArea.getText().length() > 0) {
                            okBtn.setEnabled(true);
                            saveBtn.setEnabled(true);
                        } else {
                            okBtn.setEnabled(false);
                            saveBtn.setEnabled(false);
                        }
                    }
                });

                Window window = SwingUtilities.getWindowAncestor(this);
                // Placed 20 px from the left and 280 px above the window's bottom edge; a 700 px
                // high window puts it at y = 420.
                _commentPanel.setLocation(20, window.getHeight() - 280);
                // POPUP_LAYER keeps the overlay above the panel's ordinary content.
                jLayeredPane.add(_commentPanel, JLayeredPane.POPUP_LAYER);
            }
            // Reached on every call, including when the overlay already exists, so the typed text
            // from an earlier use is kept.
            _commentPanel.setVisible(true);
            _commentsPanelVisible = true;
            firePropertyChange(BEAN_PROPERTY_COMMENTS_PANEL_VISIBLE, false, _commentsPanelVisible);
        }

        /**
         * Builds a report over the currently checked entries with the current user as creator, the
         * current time, the given comment and a thread dump.
         */
        private Report createReport(final String comment) {
            final XmlReportData reportData = new ClientXmlReportDataImpl(getHost(), _model.getCheckedEntries());
            Report report = new XmlSystemReportImpl(getHost(), reportData);
            report.setCreator(getAuthor());
            report.setTimeStamp(System.currentTimeMillis());
            report.setComment(comment);
            String dumpString = DeadLockDetector.DeadLockMonitor.dumpAll(new ThreadInfo[0]);
            report.setThreadDump(dumpString);
            return report;
        }

        /**
         * Writes the report with create and asks the OS agent to open the resulting file; a null
         * file opens nothing.
         */
        private void openReport(final Report report) {
            File file;
            try {
                // The host status is set to waiting for the duration and restored in finally, so
                // it is reset even when creation or opening throws.
                _host.setStatus(GuiHost.STATUS_WAITING);
                file = report.create();
                if (file != null) {
                    final GuiHostDelegatingSpecialistsBroker guiHostBroker = GuiHostDelegatingSpecialistsBroker.from(getHost());
                    OSAgent osAgent = guiHostBroker.requireSpecialist(OSAgent.TYPE);
                    osAgent.openFile(file.getAbsolutePath());
                }
            } catch (Exception e) {
                Logging.logError("Unable to load file - " + e, e, LOGGER);
            } finally {
                _host.setStatus(GuiHost.STATUS_DEFAULT);
            }
        }

        /**
         * Formats "real name (login)"; with no user it gives an empty name and the bundle's
         * unknown text, e.g. " (Unknown)".
         */
        private String getAuthor() {
            User user = getHost().getUserService().getUser();
            return (user != null ? user.getRealname() : "") + " (" + (user != null ? user.getLoginName() : getHost().getResourceBundle().getString(
                    "fs-resource.global_Unknown")) + ')';
        }

    }

    /**
     * Created once with the seen icon and hidden; setNoEntryAvailable makes it visible.
     */
    private Component getLabel() {
        if (_label == null) {
            _label = new CompositeLabel();
            _label.setIcon(WARNING_SEEN_ICON);
            _label.setVisible(false);
        }
        return _label;
    }

    /**
     * Label that paints itself through a composite from ScreenUtil.makeComposite(0.65f).
     */
    private static class CompositeLabel extends JLabel {
        @Override
        protected void paintComponent(final Graphics g) {
            Graphics2D g2D = (Graphics2D) g;
            // The composite is set on the Graphics before the normal label painting, so icon and
            // text are drawn through it.
            g2D.setComposite(ScreenUtil.makeComposite(0.65f));
            super.paintComponent(g);
        }
    }

    public List<LogEntry> getEntries() {
        // Returns whatever list the model hands out; this class does not copy it.
        return _model.getEntries();
    }

    public void setNoEntryAvailable() {
        // Called when the last entries are removed, to reveal the label built by getLabel.
        getLabel().setVisible(true);
    }

    /**
     * Package-level access to the same model the details view's table uses.
     */
    ExceptionCollectorModel getModel() {
        return _model;
    }

}
