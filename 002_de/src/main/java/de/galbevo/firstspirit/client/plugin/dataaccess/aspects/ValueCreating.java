package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.common.HideJavaDoc;

/**
 * (Optional) This aspect associated with handling of a newly instantiated item and the filter definitions that can be
 * used for finding this item later on.  When a new value is created by
 * clicking 'Add' on a composite list, a default instance is returned.
 * <p>
 * So far this is possible if a 'equals'-filter
 * for the current item is defined. The filter definition must be unique in a way, that it is only true for the created
 * item.
 * </p>
 * <p>
 * For example : if the item has an id 'ID' the created item should be expected to have an id 'ID'
 * and a name 'NAME', the filter must match all properties if they relate directly to this instance.
 * You must deliver a value for each expected value
 * </p>
 *
 * @param <D> type of data object
 */
public interface ValueCreating<D> {
  /**
   * The aspect type of this aspect.
   */
  SessionAspectType<ValueCreating> TYPE = SessionAspectType.create(ValueCreating.class);

  /**
   * Creates a new default value for elements of this list.
   *
   * @return new value instance
   * @throws ValueCreationFailedException In case the value cannot be created
   */
  D create() throws ValueCreationFailedException;

  /**
   * Thrown if a value of a list cannot be created
   */
  public class ValueCreationFailedException extends Exception {
    /**
     * Fixed serial version keeps serialized instances compatible while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new value creation failed exception with the given cause
     *
     * @param message message
     * @param cause cause exception
     */
    @HideJavaDoc
    public ValueCreationFailedException(String message, Throwable cause) {
      // Both message and cause are passed on unchanged, so getCause() returns the underlying
      // failure.
      super(message, cause);
    }
  }
}
