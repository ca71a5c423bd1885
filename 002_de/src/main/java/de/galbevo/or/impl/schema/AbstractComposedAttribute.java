package de.galbevo.or.impl.schema;

import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;

/**
 * Base class for all the entity type attributes which address complex (=composed) data.
 * These are e.g. ToOne, ToMany, Aggregations...
 */
public abstract class AbstractComposedAttribute<T> extends AbstractAttribute<T> implements ComposedAttribute<T> {
   /** The opposed entity type. */
   private final EntityType _targetType;
   /** The opposed attribute of this one. */
   private AbstractComposedAttribute<?> _opposedAttribute;
   /** Flag indicating whether this is the main attribute of an ER relationship (true by default). */
   private boolean _mainAttribute;
   /** Flag indicating whether the relation should be evaluated lazily or not. */
   private boolean _lazyLoad;
   /** Flag indicating whether the attribute is required. */
   private boolean _required;

   /**
    * Constructs an attribute of an entity type.
    *
    * @param type The data type of the attribute.
    * @param targetType The opposed type of the attribute.
    * @param name The name of the attribute.
    * @param opposedAttribute The opposed attribute of this attribute.
    */
   AbstractComposedAttribute(final Class<T> type, final EntityType targetType, final String name, final AbstractComposedAttribute<?> opposedAttribute) {
      // Lazy loading and main-attribute status default to true; the opposed attribute may be null
      // until paired.
      super(type, name);
      _targetType = targetType;
      _opposedAttribute = opposedAttribute;
      _lazyLoad = true;
      _mainAttribute = true;
   }

   /**
    * @return a representation of this attribute to be shown in the UI
    */
   @Override
   public String getDisplayText() {
      // For example, name "orders" with target type "Order" gives "orders[Order]".
      return getName() + '[' + getTargetType().getName() + ']';
   }

   @Override
   public boolean isLazyLoad() {
      return _lazyLoad;
   }

   @Override
   public void setLazyLoad(final boolean lazyLoad) {
      _lazyLoad = lazyLoad;
   }


   @Override
   public EntityType getTargetType() {
      return _targetType;
   }

   @Override
   public AbstractComposedAttribute<?> getOpposedAttribute() {
      return _opposedAttribute;
   }

   @Override
   public boolean isMainAttribute() {
      return _mainAttribute;
   }

   @Override
   public boolean isRequired() {
      // Required if either flagged explicitly or the validator rejects null, so clearing the flag
      // does not make a validator-required attribute optional.
      return _required || super.isRequired();
   }

   @Override
   public void setRequired(final boolean value) {
      _required = value;
   }

   @Override
   public boolean isKey() {
      // Composed attributes never form part of a key.
      return false;
   }

   /**
    * @param attribute the opposite ComposedAttribute of this one
    */
   public void setOpposedAttribute(final AbstractComposedAttribute<?> attribute) {
      // Only this side is updated; the opposed attribute's own link must be set separately.
      _opposedAttribute = attribute;
   }

   void setMainAttribute(final boolean value) {
      _mainAttribute = value;
   }
}
