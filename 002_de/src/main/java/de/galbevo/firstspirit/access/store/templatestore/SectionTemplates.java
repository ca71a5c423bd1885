/*
 * Binds the generic template-container contract to SectionTemplate for the section-template root
 * folder: each override fixes the type parameter, so folder creation returns
 * TemplateFolder<SectionTemplate> and template creation or lookup returns SectionTemplate without
 * casts.
 */
package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;

import java.util.Map;

/**
 * A Container for templates of type {@link SectionTemplate}. This folder can contain
 * sub folders and templates.
 * 
 *
 * @see SectionTemplate
 */
public interface SectionTemplates
  extends TemplateContainer<SectionTemplate>, RootFolder
{
  void setName(String name);
  @Override
  Class<SectionTemplate> getTemplateType();    
  @Override
  TemplateFolder<SectionTemplate> createTemplateFolder(String name)
    throws LockException, ElementDeletedException;
  @Override
  TemplateFolder<SectionTemplate> createTemplateFolder(String name, Map<Language, String> displayNames)
    throws LockException, ElementDeletedException;
  /**
   * Only the template-creating overloads declare DuplicateReferenceNameException; the
   * folder-creating ones declare just the lock and deletion exceptions.
   */
  @Override
  SectionTemplate createTemplate(String name)
    throws LockException, DuplicateReferenceNameException, ElementDeletedException;
  @Override
  SectionTemplate createTemplate(String name, boolean hidden)
    throws LockException, DuplicateReferenceNameException, ElementDeletedException;
  /**
   * Widest overload: takes display names keyed by Language together with the hidden flag.
   */
  @Override
  SectionTemplate createTemplate(String name, Map<Language, String> displayNames, boolean hidden)
    throws LockException, DuplicateReferenceNameException, ElementDeletedException;
  @Override
  SectionTemplate getTemplate(String name);
}
