/*
 * Narrows the generic template-container operations of the link-template root folder to
 * LinkTemplate, so getTemplate, createTemplate and createTemplateFolder return link-typed results
 * without casts.
 */
package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElementFolder;

import java.util.Map;

/**
 * Defines the interface of the "Link templates" root folder of the template store.
 */
public interface LinkTemplates extends IDProvider, RootFolder, StoreElementFolder, TemplateContainer<LinkTemplate>
{
    /**
     * Reports LinkTemplate as the element type, matching the type argument given to
     * TemplateContainer.
     */
    @Override
    Class<LinkTemplate> getTemplateType();

    /**
     * Folder creation declares only LockException and ElementDeletedException, without the
     * DuplicateReferenceNameException of the template creation overloads.
     */
    @Override
    TemplateFolder<LinkTemplate> createTemplateFolder( final String name ) throws LockException, ElementDeletedException;

    @Override
    TemplateFolder<LinkTemplate> createTemplateFolder( final String name, final Map<Language,String> displayNames ) throws LockException, ElementDeletedException;

    @Override
    LinkTemplate createTemplate( final String name ) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    /**
     * The boolean in this overload and the next is named hidden; all three creation overloads
     * declare the same three checked exceptions.
     */
    @Override
    public LinkTemplate createTemplate( final String name, final boolean hidden ) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    @Override
    LinkTemplate createTemplate( final String name, final Map<Language,String> displayNames, final boolean hidden ) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    @Override
    LinkTemplate getTemplate( final String name );
}
