package de.galbevo.firstspirit.client;

import de.galbevo.common.util.HashCodeBuilder;

import java.awt.AWTKeyStroke;
import java.io.Serializable;

import javax.swing.KeyStroke;

/**
 * Representation of a keyboard shortcut for a page element.
 *
 */
public class Shortcut implements Serializable {
  /**
   * Field changes alter the serialized form while this id stays 0.
   */
  private static final long serialVersionUID = 0L;

  private long _elementId;
  private int _keyCode;
  private int _modifiers;
  private boolean _isOnKeyRelease;

  /**
   * Package-private no-argument constructor leaves every field at its default; element id 0 and
   * key code 0.
   */
  Shortcut() {
  }

  /**
   * Creates a new shortcut instance
   *
   * @param elementId the id of a page element
   * @param keyStroke the {@link KeyStroke key stroke} that specifies the shortcut
   */
  public Shortcut(final long elementId, final AWTKeyStroke keyStroke) {
    _elementId = elementId;
    _keyCode = keyStroke.getKeyCode();
    _modifiers = keyStroke.getModifiers();
    _isOnKeyRelease = keyStroke.isOnKeyRelease();
  }

  /**
   * Returns the id of the associated page element.
   *
   * @return the associated page element id.
   */
  public Long getElementId() {
    // Autoboxed from the primitive field, so this never returns null.
    return _elementId;
  }

  public KeyStroke getKeyStroke() {
    // Rebuilt on every call from the stored parts, so the stroke itself is not serialized.
    return KeyStroke.getKeyStroke(_keyCode, _modifiers, _isOnKeyRelease);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof Shortcut) {
      final Shortcut shortcut = (Shortcut) obj;
      // All four stored parts must match; keep hashCode using the same fields.
      return _elementId == shortcut._elementId
          && _keyCode == shortcut._keyCode
          && _modifiers == shortcut._modifiers
          && _isOnKeyRelease == shortcut._isOnKeyRelease;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hashCode = HashCodeBuilder.hash(0, _elementId);
    hashCode = HashCodeBuilder.hash(hashCode, _keyCode);
    hashCode = HashCodeBuilder.hash(hashCode, _modifiers);
    return HashCodeBuilder.hash(hashCode, _isOnKeyRelease);
  }
}
