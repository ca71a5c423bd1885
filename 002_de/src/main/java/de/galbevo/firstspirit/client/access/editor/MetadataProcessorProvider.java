package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.store.access.contentstore.metadata.Folder;

/**
 * Provides method to get a meta data processor.
 */
public interface MetadataProcessorProvider {
    /**
     * Returns the meta data processor for this Folder/root
     */
    ValueProcessor getMetadataProcessor(Folder rootFolder);
}
