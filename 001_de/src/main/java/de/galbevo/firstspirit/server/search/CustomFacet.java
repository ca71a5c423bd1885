/*
 * A simple facet whose name carries a five-character prefix such as "data_" or "meta_"; the prefix
 * checks and getFieldName read that name back.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class CustomFacet extends SimpleFacet {
  private static final long serialVersionUID = -1829867529535435093L;

  static final CustomFacet PROTOTYPE = new CustomFacet("");

  /**
   * Creates a new CustomFacet for the given field name.
   *
   * @param name The field name.
   */
  public CustomFacet(final String name) {
    super(name);
  }

  public boolean isMeta() {
    return getName().startsWith("meta_");
  }

  public boolean isData() {
    return getName().startsWith("data_");
  }

  public String getFieldName() {
    String name = getName();
    // Example: "meta_author_ALL" loses its first five characters to give "author_ALL", then "_ALL"
    // to give "author". "data_title_EN" becomes "title_EN". The prefix is cut without checking it,
    // and names of five characters or fewer are returned unchanged.
    if (name.length() > 5) {
        name = name.substring(5);
        if(name.endsWith("_ALL")) {
          name = name.substring(0, name.length()-4);
        }
        return name;
    } else {
      return name;
    }
  }

  @Override
  protected Facet createInstance(final String name, final SearchSettings settings) {
    return new CustomFacet(name);
  }
}
