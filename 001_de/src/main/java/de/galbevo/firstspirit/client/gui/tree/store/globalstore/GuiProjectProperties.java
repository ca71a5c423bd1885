/*
 * Tree node for the project properties document, built on the page node. Its label is a fixed
 * localized string, and renaming, deleting, leaf creation, preview, metadata and drag transfer are
 * all switched off. The template comes from the properties element only when one is defined. A
 * data-XML entry is added to the inherited type map.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPage;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.util.Map;

import javax.swing.Icon;

/**
 * Gui Representation des ProjectProperties Dokument Elementes
 */
public class GuiProjectProperties
        extends GuiPage {


    public GuiProjectProperties(StoreElement eStoreElement, Icon typeIcon, String helpKey) {
        super(eStoreElement, typeIcon, helpKey);
    }

    /**
     * Ignored on purpose, so a display name set for any language never replaces the fixed label.
     */
    @Override
    public void setLabel(Language language, String displayName) {
        //Do nothing.
    }

    @Override
    public boolean canRename() {
        return false;
    }

    @Override
    public String getLabel() {
        return getHost().getResourceBundle().getString("fs-resource.fs.stores.globalstore_ProjectSettings");
    }


    /**
     * Returns null when there is no store element or no template is defined, and asks for the
     * template only after isTemplateDefined succeeds. A store element that is not
     * ProjectProperties raises ClassCastException.
     */
    @Override
    protected MasterTemplate getTemplate() {
        ProjectProperties properties = (ProjectProperties) this.getStoreElement();
        if (properties != null && properties.isTemplateDefined()) {
            return properties.getTemplate();
        } else {
            return null;
        }
    }

    public String getLanguageSpecificLabel() {
        return this.getLabel();
    }

    /**
     * Null, so this node offers no class for drag-and-drop transfer.
     */
    @Override
    public Class<?> getTransferableRepresentationClass() {
        return null;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canCreateLeaf() {
        return false;
    }

    @Override
    public boolean canPreviewView() {
        return false;
    }

    @Override
    public boolean canSeeMetaData() {
        return false;
    }

    /**
     * Takes the map from super.getTypes(false) and adds a localized "Data" label for DATA_XML; put
     * replaces any label the superclass already gave that key.
     */
    protected Map<Type, String> getTypes() {
        final Map<Type, String> result = super.getTypes(false);
        result.put( Types.DATA_XML, getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.AbstractRevertable_Data") );

        return result;
    }

}
