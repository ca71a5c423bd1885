package de.galbevo.firstspirit.forms;

/**
 * Additional methods for client access.
 *
 */
public interface RemoteFormField<T> extends FormField<T> {
  /**
   * Provides the name of this field.
   *
   * @return The name of this field.
   */
  @Override
  String getName() throws RemoteFormData.InaccessibleException;

  /**
   * Provides the type of this field.
   *
   * @return the type of this field
   */
  @Override
  Class<T> getType() throws RemoteFormData.InaccessibleException;

  /**
   * Checks if a value is set for this field.
   * <p>
   * Note that this will return true even for values equal to the default value.
   * For a more general check use {@link #isEmpty()}.
   *
   * @return true if the value is set, false otherwise
   * @see #set(Object)
   * @see #isEmpty()
   */
  @Override
  boolean isSet() throws RemoteFormData.InaccessibleException;

  /**
   * Checks if the value of this field is empty.
   * <p>
   * Will return true when either no value is set or an empty value is set (null or "").
   * <p>
   * Will not return true when the default value is empty but no value is set.
   *
   * @return true if the value is empty
   */
  @Override
  boolean isEmpty() throws RemoteFormData.InaccessibleException;

  /**
   * Checks if the value of this field is equal to the default value.
   * <p>
   * Note that this will return false when setting a value which is equal to the default value.
   * This technically does set the value, but FormData will only return the default value anyways,
   * for neither field nor section.
   *
   * @return true if the value is equal to the default value, false otherwise
   * @see #setToDefault()
   */
  @Override
  boolean isDefault() throws RemoteFormData.InaccessibleException;

  /**
   * Returns the value for this field.
   *
   * @return the value for this field
   */
  @Override
  T get() throws RemoteFormData.InaccessibleException;

  /**
   * Sets a value for this field.
   * <p>
   * There is no restriction for the argument except that it must be of the
   * correct type obviously. This method will <emph>not</emph> check the value.
   * Use {@link #validate} to check for sanity.
   *
   * @param value for the field to be set to
   */
  @Override
  void set(Object value) throws InappropriateValueException, UnsupportedOperationException, RemoteFormData.InaccessibleException;

  /**
   * Sets the default value for this field.
   * <p>
   * If the default is dynamic it will be determined immediately.
   *
   * @see #isDefault()
   */
  @Override
  void setToDefault() throws UnsupportedOperationException, RemoteFormData.InaccessibleException;

  /**
   * Checks the field using the rules declared for the node.
   * <p>
   * If no rule is associated with the node, the value straightaway passes
   * validation.
   *
   * @param value the value to be checked
   * @throws InappropriateValueException if the value does not conform to the rules declared
   */
  @Override
  void validate(T value) throws UnsupportedOperationException;
}
