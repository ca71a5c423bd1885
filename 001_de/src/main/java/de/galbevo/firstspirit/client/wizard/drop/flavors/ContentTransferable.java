package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export contents, (drag and drop binding).
 */
public class ContentTransferable extends CMSDropTransferable {
    // nothing special to declare
}
