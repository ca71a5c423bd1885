package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Comparator;

/**
 * Allows managing global MediaFolder settings and to attach/detach listeners for reacting to changes.
 * This class is the gateway to the settings related to the media folder view,
 * i.e. both the upper media-folder-local toolbar and the global menu.
 */
public interface MediaFolderSettingsAgent {

  /**
   * The TYPE object for this class.
   */
  @SuppressWarnings("TypeMayBeWeakened")
  SpecialistType<MediaFolderSettingsAgent> TYPE = new SpecialistType<MediaFolderSettingsAgent>(null) {};

  /**
   * Enumeration for the strategy by which to sort the results.
   */
  public static enum SortBy {
    /**
     * Sort by element name.
     */
    NAME,
    /**
     * Sort by last modification.
     */
    MODIFIED
  }

  /**
   * Enumeration to define how results are sorted.
   */
  public static enum SortOrder {
    ASCENDING,
    DESCENDING
  }

  /**
   * Enumeration for the mode by which StoreElements are shown.
   */
  public static enum ViewMode {
    LIST,
    THUMBNAILS
  }

  /**
   * Return the StoreElement-property by which the folder contents are sorted.
   *
   * @return The sort-criteria.
   */
  SortBy getSortBy();

  /**
   * Set the StoreElement-property by which the folder contents are sorted.
   *
   * @param sortBy The sort-criteria.
   */
  void setSortBy(SortBy sortBy);

  /**
   * Return the sort-order for the results, per folder.
   *
   * @return The sort-order for this folder.
   */
  SortOrder getSortOrder();


  /**
   * Set the sort-order for the results for a folder.
   *
   * @param sortOrder The sort-order for this folder.
   */
  void setSortOrder(SortOrder sortOrder);


  /**
   * Return the view-mode for the results for a folder.
   *
   * @return The view-mode for this folder.
   */
  ViewMode getViewMode();

  /**
   * Set the view-mode for the results for a folder.
   *
   * @param viewMode The view-mode for this folder.
   */
  void setViewMode(ViewMode viewMode);


  /**
   * Returns if pictures are shown in the media folder.
   *
   * @return If pictures are shown in the media folder.
   */
  boolean showPictures();

  /**
   * Show/Hide pictures contained in the media folder. Fires a settings-change event.
   *
   * @param show True if pictures should be shown in the media folder. False to hide them.
   */
  void setShowPictures(boolean show);

  /**
   * If true, show Files.
   *
   * @return If false, Files are hidden in the media folder.
   */
  boolean showFiles();

  /**
   * Show/Hide files contained in the media folder. Fires a settings-change event.
   *
   * @param show If true, Files are visible.
   */
  void setShowFiles(boolean show);

  /**
   * Return whether or not folders are shown.
   *
   * @return True, iff folders are shown in the media-folder.
   */
  boolean showFolders();

  /**
   * Show/Hide folders contained in the media folder. Fires a settings-change event.
   *
   * @param show If true, folders are visible.
   */
  void setShowFolders(boolean show);

  /**
   * Return whether or not the context of subfolders is shown.
   *
   * @return True, iff the contents of subfolders are shown.
   */
  boolean showFolderContents();

  /**
   * Show/Hide the contents of subfolders. Fires a settings-change event.
   *
   * @param show If true, the folder contents are displayed.
   */
  void setShowFolderContents(boolean show);

  /**
   * Returns the currently selected language.
   *
   * @return The currently selected language, or null if none is set (i.e. mode is "all languages").
   */
  Language getLanguage();


  /**
   * Set the currently selected language. Setting this to null will make FirstSpirit display all
   * available languages.
   *
   * @param language The language to use.
   */
  void setLanguage(Language language);


  /**
   * Returns a filter which can be used to check if IDProviders should be listed,
   * based on the configured settings for showing pictures, files and folders.
   *
   * @return A Filter which holds the logic controlling the display options (e.g. show pictures).
   */
  Filter.TypedFilter<IDProvider> getFilter();


  /**
   * Returns a comparator that can be used to sort IDProviders based on the property defined with {@link MediaFolderSettingsAgent#setSortBy(de.galbevo.firstspirit.agency.MediaFolderSettingsAgent.SortBy)}
   * and the sort-order defined with {@link MediaFolderSettingsAgent#setSortOrder(de.galbevo.firstspirit.agency.MediaFolderSettingsAgent.SortOrder)}.
   *
   * @return A comparator for IDProviders which holds the logic for sorting.
   */
  Comparator<IDProvider> getComparator();


  /**
   * Add the given listener to the list of listeners receiving events.
   *
   * @param listener The listener to add.
   */
  void addListener(Listener listener);




  /**
   * A listener for receiving change events triggered by the MediaFolderSettings.
   * These are generated whenever either the specific Settings or the sorting, the visibilty of Pictures or Files
   * or the selected language changes. There are separate callback methods for the differentiation of these properties.
   */
  interface Listener {
    /**
     * This method will be invoked whenever the sorting is changed (sort-by property or sort-order changed)
     */
    void onSortingChanged();

    /**
     * This method is called when settings (like visibility of pictures, folders or files) are changed
     */
    void onSettingsChanged();

    /**
     * This method is executed when the language is changed
     */
    void onLanguageChanged();


    /**
     * This method is executed when the view mode (list vs thumbnails) is changed
     */
    void onViewModeChanged();


    /**
     * This is a convenience do-nothing adapter/abstract base class for implementing listeners.
     */
    abstract class Adapter implements Listener {

      /**
       * Every callback does nothing, so subclasses override only the events they care about.
       */
      @Override
      public void onSortingChanged() {
      }

      @Override
      public void onSettingsChanged() {
      }

      @Override
      public void onLanguageChanged() {
      }

      @Override
      public void onViewModeChanged() {
      }
    }

  }

}
