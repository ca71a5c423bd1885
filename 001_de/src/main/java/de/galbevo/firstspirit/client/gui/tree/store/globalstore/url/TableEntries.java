/*
 * Base for the URL table of one store element. It holds the broker, the element and a mutable list
 * of entries, which subclasses fill in initDefaults and query by path, language and template set.
 * The changed flag changes only through setChanged.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UrlRegistryAgent;
import de.galbevo.firstspirit.generate.path.IDProviderKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TableEntries<E extends TableEntry>
{

  private final SpecialistsBroker _broker;
  private final StoreElement _element;
  private final List<E> _entries;
  private boolean _changed;

  public TableEntries(SpecialistsBroker broker, StoreElement element)
  {
    _broker = broker;
    _element = element;
    _entries = new ArrayList<E>();
    _changed = false;
  }

  public SpecialistsBroker getBroker()
  {
    return _broker;
  }

  public UrlRegistryAgent getUrlRegistryAgent()
  {
    // Looks the agent up on every call rather than caching it.
    return _broker.requireSpecialist(UrlRegistryAgent.TYPE);
  }

  public StoreElement getElement()
  {
    return _element;
  }

  public boolean hasChanged()
  {
    return _changed;
  }

  public void setChanged(boolean changed)
  {
    _changed = changed;
  }

  public List<E> getEntries()
  {
    // Returns the live list, so changes made by callers directly affect the subclasses' queries.
    return _entries;
  }

  public void addEntries(List<E> entries)
  {
    _entries.addAll(entries);
  }

  public void addEntry(E entry)
  {
    _entries.add(entry);
  }

  public void clear()
  {
    _entries.clear();
  }

  /**
   * Implementations add an entry for each template set and language pair that is missing.
   */
  public abstract void initDefaults();

  public abstract boolean hasCommonPaths();

  public abstract String getPathsInfo();

  public abstract Collection<String> getPaths();

  public abstract Collection<String> getURIs();

  public abstract TableEntry getEntry(Language language, TemplateSet templateSet);

  public abstract boolean hasEntry(IDProviderKey key);

}
