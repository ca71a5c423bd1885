package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;

import java.util.Map;

/**
 * Provides access to all of the format template nodes.
 *
 * @see de.galbevo.firstspirit.access.store.templatestore.FormatTemplateContainer#getFormatTemplate(String)
 */
public interface FormatTemplate extends IDProvider, TemplateContentProvider, PackagePoolItem, TemplateStoreElement {
    /**
     * As an interface field this is implicitly public, static and final. It names the UID type of
     * format templates and is distinct from the types used for style or table format templates.
     */
    IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE_FORMATTEMPLATE;

    /**
     * Returns the <i>style</i> node for this format Template
     * or <code>null</code> if there is none.
     *
     * @return the Style node
     */
    Style getStyleNode();

    /**
     * Returns, if the format template is a system template,
     * the user is not allowed to delete.
     *
     * @return {@code true} if the format template is a system template,
     * otherwise {@code false}
     */
    boolean isSystem();

    /**
     * Sets, if the format template is a system template.
     *
     * @param set if set to <code>true</code>, the format
     *            template is a system template
     */
    void setSystem(boolean set);

    /**
     * Returns the predefined output tag for viewing this format.
     *
     * @return the format tag
     */
    String getFormatTag();

    /**
     * Sets the predefined output tag for viewing this format.
     *
     * @param format format tag
     */
    void setFormatTag(String format);

    /**
     * Returns the view style from a link element.
     *
     * @return the view style
     */
    String getView();

    /**
     * Set the view style from a link element.
     *
     * @param view the view style
     */
    void setView(String view);

    /**
     * Returns if the value of the format element should be quoted
     * in the client-side application.
     *
     * @return <code>true</code> if quoting necessary, <code>false</code> otherwise
     */
    boolean isQuote();

    /**
     * Set if the value of the format element should be quoted
     * in the client-side application.
     *
     * @param quote <code>true</code> if quoting neccessary, <code>false</code> otherwise
     */
    void setQuote(boolean quote);

    /**
     * Returns if the value of the format element should be quoted
     * with CDATA tags in the client-side application.
     *
     * @return <code>true</code> if using CDATA necessary, <code>false</code> otherwise
     */
    boolean isCdata();

    /**
     * Set if the value of the format element should be quoted
     * with CDATA tags in the client-side application.
     *
     * @param cdata <code>true</code> if using CDATA necessary, <code>false</code> otherwise
     */
    void setCdata(boolean cdata);

    /**
     * Returns if the value of the format element should be displayed
     * in the client-side application.
     *
     * @return <code>true</code> if displaying necessary, <code>false</code> otherwise
     */
    boolean isVisible();

    /**
     * Set if the value of the format element should be displayed
     * in the client-side application.
     *
     * @param visible <code>true</code> if displaying necessary, <code>false</code> otherwise
     */
    void setVisible(boolean visible);

    /**
     * Returns the style attributes for this format template.
     *
     * @return the style attributes
     */
    Map<String, String> getStyleAttributes();

    /**
     * Sets the style attributes for this format template.
     *
     * @param styleAttrs the style attributes
     */
    void setStyleAttributes(Map<String, String> styleAttrs);

    /**
     * Returns the template channel responsible for the given template set.
     *
     * @param templateSet the template set
     * @return the requested channel
     */
    FormatTemplateChannel getChannel(TemplateSet templateSet);

    /**
     * This redeclares setUid on the format template contract. The uid should stay unique within
     * the TEMPLATESTORE_FORMATTEMPLATE type given by UID_TYPE, because lookups by uid combine the
     * uid with that type.
     */
    @Override
    void setUid(String uid);
}
