package de.galbevo.firstspirit.access.auth;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * The PropertyCallback class provides a callback which may be thrown by a
 * server to read out FirstSpirit-specific properties of the related
 * connection.
 * <p/>
 * This may be used read out some user properties e.g. after login
 * for further processing inside the current authentication context.
 *
 * Sample usage:<br>
 * <pre>
 * final PropertyCallback pcb = new PropertyCallback("user");
 * cbHandler.handle(new Callback[] {pcb});
 *
 * final FSUser iUser = (FSUser) pcb.getPropertyValue();
 * </pre>
 * <p/>
 * Note: only serializable property values are supported!
 *
 * @see PropertyCallbackHandler
 */
public class PropertyCallback implements Callback, Serializable {
  private static final long serialVersionUID = 1L;

  private final String _name;
  /**
   * Not final, because the handler fills it in after construction. It stays null until then.
   */
  private Serializable _value;

  /**
   * Construct the callback with the name of the property to query.
   *
   * @param propertyName the name of the property whose value is queried.
   */
  public PropertyCallback(final String propertyName) {
    _name = propertyName;
  }

  /**
   * Get the property name.
   *
   * @return the property name.
   */
  public String getPropertyName() {
    return _name;
  }

  /**
   * Get the retrieved property value.
   * This value may be null, which means no value has been retrieved.
   *
   * @return the retrieved property value, or null.
   */
  public Serializable getPropertyValue() {
    return _value;
  }

  /**
   * Set the retrieved property value.
   * This value must be Serializable.
   *
   * @param propertyValue the retrieved property value.
   */
  public void setPropertyValue(final Serializable propertyValue) {
    this._value = propertyValue;
  }

  /**
   * Set the retrieved property value.
   * The value may be null. It must be Serializable, otherwise an
   * IllegalArgumentException will be thrown.
   *
   * @param obj the retrieved property value.
   *
   * @throws IllegalArgumentException if the value isn't a Serializable instance!
   */
  public void setPropertyValue(final Object obj) {
    // Null passes the check and is stored as "no value retrieved".
    if (obj != null && !(obj instanceof Serializable)) {
      throw new IllegalArgumentException("property value (" + obj.getClass() + ") isn't serializable!");
    }
    // The cast makes this call the Serializable overload rather than itself, which avoids endless
    // recursion.
    setPropertyValue((Serializable) obj);
  }

  @Override
  public String toString() {
    // A null value is left out. For example, name "user" with no value gives
    // "PropertyCallback[user]".
    return "PropertyCallback[" + _name + (_value != null ? ("=" + _value) : "") + ']';
  }
}
