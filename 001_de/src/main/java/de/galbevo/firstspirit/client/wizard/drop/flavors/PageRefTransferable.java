package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export page references, (drag and drop binding).
 */
public class PageRefTransferable extends CMSDropTransferable {
    // nothing special to declare
}
