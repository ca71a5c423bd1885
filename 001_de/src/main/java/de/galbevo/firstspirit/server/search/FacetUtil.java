package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Helper class for facet evaluation on data
 */
public final class FacetUtil {

  private FacetUtil() {
    // no instances
  }

  /**
   * calculates the path of the given dataset: the store type char followed by the hex ids of the elements below the root
   *
   * @param element dataset to retrieve the path for
   * @return full path
   */
  public static String getPath(final IDProvider element) {
    final StringBuffer buffer = new StringBuffer();
    getPath(buffer, element);
    return buffer.toString();
  }

  /**
   * Recurses up to the root and then appends on the way back, so the root store char comes first.
   * Example: ids 255 and 16 under a root with char 'M' give "M/ff/10".
   */
  private static void getPath(final StringBuffer buffer, final IDProvider element) {
    final IDProvider parent = element.getParent();
    if (parent == null) {
      buffer.append(element.getStore().getType().getTypeChar());
    } else {
      getPath(buffer, parent);
      buffer.append('/').append(Long.toHexString(element.getId()));
    }
  }

  /**
   * @param element dataset to retrieve the type for
   * @return the type of the given dataset
   */
  public static String getType(final IDProvider element) {
    // Strips an "Impl" suffix. Example: "FolderImpl" gives "Folder".
    final String result = element.getClass().getSimpleName();
    if (result.endsWith("Impl")) {
      return result.substring(0, result.length() - 4);
    } else {
      return result;
    }
  }

}
