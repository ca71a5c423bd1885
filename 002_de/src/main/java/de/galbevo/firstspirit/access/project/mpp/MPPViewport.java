package de.galbevo.firstspirit.access.project.mpp;

import de.galbevo.firstspirit.access.project.TemplateSet;

/**
 * Description of a viewport.
 */
public interface MPPViewport {
    /**
     * Sets the icon type of this viewport.
     * @param iconType the iconType
     */
    void setIconType(IconType iconType);

    /**
     * Returns the icon type of this viewport.
     * @return the iconType
     */
    IconType getIconType();

    /**
     * Returns the width of this viewport, default value is 1280.
     * @return the width in pixels
     */
    int getWidth();

    /**
     * Sets the width for this viewport.
     * @param width the width in pixels
     */
    void setWidth(int width);

    /**
     * Returns the height of this viewport, default value is 720.
     * @return the height in pixels
     */
    int getHeight();

    /**
     * Sets the height for this viewport.
     * @param height the height in pixels
     */
    void setHeight(int height);

    /**
     * Returns the scaling for this viewport, default is 100 %.
     * @return the scaling in percent
     */
    int getScaling();

    /**
     * Sets the scaling in percent.
     * @param scaling the scaling in percent
     */
    void setScaling(int scaling);

    /**
     * Returns the TemplateSet used for the preview of this viewport.
     * @return the TemplateSet for this viewport
     */
    TemplateSet getTemplateSet();

    /**
     * Sets the TemplateSet, which is used as preview.
     * @param templateSet the TemplateSet
     */
    void setTemplateSet(TemplateSet templateSet);

    /**
     * Builder class, used to create new, valid instances new.
     */
    interface Builder {
        /**
         * Creates the new instance.
         * @return the instance
         */
        MPPViewport create();

        /**
         * Sets the icon type. Default is null.
         * @param iconType the icon type
         * @return this builder
         */
        Builder iconType(IconType iconType);

        /**
         * Sets the width. Default is 1280;
         * @param width the width in pixels
         * @return this builder
         */
        Builder width(int width);

        /**
         * Sets the height. Default is 720;
         * @param height the height in pixels
         * @return this builder
         */
        Builder height(int height);

        /**
         * Sets the scaling. Default is 100 percent.
         * @param percentage the scaling in percent
         * @return this builder
         */
        Builder scaling(int percentage);

        /**
         * Sets the TemplateSet for preview. Default is null
         * @param templateSet the template set
         * @return this builder
         */
        Builder templateSet(TemplateSet templateSet);
    }

    /**
     * Icon type used for single configurations.
     */
    enum IconType {
        /**
         * Desktop device icon
         */
        DESKTOP,

        /**
         * Notebook device icon
         */
        NOTEBOOK,

        /**
         * Tablet device icon
         */
        TABLET,

        /**
         * Smartphone device icon
         */
        SMARTPHONE,
    }
}
