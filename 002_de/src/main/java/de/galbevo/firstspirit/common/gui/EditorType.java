package de.galbevo.firstspirit.common.gui;

import java.util.Locale;

/**
 * Enum containing all available editor types.
 *
 *
 */
public enum EditorType {

  /**
   * Label.
   */
  LABEL,

  /**
   * Single line text editor.
   */
  TEXT,

  /**
   * Single checkbox.
   */
  BOOLEAN,

  /**
   * A combo box.
   */
  CHOICE,

  /**
   * A password editor.
   */
  PASSWORD,

  /**
   * A color selector.
   */
  COLOR,

  /**
   * A single line number editor.
   */
  NUMBER,

  /**
   * A single line double/float editor.
   */
  DOUBLE,

  /**
   * A file selector.
   */
  FILE,

  /**
   * A font selector.
   */
  FONT,

  /**
   * One or more color selectors.
   */
  MULTICOLOR,

  /**
   * One or more radio buttons.
   */
  RADIO,

  /**
   * An element selector.
   */
  REFERENCE;

  private String _key;

  private EditorType() {
    // The key is the constant name in lower case, e.g. MULTICOLOR becomes "multicolor"; the
    // English locale keeps the result the same whatever the default locale.
    _key = name().toLowerCase(Locale.ENGLISH);
  }

  /**
   * Returns an alias for this editor type that is used in forms.
   *
   * @return the alias for this editor type
   */
  public String key() {
    return _key;
  }

  /**
   * Returns an editor type based on the given alias. If no editor type is found,
   * null is returned.
   *
   * @param key the alias of the editor type
   * @return the editor type, or null if no editor type was found
   */
  public static EditorType fromKey(final String key) {
    if (key == null) return null;

    try {
      // Matching ignores case, so "Number" and "NUMBER" both give NUMBER; unknown keys yield null
      // instead of an exception.
      return valueOf(key.toUpperCase(Locale.ENGLISH));
    } catch (final IllegalArgumentException e) {
      return null;
    }
  }

}
