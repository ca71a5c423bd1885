/*
 * Builds a report card from top to bottom: a scrollable parameter area with one input field per
 * filter parameter and a search button, a draggable title bar, and the result panel. The fields
 * share one parameter map. start hands a copy of that map to the result panel after closing any
 * search that is running. A search runs when the card is first shown, when the button is pressed
 * and when a field signals submit. update refreshes the field contents through the Updating aspect
 * when a field signals an update or when a notification arrives. Dragging the title bar resizes
 * the parameter area.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.NotificationAgent;
import de.galbevo.firstspirit.client.DataFlavorUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStreamBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessControlling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterables;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Updating;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterField;
import de.galbevo.firstspirit.client.plugin.report.ParameterFields;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;
import de.galbevo.firstspirit.client.plugin.report.SubmitNotifying;
import de.galbevo.firstspirit.client.plugin.report.Updatables;
import de.galbevo.firstspirit.client.plugin.report.UpdateNotifying;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

class ReportPluginComponent<T> extends JPanel implements DragSourceMotionListener, DragGestureListener {
    /**
     * Set only when the session has a DataAccessControlling aspect, and null otherwise.
     */
    private NotificationAgent.Participant _participate;
    /**
     * The fields are created with this map. start passes the result panel a copy, so edits made
     * while a search runs do not change that search.
     */
    private ParameterMapImpl _parameter = new ParameterMapImpl();
    private final ContinuousReportPanel<T> _panel;
    private final WheelingScrollPane _topScroller;
    /**
     * Stays null when the stream builder has no Filterable aspect, which is why
     * start(ParameterMap) checks it.
     */
    private List<ParameterField<?>> _parameterFields;
    private DataStreamBuilder<T> _dataStreamBuilder;

    ReportPluginComponent(BaseContext context, ReportingDataAccessPluginWrapper<T> plugin) {
        // The row counters start at -1 so that the first inserted row gets index 0. rows is never
        // changed, so the top scroller always sits in row 0.
        int rows = -1;
        TableLayout tableLayout = new TableLayout();
        tableLayout.setColumn(new double[]{TableLayout.FILL});
        setLayout(tableLayout);
        JPanel topPanel = new JPanel();
        topPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        int topRows = -1;
        TableLayout topLayout = new TableLayout();
        topLayout.setColumn(new double[]{TableLayout.FILL});
        topLayout.setHGap(6);
        topLayout.setVGap(3);
        topPanel.setLayout(topLayout);
        // One session per component. Its stream builder supplies the filter and update aspects,
        // and the same session is handed to the result panel.
        DataAccessSession<T> session = plugin.createSessionBuilder().createSession(context);
        DataStreamBuilder<T> dataStreamBuilder = session.createDataStreamBuilder();
        this._dataStreamBuilder = dataStreamBuilder;
        Filterable filterable = dataStreamBuilder.getAspect(Filterable.TYPE);
        if (filterable != null) {
            this._parameterFields = new ArrayList();
            List<Parameter<?>> definedParameters = Filterables.getUniqueParameters(filterable);
            // Each listener is created once and shared by all fields: a submit restarts the
            // search, and an update refreshes the fields.
            SignalListener submitListener = new SignalListener() {
                @Override
                public void onEvent() {
                    ReportPluginComponent.this.start();
                }
            };
            SignalListener updateListener = new SignalListener() {
                @Override
                public void onEvent() {
                    ReportPluginComponent.this.update();
                }
            };
            for (Parameter<?> parameter : definedParameters) {
                ParameterField<?> field = ParameterFields.create(parameter, this._parameter);
                // A parameter for which ParameterFields.create returns null gets no row and is not
                // tracked.
                if (field != null) {
                    // Each field gets its own row of preferred height. With two fields they take
                    // rows 0 and 1, and the button goes in row 2.
                    topRows++;
                    topLayout.insertRow(topRows, TableLayout.PREFERRED);
                    topPanel.add(field.getComponent(), new TableLayoutConstraints(0, topRows));
                    if (field instanceof SubmitNotifying) {
                        ((SubmitNotifying) field).setSubmitListener(submitListener);
                    }
                    if (field instanceof UpdateNotifying) {
                        ((UpdateNotifying) field).setUpdateListener(updateListener);
                    }
                    this._parameterFields.add(field);
                }
            }
        }
        // With no fields, topRows is still -1, so the button takes row 0.
        int buttonRow = topRows + 1;
        topLayout.insertRow(buttonRow, TableLayout.PREFERRED);
        // Right-aligns the search button at the trailing edge.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 5));
        FsButton startSearchBtn = new FsButton();
        LocalizationAgent localizationAgent = context.requireSpecialist(LocalizationAgent.TYPE);
        startSearchBtn.setIcon(IconLibrary.getIcon("search/button_startSearch"));
        startSearchBtn.setPressedIcon(IconLibrary.getIcon("search/button_startSearch_pressed"));
        startSearchBtn.setRolloverIcon(IconLibrary.getIcon("search/button_startSearch_hover"));
        startSearchBtn.setRolloverSelectedIcon(IconLibrary.getIcon("search/button_startSearch_hover"));
        startSearchBtn.setToolTipText(localizationAgent.getMessage("de.galbevo.firstspirit.client_Search.searchButton"));
        startSearchBtn.setRolloverEnabled(true);
        startSearchBtn.setBorder(null);
        startSearchBtn.setMargin(new Insets(0, 0, 0, 0));
        startSearchBtn.setBorderPainted(false);
        startSearchBtn.setFocusPainted(false);
        // Registered only as an action listener, so the plugin label used as the action's name is
        // never shown as the button text.
        startSearchBtn.addActionListener(new AbstractAction(plugin.getLabel()) {
            private static final long serialVersionUID = 1;

            @Override
            public void actionPerformed(ActionEvent e) {
                ReportPluginComponent.this.start();
            }
        });
        buttonPanel.add(startSearchBtn);
        topPanel.add(buttonPanel, new TableLayoutConstraints(0, buttonRow));
        int topRow = rows + 1;
        // The outer rows end up as 0 for the parameter area, 1 for the 22-pixel title and 2 for
        // the results.
        tableLayout.insertRow(topRow, TableLayout.PREFERRED);
        this._topScroller = new WheelingScrollPane(topPanel);
        this._topScroller.setBorder(null);
        this._topScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this._topScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The maximum height is fixed at the preferred height measured here, so dragging the title
        // cannot make the parameter area taller than its content needed at build time.
        this._topScroller.setMaximumSize(new Dimension(Integer.MAX_VALUE, this._topScroller.getPreferredSize().height));
        add(this._topScroller, new TableLayoutConstraints(0, topRow));
        int titleRow = topRow + 1;
        tableLayout.insertRow(titleRow, 22.0d);
        JPanel panelTitle = new JPanel();
        // This component handles both the gesture and the drag motion of its own drag source.
        DragSource dragSource = new DragSource();
        // Dragging the title resizes the parameter area through dragMouseMoved.
        dragSource.createDefaultDragGestureRecognizer(panelTitle, DnDConstants.ACTION_MOVE, this);
        dragSource.addDragSourceMotionListener(this);
        panelTitle.setName("registerCardTitle");
        panelTitle.setLayout(new BoxLayout(panelTitle, BoxLayout.X_AXIS));
        JLabel panelTitleIcon = new JLabel(IconLibrary.navigationCardReportResultsActive);
        panelTitleIcon.setPreferredSize(new Dimension(30, 22));
        panelTitle.add(panelTitleIcon);
        JLabel panelTitleLabel = new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.report.ResultListTitle"));
        panelTitleLabel.setForeground(FsColors.Font.STEELGREY);
        panelTitle.add(panelTitleLabel);
        panelTitle.add(Box.createGlue());
        panelTitle.add(new JLabel(IconLibrary.registerCardTitleGrabber));
        panelTitle.add(Box.createHorizontalStrut(20));
        add(panelTitle, new TableLayoutConstraints(0, titleRow));
        int resultRow = titleRow + 1;
        // Lets the result panel fill the remaining height.
        tableLayout.insertRow(resultRow, TableLayout.FILL);
        // The result panel shares the session created above.
        this._panel = new ContinuousReportPanel<>(context, plugin, session);
        add(this._panel, new TableLayoutConstraints(0, resultRow));
        // First search runs when the component first becomes showing;
        // the listener then removes itself so this happens once.
        addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && ReportPluginComponent.this.isShowing()) {
                    ReportPluginComponent.this.start();
                    ReportPluginComponent.this.removeHierarchyListener(this);
                }
            }
        });
        // When the session has DataAccessControlling, the component subscribes under the aspect's
        // class string (for example "class " followed by its full name). Notifications sent under
        // that id call update.
        DataAccessControlling dataAccessControlling = session.getAspect(DataAccessControlling.TYPE);
        if (dataAccessControlling != null) {
            String eventObjectId = dataAccessControlling.getClass().toString();
            NotificationAgent noa = context.requireSpecialist(NotificationAgent.TYPE);
            this._participate = noa.participate();
            this._participate.observe(eventObjectId, this::update);
        }
    }

    /**
     * Asks Updatables to refresh the fields from the stream builder's Updating aspect, using the
     * shared parameter map.
     */
    public void update() {
        Updatables.updateFields(this._dataStreamBuilder.getAspect(Updating.TYPE), this._parameter, this._parameterFields);
    }

    /**
     * Progress listeners are passed straight on to the result panel.
     */
    public void addListener(ContinuousReportPanel.ProgressListener listener) {
        this._panel.addListener(listener);
    }

    /**
     * Copies each field's value from values into that field, then searches. A null or missing
     * value leaves the field as it was.
     */
    public void start(ParameterMap values) {
        if (this._parameterFields != null) {
            for (ParameterField<?> parameterField : this._parameterFields) {
                loadValue(parameterField, values);
            }
        }
        start();
    }

    /**
     * The running search is closed before the new one starts, and the new one gets a snapshot of
     * the parameters.
     */
    public void start() {
        this._panel.close();
        this._panel.start(this._parameter.copy());
    }

    @Override
    public void dragMouseMoved(DragSourceDragEvent dsde) {
        Transferable transferable = dsde.getDragSourceContext().getTransferable();
        if (transferable.isDataFlavorSupported(TitleTransferable.FLAVOR)) {
            int minHeight = this._topScroller.getMinimumSize().height;
            int maxHeight = this._topScroller.getMaximumSize().height;
            int height = Math.max(minHeight, Math.min(dsde.getY() - getLocationOnScreen().y, maxHeight));
            this._topScroller.setPreferredSize(new Dimension(this._topScroller.getWidth(), height));
            // Revalidating makes the layout read the new preferred height.
            revalidate();
        }
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        if (OsUtil.isAnyMac()) {
            // On macOS a transparent 1x1 drag image and offset are used.
            dge.startDrag(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET, new TitleTransferable(), null);
        } else {
            dge.startDrag(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), new TitleTransferable());
        }
    }

    /**
     * The type parameter ties the value read from the map to the type the field accepts.
     */
    private <V> void loadValue(ParameterField<V> field, ParameterMap values) {
        Parameter<V> parameter = field.getParameter();
        V value = values.get(parameter);
        if (value != null) {
            field.setValue(value);
        }
    }

    /**
     * A marker payload that carries no data: its only flavor identifies a title drag, and
     * getTransferData returns the object itself.
     */
    private static class TitleTransferable implements Transferable {
        static final DataFlavor FLAVOR = DataFlavorUtil.createDataFlavor(TitleTransferable.class);

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{FLAVOR};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return FLAVOR.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return this;
        }
    }
}
