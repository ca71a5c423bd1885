package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;

import java.util.List;

/**
 * Represents a page template within the template store.
 */
public interface PageTemplate extends MasterTemplate, Referenceable, PreviewImageProvider
{
    /**
     * Interface fields are implicitly static and final. This declaration hides
     * MasterTemplate.UID_TYPE, so PageTemplate.UID_TYPE and MasterTemplate.UID_TYPE are two
     * separate fields that happen to hold the same TEMPLATESTORE value. If one of them changes,
     * the other must be checked, because code reaching page templates through either interface
     * would otherwise use different UID types.
     */
    final static IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE;

    /**
     * Creates a new 'allowed' setting for the given template and parameter.
     * <p>
     * An 'allowed' setting represents the information, which templates are allowed to be chosen
     * as sections parameter template.
     *
     * @return created Allowed
     * @see Allowed
     */
    Allowed createAllowed(final String parameter, final Template template);

    /**
     * Creates a new {@link Allowed Allowed} setting for the
     * given template body and parameter.
     *
     * @param body     one of the templates bodies
     * @param template the master template (page or section) who's parameters should be referenced
     * @return created Allowed
     */
    Allowed createAllowed(final TemplateBody body, final MasterTemplate template);

    /**
     * Returns all templates which may be referenced from the
     * given parameter.
     *
     * @param parameter the name of the parameter
     * @return templates which are allowed for given parameter
     */
    List<Template> getAllowedTemplates(final String parameter);

    /**
     * Returns all templates which may be used in the
     * given template body.
     *
     * @param body one of the templates bodies
     * @return Templates which are allowed for given body
     */
    List<MasterTemplate> getAllowedTemplates(final TemplateBody body);

    /**
     * Determines whether the given master template is allowed as
     * parameter template in the given template body.
     *
     * @param body     the template body representing the target context
     * @param template the master template who's parameters should be affected
     * @return {@code true} if the given master template is allowed in the given template body
     */
    boolean isTemplateAllowed(final TemplateBody body, final MasterTemplate template);

    /**
     * Returns the bodies of this template.
     *
     * @return a list with all bodies
     */
    List<? extends TemplateBody> getBodies();

    /**
     * Retrieves a template body by name.
     *
     * @param cid Name of the body to be retrieved
     * @return Template body with given name
     */
    TemplateBody getBody(final String cid);

    /**
     * Sets the bodies of this template.
     *
     * @param bodies Template bodies to be assigned to this template
     */
    void setBodies(final List<? extends TemplateBody> bodies);

    /**
     * Creates and returns a new template body.
     *
     * @param cid Configuration (name) of the body to be created
     * @return Newly created TemplateBody
     */
    TemplateBody createTemplateBody(final String cid);
}
