/*
 * Builds and queries the URL table rows for a page reference, one PageRefTableEntry per template
 * set and language, each keyed with single-page parameters. The constructor caches the template
 * sets by id, along with the language list, and initDefaults later uses both to add the pairs that
 * are missing, with the path from the URL registry. The path queries read each entry's complete
 * path, directory plus file, so the file name takes part in every comparison.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.generate.path.IDProviderKey;
import de.galbevo.firstspirit.generate.path.SSNodeKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PageRefTableEntries
    extends TableEntries<PageRefTableEntry>
{

  private final List<Language> _languages;
  /**
   * Keyed by template-set id; because it is a HashMap, initDefaults visits the template sets in no
   * fixed order.
   */
  private final Map<Long, TemplateSet> _templateSets = new HashMap<Long, TemplateSet>();

  public PageRefTableEntries(SpecialistsBroker broker, StoreElement element)
  {
    super(broker, element);

    for (TemplateSet templateSet : broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets()) {
      _templateSets.put(templateSet.getId(), templateSet);

    }
    _languages = broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
  }

  @Override
  public void initDefaults()
  {
    final PageRef ref = (PageRef) getElement();
    for (TemplateSet templateSet : _templateSets.values()) {
      for (Language language : _languages) {
        SSNodeKey nodeEntry = new SSNodeKey(ref, templateSet, language, PageParams.SINGLE_PAGE_PARAMS);

        // Keys already present are skipped, so repeated calls add only the pairs not yet in the
        // list.
        boolean createEntry = true;
        for (PageRefTableEntry entry : getEntries()) {
          if (entry.getKey().equals(nodeEntry)) {
            createEntry = false;
            break;
          }
        }
        if (createEntry) {
          // A null registry path becomes "" before PageRefTableEntry splits it into directory and
          // file.
          String path = getUrlRegistryAgent().getPath(nodeEntry);
          PageRefTableEntry pageRefEntry = new PageRefTableEntry(nodeEntry, path != null ? path : "");
          addEntry(pageRefEntry);
        }
      }
    }
  }

  @Override
  public Collection<String> getPaths()
  {
    // Null complete paths count as "". For entries "a/b.html", null and "a/b.html" the set is {"",
    // "a/b.html"}, so hasCommonPaths is false.
    Set<String> paths = new TreeSet<String>();
    for (PageRefTableEntry entry : getEntries()) {
      String path = entry.getCompletePath();
      paths.add(path != null ? path : "");
    }
    return paths;
  }

  @Override
  public Collection<String> getURIs()
  {
    // Unlike getPaths, null and empty paths are left out; the example above yields only
    // {"a/b.html"}.
    Set<String> uris = new TreeSet<String>();
    for (PageRefTableEntry entry : getEntries()) {
      String path = entry.getCompletePath();
      if (path != null && path.length() > 0) {
        uris.add(path);
      }
    }
    return uris;
  }

  @Override
  public String getPathsInfo()
  {
    return StringUtil.implode(getPaths(), ", ");
  }

  @Override
  public boolean hasCommonPaths()
  {
    return getPaths().size() == 1;
  }

  @Override
  public PageRefTableEntry getEntry(Language language, TemplateSet templateSet)
  {
    for (PageRefTableEntry entry : getEntries()) {
      // Returns the first entry with this language abbreviation and template-set id, or null.
      if (language.getAbbreviation().equals(entry.getKey().getLanguageAbbreviation()) &&
          templateSet.getId() == (entry.getKey().getTemplateSetId())) {
        return entry;
      }
    }
    return null;
  }

  @Override
  public boolean hasEntry(IDProviderKey entry)
  {
    for (PageRefTableEntry e : getEntries()) {
      if (e.getKey().equals(entry)) {
        return true;
      }
    }
    return false;
  }

}
