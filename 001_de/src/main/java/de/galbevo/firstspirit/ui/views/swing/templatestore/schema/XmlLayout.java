/*
 * Saves the positions of a schema graph's tables and relation edges as an XML string and restores
 * them from such a string. extract writes a SCHEMAGRAPH element with the graph scale, one TABLE
 * element per entity cell with its bounds, and one REFERENCE element per edge with its points.
 * apply parses the text with XmlLayoutHandler, which only gathers table attributes and point lists
 * while parsing and moves cells in endDocument, once the whole document has been read. Tables and
 * edges are matched by name, so cells without a saved entry keep their current place.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlParserCallback;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SchemaGraph;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SchemaGraphModel;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells.EntityCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells.RelationEdge;
import de.galbevo.or.schema.ComposedAttribute;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgraph.graph.CellView;
import org.jgraph.graph.GraphConstants;

public class XmlLayout {

  public static String extract(final SchemaGraph graph) {
    final StringWriter textWriter = new StringWriter();
    final PrintWriter out = new PrintWriter(textWriter);

    out.println("<?xml version=\"1.0\"?>");
    out.print("<SCHEMAGRAPH");
    appendAttribute(out, "scale", String.valueOf(graph.getScale()));
    out.print('>');
    final SchemaGraphModel model = graph.getModel();
    // Tables are written before references; the handler does not depend on this order, since it
    // stores both kinds until endDocument.
    for(final EntityCell entityCell : model.getCells()) {
      appendTable(graph, entityCell, out);
    }
    for(final RelationEdge edge : model.getEdges()) {
      appendReference(graph, edge, out);
    }
    out.print("</SCHEMAGRAPH>");

    return textWriter.toString();
  }

  private static void appendTable(final SchemaGraph graph, final EntityCell entityCell, final PrintWriter out) {
    final Rectangle rect = graph.getCellBounds(entityCell).getBounds();
    if(rect != null) {
      out.print("<TABLE");
      // The table name is the key layoutTable uses to find this entry when the layout is applied.
      appendAttribute(out, "name", entityCell.getUserObject().getName());
      appendAttribute(out, "x", rect.x);
      appendAttribute(out, "y", rect.y);
      // Width and height are written, but on apply the handler keeps each table's current size and
      // only reads x and y.
      appendAttribute(out, "width", rect.width);
      appendAttribute(out, "height", rect.height);
      out.print("/>");
    }
  }

  private static void appendReference(final SchemaGraph graph, final RelationEdge ref, final PrintWriter out) {
    final CellView cellView = graph.getGraphLayoutCache().getMapping(ref, true);
    final RelationEdge.View view = (RelationEdge.View) cellView;
    out.print("<REFERENCE");
    // Written as owner name, a dot and attribute name, e.g. Customer.orders; if no name can be
    // built, an empty name is written.
    appendAttribute(out, "name", encodeReferenceName(ref.getUserObject()));
    out.print('>');
    for(int i = 0; i < view.getPointCount(); i++) {
      final Point2D point = view.getPoint(i);
      out.print("<");
      out.print("POINT");
      // Coordinates are truncated to int, e.g. 12.7 becomes 12, so a saved point can differ
      // slightly from the shown one.
      appendAttribute(out, "x", (int) point.getX());
      appendAttribute(out, "y", (int) point.getY());
      out.print("/>");
    }
    out.print("</REFERENCE>");
  }

  public static void apply(final SchemaGraph graph, final String xml) {
    try {
      final XmlLayoutHandler layouter = new XmlLayoutHandler(graph);
      // Whitespace around the text is removed before parsing; a parsing error is logged as a
      // warning instead of being thrown.
      XmlUtilities.parse(xml.trim(), layouter);
    } catch(final XmlParsingError e) {
      Logging.logWarning("Could not parse layout - " + e, e, XmlLayout.class);
    }
  }

  private static void appendAttribute(final PrintWriter out, final String attribute, final String value) {
    // A null value is written as an empty attribute; other strings are normalized by XmlUtilities
    // before output.
    appendAttributeUnescaped(out, attribute, value == null ? "" : XmlUtilities.normalizeAttribute(value));
  }

  private static void appendAttribute(final PrintWriter out, final String attribute, final int value) {
    appendAttributeUnescaped(out, attribute, String.valueOf(value));
  }

  private static void appendAttributeUnescaped(final PrintWriter out, final String attribute, final String value) {
    out.print(' ');
    out.print(attribute);
    out.print("=\"");
    out.print(value);
    out.print('"');
  }

  /**
   * Returns null for a null attribute or one without owner, logging a warning in the latter case;
   * callers treat null as having no name.
   */
  private static String encodeReferenceName(final ComposedAttribute<?> ref) {
    if(ref == null) {
      return null;
    } else if(ref.getOwner() == null) {
      Logging.logWarning("The target type of the attribute " + ref.getName() + "is NULL", XmlLayout.class);
      return null;
    } else {
      return ref.getOwner().getName() + '.' + ref.getName();
    }
  }

  private static class XmlLayoutHandler extends XmlParserCallback.Adapter {

    private final SchemaGraph _graph;
    /**
     * Filled while parsing and keyed by table name; a later TABLE with the same name replaces an
     * earlier one.
     */
    private Map<String, Map<String, String>> _tableAttributes;
    /**
     * Point lists keyed by reference name; _currentPoints is the list of the most recent
     * REFERENCE, to which POINT elements append.
     */
    private Map<String, List<Point>> _referencePoints;
    private List<Point> _currentPoints;

    XmlLayoutHandler(final SchemaGraph schemaGraph) {
      _graph = schemaGraph;
    }

    /**
     * Creates fresh maps so they exist before any startElement call adds to them.
     */
    public void startDocument() {
      _tableAttributes = new HashMap<String, Map<String, String>>();
      _referencePoints = new HashMap<String, List<Point>>();
    }

    public void endDocument() {
      // Only the graph roots are visited; cells of other types are ignored.
      final Object[] cells = _graph.getRoots();
      for(final Object cell : cells) {
        if(cell instanceof EntityCell) {
          layoutTable((EntityCell) cell);

        } else if(cell instanceof RelationEdge) {
          layoutReference((RelationEdge) cell);

        }
      }
      // Reloading the layout cache makes the attribute changes made above take effect in the views
      // before repainting.
      _graph.getGraphLayoutCache().reload();
      _graph.repaint();

      // Collected data is dropped once it has been applied.
      _tableAttributes = null;
      _referencePoints = null;
      _currentPoints = null;
    }

    private void layoutTable(final EntityCell entityCell) {
      final Map<String, String> map = _tableAttributes.get(entityCell.getUserObject().getName());
      if(map == null) {
        return;
      }

      final String x = map.get("x"), y = map.get("y");
      try {
        // A missing or non-numeric x or y throws a RuntimeException, which is logged at debug
        // level and leaves that table where it was; the saved corner is snapped before use.
        final Point2D corner = _graph.snap(new Point(Integer.parseInt(x), Integer.parseInt(y)));
        // Only the location changes; the cell keeps its current width and height.
        final Rectangle bounds = entityCell.getBounds();
        bounds.setLocation((int) corner.getX(), (int) corner.getY());
        GraphConstants.setBounds(entityCell.getAttributes(), bounds);
      } catch(final RuntimeException e) {
        Logging.logDebug(e.toString(), e, XmlLayout.class);
      }
    }

    private void layoutReference(final RelationEdge ref) {
      boolean order = true;
      final ComposedAttribute<?> attribute = ref.getUserObject();
      List<?> points;
      // Looks first under the edge's own name, then under the opposite attribute's name.
      if(XmlLayout.encodeReferenceName(attribute) == null) {
        points = null;
      } else {
        points = _referencePoints.get(encodeReferenceName(attribute));
      }
      if(points == null && attribute.getOpposedAttribute() != null) {
        if(XmlLayout.encodeReferenceName(attribute.getOpposedAttribute()) == null) {
          points = null;
        } else {
          // points stored for the opposite direction are applied in reverse order
          points = _referencePoints.get(encodeReferenceName(attribute.getOpposedAttribute()));
          order = false;
        }
      }
      if(points != null) {
        final List<Point2D> snapped = new ArrayList<Point2D>();
        // Each point is snapped; in reverse mode it is inserted at index 0, so stored A, B, C
        // become C, B, A.
        for(final Object rawPoint : points) {
          final Point2D point = _graph.snap((Point2D) rawPoint);
          if(order) {
            snapped.add(point);
          } else {
            snapped.add(0, point);
          }
        }
        // Replaces the edge's points in its attribute map; the change shows after the reload in
        // endDocument.
        GraphConstants.setPoints(ref.getAttributes(), snapped);
      }
    }

    public void startElement(String qname, final Map<String,String> map) {
      if("SCHEMAGRAPH".equals(qname)) {
        try {
          // A non-numeric scale is reported as an IllegalArgumentException naming the bad value.
          _graph.setScale(Double.parseDouble(map.get("scale")));
        } catch(final NumberFormatException e) {
          throw new IllegalArgumentException(
                  "could not parse 'scale' attribute '" + map.get("scale")
                          + "' in tag '" + "SCHEMAGRAPH" + '\'', e);
        }
      } else if("TABLE".equals(qname)) {
        // The whole attribute map is kept so layoutTable can read x and y from it later.
        _tableAttributes.put(map.get("name"), map);
      } else if("REFERENCE".equals(qname)) {
        final String refXmlName = map.get("name");
        // Starts a new list that the following POINT elements fill; a repeated reference name
        // replaces the earlier list.
        _currentPoints = new ArrayList<Point>();
        _referencePoints.put(refXmlName, _currentPoints);
      } else if("POINT".equals(qname)) {
        try {
          // POINT elements are expected inside a REFERENCE, since they append to the list it
          // started.
          _currentPoints.add(new Point(Integer.parseInt(map.get("x")), Integer.parseInt(map.get("y"))));
        } catch(final NumberFormatException e) {
          throw new IllegalArgumentException("could not parse ref cell point coordinates", e);
        }
      }
    }
  }

}
