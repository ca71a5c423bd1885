package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;

/**
 * Interface for classes that manage the defaults of a content type
 */
public interface DefaultsMaintainer
{
    /**
     * Called when the form changed.
     *
     * @param gomEditorProvider the gom editor provider the GOM source was read from
     * @param newStructure      flag indicating if the structural part of the GOM source has been changed and a
     *                          recalculation of structural defaults is necessary
     * @param memberDefaults    flag indicating if the per member defaults have been changed and a recalculation of
     *                          member defaults is necessary
     */
    void onFormChange(GomEditorProvider gomEditorProvider, boolean newStructure, boolean memberDefaults);

    /**
     * Gives back if the data store where the gom source was read from is a release store
     *
     * @return true if the data store where the gom source was read from is a release store
     */
    boolean isRelease();
}
