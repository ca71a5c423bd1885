/*
 * Writes a constraint tree as XML by visiting each node. Composites become AND or OR elements
 * around their children, and comparisons and null checks become empty elements. Sub and NotSub
 * become SUBSELECT or NOT_SUBSELECT elements around a nested QUERY written by SelectSerializer.
 * The indent field tracks nesting and is raised while children are written, so one instance walks
 * one tree depth-first.
 */
package de.galbevo.or.impl.query;

import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.or.ORException;
import de.galbevo.or.query.And;
import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.query.Compare;
import de.galbevo.or.query.ComposedConstraint;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.ConstraintVisitor;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.GreaterThanEqual;
import de.galbevo.or.query.In;
import de.galbevo.or.query.IsNotNull;
import de.galbevo.or.query.IsNull;
import de.galbevo.or.query.Join;
import de.galbevo.or.query.LessThan;
import de.galbevo.or.query.LessThanEqual;
import de.galbevo.or.query.Like;
import de.galbevo.or.query.NotEqual;
import de.galbevo.or.query.NotSub;
import de.galbevo.or.query.Or;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.query.Sub;

import java.io.PrintWriter;

public class XMLConstraintSerializer extends XMLSerializer implements ConstraintVisitor {
  private final PrintWriter _out;

  /**
   * Current nesting level; raised and restored around the children of AND and OR.
   */
  private int _indent;

  public XMLConstraintSerializer(PrintWriter out, int indent) {
    _out = out;
    _indent = indent;
  }

  public void visit(And constraint) throws ORException {
    _visit(constraint, AND_TOKEN);
  }

  public void visit(Or constraint) throws ORException {
    _visit(constraint, OR_TOKEN);
  }

  public void visit(Equal constraint) {
    _visit(constraint, EQUAL_TOKEN);
  }

  public void visit(NotEqual constraint) {
    _visit(constraint, NEQ_TOKEN);
  }

  public void visit(GreaterThan constraint) {
    _visit(constraint, GT_TOKEN);
  }

  public void visit(GreaterThanEqual constraint) {
    _visit(constraint, GTE_TOKEN);
  }

  public void visit(LessThan constraint) {
    _visit(constraint, LT_TOKEN);
  }

  public void visit(LessThanEqual constraint) {
    _visit(constraint, LTE_TOKEN);
  }

  public void visit(Like constraint) {
    _visit(constraint, LIKE_TOKEN);
  }

  /**
   * Written with the IS_NULL tag and an attribute attribute, whatever format the select was read
   * from.
   */
  public void visit(IsNull constraint) {
    printLinePrefix(_out, _indent);
    _out.print('<');
    _out.print(NULL_TOKEN);
    _out.print(' ');
    _out.print(ATTRIBUTE_TOKEN);
    printAttribute(_out, constraint.getAttributeName());
    _out.println("/>");
  }

  public void visit(IsNotNull constraint) {
    printLinePrefix(_out, _indent);
    _out.print('<');
    _out.print(NOT_NULL_TOKEN);
    _out.print(' ');
    _out.print(ATTRIBUTE_TOKEN);
    printAttribute(_out, constraint.getAttributeName());
    _out.println("/>");
  }

  /**
   * With that feature flag enabled the constraint is refused with an exception; otherwise no
   * element is written for it.
   */
  public void visit(ColumnEqual constraint) {
    if (TsFeatures.TS_205644.isEnabled()) {
      throw new UnsupportedOperationException("serialization to xml not supported for " + constraint);
    }
  }

  public void visit(Join constraint) {
    if (TsFeatures.TS_205644.isEnabled()) {
      throw new UnsupportedOperationException("serialization to xml not supported for " + constraint);
    }
  }

  /**
   * NotSub goes through the same writer because it is a Sub; only the tag name differs.
   */
  public void visit(Sub constraint) {
    visit(SUBSELECT_TOKEN, constraint);
  }

  public void visit(NotSub constraint) {
    visit(NOTSUBSELECT_TOKEN, constraint);
  }

  public void visit(In constraint) {
    _visit(constraint, IN_TOKEN);
  }

  private void visit(String token, Sub constraint) {
    printLinePrefix(_out, _indent);
    _out.print('<');
    _out.print(token);
    _out.print(' ');
    _out.print(ATTRIBUTE_TOKEN);
    printAttribute(_out, constraint.getAttributeName());
    _out.print(' ');
    _out.print(SUBATTRIBUTE_TOKEN);
    printAttribute(_out, constraint.getSubAttributeName());
    _out.println('>');

    // The nested serializer's indent is _indent + 1, which is above zero for any non-negative
    // start, so it writes no FILTERPARAM elements.
    Select subSelect = constraint.getSubSelect();
    new SelectSerializer(_out, _indent + 1).write(subSelect);

    printLinePrefix(_out, _indent);
    _out.print("</");
    _out.print(token);
    _out.println('>');
  }
    
  /**
   * An empty AND or OR writes nothing, and one with a single child writes just that child without
   * the wrapping tag. Reading the XML back then gives the child itself rather than a one-element
   * composite: AND(EQ a) comes out as a lone EQ element.
   */
  private void _visit(ComposedConstraint constraint, String token)
      throws ORException {
    if (constraint.size() > 0) {
      if (constraint.size() == 1) {
        constraint.getConstraints().get(0).accept(this);
      } else {
        printLinePrefix(_out, _indent);
        _out.print('<');
        _out.print(token);
        _out.println('>');

        _indent++;
        for (Constraint child : constraint.getConstraints()) {
          child.accept(this);
        }
        _indent--;

        printLinePrefix(_out, _indent);
        _out.print("</");
        _out.print(token);
        _out.println('>');
      }
    }
  }

  /**
   * A comparison with neither a parameter nor a value writes nothing. A parameter wins over a
   * value and is written by its identifier. A literal value is written together with its runtime
   * class name as the datatype.
   */
  private void _visit(Compare constraint, String token) {
    Parameter parameter = constraint.getParameter();
    if (parameter == null && constraint.getValue() == null) {
      return;
    }

    printLinePrefix(_out, _indent);
    _out.print('<');
    _out.print(token);
    _out.print(' ');
    _out.print(ATTRIBUTE_TOKEN);
    printAttribute(_out, constraint.getAttributeName());
    _out.print(' ');

    if (parameter != null) {
      _out.print(PARAM_TOKEN);
      printAttribute(_out, parameter.getIdentifier());
      _out.println("/>");
    } else {
      Object value = constraint.getValue();
      _out.print(DATATYPE_TOKEN);
      printAttribute(_out, value.getClass().getName());
      _out.print(' ');
      _out.print(VALUE_TOKEN);
      printAttribute(_out, value);
      _out.println("/>");
    }
  }

}
