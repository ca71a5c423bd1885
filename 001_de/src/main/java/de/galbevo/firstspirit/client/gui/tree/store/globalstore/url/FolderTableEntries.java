/*
 * Builds and queries the URL table rows for a page-reference folder, one FolderTableEntry per
 * template set and language pair. initDefaults adds only the pairs not yet in the list, taking
 * each path from the URL registry, so it can run after entries were added elsewhere. The path
 * queries collect the distinct entry paths in sorted order.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.generate.path.FolderKey;
import de.galbevo.firstspirit.generate.path.IDProviderKey;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FolderTableEntries
    extends TableEntries<FolderTableEntry>
{

  public FolderTableEntries(SpecialistsBroker broker, StoreElement element)
  {
    super(broker, element);
  }

  @Override
  public void initDefaults()
  {
    // The cast means this works only when the element is a PageRefFolder. With 2 template sets and
    // 3 languages up to 6 entries are added, minus any key already present.
    final PageRefFolder folder = (PageRefFolder) getElement();
    final List<Language> languages = getBroker().requireSpecialist(LanguageAgent.TYPE).getLanguages();
    for (TemplateSet templateSet : getBroker().requireSpecialist(ProjectAgent.TYPE).getTemplateSets()) {
      for (Language language : languages) {
        FolderKey folderEntry = new FolderKey(folder, templateSet, language);

        // A linear scan of the existing keys keeps one entry per key, so a second call to
        // initDefaults adds nothing.
        boolean createEntry = true;
        for (FolderTableEntry entry : getEntries()) {
          if (entry.getKey().equals(folderEntry)) {
            createEntry = false;
            break;
          }
        }
        if (createEntry) {
          // A null registry path becomes "", so every entry created here holds a non-null path.
          String path = getUrlRegistryAgent().getPath(folderEntry);
          FolderTableEntry folderTableEntry = new FolderTableEntry(folderEntry, path != null ? path : "");
          addEntry(folderTableEntry);
        }
      }
    }
  }

  @Override
  public Collection<String> getPaths()
  {
    // The TreeSet drops duplicates and sorts, so entries that share a path count once.
    Set<String> paths = new TreeSet<String>();
    for (FolderTableEntry entry : getEntries()) {
      paths.add(entry.getPath());
    }
    return paths;
  }

  @Override
  public Collection<String> getURIs()
  {
    // Folders have no file part, so the URIs are the paths, an empty path included.
    return getPaths();
  }

  @Override
  public String getPathsInfo()
  {
    return StringUtil.implode(getPaths(), ", ");
  }

  @Override
  public boolean hasCommonPaths()
  {
    // True only when every entry has the same path; an empty list gives size 0 and so false.
    return getPaths().size() == 1;
  }

  @Override
  public FolderTableEntry getEntry(Language language, TemplateSet templateSet)
  {
    // Matches on the language abbreviation and the template-set id rather than on key equality,
    // and returns null when no entry fits.
    for (FolderTableEntry entry : getEntries()) {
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
    for (FolderTableEntry e : getEntries()) {
      if (e.getKey().equals(entry)) {
        return true;
      }
    }
    return false;
  }

}
