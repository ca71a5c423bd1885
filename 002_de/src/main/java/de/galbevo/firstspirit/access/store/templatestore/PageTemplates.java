/*
 * Narrows the template-container operations of the page-template root folder to PageTemplate, so
 * lookups and creations return PageTemplate and TemplateFolder<PageTemplate> without casts, and
 * marks it as a root through RootFolder.
 */
package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;

import java.util.Map;

/**
 * Defines the interface of the "Page templates" root folder of the template store.
 */
public interface PageTemplates extends TemplateContainer<PageTemplate>, RootFolder
{
    /**
     * Looks a page template up by name, typed as PageTemplate rather than the container's generic
     * element.
     */
    @Override
    PageTemplate getTemplate( final String name );

    @Override
    TemplateFolder<PageTemplate> createTemplateFolder( final String name ) throws LockException, ElementDeletedException;

    @Override
    TemplateFolder<PageTemplate> createTemplateFolder( final String name, final Map<Language,String> displayNames ) throws LockException, ElementDeletedException;

    @Override
    PageTemplate createTemplate( final String name ) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    /**
     * The boolean passed to this overload and the next is named isCinemaCapable in this root
     * folder.
     */
    @Override
    PageTemplate createTemplate( final String name, final boolean isCinemaCapable ) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    @Override
    PageTemplate createTemplate( final String name, final Map<Language,String> displayNames, final boolean isCinemaCapable ) throws LockException, DuplicateReferenceNameException, ElementDeletedException;
}
