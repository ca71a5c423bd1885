package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Marks folder transferables.
 */
public interface FolderTransferable {
    // nothing special to declare
}
