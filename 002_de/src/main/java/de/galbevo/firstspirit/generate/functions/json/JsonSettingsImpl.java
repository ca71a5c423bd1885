/*
 * Keeps the JSON generation options as plain mutable fields, most of them with setters that return
 * this so calls can be chained. The defaults are no pretty printing, no section template
 * rendering, meta data rendering on, format version 1.1, data render depth 1, template attribute
 * rendering on, dynamic content resolution on, non-displayed sections off and no HTML template
 * provider. Setting the format version also overwrites the meta data flag, so an explicit
 * setMetaDataRendering choice must be made after setFormatVersion.
 */
package de.galbevo.firstspirit.generate.functions.json;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;

import java.util.Arrays;
import java.util.Collection;

/**
 * Json settings implementation.
 */

public class JsonSettingsImpl implements JsonSettings
{
    /**
     * Class passed to Logging as the source of the depth warning; it is the interface, not this
     * implementation.
     */
    private static final Class<?> LOGGER = JsonSettings.class;

    private boolean _prettyPrint;
    private boolean _sectionTemplateRendering;
    private boolean _metaDataRendering = true;
    private String  _formatVersion     = VERSION_1_1;
    /**
     * Whitelist consulted by setFormatVersion; it is static and so shared by every instance.
     */
    private static final Collection<String> _availableFormatVersions = Arrays.asList( VERSION_0_2, VERSION_1_0, VERSION_1_1 );
    private int     _dataRenderDepth   = 1;
    private boolean _templateAttributeRendering = true;
    private HtmlTemplateProvider _htmlTemplateProvider;
    private boolean _resolveDynamicContent        = true;
    private boolean _shouldRenderNonDisplayedSections = false;

    @Override
    public boolean isPrettyPrinting()
    {
        return _prettyPrint;
    }

    @Override
    public JsonSettings setPrettyPrinting( final boolean value )
    {
        _prettyPrint = value;
        return this;
    }

    @Override
    public String getFormatVersion()
    {
        return _formatVersion;
    }

    /**
     * @param formatVersion the frontline json version string, see {@link #_availableFormatVersions}
     */
    @Override
    public JsonSettings setFormatVersion( final String formatVersion )
    {
        // A value outside the list throws instead of being stored. Null is rejected too, because
        // the list holds no null element and contains returns false.
        if ( _availableFormatVersions.contains( formatVersion ) )
        {
            // The meta data flag is recomputed from the new version through JsonHandlerUtils,
            // discarding any value set earlier with setMetaDataRendering.
            _metaDataRendering = JsonHandlerUtils.formatVersionIsAtleast_1_1( formatVersion );
            _formatVersion = formatVersion;
            return this;
        }
        throw new IllegalArgumentException( "the set JSON format version " + formatVersion + " is not" +
            " one of the available format versions: " + _availableFormatVersions );
    }

    @Override
    public boolean isSectionTemplateRendering()
    {
        return _sectionTemplateRendering;
    }

    @Override
    public JsonSettings setSectionTemplateRendering( final boolean sectionTemplateRendering )
    {
        _sectionTemplateRendering = sectionTemplateRendering;
        return this;
    }

    @Override
    public boolean isMetaDataRendering()
    {
        return _metaDataRendering;
    }

    @Override
    public JsonSettings setMetaDataRendering( final boolean metaDataRendering )
    {
        _metaDataRendering = metaDataRendering;
        return this;
    }

    @Override
    public JsonSettings setDataRenderDepth( final int dataRenderDepth )
    {
        // A negative depth only triggers a warning; it is still stored and returned unchanged by
        // getDataRenderDepth, so readers must treat it as 0 themselves.
        if ( dataRenderDepth < 0 )
        {
            Logging.logWarning( "The JSON dataRenderDepth setting was set to '" + dataRenderDepth
                + "' which is less than '0' -> actual rendering will be equivalent to a dataRenderDepth of '0'.", LOGGER );
        }
        _dataRenderDepth = dataRenderDepth;
        return this;
    }

    @Override
    public int getDataRenderDepth()
    {
        return _dataRenderDepth;
    }

    @Override
    public JsonSettings setTemplateAttributeRendering( final boolean newSetting )
    {
        _templateAttributeRendering = newSetting;
        return this;
    }

    /**
     * @return true if json attribute generation should generate templates, false otherwise
     */
    @Override
    public boolean isTemplateAttributeRendering()
    {
        return _templateAttributeRendering;
    }

    @Override
    public HtmlTemplateProvider getHtmlTemplateProvider()
    {
        return _htmlTemplateProvider;
    }

    @Override
    public void setHtmlTemplateProvider( final HtmlTemplateProvider htmlTemplateProvider )
    {
        _htmlTemplateProvider = htmlTemplateProvider;
    }

    @Override
    public JsonSettings setUseDefaultHtmlTemplateProvider( final boolean useDefaultHtmlTemplateProvider )
    {
        // A true argument installs a fresh DefaultHtmlTemplateProvider on every call and replaces
        // any custom provider set before.
        if ( useDefaultHtmlTemplateProvider )
        {
            setHtmlTemplateProvider( new DefaultHtmlTemplateProvider() );
        }
        else
        {
            // A false argument clears the provider entirely, including a custom one, not just the
            // default.
            setHtmlTemplateProvider( null );
        }
        return this;
    }

    /**
     * @return whether convertible dynamic content should get resolved during json generation
     *
     * @see JsonGenerationContext#flattenContents()
     */
    @Override
    public boolean isResolveDynamicContent()
    {
        return _resolveDynamicContent;
    }

    /**
     * @param enabled <code>true</code> if dynamic content should get resolved during json generation
     *
     * @return this
     *
     * @see JsonGenerationContext#flattenContents()
     */
    @Override
    public JsonSettings setResolveDynamicContent( final boolean enabled )
    {
        _resolveDynamicContent = enabled;
        return this;
    }

    /**
     * Unlike most other setters here, this one returns void, so it cannot be part of a call chain.
     */
    @Override
    public void setNonDisplayedSectionsRendering( final boolean shouldRenderNonDisplayedSections )
    {
        _shouldRenderNonDisplayedSections = shouldRenderNonDisplayedSections;
    }

    @Override
    public boolean getNonDisplayedSectionsRendering()
    {
        return _shouldRenderNonDisplayedSections;
    }
}
