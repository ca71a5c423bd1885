package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export script templates, (drag and drop binding).
 */
public class ScriptTemplateTransferable extends CMSDropTransferable {
    // nothing special to declare
}
