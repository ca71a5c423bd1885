package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;

/**
 * A SectionReference represents an instance of a {@link de.galbevo.firstspirit.access.store.pagestore.Section} located in a
 * {@link de.galbevo.firstspirit.access.store.pagestore.Body} of a page.
 */
public interface SectionReference<T extends SectionTemplate> extends Section<T> {
    /**
     * Sets the template for this section.
     */
    @Override
    void setTemplate(SectionTemplate template);

    /**
     * Returns the Section which is the target of this reference.
     */
    Section<T> getReference() throws ReferenceNotFoundException;

    /**
     * Gets the lifespan of the current section if there is one defined.
     *
     * @return A long[] if a lifespan is defined, the first value in the array is the start date, the
     *         second one the end date. OPEN_ENDED indicates, that the end of the lifespan is on "no
     *         date". If there isn't a defined lifespan, the <code>long</code> array will be empty.
     * @since 3.0
     */
    @Override
    long[] getLifespan();

    /**
     * Sets the lifespan of the current section.
     *
     * @param start   the start date as a unix timestamp.
     * @param end     the end date as a unix timestamp or -1 (OPEN_ENDED)
     * @since 3.0
     */
    @Override
    void setLifespan(long start, long end);

    /**
     * Remove lifespan of the current section.
     *
     * @since 3.0
     */
    @Override
    void removeLifespan();

    /**
     * tests, wether the actual time is included in the lifespan of this section. Returns true when
     * the lifespan is not set. Returns false if this section is a reference section. If this section
     * isn't on the first level of its page, the result depends on the lifespans of the parent
     * sections.
     *
     * @return true if the secion is right now included in the lifespan
     */
    @Override
    boolean isInLifespan();

    /**
     * tests, wether the given timestamp is included in the lifespan of this section. Returns true
     * when the lifespan is not set. Returns false if this section is a reference section. If this
     * section isn't on the first level of its page, the result depends on the lifespans of the parent
     * sections.
     *
     * @param timestamp the local time stamp to check wether its is in the lifespan of this section.
     * @return true if the secion is right now included in the lifespan
     * @since 4.2.200
     */
    @Override
    boolean isInLifespan(long timestamp);
}
