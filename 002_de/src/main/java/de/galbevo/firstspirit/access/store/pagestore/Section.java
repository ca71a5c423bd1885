package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;

/**
 * A Section represents an instance of a {@link de.galbevo.firstspirit.access.store.templatestore.SectionTemplate} located in a
 * {@link de.galbevo.firstspirit.access.store.pagestore.Body} of a page.
 */
public interface Section<T extends SectionTemplate> extends DataProvider, TemplateProvider<T>, PackagePoolItem {
   /**
    * If set as expiry date of a section, then the lifespan is open-ended. This means that the
    * section is always valid.
    */
   long OPEN_ENDED = -1;

   /**
    * Gets the name of the section
    *
    * @since 3.0
    */
   @Override
   @ApiDoc(comment = "Get the name of the section", since = "3.0")
   String getName();

   /**
    * Sets the name of a section
    *
    * @since 3.0
    */
   @ApiDoc(comment = "Set the name of a section", since = "3.0")
   void setName(String name);

   /**
    * Gets the template for this section.
    *
    * @since 3.0
    */
   @Override
   @ApiDoc(comment = "Returns the template of this element.", since = "3.0")
   T getTemplate() throws ReferenceNotFoundException;

   /**
    * Sets the template for this section.
    *
    * @since 4.1.25
    */
   @ApiDoc(comment = "Set the template for this section.", since = "4.1.25")
   void setTemplate(T template);

   /**
    * Gets the lifespan of the current section if there is one defined.
    *
    * @return A long[] if a lifespan is defined, the first value in the array is the start date,
    * the second one the end date. OPEN_ENDED indicates, that the end of the lifespan is on "no
    * date". If there isn't a defined lifespan, the <code>long</code> array will be empty.
    * @since 3.0
    */
   @ApiDoc(comment = "Get the lifespan of the current section if there is one defined.", since = "3.0")
   long[] getLifespan();

   /**
    * Sets the lifespan of the current section.
    *
    * @param start the start date as a Unix timestamp.
    * @param end   the end date as a Unix timestamp or -1 (OPEN_ENDED)
    * @since 3.0
    */
   @ApiDoc(comment = "Set the lifespan of the current section.", since = "3.0")
   void setLifespan(long start, long end);

   /**
    * Remove lifespan of the current section.
    *
    * @since 3.0
    */
   @ApiDoc(comment = "Remove lifespan of the current section.", since = "3.0")
   void removeLifespan();

   /**
    * tests, wether the actual time is included in the lifespan of this section. Returns true when
    * the lifespan is not set. Returns false if this section is a reference section. If this
    * section isn't on the first level of its page, the result depends on the lifespans of the
    * parent sections.
    *
    * @return true if the secion is right now included in the lifespan
    */
   @ApiDoc(comment = "Indicates whether the actual time is included in the lifespan of this section.", since = "4.0")
   boolean isInLifespan();

   /**
    * tests, wether the given timestamp is included in the lifespan of this section. Returns true
    * when the lifespan is not set. Returns false if this section is a reference section. If this
    * section isn't on the first level of its page, the result depends on the lifespans of the
    * parent sections.
    *
    * @param timestamp the local time stamp to check wether its is in the lifespan of this section.
    * @return true if the secion is right now included in the lifespan
    * @since 4.2.200
    */
   @ApiDoc(comment = "Indicates whether the given timestamp is included in the lifespan of this section.", since = "4.2.200")
   boolean isInLifespan(long timestamp);

   /**
    * Includes this section in the output for the given language. Note: if this method do not change
    * the flag (i.e. it was already set to this value) the
    * <tt>de.galbevo.firstspirit.access.store.NamedObjectStoreElement.setModified</tt> must <t>not</t> be called and the
    * page nor the section must <t>not</t> be locked.
    *
    * @param language the Language
    * @since 3.0
    */
   @ApiDoc(comment = "Includes this section in the output for the given language.", since = "3.0")
   void includeInOutput(Language language);

   /**
    * Excludes this section from the output for the given language. Note: if this method do not
    * change the flag (i.e. it was already set to this value) the
    * <tt>de.galbevo.firstspirit.access.store.NamedObjectStoreElement.setModified</tt> must <t>not</t> be called and the
    * page nor the section must <t>not</t> be locked.
    *
    * @param language the Language
    * @since 3.0
    */
   @ApiDoc(comment = "Excludes this section from the output for the given language.", since = "3.0")
   void excludeFromOutput(Language language);

   /**
    * Checks if this section is included in the output for the given language.
    *
    * @param language the Language
    * @return true if the section is included, false otherwise
    * @since 3.0
    */
   @ApiDoc(comment = "Checks if this section is included in the output for the given language.", since = "3.0")
   boolean isInOutputIncluded(Language language);

   /**
    * Is this a reference section?
    *
    * @since 3.0
    */
   @ApiDoc(comment = "Is this a reference section?", since = "3.0")
   boolean isReference();
}
