package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export GCA section, (drag and drop binding).
 */
public class GCASectionTransferable {
    // nothing special to declare
}
