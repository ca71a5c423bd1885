/*
 * Shows the meta data facet's values as two localized states: "1" is shown as defined meta data
 * and every other value as undefined, and every entry gets the same meta state icon. Both the
 * FacetValue form and the Object form of getDisplayName lead to the String form.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

/**
 * GUI facet that shows whether meta data is defined ("1") or not.
 */
public class GuiMetaFacet extends DefaultGuiListFacet {

    public GuiMetaFacet(Facet facet, SpecialistsBroker broker) {
        super(facet, broker);
    }

    @Override
    protected Icon getDisplayIcon(final FacetValue _facetValue) {
        return IconLibrary.metaStateIcon;
    }

    @Override
    protected String getDisplayName(final FacetValue _facetValue) {
        String value = _facetValue.getValue();
        return getDisplayName(value);
    }

    public String getDisplayName(final String value) {
        // Only the exact string "1" counts as defined, so null, "0" or any other text gets the
        // undefined message.
        boolean result = "1".equals(value);
        LocalizationAgent locale = getBroker().requireSpecialist(LocalizationAgent.TYPE);
        return (result ? locale.getMessage("global_MetaData") : locale.getMessage("fs-resource.fs.client.dialog.search.MetaDataFilterComponent_MetadataUndefined"));
    }

    @Override
    public String getDisplayName(final Object data) {
        // Only strings are mapped to the two states; other data keeps the superclass naming.
        if (data instanceof String) {
            String value = String.valueOf(data);
            return getDisplayName(value);
        }
        return super.getDisplayName(data);
    }
}
