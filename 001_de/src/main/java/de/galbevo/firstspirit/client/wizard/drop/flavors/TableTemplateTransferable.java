package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Custom transferable for table template items, (drag and drop binding).
 */
public class TableTemplateTransferable extends CMSDropTransferable {
    // nothing special to declare
}
