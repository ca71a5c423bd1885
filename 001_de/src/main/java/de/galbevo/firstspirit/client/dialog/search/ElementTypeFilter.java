package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.base.store.StoreElementType;

import java.util.HashMap;
import java.util.Map;

/**
 * The value is a store element class, or null meaning all types; only the keys of TYPES are meant
 * as values.
 */
public class ElementTypeFilter extends AbstractSearchFilter<Class<? extends StoreElement>>
{
  /**
   * Mapping of the selectable element classes of the search request
   * to the fitting store element types.
   */
  static final Map<Class<? extends StoreElement>, StoreElementType[]> TYPES = new HashMap<Class<? extends StoreElement>, StoreElementType[]>();


  /**
   * The null key is intentional: HashMap accepts a null key, and it stands for the unrestricted
   * "all" choice.
   */
  static
  {
    // meaning: all types
    TYPES.put(null, null);
    // Files and pictures map to null, so getStoreElementTypes returns no type restriction for
    // them.
    TYPES.put(File.class, null);
    TYPES.put(Picture.class, null);
    // pages use these types
    TYPES.put(PageRef.class, new StoreElementType[] {
        StoreElementType.PS_PAGE,
        StoreElementType.PS_SECTION,
        StoreElementType.SS_PAGE,
        StoreElementType.GS_PAGE,
        StoreElementType.GS_SECTION
    });
  }


  public ElementTypeFilter(final String name)
  {
    super(name);
    set(null);
  }

  /**
   * @return the StoreElementTypes defined by this instance.
   */
  public StoreElementType[] getStoreElementTypes()
  {
    // Returns null for the "all", file and picture entries and for any class not in TYPES.
    return TYPES.get(get());
  }

  @Override
  public void visit(final SearchFilterVisitor visitor)
  {
    visitor.visit(this);
  }
}
