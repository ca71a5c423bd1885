package de.galbevo.or.schema;

/**
 * A {@code NullValidator} validates {@code null} values, if they are allowed or not allowed.
 */
public class NullValidator<T> implements Validator<T> {
   private static final long serialVersionUID = 0L;

   /**
    * Shared instances; setNullAllowed on them changes the behaviour for every user.
    */
   public static final Validator NULL_ALLOWED = new NullValidator<Object>(true);
   public static final Validator NULL_NOT_ALLOWED = new NullValidator<Object>(false);

   private boolean _nullAllowed;

   /**
    * Constructs a {@code NullValidator}, which allows {@code null} values.
    */
   public NullValidator() {
      this(true);
   }

   /**
    * Constructs a {@code NullValidator} and sets whether {@code null} values are allowed or not.
    *
    * @param nullAllowed Whether {@code null} values are allowed or not.
    */
   public NullValidator(final boolean nullAllowed) {
      _nullAllowed = nullAllowed;
   }

   @Override
   public boolean isNullAllowed() {
      return _nullAllowed;
   }

   public void setNullAllowed(final boolean nullAllowed) {
      _nullAllowed = nullAllowed;
   }

   @Override
   public boolean isValid(final T value) {
      // Every value is valid when null is allowed; otherwise only null is rejected.
      return _nullAllowed || value != null;
   }

   @Override
   public T checkValidity(final Entity owner, final Attribute<T> attribute, final T value) throws IllegalArgumentException {
      if (isValid(value)) {
         return value;
      }
      // A null value is accepted when null is allowed, even if an overriding isValid rejects it.
      if (_nullAllowed && value == null) {
         return null;
      }
      // Reached for any value that isValid rejects.
      throw new IllegalArgumentException("The value " + value + " isn't valid for the attribute " + attribute.getName());
   }
}
