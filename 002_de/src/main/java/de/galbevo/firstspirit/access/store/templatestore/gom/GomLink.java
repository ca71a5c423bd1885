package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.firstspirit.client.access.link.Links;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Link to resources.
 *
 * <p>The XML tag name for this element is <code>CMS_INPUT_LINK</code>.
 *
 * @see GomInplaceLinkConfig
 * @see GomLinkEditorList
 */

@GomDoc(description = "Link to resources.", since = "2.0")
public class GomLink extends AbstractGomFormElement implements GomLinkEditorProvider {
    private static final long serialVersionUID = 1L;

    /**
     * The default xml tag name.
     */
    public static final String TAG = "CMS_INPUT_LINK";

    private GomLinkEditorList _linkEditors;
    private LinkMode _mode;

    private Map<String, GomInplaceLinkConfig> _cmsLinkConfigs;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    /**
     * @return a list with entries defining which editors are allowed as link targets when the link is changed
     * using the link editor.
     */
    @Override
    @InheritAnnotations
    public GomLinkEditorList getLinkEditors() {
        if ( this._linkEditors == null ) {
            this._linkEditors = new GomLinkEditorList();
        }
        return this._linkEditors;
    }

    /**
     * Override, because <code>CMS_INPUT_LINK</code> does not support <code>NOBREAK</code>.
     *
     * @return always {@code NO}
     */
    @Override
    public YesNo getNoBreak() {
        // Always NO, whatever has been set.
        return YesNo.NO;
    }

    /**
     * Set the display mode.
     *
     * @return the display mode for this editor
     */
    @GomDoc(description = "Set the display mode.", since = "5.0.100")
    @Default( "DIALOG" )
    public LinkMode getMode() {
        return _mode;
    }

    /**
     * @param mode the display mode for this editor
     */
    public void setMode( final LinkMode mode ) {
        this._mode = mode;
    }

    @Override
    public void validate( final GomCheckable.Context context ) throws GomValidationError {
        super.validate( context );
        // link editors
        Links.validateTemplates( context, linkEditors(), this );
    }

    @Override
    public Set<String> linkEditors() {
        return getLinkEditors().asNameSet();
    }


    public LinkMode mode() {
        // A missing mode resolves to DIALOG, which matches the declared default.
        return _mode == null ? LinkMode.DIALOG : _mode;
    }

    /**
     * @return <tt>null</tt>, not supported.
     * @see #getMode()
     * @deprecated use {@link #getMode()} instead and set it to inline or dialog
     */
    @Deprecated
    @GomDoc(description = "Make the component showing related snippet if specified.", since = "5.0")
    @Default( "NO" )
    public YesNo getShowSnippet() {
        // Always null; the snippet setting is kept only through the mode.
        return null;
    }


    /**
     * @param showSnippet whether to show the snippet or not.
     * @see #setMode(LinkMode)
     * @deprecated use {@link #setMode(LinkMode)} instead and set it to inline or dialog
     */
    @Deprecated
    public void setShowSnippet( final YesNo showSnippet ) {
        // A null argument throws a NullPointerException, because switching on a null enum fails;
        // any value other than YES selects DIALOG.
        switch ( showSnippet ) {
            case YES:
                setMode( LinkMode.INLINE );
                break;
            default:
                setMode( LinkMode.DIALOG );
                break;
        }
    }

    /**
     * @return <tt>null</tt>, not supported.
     * @deprecated The {@code allowedEditors} attribute is no longer supported.
     * Specify a collection of allowed editors using sub-elements {@code <LINKEDITOR/>} for {@link GomLinkEditorList}
     */
    @Deprecated
    @GomDoc(description = "Define allowed editors.", since = "2.0")
    public String getAllowedEditors() {
        return null;
    }

    /**
     * Sets a comma-separated list of editors that are allowed as link targets.
     *
     * @param csv the comma-separated editor list to parse.
     * @see StringTokenizer
     * @deprecated The {@code allowedEditors} attribute is no longer supported.
     * Specify a collection of allowed editors using sub-elements {@code <LINKEDITOR/>} for {@link GomLinkEditorList}
     */
    @Deprecated
    public void setAllowedEditors( final String csv ) {
        // Each comma-separated name, trimmed, is appended to the link editor list. Empty tokens
        // between commas are skipped, but whitespace-only tokens add an empty name.
        final StringTokenizer tokenizer = new StringTokenizer( csv, "," );
        while ( tokenizer.hasMoreElements() ) {
            final String editor = (String) tokenizer.nextElement();
            this.getLinkEditors().add( new GomNamedEntry( GomLinkEditorList.ENTRY_TAG, editor.trim() ) );
        }
    }

    /**
     * @return <tt>null</tt>, not supported.
     * @deprecated The <code>GomInplaceLinkList</code> is no longer supported.
     */
    @Deprecated
    @GomDoc(description = "Link configuration.", since = "2.0")
    public GomInplaceLinkConfig getCms_Link_Config() {
        return null;
    }

    /**
     * @deprecated This method is not longer supported, because the associated
     * <code>GomInplaceLinkList</code> is no longer supported.
     */
    @Deprecated
    public Collection<GomInplaceLinkConfig> getLinkConfigs() {
        // Stays null until a config has been added. The returned collection is a live view of the
        // map values.
        if ( this._cmsLinkConfigs == null ) {
            return null;
        }
        return this._cmsLinkConfigs.values();
    }

    /**
     * Adds an inplace link configuration.
     *
     * @param config The link configuration
     * @see GomInplaceLinkConfig
     * @deprecated This method is not longer supported, because the associated
     * <code>GomInplaceLinkList</code> is no longer supported.
     */
    @Deprecated
    public void setCms_Link_Config( final GomInplaceLinkConfig config ) {
        if ( this._cmsLinkConfigs == null ) {
            this._cmsLinkConfigs = new HashMap<String, GomInplaceLinkConfig>();
        }
        // Configs are keyed by name, so a later config with the same name replaces the earlier
        // one.
        this._cmsLinkConfigs.put( config.getName(), config );
    }
}
