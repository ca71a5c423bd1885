package de.galbevo.or.impl.schema;

import de.galbevo.or.ORException;

/**
 * Common base interface of all visitors of an attribute.
 */
public interface AttributeVisitor {
   /**
    * Visits a simple attribute.
    *
    * @param attribute The attribute.
    *
    * @throws ORException Thrown in case that the operation for the attribute cannot be done.
    */
   <T> void visit(SimpleAttributeImpl<T> attribute) throws ORException;

   /**
    * Visits a entity attribute (ToOne).
    *
    * @param attribute The attribute.
    *
    * @throws ORException  Thrown in case that the operation for the attribute cannot be done.
    */
   void visit(EntityAttribute attribute) throws ORException;

   /**
    * Visits a list attribute (ToMany).
    *
    * @param attribute The attribute.
    *
    * @throws ORException Thrown in case that the operation for the attribute cannot be done.
    */
   void visit(ListAttribute attribute) throws ORException;

   /**
    * Visits a aggregation (aggregate by value = true, ToMany).
    *
    * @param attribute The attribute.
    *
    * @throws ORException Thrown in case that the operation for the attribute cannot be done.
    */
   void visit(AggregateAttribute attribute) throws ORException;
}
