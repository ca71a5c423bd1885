package de.galbevo.or.schema;

import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;

import java.io.Serializable;
import java.util.Collection;

/**
 * Instances of this class describe the type of an <code>Entity</code> object persisted by the ORManager.
 */
public interface EntityType extends Serializable {
   /**
    * Adds a new SimpleAttribute with the specified name and data type to this entity.
    *
    * @param attributeName The name of the attribute.
    * @param dataType      The data type of the new SimpleAttribute.
    * @return A SimpleAttribute with the specified name.
    * @throws SchemaException Thrown if another attribute with the same name already exists.
    */
   <T> SimpleAttribute<T> createSimpleAttribute(final String attributeName, final Class<T> dataType) throws SchemaException;

   /**
    * Adds a new ComposedAttribute with the specified name and target type to this entity.
    *
    * @param attributeName The name of the new ComposedAttribute.
    * @param targetType    The target type of the new ComposedAttribute.
    * @return A ComposedAttribute with the specified name. May be subclassed.
    * @throws SchemaException Thrown if another attribute with the same name already exists.
    */
   ComposedAttribute createComposedAttribute(final String attributeName, final EntityType targetType, final ComposedAttribute.Relation relation, final String targetAttributeName) throws SchemaException;

   /**
    * Checks whether the EntityType has the Attribute <code>attribute</code>.
    *
    * @param attribute The Attribute to be checked for.
    * @return <code>true</code> if the EntityType contains the desired Attribute.
    */
   boolean containsAttribute(final String attribute);

   /**
    * Returns the name of the <code>EntityType</code>.
    *
    * @return The name of the <code>EntityType</code>.
    */
   String getName();

   /**
    * Sets the name of the <code>EntityType</code>. Be careful: some tools may not work correctly if more than one entity type or
    * more than on entity shares the same name.
    *
    * @param name New name of this entity type.
    */
   void setName(String name);

   /**
    * Returns the <code>Collection</code> of all administered <code>Attributes</code> within this <code>EntityType</code>.
    *
    * @return A Collection of all <code>Attribute[s]</code> which are valid for this <code>EntityType</code>.
    */
   Collection<? extends Attribute<?>> getAttributes();

   /**
    * Returns a collection of the names of all attributes which are defined for this type.
    *
    * @return Collection of all attribute names.
    */
   Collection<String> getAttributeNames();

   /**
    * Returns the <code>Attribute</code>, which are specified by the <code>name</code>-parameter.
    * Takes super attributes into account, returns the next match to this attribute.
    *
    * @param name The name of the attribute to be retrieved.
    * @return A associated Attribute with this <code>EntityType</code>.
    */
   Attribute<?> getAttribute(String name);

   /**
    * Returns the <code>Attribute</code>, which are specified by the <code>name</code>-parameter.
    *
    * @param name The name of the attribute to be retrieved.
    * @return A associated Attribute with this <code>EntityType</code>.
    */
   <T> Attribute<T> getAttribute(String name, Class<T> type) throws SchemaException;

   /**
    * Returns the associated <code>EntityValidator</code> object.
    *
    * @return The associated <code>EntityValidator</code> object.
    */
   EntityValidator getValidator();

   /**
    * Verifies the current entity by calling all event handler methods and checking the
    * return value. If one of the handing method returns <code>false</code> then this method will return false.
    * After all event handlers have been visited, it will also call its internal validation method, which checks
    * if all requirements - regarding validator and attribute specifications - have been met.
    *
    * @param entity The entity to be checked for consistency.
    * @return <code>true</code> if and only if all validation rules are met.
    * @throws ORException         Thrown if an exception occurs during the validation.
    * @throws NullPointerException Thrown if the entity parmater is <code>null</code>.
    */
   boolean isValid(final Entity entity) throws ORException;

   /**
    * Return the associated table for this entity type.
    * @return The table this entity type bases on.
    */
   Table getTable();

   /**
    * Return the key to identify the entity inside a particular table.
    * @return The key for this entity type.
    */
   Key getKey();

   /**
    * Creates a attribute name which is not used and contains attributename.
    *
    * @param attributename The name the new attribute should contains.
    * @return A new and not used attributename with attributename.
    */
   String getAvailableAttributeName(final String attributename);

   /**
    * Removes the attrbute with the name attributename from this entity.
    *
    * @param attributename The name of the attribute to remove.
    */
   void removeAttribute(final String attributename);

   /**
    * Return true if the attribute with the name attributename is a SimpleAttribute in this EntityType else false. Regarding
    * super attributes (introduced with inheritance).
    *
    * @param attributename The name of the attribute.
    * @return True if the attribute with the name attributename is a SimpleAttribute.
    */
   boolean isSimpleAttribute(final String attributename);

   /**
    * Return true if the attribute with the name attributename is a ComposedAttribute in this EntityType else false. Regarding
    * super attributes (introduced with inheritance).
    *
    * @param attributename The name of the attribute.
    * @return True if the attribute with the name attributename is a ComposedAttribute.
    */
   boolean isComposedAttribute(final String attributename);

   /**
    * Adds an <code>EntityTypeListener</code> which gets notified about structural changes of this <code>EntityType</code>.
    *
    * @param entityTypeListener The entity type listener to be added.
    * @throws NullPointerException A <code>NullPointerException</code> is thrown if the
    *                              entityTypeListener-parameter is <code>null</code>.
    */
   void add(final EntityTypeListener entityTypeListener);

   /**
    * Removes the given <code>EntityTypeListener</code> from this <code>EntityType</code>.
    *
    * @param entityTypeListener The entity type listener to be removed from this <code>EntityType</code>.
    * @throws NullPointerException A <code>NullPointerException</code> is thrown if the
    *                              entityTypeListener-parameter is <code>null</code>.
    */
   void remove(final EntityTypeListener entityTypeListener);
}
