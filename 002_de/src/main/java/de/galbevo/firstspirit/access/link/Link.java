package de.galbevo.firstspirit.access.link;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.forms.FormData;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Interface for a link. This is a representation of a linktemplates' instance, that contains all nessecary data and
 * infos.
 */
public interface Link extends Dict<String, Object> {

    /**
     * Returns the {@link Data} of this link.
     *
     * @return The Data associated with this link.
     * @deprecated replaced by {@link #getFormData()}
     */
    @Deprecated
    public Data getData();

    /**
     * Setter for the data of this link.
     *
     * @param value The new Data of this link.
     * @deprecated replaced by {@link #setFormData(FormData)}
     */
    @Deprecated
    public void setData(final Data value);

    /**
     * Returns the {@link FormData} of this link.
     *
     * @return The FormData associated with this link.
     */
    @ApiDoc(comment = "Gets the formdata container for this link.", since = "4.2.440")
    public FormData getFormData();

    /**
     * Sets the provided {@link FormData}.
     *
     * @param value The new FormData to save in this link.
     */
    @ApiDoc(comment = "Sets the given formdata container for this link.", since = "4.2.440")
    public void setFormData(final FormData value);

    /**
     * Getter for the <code>Element</code> that represents the underlying data.
     *
     * @return the <code>Element</code> that represents the link.
     * @deprecated replaced by {@link de.galbevo.firstspirit.access.link.Link#getFormData()}
     */
    @Deprecated
    public Element getNode();

    /**
     * Key name kept for map-style access through Dict; the typed getters replace it.
     */
    @Deprecated
    @HideJavaDoc
    public String TYPE = "type";

    /**
     * Key name kept for map-style access through Dict; getTemplate replaces it.
     */
    @Deprecated
    @HideJavaDoc
    public String TEMPLATE = "linktemplate";

    /**
     * Returns the type of this link
     *
     * @return The type of this link
     * @deprecated replaced by {@link #getTemplate()}
     */
    @Deprecated
    @HideJavaDoc
    public String getTypeName();

    /**
     * Returns the name of the template this link is based on.
     *
     * @return The name of the template this link is based on
     * @deprecated replaced by {@link #getTemplate()}
     */
    @Deprecated
    @HideJavaDoc
    public String getTemplateName();

    /**
     * Returns the {@link LinkTemplate} this link is based on.
     *
     * @return The LinkTemplate this link is based on
     */
    @ApiDoc(comment = "Returns the link template this link is based on.", since = "2.3.17")
    public LinkTemplate getTemplate();

    /**
     * Switch the template - use with caution.
     *
     * @param t New template the link should be based.
     */
    @ApiDoc(comment = "Switch the template - use with caution.", since = "2.3.17")
    public void setTemplate(final LinkTemplate t);

    /**
     * Key name kept for map-style access through Dict; getText and setText replace it.
     */
    @Deprecated
    @HideJavaDoc
    public String TEXT = "text";

    /**
     * The display text.
     *
     * @return Returns the displaytext of this link.
     */
    @ApiDoc(comment = "The display text.", since = "2.3.17")
    public String getText();

    /**
     * Sets the text for this link.
     *
     * @param text the text
     */
    @ApiDoc(comment = "Sets the text for this link.", since = "2.3.17")
    public void setText(final String text);

    /**
     * Key under which setComment and setAttribute store the comment.
     */
    @Deprecated
    @HideJavaDoc
    public String COMMENT = "comment";

    /**
     * set the comment of this link.
     *
     * @param comment Some comment as string.
     * @deprecated replaced by {@link #setAttribute(String, Object)} with key {@link #COMMENT}.
     */
    @Deprecated
    @HideJavaDoc
    public void setComment(final String comment);

    /**
     * Generic setter for attributes.
     *
     * @param key       The name of the attribute to save the value to.
     * @param attrValue Value to save for this attribute name.
     * @return Returns <code>null</code> or previously value of the attribute, when value was already set.
     * @deprecated replaced by {@link #put(Object, Object)}
     */
    @Deprecated
    @HideJavaDoc
    public String setAttribute(final String key, final Object attrValue);

    /**
     * Collects the references this link holds for the given language; the element type is the
     * editor Reference, not the Reference interface of this package.
     */
    @HideJavaDoc
    List<de.galbevo.firstspirit.access.editor.reference.Reference> findReferences(Language language);

    /**
     * Returns the link language the link is created for.
     *
     * @return {@link Language} the link is created for.
     */
    @ApiDoc(comment = "Provides the language the link is created for.", since = "4.2.400")
    public Language getLinkLanguage();

    /**
     * Key identifying a generic link-reference. Point in case: a link to a page.
     */
    @Deprecated
    public String GENERIC_LINK = "genericLink";

}
