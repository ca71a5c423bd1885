package de.galbevo.firstspirit.access.project;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;

/**
 * Represents a metadata description.
 *
 */
@HideJavaDoc
public interface MetadataDescription {

  @HideJavaDoc
  MetadataType getAssociatedType();

  @HideJavaDoc
  String getDisplayName(Language l);

  @HideJavaDoc
  void setDisplayName(Language l, String displayName);

  /**
   * Represents the type associated with metadata.
   *
   */
  @HideJavaDoc
  public enum MetadataType {
    /**
     * Metadata associated with a page.
     */
    @HideJavaDoc
    PAGE(Page.class),

    /**
     * Metadata associated with a section.
     */
    @HideJavaDoc
    SECTION(Section.class),

    /**
     * Metadata associated with a page reference.
     */
    @HideJavaDoc
    PAGEREF(PageRef.class),

    /**
     * Metadata associated with a page reference folder.
     */
    @HideJavaDoc
    PAGEREFFOLDER(PageRefFolder.class),

    /**
     * Metadata associated with a media element.
     */
    @HideJavaDoc
    MEDIA(Media.class),

    /**
     * Metadata associated with a media folder.
     */
    @HideJavaDoc
    MEDIAFOLDER(MediaFolder.class);

    private final Class<? extends IDProvider> _type;

    private MetadataType(Class<? extends IDProvider> type) {
      _type = type;
    }

    /**
     * Returns the internal type.
     * @return type
     */
    @HideJavaDoc
    public Class<? extends IDProvider> getType() {
      return _type;
    }

    /**
     * Returns the metadata type for the given class.
     * @param type the class to find the metadata type for
     * @return type, or <code>null</code> if no metadata type matches
     */
    @HideJavaDoc
    public static MetadataType fromType(Class<? extends IDProvider> type) {
      // Scans the constants in declaration order and returns the first one whose class equals or
      // is a supertype of the argument, so a class implementing Page maps to PAGE. Declaration
      // order matters only if one listed class is assignable from another. A null argument makes
      // isAssignableFrom throw NullPointerException.
      for (final MetadataType mt : values()) {
        if (mt.getType().isAssignableFrom(type)) { return mt; }
      }
      // Reached for any class that is not a subtype of one of the six listed types; callers must
      // handle the null.
      return null;
    }
  }

}
