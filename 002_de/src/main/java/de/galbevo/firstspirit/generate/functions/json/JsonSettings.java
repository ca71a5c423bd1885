package de.galbevo.firstspirit.generate.functions.json;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.HideJavaDoc;

/**
 * JSON generator configuration.
 */

public interface JsonSettings
{
    /**
     * Json format version 0.2.
     */
    @HideJavaDoc
    String VERSION_0_2 = "0.2";

    /**
     * Json format version 1.0.
     */
    String VERSION_1_0 = "1.0";

    /**
     * Json format version 1.1.
     */
    String VERSION_1_1 = "1.1";

    /**
     * Creates a new instance of a JsonSettings object.
     * The json language version is set to {@link #VERSION_1_1}.
     *
     * @return a new JsonSettings instance
     */
    @HideJavaDoc
    static JsonSettings create()
    {
        // A new, independent instance is created on each call, with format version 1.1 and the
        // other defaults of JsonSettingsImpl.
        return new JsonSettingsImpl();
    }

    /**
     * @return <code>true</code> if json formatted, false if condensed
     *
     * @since 5.2.190507
     */
    @ApiDoc( since = "5.2.190507", comment = "Retrieve the pretty printing setting for json output." )
    boolean isPrettyPrinting();

    /**
     * @param value <code>true</code> if json formatted, false if condensed
     *
     * @return <code>this</code> instance
     *
     * @since 5.2.190507
     */
    @ApiDoc( since = "5.2.190507", comment = "Switch pretty printing on/off." )
    JsonSettings setPrettyPrinting( boolean value );

    /**
     * @return the version string of the json format of the frontline api, for example "1.1"
     *
     * @since 5.2.191206
     */
    @ApiDoc( since = "5.2.191206", comment = "Retrieve the current json format version." )
    String getFormatVersion();

    /**
     * @param formatVersion  the frontline json version string, for example {@link #VERSION_1_1}
     *
     * @return <code>this</code> instance
     *
     * @since 5.2.191206
     */
    @ApiDoc( since = "5.2.191206", comment = "Set the json format version string." )
    JsonSettings setFormatVersion( final String formatVersion );

    /**
     * @return <code>true</code> if {@link de.galbevo.firstspirit.access.store.pagestore.SectionTemplateUsage} content
     * will be rendered as section json, false if render nothing
     *
     * @since 5.2.191206
     */
    @ApiDoc( since = "5.2.191206", comment = "Retrieve the SectionTemplateRendering setting for json output." )
    boolean isSectionTemplateRendering();

    /**
     * @param sectionTemplateRendering <code>true</code> if section template content should be used, false if render nothing
     *
     * @return <code>this</code> instance
     *
     * @since 5.2.191206
     */
    @ApiDoc( since = "5.2.191206", comment = "Set section template rendering on/off." )
    JsonSettings setSectionTemplateRendering( boolean sectionTemplateRendering );

    /**
     * @return <code>true</code> if any meta dataset content will be rendered
     *
     * @since 5.2.191206
     */
    @ApiDoc( since = "5.2.191206", comment = "Retrieve the MetaDataRendering setting for json output." )
    boolean isMetaDataRendering();

    /**
     * @param metaDataRendering <code>true</code> if meta dataset content should be rendered
     *
     * @return <code>this</code> instance
     *
     * @since 5.2.191206
     */
    @ApiDoc( since = "5.2.191206", comment = "Set meta data rendering on/off." )
    JsonSettings setMetaDataRendering( boolean metaDataRendering );

    /**
     * @param dataRenderDepth the render depth for nested data elements.
     *                        A negative depth is rendered like a depth of 0.
     *
     * @return <code>this</code> instance
     *
     * @since 5.2.191206
     */
    @ApiDoc( since = "5.2.191206", comment = "Set the renderdepth for datasets." )
    JsonSettings setDataRenderDepth( int dataRenderDepth );

    /**
     * @return the render depth for nested data elements.
     *
     * @since 5.2.191206
     */
    @ApiDoc( since = "5.2.191206", comment = "Retrieve the renderdepth for datasets." )
    int getDataRenderDepth();

    /**
     * @param newSetting whether attribute renderer template generation should be included during json generation
     *
     * @return <code>this</code> instance
     */
    @HideJavaDoc
    JsonSettings setTemplateAttributeRendering( boolean newSetting );

    /**
     * @return true if json attribute generation should generate templates, false otherwise
     */
    @HideJavaDoc
    boolean isTemplateAttributeRendering();

    /**
     * @return the registered html template provider, default is null
     */
    @HideJavaDoc
    HtmlTemplateProvider getHtmlTemplateProvider();

    /**
     * @param htmlTemplateProvider html template provider, may be {@code null}
     */
    @HideJavaDoc
    void setHtmlTemplateProvider( HtmlTemplateProvider htmlTemplateProvider );

    /**
     * toggles the usage of the {@link DefaultHtmlTemplateProvider}.
     *
     * @param useDefaultHtmlTemplateProvider <code>true</code> to use the default, <code>false</code> to
     *                                       remove any provider
     * @return this
     */
    @HideJavaDoc
    JsonSettings setUseDefaultHtmlTemplateProvider( boolean useDefaultHtmlTemplateProvider );

    /**
     * @return whether convertible dynamic content should get resolved during json generation
     *
     * @see JsonGenerationContext#flattenContents()
     */
    @HideJavaDoc
    boolean isResolveDynamicContent();

    /**
     * @param resolveDynamicContent <code>true</code> if dynamic content should get resolved during json generation
     *
     * @return this
     *
     * @see JsonGenerationContext#flattenContents()
     */
    @HideJavaDoc
    JsonSettings setResolveDynamicContent( boolean resolveDynamicContent );

    /**
     * true makes the generator also output sections that the page's displayed template does not
     * use.
     */
    void setNonDisplayedSectionsRendering( boolean shouldRenderNonDisplayedSections );

    /**
     * @return true if the generator should contain sections, that are not used in
     * a page's displayed template
     */
    boolean getNonDisplayedSectionsRendering();
}
