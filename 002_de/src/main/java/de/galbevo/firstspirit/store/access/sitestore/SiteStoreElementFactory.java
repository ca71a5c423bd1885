/*
 * Static builders for site-store elements, each filling an attribute map before making the
 * element. Folders, page references and document groups go through the inherited create,
 * createAndCommit and commit helpers, which take a uid-unifying flag. Page groups, language specs
 * and document links are built with their constructors and appended straight to the parent. The
 * folder builder also sets up per-language label specs through the new folder's getFolderLangSpec.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElementFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple factory for {@link StoreElement}s in sitestores.
 *
 */
public class SiteStoreElementFactory extends StoreElementFactory {

  /**
   * Builds the folder, optionally labels it per project language and commits it either before
   * nextSibling or, by passing -1, at the end.
   */
  static PageRefFolderImpl createPageRefFolder(final DefaultStoreElement parent, final String uid,
                                               final Map<Language, String> lang2DisplayName, final boolean unifyName,
                                               IDProvider nextSibling)
      throws LockException, ElementDeletedException {
    // A sibling under a different parent cannot mark the insert point, so it is dropped and the
    // folder goes at the end.
    if ((nextSibling != null) && !parent.equals(nextSibling.getParent())) {
      nextSibling = null;
    }
    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put(PageRefFolderImpl.ATTRIBUTE_NAME, uid);
    final PageRefFolderImpl folder = (PageRefFolderImpl) create(parent, "SITENODE", attributes, lang2DisplayName);
    // Create folder language specific specifications
    if (lang2DisplayName != null) {
      // Labels are only set when a display-name map is given; with a null map no language specs
      // are created here.
      for (Language contentLang : parent.getProject().getLanguages()) {
        String folderSpecLabel;
        if (lang2DisplayName.containsKey(contentLang)) {
          folderSpecLabel = lang2DisplayName.get(contentLang);
        } else {
          // Fallback order is the exact language, then the first editorial language, then the uid.
          // With languages de and en, map {de: "Start"} and de as first editorial language, en
          // also gets "Start"; if en were first and missing from the map, en would get the uid.
          Language defaultEditorialLang = parent.getProject().getEditorialLanguages().get(0);
          if (lang2DisplayName.containsKey(defaultEditorialLang)) {
            folderSpecLabel = lang2DisplayName.get(defaultEditorialLang);
          } else {
            folderSpecLabel = uid;
          }
        }
        // A null or empty label from the map leaves that language without a spec.
        if (folderSpecLabel != null && folderSpecLabel.length() > 0) {
          // The one-argument lookup creates the spec on demand, so each labelled language ends up
          // with exactly one spec.
          final FolderLangSpec folderSpec = folder.getFolderLangSpec(contentLang);
          folderSpec.setLabel(folderSpecLabel);
        }
      }
    }
    return (PageRefFolderImpl) commit(folder, null, unifyName, (nextSibling == null ? -1 : nextSibling.getId()));
  }

  /**
   * Fails before anything is built if the caller lacks CAN_SEE on the page. The given name fills
   * the name, htmlname and uniquedescription attributes, and the page is linked by its numeric id.
   */
  public static PageRefImpl createPageRef(final DefaultStoreElement parent, final String name, final Page page,
                                          final Map<Language, String> lang2DisplayName, final boolean unifyName)
      throws LockException, ElementDeletedException {

    ((DefaultStoreElement)page).checkAccess(Permission.CAN_SEE);

    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("name", name);
    attributes.put("htmlname", name);
    attributes.put("uniquedescription", name);
    attributes.put("pageref", Long.toString(page.getId()));

    return (PageRefImpl) createAndCommit(attributes, parent, "PAGEREF", -1, lang2DisplayName, unifyName);
  }

  public static PageGroupImpl createPageGroup(final DefaultStoreElement parent, final String name) {
    final Map<String, String> attributes = new HashMap<String, String>();
    // The group id comes from getNextId on the parent. The group is appended directly, with no
    // commit step.
    attributes.put("pagegrpid", String.valueOf(getNextId(parent)));
    attributes.put("name", name);

    final PageGroupImpl node = new PageGroupImpl(parent.getStore(), parent, attributes);
    parent.appendChild(node);
    return node;
  }

  public static FolderLangSpecImpl createFolderLangSpec(final SiteStoreFolder parent, final Language language) {
    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("language", language.getAbbreviation());
    // The initial label is the folder's display name in that language.
    attributes.put("label", parent.getDisplayName(language));

    final FolderLangSpecImpl result = new FolderLangSpecImpl(parent.getStore(), parent, attributes);
    parent.appendChild(result);
    return result;
  }

  public static PageLangSpecImpl createPageLangSpec(final PageRefImpl parent, final Language language) {
    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("language", language.getAbbreviation());
    // New page language specs start with both visibility flags set to "1".
    attributes.put("showinpagegrp", "1");
    attributes.put("showinsitemap", "1");

    final PageLangSpecImpl result = new PageLangSpecImpl(parent.getStore(), parent, attributes);
    parent.appendChild(result);
    return result;
  }

  /**
   * Creates an instance of DocumentGroupImpl.
   *
   * @param parent     the parent element.
   * @param name       the uid of the new document group.
   * @param unifyUid   if the uid will be made unique on the server.
   * @param displayNames Map of display names
   * @return a new document group.
   */
  public static DocumentGroupImpl createDocumentGroup(final DefaultStoreElement parent, final String name,
                                                      final boolean unifyUid,
                                                      final Map<Language, String> displayNames)
      throws LockException, ElementDeletedException {
    // A null answer from the manager counts as not licensed, because only Boolean.TRUE passes the
    // check.
    final Boolean docGroupAllowed = parent.getConnection().getManager(StoreManager.class).isDocumentGroupsLicensed();
    if(!Boolean.TRUE.equals(docGroupAllowed)) {
      throw new LicenseException("FirstSpirit license has no feature 'DOCUMENTGROUP' installed'", "DOCUMENTGROUP");
    }

    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("name", name);

    return (DocumentGroupImpl) createAndCommit(attributes, parent, "DOCGROUP", -1, displayNames, unifyUid);
  }

  public static DocLinkImpl createDocLink(final DocumentGroupImpl parent, final IDProvider target) {
    // The append happens under the parent's privileged access, which is handed back in the finally
    // block even when construction fails.
    parent.requestPrivilegedAccess();
    try {
      final Store store = parent.getStore();
      final Map<String, String> attributes = new HashMap<String, String>();
      attributes.put("target", Long.toString(target.getId()));
      final DocLinkImpl docLink = new DocLinkImpl(store, parent, attributes);
      parent.appendChild(docLink);
      return docLink;
    } finally {
      parent.returnPrivilegedAccess();
    }
  }
}
