package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElementFolder;

import java.util.Map;

/**
 * Interface for folders that contain templates and descendent folders.
 * With respect to template types the folders contain only templates
 * of a specific type.
 * <p>
 * With respect to template types the folders contain only templates
 * of a specific type in their subtree.
 * However, a template folders can be empty even if the template type is overly specific.
 * In other words, a template folder allows a template type that is too specific.
 * <b>The template type therefore communicates an upper limit of generic types</b>
 * so as to organize some future derived sets of templates.
 * 
 * @see TemplateFolder
 * @see Template
 * @see PageTemplates
 * @see StoreElementFolder
 */
public interface TemplateContainer<T extends Template> extends IDProvider, StoreElementFolder
{
  /**
   * Returns the class bound T. As the type comment says, it may be more specific than the
   * templates actually present.
   */
  Class<T> getTemplateType();    
  /**
   * Folder creation declares only lock and deleted-element failures. Template creation also
   * declares DuplicateReferenceNameException for a duplicate reference name.
   */
  TemplateFolder<T> createTemplateFolder(String name)
    throws LockException, ElementDeletedException;
  TemplateFolder<T> createTemplateFolder(String name, Map<Language, String> displayNames)
    throws LockException, ElementDeletedException;
  /**
   * The three createTemplate variants differ only in optional per-language display names and the
   * hidden flag.
   */
  T createTemplate(String name)
    throws LockException, DuplicateReferenceNameException, ElementDeletedException;
  T createTemplate(String name, boolean hidden)
    throws LockException, DuplicateReferenceNameException, ElementDeletedException;
  T createTemplate(String name, Map<Language, String> displayNames, boolean hidden)
    throws LockException, DuplicateReferenceNameException, ElementDeletedException;
  /**
   * Looks up a template of type T by name.
   */
  T getTemplate(String name);
}
