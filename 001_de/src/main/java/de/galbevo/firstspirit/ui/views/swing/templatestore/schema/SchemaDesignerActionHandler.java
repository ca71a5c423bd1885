/*
 * Acts as the controller behind a Swing schema designer: it owns the editing actions, decides
 * which of them are enabled from the graph selection, zoom level and an editing flag, and carries
 * each one out against the schema model and graph that a SchemaDesignerHost supplies. Each
 * EditAction is created lazily through get as a DelegatingEditAction, which records its keystroke
 * and routes execution through onAction to one private handler. Mouse, wheel, key, selection and
 * graph-change callbacks from ActionContext feed into those handlers and into the update methods
 * that recompute enabled states. An optional properties sheet, built by createPropertiesView and
 * torn down by dropPropertiesView, shows a cached properties model for the single selected cell.
 * Most editing handlers open a confirm dialog and change the schema only when it is confirmed.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.or.util.Attributes;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.swing.PropertiesDialog;
import de.galbevo.firstspirit.ui.properties.swing.sheet.PropertiesSheetView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SchemaGraph;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SchemaGraphModel;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells.EntityCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells.RelationEdge;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.CellPropertiesModelFactory;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Besides handling actions, the class acts as a specialist broker, so collaborators that receive
 * it can look up the SchemaActionAgent that exposes the same actions.
 */
public class SchemaDesignerActionHandler extends AbstractSpecialistsBroker implements ActionContext {
    /**
     * Callbacks the designer view provides: the graph being edited, where to show the context
     * menu, the parent component for dialogs, the schema store element, and a notification for
     * schema changes. getSchemaGraph may return null until the graph exists, and the update
     * methods tolerate that.
     */
    public interface SchemaDesignerHost {
        /**
         * the name of an action property which shall hold the location (of type {@link Point2D})
         * for an action
         */
        String LOCATION = "SchemaDesigner.location";

        SchemaGraph getSchemaGraph();

        void showContextMenu(Point location);

        Component getComponent();

        de.galbevo.firstspirit.access.store.templatestore.Schema getSchemaElement();

        void onSchemaChange();
    }

    /**
     * Wraps the broker given to the constructor, adding the local SchemaActionAgent lookup;
     * dialogs and the properties views get this wrapper rather than the original broker.
     */
    private final SpecialistsBroker _broker;
    private final LocalizationAgent _localizationAgent;
    private final SchemaDesignerHost _designerHost;
    /**
     * Lazily filled by get, with one Action per EditAction, so every caller of get for the same
     * EditAction shares one Action and its enabled state.
     */
    private final EnumMap<EditAction, Action> _actions;
    /**
     * Reverse lookup used by onKeyStroke. An entry is added only when get first creates the
     * matching action, so a keystroke is recognised only after its action has been requested at
     * least once.
     */
    private final HashMap<KeyStroke, EditAction> _keyStrokes;

    /**
     * Cache of properties models keyed by the element's concrete class. One model instance is
     * reused for every element of that class, and only its subject is swapped, so the sheet and
     * the properties dialog can end up showing the same model object.
     */
    private final HashMap<Class<?>, AbstractSubjectBasedPropertiesModel<?>> _propertyModels;
    private final String _emptyText;

    /**
     * Point of the last relevant click: set by a right click or a left double click, cleared by a
     * single left click, and otherwise changed only through setLocation.
     */
    private Point _location;
    private PropertiesSheetView _propertiesSheetView;
    /**
     * Master switch for editing. Every editing action is enabled only while this is true; printing
     * and zooming are governed separately.
     */
    private boolean _enabled;

    /**
     * Zoom bounds used both to clamp the scale in onZoomIn and onZoomOut and to enable the zoom
     * actions in updateZoomActions.
     */
    static private final double SCALE_MAX = 10;
    static private final double SCALE_MIN = 0.1;
    /**
     * Layout text last supplied through setSchemaLayout, or extracted from the graph on the first
     * onLoadLayout; LOAD_LAYOUT reapplies it.
     */
    private String _savedLayout;
    private SchemaLayouter _layouter;

    /**
     * Gives holders of the broker access to this handler's actions; its get simply forwards to
     * this class's get.
     */
    private SchemaActionAgent _schemaActionAgent;


    /**
     * Builds the wrapped broker, the action agent and the empty lookup tables. Actions themselves
     * are created later, on first use of get.
     */
    public SchemaDesignerActionHandler(SpecialistsBroker broker, final SchemaDesignerHost designerHost) {
        // The anonymous broker reads _schemaActionAgent only when a lookup happens, so assigning
        // that field a few lines later is fine as long as nobody requests specialists before the
        // constructor has returned.
        _broker = new DelegatingSpecialistBroker(broker) {
            @Override
            public <S> S requestLocalSpecialist(SpecialistType<S> type) {


                // Only the SchemaActionAgent type is answered locally; for every other type this
                // override returns null.
                if (SchemaActionAgent.TYPE.equals(type)) {
                    return type.cast(_schemaActionAgent);
                }
                return null;
            }
        };

        // Localization is read from the original broker, because the wrapper is not usable for
        // lookups until construction has finished.
        _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

        // Wraps this handler so that only the action lookup is exposed to specialists, not the
        // whole handler.
        _schemaActionAgent = new SchemaActionAgent() {
            @Override
            public Action get(EditAction editAction) {
                return SchemaDesignerActionHandler.this.get(editAction);
            }
        };

        _designerHost = designerHost;
        _actions = new EnumMap<EditAction, Action>(EditAction.class);
        _keyStrokes = new HashMap<KeyStroke, EditAction>();
        _propertyModels = new HashMap<Class<?>, AbstractSubjectBasedPropertiesModel<?>>();
        _emptyText = _localizationAgent.getMessage(
                "fs-resource.gui.ui.views.PropertiesEditor_noSelection");
    }


    /**
     * All specialist requests made through this handler go to the wrapping broker, so the local
     * SchemaActionAgent is visible to them as well.
     */
    @Override
    public <S> S requestSpecialist(SpecialistType<S> type) {
        return _broker.requestSpecialist(type);
    }

    /**
     * Creates the sheet view, listens for changes to the node selected inside the sheet (these
     * drive RENAME_FOREIGN_KEY), and fills it right away from the current graph selection. When a
     * sheet view exists, updatePropertiesView needs an initialized graph, because getSelectedCell
     * throws IllegalStateException otherwise.
     */
    public JComponent createPropertiesView() {
        _propertiesSheetView = new PropertiesSheetView(_broker, _emptyText);
        _propertiesSheetView.addSelectionListener(new SignalListener() {
            @Override
            public void onEvent() {
                updateSheetSelectionDependentActions();
            }
        });
        final JComponent component = _propertiesSheetView.getComponent();
        // The model is set only after the component has been taken from the view, so the returned
        // component already shows the current selection.
        updatePropertiesView();
        return component;
    }

    /**
     * Must be called only after createPropertiesView. Clearing the field afterwards makes the
     * update methods skip the sheet until a new one is created.
     */
    public void dropPropertiesView() {
        _propertiesSheetView.tearDown();
        _propertiesSheetView = null;
    }

    /**
     * Shows a model only when exactly one cell is selected; an empty selection or several selected
     * cells show the empty text.
     */
    private void updatePropertiesView() {
        if (_propertiesSheetView != null) {
            final GraphCell cell = getSelectedCell();
            if (cell != null && getSchemaGraph().getSelectionCount() == 1) {
                try {
                    _propertiesSheetView.setModel(getPropertiesModel(cell));
                }
                catch (IllegalArgumentException e) {
                    // Unsupported cell types and relations without an edge end up here: the sheet
                    // is cleared and the message is only logged at debug level.
                    _propertiesSheetView.setModel(null);
                    // ignore other properties models here, otherwise we would spam the UI
                    Logging.logDebug(e.getMessage(), SchemaDesignerActionHandler.class);
                }
            }
            else {
                _propertiesSheetView.setModel(null);
            }
        }
    }

    /**
     * Opens a properties dialog for any element that getPropertiesModel supports. On commit the
     * host is told about the schema change; an unsupported element or a relation without an edge
     * is reported through the error request operation instead, using the localized message.
     */
    private <T> void showPropertiesDialog(T element) {
        try {
            final PropertiesModel propertiesModel = getPropertiesModel(element);
            final PropertiesDialog dialog = new PropertiesDialog(
                    GuiUtil.getWindow(_designerHost.getComponent()), propertiesModel, _broker, _emptyText, false);
            dialog.open();
            // The host is notified only when the dialog was committed, so cancelling leaves the
            // host's view of the schema untouched.
            if (dialog.isCommitted()) {
                _designerHost.onSchemaChange();
            }
        }
        catch (IllegalArgumentException e) {
            final RequestOperation requestOperation =
                    Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
            requestOperation.setKind(RequestOperation.Kind.ERROR);
            requestOperation.perform(e.getLocalizedMessage());
        }
    }

    /**
     * Resolves a properties model for the element's class, creating and caching it on first use,
     * and then points the model at the element. Cell types that act as CellPropertiesModelFactory
     * create their own model, simple attributes get a ColumnPropertyModel, and composed attributes
     * are redirected to the relation edge that draws them. Any other type throws
     * IllegalArgumentException.
     */
    @SuppressWarnings({"ChainOfInstanceofChecks", "unchecked"})
        // complaint about cast due to the generic type
    <T> PropertiesModel getPropertiesModel(T element) throws IllegalArgumentException {
        // The cache is keyed by the concrete class. Composed attributes are never stored under
        // their own class, so every call for one repeats the edge lookup below.
        if (!_propertyModels.containsKey(element.getClass())) {
            if (element instanceof CellPropertiesModelFactory) {
                _propertyModels.put(element.getClass(), ((CellPropertiesModelFactory) element).createPropertyModel(_broker));
            }
            else if (element instanceof SimpleAttribute) {
                _propertyModels.put(element.getClass(), new ColumnPropertyModel(_broker));
            }
            else if (element instanceof ComposedAttribute) {
                // A relation is drawn as a single edge, which may belong to either side of the
                // pair. The attribute's own edge is tried first, then the edge of its opposed
                // attribute.
                ComposedAttribute<?> attribute = (ComposedAttribute<?>) element;
                RelationEdge edge = getSchemaGraph().getModel().getEdge(attribute);
                if (edge == null) {
                    edge = getSchemaGraph().getModel().getEdge(attribute.getOpposedAttribute());
                    if (edge == null) {
                        final String name = attribute.getName();
                        // The anonymous subclass keeps an English message for logging, while
                        // getLocalizedMessage gives the attribute name inside a localized text
                        // that showPropertiesDialog displays to the user.
                        throw new IllegalArgumentException("No defined relation edge found for column '" + name + "'") {
                            private static final long serialVersionUID = 2767665923981822634L;

                            @Override
                            public String getLocalizedMessage() {
                                return _localizationAgent.getMessage(
                                        "fs-resource.gui.ui.views.SchemaDesignerView_errorNoEdgeForAttribute", name);
                            }
                        };
                    }
                }
                // The recursion uses the edge's class, so the model returned, and cached, is the
                // edge's model with the edge as its subject, not a model for the attribute.
                return getPropertiesModel(edge);
            }
            else {
                throw new IllegalArgumentException("Unsupported container type '" + element.getClass() + "'.");
            }
        }
        // The cast is unchecked. It holds because every entry was created for exactly this element
        // class in the branches above.
        AbstractSubjectBasedPropertiesModel<T> propertiesModel =
                (AbstractSubjectBasedPropertiesModel<T>) _propertyModels.get(element.getClass());
        propertiesModel.setSubject(element);
        return propertiesModel;
    }

    public void setEnabled(boolean enable) {
        // Besides storing the flag, this recomputes every action that depends on it. PRINT is
        // enabled whatever the flag says, and the sheet becomes editable only while editing is
        // allowed.
        _enabled = enable;
        get(EditAction.NEW_TABLE).setEnabled(enable);
        get(EditAction.PRINT).setEnabled(true);
        get(EditAction.LAYOUT).setEnabled(enable);
        get(EditAction.LOAD_LAYOUT).setEnabled(enable);
        // Zoom states are refreshed here too, because the graph may have become available or
        // changed its scale since the last update.
        updateSelectionDependentActions();
        updateZoomActions();

        if (_propertiesSheetView != null) {
            _propertiesSheetView.setEditable(_enabled);
        }
    }

    /**
     * Recomputes the actions that depend on the graph selection and then refreshes the sheet. A
     * missing graph counts as an empty selection, so every selection-based action is disabled.
     */
    private void updateSelectionDependentActions() {
        final SchemaGraph schemaGraph = _designerHost.getSchemaGraph();
        final Object[] cells = schemaGraph == null ? new Object[0] : schemaGraph.getSelectionCells();
        final boolean hasSelections = cells.length > 0;
        // The table-level actions need exactly one entity cell selected, and EDIT_FOREIGN_KEYS
        // needs exactly one relation edge selected.
        final boolean hasSingleTableSelection = cells.length == 1 && cells[0] instanceof EntityCell;
        final boolean hasSingleRelationSelection = cells.length == 1 && cells[0] instanceof RelationEdge;
        get(EditAction.RENAME_TABLE).setEnabled(_enabled && hasSingleTableSelection);
        get(EditAction.NEW_COLUMN).setEnabled(_enabled && hasSingleTableSelection);
        get(EditAction.RENAME_COLUMN).setEnabled(_enabled && hasSingleTableSelection);
        get(EditAction.REMOVE_COLUMN).setEnabled(_enabled && hasSingleTableSelection);
        get(EditAction.REMOVE).setEnabled(_enabled && hasSelections);
        get(EditAction.EDIT_FOREIGN_KEYS).setEnabled(_enabled && hasSingleRelationSelection);
        // The target for a new foreign key is either the single selected table (a self-reference)
        // or the second of two selected tables. Selecting table A and then table B gives target B,
        // and its key must not be null for NEW_FOREIGN_KEY to be enabled.
        EntityCell target = null;
        if (hasSingleTableSelection) {
            target = (EntityCell) cells[0];
        }
        else if (cells.length == 2 && cells[0] instanceof EntityCell && cells[1] instanceof EntityCell) {
            target = (EntityCell) cells[1];
        }
        get(EditAction.NEW_FOREIGN_KEY).setEnabled(_enabled && target != null && target.getUserObject().getKey() != null);
        get(EditAction.NEW_POINT).setEnabled(false);
        get(EditAction.REMOVE_POINT).setEnabled(false);

        // The point actions are always switched off here; only updateLocationDependentActions
        // turns them back on, for a specific pointer position.
        updatePropertiesView();
    }

    /**
     * Decides, for a pointer position, whether a control point can be added to or removed from the
     * single selected relation edge. It stores the position in the action under
     * SchemaDesignerHost.LOCATION, where DelegatingEditAction reads it when the action runs.
     */
    public void updateLocationDependentActions(int x, int y) {
        final Action newAction = get(EditAction.NEW_POINT);
        final Action removeAction = get(EditAction.REMOVE_POINT);

        // Both actions start disabled, so every early exit below, including a thrown exception,
        // leaves neither action usable.
        newAction.setEnabled(false);
        removeAction.setEnabled(false);
        if (_enabled) {
            final SchemaGraph schemaGraph = _designerHost.getSchemaGraph();
            if (schemaGraph != null) {
                final Object[] cells = schemaGraph.getSelectionCells();
                if (cells.length == 1 && cells[0] instanceof RelationEdge) {
                    // If no interior control point is hit, NEW_POINT is offered at the raw pointer
                    // coordinates. If one is hit, REMOVE_POINT is offered with that stored point.
                    // When getPoint throws because an end point was hit, both actions stay
                    // disabled.
                    try {
                        Point2D point = getPoint((RelationEdge) cells[0], x, y, schemaGraph.getHandleSize());
                        if (point == null) {
                            newAction.setEnabled(true);
                            newAction.putValue(SchemaDesignerHost.LOCATION, new Point2D.Double(x, y));
                        }
                        else {
                            removeAction.setEnabled(true);
                            removeAction.putValue(SchemaDesignerHost.LOCATION, point);
                        }
                    }
                    catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Looks for the first stored edge point whose handle box contains (x, y). An interior point is
     * returned; hitting the first or last point, the edge's end points, throws
     * IllegalArgumentException; when no point is hit, or the edge has no stored points, the result
     * is null.
     */
    private Point2D getPoint(RelationEdge edge, int x, int y, int handleSize) throws IllegalArgumentException {
        final Rectangle rectangle = new Rectangle();
        final List<?> points = GraphConstants.getPoints(edge.getAttributes());
        if (points != null) {
            final int size = points.size();
            for (int i = 0; i < size; i++) {
                final Object entry = points.get(i);
                if (entry instanceof Point2D) {
                    final Point2D point = (Point2D) entry;
                    // The handle box is a square of side 2·handleSize centred on the point. With
                    // handleSize 3 and point (100,50), it spans x 97 to 103 and y 47 to 53, so a
                    // click at (101,52) hits it.
                    rectangle.setFrame(
                            point.getX() - handleSize,
                            point.getY() - handleSize,
                            2 * handleSize,
                            2 * handleSize);
                    if (rectangle.contains(x, y)) {
                        // Index 0 and index size-1 are the ends attached to the tables, so they
                        // are treated as hits that may not be removed rather than as misses.
                        if (i > 0 && i < size - 1) {
                            return point;
                        }
                        else {
                            throw new IllegalArgumentException("invalid location");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * RENAME_FOREIGN_KEY needs both a single selected relation edge in the graph and an attribute
     * node selected inside the sheet, so it is recomputed whenever either selection changes.
     */
    private void updateSheetSelectionDependentActions() {
        final SchemaGraph schemaGraph = _designerHost.getSchemaGraph();
        final Object[] cells = schemaGraph == null ? new Object[0] : schemaGraph.getSelectionCells();
        final boolean hasSingleRelationSelection = cells.length == 1 && cells[0] instanceof RelationEdge;
        get(EditAction.RENAME_FOREIGN_KEY).setEnabled(
                _enabled && hasSingleRelationSelection && getSelectedPropertyNode() instanceof AttributeContainer);
    }

    /**
     * Derives the zoom actions from the current scale. With no graph the scale counts as 0.0,
     * which enables ZOOM_NORMAL and ZOOM_IN and disables ZOOM_OUT.
     */
    private void updateZoomActions() {
        final SchemaGraph schemaGraph = _designerHost.getSchemaGraph();
        final double scale = schemaGraph == null ? 0.0 : schemaGraph.getScale();
        get(EditAction.ZOOM_NORMAL).setEnabled(scale != 1.0);
        get(EditAction.ZOOM_IN).setEnabled(scale < SCALE_MAX);
        get(EditAction.ZOOM_OUT).setEnabled(scale > SCALE_MIN);
    }

    /**
     * Returns the shared Action for an EditAction, creating it on first request. Creation also
     * registers the action's keystroke; a later action with the same keystroke would replace the
     * earlier mapping.
     */
    @Override
    public Action get(EditAction editAction) {
        if (!_actions.containsKey(editAction)) {
            _actions.put(editAction, new DelegatingEditAction(editAction));
            _keyStrokes.put(editAction.getKeyStroke(), editAction);
        }
        return _actions.get(editAction);
    }

    /**
     * Toggling the attribute filter only changes what the sheet can show, so the sheet is rebuilt
     * from the current selection.
     */
    @Override
    public void setShowUsableAttributesOnly(boolean usableAttributesOnly) {
        updatePropertiesView();
    }

    @Override
    public Point getLocation() {
        return _location;
    }

    public void setLocation(Point location) {
        _location = location;
    }

    /**
     * A single left click clears the remembered location and a double left click records it, and
     * neither consumes the event. A single right click records the location, opens the context
     * menu there and reports the event as handled.
     */
    @Override
    public boolean onClick(final Button button, final int clickCount, final Point location, final int modifiers) {
        switch (button) {
            case LEFT:
                if (clickCount == 1) {
                    _location = null;
                }
                else if (clickCount == 2) {
                    _location = location;
                }
                break;
            case RIGHT:
                if (clickCount == 1) {
                    _location = location;
                    _designerHost.showContextMenu(_location);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Zooms only while Ctrl is held; otherwise the wheel event is left to the caller by returning
     * false.
     */
    @Override
    public boolean onWheel(int amount, int modifiersEx) {
        if ((modifiersEx & InputEvent.CTRL_DOWN_MASK) == 0) {
            return false;
        }
        // Each wheel unit is one zoom step of 0.1: an amount of 2 zooms out twice, and an amount
        // of -3 zooms in three times. An amount of 0 changes nothing but still counts as handled.
        if (amount > 0) {
            // positive amount: zoom out one step per unit
            for (int i = 0; i < amount; i++) {
                onZoomOut();
            }
        }
        else {
            for (int i = amount; i < 0; i++) {
                onZoomIn();
            }
        }
        return true;
    }

    /**
     * Runs the enabled action bound to a keystroke. An unknown keystroke or a disabled action
     * returns false, so the key can be handled elsewhere.
     */
    @Override
    public boolean onKeyStroke(KeyStroke keyStroke) {
        final EditAction editAction = _keyStrokes.get(keyStroke);
        // The keystroke map is filled only by get, so a keystroke counts as unknown until its
        // action has been created.
        if (editAction == null) {
            return false;
        }
        final Action action = _actions.get(editAction);
        if (action == null) {
            throw new UnsupportedOperationException("Unsupported action '" + editAction + "'.");
        }
        if (!action.isEnabled()) {
            return false;
        }
        // The keystroke's modifiers are passed on in the event; the action ignores them and reads
        // only its stored location.
        action.actionPerformed(new ActionEvent(this, 0, null, keyStroke.getModifiers()));
        return true;
    }

    /**
     * Graph edits are forwarded to the host as schema changes, which is why only some handlers
     * below notify the host themselves.
     */
    @Override
    public void onGraphChanged() {
        _designerHost.onSchemaChange();
    }

    @Override
    public void onSelectionChanged() {
        updateSelectionDependentActions();
    }

    /**
     * Used by every action handler. It throws IllegalStateException instead of returning null,
     * unlike the update methods, which handle a missing graph themselves.
     */
    public SchemaGraph getSchemaGraph() {
        SchemaGraph schemaGraph = _designerHost.getSchemaGraph();
        if (schemaGraph == null) {
            throw new IllegalStateException("Action invoked when schema graph is not initialized.");
        }
        return schemaGraph;
    }

    private Schema getSchema() {
        return getSchemaGraph().getModel().getSchema();
    }

    /**
     * Returns the selected cell only if it is a GraphCell, and null otherwise.
     */
    private GraphCell getSelectedCell() {
        SchemaGraph schemaGraph = getSchemaGraph();
        Object o = schemaGraph.getSelectionCell();
        return o instanceof GraphCell ? (GraphCell) o : null;
    }

    /**
     * Null when no sheet view exists, so the actions that depend on a node selected in the sheet
     * treat that as having no node selected.
     */
    private PropertiesModel.Node getSelectedPropertyNode() {
        if (_propertiesSheetView != null) {
            return _propertiesSheetView.getSelection();
        }
        return null;
    }

    /**
     * Central dispatch for all actions. The location is used only by NEW_POINT and REMOVE_POINT
     * and may be null for everything else.
     */
    public void onAction(EditAction action, Point2D location) {
        switch (action) {
            case NEW_TABLE:
                onNewTable();
                break;
            case RENAME_TABLE:
                onRenameTable();
                break;
            case NEW_COLUMN:
                onNewColumn();
                break;
            case RENAME_COLUMN:
                onRenameColumn();
                break;
            case REMOVE_COLUMN:
                onRemoveColumn();
                break;
            case NEW_FOREIGN_KEY:
                onNewForeignKey();
                break;
            case RENAME_FOREIGN_KEY:
                onRenameForeignKey();
                break;
            case EDIT_FOREIGN_KEYS:
                onEditForeignKeys();
                break;
            case REMOVE:
                onRemove();
                break;
            case ZOOM_NORMAL:
                onZoomNormal();
                break;
            case ZOOM_IN:
                onZoomIn();
                break;
            case ZOOM_OUT:
                onZoomOut();
                break;
            case LAYOUT:
                onLayout();
                break;
            case LOAD_LAYOUT:
                onLoadLayout();
                break;
            case PRINT:
                onPrint();
                break;
            case COLUMN_PROPERTIES:
                onColumnProperties();
                break;
            case NEW_POINT:
                onNewPoint(location);
                break;
            case REMOVE_POINT:
                onRemovePoint(location);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for a new table name and creates an entity type with it, then selects the new table.
     */
    private void onNewTable() {
        final ConfirmCancelDialog dialog = new ConfirmCancelDialog(_designerHost.getSchemaGraph(), _broker);
        // Apply stays disabled until the listener sees an acceptable name, so opening the dialog
        // and confirming straight away is not possible.
        dialog.setApplyEnabled(false);
        final JTextField textField = new JTextField();
        textField.setColumns(30);

        // Insertions and removals both route to changedUpdate, so the Apply state is rechecked
        // after every edit of the field.
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                final String name = textField.getText();
                // The name is accepted only if it is not blank and the schema's
                // getAvailableEntityTypeName returns it unchanged.
                dialog.setApplyEnabled(!name.trim().isEmpty() && name.equals(getSchema().getAvailableEntityTypeName(name)));
            }
        });
        final JLabel label = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.name"));
        label.setLabelFor(textField);

        final JPanel panel = GridBag.panel(_broker);
        panel.add(label, GridBag.forLabel().getConstraints());
        panel.add(textField, GridBag.forRemainingCells().horizontal(1.0).getConstraints());

        // Focus is requested from the event queue rather than directly, so the request is
        // processed after this handler returns and the panel has been placed in the dialog.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                textField.requestFocusInWindow();
            }
        });

        final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.title.properties");
        dialog.open(title, panel);
        // Nothing is created when the dialog is cancelled.
        if (dialog.isConfirmed()) {
            final EntityType entityType = getSchema().createEntityType(textField.getText());
            getSchemaGraph().select(entityType);
        }
    }

    /**
     * Renames the single selected table after showing a red warning about schema changes. The
     * field starts with the current name, and confirming writes the name back, refreshes and
     * reselects the cell, and notifies the host.
     */
    private void onRenameTable() {
        final EntityCell entityCell = (EntityCell) Objects.requireNonNull(getSelectedCell());
        final EntityType entityType = entityCell.getUserObject();
        final ConfirmCancelDialog dialog = new ConfirmCancelDialog(_designerHost.getSchemaGraph(), _broker);
        final JTextField textField = new JTextField(entityType.getName());
        textField.setColumns(30);

        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                final String name = textField.getText();
                // Unlike creating a table, this check does not reject blank names, and the Apply
                // state is only recomputed once the text is edited.
                dialog.setApplyEnabled(name.equals(getSchema().getAvailableEntityTypeName(name)));
            }
        });
        // The localized warning text is HTML-wrapped with its line breaks turned into br tags,
        // because an HTML JLabel does not break lines on newline characters.
        final JLabel warningLabel = new JLabel("<html><b>"
                + _localizationAgent.getMessage("global_Attention")
                + ":</b> "
                + _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.ChangeSchemaWarning").replaceAll("\n", "<br>")
                + "</html>");

        warningLabel.setForeground(Color.red);
        warningLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        final JLabel label = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.name"));

        label.setLabelFor(textField);

        final JPanel panel = GridBag.panel(_broker);
        panel.add(warningLabel, GridBag.forRemainingCells().getConstraints());
        panel.add(label, GridBag.forLabel().getConstraints());
        panel.add(textField, GridBag.forRemainingCells().horizontal(1.0).getConstraints());

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                textField.requestFocusInWindow();
            }
        });

        final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.title.properties");
        dialog.open(title, panel);
        // After the rename the cell is refreshed and selected again, so the graph and the sheet
        // pick up the new name.
        if (dialog.isConfirmed()) {
            entityType.setName(textField.getText());
            getSchemaGraph().updateCell(entityCell);
            getSchemaGraph().setSelectionCell(entityCell);
            _designerHost.onSchemaChange();
        }
    }

    /**
     * Adds one column to the selected table, or one column per project language. In the
     * per-language case the language abbreviation is appended with an underscore, so name "title"
     * with languages DE and EN gives "title_DE" and "title_EN".
     */
    private void onNewColumn() {
        final EntityCell entityCell = (EntityCell) Objects.requireNonNull(getSelectedCell());
        final NewColumnDialog dialog = new NewColumnDialog(_designerHost.getSchemaGraph(), _broker);
        final EntityType entityType = entityCell.getUserObject();
        dialog.open(entityType);
        if (dialog.isConfirmed()) {
            // The dialog asks whether empty values are allowed, and the column stores the opposite
            // as its required flag.
            if (dialog.shallCreateForAllLanguages()) {
                List<Language> languages = _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
                for (Language language : languages) {
                    createColumn(entityType, dialog.getName() + '_' + language.getAbbreviation(),
                                 dialog.getType(), dialog.getLength(), !dialog.allowsEmptyValues());
                }
            }
            else {
                createColumn(entityType, dialog.getName(), dialog.getType(), dialog.getLength(), !dialog.allowsEmptyValues());
            }
            getSchemaGraph().updateCell(entityCell);
            getSchemaGraph().setSelectionCell(entityCell);
        }
    }

    /**
     * Creates one simple attribute. The name is first passed through getAvailableAttributeName, so
     * the stored name may differ from the one entered.
     */
    @SuppressWarnings("unchecked")
    private void createColumn(final EntityType entityType,
                              final String name,
                              final Class<?> type,
                              final int length,
                              final boolean required) {
        try {
            final SimpleAttribute<?> attribute = entityType.createSimpleAttribute(
                    entityType.getAvailableAttributeName(name), type);
            attribute.setSize(length);
            attribute.setRequired(required);
        }
        catch (final Exception ex) {
            // A failure is only logged, so when columns are created per language, the remaining
            // languages are still attempted.
            Logging.logError("Failed creating new column '" + name + "'.", ex, this.getClass());
        }
    }

    /**
     * Renames a column of the selected table. If an attribute node is selected in the sheet, the
     * dialog opens with that attribute preselected; otherwise it opens with none.
     */
    private void onRenameColumn() {
        final EntityCell entityCell = (EntityCell) Objects.requireNonNull(getSelectedCell());
        final PropertiesModel.Node node = getSelectedPropertyNode();
        final RenameColumnDialog dialog = new RenameColumnDialog(_designerHost.getSchemaGraph(), _broker);
        final EntityType entityType = entityCell.getUserObject();
        dialog.open(entityType, node instanceof AttributeContainer ? ((AttributeContainer) node).getAttribute() : null);
        if (dialog.isConfirmed()) {
            final Attribute<?> attribute = dialog.getAttribute();
            attribute.setName(dialog.getName());
            getSchemaGraph().updateCell(entityCell);
            getSchemaGraph().setSelectionCell(entityCell);
        }
    }

    /**
     * Removes the column chosen in the dialog, looked up by name on the selected table, and
     * reselects the table. If the dialog returns no attribute, nothing is removed.
     */
    private void onRemoveColumn() {
        final EntityCell entityCell = (EntityCell) Objects.requireNonNull(getSelectedCell());
        final PropertiesModel.Node node = getSelectedPropertyNode();
        final RemoveColumnDialog dialog = new RemoveColumnDialog(_designerHost.getSchemaGraph(), _broker);
        final EntityType entityType = entityCell.getUserObject();
        dialog.open(entityType, node instanceof AttributeContainer ? ((AttributeContainer) node).getAttribute() : null);
        if (dialog.isConfirmed()) {
            final Attribute<?> attribute = dialog.getAttribute();
            if (attribute != null) {
                entityType.removeAttribute(attribute.getName());
            }
            getSchemaGraph().setSelectionCell(entityCell);
        }
    }

    /**
     * Creates a relation between the selected tables. With one table selected it refers to itself;
     * with two, the first is the source and the second the target, which matches how
     * NEW_FOREIGN_KEY is enabled.
     */
    private void onNewForeignKey() {
        final Object[] cells = getSchemaGraph().getSelectionCells();
        final EntityCell sourceCell = (EntityCell) cells[0];
        // The action is enabled only for one entity cell or two, so these casts hold whenever the
        // call comes through the enabled action.
        final EntityCell targetCell = cells.length == 2 ? (EntityCell) cells[1] : sourceCell;

        final EditForeignKeyDialog dialog = new EditForeignKeyDialog(_designerHost.getSchemaGraph(), _broker);

        dialog.open(getSchema(), sourceCell.getUserObject(), targetCell.getUserObject(), true);
        if (dialog.isConfirmed()) {
            final ComposedAttribute<?> attribute = dialog.getSource().createComposedAttribute(
                    dialog.getSourceName(),
                    dialog.getTarget(),
                    dialog.getCardinality(),
                    dialog.getTargetName());
            attribute.setAggregateByValue(dialog.useAggregation());
            getSchemaGraph().select(attribute);
        }
    }

    /**
     * Renames the attribute selected in the sheet while a relation edge is selected in the graph.
     * Both the owning entity type and the edge are refreshed, because the name appears on both.
     */
    private void onRenameForeignKey() {
        final GraphCell selectedCell = getSelectedCell();
        final AttributeContainer container = (AttributeContainer) getSelectedPropertyNode();
        final RenameColumnDialog dialog = new RenameColumnDialog(_designerHost.getSchemaGraph(), _broker);
        final Attribute<?> selectedAttribute = container.getAttribute();
        final EntityType entityType = selectedAttribute.getOwner();
        dialog.open(entityType, selectedAttribute);
        if (dialog.isConfirmed()) {
            final Attribute<?> attribute = dialog.getAttribute();
            attribute.setName(dialog.getName());
            getSchemaGraph().updateEntityType(entityType);
            getSchemaGraph().updateCell(selectedCell);
            getSchemaGraph().setSelectionCell(selectedCell);
        }
    }

    /**
     * Edits the selected relation in a dialog, disabled while editing is off. With no opposed
     * attribute the direction is TARGET; otherwise it is BOTH and the opposed name is shown.
     */
    private void onEditForeignKeys() {
        final RelationEdge edge = Objects.requireNonNull((RelationEdge) getSelectedCell());
        final EditForeignKeyDialog dialog = new EditForeignKeyDialog(_designerHost.getSchemaGraph(), _broker);
        dialog.setEnabled(_enabled);
        final ComposedAttribute<?> attribute = edge.getUserObject();
        final ComposedAttribute<?> opposedAttribute = attribute.getOpposedAttribute();
        dialog.setCardinality(Attributes.getCardinality(attribute));
        dialog.setSourceName(attribute.getName());
        final String targetName = opposedAttribute == null ? null : opposedAttribute.getName();
        dialog.setDirection(targetName == null ? EditForeignKeyDialog.Direction.TARGET : EditForeignKeyDialog.Direction.BOTH);
        dialog.setTargetName(targetName);
        dialog.setUseAggregation(attribute.isAggregateByValue());
        final EntityType owner = attribute.getOwner();
        final EntityType target = attribute.getTargetType();
        dialog.open(getSchema(), owner, target, false);
        if (dialog.isConfirmed()) {
            attribute.setName(dialog.getSourceName());
            if (opposedAttribute != null) {
                opposedAttribute.setName(dialog.getTargetName());
            }
            // Both table cells are refreshed because the names belong to attributes of both
            // tables, and the relation is then selected again.
            final SchemaGraphModel model = getSchemaGraph().getModel();
            getSchemaGraph().updateCell(model.getCell(owner));
            getSchemaGraph().updateCell(model.getCell(target));
            getSchemaGraph().select(attribute);
        }
    }


    /**
     * Adds a control point to the selected edge at the snapped, model-space position. The point
     * goes into the segment closest to it, so the edge bends there without changing its route
     * elsewhere.
     */
    private void onNewPoint(Point2D location) {
        if (location == null) {
            return;
        }
        final RelationEdge edge = Objects.requireNonNull((RelationEdge) getSelectedCell());
        location = getSchemaGraph().fromScreen(getSchemaGraph().snap(location));

        double shortestDistance = Double.MAX_VALUE;
        // The point is inserted at position, meaning after index position-1.
        int position = 1;     // location is inserted after index, 1 is after the exit point's location in case no other location can be found
        List<Point2D> points = GraphConstants.getPoints(edge.getAttributes());

        if (points != null) {
            // Picks the segment with the smallest squared distance. For points (0,0), (100,0),
            // (100,100) and location (100,40), the first segment gives 1600 and the second 0, so
            // position becomes 2 and the new point lands between (100,0) and (100,100).
            for (int i = 0; i < points.size() - 1; i++) {
                final Point2D before = points.get(i);
                final Point2D after = points.get(i + 1);

                final double distance = new Line2D.Double(before, after).ptSegDistSq(location);
                if (distance < shortestDistance) {
                    shortestDistance = distance;
                    position = i + 1;
                }
            }
        }
        else {
            // Without stored points the list starts with the end points the edge view shows.
            final RelationEdge.View view = (RelationEdge.View) getSchemaGraph().getGraphLayoutCache().getMapping(edge, false);
            // The two end points come from the edge view, and with position still 1 the new point
            // goes between them.
            points = new ArrayList<Point2D>();
            points.add(view.getPoint(0));
            points.add(view.getPoint(view.getPointCount() - 1));
        }
        // The list is written back into the edge attributes and the cell is updated, so the graph
        // redraws the edge with the new point.
        points.add(position, location);
        GraphConstants.setPoints(edge.getAttributes(), points);
        getSchemaGraph().updateCell(edge);
    }

    /**
     * Removes the first stored point of the selected edge that equals the converted location. If
     * no point is equal, the unchanged copy is written back.
     */
    private void onRemovePoint(Point2D location) {
        if (location == null) {
            return;
        }
        final RelationEdge edge = Objects.requireNonNull((RelationEdge) getSelectedCell());
        location = getSchemaGraph().fromScreen(location);

        // The edge's list is copied before it is changed, and the edited copy is then stored with
        // setPoints.
        final List<Point2D> points = new ArrayList<Point2D>(GraphConstants.getPoints(edge.getAttributes()));
        for (Iterator<?> iterator = points.iterator(); iterator.hasNext(); ) {
            final Object point = iterator.next();
            if (location.equals(point)) {
                iterator.remove();
                break;
            }
        }
        GraphConstants.setPoints(edge.getAttributes(), points);
        getSchemaGraph().updateCell(edge);
    }

    /**
     * Opens the properties dialog for the attribute selected in the sheet; without one, nothing
     * happens.
     */
    private void onColumnProperties() {
        PropertiesModel.Node node = getSelectedPropertyNode();
        if (node instanceof AttributeContainer) {
            final Attribute<?> attribute = ((AttributeContainer) node).getAttribute();
            showPropertiesDialog(attribute);
        }
    }

    /**
     * Works through the selected cells: tables and relations are removed one by one, each with its
     * own confirmation, and any other cell type is skipped.
     */
    private void onRemove() {
        final Object[] selections = getSchemaGraph().getSelectionCells();
        for (Object selection : selections) {
            if (selection instanceof EntityCell) {
                removeEntity((EntityCell) selection);
            }
            else if (selection instanceof RelationEdge) {
                removeRelation((RelationEdge) selection);
            }
        }
    }

    /**
     * Removes a table from the schema. If queries or table templates refer to it by name, a
     * warning listing them must be confirmed first, and cancelling skips only this table.
     */
    private void removeEntity(EntityCell cell) {
        final EntityType selectedEntityType = cell.getUserObject();
        final String selectedEntityTypeName = selectedEntityType.getName();
        final de.galbevo.firstspirit.access.store.templatestore.Schema schemaElement = _designerHost.getSchemaElement();
        final List<String> usedElements = new ArrayList<String>();
        // Queries count as using the table when their result table name equals the table's name;
        // they are listed by UID.
        final Listable<Query> queries = schemaElement.getChildren(Query.class);
        for (Query query : queries) {
            String entityTypeName = query.getResultTableName();
            if (selectedEntityTypeName.equals(entityTypeName)) {
                usedElements.add(query.getUid());
            }
        }

        // Table templates are matched by their entity type's name and listed by their own name.
        // With query Q1 and template T1 both matching, the warning lists "Q1, T1".
        final Listable<TableTemplate> tableTemplates = schemaElement.getChildren(TableTemplate.class);
        for (TableTemplate tableTemplate : tableTemplates) {
            String entityTypeName = tableTemplate.getEntityType().getName();
            if (selectedEntityTypeName.equals(entityTypeName)) {
                usedElements.add(tableTemplate.getName());
            }
        }

        if (usedElements.size() > 0) {
            ConfirmCancelDialog dialog = new ConfirmCancelDialog(getSchemaGraph(), _broker);
            dialog.setConfirmText(_localizationAgent.getMessage("global_delete"));
            final JLabel warningLabel = new JLabel(
                    "<html><b>"
                            + _localizationAgent.getMessage("global_Attention")
                            + ":</b> "
                            + _localizationAgent.getMessage(
                            "fs.client.gui.tree.store.templatestore.schemaeditor.actions.deleteTable",
                            StringUtil.implode(usedElements, ", "),
                            selectedEntityTypeName
                    ).replaceAll("\n", "<br>")
                            + "</html>");
            String title = _localizationAgent.getMessage("fs.client.gui.tree.store.templatestore.schemaeditor.actions.deleteTableTitel");

            final JPanel panel = GridBag.panel(_broker);
            panel.add(warningLabel, GridBag.forRemainingCells().getConstraints());
            dialog.open(title, panel);
            if (!dialog.isConfirmed()) {
                return;
            }
        }
        // Reached when nothing refers to the table, or after the warning was confirmed.
        getSchema().removeEntityType(selectedEntityType);
    }

    /**
     * Removes a relation after an unconditional confirmation, deleting the attribute from its
     * owner and, if present, the opposed attribute from its owner.
     */
    private void removeRelation(RelationEdge edge) {
        final ConfirmCancelDialog dialog = new ConfirmCancelDialog(getSchemaGraph(), _broker);
        dialog.setConfirmText(_localizationAgent.getMessage("global_delete"));
        final JLabel warningLabel = new JLabel("<html><b>"
                + _localizationAgent.getMessage("global_Attention")
                + ":</b> "
                + _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.deleteReference").replaceAll("\n", "<br>")
                + "</html>");
        final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.deleteReferenceTitel");
        final JPanel panel = GridBag.panel(_broker);
        panel.add(warningLabel, GridBag.forRemainingCells().getConstraints());
        dialog.open(title, panel);
        if (dialog.isConfirmed()) {
            final ComposedAttribute<?> attribute = edge.getUserObject();
            final ComposedAttribute<?> opposedAttribute = attribute.getOpposedAttribute();
            // Both attributes are removed by name from their owning entity types.
            attribute.getOwner().removeAttribute(attribute.getName());
            if (opposedAttribute != null) {
                final EntityType owner = opposedAttribute.getOwner();
                if (owner != null) {
                    owner.removeAttribute(opposedAttribute.getName());
                }
            }
            // An aggregate relation may also have a relation table of its own, and that table is
            // removed from the schema too.
            if (attribute instanceof AggregateAttribute) {
                final Table table = ((AggregateAttribute) attribute).getRelationTable();
                if (table != null) {
                    ((SchemaImpl) getSchema()).removeTable(table.getName());
                }
            }
        }
    }

    /**
     * Resets the scale to 1.0. Every zoom handler then recomputes the zoom actions, so they
     * reflect the new scale.
     */
    private void onZoomNormal() {
        getSchemaGraph().setScale(1.0);
        updateZoomActions();
    }

    private void onZoomIn() {
        final SchemaGraph schemaGraph = getSchemaGraph();
        // Steps of 0.1 are clamped to the bounds: a scale of 9.95 becomes 10, not 10.05, and
        // zooming out from 0.15 stops at 0.1.
        final double s = Math.min(schemaGraph.getScale() + 0.1, SCALE_MAX);
        schemaGraph.setScale(s);
        updateZoomActions();
    }

    private void onZoomOut() {
        final SchemaGraph schemaGraph = getSchemaGraph();
        final double s = Math.max(schemaGraph.getScale() - 0.1, SCALE_MIN);
        schemaGraph.setScale(s);
        updateZoomActions();
    }

    private void onLayout() {
        getLayouter().layout(getSchemaGraph());
    }

    /**
     * Applies the saved layout to the graph. If none has been set, the graph's current layout is
     * extracted and stored first, and that is what later calls restore.
     */
    private void onLoadLayout() {
        if (_savedLayout == null) {
            _savedLayout = XmlLayout.extract(getSchemaGraph());
        }
        // Layout strings shorter than two characters are not applied.
        if (_savedLayout.length() > 1) {
            XmlLayout.apply(getSchemaGraph(), _savedLayout);
        }
    }

    /**
     * Sets the print property to the schema's name and opens the print dialog for the graph,
     * parented on the host component's frame.
     */
    private void onPrint() {

        final SchemaGraph workflowGraph = getSchemaGraph();
        workflowGraph.setPrintProperty(5, getSchema().getName());

        final DefaultPrintDialog dialog = new DefaultPrintDialog(
                JOptionPane.getFrameForComponent(_designerHost.getComponent()), workflowGraph);
        dialog.show();
    }

    /**
     * The layouter is created on first use and kept for the handler's lifetime.
     */
    public SchemaLayouter getLayouter() {
        if (_layouter == null) {
            _layouter = new SchemaLayouter();
        }
        return _layouter;
    }

    /**
     * Stores the layout and applies it at once. Passing null makes onLoadLayout extract the
     * current graph layout instead.
     */
    public void setSchemaLayout(String layout) {
        _savedLayout = layout;
        onLoadLayout();
    }

    /**
     * Adapter between Swing and onAction. Its name, tooltip and accelerator come from the
     * EditAction, and the tooltip ends with the keystroke's display text in parentheses.
     */
    private class DelegatingEditAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private final EditAction _editAction;

        DelegatingEditAction(EditAction editAction) {
            _editAction = editAction;
            final KeyStroke keyStroke = editAction.getKeyStroke();
            final String name = _localizationAgent.getMessage(editAction.getTitleKey());
            final String keyText = KeymapUtil.getKeystrokeDisplayText(keyStroke);
            final String tooltip =
                    _localizationAgent.getMessage(editAction.getTooltipKey()) + " (" + keyText + ")";
            putValue(NAME, name);
            putValue(SHORT_DESCRIPTION, tooltip);
            putValue(ACCELERATOR_KEY, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The location is whatever updateLocationDependentActions last stored on this action;
            // for actions it never touches, the value is null.
            final Point2D location = (Point2D) getValue(SchemaDesignerHost.LOCATION);
            SchemaDesignerActionHandler.this.onAction(_editAction, location);
        }
    }
}
