/*
 * Tree node for a style template. It adds GUI and ruleset tabs to the inherited editor tabs and
 * leaves the creation of siblings to its parent: canCreateLeaf asks the parent, and createChild
 * works only under a GuiFormatTemplateFolder. preview saves pending changes when locked, then
 * sends a focus request for the element's editor, aimed at the previewable view's tab, to the
 * action processor. previewExternally renders straight into a preview host instead. getProperty
 * supplies the text and icon for the create-style-template action.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.StyleTemplateTransferable;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

/**
 * Ein Gui-Element, welches das Gui-Pendant zu einem StyleTemplate-Element aus dem TemplateStore ist.
 * @see de.galbevo.firstspirit.access.store.templatestore.StyleTemplate
 *
 */
public class GuiStyleTemplate extends AbstractRevertableTemplate implements GuiPreviewable
{
    public GuiStyleTemplate(StoreElement in_objTemplate, Icon icon, String helpKey)
    {
        super(in_objTemplate, icon, helpKey);
    }

    //##########################################################################################################
    //################################### Interface Ueberschreibungen ###########################################
    //##########################################################################################################
    @Override
    public Type getSourceType()
    {
        return Types.STYLETEMPLATE_SOURCE;
    }

    @Override
    protected Map<Type, String> getTypes()
    {
        // The parent's map is extended in place; an entry already stored under the same type key
        // is replaced by these tab titles.
        final Map<Type, String> aTypes = super.getTypes();

        //nun ersetzte | add die "GUI" und "Ruleset" Id die ebenfalls unter diesem Knoteneintrag zu finden ist.
        aTypes.put(Types.STYLETEMPLATE_GUI_XML,     getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_GUI"));
        aTypes.put(Types.STYLETEMPLATE_RULESET_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Rules"));

        return aTypes;
    }

    @Override
    public boolean canCreateLeaf()
    {
        // StyleTemplates haben niemals Kinder. Was nicht heisst, dass wir nichts erschaffen koennen.
        // Das Erzeugen wird im getParent erledigt.
        final GuiStoreElement gParent = getParent();
        // No parent means no creation; otherwise the parent's answer is passed through, so the
        // style template offers creation exactly when its folder does.
        return (gParent != null) && getParent().canCreateLeaf();
    }

    @Override
    public StoreElement createChild() throws LockException, ElementDeletedException {
        // instanceof is also false for a null parent, so a detached node returns null here.
        if(!(getParent() instanceof GuiFormatTemplateFolder))
        {
            return null;
        }
        final GuiFormatTemplateFolder gftf = (GuiFormatTemplateFolder)getParent();
        // The new style template is created by the folder, next to this one; a null from the
        // folder is passed on as null.
        final GuiStoreElement gstNewTemplate = gftf.addNewStyleTemplate();
        if(gstNewTemplate != null)
        {
            return gstNewTemplate.getStoreElement();
        }
        return null;
    }

    @Override
    public boolean canPreviewView()
    {
        // Read permission is checked first, so getPreviewableView is skipped for unreadable
        // elements.
        return canRead() && getPreviewableView() != null;
    }

    @Override
    public void preview(int in_iModifiers)
    {
        final PreviewableView view = getPreviewableView();
        // With no view there is no tab to focus, so nothing is saved or dispatched.
        if (view == null)
            return;

        // speichere explizit bei Preview.
        if (isLocked() && hasChanges())
        {
            // Saving first lets the preview follow the edited state; an AbortException is
            // swallowed so the focus request is still sent.
            try
            {
              save();
            }
            catch (AbortException e)
            {
                // nichts weiter zu tun.
            }
        }

        final IDProvider objSENode = getStoreElement();

        final CommandBindings.Builder bindings = determineBindings(in_iModifiers);
        final EnumSet<FocusEvents.PreviewMode> modes = determineModes();


        // builder mit dem Hauptflag für focus events erstellen
        final EnumSet<FocusEvents.Qualifier> qualifiers = determineQualifiers(in_iModifiers);
        // PREVIEW_ONLY and MUST_FOLLOW are added to the qualifiers derived from the modifier keys;
        // duplicates have no effect in the EnumSet.
        qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
        qualifiers.add(FocusEvents.Qualifier.MUST_FOLLOW);



        // The editor is identified by the element's id plus this node's store type.
        final EditorIdentifier.Builder builderObject = EditorIdentifier.on(objSENode.getId(), this.getStoreType());
        // Marked as an external request that takes focus on the preview view's tab, carrying the
        // qualifiers, modes and bindings built above.
        final FocusEvents.RequestBuilder focusToBuilder = FocusEvents
                .requestOn(builderObject.build(), FocusEvents.Source.EXTERNAL)
                .focus(true)
                .tab(view.getIdentifier())
                .qualifiers(qualifiers)
                .modes(modes)
                .bindings(bindings.create())
                .doNotDiscard();

        getActionProcessor().process(focusToBuilder.toEvent());
    }


    @Override
    public void previewExternally(FocusCoordinator.Model focusCoordinatorModel)
    {
        // nur aktiv, wenn getPreviewable eine PreviewableView liefert.
        if(canPreviewView())
        {
            // canPreviewView already saw a view, but it is fetched again; requireNonNull turns a
            // null from this second call into an immediate NullPointerException.
            final PreviewableView view = Objects.requireNonNull(getPreviewableView());
            // The preview host is requested with null as its first argument and the caller's focus
            // coordinator model.
            view.preview(getPreviewHost(null, focusCoordinatorModel));
        }
    }

    @Override
    public Class<?> getTransferableRepresentationClass() {
        return StyleTemplateTransferable.class;
    }

    @Override
    public Object getProperty(String in_sPropertyName)
    {
        if("ACTION_NEW_LEAF_TEXT".equals(in_sPropertyName))
        {
            // Text and tooltip use the same bundle key for creating a style template.
            return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.GuiFormatTemplateFolder_CreateStyleTemplate");
        }
        else if("ACTION_NEW_LEAF_TOOLTIP".equals(in_sPropertyName))
        {
            return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.GuiFormatTemplateFolder_CreateStyleTemplate");
        }
        else if("ACTION_NEW_LEAF_ICON".equals(in_sPropertyName))
        {
            return IconLibrary.TEMPLATESTORE_STYLETEMPLATE;
        }
        else
        {
            // Any other key, null included, is answered by the superclass.
            return super.getProperty(in_sPropertyName);
        }
    }

}
