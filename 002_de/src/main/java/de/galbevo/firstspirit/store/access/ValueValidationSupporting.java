package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.access.editor.PropertyProviding;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.Set;

/**
 * Interface for form fields which are supporting value validation.
 *
 * Its value validating operations are provided by the nested interface ValueValidationSupporting.ValueValidating.
 * In turn it provides the getValueValidating() method.
 */
public interface ValueValidationSupporting<T> {
  /**
   * Thrown by getProperty when the value supports no properties at all, as opposed to one unknown
   * name.
   */
  class PropertiesNotSupportedException extends Exception {
    private static final long serialVersionUID = 1L;
  }

  class UnsupportedPropertyException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String _owner;
    private final String _property;

    public UnsupportedPropertyException(String owner, String property) {
      _owner = owner;
      _property = property;
    }

    /**
     * Keeps the editor-level exception as cause while the message names the element and property.
     */
    public UnsupportedPropertyException(String owner, String property, PropertyProviding.UnsupportedPropertyException cause) {
      super(cause);
      _owner = owner;
      _property = property;
    }

    @Override
    public String getMessage() {
      return "The element '" + _owner + "' does not support a property named '" + _property + "'!";
    }
  }

  /**
   * Provides operations for field items.
   */
  interface ValueValidating<T> {
    /**
     * Throws PropertiesNotSupportedException if the value has no properties, and
     * UnsupportedPropertyException if only this name is unknown.
     */
    Object getProperty(T value, String name, Language language) throws PropertiesNotSupportedException, UnsupportedPropertyException;

    /**
     * Emptiness may depend on the owning element, which is why it is passed in.
     */
    boolean isEmpty(T value, StoreElement element);

    Set<Validation> validateIntegrity(T value, Language language);
  }

  /**
   * Retrieve the ValueValidating to this field item.
   * @return a set of value validation operations.
   */
  ValueValidating<T> getValueValidating();
}
