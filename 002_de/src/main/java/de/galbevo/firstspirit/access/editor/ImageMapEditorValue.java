package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.editor.value.MappingMedium;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomImageMap;

/**
 * Provides access to the editor values of the ImageMap plugin, elements of type {@link MappingMedium}.
 *
 */
public interface ImageMapEditorValue extends MediumEditorValue<MappingMedium> {

    /**
     * Map key for the Resolution value, of type {@link Resolution}
     */
    String RESOLUTION_KEY = "RESOLUTION";

    /**
     * Map key for the Areas list, of type {@link List}<{@link Map}<String, {@link Object}>>
     */
    String AREAS_KEY = "AREAS";

    /**
     * Map key for the Area value of the list, of type {@link Map}<String, {@link Object}>
     */
    String AREA_KEY = "AREA";

    /**
     * Map key for the Link value of the Area, of type {@link GenericLink}
     */
    String LINK_KEY = "LINK";


    /**
     * {@inheritDoc}.
     */
    @Override
    GomImageMap getForm();

}
