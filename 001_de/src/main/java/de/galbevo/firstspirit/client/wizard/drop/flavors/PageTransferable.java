package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export page data, drag and drop binding.
 */
public class PageTransferable extends CMSDropTransferable {
    // nothing special to declare
}
