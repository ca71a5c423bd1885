/*
 * Represents an attribute that points from its owning entity type to exactly one Entity of a given
 * target type, reporting itself as to-one and never to-many and dispatching to the visitor's
 * overload for this class.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.or.ORException;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

public class EntityAttribute extends FKAttribute<Entity> {

  private static final long serialVersionUID = 0L;

  static EntityAttribute addEntityAttribute(EntityTypeImpl sourceType, String name, EntityType targetType) {
    EntityAttribute result = new EntityAttribute(targetType, name);
    sourceType.add(result);
    // Runs after the constructor has set aggregation by value to true, so attributes made through
    // this factory end up not aggregated by value, unlike those built directly.
    result.setAggregateByValue(false);
    return result;
  }

  /*package*/ EntityAttribute(EntityType targetType, String name) {
    this(targetType, name, null);
  }
      
  /*package*/ EntityAttribute(EntityType targetType, String name, AbstractComposedAttribute opposedAttribute) {
    super(Entity.class, targetType, name, opposedAttribute);
    setAggregateByValue(true);
  }

  @Override
  public boolean isToOne() {
    return true;
  }

  @Override
  public boolean isToMany() {
    return false;
  }

  @Override
  public void accept(AttributeVisitor visitor) throws ORException {
    visitor.visit(this);
  }

}
