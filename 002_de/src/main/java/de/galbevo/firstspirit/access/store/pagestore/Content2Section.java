package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.MultiPageParamsProvider;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;

/**
 * A section object for a ContentTable (multi pages) template.
 */
public interface Content2Section extends Section<TableTemplate>, MultiPageParamsProvider {
   /**
    * Gets the referenced TableTemplate.
    *
    * @throws ReferenceNotFoundException If the reference to the template can not be resolved.
    */
   TableTemplate getTableTemplate() throws ReferenceNotFoundException;

   /**
    * Gets the name of the table.
    */
   String getTableName();

   /**
    * Gets the referenced TableTemplate.
    *
    * @throws ReferenceNotFoundException If the reference to the template can not be resolved.
    */
   @Override
   TableTemplate getTemplate() throws ReferenceNotFoundException;

   /**
    * Sets the template for the given object. Preconditions: Same name and compatibility of fields.
    * The concrete used template is stored by the section itself.
    *
    * @param template the new {@link TableTemplate}
    */
   @Override
   void setTemplate(TableTemplate template);

   /**
    * Sets the lifespan of the current section.
    *
    * @param start the start date as a Unix timestamp.
    * @param end   the end date as a Unix timestamp or -1 (OPEN_ENDED)
    * @throws UnsupportedOperationException if this section is not in the outermost body of
    *                                       its page.
    */
   @Override
   void setLifespan(long start, long end) throws UnsupportedOperationException;

   /**
    * Includes this section in the output for the given language.
    *
    * @param language the Language
    */
   @Override
   void includeInOutput(Language language);

   /**
    * Excludes this section from the output for the given language.
    *
    * @param language the Language
    * @throws UnsupportedOperationException if this section is not in the outermost body of
    *                                       its page.
    */
   @Override
   void excludeFromOutput(Language language) throws UnsupportedOperationException;

   /**
    * Checks if this section is included in the output for the given language.
    *
    * @param language the Language
    * @return true if the section is included, false otherwise
    */
   @Override
   boolean isInOutputIncluded(Language language);

   /**
    * Gets the multi page parameters (the rows) of this section.
    *
    * @param language The language to get the multi page parameters for or <tt>null</tt> for the currently
    *                 activated language.
    * @return The multi page parameters which can be used in a foreach loop
    */
   @Override
   ContentMultiPageParams getMultiPageParams(Language language);
}
