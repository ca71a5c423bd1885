/*
 * Tree node for a script template: it lists the editor tabs for the script's parts, labels itself
 * with the script's description or name, forbids children and supports preview. preview first
 * saves pending changes when the node is locked. It then builds a focus request for the element's
 * editor, aimed at the previewable view's tab, and hands it to the action processor.
 * previewExternally skips the request and renders straight into a preview host built from the
 * given focus coordinator model. Both paths need getPreviewableView to return a view, which
 * canPreviewView checks together with read permission.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.ScriptTemplateTransferable;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.Map;

import javax.swing.Icon;

/**
 * Ein Gui-Element, welches das Gui-Pendant zu einem Script-Element aus dem TemplateStore ist.
 * {@link de.galbevo.firstspirit.access.store.templatestore.Script}
 *
 */

public class GuiScript extends AbstractRevertableTemplate implements GuiPreviewable {
    /**
     * Tab title for the script view logic, read from CMSResourceBundle once when the class is
     * initialised, so it keeps the text of the locale active at that moment.
     */
    static public String SCRIPT_TAB = CMSResourceBundle.getString("firstspirit.gui.client.script.viewLogic");

    public GuiScript(StoreElement in_objTemplate, Icon icon, String helpKey)
    {
        super(in_objTemplate, icon, helpKey);
    }

    //##########################################################################################################
    //################################### Interface Ueberschreibungen ###########################################
    //##########################################################################################################
    @Override
    public Type getSourceType()
    {
        return Types.SCRIPT_SOURCE;
    }

    @Override
    public Map<Type, String> getTypes()
    {
        // Starts from the parent's tab map and adds the GUI, ruleset and view-source tabs; put
        // replaces any entry the parent already stored under the same type.
        final Map<Type, String> aTypes = super.getTypes();
        aTypes.put(Types.SCRIPT_GUI_XML,      getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_GUI"));
        aTypes.put(Types.SCRIPT_RULESET_XML,  getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Rules"));
        aTypes.put(Types.SCRIPT_VIEW_SOURCE,  SCRIPT_TAB);
        return aTypes;
    }

    @Override
    public String getLabel()
    {
        // With no store element the label is null.
        final Script aScript = (Script)getStoreElement();
        if (aScript != null) {
            final String description = aScript.getDescription();
            // The description wins when it is not empty; an empty or missing description falls
            // back to the script's name.
            return !StringUtil.isEmpty(description) ? description : aScript.getName();
        }
        return null;
    }

    @Override
    public boolean canCreateLeaf()
    {
        // Scripte duerfen keine Kinder haben.
        return false;
    }


    @Override
    public Class<?> getTransferableRepresentationClass() {
        return ScriptTemplateTransferable.class;
    }

    //##########################################################################################################
    //##################################### Eigene Methoden #####################################################
    //##########################################################################################################

    @Override
    public boolean canPreviewView()
    {
        // Read permission is checked first, so for an unreadable script getPreviewableView is
        // never consulted.
        return canRead() && getPreviewableView() != null;
    }


    @Override
    public void preview(int in_iModifiers) {
        final PreviewableView previewableView = getPreviewableView();

        // Without a previewable view there is no tab to focus, so nothing is saved and no request
        // is sent.
        if (previewableView == null)
            return;

        // speichere explizit bei Preview.
        if(isLocked() && hasChanges())
        {
            // Saving first lets the preview follow the edited state; an AbortException from save
            // is swallowed, so the focus request is sent even when the save was aborted.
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

        final CommandBindings.Builder commandBindings = determineBindings(in_iModifiers);
        final EnumSet<FocusEvents.PreviewMode> previewModes = determineModes();

        // builder mit dem Hauptflag für focus events erstellen
        final EnumSet<FocusEvents.Qualifier> qualifiers = determineQualifiers(in_iModifiers);

        // PREVIEW_ONLY and MUST_FOLLOW are added on top of the qualifiers derived from the
        // modifier keys; the EnumSet ignores them if already present.
        qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
        qualifiers.add(FocusEvents.Qualifier.MUST_FOLLOW);

        // The editor is identified by the element's id together with its store type.
        final EditorIdentifier.Builder builderObject = EditorIdentifier.on(objSENode.getId(), getStoreType());

        // The request is marked as coming from an external source, asks for focus on the preview
        // view's tab and carries the qualifiers, modes and bindings built above.
        final FocusEvents.RequestBuilder focusToBuilder = FocusEvents.requestOn(builderObject.build(), FocusEvents.Source.EXTERNAL).focus(true).tab(previewableView.getIdentifier()).qualifiers(qualifiers).modes(previewModes).bindings(commandBindings.create()).doNotDiscard();


        getActionProcessor().process(focusToBuilder.toEvent());
    }

    @Override
    public void previewExternally(FocusCoordinator.Model focusCoordinatorModel)
    {
        final PreviewableView view;

        // nur aktiv, wenn getPreviewable eine PreviewableView liefert.
        if(canPreviewView() && (view = getPreviewableView()) != null)
        {
            // The preview host is requested with null as its first argument and the caller's focus
            // coordinator model.
            view.preview(getPreviewHost(null, focusCoordinatorModel));
        }
    }
}
