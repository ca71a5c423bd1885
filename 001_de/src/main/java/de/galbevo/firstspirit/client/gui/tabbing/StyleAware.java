package de.galbevo.firstspirit.client.gui.tabbing;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Interface, that classes have to implement if they require a special
 * style (e.g. color) in the current tab style.
 *
 */
public interface StyleAware {

  /**
   * Returns the color that should be used for the given key.
   *
   * @param key the color key
   *
   * @return the color
   */
  Color getColor(ColorType key);

  /**
   * Returns the font style that is used for the given type of tabs.
   *
   * @return the font style
   */
  @SuppressWarnings({"MagicConstant"})
  int getFontStyle();

  /**
   * @return the style name id
   */
  String getStyleName();

  /**
   * Returns the icon that is displayed in the tab menu.
   *
   * @return tab menu icon
   */
  Icon getMenuIcon();

  /**
   * Returns true to use small version of the tab.
   *
   * @return true for small tab style
   */
  boolean isSmallTab();


  /**
   * The available colors.
   */
  enum ColorType {
    /**
     * The string key is the name used for this color; FONT is for text, BASIC for the basic tab
     * color.
     */
    FONT("font"),
    BASIC("basic");

    private final String _key;

    /**
     * Each constant carries a fixed lowercase key returned by getKey.
     */
    ColorType(final String key) {
      this._key = key;
    }

    public String getKey() {
      return _key;
    }
  }

}
