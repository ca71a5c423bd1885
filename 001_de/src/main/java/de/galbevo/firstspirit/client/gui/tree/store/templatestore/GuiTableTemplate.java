/*
 * Tree node for a table template. It reuses the generic template node and only adds a tab for the
 * table attribute mapping to the inherited editor tabs. It offers no transferable class.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.util.Map;

import javax.swing.Icon;

/**
 * Ein Gui-Element, welches das Gui-Pendant zu einem TableTemplate-Element aus dem TemplateStore ist.
 * @see de.galbevo.firstspirit.access.store.templatestore.TableTemplate
 *
 */

public class GuiTableTemplate extends GuiTemplate {



    public GuiTableTemplate(StoreElement in_objTemplate, Icon icon, String helpKey)
    {
        super(in_objTemplate, icon, helpKey);
    }

    //##########################################################################################################
    //################################### Interface Ueberschreibungen ###########################################
    //##########################################################################################################
    @Override
    public Map<Type, String> getTypes()
    {
        // The map from GuiTemplate is extended in place with the mapping tab, whose title comes
        // from the resource bundle; an entry under the same type would be replaced.
        final Map<Type, String> aTypes = super.getTypes();
        aTypes.put(Types.TABLE_ATTRIBUTES_MAPPING, getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.TSTableTemplateView_Mapping"));
        return aTypes;
    }

    @Override
    public Class<?> getTransferableRepresentationClass() {
        // Null: no transferable class is offered for table templates.
        return null;
    }

}
