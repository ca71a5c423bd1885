/*
 * Tree node for a table format template. It reports no source type of its own and leaves the
 * creation of siblings to a parent GuiFormatTemplateFolder through addNewTableFormatTemplate.
 * preview saves pending changes of a locked element, then sends a focus request for the preview
 * view's tab to the action processor. previewExternally renders directly into a preview host when
 * canPreviewView holds. getProperty supplies the create-table-format-template action's text and
 * icon and passes other keys to the superclass.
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
import de.galbevo.firstspirit.client.wizard.drop.flavors.TableFormatTemplateTransferable;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.Objects;

import javax.swing.Icon;

/**
 * Ein Gui-Element, welches das Gui-Pendant zu einem TableFormatTemplate-Element aus dem TemplateStore ist.
 * @see de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate
 *
 */
public class GuiTableFormatTemplate extends AbstractRevertableTemplate implements GuiPreviewable
{
    public GuiTableFormatTemplate(StoreElement in_objTemplate, Icon icon, String helpKey)
    {
        super(in_objTemplate, icon, helpKey);
    }

    //##########################################################################################################
    //################################### Interface Ueberschreibungen ###########################################
    //##########################################################################################################
    @Override
    public Type getSourceType()
    {
        // Null: this template kind reports no source type, unlike the script and style template
        // nodes.
        return null;
    }

    @Override
    public boolean canCreateLeaf()
    {
        // TableFormat hat niemals Kinder. Was nicht heisst, dass wir nichts erschaffen koennen.
        // Das Erzeugen wird im getParent erledigt.
        final GuiStoreElement gParent = getParent();
        // No parent means no creation; otherwise the folder's answer is returned unchanged.
        return (gParent != null) && getParent().canCreateLeaf();
    }

    @Override
    public StoreElement createChild() throws LockException, ElementDeletedException {
        // instanceof is false for a null parent too, so a node without a format template folder
        // above it returns null.
        if(!(getParent() instanceof GuiFormatTemplateFolder))
        {
            return null;
        }
        final GuiFormatTemplateFolder gftf = (GuiFormatTemplateFolder)getParent();
        // The folder creates the new table format template beside this one; a null from the folder
        // is passed on as null.
        final GuiStoreElement gstNewTemplate = gftf.addNewTableFormatTemplate();
        if(gstNewTemplate != null)
        {
            return gstNewTemplate.getStoreElement();
        }
        return null;
    }


    @Override
    public boolean canPreviewView()
    {
        // Read permission is checked before the view is looked up; both must hold for preview.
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
            // Pending changes are saved so the preview follows the edited state; an aborted save
            // is swallowed and the request is still sent.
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
        // PREVIEW_ONLY and MUST_FOLLOW are added to the modifier-derived qualifiers.
        qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
        qualifiers.add(FocusEvents.Qualifier.MUST_FOLLOW);

        // The editor is identified by the element's id plus this node's store type.
        final EditorIdentifier.Builder builderObject = EditorIdentifier.on(objSENode.getId(), this.getStoreType());
        // Marked as an external request that takes focus on the preview view's tab and carries the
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
            // The view is fetched a second time; requireNonNull makes a null from this call fail
            // right here rather than inside preview.
            final PreviewableView view = Objects.requireNonNull(getPreviewableView());
            view.preview(getPreviewHost(null, focusCoordinatorModel));
        }
    }

    @Override
    public Class<?> getTransferableRepresentationClass() {
        return TableFormatTemplateTransferable.class;
    }

    @Override
    public Object getProperty(String in_sPropertyName)
    {
        if("ACTION_NEW_LEAF_TEXT".equals(in_sPropertyName))
        {
            // Text and tooltip share the bundle key for creating a table format template.
            return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.GuiFormatTemplateFolder_CreateTableFormatTemplate");
        }
        else if("ACTION_NEW_LEAF_TOOLTIP".equals(in_sPropertyName))
        {
            return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.GuiFormatTemplateFolder_CreateTableFormatTemplate");
        }
        else if("ACTION_NEW_LEAF_ICON".equals(in_sPropertyName))
        {
            return IconLibrary.TEMPLATESTORE_TABLEFORMATTEMPLATE;
        }
        else
        {
            // Any other key, null included, is answered by the superclass.
            return super.getProperty(in_sPropertyName);
        }
    }

}
