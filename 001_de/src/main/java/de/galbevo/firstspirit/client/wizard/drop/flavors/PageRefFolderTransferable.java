package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for page references.
 */
public class PageRefFolderTransferable implements FolderTransferable {
    // nothing special to declare
}
