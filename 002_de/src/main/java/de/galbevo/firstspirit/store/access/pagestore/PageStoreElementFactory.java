/*
 * Builds new page-store elements (page folders, pages, bodies, archives and three kinds of
 * section) by filling a string attribute map and passing it, with the parent and an element tag,
 * to the inherited createAndCommit. The tags and attribute keys written here are what
 * PageStoreHandler reads later to pick the implementation class, so the three "SECTION" variants
 * differ only by whether "contentsource" or "reference" is present. Every method that takes a
 * template or section first checks CAN_SEE on it. Pages take a longer path: created, filled with
 * default data and one body per template body, and only then committed.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElementFactory;
import de.galbevo.firstspirit.store.access.templatestore.TemplateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Static factory for creation of pagestore elements.
 */
public class PageStoreElementFactory extends StoreElementFactory
{
  static PageFolderImpl createPageFolder(final DefaultStoreElement parent, final String uidSuggestion,
                                         final boolean unifyRefNames,
                                         final Map<Language, String> lang2DisplayNames,
                                         final long nextSiblingId) throws LockException, ElementDeletedException
  {
    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("name", uidSuggestion);

    // The "PAGENODE" tag is the key PageStoreHandler maps to PageFolderFactory.
    return (PageFolderImpl) createAndCommit(attributes, parent, "PAGENODE", nextSiblingId,
        lang2DisplayNames, unifyRefNames);
  }

  /**
   * Uses the longer createAndCommit overload with a null revision and a trailing false, then adds
   * default data and bodies before calling commitRevision, so every body is created inside the
   * page's own revision and committed with it.
   */
  static PageImpl createPage(final DefaultStoreElement parent, final String uidSuggestion, final Template pageTemplate,
                             final boolean unifyRefNames, final Map<Language, String> lang2DisplayNames) throws LockException, ElementDeletedException {
    // check read access on the template
    ((DefaultStoreElement) pageTemplate).checkAccess(Permission.CAN_SEE);

    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("name", uidSuggestion);
    // The template id is stored as a decimal string; a Template that is not a PageTemplate fails
    // here with a ClassCastException.
    attributes.put("pagetemplate", Long.toString(((PageTemplate) pageTemplate).getTemplateId()));

    // Create the translated attribute
    final Language masterLanguage = parent.getStore().getProject().getMasterLanguage();
    // With no master language the "translated" key is left out of the map entirely.
    if (masterLanguage != null) {
      attributes.put("translated", masterLanguage.getAbbreviation());
    }

    final PageImpl result = (PageImpl) createAndCommit(null, attributes, parent,
        "PAGE", -1L, lang2DisplayNames, unifyRefNames, false);
    createDefaultData(result);
    // Must run after createAndCommit, because it reads both the new page's revision and its
    // template.
    createDefaultBodies(result.getRevision(), result);
    commitRevision(result, parent);

    // The refresh and afterInsert run only once the revision has been committed.
    result.forceRefresh();

    afterInsert(result);

    return result;
  }

  /**
   * Creates one body per template body, in the order getBodies returns them, all under the given
   * revision; a template with no bodies leaves the page without bodies.
   */
  public static void createDefaultBodies(final Revision revision, final PageImpl page)
      throws LockException, ElementDeletedException {
    final TemplateImpl templateImpl = ((TemplateImpl) page.getTemplate());
    for (final TemplateBody body : templateImpl.getBodies()) {
      createBody(revision, page, body);
    }
  }

  static BodyImpl createBody(final Revision rev, final PageImpl parent,
                             final TemplateBody body) throws LockException, ElementDeletedException {
    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("name", body.getName());
    // Only hidden bodies get a "hidden" key with value "1"; visible bodies carry no such key at
    // all.
    if (body.isHidden()) {
      attributes.put("hidden", "1");
    }

    // The tag comes from the parent page, and bodies get no display names and no name unification.
    return (BodyImpl) createAndCommit(rev, attributes, parent, parent.getBodyTag(), -1L, null, false);
  }

  static ArchiveImpl createArchive(final PageImpl parent, final long time, final String comment)
    throws LockException, ElementDeletedException
  {
    final Map<String, String> attributes = new HashMap<String, String>();
    // The time is stored as the decimal text of the long, so 1500 becomes "1500".
    attributes.put("time", Long.toString(time));
    attributes.put("comment", comment);

    return (ArchiveImpl) createAndCommit(attributes, parent, "ARCHIVE", -1L,
      null, false);
  }

  static SectionImpl createSection(final BodyImpl parent, final String name,
                                   final Template sectionTemplate, final Map<Language, String> lang2DisplayName, final long nextSiblingId)
      throws LockException, ElementDeletedException {
    // check read access on the template
    ((DefaultStoreElement) sectionTemplate).checkAccess(Permission.CAN_SEE);

    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("name", name);
    // A Template that is not a SectionTemplate fails on this cast.
    attributes.put("sectiontemplate", Long.toString(((SectionTemplate) sectionTemplate).getTemplateId()));
    final SectionImpl section = (SectionImpl) createAndCommit(attributes, parent, "SECTION",
        nextSiblingId, lang2DisplayName, false);
    // Only plain sections get default data here; content and reference sections are returned
    // without it.
    createDefaultData(section);
    return section;
  }

  static Content2SectionImpl createContent2Section(final BodyImpl parent, final String name,
                                                   final TableTemplate sectionTemplate, final long nextSiblingId,
                                                   final Map<Language, String> lang2DisplayName) throws LockException, ElementDeletedException {
    // check read access on the template
    ((DefaultStoreElement) sectionTemplate).checkAccess(Permission.CAN_SEE);

    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("name", name);
    attributes.put("sectiontemplate", Long.toString(sectionTemplate.getTemplateId()));
    // This key makes PageStoreHandler's SectionFactory build a Content2SectionImpl instead of a
    // plain SectionImpl.
    attributes.put("contentsource", sectionTemplate.getEntityType().getName());
    return (Content2SectionImpl) createAndCommit(attributes, parent, "SECTION", nextSiblingId, lang2DisplayName, false);
  }

  static SectionReferenceImpl createSectionReference(final BodyImpl parent, final String uid,
                                                     final SectionImpl section,
                                                     final Map<Language, String> displayNames, final long nextSiblingId) throws LockException, ElementDeletedException {
    // The access check is on the referenced section itself, since no template is involved.
    section.checkAccess(Permission.CAN_SEE);

    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("name", uid);
    // The referenced section's id under "reference" is what SectionFactory uses to build a
    // SectionReferenceImpl.
    attributes.put("reference", Long.toString(section.getId()));

    return (SectionReferenceImpl) createAndCommit(attributes, parent, "SECTION", nextSiblingId,
            displayNames, false);
  }
}
