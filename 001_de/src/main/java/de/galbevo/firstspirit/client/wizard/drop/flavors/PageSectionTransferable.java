package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export page sections, (drag and drop binding).
 */
public class PageSectionTransferable extends CMSDropTransferable {
    // nothing special to declare
}
