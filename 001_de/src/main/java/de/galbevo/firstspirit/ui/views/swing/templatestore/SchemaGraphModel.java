package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.ActionContext;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells.EntityCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells.RelationEdge;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.EntityTypeEvent;
import de.galbevo.or.schema.EntityTypeListener;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SchemaEvent;
import de.galbevo.or.schema.SchemaListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;

/**
 * The graph model for entity types and their relations.
 */
public class SchemaGraphModel extends DefaultGraphModel implements EntityTypeListener {
  private static final long serialVersionUID = 1L;

  private final ActionContext _context;
  /**
   * Held weakly so this model does not keep the schema alive; getSchema returns null once it is
   * collected, and setUp would then fail.
   */
  private final WeakReference<Schema> _schema;
  private final SchemaListener _schemaListener;
  private boolean _usableAttributesOnly;
  private boolean _collapseLanguageDependentColumnNames;
  private final SchemaSettings _schemaSettings;
  /**
   * Both maps are keyed by identity, so two equal but distinct entity types or attributes get
   * separate cells and edges.
   */
  private final Map<EntityType, EntityCell> _entityTypeCells;
  private final Map<ComposedAttribute, RelationEdge> _attributeToEdge;

  public SchemaGraphModel(ActionContext context, Schema schema) {
    super();

    _context = context;
    _schema = new WeakReference<Schema>(schema);

    _schemaListener = new SchemaListener() {
      public void entityTypeAdded(SchemaEvent event) {
        insertEntityType(event.getEntityType());
      }

      public void entityTypeRemoved(SchemaEvent event) {
        removeEntityType(event.getEntityType());
      }
    };

    schema.add(_schemaListener);

    // Reads the model's fields live, so cells see new flag values after updateTables without being
    // rebuilt.
    _schemaSettings = new SchemaSettings() {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean showsUsableAttributesOnly() {
        return _usableAttributesOnly;
      }

      @Override
      public boolean collapseLanguageDependentColumnNames() {
        return _collapseLanguageDependentColumnNames;
      }
    };

    _entityTypeCells = new IdentityHashMap<EntityType, EntityCell>();
    _attributeToEdge = new IdentityHashMap<ComposedAttribute, RelationEdge>();
    // Runs last because insertEntityType and insertComposedAttribute need both maps and the
    // settings to exist.
    setUp();
  }

  public Schema getSchema() {
    return _schema.get();
  }

  public EntityCell getCell(EntityType entityType) {
    return _entityTypeCells.get(entityType);
  }

  public Collection<EntityCell> getCells() {
    return _entityTypeCells.values();
  }

  public RelationEdge getEdge(ComposedAttribute<?> attribute) {
    return _attributeToEdge.get(attribute);
  }

  public Collection<RelationEdge> getEdges() {
    return _attributeToEdge.values();
  }

  private void setUp() {
    // create graph cells for all entity types.
    final Collection<? extends EntityType> entityTypes = getSchema().getEntityTypes();
    for (final EntityType entityType : entityTypes) {
      insertEntityType(entityType);
    }

    // insert all references between tables and their
    // appropriate opposed ones.
    for (final EntityType entityType : _entityTypeCells.keySet()) {
      for (final Attribute attribute : entityType.getAttributes()) {
        if (attribute instanceof ComposedAttribute) {
          insertComposedAttribute((ComposedAttribute) attribute);
        }
      }
    }
  }

  /**
   * Sets whether the schema view should show all or just all usable attributes.
   *
   * @param usableAttributesOnly whether the schema view should just show usable attributes.
   */
  public void setShowUsableAttributesOnly(boolean usableAttributesOnly) {
    _usableAttributesOnly = usableAttributesOnly;
    updateTables();
  }

  /**
   * Sets whether language dependent column names are collapsed and updates all entity type cells.
   *
   * @param collapse whether to collapse language dependent column names
   */
  public void setCollapseLanguageDependentColumnNames(boolean collapse) {
    _collapseLanguageDependentColumnNames = collapse;
    updateTables();
  }

  /**
   * Updates the content of all entity type cells.
   */
  public void updateTables() {
    for (final EntityCell entityCell : _entityTypeCells.values()) {
      updateCell(entityCell);
    }
  }

  /**
   * This method is invoked by structure listeners on the
   * individual entity types when a new attribute is added.
   * If this attribute is a composed attribute then a new
   * edge is inserted into the graph.
   */
  public void attributeAdded(EntityTypeEvent event) {
    Attribute attribute = event.getAttribute();

    if (attribute instanceof ComposedAttribute) {
      insertComposedAttribute((ComposedAttribute) attribute);
    }
  }

  /**
   * This method is invoked by structure listeners on the
   * individual entity types when an attribute is removed.
   * If this attribute is a composed attribute then the
   * associated edge is removed from the graph.
   */
  public void attributeRemoved(EntityTypeEvent event) {
    Attribute attribute = event.getAttribute();

    if (attribute instanceof ComposedAttribute) {
      removeComposedAttribute((ComposedAttribute) attribute, false);
    } else {
      update(attribute.getOwner());
    }
  }

  //
  // insert/remove methods.
  //

  public void insertEntityType(EntityType entityType) {
    if (Logging.isDebugEnabled(SchemaGraphModel.class)) {
      Logging.logDebug("insertTable: table=" + entityType.getName(), SchemaGraphModel.class);
    }

    EntityCell cell = new EntityCell(_context, entityType, _schemaSettings);

    Rectangle bounds = cell.getBounds();
    Point location = _context.getLocation();
    if (location != null) {
      bounds.setLocation(location);
    }
    GraphConstants.setBounds(cell.getAttributes(), bounds);

    final Object[] arrayWithCell = {cell};
    insert(arrayWithCell, null, null, null, null);
    this.toFront(arrayWithCell);

    // Registered after the graph insert, and this model listens to the type from then on for
    // attribute changes; removeEntityType undoes both.
    _entityTypeCells.put(entityType, cell);
    entityType.add(this);
  }

  public void removeEntityType(EntityType entityType) {
    if (Logging.isDebugEnabled(SchemaGraphModel.class)) {
      Logging.logDebug("removeTable: table=" + entityType.getName(), SchemaGraphModel.class);
    }

    EntityCell entityCell = _entityTypeCells.get(entityType);

    if (entityCell != null) {
      Port port = entityCell.getPort();

      // Remove all edges (composed attributes) that are attached to the entity type's cell
      Iterator iter = port.edges();
      ArrayList<Object> edges = new ArrayList<Object>();
      while (iter.hasNext()) {
        edges.add(iter.next());
      }
      iter = edges.iterator();
      while (iter.hasNext()) {
        // True here, so no undirected edge is created for the opposed side of an aggregate whose
        // entity type is going away.
        removeComposedAttribute(((RelationEdge) iter.next()).getUserObject(), true);
      }

      // Remove entity type
      remove(new Object[] {entityCell, port});
    }
    // Runs even when no cell was found, so the listener is always detached.
    _entityTypeCells.remove(entityType);

    entityType.remove(this);
  }

  public void insertComposedAttribute(ComposedAttribute attribute) {
    if (Logging.isDebugEnabled(SchemaGraphModel.class)) {
      Logging.logDebug("insertRef: ref=[" + attribute + ']', SchemaGraphModel.class);
    }

    if (attribute != null) {
      // An edge is added only for a main attribute with no edge of its own or on its opposed
      // attribute, so a relation and its opposite share one edge and a repeated insert adds
      // nothing.
      if (!_attributeToEdge.containsKey(attribute) && attribute.isMainAttribute() && (attribute.getOpposedAttribute() == null || !_attributeToEdge.containsKey(attribute.getOpposedAttribute()))) {
        // insert a new reference edge.
        createReferenceEdge(attribute);
      }

      // update table cells.
      update(attribute.getOwner());
      update(attribute.getTargetType());
    }
  }

  public void removeComposedAttribute(ComposedAttribute attribute, boolean andOpposed) {
    if (Logging.isDebugEnabled(SchemaGraphModel.class)) {
      Logging.logDebug("removeRef: ref=[" + attribute + ']', SchemaGraphModel.class);
    }

    if (attribute != null) {
      // remove edge.
      RelationEdge edge = _attributeToEdge.remove(attribute);
      if (edge != null) {
        remove(new Object[] {edge});

        // manage relationship attributes?
        if (attribute instanceof AggregateAttribute) {
          ComposedAttribute opposedAttribute = (ComposedAttribute) ((AggregateAttribute) attribute).getOpposedAttribute();
          // When only one side of an aggregate is removed, the opposed attribute keeps its
          // relation, shown as an undirected reference edge.
          if (opposedAttribute != null && !andOpposed) {
            // replace an aggregate by an undirected reference
            createReferenceEdge(opposedAttribute);
          }
        }
      }

      // update table cells.
      update(attribute.getOwner());
      update(attribute.getTargetType());
    }
  }

  /**
   * Inserts a reference edge in the graph model and the attribute -> edge map.
   *
   * @param attribute an attribute that defines a reference
   * @return the inserted edge or null if insertion failed
   */
  private RelationEdge createReferenceEdge(ComposedAttribute attribute) {
    try {
      EntityCell source = _entityTypeCells.get(attribute.getOwner());
      EntityCell target = _entityTypeCells.get(attribute.getTargetType());
      // A missing owner or target cell leaves that end of the edge without a port.
      Port sourcePort = source == null ? null : source.getPort();
      Port targetPort = target == null ? null : target.getPort();

      // create an edge.
      RelationEdge edge = new RelationEdge(attribute, sourcePort, targetPort, _context);
      Object[] cells = {edge};

      // connect both ports.
      ConnectionSet connectionSet = new ConnectionSet();
      // The edge is connected only when both ports exist; otherwise it is inserted without a
      // connection set.
      if (sourcePort != null && targetPort != null) {
        connectionSet.connect(edge, sourcePort, targetPort);
      }

      insert(cells, null, connectionSet.isEmpty() ? null : connectionSet, null, null);
      // Edges are sent behind the entity cells, which insertEntityType brings to the front.
      this.toBack(cells);

      // update the attribute -> edge map.
      _attributeToEdge.put(attribute, edge);

      return edge;
    } catch (RuntimeException ex) {
      Logging.logError("insertRef: an exception occured!", ex, SchemaGraphModel.class);
    }

    return null;
  }

  private void update(EntityType entityType) {
    // An entity type with no cell gives null, which updateCell ignores because it matches neither
    // type.
    updateCell(_entityTypeCells.get(entityType));
  }

  public void updateCell(GraphCell cell) {
    if (Logging.isDebugEnabled(SchemaGraphModel.class)) {
      Logging.logDebug("Updating cell: " + cell, SchemaGraphModel.class);
    }

    try {
      if (cell instanceof EntityCell) {
        EntityCell entityCell = (EntityCell) cell;
        AttributeMap attributes = entityCell.getAttributes();
        // Bounds are taken again from the cell so a change in its content, such as shown
        // attributes, resizes it.
        GraphConstants.setBounds(attributes, entityCell.getBounds());

        Map<EntityCell, AttributeMap> edits = new HashMap<EntityCell, AttributeMap>();
        edits.put(entityCell, attributes);
        // Edits the cell's own attribute map so listeners and views are told the cell changed.
        edit(edits, null, null, null);
      } else if (cell instanceof RelationEdge) {
        RelationEdge edge = (RelationEdge) cell;
        AttributeMap attributes = edge.getAttributes();

        Map<RelationEdge, AttributeMap> edits = new HashMap<RelationEdge, AttributeMap>();
        edits.put(edge, attributes);
        edit(edits, null, null, null);
      }
    } catch (Exception e) {
      if (Logging.isWarnEnabled(SchemaGraphModel.class)) {
        Logging.logWarning("Failed updating cell: " + cell, e, SchemaGraphModel.class);
      }
    }
  }

}
