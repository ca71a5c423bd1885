/*
 * Adds a shared foreign key and an aggregate-by-value flag to composed attributes stored as
 * foreign key columns; ForeignKeyGenerator fills the key and copies it to the opposed attribute.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;

public abstract class FKAttribute<T>
   extends AbstractComposedAttribute<T>
{
   private static final long serialVersionUID = 0L;

   private ForeignKey _foreignKey;
   private boolean _aggregateByValue;

   /* package */ FKAttribute(final Class<T> type,
                             final EntityType targetType,
                             final String name,
                             final AbstractComposedAttribute<?> opposedAttribute)
   {
      super(type, targetType, name, opposedAttribute);
   }

   public ForeignKey getForeignKey()
   {
      return _foreignKey;
   }

   public void setForeignKey(final ForeignKey foreignKey)
   {
      _foreignKey = foreignKey;
   }

   @Override
   public void setAggregateByValue(boolean aggregateByValue)
   {
      // Switching the flag on also makes this the main attribute; switching it off leaves the main
      // flag as it is.
      if (_aggregateByValue != aggregateByValue)
      {
         _aggregateByValue = aggregateByValue;
         if (_aggregateByValue)
         {
            setMainAttribute(true);
         }
      }
   }

   @Override
   public boolean isAggregateByValue()
   {
      // True only while the attribute is still main, so a later setMainAttribute(false) hides the
      // stored flag without clearing it.
      return isMainAttribute() && _aggregateByValue;
   }

   @Override
   public FKAttribute getOpposedAttribute()
   {
      return (FKAttribute)super.getOpposedAttribute();
   }
}
