/*
 * Holds the FOLDER entries nested in a SOURCES element and turns them into a plain list of folder
 * names. The entry mapping added to the inherited ones lets FOLDER children be built as folder
 * elements. folders() then reads their names in list order, and the project entries pass that list
 * on as their mediastore folder restriction.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of class {@link GomMediaStoreFolderList}.
 */
public class GomMediaStoreFolderList extends AbstractGomList<GomMediaStoreFolder>
{
  /**
   * The tag identifier.
   */
  public static final String TAG = "SOURCES";
  /**
   * The tag identifier.
   */
  public static final String ENTRY_TAG = "FOLDER";
  private static final long serialVersionUID = 2L;


	@Override
	protected String getDefaultTag() {
		return TAG;
	}

  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomList#get(int)
   */
  @Override
  public GomMediaStoreFolder get(final int index) {
    return super.get(index);
  }

  /**
   * {@inheritDoc}
   *
   * @see GomElement#getGomElementMappings()
   */
  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings() {
    final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
    // Adds FOLDER on top of the base class mappings; a FOLDER mapping already returned by the base
    // would be overwritten.
    mappings.put(ENTRY_TAG, GomMediaStoreFolder.class);
    return mappings;
  }

  /**
   * @return the names of all contained folders
   */
  public List<String> folders() {
    // Sized to the entry count. A folder without a name contributes a null entry, so the result
    // has exactly size() elements.
    final ArrayList<String> folders = new ArrayList<String>(size());
    for (final GomMediaStoreFolder folder : this) {
      folders.add(folder.getName());
    }
    return folders;
  }
}
