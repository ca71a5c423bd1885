package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.template.ParsingError;

/**
 * Represents a link template within the template store.
 */
public interface LinkTemplate extends Template, RulesetContainer
{
    /**
     * Link templates are addressed under their own UID type, TEMPLATESTORE_LINKTEMPLATE, not the
     * plain TEMPLATESTORE type that link template folders, master templates, schemas and scripts
     * use. Pass this constant whenever a link template is looked up by UID.
     */
    final IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE_LINKTEMPLATE;

    /**
     * Redeclared only to mark the inherited name accessor deprecated for link templates.
     */
    @Deprecated
    @Override
    String getName();

    /**
     * Deprecated single editor name. The GOM provider works with three separate editor names for
     * text, picture and external URL links, set through the accessors below.
     */
    @Deprecated
    String getEditorName();

    /**
     * {@inheritDoc}
     *
     * @see #getTextEditorName()
     * @see #getPictureEditorName()
     * @see #getExternalUrlEditorName()
     */
    @Override
    public GomEditorProvider getGomProvider() throws ParsingError, GomValidationError;

    /**
     * Returns the link templates editor name for text links.
     *
     * @see #getGomProvider()
     */
    public String getTextEditorName();

    /**
     * Sets the editor name for text links.
     *
     * @see #getGomProvider()
     */
    public void setTextEditorName( final String textEditorName );

    /**
     * Returns the link templates editor name for picture links.
     *
     * @see #getGomProvider()
     */
    public String getPictureEditorName();

    /**
     * Sets the editor name for picture links.
     *
     * @see #getGomProvider()
     */
    public void setPictureEditorName( final String pictureEditorName );

    /**
     * Returns the link templates editor name for external URLs.
     *
     * @see #getGomProvider()
     */
    public String getExternalUrlEditorName();

    /**
     * Sets the editor name for external URLs.
     *
     * @see #getGomProvider()
     */
    public void setExternalUrlEditorName( final String externalUrlEditorName );

    /**
     * Returns the current reference category of this link template.
     *
     * @return The reference category of the link template.
     */
    String getReferenceCategory();

    /**
     * Sets the reference category of this link template.
     *
     * @see #getReferenceCategory()
     */
    void setReferenceCategory( final String categoryId );

    /**
     * Returns the current drop editor name of this link template.
     *
     * @return The editor name for the drop supplier.
     */
    String getDropEditorName();

    /**
     * Sets the drop editor name of this link template.
     *
     * @see #getDropEditorName()
     */
    void setDropEditorName( final String editorName );

    /**
     * Sets the hidden flag of this link template.
     */
    @Override
    void setHidden( final boolean value );

    /**
     * Returns the hidden flag of this link template.
     */
    @Override
    boolean isHidden();

    /**
     * Creates a {@link Link} for the given language.
     */
    Link createLink( final Language language );
}
