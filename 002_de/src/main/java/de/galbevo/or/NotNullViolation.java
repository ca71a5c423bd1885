package de.galbevo.or;

/**
 * This exception indicates that a <b>null</b> value was set on a non-nullable 
 * {@link de.galbevo.or.schema.Column}.
 */
public class NotNullViolation extends ValueViolationException {
   private static final long serialVersionUID = 0L;

   public NotNullViolation(String attributeName, String entityTypeName) {
      // The message is fixed. The attribute and entity type names are passed to the parent
      // separately.
      super("null value not allowed", attributeName, entityTypeName);
   }
}
