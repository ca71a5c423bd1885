package de.galbevo.or.impl;

import static org.junit.Assert.assertEquals;

import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.TableImpl;
import de.galbevo.or.query.And;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.LessThan;
import de.galbevo.or.query.Or;
import de.galbevo.or.schema.Column;

import org.junit.Test;

public class OrUtilTest {

  @Test
  public void andInsideOrIsJoinedWithoutLeadingAnd() throws Exception {
    final TableImpl table = new TableImpl("T");
    table.add(new ColumnImpl("A", Column.TypeCode.TYPE_LONG));
    table.add(new ColumnImpl("B", Column.TypeCode.TYPE_LONG));
    final Or or = new Or();
    or.add(new And(new LessThan("A", 1), new GreaterThan("B", 2)));
    or.add(new GreaterThan("A", 3));
    final StringBuilder buffer = new StringBuilder();

    // The And inside the Or must be written without a leading AND.
    OrUtil.applyTemporalConstraint(new And(or), table, buffer, "");

    // The space before the closing parenthesis is part of the expected output.
    assertEquals("(A<1 AND B>2 OR A>3 )", buffer.toString());
  }
}
