/*
 * Shows each log entry in a table cell as a panel with a thumbnail, the message, the time and
 * user, and two toggles that switch one shared scroll pane between the stack-trace text and an
 * editable description. One panel serves as both renderer and editor. Every call to
 * getTableCellEditorComponent refills it from the given entry and records that entry as current,
 * and the toggle, screenshot and save paths then act on whichever entry was set last. Toggling
 * flips the entry's collapse flags and grows or shrinks the row height by 200 pixels. When editing
 * stops or is cancelled, changed description text is written back to the current entry, and
 * thumbnails are built lazily into a static cache shared by all instances.
 */
package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.imaging.ImageIOUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.StackedOverlayIcon;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.ui.SnippetPanel;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.LazyIcon;
import de.galbevo.firstspirit.common.gui.ScreenshotHandler;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.ui.views.swing.templatestore.PreviewImage;
import org.apache.commons.lang.time.FastDateFormat;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * 
 * Custom renderer to display additional exception information, i.e. the stacktrace and the user description. 
 *
 */
@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class StackTraceDetailRenderer
        extends AbstractCellEditor
        implements TableCellEditor, TableCellRenderer, ActionListener, CellEditorListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so thumbnails are shared by every renderer instance. Keys are LogEntry objects and
	 * values are the built thumbnail or SnippetPanel.EMPTY_ICON; clearCache empties it completely.
	 */
	private static final Cache<Object, Icon> _iconCache = Cache.Factory.create(25, false);

    /**
     * Height of a row whose text area is hidden. collapseCurrentRow treats any height at or below
     * it as collapsed and adds TEXTAREA_ROW_HEIGHT * TEXT_AREA_VISIBLE_ROWS (20 * 10 = 200) on
     * expand, giving 290.
     */
    public static final int COLLAPSED_TABLE_ROW_HEIGHT = 90;
    /**
     * Action commands handled by actionPerformed; each of the three buttons carries one of them.
     */
    private static final String ACTION_COMMAND_TOGGLE_DETAILS = "TOGGLE_DETAILS";
    private static final String ACTION_COMMAND_TOGGLE_ADDITIONAL_INFOS = "TOGGLE_ADDITIONAL_INFOS";
    private static final String ACTION_COMMAND_ADD_SCREENSHOT = "ADD_SCREENSHOT";

    /**
     * One formatter with medium date and medium time styles, shared by all instances and read only
     * through the synchronized getDateTimeInstance.
     */
    private static final transient FastDateFormat DATE_TIME_INSTANCE = FastDateFormat.getDateTimeInstance(
        FastDateFormat.MEDIUM, FastDateFormat.MEDIUM);

    private final transient Host _host;
    /**
     * Localized placeholder shown in the description area when an entry has no description;
     * saveEntryDescriptionText refuses to store text that matches this same resource string,
     * ignoring case.
     */
    private final String DESCRIPTION_TEMPLATE_TEXT;
    private JLabel _titleArea;
    private JLabel _infoLabel;
    private JButton _toggleButton;
    private JButton _additionalInfoToggleButton;
    private JButton _addScreenshotButton;
    private JPanel _container;
    private JScrollPane _expandScrollPane;
    private FsTextArea _expandTextArea;
    private FsTextArea _additionalInfoTextArea;
    /**
     * Table whose selection, row heights and model this editor reads and changes.
     */
    private final JTable _table;

    /**
     * Entry last passed to getTableCellEditorComponent, whether by painting or by editing; the
     * toggles, the screenshot action and the description save all act on it.
     */
    private transient LogEntry _currentLogEntry;

    private static final int TEXTAREA_ROW_HEIGHT = 20;
    private JPanel _mainPanel;
    /**
     * Error icon, shown alone when an entry has no screenshot and stacked over the scaled
     * screenshot when it has one.
     */
    private transient Icon _icon;
    private static final int TEXT_AREA_VISIBLE_ROWS = 10;

    private JLabel _screenshotLabel;
    /**
     * Column of the cell last rendered or edited; getToolTipText reads that column's width.
     */
    private int _column;

    /**
     * Uses IconLibrary.statusBarWaring as the error icon.
     */
    public StackTraceDetailRenderer(final GuiHost host, final JTable table) {
        this(host, table, IconLibrary.statusBarWaring);
    }

    /**
     * Builds the panel once and installs a listener that selects the pressed row. It also
     * registers this object as its own cell editor listener, so stopping or cancelling an edit
     * saves the description.
     */
    public StackTraceDetailRenderer(final GuiHost host, final JTable table, Icon errorIcon) {
        _host = host;
        _table = table;
        _icon = errorIcon;
        DESCRIPTION_TEMPLATE_TEXT = CMSResourceBundle.getResourceBundle().getString(
            "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ReproText");
        initGui();
        table.addMouseListener(new TableMouseListener(table));
        addCellEditorListener(this);
    }

    /**
     * Lays out the shared panel on a TableLayout grid; each constraint string reads first column,
     * first row, last column, last row, then optional horizontal and vertical alignment.
     */
    private void initGui() {
        final double border = 0;
        final double rowsGap = 0;

        final double colsGap = 5;
        // Columns are: no border, 80 px for the thumbnail, a 5 px gap, the first button, a 10 px
        // gap, the second button, a 10 px gap, a filling column for the third button and text, and
        // a 3 px margin. Rows are: 5 px top, title, no gap, info label, buttons, a 15 px gap, and
        // 210 px for the scroll pane.
        final double[][] size = {
            { border, 80, colsGap, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.FILL, 3 },
            { 5, TableLayout.PREFERRED, rowsGap, TableLayout.PREFERRED, TableLayout.PREFERRED, 15, 210, rowsGap }
        };
        final LayoutManager tbl = new TableLayout(size);

        // The outer panel forwards tooltip lookups to this object, so the tooltip follows the
        // current detail text and column width.
        _container = new JPanel(new BorderLayout()) {
            @Override
            public String getToolTipText() {
                return StackTraceDetailRenderer.this.getToolTipText();
            }
        };

        _container.setOpaque(true);
        _container.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        _mainPanel = new JPanel();
        _mainPanel.setOpaque(true);
        _mainPanel.setBackground(Color.WHITE);
        _mainPanel.setLayout(tbl);

        // The thumbnail occupies column 1 across rows 1 to 4, beside the title, info and button
        // rows.
        _mainPanel.add(getScreenshotLabel(), "1, 1, 1, 4, L, T");
        _mainPanel.add(getTitleArea(), "3, 1, 7, 1, L, T");
        _mainPanel.add(getInfoLabel(), "3, 3, 7, 3, L, T");
        _mainPanel.add(getToggleButton(), "3, 4, 3, 4, L, T");
        _mainPanel.add(getToggleAdditionalButton(), "5, 4, 5, 4, L, T");
        _mainPanel.add(getAddScreenshotButton(), "7, 4, 7, 4, L, T");
        // The layout never hides the scroll pane; only the table row height decides whether the
        // 210 px row falls inside the visible cell.
        _mainPanel.add(getExpandScrollPane(), "3, 6, 7, 6");

        _container.add(_mainPanel, BorderLayout.CENTER);
    }

    /**
     * Edits go straight into the LogEntry, so there is no value for the table to store.
     */
    public Object getCellEditorValue() {
        return null;
    }

    /**
     * Refills the shared panel from the entry: message, time and user, description or template,
     * combined detail text, and thumbnail. It then sets both toggle buttons and the scroll pane
     * view from the entry's two collapse flags. A value that is not a LogEntry leaves the panel as
     * it was last filled.
     */
    public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row,
        final int column) {

        // Stored before the type check, so the tooltip uses this cell's column even for non-entry
        // values.
        _column = column;
        if (value instanceof LogEntry) {

            final LogEntry logEntry = (LogEntry) value;

            setCurrentLogEntry(logEntry);

            // A null message becomes an empty string, so the label and the tooltip never receive
            // null.
            final String logEntryMessage = logEntry.getMessage() == null ? "" : logEntry.getMessage();
            getTitleArea().setText(logEntryMessage);
            // Passes the message and 100 to StringUtil.addLineSeparatorAt, then turns each newline
            // into <br> so the HTML tooltip shows the same breaks.
            getTitleArea()
                    .setToolTipText(
                            "<html><body>"
                                    + StringUtil.addLineSeparatorAt(logEntryMessage, 100).replace("\n", "<br>")
                                    + "</body></html>");

            // Reads as the formatted timestamp, then "- ", then the login name or the localized
            // unknown text.
            getInfoLabel().setText(getTimeDate(logEntry.getTimestamp()) + "- " + getUser());

            // Reset to the template for every entry, so a description shown for one row does not
            // leak onto another; it is replaced just below when the entry has a non-empty
            // description.
            getAdditionalInfoTextArea().setText(DESCRIPTION_TEMPLATE_TEXT);

            // Detail text is the client info, then the detail message, each followed by a newline
            // and each skipped when null, then the stack trace.
            final StringBuilder buf = new StringBuilder();
            
            final String clientInfo = logEntry.getClientInfo();
            if(clientInfo != null) {
                buf.append(clientInfo);
                buf.append('\n');
            }

            final String detailMessage = logEntry.getDetailMessage();
            if(detailMessage != null) {
                buf.append(detailMessage);
                buf.append('\n');
            }

            buf.append(logEntry.stackTraceToString());
            getExpandTextArea().setText(buf.toString());
            String description = logEntry.getDescription();
            if (description != null && !description.isEmpty()) {
                getAdditionalInfoTextArea().setText(description);
            }

            handleIcon(table, row, column, logEntry);

            // When both flags are false, the description block below runs last, so the description
            // area is the one left in the viewport.
            final boolean collapsed = getCurrentLogEntry().isCollapsed();
            if (!collapsed) {
                getExpandScrollPane().setViewportView(getExpandTextArea());
                scrollDetailTextToTop();
                getToggleButton().setIcon(IconLibrary.toggleExpand);
                getToggleButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_HideDetails"
                            ) + "</u></body></html>"
                );
            } else {
                // When collapsed, only the button changes; the viewport keeps the view it held
                // from the previous fill.
                getToggleButton().setIcon(IconLibrary.toggleCollapse);
                getToggleButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowDetails"
                            ) + "</u></body></html>"
                );
            }

            final boolean collapsedInfo = getCurrentLogEntry().isCollapsedInfo();
            if (!collapsedInfo) {
                getExpandScrollPane().setViewportView(getAdditionalInfoTextArea());
                scrollDetailTextToTop();
                getToggleAdditionalButton().setIcon(IconLibrary.toggleExpand);
                getToggleAdditionalButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_HideAdditionalInfos"
                            ) + "</u></body></html>"
                );
            } else {
                getToggleAdditionalButton().setIcon(IconLibrary.toggleCollapse);
                getToggleAdditionalButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowAdditionalInfos"
                            ) + "</u></body></html>"
                );
            }
        }

        return _container;
    }
    
    /**
     * Returns the detail text as the tooltip only when the table's preferred width exceeds the
     * current column width. Past 400 px, the text is wrapped in a div fixed at 400 px.
     */
    public String getToolTipText() {
        final String text = _expandTextArea.getText();
        
        // Example with a column width of 300: a preferred width of 500 gives a 400 px div, 350
        // gives the plain text, and 280 gives null, so no tooltip shows. Empty text also gives
        // null.
        if (text != null && !text.isEmpty()) {
            final TableColumnModel columnModel = _table.getColumnModel();
            final int width = columnModel.getColumn(_column).getWidth();
            int preferred = _table.getPreferredSize().width;
            if (preferred > width) {
                final int maxWidth = 400;
                if (preferred > maxWidth) {
                    preferred = maxWidth;
                    return "<html><div style='width:" + preferred + "px;'>" + text + "</div>";
                }
                return text;
            }
        }
        return null;
    }

    /**
     * Puts the entry's thumbnail on the screenshot label, taking it from the shared cache when
     * present.
     */
    private void handleIcon(final JTable table, final int row, final int column, final LogEntry logEntry) {
        Icon thumbnail = _iconCache.get(logEntry);

        if (thumbnail == null) {
            // On a miss, the label gets a LazyIcon whose producer builds the real icon. The cache
            // is filled only in done, after which later renders hit the cache directly.
            thumbnail = new LazyIcon(new LazyIcon.IconProducerAdapter() {
                // Row and column are captured so the callback repaints the cell this icon belongs
                // to, even after the shared panel has been refilled for other rows.
                private final int _loadingRow = row;
                private final int _loadingCol = column;

                @Override
                public Icon create() {
                    if (logEntry.getScreenshot() == null) {
                        return _icon;
                    } else {
                        // The screenshot is passed with 80 to IconUtil.scaleIcon, and the error
                        // icon is stacked with offsets -5, -5.
                        return new StackedOverlayIcon(-5, -5, 0,
                                new Icon[] { IconUtil.scaleIcon(logEntry.getScreenshot(), 80), _icon });
                    }
                }

                @Override
                public void done(final Icon icon) {
                    // An icon with zero width or height is cached as EMPTY_ICON, so an empty
                    // result is not rebuilt on every paint.
                    if (icon != null && icon.getIconHeight() > 0 && icon.getIconWidth() > 0) {
                        _iconCache.set(logEntry, icon);
                    } else {
                        _iconCache.set(logEntry, SnippetPanel.EMPTY_ICON);
                    }
                    // Reuses loading to repaint the cell so the finished icon shows.
                    loading();
                }

                @Override
                public void loading() {
                    final Rectangle rowBounds = table.getCellRect(_loadingRow, _loadingCol, true);
                    table.repaint(rowBounds);
                }
            });
        }

        getScreenshotLabel().setIcon(thumbnail);
    }

    /**
     * Delegates to the editor method, so painting any row also changes the current entry and the
     * stored column.
     */
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
        final boolean hasFocus, final int row, final int column) {
        return getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    /**
     * Handles the three button commands. The two toggles share one scroll pane, so opening one
     * area marks the other closed.
     */
    public void actionPerformed(final ActionEvent e) {
        final String cmd = e.getActionCommand();
        if (cmd.equals(ACTION_COMMAND_TOGGLE_DETAILS)) {
            // The details area goes into the viewport first, whatever the new state, because both
            // areas share the one scroll pane.
            getExpandScrollPane().setViewportView(getExpandTextArea());
            // collapsed holds the old flag, and the entry receives the opposite value.
            final boolean collapsed = getCurrentLogEntry().isCollapsed();
            getCurrentLogEntry().setCollapsed(!collapsed);
            if (!collapsed) {
                getToggleButton().setIcon(IconLibrary.toggleCollapse);
                getToggleButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowDetails"
                            ) + "</u></body></html>"
                );
            } else {
                // Opening details forces the description flag to collapsed and resets its button
                // to the show state.
                getCurrentLogEntry().setCollapsedInfo(true);
                getToggleAdditionalButton().setIcon(IconLibrary.toggleCollapse);
                getToggleAdditionalButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowAdditionalInfos"
                            ) + "</u></body></html>"
                );
                getToggleButton().setIcon(IconLibrary.toggleExpand);
                getToggleButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_HideDetails"
                            ) + "</u></body></html>"
                );
            }
            // Passes true when the details area was open and is now closed. Example: switching
            // from an open description to details leaves a 290 px row unchanged, because collapse
            // is false and the height is above 90.
            collapseCurrentRow(!collapsed);
        } else if (cmd.equals(ACTION_COMMAND_TOGGLE_ADDITIONAL_INFOS)) {
            // Same pattern as the details branch, with the roles of the two areas swapped.
            getExpandScrollPane().setViewportView(getAdditionalInfoTextArea());
            final boolean collapsed = getCurrentLogEntry().isCollapsedInfo();
            getCurrentLogEntry().setCollapsedInfo(!collapsed);
            if (!collapsed) {
                getToggleAdditionalButton().setIcon(IconLibrary.toggleCollapse);
                getToggleAdditionalButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowAdditionalInfos"
                            ) + "</u></body></html>"
                );
            } else {
                getCurrentLogEntry().setCollapsed(true);
                getToggleButton().setIcon(IconLibrary.toggleCollapse);
                getToggleButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowDetails"
                            ) + "</u></body></html>"
                );
                getToggleAdditionalButton().setIcon(IconLibrary.toggleExpand);
                getToggleAdditionalButton().setText(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_HideAdditionalInfos"
                            ) + "</u></body></html>"
                );
            }
            // Passes true when the description was open and is now closed; the row height follows
            // the same rules as for details.
            collapseCurrentRow(!collapsed);
        } else if (cmd.equals(ACTION_COMMAND_ADD_SCREENSHOT)) {
            // The window holding the table is hidden during capture and its location is saved.
            // Both callbacks restore the location and make the window visible again.
            final Window windowAncestor = SwingUtilities.getWindowAncestor(_table);
            final Point location = windowAncestor.getLocation();
            // The entry is captured now, because the current entry changes whenever any row is
            // painted while the capture runs.
            final LogEntry currentLogEntry = getCurrentLogEntry();
            windowAncestor.setVisible(false);
            new ScreenshotHandler(new ScreenshotHandler.CaptureCallback() {
                public void onDone(BufferedImage bufferedImage) {
                    if (bufferedImage != null) {
                        currentLogEntry.setScreenShot(bufferedImage);
                        // Clears the whole thumbnail cache so the next paint rebuilds the icon
                        // with the new screenshot, then repaints column 1 of the selected row.
                        StackTraceDetailRenderer.clearCache(currentLogEntry);
                        final int selectedRow = _table.getSelectedRow();
                        final Rectangle cellRect = _table.getCellRect(selectedRow, 1, true);
                        _table.repaint(cellRect);
                    }
                    windowAncestor.setLocation(location);
                    windowAncestor.setVisible(true);
                }

                public void onFailure(Exception e) {
                    windowAncestor.setLocation(location);
                    windowAncestor.setVisible(true);
                }
            });
        }
    }

    /**
     * Any event starts editing, so clicks reach the buttons and text areas inside the panel.
     */
    @Override
    public boolean isCellEditable(final EventObject e) {
        return true;
    }

    private JLabel getTitleArea() {
        if (_titleArea == null) {
            _titleArea = new JLabel();
            _titleArea.setOpaque(true);
            _titleArea.setForeground(Color.BLACK);
            _titleArea.setBackground(Color.WHITE);
            // The message is shown bold at 14 points on white.
            _titleArea.setFont(_titleArea.getFont().deriveFont(Font.BOLD, 14));
        }
        return _titleArea;
    }

    private JLabel getInfoLabel() {
        if (_infoLabel == null) {
            _infoLabel = new JLabel();
            _infoLabel.setForeground(UIManager.getColor("textInactiveText"));
            _infoLabel.setFont(_infoLabel.getFont().deriveFont(Font.PLAIN, 10));
        }
        return _infoLabel;
    }

    private JButton getToggleButton() {
        if (_toggleButton == null) {
            _toggleButton = new JButton(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowDetails"
                            ) + "</u></body></html>"
            );
            _toggleButton.setForeground(UIManager.getColor("textInactiveText"));
            _toggleButton.setIcon(IconLibrary.toggleCollapse);
            _toggleButton.setRolloverEnabled(false);
            _toggleButton.setBorder(null);
            _toggleButton.setFocusPainted(false);
            _toggleButton.setBorderPainted(false);
            _toggleButton.setContentAreaFilled(false);
            _toggleButton.setOpaque(false);
            _toggleButton.setActionCommand(ACTION_COMMAND_TOGGLE_DETAILS);
            _toggleButton.addActionListener(this);
            // Releasing the mouse ends editing, which fires editingStopped and saves the
            // description.
            _toggleButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent e) {
                    stopCellEditing();
                }
            });
        }
        return _toggleButton;
    }

    private JButton getToggleAdditionalButton() {
        if (_additionalInfoToggleButton == null) {
            _additionalInfoToggleButton = new JButton(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowAdditionalInfos"
                            ) + "</u></body></html>"
            );
            _additionalInfoToggleButton.setForeground(UIManager.getColor("textInactiveText"));
            _additionalInfoToggleButton.setIcon(IconLibrary.toggleCollapse);
            _additionalInfoToggleButton.setRolloverEnabled(false);
            _additionalInfoToggleButton.setBorder(null);
            _additionalInfoToggleButton.setFocusPainted(false);
            _additionalInfoToggleButton.setBorderPainted(false);
            _additionalInfoToggleButton.setContentAreaFilled(false);
            _additionalInfoToggleButton.setOpaque(false);
            _additionalInfoToggleButton.setActionCommand(ACTION_COMMAND_TOGGLE_ADDITIONAL_INFOS);
            _additionalInfoToggleButton.addActionListener(this);
            // Ends editing only when the entry's description flag reads collapsed at release time;
            // otherwise the editor stays active, keeping the editable description area usable.
            _additionalInfoToggleButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent e) {
                    final LogEntry currentLogEntry = getCurrentLogEntry();
                    if (currentLogEntry.isCollapsedInfo()) {
                        stopCellEditing();
                    }
                }
            });
        }
        return _additionalInfoToggleButton;
    }

    private JButton getAddScreenshotButton() {
        if (_addScreenshotButton == null) {
            _addScreenshotButton = new JButton(
                    "<html><body><u>"
                            + getResourceBundle().getString(
                                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_AddScreenshot"
                            ) + "</u></body></html>"
            );
            _addScreenshotButton.setForeground(UIManager.getColor("textInactiveText"));
            _addScreenshotButton.setIcon(IconLibrary.toggleCollapse);
            _addScreenshotButton.setRolloverEnabled(false);
            _addScreenshotButton.setBorder(null);
            _addScreenshotButton.setFocusPainted(false);
            _addScreenshotButton.setBorderPainted(false);
            _addScreenshotButton.setContentAreaFilled(false);
            _addScreenshotButton.setOpaque(false);
            _addScreenshotButton.setActionCommand(ACTION_COMMAND_ADD_SCREENSHOT);
            _addScreenshotButton.addActionListener(this);
            _addScreenshotButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent e) {
                    stopCellEditing();
                }
            });
        }
        return _addScreenshotButton;
    }

    /**
     * Shrinks the row by 200 when collapse is requested and the row is taller than 90. Otherwise
     * it grows the row by 200 whenever the height is 90 or less, regardless of the flag. A row
     * taller than 90 with collapse false is left as it is.
     */
    private void collapseCurrentRow(final boolean collapse) {
        final int selectedRow = getRowForValue();
        final int rowHeight = _table.getRowHeight(selectedRow);
        if (collapse && rowHeight > COLLAPSED_TABLE_ROW_HEIGHT) {
            // Example: 290 - 20 * 10 = 90, back to the collapsed height.
            final int newRowHeight = (rowHeight - ((TEXTAREA_ROW_HEIGHT) * TEXT_AREA_VISIBLE_ROWS));
            _table.setRowHeight(selectedRow, newRowHeight);
        } else if (rowHeight <= COLLAPSED_TABLE_ROW_HEIGHT) {
            // Example: 90 + 20 * 10 = 290, enough to show the 210 px scroll pane row.
            final int newRowHeight = (rowHeight + ((TEXTAREA_ROW_HEIGHT) * TEXT_AREA_VISIBLE_ROWS));
            _table.setRowHeight(selectedRow, newRowHeight);
        }
    }

    /**
     * Puts the caret at offset 1 of the detail text and scrolls to the top; setCaretPosition(1)
     * requires that text to hold at least one character.
     */
    private void scrollDetailTextToTop() {
        getExpandTextArea().setCaretPosition(1);
        getExpandTextArea().scrollRectToVisible(new Rectangle(1, 1, 1, 1));
        getExpandTextArea().requestFocusInWindow();
    }

    /**
     * Uses the selected row when there is one; otherwise it asks the model for the current entry's
     * row.
     */
    private int getRowForValue() {
        return _table.getSelectedRow() == -1 ? getTableModel().getEntryRow(getCurrentLogEntry()) : _table.getSelectedRow();
    }

    /**
     * Requires the table model to be an ExceptionCollectorModel, otherwise the cast throws
     * ClassCastException.
     */
    public ClientExceptionCollectorImpl.ExceptionCollectorModel getTableModel() {
        return (ClientExceptionCollectorImpl.ExceptionCollectorModel) _table.getModel();
    }

    /**
     * Starts out showing the detail area; the toggles and fill code swap its viewport view. The 10
     * px top border separates it from the buttons.
     */
    public JScrollPane getExpandScrollPane() {
        if (_expandScrollPane == null) {
            _expandScrollPane = new JScrollPane(getExpandTextArea(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            _expandScrollPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        }
        return _expandScrollPane;
    }

    /**
     * Read-only, unwrapped area for the detail text, sized to 10 visible rows.
     */
    private FsTextArea getExpandTextArea() {
        if (_expandTextArea == null) {
            _expandTextArea = new FsTextArea(false);
            _expandTextArea.setBorder(null);
            _expandTextArea.setLineWrap(false);
            _expandTextArea.setTabSize(4);
            _expandTextArea.setAlignmentY(Component.BOTTOM_ALIGNMENT);
            _expandTextArea.setFont(_expandTextArea.getFont().deriveFont(Font.PLAIN, 11));
            _expandTextArea.setForeground(Color.GRAY);
            _expandTextArea.setBackground(Color.WHITE);
            _expandTextArea.setEditable(false);
            _expandTextArea.setRows(TEXT_AREA_VISIBLE_ROWS);
        }
        return _expandTextArea;
    }

    /**
     * Editable, wrapping area for the user's description, first filled with the template. It takes
     * its font from the detail area, so getExpandTextArea must already have run; initGui ensures
     * this through getExpandScrollPane.
     */
    private FsTextArea getAdditionalInfoTextArea() {
        if (_additionalInfoTextArea == null) {
            _additionalInfoTextArea = new FsTextArea(false);
            _additionalInfoTextArea.setText(DESCRIPTION_TEMPLATE_TEXT);
            _additionalInfoTextArea.setBorder(null);
            _additionalInfoTextArea.setLineWrap(true);
            _additionalInfoTextArea.setTabSize(4);
            _additionalInfoTextArea.setAlignmentY(Component.BOTTOM_ALIGNMENT);
            _additionalInfoTextArea.setFont(_expandTextArea.getFont().deriveFont(Font.PLAIN, 11));
            _additionalInfoTextArea.setForeground(Color.GRAY);
            _additionalInfoTextArea.setBackground(Color.WHITE);
            _additionalInfoTextArea.setEditable(true);
            _additionalInfoTextArea.setRows(TEXT_AREA_VISIBLE_ROWS);
        }
        return _additionalInfoTextArea;
    }

    private JLabel getScreenshotLabel() {
        if (_screenshotLabel == null) {
            _screenshotLabel = new JLabel();
            _screenshotLabel.setToolTipText(
                    getResourceBundle().getString(
                        "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorThumbnail_Tooltip"));
            _screenshotLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // Popup window anchored to the label; it receives the preview component on each click.
            final TooltipWindowManager instance = TooltipWindowManager.createInstance(_screenshotLabel);
            final PreviewImage previewImage = new PreviewImage(
                GuiHostDelegatingSpecialistsBroker.from((GuiHost) _host));

            _screenshotLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent e) {
                    // The entry is looked up from the click point rather than taken from the
                    // current entry, because the shared label was last filled for whichever row
                    // painted most recently.
                    final LogEntry logEntry = getLogEntryAtPoint(e);
                    final BufferedImage screenshot = logEntry.getScreenshot();
                    if (screenshot != null) {
                        instance.component(previewImage.getComponent());
                        // Encodes the screenshot to bytes with ImageIOUtil, hands it to the
                        // preview at 496 by 410, and then shows the popup.
                        previewImage.set(ImageIOUtil.saveImageToByteArray(screenshot, null), 496, 410);
                        instance.setVisible(true);
                    }
                }
            });
        }
        return _screenshotLabel;
    }

    /**
     * Clears the thumbnail cache and repaints column 1 of the selected row.
     */
    private void repaintSelectionRow() {
        final int selectedRow = _table.getSelectedRow();
        final LogEntry logEntry = getCurrentLogEntry();
        clearCache(logEntry);
        final Rectangle cellRect = _table.getCellRect(selectedRow, 1, true);
        _table.repaint(cellRect);
    }

    private LogEntry getLogEntryAtPoint(final MouseEvent e) {
        // Converts label-relative coordinates into table coordinates before finding the row.
        final MouseEvent mouseEvent = SwingUtilities.convertMouseEvent(_screenshotLabel, e, _table);
        return getLogEntryAtPoint(mouseEvent.getPoint());
    }

    private LogEntry getLogEntryAtPoint(final Point point) {
        // rowAtPoint returns -1 outside any row, and that value is passed to the model unchanged.
        final int rowAtPoint = _table.rowAtPoint(point);
        return getTableModel().get(rowAtPoint);
    }


    public LogEntry getCurrentLogEntry() {
        return _currentLogEntry;
    }

    public void setCurrentLogEntry(final LogEntry currentLogEntry) {
        _currentLogEntry = currentLogEntry;
    }

    /**
     * Returns the login name of the connection's user, or the localized unknown text when the host
     * has no connection.
     */
    private String getUser() {
        final Connection connection = _host.getConnection();
        if (connection != null) {
            return connection.getUser().getLoginName();
        }

        return getResourceBundle().getString("fs-resource.global_Unknown");
    }

    private static String getTimeDate(final long timestamp) {
        return getDateTimeInstance().format(timestamp);
    }

    /**
     * Synchronized access to the shared static formatter.
     */
    private synchronized static FastDateFormat getDateTimeInstance() {
        return DATE_TIME_INSTANCE;
    }

    /**
     * Throws IllegalStateException when no host was given. The cast holds because both
     * constructors take a GuiHost.
     */
    private ExtendedResourceBundle getResourceBundle() {
        if (_host == null) {
            throw new IllegalStateException("host should not be null.");
        }

        return ((GuiHost) _host).getResourceBundle();
    }

    /**
     * Empties the whole shared cache, not only the given entry's thumbnail, so every row rebuilds
     * its thumbnail on its next paint.
     */
    static void clearCache(final LogEntry logEntry) {
        _iconCache.clear();
    }

    /**
     * Checkbox cell that acts as both renderer and editor through one shared panel; each click
     * commits at once.
     */
    public static class BooleanRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer,
            ActionListener {

    	private static final long serialVersionUID = 1L;
    	
    	private JCheckBox _checkbox;
        private JPanel _container;

        BooleanRenderer() {
            initGui();
        }

        private void initGui() {
            _container = new JPanel(new BorderLayout());
            _container.setOpaque(true);
            _container.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            // A release on the panel outside the checkbox cancels editing, so no value is
            // committed.
            _container.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent e) {
                    cancelCellEditing();
                }
            });

            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setOpaque(true);
            mainPanel.add(getCheckbox(), BorderLayout.NORTH);

            _container.add(mainPanel, BorderLayout.CENTER);
        }

        private JCheckBox getCheckbox() {
            if (_checkbox == null) {
                _checkbox = new JCheckBox();
                _checkbox.setBorder(null);
                _checkbox.setMargin(null);
                _checkbox.setOpaque(true);
                _checkbox.addActionListener(this);
                _checkbox.setHorizontalAlignment(SwingConstants.CENTER);
                _checkbox.setVerticalAlignment(SwingConstants.TOP);
            }
            return _checkbox;
        }

        public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
                                                     final int row, final int column) {

            // Only the component name differs between editable and read-only cells; the box stays
            // enabled either way.
            if (table.isCellEditable(row, column)) {
                getCheckbox().setName("checkBoxTableRendererReadWrite");
            } else {
                getCheckbox().setName("checkBoxTableRendererReadOnly");
            }
            // Null and non-Boolean values show as unchecked.
            getCheckbox().setSelected(value instanceof Boolean ? (Boolean) value : false);
            getCheckbox().setEnabled(true);

            return _container;
        }

        public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                       final boolean isSelected, final boolean hasFocus, final int row,
                                                       final int column) {
            return getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        public Object getCellEditorValue() {
            return getCheckbox().isSelected();
        }

        @Override
        public boolean isCellEditable(final EventObject e) {
            // The checkbox is created in the constructor, so this check never meets null.
            return _checkbox.isVisible();
        }

        /**
         * Each click commits immediately, and getCellEditorValue then returns the new selection.
         */
        public void actionPerformed(final ActionEvent e) {
            stopCellEditing();
        }
    }

    /**
     * Fired for this editor because the constructor registered it as a listener; this is where
     * typed descriptions reach the entry.
     */
    public void editingStopped(final ChangeEvent e) {
        saveEntryDescriptionText();
    }

    /**
     * Stores the description only when it is non-empty, differs from the template resource text,
     * and differs from the stored description, all compared ignoring case.
     */
    private void saveEntryDescriptionText() {
        final LogEntry currentLogEntry = getCurrentLogEntry();
        final String text = getAdditionalInfoTextArea().getText();
        if (text != null && !text.isEmpty() && !text.equalsIgnoreCase(getResourceBundle().getString(
                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ReproText"))) {
            if (!text.equalsIgnoreCase(currentLogEntry.getDescription())) {
                currentLogEntry.setDescription(text);
            }
        }
    }

    /**
     * Cancelling still saves, so typed text is kept however editing ends.
     */
    public void editingCanceled(final ChangeEvent e) {
        saveEntryDescriptionText();
    }

    /**
     * Selects the row under each mouse press, so lookups based on the selected row, such as the
     * row-height and screenshot repaint paths, target the clicked row.
     */
    private static class TableMouseListener extends MouseAdapter {

        private final JTable _table;

        private TableMouseListener(final JTable table) {
            _table = table;
        }

        @Override
        public void mousePressed(final MouseEvent event) {
            final Point point = event.getPoint();
            final int currentRow = _table.rowAtPoint(point);
            if (currentRow > -1) {
                _table.setRowSelectionInterval(currentRow, currentRow);
            }
        }
    }
}
