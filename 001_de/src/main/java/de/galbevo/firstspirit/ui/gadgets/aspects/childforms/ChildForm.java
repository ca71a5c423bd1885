package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;

import javax.swing.Icon;

/** The basic form display element 
 */
public interface ChildForm
{
    /** A lightweight, preferably immutable identifier,
     *  that can be used e.g. to reference its ChildForm instances
     *  in the context of corresponding ChildFormsView(s).
     */
    public Serializable getIdentifier();

    /**
     * When set to true, this ChildForm will be committed with a new
     * transaction to Store, regardless if a transaction is active or not.
     * 
     * <p>
     * Non-autonomous ChildForm instances can be committed only as part of a
     * transaction that has already been started and is still active (e.g.
     * currently open dialogs that contain other ChildForm instances, too).
     * </p>
     * 
     * @return Whether or not this ChildForm allows to commit outside a transaction.
     * 
     * @see ChildFormCommitting
     */
    public boolean isAutonomous();

    /** Whether or not this ChildForm instance does support multi language content
     */
    public boolean supportsMultiLanguageContent();

    /**
     * Whether or not this ChildForm instance does allow editing.
     */
    public boolean isEditable();

    /**
     * Supplies the icon, header, extract and colours used to render a compact snippet of this
     * ChildForm.
     */
    public SnippetProvider getSnippetProvider();

    interface SnippetProvider
    {
        public Icon getIcon();
        public Icon getThumbnail();
        public String getHeader();
        public String getExtract();
        public int getFontStyle();
        public Color getForeground();
        public Color getBorderColor();
        public Color getCornerColor();
    }

    // peripheral stuff

    public de.galbevo.firstspirit.access.store.templatestore.Template getTemplate();
    /**
     * The form data backing this ChildForm, as edited in its views.
     */
    public de.galbevo.firstspirit.forms.FormData getFormData();

    /** Returns the fully-qualified ruleset valid for this ChildForm,
     *  in the display channel context that this ChildForm is displayed under.
     *  
     *  @return An immutable collection of ruleset elements,
     *          never null.
     */
    public Collection<Rule> getRuleset();

    /**
     * The store this ChildForm's content belongs to.
     */
    public de.galbevo.firstspirit.access.store.Store.Type getStoreType();

    /** @return the type of continous form data currently present. {@link ContainerType#NONE} if there isn't any. */
    public ContainerType getContainerType();
}
