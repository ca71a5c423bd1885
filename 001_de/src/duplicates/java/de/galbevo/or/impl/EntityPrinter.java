/*
 * Prints an entity's attributes to a PrintStream, one line per simple attribute in the form name:
 * value, indented by nesting depth. doProcess walks the entity type's attributes and dispatches
 * each one through the visitor. Entity, list and aggregate attributes call process on the entities
 * they reference, so the printer recurses into them. getCurrentEntity and getDepth, kept by the
 * base class, follow that nesting.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;

import java.io.PrintStream;

/**
 * Internal class used for printing an entity.
 *
 */
public class EntityPrinter extends AbstractProcessEntity {

  /**
   * Index i holds i spaces; getPrefix picks an entry by depth, which caps the indent at six
   * spaces.
   */
  private static final String[] PREFIXES = new String[] { "", " ", "  ", "   ", "    ", "     ", "      " };
  private final PrintStream _printer;

  /**
   * Creates a new instance of EntityPrinter using PrintStream.
   *
   * @param printer the printer to use
   *
   */
  public EntityPrinter(PrintStream printer) {
    _printer = printer;
  }

  /* *********************************
   * AbstractProcessEntity
   ***********************************/

  @Override
  protected void doProcess(EntityImpl entity) throws ORException {
    for (AbstractAttribute attribute : entity.getEntityType().getAttributes()) {
      attribute.accept(this);
    }
  }

  /* ******************************************
   * ORVisitor
   ********************************************/

  @Override
  public <T> void visit(SimpleAttributeImpl<T> attribute) throws ORException {
    EntityImpl entity = getCurrentEntity();
    T value = (T)entity.getValue(attribute);
    // String.valueOf prints a null value as the text null instead of failing.
    _printer.println(getPrefix() + attribute.getName() + ": " + String.valueOf(value));
  }

  public void visit(EntityAttribute attribute) throws ORException {
    EntityImpl entity = getCurrentEntity();
    EntityImpl value = (EntityImpl)entity.getValue((Attribute) attribute);
    process(value);
  }

  public void visit(ListAttribute attribute) throws ORException {
    EntityImpl entity = getCurrentEntity();
    PersistentList list = (PersistentList) entity.getValue((Attribute) attribute);
    // Elements that are not EntityImpl instances are skipped, since process only accepts
    // EntityImpl.
    for (Entity value : list) {
      if (value instanceof EntityImpl) {
        process((EntityImpl)value);
      }
    }
  }

  public void visit(AggregateAttribute attribute) throws ORException {
    EntityImpl entity = getCurrentEntity();
    PersistentList list = (PersistentList) entity.getValue((Attribute) attribute);
    for (Entity value : list) {
      if (value instanceof EntityImpl) {
        process((EntityImpl)value);
      }
    }
  }

  /* *********************************
   * Internals
   ***********************************/

  private String getPrefix() {
    // Depth d maps to PREFIXES[d - 1]. Depth 1 gives no indent, depth 3 gives two spaces, and any
    // depth of 7 or more gives the six-space entry.
    int index = Math.min(PREFIXES.length, getDepth());
    return PREFIXES[index - 1];
  }
}
