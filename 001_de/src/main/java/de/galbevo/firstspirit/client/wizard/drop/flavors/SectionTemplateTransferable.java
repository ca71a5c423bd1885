package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export section templates, (drag and drop binding).
 */
public class SectionTemplateTransferable extends CMSDropTransferable {
    // nothing special to declare
}
