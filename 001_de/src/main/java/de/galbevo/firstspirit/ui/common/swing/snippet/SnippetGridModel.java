package de.galbevo.firstspirit.ui.common.swing.snippet;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Data model interface for the universal grid which is used to display custom snippets.
 *
 */
public interface SnippetGridModel<T> {
  /**
   * Get number of items in the model
   * @return the number of items
   */
  int size();

  /**
   * Get an item with a given index
   * @param index
   * @return the item
   */
  T get(int index);

  /**
   * Get the index for a given item
   * @param item
   * @return index
   */
  int indexOf(T item);

  /**
   * Get the icon of an item
   * @param item
   * @return the icon
   */
  Icon getIcon(T item);

  /**
   * Get the thumbnail icon of an item
   * @param item
   * @return the icon
   */
  Icon getThumbnail(T item);

  /**
   * Get the header for an item
   * @param item
   * @return the header
   */
  String getHeader(T item);

  /**
   * Get the extracted content of an item
   * @param item
   * @return the content
   */
  String getExtract(T item);

  /**
   * Get the font format of an item
   * @param item
   * @return font format
   */
  int getFontStyle(T item);

  /**
   * Get the color of an item
   * @param item
   * @return foreground color
   */
  Color getForeground(T item);

  /**
   * Get the border color of an item
   * @param item
   * @return border color
   */
  Color getBorderColor(T item);

  /**
   * Get the corner color of an item
   * @param item
   * @return corner color
   */
  Color getCornerColor(T item);

  /**
   * Add a listener
   * @param listener
   */
  void addListener(Listener listener);

  /**
   * Listener interface for data model changes
   */
  interface Listener {
    /**
     * Notify that the model was loaded
     */
    void onLoad();

    /**
     * Notified when an item was added
     * @param index
     */
    void onItemAdded(int index);

    /**
     * Notified before an item will be removed
     * @param index
     */
    void onBeforeItemRemoved(int index);

    /**
     * Notified after an item was removed
     * @param index
     */
    void onItemRemoved(int index);

    /**
     * Notified when an item has moved
     * @param oldIndex
     * @param newIndex
     */
    void onItemMoved(int oldIndex, int newIndex);

    /**
     * Notified when an item has been modified
     * @param index
     */
    void onItemModified(int index);

    /**
     * Notified when the state of an item has changed, e.g. the selection
     * @param index
     */
    void onItemStateChanged(int index);

    /**
     * Adapter which can be used instead of the listener interface
     */
    public class Adapter implements Listener {

      @Override
      public void onLoad() {
      }

      @Override
      public void onItemAdded(int index) {
      }

      @Override
      public void onBeforeItemRemoved(int index) {
      }

      @Override
      public void onItemRemoved(int index) {
      }

      @Override
      public void onItemMoved(int oldIndex, int newIndex) {
      }

      @Override
      public void onItemModified(int index) {
      }

      @Override
      public void onItemStateChanged(int index) {
      }
    }
  }
}
