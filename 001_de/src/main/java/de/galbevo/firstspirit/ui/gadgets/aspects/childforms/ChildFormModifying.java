package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.forms.FormData;

import java.io.Serializable;

/** To be implemented and published as an Aspect by ChildFormsViews
 *  to whose content changes are made during editing.
 */
public interface ChildFormModifying
{
    /**
     * Aspect token for views whose content is changed while editing.
     */
    public static final AspectType<ChildFormModifying> TYPE = new AspectType<ChildFormModifying>() {};

    /**
     * Replaces the form data of the ChildForm with the given identifier.
     */
    void setFormData(Serializable identifier, FormData data);
}
