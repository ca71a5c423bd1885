/*
 * Turns the attribute map of one constraint start tag into a Constraint. SelectSaxHandler looks a
 * factory up by tag name and passes in the current Select, so that a factory can tell old
 * table/column input from attribute-based input. Composite constraints come back empty, and
 * sub-select constraints come back without their sub-select. The handler fills both in as later
 * tags arrive.
 */
package de.galbevo.or.impl.query;

import de.galbevo.or.query.And;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.IsNotNull;
import de.galbevo.or.query.IsNull;
import de.galbevo.or.query.NotSub;
import de.galbevo.or.query.Or;
import de.galbevo.or.query.Select;
import de.galbevo.or.query.Sub;

import java.util.Map;

abstract class SaxConstraintFactory implements XMLConstants {
  public abstract Constraint create(Map<String, String> atts, Select select);

  /**
   * Builds the property name for old-format input from the table and column attributes of the
   * constraint element. Only the part of the table name after its first dot is kept: table "S.T"
   * with column "c" gives "T.c", while table "T" gives just "c".
   */
  protected String getDeprecatedAttribute(Map<String, String> atts) {
    String tableName = atts.get(TABLE_TOKEN);
    int index = tableName.indexOf('.');
    if (index != -1) {
      return tableName.substring(index + 1) + "." + atts.get(COLUMN_TOKEN);
    }
    return atts.get(COLUMN_TOKEN);
  }

  static class AndFactory extends SaxConstraintFactory {
    @Override
    public Constraint create(Map<String, String> atts, Select select) {
      return new And();
    }
  }

  static class OrFactory extends SaxConstraintFactory {
    @Override
    public Constraint create(Map<String, String> atts, Select select) {
      return new Or();
    }
  }

  static class IsNullFactory extends SaxConstraintFactory {
    @Override
    public Constraint create(Map<String, String> atts, Select select) {
      String attribute;
      // Deprecated selects name the property by table and column, and newer ones by the attribute
      // attribute.
      if (select.isDeprecated()) {
        attribute = getDeprecatedAttribute(atts);
      } else {
        attribute = atts.get(ATTRIBUTE_TOKEN);
      }
      return new IsNull(attribute);
    }
  }
  
  static class NotNullFactory extends SaxConstraintFactory {
    @Override
    public Constraint create(Map<String, String> atts, Select select) {
      String attribute;
      if (select.isDeprecated()) {
        attribute = getDeprecatedAttribute(atts);
      } else {
        attribute = atts.get(ATTRIBUTE_TOKEN);
      }
      return new IsNotNull(attribute);
    }
  }

  static class SubselectFactory extends SaxConstraintFactory {
    @Override
    public Constraint create(Map<String, String> atts, Select select) {
      // The sub-select itself is attached later, when the nested QUERY start tag finds this
      // constraint on top of the handler's constraint stack.
      String attribute = atts.get(ATTRIBUTE_TOKEN);
      String subAttribute = atts.get(SUBATTRIBUTE_TOKEN);
      return new Sub(attribute, subAttribute);
    }
  }

  static class NotSubselectFactory extends SaxConstraintFactory {
    @Override
    public Constraint create(Map<String, String> atts, Select select) {
      String attribute = atts.get(ATTRIBUTE_TOKEN);
      String subAttribute = atts.get(SUBATTRIBUTE_TOKEN);
      return new NotSub(attribute, subAttribute);
    }
  }
}
