package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;

/**
 * A Page is an object which contains HTML bodies. It is managed in the PageStore.
 */
public interface Page extends DataProvider, IDProvider, ContentProducer, TemplateProvider<PageTemplate>, Previewable, PackagePoolItem {

   /**
    * The {@link de.galbevo.firstspirit.access.store.IDProvider.UidType UidType} of the {@link de.galbevo.firstspirit.access.store.IDProvider#getUidType()} method.
    */
   IDProvider.UidType UID_TYPE = IDProvider.UidType.PAGESTORE;

   /**
    * Gets the page name
    *
    * @deprecated use {@link #getStoreElementPath()}
    */
   @Override
   @Deprecated
   String getName();

   /**
    * The template used by this page. Note: You can change the template only if this a new page. To
    * show or hide sections contained by the template, use {@link
    * de.galbevo.firstspirit.access.store.pagestore.Section}.
    */
   @Override
   PageTemplate getTemplate();

   /**
    * Sets the new template for the page.
    *
    * @param template the new template
    * @throws IllegalArgumentException if an existing page is being modified
    */
   void setTemplate(PageTemplate template);

   /**
    * Gets the body with the specified name from the page.
    *
    * @param name Name of the body (case-sensitive).
    * @return The body (belongs to this page) whose name corresponds to the
    * <code>name</code> given as parameter, if any such body exists. <code>null</code>, if no such body exists.
    * @see Body#getName()
    */
   Body getBodyByName(String name);

   /**
    * Gets whether this page is an archive page or not.
    *
    * @return <code>true</code>, if this page is tagged as an archive; <code>false</code> otherwise.
    */
   boolean isArchivePage();

   /**
    * Sets whether this page is an archive page or not.
    */
   void setArchive(boolean archive);

   /**
    * Adds a language, in that this page has been edited yet.
    * @param language The language.
    */
   void addTranslated(Language language);

   /**
    * Removes a language, in that this page has been edited yet.
    * @param language The language.
    */
   void removeTranslated(Language language);

   /**
    * Checks if a language is in the list of languages, in that this page has been edited yet.
    * @param language The language, to check in the list.
    * @return <code>true</code>, if the List contains the language.
    */
   boolean isTranslated(Language language);
}
