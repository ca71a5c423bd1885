package de.galbevo.firstspirit.client.bookmark;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.store.access.templatestore.PageTemplateImpl;

/**
 * Contains utilities for handling different bookmarks types.
 */
public enum BookmarkUtil {
  /**
   * An enum without constants cannot be instantiated, so this type only holds static helpers.
   */
  ;


  /**
   * Finds out if the bookmarked element can be pasted into this reference.
   *
   * @param bookmark An {@link IDProviderBookmark}.
   * @param reference reference
   * @return {@code true} if the bookmarked element can be copied here
   */
  public static boolean isCopyMasterAllowed(IDProviderBookmark bookmark, IDProvider reference) {
    IDProvider bookmarkElement = bookmark.getElement();
    // unikaler Content
    if(reference instanceof Content2 && bookmarkElement instanceof Dataset && ((Content2) reference).getTemplate().equals(((Dataset) bookmarkElement).getTableTemplate())) {
      return true;
    }

    // StructureModell Section
    if(!(reference instanceof Body) && !(reference instanceof Section)) {
      return false;
    } else if(!(bookmarkElement instanceof Section)) {
      return false;
    }

    // check kind of template
    SectionTemplate template = ((Section) bookmarkElement).getTemplate();
    return getBodyAndSection(reference, template) != null;
  }

  /**
   * Determines the body normally or from the parent of a section. Checks if the template is allowed there and some conditions.
   *
   * @param reference The element from where the section or body will be determined
   * @param sectionTemplate The targeting {@link SectionTemplate} for which the section should be allowed
   * @return The body and section containing the reference if allowed, otherwise {@code null}.
   */
  public static Pair<Body, Section<?>> getBodyAndSection(IDProvider reference, SectionTemplate sectionTemplate) {
    // find parent body of reference
    Body body = null;
    if(reference instanceof Section) {
      // The parent of a section is expected to be a body.
      body = (Body) reference.getParent();
    } else if(reference instanceof Body) {
      body = (Body) reference;
    }

    if(body == null) {
      return null;
    }

    Page page = (Page) body.getParent();
    if(page == null) {
      return null;
    }

    PageTemplateImpl pageTemplate = (PageTemplateImpl) page.getTemplate();
    try {
      // Privileged access is always returned in the finally block with the same argument, even if
      // the template check fails or throws.
      pageTemplate.requestPrivilegedAccess(3);
      TemplateBody templateBody = pageTemplate.getBody(body.getName());
      if(!pageTemplate.isTemplateAllowed(templateBody, sectionTemplate)) {
        return null;
      }
    } finally {
      pageTemplate.returnPrivilegedAccess(3);
    }

    // only one datasource content per page
    if(sectionTemplate instanceof TableTemplate) {
      // A table template is refused if the page already contains any Content2Section.
      Content2Section first = page.getChildren(Content2Section.class, true).getFirst();
      if(first != null) {
        return null;
      }
    }

    // The second element is null when the reference is a body.
    return Pair.create(body, reference instanceof Section ? (Section<?>) reference : null);
  }

}
