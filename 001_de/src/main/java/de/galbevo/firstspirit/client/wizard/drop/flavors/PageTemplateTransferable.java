package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export page templates, (drag and drop binding).
 */
public class PageTemplateTransferable extends CMSDropTransferable {
    // nothing special to declare
}
