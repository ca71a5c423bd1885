package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Custom transferable for table format template items, (drag and drop binding).
 */
public class TableFormatTemplateTransferable extends CMSDropTransferable {
}
