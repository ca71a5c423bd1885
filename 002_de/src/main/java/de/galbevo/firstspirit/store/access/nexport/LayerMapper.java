package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.templatestore.Schema;

import java.io.Serializable;

/**
 * LayerMappers define Layer mappings which are required for proper import on
 * different systems. Hence all returned Layer names have to be valid. If a
 * Layer should be created explicitly, the name of the Layer should be
 * suffixed with LayerManager.LayerType.SINGLE, otherwise the Import API
 * applies the standard layer creation strategie for no mapping at all.
 */
public interface LayerMapper extends Serializable {

    /**
     * Set the mapped Layer for the given Layer. The target Layer can be
     * either an existing Layer available within the ImportContext or be marked
     * explicitly to be created by the mapper (using LayerType.SINGLE).
     *
     * @param source the Layer from the exported XML data.
     * @param target the Layer valid within the actual ImportContext.
     */
    void setMappedLayer(Schema source, Schema target);

    /**
     * Return the mapping for the given Layer within the actual ImportContext.
     *
     * @param source the Layer from the exported XML data
     * @return a valid Layer name for the ImportContext or null if no proper
     * mapping is available within the actual ImportContext. LayerType.SINGLE
     * suffixed Layer Names are valid result -- less Layer mappings return null.
     */
    String getMappedLayer(Schema source);
}
