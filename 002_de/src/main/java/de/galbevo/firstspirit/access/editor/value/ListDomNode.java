package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.store.mediastore.Media;

/**
 * @exclude
 */
public interface ListDomNode extends DomNode {
  /**
   * List formatting styles.
   */
  public static enum Style {
    /**
     * DEFAULT (-1) is never stored. The other indices are the values written to the list's style
     * attribute.
     */
    DEFAULT(-1),
    DASH(0),
    BULLET(1),
    NUMBERED(2),
    ALPHABETICAL_LOWERCASE(3),
    ALPHABETICAL_UPPERCASE(4),
    ROMAN_NUMBERS_LOWERCASE(5),
    ROMAN_NUMBERS_UPPERCASE(6),
    EMPTY(7),
    USER_DEFINED(8);

    private final int _index;

    Style(final int index) {
      _index = index;
    }

    /** Returns an index value associated with this Style. */
    public int getIndex() {
      return _index;
    }

    /**
     * An unknown index falls back to DEFAULT, so forIndex(42) returns DEFAULT.
     */
    public static Style forIndex(final int index) {
      for (final Style style : values()) {
        if (style.getIndex() == index) {
          return style;
        }
      }
      return DEFAULT;
    }
  }

  Style getStyle();

  void setStyle(Style style);

  String getPre();

  void setPre(String pre);

  int getStart();

  void setStart(int start);

  Media getMedia();

  void setMedia(Media media);

  /**
   * Appends a LI element to the underlying document object model and creates it's <i>DomNode</i> representation.
   *
   * @return the <i>DomNode</i> of the LI element.
   */
  DefaultDomNode appendChild();
}
