/*
 * One row of a URL table: a fixed key with an editable path, the path from before the first edit,
 * a lazily resolved store node, and a flag for rows loaded from the database. Equality and hashing
 * use only the key.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.generate.path.IDProviderKey;

public abstract class TableEntry
{

  private final IDProviderKey _key;
  private String _path;
  private IDProvider _node;
  private String _oldPath;
  private boolean _isFromDatabase;

  public TableEntry(IDProviderKey key, String path)
  {
    _key = key;
    _path = path;
  }

  public IDProviderKey getKey()
  {
    return _key;
  }

  public String getPath()
  {
    return _path;
  }

  public String getCompletePath()
  {
    return getPath();
  }

  public String getOldPath()
  {
    // Until the first setCompletePath, the old path is simply the current one.
    if (_oldPath == null) {
      return getCompletePath();
    }
    else {
      return _oldPath;
    }
  }

  void initOldPath()
  {
    if (_oldPath == null) {
      // Captured only once, so repeated edits keep the path from before the first edit.
      _oldPath = getCompletePath();
    }
  }

  public void setCompletePath(String path)
  {
    initOldPath();
    _path = path;
  }

  public long getNodeId()
  {
    return getKey().getNodeId();
  }

  public IDProvider getNode(StoreAgent storeAgent)
  {
    // Resolved once and cached; later calls return the same node whichever agent is passed.
    if (_node == null) {
      Store store = storeAgent.getStore(getKey().getStoreType(), false);
      _node = store.getStoreElement(getNodeId());
    }
    return _node;
  }

  public String getLanguageAbbreviation()
  {
    return getKey().getLanguageAbbreviation();
  }

  public abstract long getTemplateSetId();

  public void loadedFromDatabase()
  {
    _isFromDatabase = true;
  }

  public boolean isFromDatabase()
  {
    return _isFromDatabase;
  }

  @Override
  public int hashCode()
  {
    return _key.hashCode() ^ 0xe65fcec9;
  }

  @Override
  public boolean equals(Object o)
  {
    // Two entries with the same key but different paths are equal, so collections treat them as
    // one row.
    return o == this || o instanceof TableEntry && _key.equals(((TableEntry) o).getKey());
  }

}
