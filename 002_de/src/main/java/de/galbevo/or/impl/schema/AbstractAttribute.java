package de.galbevo.or.impl.schema;

import de.galbevo.or.ORException;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityTypeComparator;
import de.galbevo.or.schema.Validator;

/**
 * This class is the abstract base class for all the entity type
 * attributes, i.e. definitions of entity class attributes or columns of tables
 * to implement the object to relational mapping.
 *
 * @see EntityTypeImpl
 */
public abstract class AbstractAttribute<T> implements Attribute<T> {
   private static final long serialVersionUID = 0L;
   /** Constant used for comparing two entity types. */
   private static final EntityTypeComparator ET_COMPARATOR = new EntityTypeComparator();
   /** Constant defining empty String. */
   private static final String EMPTY = "";
   /** The name of the attribute. */
   private String _name;
   /** The data type. */
   private final Class<T> _type;
   /** The entity type owning this attribute. */
   private EntityTypeImpl _entityType;
   /** Flag indicating whether the attribute is read-only or not. */
   private boolean _readOnly;
   /** The validator that governs adherence to rules. */
   private Validator<T> _validator;

   /**
    * Constructs an entity type attribute.
    *
    * @param type The data type.
    */
   AbstractAttribute(final Class<T> type) {
      // The name defaults to the empty string, so getName, hashCode and toString never see null.
      this(type, EMPTY);
   }

   /**
    * Constructs an entity type attribute.
    *
    * @param type The data type.
    * @param name The name of the attribute.
    */
   AbstractAttribute(final Class<T> type, final String name) {
      // Both arguments are checked before any field is set, so a failed construction leaves no
      // half-built attribute.
      if (type == null) {
         throw new NullPointerException("type expected");
      } else if (name == null) {
         throw new NullPointerException("name expected");
      }
      _name = name;
      _type = type;
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public void setName(final String name) {
      // Renaming to an equal name is a no-op; a null name throws NullPointerException here.
      if (!name.equals(_name)) {
         final String oldName = _name;
         _name = name;
         // The owner is told the old name so it can re-key the attribute; an attribute without an
         // owner just takes the new name.
         if (_entityType != null) {
            _entityType.attributeNameChanged(oldName);
         }
      }
   }

   @Override
   public Class<T> getType() {
      return _type;
   }

   @Override
   public Validator<T> getValidator() {
      return _validator;
   }

   @Override
   public void setValidator(final Validator<T> validator) {
      _validator = validator;
   }

   @Override
   public boolean isValid(final T value) {
      final Validator<T> validator = getValidator();
      // A null value is rejected when the attribute is required, even if the validator itself
      // would accept it.
      return (validator == null || validator.isValid(value)) && !(value == null && isRequired());
   }

   @Override
   public boolean isRequired() {
      // An attribute counts as required exactly when its validator rejects null; with no validator
      // it is optional.
      return _validator != null && !_validator.isValid(null);
   }

   @Override
   public boolean isReadOnly() {
      return _readOnly;
   }

   @Override
   public void setReadOnly(final boolean value) {
      _readOnly = value;
   }

   @Override
   public EntityTypeImpl getOwner() {
      return _entityType;
   }

   @Override
   public final boolean equals(final Object o) {
      // Only the exact same runtime class compares equal, so a subclass instance never equals a
      // base instance.
      return o != null && o.getClass().equals(this.getClass()) && equals((AbstractAttribute<?>) o);
   }

   @Override
   public int hashCode() {
      // Hashes on the name alone, which stays consistent with equals since equal attributes share
      // a name; renaming an attribute held in a hash set breaks its lookup.
      return _name.hashCode();
   }

   @Override
   public String toString() {
      return _name;
   }

   /**
    * Accept a visitor to walk the attribute and render a method call according
    * to the functionality of the visitor.
    *
    * @param visitor The visitor to be accepted.
    *
    * @throws ORException Thrown in case that the concrete visitor encounters problems.
    */
   public abstract void accept(final AttributeVisitor visitor) throws ORException;

   /**
    * Sets the attribute's owner. This must be done by the owner itself
    * for correct implementation of the functionality.
    *
    * @param entityType The attribute's owner.
    */
   void setOwner(final EntityTypeImpl entityType) {
      // No back-reference is set here; the owner is expected to add the attribute to itself as
      // well.
      _entityType = entityType;
   }

   /**
    * Compares this attribute with another one. The attributes are equal if they
    * have the same name and the same type and are defined for the same owner.
    *
    * @param attribute The attribute to compare to.
    * @return true if the attributes are equal.
    */
   private boolean equals(final AbstractAttribute<?> attribute) {
      // Owners are compared with the entity type comparator rather than equals, so two attributes
      // may match across distinct owner instances the comparator treats as the same.
      return _name.equals(attribute.getName())
             && _type.equals(attribute.getType())
             && ET_COMPARATOR.compare(getOwner(), attribute.getOwner()) == 0;
   }

   @Override
   public boolean isVisible() {
      return true;
   }
}
