package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export format templates, (drag and drop binding).
 */
public class FormatTemplateTransferable extends CMSDropTransferable {
    // nothing special to declare
}
