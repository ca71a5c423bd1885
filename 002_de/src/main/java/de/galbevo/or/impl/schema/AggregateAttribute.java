package de.galbevo.or.impl.schema;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Table;

/**
 * Handles attributes and aggregated One-To-Many and Many-To-Many aggregations.
 * This attribute type is stored as persistent list in the entity.
 *
 * @see PersistentList
 */
public class AggregateAttribute extends AbstractComposedAttribute<PersistentList> {
   private static final long serialVersionUID = 0L;

   /** Relation table optionally used for aggregations defined by references. */
   private Table _relationTable;

   /**
    * Constructs an attribute for an aggregated type.
    *
    * @param targetType The aggregated entity type.
    * @param name The attribute name.
    */
   AggregateAttribute(final EntityType targetType, final String name) {
      // No opposed attribute is given; getOpposedAttributeName then falls back to a derived name.
      this(targetType, name, null);
   }

   /**
    * Constructs an attribute (including an opposed attribute of an entity type) for an aggregated type.
    *
    * @param targetType The aggregated entity type.
    * @param name The attribute name.
    * @param opposedAttribute The opposed attribute.
    */
   AggregateAttribute(final EntityType targetType, final String name, final AbstractComposedAttribute<?> opposedAttribute) {
      super(PersistentList.class, targetType, name, opposedAttribute);
   }

   /**
    *
    * @return the relation table (optional denormalization table)
    */
   public Table getRelationTable() {
      return _relationTable;
   }

   /**
    * Sets the relation table (optional denormalization table)
    */
   public void setRelationTable(final Table relationTable) {
      _relationTable = relationTable;
   }


   /**
    * Aggregates are always by value, so the flag is ignored and isAggregateByValue stays true.
    */
   @Override
   public void setAggregateByValue(final boolean flag) {
      // do nothing
   }

   @Override
   public boolean isAggregateByValue() {
      return true;
   }

   @Override
   public boolean isToOne() {
      return false;
   }

   @Override
   public boolean isToMany() {
      return true;
   }

   @Override
   public void accept(final AttributeVisitor visitor) throws ORException {
      visitor.visit(this);
   }

   String getOpposedAttributeName() {
      final AbstractComposedAttribute<?> opposedAttribute = getOpposedAttribute();
      if (opposedAttribute != null) {
         return opposedAttribute.getName();
      }
      // Without an opposed attribute the name is synthesized, e.g. "items" gives "<-items".
      return "<-" + getName();
   }

   @Override
   public void setName(final String name) {
      // The old name is captured before the rename so the relation table can map it to the new
      // one.
      final String oldName = getName();
      super.setName(name);
      // Only a TableImpl relation table is updated; other tables and a null table are left alone.
      if (_relationTable instanceof TableImpl) {
         ((TableImpl) _relationTable).attributeNameChanged(oldName, getName());
      }
   }
}
