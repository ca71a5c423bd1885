/*
 * Writes one Select as a QUERY element in the XML format that SelectSaxHandler parses. The element
 * carries the entity type and an optional limit, followed by parameter declarations, the
 * constraint tree, fetch modes and order criteria as children. Constraints are handed to
 * XMLConstraintSerializer one indent level deeper. That visitor creates a new SelectSerializer for
 * each sub-select, so nested queries recurse through both classes.
 */
package de.galbevo.or.impl.query;

import de.galbevo.or.ORException;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;

import java.io.PrintWriter;

public class SelectSerializer implements XMLConstants {
  private final PrintWriter _out;

  /**
   * Indent level of the QUERY element itself; its children are written one level deeper.
   */
  private int _indent;

  public SelectSerializer(PrintWriter out) {
    this(out, 0);
  }

  public SelectSerializer(PrintWriter out, int indent) {
    _out = out;
    _indent = indent;
  }

  public void write(Select select) throws ORException {
    XMLSerializer.printLinePrefix(_out, _indent);
    _out.print("<");
    _out.print(SELECT_TOKEN);
    _out.print(' ');
    _out.print(ENTITY_TYPE_TOKEN);
    String entityTypeName = select.getEntityTypeName();
    XMLSerializer.printAttribute(_out, entityTypeName);

    // Zero writes no limit attribute, so on reading back the parser leaves the max result count
    // untouched.
    if (select.getMaxResultCount() != 0) {
      _out.print(' ');
      _out.print(LIMIT_TOKEN);
      _out.print("=\"");
      _out.print(select.getMaxResultCount());
      _out.print('"');
    }

    _out.println('>');

    // parameters
    if (_indent == 0) {
      for (Parameter parameter : select.getParameters()) {
        String identifier = parameter.getIdentifier();
        Object value = select.getParameterValue(identifier);
        XMLSerializer.printLinePrefix(_out, _indent + 1);
        _out.print("<");
        _out.print(FILTER_PARAMETER_TOKEN);
        _out.print(' ');
        _out.print(PARAM_TOKEN);
        XMLSerializer.printAttribute(_out, identifier);
        // The parser accepts a missing datatype, so the attribute is only written when the
        // parameter has a value class.
        if (parameter.getValueClass() != null) {
          _out.print(' ');
          _out.print(DATATYPE_TOKEN);
          XMLSerializer.printAttribute(_out, parameter.getValueClass().getName());
        }
        // A null value leaves out the value attribute, which the parser reads back as a null
        // parameter value.
        if (value != null) {
          _out.print(' ');
          _out.print(VALUE_TOKEN);
          XMLSerializer.printAttribute(_out, value);
        }
        _out.println("/>");
      }
    }

    // serialize constraints
    Constraint constraint = select.getConstraint();
    if (constraint != null) {
      constraint.accept(new XMLConstraintSerializer(_out, _indent + 1));
    }

    // fetch mode
    for (FetchMode mode : select.getFetchModes()) {
      XMLSerializer.printLinePrefix(_out, _indent + 1);
      _out.print("<" + FETCH_MODE_TOKEN + " " + ATTRIBUTE_TOKEN);
      XMLSerializer.printAttribute(_out, mode.getAttribute());
      _out.print(" " + LAZY_LOAD_TOKEN);
      if (mode.isLazyLoad()) {
        _out.println("=\"1\"/>");
      } else {
        _out.println("=\"0\"/>" );
      }
    }

    // order
    for (Order order : select.getOrders()) {
      XMLSerializer.printLinePrefix(_out, _indent + 1);
      _out.print("<");
      _out.print(ORDER_CRITERIA_TOKEN);
      _out.print(" ");
      _out.print(ATTRIBUTE_TOKEN);
      XMLSerializer.printAttribute(_out, order.getAttribute());
      // Ascending is the parser's default, so only descending criteria carry descending="1".
      if (order.isAscending()) {
        _out.println("/>");
      } else {
        _out.print(" ");
        _out.print(DESCENDING_TOKEN);
        _out.println("=\"1\"/>");
      }
    }

    XMLSerializer.printLinePrefix(_out, _indent);
    _out.println("</" + SELECT_TOKEN + ">");
  }
}
