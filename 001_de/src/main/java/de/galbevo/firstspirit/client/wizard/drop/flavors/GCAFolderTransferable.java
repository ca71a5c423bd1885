package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for GCA pages.
 */
public class GCAFolderTransferable {
    // nothing special to declare
}
