package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Custom transferable for style template items.
 */
public class StyleTemplateTransferable extends CMSDropTransferable {
    // nothing special to declare
}
