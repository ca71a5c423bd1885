/*
 * Holds one entity type of the object-relational schema: a name-sorted map of its attributes, the
 * table it maps to, a lazily built key and a weak set of listeners. Attributes enter through
 * createSimpleAttribute, createComposedAttribute or the package-level add. Each of these sets the
 * attribute's owner and clears the cached key; removal and renaming also clear it, so getKey
 * rebuilds. Composed attributes can be created in pairs, one on each entity type, linked as
 * opposed attributes, with only the side created here marked main. Removing such an attribute
 * unlinks the pair and, for a main foreign-key attribute, removes the partner too.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.EntityTypeEvent;
import de.galbevo.or.schema.EntityTypeListener;
import de.galbevo.or.schema.EntityValidator;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class EntityTypeImpl
   implements EntityType, Comparable<EntityTypeImpl>
{
   private static final long serialVersionUID = 0L;


   /**
    * The type's identity: equals, hashCode, compareTo and toString all use it, so renaming an
    * instance held in a hashed or sorted collection leaves it filed under the old name.
    */
   private String _name;
   /**
    * TreeMap keeps attributes in name order, which fixes the iteration order of getAttributes,
    * isValid and the key columns; natural ordering also means a null name throws
    * NullPointerException on lookups such as containsKey.
    */
   private final Map<String, AbstractAttribute<?>> _nameToAttribute;
   private Table _table;
   /**
    * Keys are held weakly, so registering does not keep a listener alive; only the keys are used
    * and the values are null. Transient and created lazily, so it is null until the first
    * add(listener) and after deserialization, which is why every notification checks for null
    * first.
    */
   private transient WeakHashMap<EntityTypeListener, Object> _listeners;
   /**
    * Cached result of getKey; every change to the attribute map sets it back to null so the next
    * call rebuilds it.
    */
   private transient volatile KeyImpl _key;

   /* package */ EntityTypeImpl(final String name)
   {
      _name = name;
      _nameToAttribute = new TreeMap<String, AbstractAttribute<?>>();
   }


   @Override
   public <T> SimpleAttributeImpl<T> createSimpleAttribute(final String name, final Class<T> type)
      throws SchemaException
   {
      final SimpleAttributeImpl<T> result = new SimpleAttributeImpl<T>(type);
      // The name is checked before the attribute is named or added, so a duplicate throws
      // SchemaException and leaves the map unchanged; no listener event is sent for simple
      // attributes.
      validateAttributeName(name);
      result.setName(name);
      add(result);
      return result;
   }


   @Override
   public AbstractComposedAttribute<?> createComposedAttribute(final String name,
                                                               final EntityType targetType,
                                                               final ComposedAttribute.Relation type,
                                                               final String opposedName)
      throws SchemaException
   {
      final AbstractComposedAttribute<?> result;
      // With no name, only the opposed side is created: EntityAttribute.addEntityAttribute is
      // given the target type, opposedName and this type, and its result is what gets returned and
      // announced.
      if (name == null)
      {
         if (opposedName == null) throw new NullPointerException("expected name");
         result = EntityAttribute.addEntityAttribute((EntityTypeImpl) targetType, opposedName, this);
      }
      else
      {
         // A self-relation needs two distinct names, since both attributes would land in this same
         // map.
         if (targetType == this && name.equals(opposedName))
            throw new SchemaException("The attribute '"+name+"' could not be used for both 'name' and 'opposedName'");

         AbstractComposedAttribute<?> opposedAttribute = null;
         // Both names are validated before anything is added, so a clash on either side throws
         // without changing either type. targetType must be an EntityTypeImpl or the cast throws
         // ClassCastException.
         validateAttributeName(name);
         if (opposedName != null) ((EntityTypeImpl) targetType).validateAttributeName(opposedName);

         // ONE2ONE gives an EntityAttribute on both sides; ONE2MANY gives a ListAttribute here and
         // an EntityAttribute on the target; any other relation gives an AggregateAttribute on
         // both sides. Example: ONE2MANY from Order to Item, name 'items', opposedName 'order',
         // yields Order.items as a list and Item.order as a single reference.
         if (type == ComposedAttribute.Relation.ONE2ONE)
         {
            result = new EntityAttribute(targetType, name);
            if (opposedName != null)
            {
               opposedAttribute = new EntityAttribute(this, opposedName);
            }
         }
         else if (type == ComposedAttribute.Relation.ONE2MANY)
         {
            result = new ListAttribute(targetType, name);
            if (opposedName != null)
            {
               opposedAttribute = new EntityAttribute(this, opposedName);
            }
         }
         else
         {
            result = new AggregateAttribute(targetType, name);
            if (opposedName != null)
            {
               opposedAttribute = new AggregateAttribute(this, opposedName);
            }
         }


         if (opposedAttribute != null)
         {
            // The opposed side is marked non-main so that foreign keys or relation tables are
            // generated only from the side created here, and so removing it does not cascade back.
            opposedAttribute.setMainAttribute(false);
            ((EntityTypeImpl) targetType).add(opposedAttribute);
            opposedAttribute.setOpposedAttribute(result);

            result.setOpposedAttribute(opposedAttribute);
         }

         // Added to this type last; only this returned attribute is reported to listeners below,
         // not the opposed one.
         add(result);
      }


      if (_listeners != null)
      {
         final EntityTypeEvent event = new EntityTypeEvent(result);
         for (EntityTypeListener listener : _listeners.keySet())
         {
            listener.attributeAdded(event);
         }
      }

      return result;
   }


   @Override
   public String getName()
   {
      return _name;
   }


   @Override
   public void setName(final String name)
   {
      _name = name;
   }


   @Override
   public Collection<AbstractAttribute<?>> getAttributes()
   {
      return _nameToAttribute.values();
   }


   @Override
   public Collection<String> getAttributeNames()
   {
      return _nameToAttribute.keySet();
   }


   @Override
   public boolean containsAttribute(final String name)
   {
      return getAttribute(name) != null;
   }


   @Override
   public Attribute<?> getAttribute(final String name)
   {
      // Guards the TreeMap, which would throw on a null key, so a null name simply yields null.
      if (name == null) return null;
      return _nameToAttribute.get(name);
   }


   public SimpleAttribute<?> getSimpleAttribute(final String name)
   {
      final Attribute<?> attribute = getAttribute(name);
      // Returns null both when the name is unknown and when the attribute is composed.
      return attribute instanceof SimpleAttribute ? (SimpleAttribute) attribute : null;
   }

   @Override
   public <T> Attribute<T> getAttribute(final String name, Class<T> type)
      throws SchemaException
   {
      final Attribute<?> attribute = getAttribute(name);
      if (attribute == null) return null;
      // Accepts the request when the attribute's declared type is the same as or a supertype of
      // the requested class: an attribute typed Number asked for with Integer.class is returned,
      // while one typed Integer asked for with Number.class throws. An unknown name returns null
      // rather than throwing.
      if (attribute.getType().isAssignableFrom(type)) return (Attribute<T>) attribute;
      throw new SchemaException("illegal type "
                                + type
                                + " for attribute '"
                                + name
                                + "' - correct type is "
                                + attribute.getType());
   }


   @Override
   public EntityValidator getValidator()
   {
      return null;
   }


   @Override
   public boolean isValid(final Entity entity)
      throws ORException
   {
      // The entity must belong to a type equal to this one (same class and name); then every
      // attribute, in name order, must accept the entity's value, stopping at the first that does
      // not.
      if (!equals(entity.getEntityType())) return false;

      for (AbstractAttribute<?> attribute : _nameToAttribute.values())
      {
         if (!checkValidity(attribute, entity)) return false;
      }
      return true;
   }


   private <T> boolean checkValidity(final AbstractAttribute<T> attribute,
                                     final Entity entity)
   {
      // The generic helper binds the wildcard to T so the value read for the attribute can be
      // passed back to that attribute's isValid.
      return attribute.isValid(entity.getValue(attribute));
   }


   @Override
   public Table getTable()
   {
      return _table;
   }


   @Override
   public KeyImpl getKey()
   {
      // Built on first use from the simple attributes flagged as key, in name order, and named
      // after the type; composed attributes never take part. It is filled in a local and published
      // in one volatile write, so readers never see a half-built key.
      if (_key == null)
      {
         final KeyImpl key = new KeyImpl(getName());
         for (AbstractAttribute<?> attribute : _nameToAttribute.values())
         {
            if (attribute instanceof SimpleAttribute && attribute.isKey()) key.add((SimpleAttribute) attribute);
         }
         _key = key;
      }
      return _key;
   }


   @Override
   public int compareTo(final EntityTypeImpl type)
   {
      return getName().compareTo(type.getName());
   }


   @Override
   public boolean equals(final Object object)
   {
      // Equal only to an object of exactly the same runtime class with the same name, so a
      // subclass instance never equals this class; _name must be non-null here and in hashCode.
      return object != null
             && object.getClass().equals(this.getClass())
             && _name.equals(((EntityType) object).getName());
   }


   @Override
   public int hashCode()
   {
      return _name.hashCode();
   }


   public void setTable(Table table)
   {
      _table = table;
   }

   @Override
   public boolean isSimpleAttribute(String key)
   {
      return getAttribute(key) instanceof SimpleAttribute;
   }


   @Override
   public boolean isComposedAttribute(String key)
   {
      return getAttribute(key) instanceof ComposedAttribute;
   }


   @Override
   public void removeAttribute(final String name)
   {
      // Public removal always drops the mapped column of a simple attribute as well.
      removeAttribute(name, true);
   }


   /* package */ void removeAttribute(final String name, final boolean removeColumn)
   {
      // A null or unknown name does nothing: no key reset, no events, no table change.
      final AbstractAttribute<?> attribute = name == null ? null : _nameToAttribute.remove(name);
      if (attribute != null)
      {
         _key = null;
         // Listeners learn of the removal before the column and the partner attribute are torn
         // down.
         if (_listeners != null)
         {
            final EntityTypeEvent event = new EntityTypeEvent(attribute);
            for (EntityTypeListener listener : _listeners.keySet())
            {
               listener.attributeRemoved(event);
            }
         }

         if (attribute instanceof SimpleAttribute)
         {
            // With removeColumn false the column stays in the table. When a column exists, the
            // type must have a table, which is asked to drop it by the column's name.
            if (removeColumn)
            {
               Column column = ((SimpleAttribute)attribute).getColumn();
               if (column != null)
               {
                  getTable().removeColumn(column.getName());
               }
            }
         }
         else
         {
            // Anything not simple is treated as composed; the cast throws if another kind of
            // attribute is stored.
            final AbstractComposedAttribute<?> composedAttribute =
               (AbstractComposedAttribute) attribute;
            final AbstractComposedAttribute<?> opposedAttribute =
               composedAttribute.getOpposedAttribute();
            if (opposedAttribute != null)
            {
               // Only the main side of a foreign-key pair takes its partner with it, through the
               // target type's public removeAttribute; there the partner is non-main, so the
               // cascade stops after one step. A non-main or aggregate attribute only unlinks,
               // leaving its partner on the other type.
               if (attribute instanceof FKAttribute && composedAttribute.isMainAttribute()) //There is a FK in this attribute and the opposed attribute.
               {
                  composedAttribute.getTargetType()
                     .removeAttribute(opposedAttribute.getName());
               }
               opposedAttribute.setOpposedAttribute(null);
            }
         }
         // The owner is cleared last, after the partner and column have been handled.
         attribute.setOwner(null);
      }
   }


   @Override
   public String getAvailableAttributeName(final String name)
   {
      // Appends increasing numbers until the name is free: with 'name' and 'name1' taken, 'name2'
      // is returned; a free name comes back unchanged.
      String result = name;
      int i = 0;
      while (_nameToAttribute.containsKey(result))
      {
         result = name + (++i);
      }
      return result;
   }


   @Override
   public void add(final EntityTypeListener listener)
   {
      // Registering the same listener twice keeps one entry, since it is a map key.
      if (_listeners == null) _listeners = new WeakHashMap<EntityTypeListener, Object>();
      _listeners.put(listener, null);
   }


   @Override
   public void remove(final EntityTypeListener listener)
   {
      if (_listeners != null) _listeners.remove(listener);
   }


   /* package */ <T> void add(final AbstractAttribute<T> attribute)
      throws SchemaException
   {
      final String name = attribute.getName();
      final AbstractAttribute<?> existingAttribute = _nameToAttribute.get(name);
      // Re-adding the very same instance is allowed and just refreshes its owner; a different
      // attribute under a taken name throws before anything changes.
      if (existingAttribute != null && existingAttribute != attribute)
      {
         throw new SchemaException("The attribute " + name + " is already defined in the entity type " + getName());
      }
      attribute.setOwner(this);
      _nameToAttribute.put(name, attribute);
      _key = null;
   }


   private void validateAttributeName(final String name)
      throws SchemaException
   {
      // Checks only this type's map; a null name throws NullPointerException from the TreeMap.
      if (_nameToAttribute.containsKey(name))
      {
         throw new SchemaException("The attribute " + name + " is already defined in the entity type " + getName());
      }
   }


   /* package */ void createSystemAttribute()
   {
      // Adds a hidden Integer key attribute 'fs_id'. Calling it twice throws SchemaException from
      // the name check, which this method can pass on undeclared only because SchemaException is
      // unchecked.
      SimpleAttributeImpl<?> attribute = createSimpleAttribute("fs_id", Integer.class);
      attribute.setKey(true);
      attribute.setVisible(false);
   }


   @Override
   public String toString()
   {
      return getName();
   }


   /* package */ void attributeNameChanged(final String oldName)
   {
      // Must be called after the attribute already has its new name: the entry is found under
      // oldName and stored again under the current name. An unknown oldName is ignored, and the
      // table is told only when it is a TableImpl.
      final AbstractAttribute<?> attribute = _nameToAttribute.remove(oldName);
      if (attribute != null)
      {
         _nameToAttribute.put(attribute.getName(), attribute);
         _key = null;
         final Table table = getTable();
         if (table instanceof TableImpl) ((TableImpl) table).attributeNameChanged(oldName, attribute.getName());
      }
   }
}
