package de.galbevo.firstspirit.client.access.editor;

/**
 * An interface provided by {@link ValueEngineer}s that support the retrieval of properties.
 *
 * @param <T> type of the value supported by the {@link ValueEngineer}
 */
public interface PropertyProviding<T> {

  /**
   * Type for {@link ValueEngineer#getAspectOfType(ValueEngineerAspectType)}.
   */
  public static final ValueEngineerAspectType<PropertyProviding<?>> TYPE = new ValueEngineerAspectType<PropertyProviding<?>>() {};

  /**
   * Returns the property {@code key} for a given {@code value}. The value has to be of the class the supporting {@link ValueEngineer} is
   * parameterized with.
   *
   * @param value the value to retrieve the property of
   * @param key   the name of the property to retrieve
   * @return property with name {@code key}
   * @throws de.galbevo.firstspirit.client.access.editor.PropertyProviding.UnsupportedPropertyException if the property is not supported by this {@link ValueEngineer}
   */
  Object getProperty(T value, String key) throws UnsupportedPropertyException;

  /**
   * Exception that is thrown when {@link PropertyProviding#getProperty(Object, String)} is called with an unsupported property.
   */
  public static class UnsupportedPropertyException extends Exception {
    /**
     * Kept fixed so serialized instances stay compatible. The exception carries no fields of its
     * own.
     */
    private static final long serialVersionUID = 1;
  }

}
