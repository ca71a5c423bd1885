package de.galbevo.or.impl.schema;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.schema.EntityType;

/**
 * One-to-many attribute: a list of target entities whose foreign key lies in the target type's table.
 */
public class ListAttribute extends FKAttribute<PersistentList> {

  private static final long serialVersionUID = 0L;

  /*package*/ ListAttribute(EntityType targetType, String name) {
    // Without an opposed attribute.
    this(targetType, name, null);
  }

  /*package*/ ListAttribute(EntityType targetType, String name, AbstractComposedAttribute opposedAttribute) {
    super(PersistentList.class, targetType, name, opposedAttribute);
    // Every list attribute is created with aggregate-by-value set.
    setAggregateByValue(true);
  }

  @Override
  public boolean isToOne() {
    // Many targets per owner, so never to-one.
    return false;
  }

  @Override
  public boolean isToMany() {
    return true;
  }

  @Override
  public void accept(AttributeVisitor visitor) throws ORException {
    visitor.visit(this);
  }

}
