package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Custom transferable for query items.
 */
public class QueryTransferable extends CMSDropTransferable {
    // nothing special to declare
}
