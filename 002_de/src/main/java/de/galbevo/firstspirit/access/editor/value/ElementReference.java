package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;

/**
 * A container for a {@link Referenceable} element from the filesystem, a Section name, a
 * Section latchig pagerefs and a remote definition which will be used for href building.
 * <p />
 * Instances are capable of fire {@link de.galbevo.common.event.ValueChangeEvent value change events} if a property
 * was modified and change notification is supported by the implementation.
 *
 */
public interface ElementReference {

    /**
     * Resolves the stored element; the result is null when nothing is set.
     */
    Referenceable get();

    /**
     * Passing null clears the element and its reference name.
     */
    void set(Referenceable element);

    boolean isEmpty();

    Language getLanguage();

    /**
     * Returns the section name.
     *
     * @return The name of the section.
     */
    String getSectionName();

    /**
     * Sets the name of the section. A leading '#' character will be omitted and the remaining name will be cleaned-up
     * before assignment.
     *
     * @param sectionName The section name.
     */
    void setSectionName(String sectionName);

    /**
     * Returns the name which was used at the time of assignment.
     *
     * @return The name which was used at the time of assignment.
     */
    String getReferenceName();

    /**
     * Sets the name which was used at the time of assignment.
     */
    void setReferenceName(String name);

    /**
     * Returns the (unique) name of the potentially remote environment to which this reference points.
     * Notice that the return value may be null for references to local elements.
     *
     * @return Returns the remote environment.
     */
    String getRemote();

    /**
     * Sets the name of the remote environment to which this reference points. Use null to refer to
     * local elements.
     *
     * @param remote The remote environment reference.
     */
    void setRemote(String remote);

    /**
     * Returns the section reference.
     * The section is fetched from the current page head by name. This means, the section-reference never points
     * to a specific section instance. If the name of a section is changed, it may be
     * probably resolved to another section (with the same name). The same may happen if the section of another
     * page (with the same layout and section names) is referenced.
     *
     * @return The referenced section. Notice that the return value may be <tt>null</tt> if the section reference is not set
     * or the current page does not contain a section with this name.
     */
    Section<?> getSection();

    /**
     * Stores the section and also sets its name; null clears both.
     */
    void setSection(Section<?> section);

    /**
     * Returns the reference to the page.
     *
     * @return The PageRef..
     */
    PageRef getPageRef();

    /**
     * Sets a reference to the page.
     *
     * @param pageRef The page ref.
     */
    void setPageRef(PageRef pageRef);

    /**
     * Returns the reference to the media.
     *
     * @return The MediaRef..
     */
    Media getMedia();

    /**
     * Sets a reference to the media.
     *
     * @param media The media.
     */
    void setMedia(Media media);

    /**
     * Returns the reference to the document group.
     *
     * @return The DocumentGroupRef..
     */
    DocumentGroup getDocumentGroup();

    /**
     * Sets a reference to the document group.
     *
     * @param documentGroup The document group.
     */
    void setDocumentGroup(DocumentGroup documentGroup);

}
