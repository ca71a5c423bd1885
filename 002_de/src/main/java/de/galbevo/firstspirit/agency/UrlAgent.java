package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.Collection;

/**
 * Used to access URL relevant data.
 *
 */
public interface UrlAgent {
    /** {@link #TYPE SpecialistType} for clients */
    public static final SpecialistType<UrlAgent> TYPE = new SpecialistType<UrlAgent>() {};

    /**
     * Returns the generated SEO URLs for all elements of  the current project.
     * @return list of {@link PageRefUrlEntry}s and/or {@link MediaUrlEntry}s and/or {@link PageRefFolderUrlEntry}s and/or {@link MediaFolderUrlEntry}s
     *
     */
    public Collection<UrlEntry> getSEOUrls();

    /**
     * Returns the generated short URLs for all elements of the current project.
     * @return list of {@link PageRefUrlEntry}s
     *
     */
    public Collection<UrlEntry> getShortUrls();

    /**
     * Entry representing seo URL for a media.
     *
     */
    public interface MediaUrlEntry extends UrlEntry {
        /**
         * Return the resolution used to generate the url for the media.
         * @return resolution or null
         */
        public Resolution getResolution();
        /**
         * Returns if this entry is a picture
         * @return picture
         */
        public boolean isPicture();

        /**
         * Returns if the referred media is language independent
         * @return language independent if true , false otherwise
          */
        public boolean isLanguageIndependent();
    }

    /**
     * Entry representing seo URL for a pageref.
     *
     */
    public interface PageRefUrlEntry extends UrlEntry {
        /**
         * Return the templateSet used to generate the URL
         *
         * @return template set
         */
        public TemplateSet getTemplateSet();
    }

    /**
     * SEO URL entry for a page reference folder. It carries the template set used for the URL.
     */
    public interface PageRefFolderUrlEntry extends UrlEntry {
        /**
         * Return the templateSet used to generate the URL
         *
         * @return template set
         */
        public TemplateSet getTemplateSet();
    }

    /**
     * SEO URL entry for a media folder. It adds nothing beyond the base entry.
     */
    public interface MediaFolderUrlEntry extends UrlEntry {
    }


    /**
     * Entry representing seo URL.
     *
     */
    public interface UrlEntry {
        /**
         * Returns true if the element with the UID is deleted
         * @return true or false
         */
        public boolean isElementDeleted();

        /**
         * Returns the info for the element represented by this entry.
         * @return ElementInfo
         */
        public BasicElementInfo getElementInfo();


        /**
         * Returns the path of this URL.
         * @return the path
         */
        public String getPath();

        /**
         * Returns the language of this URL, null if not existing in this language
         *
         * @return the language
         */
        public Language getLanguage();

    }
}
