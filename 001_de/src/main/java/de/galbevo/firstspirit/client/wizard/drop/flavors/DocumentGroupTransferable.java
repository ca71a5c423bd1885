package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export document groups, (drag and drop binding).
 */
public class DocumentGroupTransferable extends CMSDropTransferable {
    // nothing special to declare
}
