package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export GCA pages, (drag and drop binding).
 */
public class GCAPageTransferable {
    // nothing special to declare
}
