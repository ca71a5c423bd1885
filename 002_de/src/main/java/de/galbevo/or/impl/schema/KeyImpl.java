package de.galbevo.or.impl.schema;

import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Key of an entity type: its key attributes.
 */
public final class KeyImpl implements Key
{
   private final String _name;
   /**
    * Attributes are kept in the order they were added, and duplicates are not rejected.
    */
   private final List<SimpleAttribute<?>> _attributes = new ArrayList<SimpleAttribute<?>>(3);


   public KeyImpl(final String name)
   {
      _name = name;
   }


   public void add(final SimpleAttribute<?> attribute)
   {
      _attributes.add(attribute);
   }


   @Override
   public List<SimpleAttribute<?>> getAttributes()
   {
      // This is a read-only view: later add calls show up in it, but callers cannot change it.
      return Collections.unmodifiableList(_attributes);
   }


   @Override
   public String getName()
   {
      return _name;
   }


   @Override
   public String toString()
   {
      return "Key " + _name + _attributes;
   }
}
