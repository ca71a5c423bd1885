package de.galbevo.firstspirit.client.gui.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple singleton registry for GUI related {@link java.awt.RenderingHints}, that permits to use a
 * defined set of rendering hints (e.g. enabled antialiasing) without depending on GUI components.
 *
 */
public enum RenderingHints {

  INSTANCE;

  /**
   * The map is built once, when the enum constant is created, and holds three entries.
   */
  private final transient Map<java.awt.RenderingHints.Key, Object> _hints = new HashMap<>();

  RenderingHints() {
    _hints.put(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
    _hints.put(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
    _hints.put(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }

  /**
   * Returns the defined rendering hints.
   *
   * @return the rendering hints to apply
   */
  public Map<java.awt.RenderingHints.Key, Object> get() {
    // The internal mutable map is returned, so any change a caller makes affects every later user
    // of INSTANCE.
    return _hints;
  }
}
