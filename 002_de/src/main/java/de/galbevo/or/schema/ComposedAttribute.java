package de.galbevo.or.schema;

/**
 * An attribute is a part of an {@link de.galbevo.or.schema.EntityType}.
 */
public interface ComposedAttribute<T> extends Attribute<T> {
   /**
    * ONE2ONE, ONE2MANY and MANY2MANY describe how many target entities one side of the relation
    * can refer to.
    */
   enum Relation {
      ONE2ONE,
      ONE2MANY,
      MANY2MANY
   }

   EntityType getTargetType();

   /**
    * @return if this ComposedAttribute is a relation, the other side of the relation, otherwise null.
    */
   ComposedAttribute<?> getOpposedAttribute();

   boolean isLazyLoad();

   void setLazyLoad(boolean lazyLoad);

   /**
    * Set by-value aggregation for this ComposedAttribute.
    * (by-value, by-reference/key)
    * If by-value is set, then the association with the target will be done with the
    * aggregation key (all key values) of the target not by one specific technical
    * identifier of the target.
    */
   void setAggregateByValue(boolean aggregateByValue);

   /**
    * Return true if the target should be references by it's aggregation key (all key values) else false (default false).
    */
   boolean isAggregateByValue();

   /**
    * Every relation has a main ComposedAttribute relation. This is the ComposedAttribute relation
    * which encapsulates all aggregation information. The relation represented by the
    * ComposedAttribute returns true if this method is for example OrderPosition.orderRef.
    */
   boolean isMainAttribute();

   /**
    * isToOne and isToMany tell which side of the relation this attribute sits on, independent of
    * the Relation value of the whole relation.
    */
   boolean isToOne();

   boolean isToMany();
}
