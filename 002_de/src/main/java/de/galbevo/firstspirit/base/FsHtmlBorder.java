package de.galbevo.firstspirit.base;

public enum FsHtmlBorder {

  /**
   * PREVIEW, DROP, CHANGED, DELETED and INSERTED share the base "fsPreview", so they differ only
   * in their active suffix, and all of them share one inactive class.
   */
  HOVER("fsHover", "_accentuated"), PREVIEW("fsPreview", "_accentuated"), DROP("fsPreview", "_drop"), CHANGED("fsPreview", "_changed"), DELETED("fsPreview", "_deleted"), INSERTED("fsPreview", "_inserted");

  private static final String INACTIVE = "_default";

  private final String _base;
  private final String _extension;

  FsHtmlBorder(String base, String extension) {
    this._base = base;
    this._extension = extension;
  }

  /**
   * Returns the css class names used by the Web Store Editor for the requested style. If the given flag is
   * {@code true}, the returned css classes define the style as active.
   * @param active the activation state.
   * @return the css classes names.
   */
  public String style(boolean active) {
    // Example: HOVER gives "fsHover_accentuated" when active and "fsHover_default" when inactive.
    if (active) {
      return _base + _extension;
    } else {
      return _base + INACTIVE;
    }
  }

  /**
   * Detects if the given css class contains a preview border.
   * @param cssClass the css classes to check
   * @return {@code true} if a preview border is detected
   */
  public static boolean detectPreview(String cssClass) {
    // The classes are split on single spaces only, so tabs or other whitespace keep classes joined
    // and they do not match; a null argument throws.
    final String[] styles = cssClass.split(" ");
    for (String style : styles) {
      // DROP is not checked, so "fsPreview_drop" alone does not count as a preview border, and
      // neither does any inactive class.
      if (PREVIEW.style(true).equals(style)
          || CHANGED.style(true).equals(style)
          || DELETED.style(true).equals(style)
          || INSERTED.style(true).equals(style)) {
        return true;
      }
    }
    return false;
  }

}
