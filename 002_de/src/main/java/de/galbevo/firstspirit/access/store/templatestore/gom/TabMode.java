package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Mode for displaying tabs.
 *
 * @since 4.0
 */
@GomDoc(description = "Mode for displaying tabs.", since = "4.0")
public enum TabMode {

  /**
   * Do not display any tabs.
   */
  @GomDoc(description = "Do not display any tabs.", since = "4.0")
  NONE(0),

  /**
   * Display tabs at top position.
   */
  @GomDoc(description = "Display tabs at top position.", since = "4.0")
  TOP(1),

  /**
   * Display tabs at left position.
   */
  @GomDoc(description = "Display tabs at left position.", since = "4.0")
  LEFT(2),

  /**
   * Display tabs at bottom position.
   */
  @GomDoc(description = "Display tabs at bottom position.", since = "4.0")
  BOTTOM(3),

  /**
   * Display tabs at right position.
   */
  @GomDoc(description = "Display tabs at right position.", since = "4.0")
  RIGHT(4);

  private int _code;

  /**
   * Codes follow the JTabbedPane placement constants, so changing them breaks toSwing and valueOf.
   */
  TabMode(final int code) {
    _code = code;
  }

  /**
   * @return Tab placement code usable for javax.swing.JTabbedPane.
   */
  public int toSwing() {
    return _code;
  }

  /**
   * @param code An integer designating a tab placement of javax.swing.JTabbedPane.
   *
   * @return TabMode relevant with the submitted integer, or {@code null} if none matches.
   */
  public static TabMode valueOf(final Integer code) {
    // A linear scan is enough for five constants, and the first match wins.
    for (TabMode mode : values()) {
      // The Integer is unboxed here, so a null code throws NullPointerException instead of
      // returning null.
      if (mode.toSwing() == code)
        return mode;
    }
    return null;
  }

}
