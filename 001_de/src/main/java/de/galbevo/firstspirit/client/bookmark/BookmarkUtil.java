/*
 * Decides whether a bookmarked element may be copied as a master onto a reference element.
 * isCopyMasterAllowed accepts a dataset onto content with the same table template, or a section
 * onto a section or body. The section case delegates to getBodyAndSection, which checks the page
 * template's body rules and the single table-template limit, then returns the target body and
 * section, or null when the copy is not allowed.
 */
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

public enum BookmarkUtil
{
  /**
   * Has no constants; the enum only holds static methods.
   */
  ;
  
  public static boolean isCopyMasterAllowed(IDProviderBookmark bookmark, IDProvider reference)
  {
    final IDProvider bookmarkElement = bookmark.getElement();

    // Case a: content and dataset with same template
    if ((reference instanceof Content2) && (bookmarkElement instanceof Dataset))
    {
      if (((Content2) reference).getTemplate().equals(((Dataset) bookmarkElement).getTableTemplate()))
      {
        return true;
      }
    }

    // Case b: Copying a section next to/into another section or body (implies possibility of nested schedules)
    if (((reference instanceof Body) || (reference instanceof Section)) && (bookmarkElement instanceof Section))
    {
      final SectionTemplate sectionTemplate = ((Section<?>) bookmarkElement).getTemplate();
      // Any non-null pair means the section template may be placed at that reference.
      return (getBodyAndSection(reference, sectionTemplate) != null);
    }
    
    return false;
  }
  
  public static Pair<Body, Section<?>> getBodyAndSection(IDProvider reference, SectionTemplate sectionTemplate)
  {
    Body targetBody = null;
    if (reference instanceof Section)
    {
      // For a section, the target body is its parent, so the copy lands beside it.
      targetBody = (Body) reference.getParent();
    }
    else if (reference instanceof Body)
    {
      targetBody = (Body) reference;
    }
    if (targetBody == null)
    {
      return null;
    }
    final Page targetPage = (Page) targetBody.getParent();
    if (targetPage == null)
    {
      return null;
    }
    final PageTemplateImpl pageTemplate = (PageTemplateImpl) targetPage.getTemplate();
    try
    {
      // Privileged access is requested for the template lookup and always returned in the finally
      // block, including when null is returned early or a call throws.
      pageTemplate.requestPrivilegedAccess(3);
      final TemplateBody templateBody = pageTemplate.getBody(targetBody.getName());
      if ((templateBody == null) || (!pageTemplate.isTemplateAllowed(templateBody, sectionTemplate)))
      {
        return null;
      }
    }
    finally
    {
      pageTemplate.returnPrivilegedAccess(3);
    }
    // The template allows pasting the selected content-section here.
    // But if it is a table template, it is only allowed once:
    if ((sectionTemplate instanceof TableTemplate) && (targetPage.getChildren(Content2Section.class, true).getFirst() != null))
    {
      return null;
    }
    // The section half is null when the reference was the body itself.
    return Pair.create(targetBody, (reference instanceof Section ? (Section<?>) reference : null));
  }

}
